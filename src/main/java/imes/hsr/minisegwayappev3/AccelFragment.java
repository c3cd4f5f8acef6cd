package imes.hsr.minisegwayappev3;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

/**
 * This fragment handles the accelerometer control.The orientiaon of the smartphone is gathered
 * by the bubbleview by registering the BubbleLevelChangedListener and get the values for
 * rotation and speed.
 */
public class AccelFragment extends CustomFragment implements
        BubbleLevelChangedListener {
    /**
     * Sending is enabled only by the calibrate button and cleared by stop; it is restored from the
     * saved state after recreation.
     */
    boolean accelEnabled;
    BubbleLevelView bubble;
    Button btnStart;
    Button btnStop;
    static final String pref_accelEnabled = "accelEnabled";

    //set to true via setIsRecreate()
    boolean isRecreated = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The instance survives configuration changes, but the view is still rebuilt, so the
        // layout choice below runs again on every rotation.
        setRetainInstance(true);

        // get screen dimensions
        DisplayMetrics dispMetrics = new DisplayMetrics();
        ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getRealMetrics(dispMetrics);

        View v;

        // Real metrics include system decorations, so this compares the physical screen sides; a
        // square screen gets the portrait layout.
        if (dispMetrics.widthPixels > dispMetrics.heightPixels) {      //landscape-mode
            v = inflater.inflate(R.layout.fragmentaccel_land, container, false);
        } else {                                                    //portrait-mode
            v = inflater.inflate(R.layout.fragmentaccel_port, container, false);
        }

        // get buttons and add listeners
        btnStart = (Button) v.findViewById(R.id.button1);
        btnStart.setOnClickListener(mCalibListener);
        btnStop = (Button) v.findViewById(R.id.button2);
        btnStop.setOnClickListener(mStopListener);

        //get bublevel-view and add listener
        bubble = (BubbleLevelView) v.findViewById(R.id.bubbleLevelView1);
        bubble.setOnBubbleLevelChangedListener(this);

        if (savedInstanceState != null) {
            // Keeps sending after a rotation if it was active, because onSaveInstanceState stored
            // the flag.
            accelEnabled =
                    savedInstanceState.getBoolean(AccelFragment.pref_accelEnabled);
        } else {
            // switch OFF if mode is changed to this fragment
            accelEnabled = false;
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view reference is dropped with the view; onCreateView assigns a new one.
        bubble = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(AccelFragment.pref_accelEnabled,
                accelEnabled);
    }

    @Override
    public void OnChanged(float x, float y) {
        // Sensor events arrive all the time, but nothing is sent before calibration. Speed is
        // -y/10 and rotation x/5, e.g. y=50, x=-20 sends speed -5 and rotation -4.
        if (accelEnabled) {
            // scale ratio
            ((MainActivity) getActivity()).sendData(-y / 10.0f, x / 5.0f);
        }
    }

    /*
        this listener is on the setZero (Calibration) button of bublevelView,
        when the Button is clicked the accelerometer is enabled and the actual orientation is
        set as 0
     */
    private View.OnClickListener mCalibListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The current tilt becomes zero before sending starts. The screen is then locked to
            // its current rotation, because BubbleLevelView remaps axes by rotation, and turning
            // the phone while driving would swap speed and rotation.
            bubble.setBubbleLevelRoot();
            // The rotation is counted from the device's natural orientation, portrait or landscape
            boolean portrait = getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT;
            //check if current screen orientation is natural orientation
            if((((WindowManager) getActivity()
                    .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().
                    getRotation()) == Surface.ROTATION_0)  {
                //if true set orientation fixed to current
                getActivity().setRequestedOrientation(portrait
                        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            //check if current screen orientation is inverted orientation
            }else if((((WindowManager) getActivity()
                    .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().
                    getRotation()) == Surface.ROTATION_180)  {
                //if true set orientation fixed to current
                getActivity().setRequestedOrientation(portrait
                        ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            //check if current screen orientation is this orientation
            }else if((((WindowManager) getActivity()
                    .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().
                    getRotation()) == Surface.ROTATION_90)  {
                //if true set orientation fixed to current
                getActivity().setRequestedOrientation(portrait
                        ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // else the screen is turned by 270 degrees
            }else {
                //set orientation fixed to current
                getActivity().setRequestedOrientation(portrait
                        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
            //enable accelerometer
            accelEnabled = true;
            Toast.makeText(getActivity(), "go!",
                    Toast.LENGTH_SHORT).show();
        }
    };

    /*
        this listener is on the stop button,
        when the Button is clicked the accelerometer is stopped
     */
    private View.OnClickListener mStopListener = new View.OnClickListener() {
        public void onClick(View v) {
            //let the sensor decide the orientation again while stopped
            getActivity().setRequestedOrientation(ActivityInfo
                    .SCREEN_ORIENTATION_SENSOR);
            // Cleared before the zero command, so no later sensor event can overwrite the stop.
            accelEnabled = false;
            //send zero values to the robot to stop it
            ((MainActivity) getActivity()).sendData(0.f, 0.f);
            Toast.makeText(getActivity(), "stopped",
                    Toast.LENGTH_SHORT).show();
        }


    };

    @Override
    public void setIsRecreate() {
        this.isRecreated = true;
    }
}
