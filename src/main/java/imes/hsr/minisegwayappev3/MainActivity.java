/*
 * Hosts the app's fragments and drives a UDP link to the robot. It swaps between settings,
 * joystick and accelerometer fragments from the options menu, keeps the phone's access point on,
 * and resends an 8-byte packet of two floats every 20 ms while connected. UDPServerSocket reports
 * connection events back through the IComIFEvents methods: onConnected starts the send loop in run
 * and onDisconnected stops it. sendData fills the shared packet through sendVector, and
 * stopRoboter zeroes it. Fragment instances sit in static fields so they outlive activity
 * recreation, and are cleared when the activity finishes.
 */
package imes.hsr.minisegwayappev3;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

public class MainActivity extends AppCompatActivity implements Runnable, IComIFEvents, DialogEnableAP.NoticeDialogListener {


    static final int REQUEST_ENABLE_BT = 1;
    /**
     * Keys of the saved instance state bundle.
     */
    static final String pref_actFragmentId = "actFragmentId";
    static final String pref_nxtState = "pref_nxtState";
    static final String pref_dev = "pref_dstDev";
    /**
     * Menu item id of the shown fragment; saved in onSaveInstanceState and read back in onCreate.
     */
    static int actMenuId;

    /* Fragments*/
    static CustomFragment frag;
    static JoyFragment joyFrag = new JoyFragment();
    static AccelFragment accelFrag = new AccelFragment();
    static SettingsFragment settingsFrag = new SettingsFragment();
    Ev3State ev3State;
    UDPServerSocket socket;
    static final int dstPort = 25000;
    private static final int PERMISSIONS_WRITE_SETTINGS = 1;
    /**
     * Created on the main thread in onCreate, so run and every send it makes execute on that
     * thread's looper.
     */
    Handler handler;
    boolean isOnResuming = false;


    boolean isDataReceived;
    boolean isDataSend;

    /**
     * onReceive records incoming data only in the menu state.
     */
    enum Ev3State{
        menu,
        program,
    }



    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Opens the system screen where the user grants WRITE_SETTINGS; the result comes back in
        // onActivityResult.
        Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        startActivityForResult(grantIntent, GRANT_WRITE_PERMISSION);
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    static final int GRANT_WRITE_PERMISSION = 1;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked; the access point state is queried again, and it is
        // switched on if it is still off.
        switch (requestCode){
            case GRANT_WRITE_PERMISSION:
                if(!ApManager.isApOn(this)) {
                    ApManager.configApState(this);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("MainActivity", "onCreate");

        setContentView(R.layout.activity_main);
        // ToolBar erstellen
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        //Create connection Threads
        socket = new UDPServerSocket(this, "UDPServerSocket");

        if(handler == null)
            handler = new Handler();

        // Reconnect to the device saved in the instance state
        if(savedInstanceState != null) {
            // Reconnects to the device stored by onSaveInstanceState, so a rotation keeps the
            // robot link.
            Device dev = (Device)savedInstanceState.getSerializable(pref_dev);
            connect(dev);
        }


        if(savedInstanceState != null) {
            Log.d("MainActivity", "savedInstanceState != null");
            actMenuId = savedInstanceState.getInt(pref_actFragmentId);
        }
        else {
            Log.d("MainActivity", "savedInstanceState == null");
            actMenuId = R.id.settings;
        }

        if(frag == null) {
            frag = createFragmentByOptionMenuId(actMenuId);

            FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
            // Add the fragment to the 'fragment_container' FrameLayout
            fragTrans.replace(R.id.fragment_container, frag);
            fragTrans.commit();
        }

        ev3State = Ev3State.menu;

        isDataReceived = false;
        isDataSend = false;
    }


    @Override
    protected void onStart() {
        super.onStart();
        Log.d("MainActivity", "onStart");
    }



    @Override
    protected void onRestart() {
        super.onRestart();
        // Restarts the send loop that onStop cancelled.
        handler.post(this);
        Log.d("MainActivity", "onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On API 23 and later, switching the access point needs WRITE_SETTINGS. Without it, a
        // dialog asks first, and its positive click leads through onActivityResult to
        // configApState.
        if(!ApManager.isApOn(this)) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.System.canWrite(this)) {
                    DialogEnableAP sampleDialog = new DialogEnableAP();
                    sampleDialog.show(getFragmentManager(), "DialogEnableAPFragment");
                } else {
                    ApManager.configApState(this);
                }
            }
            else{
                ApManager.configApState(this);
            }
        }

        Log.d("MainActivity", "onResume");
        // Keep the screen on
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.d("MainActivity", "onPause");

