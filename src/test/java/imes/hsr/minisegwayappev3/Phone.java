/*
 * Runs the app under Robolectric as an interactive session: main runs App through JUnit and exits
 * with 0 on success, 1 otherwise. App.run denies the write-settings op, adds a gravity sensor,
 * starts the activity and reads standard input line by line; command acts on each line's first
 * word, the looper is idled, and screen() prints a text view of the window, the menu, the open
 * dialogs and any new toast. An exception from a command is printed after "!" and the session goes
 * on; "quit" or the end of input finishes the activity. The controller and the last toast text are
 * the state shared by the methods.
 */
package imes.hsr.minisegwayappev3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/**
 * Starts the app under Robolectric and plays the phone: each typed line becomes what a phone
 * delivers to the app, and then the screen is printed. Not a test; README lists the commands.
 */
public class Phone {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.exit(JUnitCore.runClasses(App.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class App {
        /**
         * The order matches AlertDialog's button constants, NEUTRAL -3, NEGATIVE -2, POSITIVE -1:
         * index - 3 gives the constant and constant + 3 the index, so "positive" at index 2 maps
         * to -1.
         */
        static final java.util.List<String> BUTTONS =
                java.util.Arrays.asList("neutral", "negative", "positive");
        ActivityController<MainActivity> controller;
        /**
         * The toast text printed last time, so the same toast is printed only once.
         */
        String lastToast;

        MainActivity activity() {
            return controller.get();
        }

        @Test
        public void run() throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            setWriteSettings(false);
            SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            idle();
            System.out.println(screen());
            // readLine gives null at the end of input, which ends the session.
            for (String line; (line = in.readLine()) != null; ) {
                // w[0] is the command and the rest its arguments; a missing argument throws
                // ArrayIndexOutOfBoundsException, which run prints, and an empty line yields a
                // single empty word that falls to the help text.
                String[] w = line.trim().split("\\s+");
                try {
                    if (!command(w, sensors)) break;
                } catch (Exception e) {
                    System.out.println("! " + e);
                }
                idle();
                System.out.println(screen());
            }
            if (!activity().isFinishing()) leave();
        }

        boolean command(String[] w, SensorManager sensors) throws Exception {
            switch (w[0]) {
                case "menu":
                    Toolbar bar = activity().findViewById(R.id.my_toolbar);
                    bar.getMenu().performIdentifierAction(id(w[1]), 0);
                    break;
                case "click":
                    activity().findViewById(id(w[1])).performClick();
                    break;
                case "tap":
                    shadowOf((ListView) activity().findViewById(R.id.listView1))
                            .performItemClick(Integer.parseInt(w[1]));
                    break;
                case "touch":
                case "lift":
                    View v = activity().findViewById(id(w[1]));
                    long t = SystemClock.uptimeMillis();
                    // touch takes x and y relative to the view; lift sends ACTION_UP, whose
                    // position does not matter here.
                    MotionEvent e = w[0].equals("lift")
                            ? MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0)
                            : MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE,
                            Float.parseFloat(w[2]), Float.parseFloat(w[3]), 0);
                    v.dispatchTouchEvent(e);
                    break;
                case "gravity":
                    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                            .setSensor(sensors.getDefaultSensor(Sensor.TYPE_GRAVITY))
                            .setValues(new float[]{Float.parseFloat(w[1]), Float.parseFloat(w[2]),
                                    Float.parseFloat(w[3])}).build());
                    break;
                case "turn":
                    RuntimeEnvironment.setQualifiers("+" + w[1]);
                    controller.configurationChange().visible();
                    break;
                case "dialog":
                    AlertDialog top = null;
                    // The last shown dialog of the current activity is taken as the top one; with
                    // none shown, top stays null and the click throws, which run prints.
                    for (Dialog d : ShadowDialog.getShownDialogs())
                        if (shown(d)) top = (AlertDialog) d;
                    top.getButton(BUTTONS.indexOf(w[1]) - 3).performClick();
                    break;
                case "allow":
                    // Back from the write-settings screen, having allowed it.
                    controller.pause().stop();
                    setWriteSettings(true);
                    controller.restart();
                    shadowOf(activity()).receiveResult(
                            shadowOf(activity()).getNextStartedActivityForResult().intent,
                            Activity.RESULT_OK, null);
                    controller.resume();
                    break;
                case "wait":
                    // Waits in real time while also advancing the looper by 10 ms per step, so
                    // both the app's threads and its posted work move on; e.g. "wait 500" runs
                    // about 50 steps.
                    long end = System.currentTimeMillis() + Long.parseLong(w[1]);
                    while (System.currentTimeMillis() < end) {
                        Thread.sleep(10);
                        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
                    }
                    break;
                case "screen":
                    break;
                case "png":
                    png(w[1]);
                    break;
                case "quit":
                    leave();
                    return false;
                default:
                    System.out.println("commands: menu settings|accel|joy, click ID, tap ROW,"
                            + " touch ID X Y, lift ID, gravity X Y Z, turn land|port,"
                            + " dialog positive|negative|neutral, allow, wait MS, screen,"
                            + " png FILE, quit");
            }
            return true;
        }

        void leave() {
            activity().finish();
            controller.pause().stop().destroy();
        }

        static void setWriteSettings(boolean allowed) {
            Context app = RuntimeEnvironment.getApplication();
            // MODE_ERRORED denies and MODE_ALLOWED grants, set for this process's uid and the
            // app's package.
            shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                    AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                    app.getPackageName(),
                    allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        }

        static void idle() {
            ShadowLooper.idleMainLooper();
        }

        int id(String name) {
            // Looks up an id by its resource name, such as "button1"; an unknown name gives 0,
            // findViewById then finds nothing and the command throws.
            return activity().getResources().getIdentifier(name, "id", activity().getPackageName());
        }

        String screen() {
            StringBuilder sb = new StringBuilder("---- screen\n");
            // After quit the activity is finishing, so only dialogs and the toast are reported.
            if (!activity().isFinishing()) {
                views(activity().getWindow().getDecorView(), sb);
                Menu menu = ((Toolbar) activity().findViewById(R.id.my_toolbar)).getMenu();
                sb.append("menu:");
                for (int i = 0; i < menu.size(); i++)
                    sb.append(' ').append(name(menu.getItem(i).getItemId()))
                            .append(" (").append(menu.getItem(i).getTitle()).append(')');
                sb.append('\n');
            }
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (shown(d)) {
                    sb.append("-- dialog\n");
                    views(d.getWindow().getDecorView(), sb);
                    // b runs from -3 to -1, the three AlertDialog button constants, and only
                    // visible buttons are printed under their kind from BUTTONS.
                    for (int b = -3; b < 0; b++) {
                        TextView button = ((AlertDialog) d).getButton(b);
                        if (button.getVisibility() == View.VISIBLE)
                            sb.append(BUTTONS.get(b + 3)).append(" button: ").append(button.getText()).append('\n');
                    }
                }
            }
            String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
            // Printed only when the text differs from the last one seen; the same text twice in a
            // row prints once.
            if (toast != null && !toast.equals(lastToast)) sb.append("toast: ").append(toast).append('\n');
            lastToast = toast;
            return sb.toString();
        }

        /** Dialogs of activities that a turn replaced are gone from the screen. */
        boolean shown(Dialog d) {
            Context c = d.getContext();
            // A dialog's context may wrap the activity, so it is unwrapped until an Activity is
            // reached; comparing with the current activity hides dialogs of activities a turn
            // replaced.
            while (c instanceof ContextWrapper && !(c instanceof Activity))
                c = ((ContextWrapper) c).getBaseContext();
            return d.isShowing() && c == activity();
        }

        String name(int id) {
            try {
                return activity().getResources().getResourceEntryName(id);
            } catch (Exception e) {
                return null;
            }
        }

        void views(View v, StringBuilder sb) {
            // Hidden subtrees are skipped as a whole.
            if (v.getVisibility() != View.VISIBLE) return;
            // The app's own ids start with 0x7f; a dialog's buttons are listed by their kind.
            if (v instanceof android.widget.Button && v.getId() >>> 24 != 0x7f) return;
            // Ids without 0x7f in the top byte get no name, so framework views are printed by text
            // alone.
            String name = v.getId() >>> 24 != 0x7f ? null : name(v.getId());
            if (v instanceof ListView) {
                ListView list = (ListView) v;
                sb.append(name).append(list.isEnabled() ? "" : " (disabled)").append(":\n");
                for (int i = 0; i < list.getCount(); i++) {
                    StringBuilder row = new StringBuilder();
                    // Each row's view is rendered into its own builder, labels such as "text1: "
                    // are stripped and its lines joined, giving one line per row, marked when the
                    // row is checked.
                    views(list.getAdapter().getView(i, null, list), row);
                    sb.append("  row ").append(i).append(": ")
                            .append(row.toString().replaceAll("text\\d: ", "").trim().replace('\n', ' '))
                            .append(list.isItemChecked(i) ? " (checked)\n" : "\n");
                }
            } else if (v instanceof TextView) {
                CharSequence text = ((TextView) v).getText();
                if (text.length() > 0)
                    sb.append(name == null ? "" : name + ": ").append(text).append('\n');
            } else if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                    views(((ViewGroup) v).getChildAt(i), sb);
            } else if (name != null) {
                // A view with an app id that is neither text nor a group is listed by its name and
                // class, so views that only draw still appear.
                sb.append(name).append(" (").append(v.getClass().getSimpleName()).append(")\n");
            }
        }

        /** The activity's window with each open dialog drawn over its middle. */
        void png(String file) throws Exception {
            View root = activity().getWindow().getDecorView();
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(Color.WHITE);
            root.draw(canvas);
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (!shown(d)) continue;
                View dv = d.getWindow().getDecorView();
                // Dims the window with black at alpha 0x99, about 60 %, before drawing each
                // dialog.
                canvas.drawColor(0x99000000);
                canvas.save();
                // Centres the dialog by half the size difference, e.g. a 900 px wide dialog on a
                // 1080 px window is moved 90 px right.
                canvas.translate((root.getWidth() - dv.getWidth()) / 2f,
                        (root.getHeight() - dv.getHeight()) / 2f);
                dv.draw(canvas);
                canvas.restore();
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
