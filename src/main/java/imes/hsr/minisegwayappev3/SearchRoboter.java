package imes.hsr.minisegwayappev3;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Scans every host address of the subnet for robots.
 * */
public class SearchRoboter extends AsyncTask<Void, Boolean, Void> implements Serializable, IDeviceRoboter{


    /** const values */
    final int endAddr = 254;
    InetAddress addr;
    InetAddress subNet;
    /**
     * Indexed by the addr passed to onNewDeviceFound. Its 255 slots cover 0..254.
     */
    Device[] res;
    ISearchRoboter listener;
    Handler handler;


    /**
     * Search every single IP address within the SubNetmask
     * @param searchAddr address within the subnet to search
     * @param subNetMask subnet mask applied to searchAddr
     * */
    public SearchRoboter(InetAddress searchAddr, InetAddress subNetMask){
        this.addr = searchAddr;
        this.subNet= subNetMask;

        res = new Device[255];
    }
    public void register(ISearchRoboter l){
        listener = l;
    }
    public void startSearch() {
        /** Start scanning in background */
        execute();
    }


    /**
     * Stores the found device and notifies the listener.
     * */
    @Override
    public void onNewDeviceFound(int addr, Device d) {
        res[addr] = d;
        // The listener is only told about non-null devices.
        if(listener != null && d != null)
            listener.onDeviceFound(d);
    }

    @Override
    protected Void doInBackground(Void... params) {
        final byte[] addrBytes = addr.getAddress();
        final byte[] subNetBytes = subNet.getAddress();
        for(int i = 0; i < addrBytes.length; i++)
            addrBytes[i] &= subNetBytes[i];

        // Delivered to onProgressUpdate on the UI thread, which reports the start to the listener.
        publishProgress(true);

        // Indexed by the last octet 1..254, so slot 0 stays unused.
        WifiDeviceSearch[] probes = new WifiDeviceSearch[255];

        for(int lv = 1; lv <= endAddr; lv++) {
            // Last Value of IP
            addrBytes[3] = (byte)lv;

            try {
                InetAddress addrBuf = InetAddress.getByAddress(addrBytes);
                probes[lv] = new WifiDeviceSearch(addrBuf, lv, this);
                probes[lv].start();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        // Waits for all 254 probes, so onStopSearching fires only after every thread has ended.
        for(int i = 1; i <= endAddr; i++) {
            try {
                probes[i].join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void params) {
        super.onPostExecute(params);

        if(listener != null)
            listener.onStopSearching();
    }

    @Override
    protected void onProgressUpdate(Boolean... values) {
        super.onProgressUpdate(values);

        if(values[0] && listener != null)
            listener.onStartSearching();
    }

}
