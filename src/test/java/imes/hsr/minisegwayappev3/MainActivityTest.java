/*
 * Drives MainActivity under Robolectric and checks what the app sends to the robot: a UDP socket
 * bound at ROBOT port 25000 receives each 8-byte packet, which is read as two little-endian
 * floats, speed then rotation. Most tests start the activity, connect by reporting a Device to the
 * static settings fragment and tapping its row, act through the menu, clicks, touches, sensor
 * events or configuration changes, and then read packets. The main looper is idled after every
 * step so that posted work runs, and packet() advances it while waiting so the send loop keeps
 * going. tearDown closes the socket and finishes the activity.
 */
package imes.hsr.minisegwayappev3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The address the app is given as the robot's; setUp binds the receiving socket there, so
     * packets the app sends to it arrive in this test.
     */
    static final String ROBOT = "127.0.0.2";
    ActivityController<MainActivity> controller;
    DatagramSocket robot;
    SensorManager sensors;

    @Before
    public void setUp() throws IOException {
        robot = new DatagramSocket(25000, InetAddress.getByName(ROBOT));
        // A 5 ms timeout makes receive throw SocketTimeoutException soon when nothing is queued,
        // which packet() and drain() use to tell that no packet is there.
        robot.setSoTimeout(5);
        sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // Gives the tilt screen a gravity sensor to find through getDefaultSensor; gravity() later
        // sends events for this sensor.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
    }

    @After
    public void tearDown() {
        robot.close();
        // The fragments are static: only a finished activity lets the next test start afresh.
        if (controller != null && !activity().isFinishing()) leave();
    }

    void start() {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // before the first idle.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
    }

    MainActivity activity() {
        return controller.get();
    }

    void leave() {
        activity().finish();
        controller.pause().stop().destroy();
        idle();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    void menu(int id) {
        ((Toolbar) activity().findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    void turn(String orientation) {
        // The leading "+" adds the qualifier to the current configuration instead of replacing it,
        // so "+land" changes only the orientation.
        RuntimeEnvironment.setQualifiers("+" + orientation);
        controller.configurationChange().visible();
        idle();
    }

    void tap(int row) {
        shadowOf((ListView) activity().findViewById(R.id.listView1)).performItemClick(row);
        idle();
    }

    void click(int id) {
        activity().findViewById(id).performClick();
        idle();
    }

    String status() {
        return ((TextView) activity().findViewById(R.id.textView1)).getText().toString();
    }

    /** The search reports the robot, and a tap on its row connects. */
    void connect() {
        Device dev = new Device();
        dev.setName("ev3");
        dev.setAddress(ROBOT);
        MainActivity.settingsFrag.onDeviceFound(dev);
        idle();
        tap(0);
        assertEquals("connected with ev3", status());
    }

    /** A finger moved far up and to the right: clamped to the stick's edge at 45 degrees. */
    void touch(int id) {
        View v = activity().findViewById(id);
        long t = SystemClock.uptimeMillis();
        // MotionEvent coordinates are relative to the view and y grows downwards, so +1000 in x
        // and -1000 in y is far right and far up from the centre.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE,
                v.getWidth() / 2f + 1000, v.getHeight() / 2f - 1000, 0));
        idle();
    }

    void lift(int id) {
        long t = SystemClock.uptimeMillis();
        activity().findViewById(id).dispatchTouchEvent(
                MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    /** Speed and rotation of the next packet, letting the send loop run; null if none comes. */
    float[] packet() throws IOException {
        byte[] buf = new byte[8];
        // Up to 50 tries, each a 5 ms receive and then 20 ms of looper time, so the send loop gets
        // about 1000 ms of looper time before null is returned.
        for (int i = 0; i < 50; i++) {
            try {
                robot.receive(new DatagramPacket(buf, buf.length));
                ByteBuffer b = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
                // Bytes 0..3 hold speed and 4..7 rotation, in the little-endian order ByteConvert
                // writes.
                return new float[]{b.getFloat(0), b.getFloat(4)};
            } catch (SocketTimeoutException e) {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            }
        }
        return null;
    }

    /** Reads the packets that have arrived, without letting the send loop run. */
    void drain() throws IOException {
        try {
            while (true) robot.receive(new DatagramPacket(new byte[8], 8));
        } catch (SocketTimeoutException e) {
            // all read
        }
    }

    /** Reads packets until one carries speed and rotation. */
    void expect(float speed, float rotation) throws IOException {
        float[] last = null;
        // Breaks at the first packet matching exactly or when packet() gives null; otherwise the
        // last of 100 packets is checked against the expected values with a 0.01 tolerance, and a
        // null fails the assertion.
        for (int i = 0; i < 100; i++) {
            last = packet();
            if (last == null || last[0] == speed && last[1] == rotation) break;
        }
        assertArrayEquals(new float[]{speed, rotation}, last, 0.01f);
    }

    @Test
    public void opensOnSettingsWithHelpAndMenuSwitchesScreens() {
        start();
        assertNotNull(activity().findViewById(R.id.listView1));
        Menu menu = ((Toolbar) activity().findViewById(R.id.my_toolbar)).getMenu();
        // Three items: accel, joy and settings, each switching to the screen checked below.
        assertEquals(3, menu.size());
        // The help dialog is shown at start-up, so it is the first shown dialog.
        AlertDialog help = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertTrue(help.isShowing());
        assertEquals("Help to connect to EV3", shadowOf(help).getTitle());

        menu(R.id.accel);
        assertNotNull(activity().findViewById(R.id.bubbleLevelView1));
        menu(R.id.joy);
        assertNotNull(activity().findViewById(R.id.joyView1));
        menu(R.id.settings);
        assertNotNull(activity().findViewById(R.id.listView1));
    }

    @Test
    public void withoutWriteSettingsAsksForThemToSwitchTheHotspotOn() {
        // Denies the write-settings app op, so start-up puts up the DialogEnableAP prompt; its
        // positive button should start the system screen for that permission with the app's
        // request code.
        Phone.App.setWriteSettings(false);
        start();
        DialogFragment prompt = (DialogFragment) activity().getFragmentManager()
                .findFragmentByTag("DialogEnableAPFragment");
        ((AlertDialog) prompt.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                shadowOf(activity()).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", started.intent.getAction());
        assertEquals(MainActivity.GRANT_WRITE_PERMISSION, started.requestCode);
    }

    @Test
    public void scanListsTheHostsThatAnswerOnPort5555() throws Exception {
        start();
        try (ServerSocket a = new ServerSocket(5555, 50, InetAddress.getByName("127.0.0.2"));
             ServerSocket b = new ServerSocket(5555, 50, InetAddress.getByName("127.0.0.3"))) {
            SearchRoboter search = new SearchRoboter(InetAddress.getByName("127.0.0.1"),
                    InetAddress.getByName("255.255.255.0"));
            search.register(MainActivity.settingsFrag);
            search.startSearch();
            boolean started = false;
            // Polls for up to 3000 × 10 ms of real time, idling so the status posted by the search
            // shows; started records whether "searching started" appeared at any poll.
            for (int i = 0; i < 3000 && !status().equals("searching stopped"); i++) {
                Thread.sleep(10);
                idle();
                started |= status().equals("searching started");
            }
            assertTrue(started);
            assertEquals("searching stopped", status());
        }
        DeviceArrayAdapter devices = MainActivity.settingsFrag.devices;
        ArrayList<String> found = new ArrayList<>();
        for (int i = 0; i < devices.getCount(); i++)
            found.add(devices.getItem(i).getAddress());
        // Sorted so the check does not depend on the order the adapter holds the devices in.
        found.sort(null);
        assertEquals(java.util.Arrays.asList("127.0.0.2", "127.0.0.3"), found);
    }

    @Test
    public void tapConnectsAndPacketsArrive() throws IOException {
        start();
        connect();
        assertNotNull(packet());
    }

    @Test
    public void disconnectByButtonAndByTapThenConnectAgain() throws IOException {
        start();
        connect();
        activity().sendData(5f, 1f);
        expect(5f, 1f);
        // button2 disconnects: the status must say so and the robot must get a packet of zeros.
        click(R.id.button2);
        assertEquals("disconnected", status());
        expect(0f, 0f);

        // Tapping the connected row again disconnects, and a third tap connects once more.
        tap(0);
        assertEquals("connected with ev3", status());
        activity().sendData(5f, 1f);
        expect(5f, 1f);
        tap(0);
        assertEquals("disconnected", status());
        expect(0f, 0f);
        tap(0);
        assertEquals("connected with ev3", status());
    }

    @Test
    public void joystickSetsSpeedAndRotationAndLiftingStops() throws IOException {
        start();
        connect();
        menu(R.id.joy);
        touch(R.id.joyView1);
        // The stick held at its edge at 45 degrees must give speed 7 and rotation -14; lifting the
        // finger must send zeros.
        expect(7f, -14f);
        lift(R.id.joyView1);
        expect(0f, 0f);
    }

    @Test
    public void inLandscapeEachStickDrivesOneAxis() throws IOException {
        start();
        connect();
        menu(R.id.joy);
        // In landscape the left stick sets only speed (7, 0) and the right one adds rotation while
        // the speed is kept (7, -14).
        turn("land");
        touch(R.id.joyView1);
        expect(7f, 0f);
        touch(R.id.joyView2);
        expect(7f, -14f);
        // A keyboard's arrow key moves the focus from one stick to the other: both are still drawn.
        View left = activity().findViewById(R.id.joyView1), right = activity().findViewById(R.id.joyView2);
        right.requestFocus();
        left.requestFocus();
        // Drawing after the focus moved must not throw; the test passes if nothing is thrown.
        right.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void tiltDrivesOnlyAfterCalibratingAndStopSendsZeros() throws IOException {
        start();
        connect();
        menu(R.id.accel);
        // Drops packets sent before the tilt, so packet() reads only packets sent after it.
        drain();
        gravity(2f, -3f);
        // Without calibration a tilt of (2, -3) must still send zeros in three packets in a row.
        for (int i = 0; i < 3; i++)
            assertArrayEquals(new float[]{0f, 0f}, packet(), 0f);
        // Away and back, as the system does it: the sensor is read only while on screen.
        BubbleLevelView bubble = activity().findViewById(R.id.bubbleLevelView1);
        controller.pause().stop();
        // Hiding the decor view as well as stopping makes the window count as off screen, so the
        // bubble view must unregister from the sensor.
        activity().getWindow().getDecorView().setVisibility(View.INVISIBLE);
        idle();
        assertFalse(shadowOf(sensors).hasListener(bubble));
        controller.restart().resume().visible();
        idle();
        assertTrue(shadowOf(sensors).hasListener(bubble));
        // button1 calibrates; after that the tilt (3, -5) must send -levelY / 10 as speed and
        // levelX / 5 as rotation, read back from the bubble view.
        click(R.id.button1);
        gravity(3f, -5f);
        expect(-bubble.levelY / 10f, bubble.levelX / 5f);
        click(R.id.button2);
        expect(0f, 0f);
    }

    @Test
    public void calibratingKeepsTheScreenOfADeviceThatIsLandscapeAtRotationZero() {
        // Landscape at rotation 0 is a device whose natural orientation is landscape; calibrating
        // must lock the screen to landscape, not portrait.
        RuntimeEnvironment.setQualifiers("land");
        start();
        shadowOf(activity().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        menu(R.id.accel);
        click(R.id.button1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity().getRequestedOrientation());
    }

    void gravity(float x, float y) {
        // The event carries x and y as given and 9 for z.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_GRAVITY))
                .setValues(new float[]{x, y, 9f}).build());
        idle();
    }

    @Test
    public void turningKeepsScreenStatusAndConnection() throws Exception {
        start();
        connect();
        // The connection's thread before turning must end within 1 s, and the recreated activity
        // must still show the connection, the one device and keep sending.
        UDPServerSocket before = activity().socket;
        turn("land");
        before.join(1000);
        assertFalse(before.isAlive());
        assertEquals("connected with ev3", status());
        assertEquals(1, ((ListView) activity().findViewById(R.id.listView1)).getCount());
        activity().sendData(5f, 1f);
        expect(5f, 1f);
        // The device list must have been saved in the preferences as a serialized ArrayList.
        Object saved = ObjectSerializer.deserialize(activity().getPreferences(Context.MODE_PRIVATE)
                .getString(SettingsFragment.pref_savedDevices, null));
        assertTrue(saved instanceof ArrayList);
    }

    @Test
    public void leavingSendsZerosAndEndsTheSendLoop() throws IOException {
        start();
        connect();
        activity().sendData(5f, 1f);
        expect(5f, 1f);
        leave();
        // Leaving must send one last packet of zeros, after which no more packets come.
        expect(0f, 0f);
        drain();
        assertNull(packet());
    }

    @Test
    public void negativeSpeedMirrorsRotation() {
        start();
        activity().sendData(-0.5f, 0.3f);
        // ByteBuffer.wrap reads dat's array directly, so b is reused after the second sendData. A
        // negative speed must flip the rotation's sign: (-0.5, 0.3) gives rotation -0.3, while
        // (0.5, 0.3) keeps 0.3.
        ByteBuffer b = ByteBuffer.wrap(activity().dat).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(-0.5f, b.getFloat(0), 0f);
        assertEquals(-0.3f, b.getFloat(4), 0f);
        activity().sendData(0.5f, 0.3f);
        assertEquals(0.3f, b.getFloat(4), 0f);
    }

    @Test
    public void netMaskFromPrefixLength() throws Exception {
        InetAddress ip = InetAddress.getByName("192.0.2.7");
        assertEquals("255.255.255.0", ApManager.getIPv4LocalNetMask(ip, 24).getHostAddress());
        assertEquals("255.255.0.0", ApManager.getIPv4LocalNetMask(ip, 16).getHostAddress());
        assertEquals("255.255.255.252", ApManager.getIPv4LocalNetMask(ip, 30).getHostAddress());
    }

    @Test
    public void serializerRoundTripAndNothingSaved() throws IOException {
        Device dev = new Device();
        dev.setName("ev3");
        dev.setAddress(ROBOT);
        ArrayList<Device> list = new ArrayList<>();
        list.add(dev);
        ArrayList<?> back = (ArrayList<?>) ObjectSerializer.deserialize(ObjectSerializer.serialize(list));
        assertEquals(ROBOT, ((Device) back.get(0)).getAddress());
        assertEquals("ev3", ((Device) back.get(0)).getName());
        // A null string stands for nothing saved yet and must deserialize to null.
        assertNull(ObjectSerializer.deserialize(null));
    }
}
