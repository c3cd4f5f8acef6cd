package imes.hsr.minisegwayappev3;

// interface for the search device tab in the adapter
public interface ISearchRoboter {
    void onStartSearching();

    void onStopSearching();

    /**
     * onDeviceFound reports each found device to the search tab.
     */
    void onDeviceFound(Device foundDevice);
}
