/*
 * Holds one serializable record of a Wi-Fi Direct device: its name, device MAC and status, plus
 * the ARP MAC, IP and location filled in later by the directory. Entries cross the admin pipe
 * through default serialization, which writes every public field. Status helpers turn the platform
 * status codes into text and connectivity tests.
 */
package synetix.extras.p2pdirectory;

import android.net.wifi.p2p.WifiP2pDevice;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class WifiP2pEntry implements Serializable{
	
	/**
	 * Fixed so that peers exchanging entries keep a matching stream class version.
	 */
	private static final long serialVersionUID = 8363453217285462136L;
	public String dev_name;
	public String dev_mac;
	public String arp_mac;
	public String ip_address;
	public int status;
	public boolean arp_entry_exists;
	/**
	 * -1 means not yet assigned, 0 is the owner's own entry, and positive values are assigned by
	 * the owner in increasing order.
	 */
	public int location = -1;
	
	public WifiP2pEntry(WifiP2pDevice device){
		dev_name = device.deviceName;
		dev_mac = device.deviceAddress;
		status = device.status;
		// Placeholders remain until an ARP match or a received directory supplies real values.
		ip_address = "Not available";
		arp_mac = "Not available";						
		arp_entry_exists = false;
	}
	
	public String getDeviceStatus() {
        switch (status) {
	        case WifiP2pDevice.CONNECTED:
	            return "Connected";
	        case WifiP2pDevice.INVITED:
	            return "Invited";
	        case WifiP2pDevice.FAILED:
	            return "Failed";
	        case WifiP2pDevice.AVAILABLE:
	            return "Available";
	        case WifiP2pDevice.UNAVAILABLE:
	            return "Unavailable";
	        default:
	            return "Unknown";
	    }
	}
	
	public String getARPExists(){
		if(arp_entry_exists)
			return "Yes";
		else
			return "No";
	}
	
	public String getLocation(){
		return String.format("%s",location);
	}
	
	public boolean isConnected(){
		if(status == WifiP2pDevice.CONNECTED)
			return true;
		else
			return false;
	}

	public boolean isConnectedAndHasARP(){
		if(!arp_entry_exists || status != WifiP2pDevice.CONNECTED)
			return false;
		else
			return true;
	}
	
	/**
	 * Only name and status are refreshed; MACs, IP and location are left as they are.
	 */
	public void updateDevice(WifiP2pDevice device){
		dev_name = device.deviceName;
		status = device.status;		
	}

	private void writeObject(java.io.ObjectOutputStream aOutputStream) throws IOException {
	    aOutputStream.defaultWriteObject();
	}
	 
	private void readObject(java.io.ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
	    aInputStream.defaultReadObject();
	}
	
	// compares this entry's device MAC address with the given one
	public boolean equals(String other_mac) {
	    // Takes a String, so it overloads rather than overrides Object.equals; collections still
	    // compare entries by identity.
	    return dev_mac.equals(other_mac);
	}
	
	public String toString(){
		String exists;
		if (arp_entry_exists)
			exists = "Yes";
		else
			exists = "No";		
		return String.format("%s %s %s %s %s", dev_name, dev_mac, arp_mac, ip_address, exists);
	}
}
