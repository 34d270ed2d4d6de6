/*
 * Drives WifiP2pDir and WifiP2pBroadcastReceiver under Robolectric without Wi-Fi Direct hardware.
 * A WifiP2pManager subclass records which request methods are called instead of reaching the
 * system, and groups, devices and peer lists are built by hand and fed straight to the directory.
 * Listeners made by tell push strings such as "new [0a, 0b]" into a blocking queue, so tests can
 * check which device events fired and for which names. Tests that cross the admin port use real
 * loopback DataPipes, retrying sends with one-second polls, and tearDown closes the directory
 * after each test.
 */
package synetix.extras.p2pdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import synetix.extras.datapipe.DataPipe;
import synetix.extras.datapipe.DataReceivedListener;

// devices are named by the last segment of their MAC address; this device is "01"
@RunWith(RobolectricTestRunner.class)
public class WifiP2pDirTest {
	protected Activity activity;
	protected WifiP2pDir dir;
	protected WifiP2pBroadcastReceiver receiver;
	/**
	 * Call names in call order; tests compare whole lists, which checks both order and count.
	 */
	protected List<String> manager_calls = new LinkedList<String>();
	protected BlockingQueue<String> told = new LinkedBlockingQueue<String>();

	@Before
	public void setUp(){
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		dir = new WifiP2pDir(activity);
		// Only the two overridden requests are used, and their listeners are never called back, so
		// the directory changes only through the test's direct calls.
		WifiP2pManager manager = new WifiP2pManager(null){
			@Override
			public void requestPeers(Channel channel, PeerListListener listener){
				manager_calls.add("requestPeers");
			}
			@Override
			public void requestGroupInfo(Channel channel, GroupInfoListener listener){
				manager_calls.add("requestGroupInfo");
			}
		};
		receiver = new WifiP2pBroadcastReceiver(manager, null, activity, dir);
	}

	@After
	public void tearDown(){
		dir.close();
	}

	@Test
	public void ownerBuildsDirectoryFromGroupInfoThenPeers(){
		dir.addNewDeviceListener(tell("new"));
		dir.addOwnerDeviceListener(tell("owner"));
		dir.addExitedDeviceListener(tell("exit"));
		// Marks this device as connected before group info arrives, so it can be told apart from
		// the clients.
		dir.updateThisDevice(device("01", WifiP2pDevice.CONNECTED));
		dir.onGroupInfoAvailable(group(true, "0a", "0b"));
		assertEquals("DIRECT-xy p2p-wlan0-0", dir.getNetworkName() + " " + dir.getInterfaceName());
		// Both new and owner listeners saw the two clients, and nothing exited.
		assertEquals("[new [0a, 0b], owner [0a, 0b]]", told.toString());
		// The two clients are given locations 1 and 2.
		assertEquals("[1, 2]", new TreeSet<Integer>(dir.retrieveLocIPMap().keySet()).toString());

		// Kept to show that a peers update leaves an existing member's location unchanged.
		int location_a = find(dir.getDirectory(), "0a").location;
		told.clear();
		ArrayList<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
		peers.add(device("0a", WifiP2pDevice.CONNECTED));
		peers.add(device("0c", WifiP2pDevice.AVAILABLE));
		// 0b is absent from the peers, so it exits; 0c is only available, not connected, so it is
		// not added.
		dir.onPeersAvailable(new WifiP2pDeviceList(peers));
		assertTrue(told.contains("exit [0b]"));
		assertEquals("[0a]", names(dir.getDirectory()));
		assertEquals(location_a, dir.getDirectory().get(0).location);
	}

	@Test
	public void nonOwnerIgnoresGroupInfoAndPeers(){
		// With isGroupOwner false, neither group info nor peers fill the directory, and the
		// network name stays at its default.
		dir.onGroupInfoAvailable(group(false, "0a"));
		dir.onPeersAvailable(new WifiP2pDeviceList(new ArrayList<WifiP2pDevice>(Arrays.asList(device("0a", WifiP2pDevice.CONNECTED)))));
		assertTrue(dir.getDirectory().isEmpty());
		assertEquals("No Network", dir.getNetworkName());
	}

