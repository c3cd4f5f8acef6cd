package imes.hsr.minisegwayappev3;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * This fragment handles the joystick control.
 */
public class JoyFragment extends CustomFragment implements JoystickMovedListener {
    JoystickView joy;
    JoystickView joy2;
    byte[] rot;
    byte[] speed;
    float rotFloat;
    float speedFloat;
    byte[] dat = new byte[]{0x9, 0x0, 0x1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};

    //set to true via setIsRecreate()
    boolean isRecreated = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // get screen dimensions
        DisplayMetrics dispMetrics = new DisplayMetrics();
        ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(dispMetrics);

        View v;

        // getMetrics here excludes decorations. Landscape gets two joysticks locked to one axis
        // each; portrait gets one unlocked joystick.
        if (dispMetrics.widthPixels > dispMetrics.heightPixels) {       //landscape-mode
            v = inflater.inflate(R.layout.fragmentjoy_land, container, false);

            // get left joystick and add listener
            joy = (JoystickView) v.findViewById(R.id.joyView1);
            joy.setOnJostickMovedListener(this);
            // lock to one axis to implement pan control
            joy.setLockXAxis();

            // get right joystick and add listener
            joy2 = (JoystickView) v.findViewById(R.id.joyView2);
            joy2.setOnJostickMovedListener(this);
            // lock to one axis to implement tilt control
            joy2.setLockYAxis();

        } else {                                                    //portrait-mode
            v = inflater.inflate(R.layout.fragmentjoy_port, container, false);

            // get joystick and add listener
            joy = (JoystickView) v.findViewById(R.id.joyView1);
            joy.setOnJostickMovedListener(this);
        }
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The views are dropped on pause; onCreateView assigns them again.
        joy = null;
        joy2 = null;
    }

    @Override
    public void OnMovedPan(int val) {
        // scale ratio
        speedFloat = (0 - val) / 10.0f;

        ((MainActivity) getActivity()).sendData(speedFloat, rotFloat);
    }

    @Override
    public void OnMovedTilt(int val) {
        // scale ratio
        rotFloat = (0 - val) / 5.0f;
        ((MainActivity) getActivity()).sendData(speedFloat, rotFloat);
    }

    @Override
    public void OnReleased() {
        // Both fields are reset, so the next move on one axis does not resend an old value of the
        // other.
        speedFloat = 0.f;
        rotFloat = 0.f;
        // set speed immediately to zero
        ((MainActivity) getActivity()).sendData(speedFloat, rotFloat);
    }

    @Override
    public void setIsRecreate() {

        this.isRecreated = true;
    }

}
