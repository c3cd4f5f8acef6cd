package imes.hsr.minisegwayappev3;

//interface for the mapping of the new roboter to the container in the fragment
public interface IDeviceRoboter {
 /**
  * Passes the found device together with ipowner to the implementer.
  */
 void onNewDeviceFound(final int ipowner, final Device device);
}
