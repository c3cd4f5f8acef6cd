package imes.hsr.minisegwayappev3;

//Listener for Bubble Level event
public interface BubbleLevelChangedListener {
    /**
     * This method will be called on motion event towards another orientation
     *
     * @param x x-axis rotation
     * @param y y-axis rotation
     */
 void OnChanged(float x, float y);
}
