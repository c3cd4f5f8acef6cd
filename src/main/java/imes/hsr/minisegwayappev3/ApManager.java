package imes.hsr.minisegwayappev3;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import static android.content.ContentValues.TAG;

//this class allows to access wifi access point manager
public class ApManager {
    /**
     * Method check AP state
     * @param context the app context for getSystemService
     * @return boolean
     */
    public static boolean isApOn(Context context){
        // isWifiApEnabled is a hidden WifiManager method reached by reflection; any failure,
        // including its absence, reports the hotspot as off.
        WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        try{
            Method method = wifimanager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(wifimanager);
        }
        catch(Throwable ignored){}
        return false;
    }

    /**
     * Toggle Ap state
     * @param context the app context for getSystemService
     * @return boolean
     */
    public static boolean configApState(Context context) {
        WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Returns true as soon as the reflected call completes, not when the hotspot state has
        // actually changed.
        try {
            // if WiFi AP is on
            if(isApOn(context)){
                //turn of WiFi, because you have to set accesspoint down if WiFi is on
                wifimanager.setWifiEnabled(false);
            }
            // invoke method to enabke/disable AP-mode
            Method method = wifimanager.getClass().getMethod("setWifiApEnabled",
                    WifiConfiguration.class, boolean.class);
            // isApOn is asked again after Wi-Fi may have been switched off, and its negation
            // toggles the hotspot.
            method.invoke(wifimanager, null, !isApOn(context));
            return true;
        }
        catch (Exception e) { e.printStackTrace();
            return false;
       }
    }

    /**
     * Method fetches IP-Addresses
     * @param context the app context for getSystemService
     * @return list of IPv4 addresses of the wlan interfaces
     */
    public static List<InetAddress> getIpAddr(Context context) {
        List<InetAddress> addrList = new ArrayList<>();
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface nt = en.nextElement();
                // Only interfaces whose name contains "wlan" are scanned; a 4-byte address is
                // IPv4, since IPv6 addresses have 16 bytes.
                if(nt.getName().contains("wlan")){
                    for (InterfaceAddress addr : nt.getInterfaceAddresses()) {
                        // loop only in IPv4 space
                        if (!addr.getAddress().isLoopbackAddress()
                                && (addr.getAddress().getAddress().length == 4)) {
                            Log.d(TAG, addr.getAddress().getHostAddress());
                            // Parsing a literal address string does not need a DNS lookup.
                            addrList.add(InetAddress.getByName(addr.getAddress().getHostAddress()));
                        }
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, e.toString());
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        // The list is empty when no wlan interface has an IPv4 address or enumeration fails.
        return addrList;
    }

    /**
     * Method fetches SubnetMask
     * @param context the app context for getSystemService
     * @return InetAddress or null
     */
    public static InetAddress getSubnetMask(Context context) {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface nt = en.nextElement();
                if(nt.getName().contains("wlan")){
                    for (InterfaceAddress addr : nt.getInterfaceAddresses()) {
                        // loop only in IPv4 space
                        if (!addr.getAddress().isLoopbackAddress() && (addr.getAddress()
                                .getAddress().length == 4)) {
                            Log.d(TAG, addr.getAddress().getHostAddress());
                            // The mask of the first matching IPv4 address is returned; null when
                            // none is found.
                            return getIPv4LocalNetMask(addr.getAddress(), addr
                                    .getNetworkPrefixLength());
                        }
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }

    /**
     * Method calculates SubnetMask form IP
     * @param ip IP-Address
     * @param netPrefix prefix length
     * @return InetAddress
     */
    public static InetAddress getIPv4LocalNetMask(InetAddress ip, int netPrefix) {
        // sign bit shifted right to fill the network prefix bits
        int shiftby = (1<<31);
        // An arithmetic shift copies the sign bit, so prefix-1 shifts leave the top prefix bits
        // set. Example: prefix 24 gives 23 shifts, 0xFFFFFF00, which is 255.255.255.0.
        for (int i=netPrefix-1; i>0; i--) {
            shiftby = (shiftby >> 1);
        }
        InetAddress netmask = null;
        try {
            // Each byte is shifted down and masked with 255 to drop the sign extension.
            String maskString = Integer.toString((shiftby >> 24) & 255) + "." +
                    Integer.toString((shiftby >> 16) & 255) + "." +
                    Integer.toString((shiftby >> 8 ) & 255) + "." +
                    Integer.toString(shiftby & 255);
             // A dotted literal, so no lookup; on failure null is returned.
             netmask = InetAddress.getByName(maskString);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return netmask;
    }
}
