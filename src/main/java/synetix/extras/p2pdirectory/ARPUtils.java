/*
 * Helpers for matching Wi-Fi Direct peers to IP addresses using the kernel ARP table at
 * /proc/net/arp.
 */
package synetix.extras.p2pdirectory;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public class ARPUtils {
    
    private static final String p2pInt = "p2p";
 
    /**
     * Returns true if at least five colon-separated segments of the two MAC addresses match.
     */
    public static boolean quorumMatch(String mac1, String mac2){
    	// Iterates over mac1's segments and indexes mac2 with the same positions, so mac2 must
    	// have at least as many segments or this throws.
    	String[] segments1 = mac1.split(":");
    	String[] segments2 = mac2.split(":");
    	int match_count = 0;
    	for(int i=0;i<segments1.length;i++){
    		// matches treats segments2[i] as a regex; plain hex octets behave as literal
    		// comparison.
    		if(segments1[i].matches(segments2[i])){
    			match_count++;
    		}
    	}
    	// Example: aa:bb:cc:dd:ee:01 against aa:bb:cc:dd:ee:02 gives 5 matching segments, so the
    	// result is true; one differing segment is tolerated.
    	if(match_count>=5)
    		return true;
    	else
    		return false;
    }
 
    /**
     * Get Proc Arp Table
     */
    public static HashMap<String,String> getARPP2pMaps() throws IOException {
        HashMap<String,String> arp_p2p_maps = new HashMap<String,String>(); 
        BufferedReader br = new BufferedReader(new FileReader("/proc/net/arp"));
        String line;
        while ((line = br.readLine()) != null) {
            // Columns split on runs of spaces: 0 is the IP, 3 the hardware address, 5 the device;
            // the header line yields "HW" at index 5 and is skipped by the p2p test.
            String[] splitted = line.split(" +");
            if (splitted != null && splitted.length >= 6) {
            	String device = splitted[5];
                if(device.matches(".*p2p.*")){
                	String arp_mac = splitted[3];
                	String p2p_ip = splitted[0];
                    // Keyed by MAC, so a MAC listed twice keeps the last IP read.
                    arp_p2p_maps.put(arp_mac, p2p_ip);
                }            	
            }
        }
        br.close();
        return arp_p2p_maps;
    }
}
