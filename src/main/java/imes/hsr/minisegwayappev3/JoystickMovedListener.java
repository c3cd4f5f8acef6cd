package imes.hsr.minisegwayappev3;

//Joystick interface with pan and tilt movement
public interface JoystickMovedListener {
    /**
     * Pan and tilt each report one axis; OnReleased signals that the handle was let go.
     */
    void OnMovedPan(int pan);

    void OnMovedTilt(int tilt);

    void OnReleased();
}