	@Test
	public void ownerSendsMembersWithARPEntryAndItself() throws Exception {
		dir.updateThisDevice(device("01", WifiP2pDevice.CONNECTED));
		dir.onGroupInfoAvailable(group(true, "0a", "0b"));
		// a member's pipe takes the port; as the ARP table names no member here, 0a is given one
		dir.admin_pipe.close();
		final BlockingQueue<List<WifiP2pEntry>> lists = new LinkedBlockingQueue<List<WifiP2pEntry>>();
		// WifiP2pEntry is given as a data class so the member pipe can read the entries it is
		// sent.
		DataPipe<WifiP2pEntry> member_pipe = new DataPipe<WifiP2pEntry>(activity, WifiP2pDir.ADMIN_PORT, WifiP2pEntry.class);
		member_pipe.addDataReceivedListener(new DataReceivedListener<WifiP2pEntry>(){
			@Override
			public void performDataReceivedAction(List<WifiP2pEntry> data_list){
				lists.add(data_list);
			}
		});
		member_pipe.initReceiver();
		WifiP2pEntry member_a = find(dir.getDirectory(), "0a");
		// Pretending 0a has an ARP entry on loopback makes sendEntries deliver to the member pipe
		// opened above.
		member_a.arp_entry_exists = true;
		member_a.ip_address = "127.0.0.1";
		List<WifiP2pEntry> got = null;
		try {
			for(int i = 0; got == null && i < 20; i++){
				dir.sendEntries(member_a);
				got = lists.poll(1, TimeUnit.SECONDS);
			}
		} finally {
			// Closing in finally frees the admin port even when no list arrives.
			member_pipe.close();
		}
		assertEquals("0a 02:00:00:00:00:0a Not available 127.0.0.1 Yes", find(got, "0a").toString());
		WifiP2pEntry owner = find(got, "01");
		// Only 0a and the owner "01" are sent; 0b has no ARP entry.
		assertEquals(2, got.size());
		assertEquals("192.168.49.1 0", owner.ip_address + " " + owner.getLocation());
		assertEquals(dir.getLocalMacAddress(), owner.arp_mac);
	}

	@Test
	public void memberTakesDirectoryFromAdminPipeUntilDisconnected() throws Exception {
		dir.addClientDeviceListener(tell("client"));
		// A connected this-device intent puts the directory in the member role, listening on the
		// admin pipe.
		receiver.onReceive(activity, deviceIntent(WifiP2pDevice.CONNECTED));
		List<WifiP2pEntry> sent = new ArrayList<WifiP2pEntry>();
		for(String name : new String[]{"0a", "0b", "01"}){
			WifiP2pEntry entry = new WifiP2pEntry(device(name, WifiP2pDevice.CONNECTED));
			entry.location = sent.size() + 1;
			entry.ip_address = "192.168.49." + entry.location;
			sent.add(entry);
		}
		DataPipe<WifiP2pEntry> owner_pipe = new DataPipe<WifiP2pEntry>(activity, WifiP2pDir.ADMIN_PORT);
		String client = null;
		for(int i = 0; client == null && i < 20; i++){
			owner_pipe.sendData(sent, "127.0.0.1");
			client = told.poll(1, TimeUnit.SECONDS);
		}
		// The client listener names only the other two members; this device's own entry is left
		// out.
		assertEquals("client [0a, 0b]", client);
		assertEquals("[0a, 0b]", names(dir.getDirectory()));
		// This device takes its address and location from its own entry, 01 at location 3.
		assertEquals("192.168.49.3", dir.getLocalEntry().ip_address);
		assertEquals(3, dir.getLocalEntry().location);
		assertEquals("{1=192.168.49.1, 2=192.168.49.2}", dir.retrieveLocIPMap().toString());

		// Going back to available clears the directory.
		receiver.onReceive(activity, deviceIntent(WifiP2pDevice.AVAILABLE));
		assertTrue(dir.getDirectory().isEmpty());
		// The manager saw exactly two group-info requests and no peer request.
		assertEquals(Arrays.asList("requestGroupInfo", "requestGroupInfo"), manager_calls);
	}

