/*
 * Keeps a directory of the devices in a Wi-Fi Direct group. On the group owner, peer and
 * group-info callbacks reconcile the member list with the platform's client list: exit and new
 * listeners are notified, unconnected entries are dropped and each connected member gets a
 * location number. The owner then matches members to IPs through the ARP table and sends the
 * directory over a DataPipe on ADMIN_PORT. On a client, the received list replaces the member
 * list, the client's own entry is pulled out to learn its IP and location, and client listeners
 * are notified.
 */
package synetix.extras.p2pdirectory;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.widget.Toast;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import synetix.extras.datapipe.DataPipe;
import synetix.extras.datapipe.DataReceivedListener;
import synetix.extras.datapipe.ExceptionListener;

public class WifiP2pDir implements WifiP2pManager.PeerListListener, WifiP2pManager.GroupInfoListener{

	/**
	 * IP written into the local entry when this device, as owner, sends the directory.
	 */
	protected static final String LOCAL_HOST = "192.168.49.1";
	protected static final int ADMIN_PORT = 8988;
	protected Activity activity;
	protected String network_name;
	protected String interface_name;
	protected List<WifiP2pEntry> group_members;
	protected boolean isOwner;
	protected ProgressDialog progressDialog = null;
	protected DataPipe<WifiP2pEntry> admin_pipe;
	protected ExceptionListener except_listener;
	protected List<WifiP2pDeviceListener> exit_listeners, new_listeners, owner_listeners, client_listeners;
	protected WifiP2pEntry local_entry;	
	/**
	 * Next location to hand out; starts at 1 because sendEntries gives the owner's own entry
	 * location 0, and numbers are not reused after a member leaves.
	 */
	protected int location_counter;
	
	public WifiP2pDir(Activity activity){
		network_name = "No Network";
		interface_name = "No Interface";
		group_members = new LinkedList<WifiP2pEntry>();
		isOwner = false;
		local_entry = null;
		location_counter = 1;
		except_listener = null;
		exit_listeners = new LinkedList<WifiP2pDeviceListener>();
		new_listeners = new LinkedList<WifiP2pDeviceListener>();
		owner_listeners = new LinkedList<WifiP2pDeviceListener>();
		client_listeners = new LinkedList<WifiP2pDeviceListener>();
		this.activity = activity;
		// The receiver is started during construction, so the pipe listens on ADMIN_PORT before
		// any group information exists.
		initReceiver();
	}
	
	public WifiP2pEntry getLocalEntry(){
		return local_entry;
	}
	
	public List<WifiP2pEntry> getDirectory(){
		// Returns the internal list itself, so callers see later updates and any change they make
		// alters the directory.
		return group_members;
	}
	
	public String getNetworkName(){
		return network_name;
	}
	
	public String getInterfaceName(){
		return interface_name;
	}
	
	public void addExitedDeviceListener(WifiP2pDeviceListener exit_listener){
		exit_listeners.add(exit_listener);
	}
	
	public void addNewDeviceListener(WifiP2pDeviceListener new_listener){
		new_listeners.add(new_listener);
	}
	
	public void addOwnerDeviceListener(WifiP2pDeviceListener owner_listener){
		owner_listeners.add(owner_listener);
	}
	
	public void addClientDeviceListener(WifiP2pDeviceListener client_listener){
		client_listeners.add(client_listener);
	}
	
	public void setExceptionListener(ExceptionListener except_listener){
		this.except_listener = except_listener;
	}
	
	protected void performExitedDeviceActions(List<WifiP2pEntry> exited_devices){
		for(WifiP2pDeviceListener exit_listener : exit_listeners){
			exit_listener.performDeviceAction(exited_devices);
		}	
	}
	
	protected void performNewDeviceActions(List<WifiP2pEntry> new_devices){
		for(WifiP2pDeviceListener new_listener : new_listeners){
			new_listener.performDeviceAction(new_devices);
		}
	}
	
	protected void performOwnerActions(List<WifiP2pEntry> members){
		for(WifiP2pDeviceListener owner_listener : owner_listeners){
			owner_listener.performDeviceAction(members);
		}		
	}
	
	protected void performClientActions(List<WifiP2pEntry> members){
		for(WifiP2pDeviceListener client_listener : client_listeners){
			client_listener.performDeviceAction(members);
		}		
	}
	