        if (isFinishing()) {
            Log.d("MainActivity", "isFinishing");
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        // The zero packet goes out before the loop is cancelled, so the robot is left with a stop
        // command.
        stopRoboter();
        handler.removeCallbacks(this);

        Log.d("MainActivity", "onStop");

        if (isFinishing()) {
            Log.d("MainActivity", "isFinishing");

            // Only a finishing activity drops the link and the static fragments; a stop for
            // rotation keeps both.
            this.disconnect();
            //Clear all singleton instances
            frag = null;
            settingsFrag = null;
            joyFrag = null;
            accelFrag = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("MainActivity", "onDestroy");
        if (isFinishing()) {
            Log.d("MainActivity", "isFinishing");
        }
        // A recreated activity opens a socket of its own. This one is closed without events, which
        // would reach this destroyed activity.
        if (socket != null) {
            socket.registerComIFEvents(null);
            socket.disconnect();
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("MainActivity", "onSaveInstanceState");
        outState.putInt(pref_actFragmentId, actMenuId);
        outState.putInt(pref_nxtState, ev3State.ordinal());
        // Stored so onCreate can reconnect to the same device.
        outState.putSerializable(pref_dev, socket.getDstDevice());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Let the orientation follow the sensor
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        // Change the fragment if another MenuId is selected
        actMenuId = item.getItemId();
        frag = createFragmentByOptionMenuId(actMenuId);
        frag.setIsRecreate();
        FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
        fragTrans.replace(R.id.fragment_container, frag);
        fragTrans.commit();

        return true;
    }

    /**
     * The settings fragment is kept as one instance because onConnected and onDisconnected forward
     * to settingsFrag. Accel and joystick fragments are replaced by new ones on each call. Any id
     * other than settings or accel gives the joystick.
     */
    private CustomFragment createFragmentByOptionMenuId(int id) {
        CustomFragment frag = null;
        switch (id) {
            case R.id.settings:
                if(settingsFrag == null)
                    settingsFrag = new SettingsFragment();
                frag = settingsFrag;
                break;
            case R.id.accel:
                accelFrag = null;
                accelFrag = new AccelFragment();
                frag = accelFrag;
                break;
            default:
                joyFrag = null;
                joyFrag = new JoyFragment();
                frag = joyFrag;
                break;
        }
        return frag;
    }
    public void connect(Device dev) {
        // disconnect sets socket to null, so a later connect needs a new one.
        if(socket == null)
            socket = new UDPServerSocket(this, "UDPServerSocket");
        socket.start(dev);
    }
    public void disconnect() {
        stopRoboter();
        if(socket != null){
            socket.disconnect();
            socket = null;
        }
    }

    /**
     * Both states take the same path. When x is negative the y sign is flipped: sendData(-0.5,
     * 0.3) sends x -0.5 and y -0.3.
     */
    public void sendData(float x_axis, float y_axis) {

        switch (ev3State){
            case menu:
            case program:
                // y-Achse nicht drehen, da dort eine Fallunterscheidung stattfindet
                if(x_axis >= 0)
                    // Vorwärts
                    sendVector(x_axis, y_axis);
                else
                    // Rückwärts
                    sendVector(x_axis, -y_axis);
                break;
        }
    }
    @Override
    public void onConnected() {


        settingsFrag.onConnected();
        // Clears the data flags left from an earlier link.
        isDataSend = false;
        isDataReceived = false;

        // Starts the periodic send loop in run, once, even if onRestart already started it.
        handler.removeCallbacks(this);
        handler.post(this);
    }

    @Override
    public void onDisconnected() {
        // Stops the 20 ms resend so no packets go to a closed link.
        if(handler != null)
            handler.removeCallbacks(this);
        ev3State = Ev3State.menu;
        settingsFrag.onDisconnected();
    }

    @Override
    public void onReceive(byte[] buf, int i) {
        switch (ev3State){
            case menu:
                isDataReceived = true;
                break;
            case program:
                break;
        }
    }

    /**
     * Outgoing packet layout
     *      Byte   Type   IO    Purpose
     *
     *      0      float  out      x
     *      4      float  out      y
     * */
    byte dat[] = new byte[1 * 4 + 1 * 4];

    @Override
    public synchronized void run() {

        if(socket != null) {
            socket.send(dat, dat.length);
        }
        // Send the current packet every 20 ms
        if(handler != null)
            handler.postDelayed(this, 20);
    }
    /**
     * Clears all 8 bytes and sends them at once instead of waiting for the next tick.
     */
    private synchronized void stopRoboter() {
        // Only null stands for stopp
        for (int i = 0; i < dat.length; i++)
            dat[i] = 0;
        if(socket != null)
            socket.send(dat, dat.length);
    }

    /**
     * Only updates the packet; the next run tick sends it. x goes to bytes 0..3 and y to bytes
     * 4..7.
     */
    public synchronized void sendVector(float x, float y){

        byte x_byte[] = new byte[4];
        byte y_byte[] = new byte[4];

        ByteConvert.float2Byte(y, y_byte);
        ByteConvert.float2Byte(x, x_byte);



        // x
        int offset = 0;
        for(int i = 0; i < x_byte.length; i++)
            dat[i + offset] = x_byte[i];

        // y
        offset = 1*x_byte.length;
        for(int i = 0; i < y_byte.length; i++)
            dat[i + offset] = y_byte[i];
    }
}