	@Test
	public void receiverAsksManagerOnPeersAndConnection(){
		// A peers-changed intent leads to a requestPeers call.
		receiver.onReceive(activity, new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
		// The disconnected case asks for nothing and the connected case asks for group info, which
		// the single requestGroupInfo in the expected list shows.
		for(boolean connected : new boolean[]{false, true}){
			NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
					: NetworkInfo.DetailedState.DISCONNECTED, 13, 0, true, connected);
			receiver.onReceive(activity, new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
					.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, info));
		}
		assertEquals(Arrays.asList("requestPeers", "requestGroupInfo"), manager_calls);
	}

	@Test
	public void quorumMatchNeedsFiveOfSixSegments(){
		// Only the first segment differs, so five of six segments match; the second pair differs
		// in two segments and fails.
		assertTrue(ARPUtils.quorumMatch("02:11:22:33:44:55", "06:11:22:33:44:55"));
		assertFalse(ARPUtils.quorumMatch("02:11:22:33:44:55", "06:11:22:33:44:56"));
	}

	@Test
	public void discoveryDialogReplacesShownOne(){
		dir.onInitiateDiscovery();
		ProgressDialog first = dir.progressDialog;
		// A second discovery start dismisses the dialog already shown and shows a new one.
		dir.onInitiateDiscovery();
		assertFalse(first.isShowing());
		assertTrue(dir.progressDialog.isShowing());
		assertTrue(shadowOf(dir.progressDialog).isCancelable());
		assertEquals("Broadcasting Wifi-direct", shadowOf(dir.progressDialog).getMessage().toString());
	}

	@Test
	public void failedSendShowsErrorToast() throws Exception {
		// The send fails on a worker thread, and the toast is posted to the main looper.
		dir.admin_pipe.sendData(new ArrayList<WifiP2pEntry>(), "nohost.invalid");
		String toast = null;
		// Idles the main looper every 50 ms, up to 100 times (about 5 seconds), until a toast
		// appears.
		for(int i = 0; toast == null && i < 100; i++){
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			toast = ShadowToast.getTextOfLatestToast();
		}
		assertTrue(toast.startsWith("Error when receiving data: java.net.UnknownHostException"));
	}

	/**
	 * Returns a listener that labels each event with kind and the sorted device names.
	 */
	protected WifiP2pDir.WifiP2pDeviceListener tell(final String kind){
		return new WifiP2pDir.WifiP2pDeviceListener(){
			@Override
			public void performDeviceAction(List<WifiP2pEntry> devices){
				told.add(kind + " " + names(devices));
			}
		};
	}

	/**
	 * Builds a device whose address ends in name, with the given status.
	 */
	protected static WifiP2pDevice device(String name, int status){
		WifiP2pDevice device = new WifiP2pDevice();
		device.deviceAddress = "02:00:00:00:00:" + name;
		device.deviceName = name;
		device.status = status;
		return device;
	}

	/**
	 * The fixed network and interface names are the ones
	 * ownerBuildsDirectoryFromGroupInfoThenPeers checks.
	 */
	protected static WifiP2pGroup group(boolean is_owner, String... clients){
		WifiP2pGroup group = new WifiP2pGroup();
		group.setIsGroupOwner(is_owner);
		group.setNetworkName("DIRECT-xy");
		group.setInterface("p2p-wlan0-0");
		for(String client : clients)
			group.addClient(device(client, WifiP2pDevice.CONNECTED));
		return group;
	}

	/**
	 * Announces this device "01" with the given status.
	 */
	protected static Intent deviceIntent(int status){
		return new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device("01", status));
	}

	/**
	 * Returns null when no entry has that name.
	 */
	protected static WifiP2pEntry find(List<WifiP2pEntry> entries, String name){
		for(WifiP2pEntry entry : entries)
			if(entry.dev_name.equals(name))
				return entry;
		return null;
	}

	/**
	 * A sorted set makes the text independent of directory order and collapses duplicate names.
	 */
	protected static String names(List<WifiP2pEntry> entries){
		TreeSet<String> names = new TreeSet<String>();
		for(WifiP2pEntry entry : entries)
			names.add(entry.dev_name);
		return names.toString();
	}
}
