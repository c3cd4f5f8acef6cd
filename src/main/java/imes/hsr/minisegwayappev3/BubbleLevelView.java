package imes.hsr.minisegwayappev3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

/*
BubbleLevelView is an extended Canvas View that implements the
SensorEventListener of the gravity sensor.
On orientation change, the View-object is drawn according to the
calculated orientation.
The setBubbleLevelRoot()-method sets the current orientation as 0.
If a new Listener is set, events triggered by BubbleLevelChangedListener
interface are passed through to the listener.
 */
public class BubbleLevelView extends View implements SensorEventListener {

    private Paint circlePaint;
    private Paint handlePaint;
    private int handleRadius;
    private Paint xLine;
    private Bitmap arrowH;
    private Bitmap arrowV;
    private Paint arrowPaint;
    private Rect arrowHRect;
    private Rect arrowVRect;
    private int innerPadding;
    private int sensitivity;
    private float scale;
    private Bitmap bmpBack;
    private Rect bmpBackRect;
    private Bitmap bmpBub;
    private RectF bmpBubRect;

    //sensor-device managers
    private Sensor mGravitySensor;
    private SensorManager mSensorManager;

    Context mContext;

    //Values for gravitational acceleration
    float val0;
    /**
     * Last processed readings in scaled level units, with the vector length limited to
     * sensitivity.
     */
    float val1;

    //Ideal value
    float vZero0;
    /**
     * Zero offsets in unscaled units, subtracted before the scale factor is applied.
     */
    float vZero1;

    //calculated dependend value, x-axis moves to right side of device
    float levelX;
    //calculated dependend value, y-axis moves to front side of device
    float levelY;

    private BubbleLevelChangedListener listener;

    public BubbleLevelView(Context context) {
        super(context);
        initBubbleLevelView(context);
    }