	protected void performExceptionAction(Exception e){
		if(except_listener!=null){
			except_listener.performExceptionAction(e);
		}
	}
	
	public void onInitiateDiscovery() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = ProgressDialog.show(activity, "Press back to cancel",
				"Broadcasting Wifi-direct", true, true,
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						
					}
				});
	}
	
	public synchronized void updateThisDevice(WifiP2pDevice device) {	
		// The first call creates the local entry; later calls only refresh its name and status.
		if(local_entry == null){
			local_entry = new WifiP2pEntry(device);
		}
		else{
			local_entry.updateDevice(device);
		}
		// A client that is no longer connected drops its received directory.
		if(!isOwner && !local_entry.isConnected())
			group_members.clear();
	}
	
	public synchronized HashMap<Integer, String> retrieveLocIPMap(){
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		for(WifiP2pEntry entry : group_members){
			// Members that share a location overwrite each other, and members not yet assigned map
			// under -1.
			map.put(entry.location, entry.ip_address);
		}
		return map;
	}

	protected void updateEntries(List<WifiP2pEntry> data_list){
		// Expects updateThisDevice to have set local_entry before a list arrives, because it is
		// dereferenced for each member.
		group_members.clear();
		List<WifiP2pEntry> custom_list = new LinkedList<WifiP2pEntry>();		
		for(WifiP2pEntry member : data_list){
			// The sender includes the receiving device in the list, so the matching entry is not
			// kept as a member but supplies this device's own IP, ARP MAC and location.
			if(!member.equals(local_entry.dev_mac))
				custom_list.add(member);
			else{
				local_entry.ip_address = member.ip_address;
				local_entry.arp_mac = member.arp_mac;
				local_entry.location = member.location;
			}
		}
		group_members.addAll(custom_list);
		performClientActions(group_members);
	}
	
	protected void initReceiver(){
		final WifiP2pDir self = this;
		admin_pipe =  new DataPipe<WifiP2pEntry>(activity, ADMIN_PORT, WifiP2pEntry.class);
		DataReceivedListener<WifiP2pEntry> dr_listener = new DataReceivedListener<WifiP2pEntry>(){
			@Override
			public void performDataReceivedAction(List<WifiP2pEntry> data_list){
				self.updateEntries(data_list);				
			}
		}; 
		admin_pipe.addDataReceivedListener(dr_listener);
		// Replaces any listener set earlier with setExceptionListener; the toast is posted to the
		// UI thread because the callback may run on another thread.
		except_listener = new ExceptionListener(){
			@Override
			public void performExceptionAction(final Exception e) {
				activity.runOnUiThread(new Runnable() {
				    public void run() {
				    	Toast.makeText(activity, "Error when receiving data: " + e.toString(), 
				    			Toast.LENGTH_SHORT).show();
				    }
				});
			}			
		};
		admin_pipe.setExceptionListener(except_listener);
		admin_pipe.initReceiver();
	}
	
	public void close(){				
		admin_pipe.close();
	}
	
	@Override
	public void onPeersAvailable(WifiP2pDeviceList peers) {
		// isOwner is only set by onGroupInfoAvailable, so peer lists that arrive before any group
		// info are ignored.
		if (peers == null || !isOwner)
		    return;		
		updateMemberList(peers.getDeviceList());
	}

	@Override
	public void onGroupInfoAvailable(WifiP2pGroup group) {
		if (group == null)
			return;		
		isOwner = group.isGroupOwner();
		// Clients stop here; their member list comes over the admin pipe instead.
		if(!isOwner)
			return;
		network_name = group.getNetworkName();
		interface_name = group.getInterface();
		updateMemberList(group.getClientList());
	}	
	
	/**
	 * Example: members A and B, client list B and C; A is exited, B is refreshed, C is new, and if
	 * C is connected and the counter is 1, C gets location 1 and the counter becomes 2.
	 */
	protected void updateMemberList(Collection<WifiP2pDevice> client_list){
		
		List<WifiP2pEntry> exited_devices = new LinkedList<WifiP2pEntry>(); 
		
		for(WifiP2pEntry member : group_members){
			boolean remain_active = false;
			for(WifiP2pDevice device : client_list){
				if(member.equals(device.deviceAddress)){
					member.updateDevice(device);
					remain_active = true;
					break;
				}
			}
			if(!remain_active){
				exited_devices.add(member);
			}		
		}
		if(exited_devices.size()>0){
			// Exit listeners run before the entries are removed, so they can still find them in
			// the directory.
			performExitedDeviceActions(exited_devices);
		}
		// remove all members who have exited the group		
		for(WifiP2pEntry exited_member : exited_devices){
			// Removes the same object, because List.remove uses Object.equals, which WifiP2pEntry
			// does not override.
			group_members.remove(exited_member);
		}		
		List<WifiP2pEntry> new_devices = new LinkedList<WifiP2pEntry>(); 
		for(WifiP2pDevice device : client_list){
			boolean is_new = true;
			for(WifiP2pEntry member : group_members){
				if(member.equals(device.deviceAddress)){
					is_new = false;
					break;
				}				
			}
			if(is_new){
				WifiP2pEntry member = new WifiP2pEntry(device);
				new_devices.add(member);
			}
		}
		if(new_devices.size()>0){
			// Runs before the connectivity filter below, so a device reported as new here can
			// still be dropped in the same pass.
			performNewDeviceActions(new_devices);
		}
		
		for(WifiP2pEntry new_member : new_devices){
			group_members.add(new_member);
		}	
		int count_detected_not_connected = 0;
		// Walks backwards so that remove(i) does not shift entries not yet visited.
		for(int i=group_members.size()-1;i>=0;i--) {
			if(!group_members.get(i).isConnected()) {
				group_members.remove(i);
				count_detected_not_connected++;
			}
			else{
				WifiP2pEntry entry = group_members.get(i);
				if(entry.location == -1){
					entry.location = location_counter;
					location_counter++;
				}
			}
		}
		updateMacIPMap(group_members);
		performOwnerActions(group_members);
	}
	
	public void updateMacIPMap(){
		// Only the owner maps IPs and sends the directory; on a client this does nothing.
		if(isOwner)
			updateMacIPMap(group_members);
	}
	
	protected void updateMacIPMap(List<WifiP2pEntry> members){
		HashMap<String,String> arp_p2p_maps;
		try {
			arp_p2p_maps = ARPUtils.getARPP2pMaps();
		} catch (Exception e) {
			// If the ARP table cannot be read, no flags change and nothing is sent.
			performExceptionAction(e);
			return;
		}
		for(WifiP2pEntry member : members){
			String p2p_mac = member.dev_mac;
			// Reset first so that a member whose ARP entry has disappeared is no longer marked as
			// having one.
			member.arp_entry_exists = false;
			for(Map.Entry<String, String> entry : arp_p2p_maps.entrySet()){
				String arp_ip = entry.getValue();
				String arp_mac = entry.getKey();
				// Uses the first ARP MAC that matches in five segments; HashMap iteration order
				// decides which one wins if several do.
				if(ARPUtils.quorumMatch(p2p_mac, arp_mac)){
					member.arp_entry_exists = true;
					member.ip_address = arp_ip;
					member.arp_mac = arp_mac; 
					break;
				}
			}
		}
		// Every member gets the full directory, addressed by its current ip_address.
		for(WifiP2pEntry entry : group_members)
			sendEntries(entry);		
	}
	
	public String getLocalMacAddress() {
	    WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
	    WifiInfo info = wifi.getConnectionInfo();
	    return info.getMacAddress();
	}
	
	protected void sendEntries(WifiP2pEntry entry){
		// The list contains only connected members with ARP entries, so members without an IP are
		// never sent to others.
		List<WifiP2pEntry> custom_list = new LinkedList<WifiP2pEntry>();
		for(WifiP2pEntry member : group_members){
			if(member.isConnectedAndHasARP())
				custom_list.add(member);
		}
		// The owner marks its own entry with the fixed host address and location 0 so that clients
		// can always reach it.
		local_entry.ip_address = LOCAL_HOST;
		local_entry.arp_mac = getLocalMacAddress();
		local_entry.arp_entry_exists = true;
		local_entry.location = 0;
		custom_list.add(local_entry);
		admin_pipe.sendData(custom_list, entry.ip_address);		
	}
	
	/**
	 * Callback for the exit, new, owner and client notifications; it receives the affected list of
	 * entries.
	 */
	public interface WifiP2pDeviceListener{
		public void performDeviceAction(List<WifiP2pEntry> devices);
	}
	
	
}
