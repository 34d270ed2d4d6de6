/*
 * Routes Android Wi-Fi Direct system broadcasts to a WifiP2pDir. A peer-list change makes it
 * request the current peers, a connection that comes up makes it request group info, and a change
 * to this device updates the directory's local entry before requesting group info. In each case
 * WifiP2pDir is the listener that receives the asynchronous result. A state change only records
 * whether P2P is enabled.
 */
package synetix.extras.p2pdirectory;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

public class WifiP2pBroadcastReceiver extends BroadcastReceiver {

	/**
	 * May be null, in which case peer, connection and device-change broadcasts are ignored.
	 */
	private WifiP2pManager manager;
	private WifiP2pManager.Channel channel;
	private Activity activity;
    private WifiP2pDir p2p_dir;
    private boolean is_enabled;

    public WifiP2pBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel,
            Activity activity, WifiP2pDir p2p_dir) {
        super();
        this.manager = manager;
        this.channel = channel;
        this.activity = activity;
        this.p2p_dir = p2p_dir;
    }
    
    public void setIsWifiP2pEnabled(boolean is_enabled){
    	this.is_enabled = is_enabled;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();		
	    if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
	        // Determine if Wifi P2P mode is enabled or not, alert
	        // the Activity.
	        int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
	        if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
	            setIsWifiP2pEnabled(true);
	        } else {
	            setIsWifiP2pEnabled(false);
	        }
	    } 
	    else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {			
	        // Request available peers from the wifi p2p manager. This is an
	        // asynchronous call and the calling activity is notified with a
	        // callback on PeerListListener.onPeersAvailable()
	    	if (manager != null) {
	    		// WifiP2pDir receives the result in onPeersAvailable, which only acts when this
	    		// device owns the group.
	    		manager.requestPeers(channel, p2p_dir);
	    	}
	    } 
	    else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
	        if (manager == null) {
	            return;
	        }
	        NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
	        if (networkInfo.isConnected()){
	        	// The result arrives in WifiP2pDir.onGroupInfoAvailable, which sets the owner flag
	        	// and, for an owner, rebuilds the member list.
	        	manager.requestGroupInfo(channel, p2p_dir);
	        }	        
	    } 
	    else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
	        // Respond to this device's wifi state changing
	        if (manager == null) {
	            return;
	        }
	        WifiP2pDevice dev = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
	        if(dev != null){
	        	// Must run before any group-info result, since the directory's updateEntries and
	        	// sendEntries use the local entry this creates.
	        	p2p_dir.updateThisDevice(dev);
	        	manager.requestGroupInfo(channel, p2p_dir);
	        }
	    }
	}
}
