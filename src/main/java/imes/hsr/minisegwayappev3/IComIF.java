package imes.hsr.minisegwayappev3;

// interface for the communication with a device
public interface IComIF {

    /**
     * Events for received data and connection state go to the registered IComIFEvents.
     */
    void registerComIFEvents(IComIFEvents ComIfEvent);

    void send(byte[] buffer, int length);
}
