/*
 * Draws a round joystick whose handle follows drags and reports the handle offset to listeners as
 * two values scaled to -100..100. onMeasure makes the view square and sizes the handle.
 * onTouchEvent turns each ACTION_MOVE into an offset clamped to a circle, stores it in
 * touchX/touchY, notifies listeners and invalidates. onDraw paints the circle, the arrows of
 * unlocked axes and the handle at that offset. On ACTION_UP the handle slides back to the center
 * over five frames.
 */
package imes.hsr.minisegwayappev3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class JoystickView extends View {

    private final String TAG = "JoystickView";

    private Paint circlePaint;
    private Paint handlePaint;
    private Paint arrowPaint;


    private Bitmap arrowH;
    private Bitmap arrowV;
    private Rect arrowHRect;
    private Rect arrowVRect;
    private Bitmap bmpBtn;
    private RectF bmpBtnRect;


    /**
     * Set equal to handleRadius; onTouchEvent subtracts it from the half size so the handle bitmap
     * stays inside the view at full deflection.
     */
    private int handleInnerBoundaries;
    private int handleRadius;
    private float innerPaddingScale;
    /**
     * Handle offset from the view center in pixels, written by onTouchEvent and the return
     * animation and read by onDraw.
     */
    private double touchX, touchY;
    /**
     * Full deflection maps to plus or minus this value in the listener callbacks.
     */
    private int sensitivity;
    /**
     * Set by setLockXAxis or setLockYAxis and never cleared in this class; a locked axis hides its
     * arrow, is held at 0 and gets no callback.
     */
    private boolean isLockX;
    private boolean isLockY;

    private List<JoystickMovedListener> listeners;

    public JoystickView(Context context) {
        super(context);
        initJoystickView();
    }

    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initJoystickView();
    }

    public JoystickView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initJoystickView();
    }

    private void initJoystickView() {
        setFocusable(true);
        setFocusableInTouchMode(true);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(Color.GRAY);
        circlePaint.setStrokeWidth(1);
        circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        handlePaint = new Paint();
        handlePaint.setColor(Color.DKGRAY);
        handlePaint.setStrokeWidth(1);
        handlePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Called from a constructor, these fields are still null, so the recycle branches only run
        // if a bitmap is already held.
        if(arrowH != null){
            arrowH.recycle();
            arrowH = null;
        }
        if(arrowV != null){
            arrowV.recycle();
            arrowV = null;
        }
        if(bmpBtn != null){
            bmpBtn.recycle();
            bmpBtn = null;
        }

        arrowPaint = new Paint();
        arrowH = BitmapFactory.decodeResource(getResources(), R.drawable.joyview_arrow_h);
        arrowV = BitmapFactory.decodeResource(getResources(), R.drawable.joyview_arrow_v);

        arrowHRect = new Rect();
        arrowVRect = new Rect();

        bmpBtn = BitmapFactory.decodeResource(getResources(), R.drawable.joyview_button);
        bmpBtnRect = new RectF();

        // The circle takes 65% of the half size; the remaining ring holds the arrow bitmaps.
        innerPaddingScale = 0.65f;
        sensitivity = 100;

        listeners = new ArrayList<JoystickMovedListener>();
    }

    /**
     * Adds rather than replaces, so a listener registered twice is called twice per move.
     */
    public void setOnJostickMovedListener(JoystickMovedListener listener) {
        this.listeners.add(listener);
    }

    public void setLockXAxis(){
        this.isLockX = true;
    }
    public void setLockYAxis(){
        this.isLockY = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The bitmaps are drawn as long as the view is shown, with or without focus.
        arrowH.recycle();
        arrowH = null;
        arrowV.recycle();
        arrowV = null;
        bmpBtn.recycle();
        bmpBtn = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int d = Math.min(measure(widthMeasureSpec), measure(heightMeasureSpec));

        // Example: a 400 px square gives 400 * 0.25 * 0.65 = 65 px.
        handleRadius = (int) (d * 0.25 * innerPaddingScale);
        handleInnerBoundaries = handleRadius;

        setMeasuredDimension(d, d);
    }

    private int measure(int measureSpec) {
        int result = 0;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // With no size limit the view asks for 200 px; AT_MOST and EXACTLY both take the given
        // size.
        if (specMode == MeasureSpec.UNSPECIFIED) {
            result = 200;
        } else {
            result = specSize;
        }

        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        final int px = getMeasuredWidth() / 2;
        final int py = getMeasuredHeight() / 2;
        final int r = Math.min(px, py);

        canvas.drawCircle(px, py, r * innerPaddingScale, circlePaint);

        // Example with r = 200 and center (200,200): the horizontal arrow fills x 70..330, y
        // 330..400 below the circle, and the vertical arrow fills x 0..70, y 70..330 left of it.
        arrowHRect.set(px - (int)(r * innerPaddingScale), (int)(r * innerPaddingScale) + py, (int)(r * innerPaddingScale) + px, py + r);
        if(!isLockX)
            canvas.drawBitmap(arrowH, null, arrowHRect, arrowPaint);
        arrowVRect.set(px - r, py - (int)(r * innerPaddingScale), px - (int)(r * innerPaddingScale), (int)(r * innerPaddingScale) + py);
        if(!isLockY)
            canvas.drawBitmap(arrowV, null, arrowVRect, arrowPaint);

        // A square of side 2 * handleRadius centered on the touch offset.
        bmpBtnRect.set((int)this.touchX + px - handleRadius, (int)this.touchY + py - handleRadius, (int)this.touchX + px + handleRadius, (int)this.touchY + py + handleRadius);
        canvas.drawBitmap(bmpBtn, null, bmpBtnRect, handlePaint);

        canvas.save();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = 0;
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            final int px = getMeasuredWidth() / 2;
            final int py = getMeasuredHeight() / 2;
            // Example: 400 px view, handle 65 gives r = 135, so the handle center stops at 335 and
            // its edge at 400.
            final int r = Math.min(px,  py) - handleInnerBoundaries;

            this.touchX = event.getX() - px;
            this.touchY = event.getY() - py;

            // The clamping keeps the touch direction. x = R / sqrt(1 + tan^2) equals R *
            // |cos(angle)|, and the sign comes back from the raw touchX.
            float angle = (float) Math.atan(this.touchY / this.touchX);
            float touchRadius = (float) Math.sqrt((this.touchX * this.touchX) + (this.touchY * this.touchY));
            touchRadius = Math.min(touchRadius, r);
            if (isLockX && isLockY){
                this.touchX = 0;
            }else {
                x = (float) Math.sqrt((touchRadius * touchRadius) / (1 + Math.tan(angle) * Math.tan(angle)));
                if (this.touchX < 0) {
                    this.touchX = -x;
                } else {
                    this.touchX = x;
                }
            }
            if (!isLockY) {
                // y = R * |sin(angle)|. With only X locked, touchX is zeroed afterwards but touchY
                // keeps just this vertical part, not the full radius.
                float y = (float) Math.sqrt((touchRadius * touchRadius) - (x * x));
                if (this.touchY < 0) {
                    this.touchY = -y;
                } else {
                    this.touchY = y;
                }
            }else {
                this.touchY = 0;
            }
            if(isLockX)
                this.touchX = 0;
            if(isLockY)
                this.touchY = 0;
            // Example with r = 135: touchX 100 sends 100 / 135 * 100 = 74; a drag past the edge is
            // clamped to 135 and sends 100.
            for (JoystickMovedListener l : listeners) {
                if(!isLockX)
                    l.OnMovedTilt((int)(this.touchX / r * sensitivity));
                if(!isLockY)
                    l.OnMovedPan((int)(this.touchY / r * sensitivity));
            }
            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            returnHandleToCenter();
            // Logs the release position, since the posted animation steps run only after this
            // handler returns.
            Log.d(TAG, "X:" + this.touchX + "|Y:" + this.touchY);
        }

        return true;
    }

    /**
     * Posts five steps at 0, 40, 80, 120 and 160 ms, each moving the handle a fifth of the way
     * back; touchX 100 falls by 20 per step to 0. The Handler binds to the calling thread, here
     * the UI thread.
     */
    private void returnHandleToCenter() {
        final Handler handler = new Handler();
        final int numberOfFrames = 5;
        final double intervalsX = (0 - this.touchX) / numberOfFrames;
        final double intervalsY = (0 - this.touchY) / numberOfFrames;

        for (int i = 0; i < numberOfFrames; i++) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    touchX += intervalsX;
                    touchY += intervalsY;

                    invalidate();
                }
            }, i * 40);
        }

        // OnReleased fires right away, before the handle has visibly returned.
        for (JoystickMovedListener l : listeners) {
            l.OnReleased();
        }
    }

}
