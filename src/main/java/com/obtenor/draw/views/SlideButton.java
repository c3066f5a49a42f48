/*
 * Slide-to-trigger control: a square icon block, scaled to the view's height, is dragged
 * horizontally across a hint text. When the block reaches the right edge, the hint switches to the
 * release message. On release, the listener learns whether the block was at the right end, and the
 * block animates back to x = 0. onTouchEvent updates the block position and the text state, and
 * onDraw renders them.
 */
package com.obtenor.draw.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.obtenor.draw.R;

public class SlideButton extends ImageView {

    /**
     * Moves are measured from the finger's x at press (mTouchDownX) and added to the block's x at
     * press (mDownX), so the block does not jump to the finger.
     */
    private float mTouchDownX;
    private float mDownX;
    private Context mContext = null;
    private int normalColor = 0;
    private int pressedColor = 0xfff;
    private Bitmap mBlockBitmap = null;
    private float mBlockX = 0;
    private float mBlockY = 0;
    private int mBlockWidth = 0;
    private int mBlockHeight = 0;
    private String info = "";
    /**
     * Set to -1 while the block sits at the right edge and to 0 otherwise; onDraw uses only its
     * sign.
     */
    private float textX = 0;
    private boolean mPressed = false;

    public SlideButton(Context context) {
        super(context);
        init(context);
    }

    public SlideButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SlideButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public SlideButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Ascent is negative, so this is the full glyph height; for example, ascent -20 and descent 5
     * give 25.
     */
    public static float getFontHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (fm.descent - fm.ascent);
    }

    /**
     * The distance from the top of the text box to the baseline, plus any leading.
     */
    public static float getFontLeading(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.leading - fm.ascent;
    }

    public static float getFontlength(Paint paint, String str) {
        return paint.measureText(str);
    }


    private void init(Context context) {
        mContext = context;
        normalColor = mContext.getResources().getColor(R.color.colorPrimaryDark);
        pressedColor = mContext.getResources().getColor(R.color.colorPrimary);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        // The block is built lazily because getHeight() is 0 before layout; it is a square whose
        // side is the view's height.
        if (mBlockBitmap == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_clean);
            mBlockWidth = getHeight();
            mBlockHeight = getHeight();
            mBlockBitmap = Bitmap.createScaledBitmap(bitmap, mBlockWidth, mBlockHeight, true);
            // createScaledBitmap can return the source itself when no scaling is needed, so the
            // source is recycled only when it is a different object.
            if (bitmap != mBlockBitmap) bitmap.recycle();

            info = mContext.getResources().getString(R.string.slide_clean);
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2.0f);
        // Integer division, so a height of 100 gives a text size of 33.
        paint.setTextSize(getHeight() / 3);
        float drawTextX = mBlockWidth + 2;
        // Centres the text vertically; for example, height 90, font height 35, ascent -28 and no
        // leading give (90 - 35) / 2 + 28 = 55.5 as the baseline.
        float drawTextY = (getHeight() - getFontHeight(paint)) / 2 + getFontLeading(paint);

        paint.setColor(Color.WHITE);

        // A negative textX moves the hint text to the left padding
        if(textX < 0)
            drawTextX = mContext.getResources().getDimensionPixelSize(R.dimen.default_padding);
        canvas.drawText(info, drawTextX, drawTextY, paint);

        // The bitmap is drawn after the text, so the block covers the hint as it slides over it.
        canvas.drawBitmap(mBlockBitmap, mBlockX, mBlockY, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action){
            case MotionEvent.ACTION_DOWN:
                info = mContext.getResources().getString(R.string.slide_clean);
                textX = 0;
                mTouchDownX = event.getX();
                mDownX = mBlockX;
                mPressed = true;
                break;

            case MotionEvent.ACTION_MOVE:
                float move = event.getX() - mTouchDownX;
                mBlockX = mDownX + move;
                // Clamps the block inside the view; for example, width 400 and block 80 limit
                // mBlockX to the range 0 to 320, and reaching 320 shows the release text.
                if(mBlockX < 0) mBlockX = 0;
                if(mBlockX + mBlockWidth > getWidth()) {
                    mBlockX = getWidth() - mBlockWidth;

                    info = mContext.getResources().getString(R.string.release_clean);
                    textX = -1;
                }
                else {
                    info = mContext.getResources().getString(R.string.slide_clean);
                    textX = 0;
                }
                postInvalidate();

                break;

            case MotionEvent.ACTION_UP:
                mPressed = false;
                info = mContext.getResources().getString(R.string.slide_clean);
                textX = 0;

                // Animates from the release position back to 0 over 500 ms; the start value is
                // truncated to an int.
                ValueAnimator va = ValueAnimator.ofInt((int)mBlockX, 0);
                va.setDuration(500);
                va.setInterpolator(new DecelerateInterpolator());
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        mBlockX = (Integer)animation.getAnimatedValue();
                        postInvalidate();
                    }
                });
                va.start();


                // Triggered only when the block was released at the right end
                boolean isOn = mBlockX >= (getWidth() - mBlockWidth);
                // The listener is called on every release, so setOnTriggerEventListener must not
                // be given null.
                listener.onTrigger(isOn);

                break;

        }


        // Consuming every event, including ACTION_DOWN, is what makes the view receive the
        // following MOVE and UP events.
        return true;
    }

    public interface TriggerEventListener {
        void onTrigger(boolean on);
    }

    /**
     * Until a caller replaces it, the default listener only logs the result.
     */
    private TriggerEventListener listener = new TriggerEventListener() {
        @Override
        public void onTrigger(boolean on) {
            Log.i("test", "on: " + on);
        }
    };

    public void setOnTriggerEventListener(TriggerEventListener listener) {
        this.listener = listener;
    }
}