    public BubbleLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBubbleLevelView(context);
    }

    public BubbleLevelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBubbleLevelView(context);
    }

    //initialize called view with sensor
    private void initBubbleLevelView(Context context) {
        setFocusable(true);
        setFocusableInTouchMode(true);
        mContext = context;
        vZero0 = 0.0f;
        vZero1 = 0.0f;

        //black filled paint for the background, stroke is set to zero.
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(Color.BLACK);
        circlePaint.setStrokeWidth(0.0f);
        circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        handlePaint = new Paint();

        //background
        bmpBack = BitmapFactory.decodeResource(getResources(),
                R.drawable.bubbleview_background);
        bmpBackRect = new Rect();
        //bubble
        bmpBub = BitmapFactory.decodeResource(getResources(),
                R.drawable.bubbleview_bubble);
        bmpBubRect = new RectF();

        //axis helper lines
        xLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        xLine.setColor(0xFF0D08D4);
        xLine.setStrokeWidth(2.0f);
        xLine.setStyle(Paint.Style.FILL_AND_STROKE);

        //all arrow bitmaps and rect objects
        arrowPaint = new Paint();
        arrowH = BitmapFactory.decodeResource(getResources(),
                R.drawable.joyview_arrow_h);
        arrowV = BitmapFactory.decodeResource(getResources(),
                R.drawable.joyview_arrow_v);
        arrowHRect = new Rect();
        arrowVRect = new Rect();

        //padding between view border and background
        innerPadding = 100;
        // The level value that reaches the edge of the drawing area; it is also the maximum vector
        // length.
        sensitivity = 100;

        //capability factor
        scale = 2.1f;

        //outside the layout editor get the gravity sensor
        if (!isInEditMode()) {
            // Only outside edit mode; the listener itself is registered later, when the view gains
            // focus.
            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            mGravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            requestFocus();
        }
    }

    /**
     * Set a BubbleLevelChangedListener. This will be called on any motion event.
     *
     * @param listener The new listener to be alterted
     */
    public void setOnBubbleLevelChangedListener(BubbleLevelChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Method sets the actual orientation as zero and saves the deviation
     * from natural orientation.
     */
    public void setBubbleLevelRoot() {
        // val0 is already offset and scaled, so dividing by scale converts back and adds onto the
        // old offset. Example: vZero0=3, val0=2.1 gives vZero0=4, and the same reading then yields
        // 0. This is exact only when the vector was not limited.
        vZero0 = vZero0 + (val0 / scale);
        vZero1 = vZero1 + (val1 / scale);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Sensor events arrive only while the view has focus.
        if (gainFocus) {
            mSensorManager.registerListener(this, mGravitySensor, SensorManager.SENSOR_DELAY_GAME);
        } else {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The system hides the window in the background: no sensor events arrive then, and back
        // on screen they do again.
        if (isFocused() && isShown()) {
            mSensorManager.registerListener(this, mGravitySensor, SensorManager.SENSOR_DELAY_GAME);
        } else if (isFocused()) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // clean up memory once the view is no longer shown; without focus it is still drawn
        bmpBack.recycle();
        bmpBack = null;
        bmpBub.recycle();
        bmpBub = null;
        arrowH.recycle();
        arrowH = null;
        arrowV.recycle();
        arrowV = null;
    }

    /**
     * Method defines measurement policy.
     * @param widthMeasureSpec a measure for width
     * @param heightMeasureSpec a measure for height
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //call helper method measure()
        int d = Math.min(measure(widthMeasureSpec), measure(heightMeasureSpec));
        //handleRadius = 5% of length of lower margin
        handleRadius = (int) (d * 0.05);
        //set width and height
        setMeasuredDimension(d, d);
    }

    /**
     * Method measure() returns the size of the measure spec, or 200 if it is unspecified
     * @param measureSpec a measure for height or width
     */
    private int measure(int measureSpec) {
        int result = 0;

        // Decode the measurement specifications.
        int specMode = MeasureSpec.getMode(measureSpec);
        // The view is square and sized by the smaller of the two results.
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.UNSPECIFIED) {
            // Return a default size of 200 if no bounds are specified.
            result = 200;
        } else {
            // As you want to fill the available space always return the full available bounds.
            result = specSize;
        }
        return result;
    }

    /**
     * Method paint the elements according to the width, height and sensor values.
     *
     * @param canvas the canvas for drawing
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // These two variables keep the dimensioning
        final int px = getMeasuredWidth() / 2;
        final int py = getMeasuredHeight() / 2;

        //take only the lower margin as a reference
        int radius = Math.min(px, py);

        // draw background
        bmpBackRect.set(px - radius + innerPadding, py - radius + innerPadding,
                px + radius - innerPadding, px + radius - innerPadding);
        canvas.drawBitmap(bmpBack, null, bmpBackRect, circlePaint);

        // draw handle
        bmpBubRect.set(px + ((-levelX) * (radius - innerPadding - handleRadius)) / sensitivity
                        - handleRadius,
                py + (levelY * (radius - innerPadding - handleRadius)) / sensitivity - handleRadius,
                px + ((-levelX) * (radius - innerPadding - handleRadius)) / sensitivity
                        + handleRadius,
                py + (levelY * (radius - innerPadding - handleRadius)) / sensitivity
                        + handleRadius);
        canvas.drawBitmap(bmpBub, null, bmpBubRect, handlePaint);

        // Draw the center x-axis helper line
        canvas.drawLine(px - (px / 2), py, (px / 2) + px, py, xLine);
        // Draw the center y-axis helper line
        canvas.drawLine(px, py - (py / 2), px, (py / 2) + py, xLine);

        // draw arrowH1
        arrowHRect.set(px - radius + innerPadding, py + radius - innerPadding,
                px + radius - innerPadding, py + radius);
        canvas.drawBitmap(arrowH, null, arrowHRect, arrowPaint);

        // draw arrowV1
        arrowVRect.set(px - radius, py - radius + innerPadding,
                px - radius + innerPadding, py + radius - innerPadding);
        canvas.drawBitmap(arrowV, null, arrowVRect, arrowPaint);

        canvas.save();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Method fetches new sensor values, converts them to level values and sends them to
     * the Listener.
     *
     * @param event new gathered sensor values
     */

    @Override
    public void onSensorChanged(SensorEvent event) {
        // asin(a/9.81) is the tilt in radians; *400/6.28 turns a full circle into 400 units, e.g.
        // 4.9 m/s² is about 30° and about 33 units.
        val0 = (float) ((Math.asin(event.values[0] / 9.81) * 400) / 6.28
                - vZero0) * scale;
        val1 = (float) ((Math.asin(event.values[1] / 9.81) * 400) / 6.28
                - vZero1) * scale;

        // calculation of the resulting vector
        float angle = (float) Math.atan(val1 / val0);
        float valRadius = (float) Math.sqrt(val0 * val0 + val1 * val1);
        // check if vector is shorter then max angle of diagram
        valRadius = Math.min(valRadius, sensitivity);
        // Pythagorean theorem
        float valXn = (float) Math.sqrt(((valRadius * valRadius) /
                (1 + Math.tan(angle) * Math.tan(angle))));
        // Drawing of negative and positive values
        if (val0 < 0) {
            val0 = -valXn;
        } else {
            val0 = valXn;
        }
        float valYn = (float) Math.sqrt(valRadius * valRadius - valXn * valXn);
        // Drawing of negative and positive values
        if (val1 < 0) {
            val1 = -valYn;
        } else {
            val1 = valYn;
        }

        // considering orientaton of device
        int position = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        // Sensor axes follow the device's natural orientation, so they are remapped to the screen
        // axes of the current rotation.
        switch (position) {
            case Surface.ROTATION_0:
                // Ausrichtung hat keinen Einfluss
                levelX = val0;
                levelY = val1;
                break;
            case Surface.ROTATION_90:
                // Ausrichtung wird um 90 grad gedreht
                levelY = val0;
                levelX = -val1;
                break;
            case Surface.ROTATION_180:
                // Ausrichtung wird um 180 grad gedreht
                levelX = -val0;
                levelY = -val1;
                break;
            case Surface.ROTATION_270:
                // Ausrichtung wird um 270 grad gedreht
                levelX = val1;
                levelY = -val0;
                break;
        }
        // Redraw and notification happen on every event, at SENSOR_DELAY_GAME rate.
        invalidate();
        if (listener != null) {
            listener.OnChanged(levelX, levelY);
        }
    }
}
