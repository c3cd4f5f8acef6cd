package imes.hsr.minisegwayappev3;

//This interface to declares all event which can be exchange between Client and Server.
public interface IComIFEvents {
    /**
     * Received data arrives as a buffer together with its valid length.
     */
    void onReceive(byte[] buffer, int length);

    void onConnected();

    void onDisconnected();
}
