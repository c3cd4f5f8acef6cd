package imes.hsr.minisegwayappev3;

import java.io.Serializable;

/**
 * A robot found by the search: its host name and its IP address. Serializable, so it can be kept
 * in a Bundle and in the saved device list.
 */
public class Device implements Serializable {
    private String name;
    private String address;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
