/*
 * Draws a pill-shaped slide control: a rounded track, a prompt string and a square bitmap block
 * that the user drags sideways. onTouchEvent updates the shared fields mBlockX, info and textX and
 * asks for a redraw, and onDraw reads them back. On release the block animates to the left end,
 * and the listener hears whether it had reached the right end. The bitmap and prompt load lazily
 * on the first onDraw.
 */
package com.obtenor.draw.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.obtenor.draw.R;

public class MeetSlideButton extends ImageView{
	private Context mContext = null;
	private Bitmap mBlockBitmap = null;
	private float mBlockX = 0.0F;
	private float mBlockY = 0.0F;
	private int mBlockWidth = 0;
	private int mBlockHeight = 0;
	private String info = "";
	private int normalColor = 0;
	private int pressedColor = 4095;
	private float mDownX;
	/**
	 * Only ever 0 or -1: -1 marks the block at the right end, and onDraw then starts the text at
	 * the padding instead of beside the block.
	 */
	private float textX = 0.0F;
	private float mTouchDownX;
	private boolean mPressed = false;
	private TriggerEventListener listener = new TriggerEventListener() {

		@Override
		public void onTrigger(boolean dropped) {
			Log.i("test", "on: " + dropped);
		}
	};
	public static float getFontHeight(Paint paint){
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		return fontMetrics.descent-fontMetrics.ascent;
	}

	/**
	 * Distance from the top of the text box to its baseline, plus leading; with height 90, ascent
	 * -28, descent 7 and leading 0, onDraw gets y = (90 - 35) / 2 + 28 = 55.5, which centres the
	 * text.
	 */
	public static float getFontLeading(Paint paint) {
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		return fontMetrics.leading - fontMetrics.ascent;
	}

	public static float getFontlength(Paint paint, String str) {
		return paint.measureText(str);
	}

	public MeetSlideButton(Context context) {
		super(context);
		init(context);

	}
	
	public MeetSlideButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MeetSlideButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	public MeetSlideButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		normalColor = mContext.getResources().getColor(R.color.erase_bg_color);
        pressedColor = mContext.getResources().getColor(R.color.erase_text_color);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBlockBitmap == null){
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.ic_clean);
			// The block is 6 px smaller than erase_size, so a control erase_size tall leaves 3 px
			// around it.
			mBlockWidth = (int)getResources().getDimension(R.dimen.erase_size) - 6;
			mBlockHeight = (int)getResources().getDimension(R.dimen.erase_size) - 6;
			mBlockBitmap = Bitmap.createScaledBitmap(bitmap, mBlockWidth, mBlockHeight, true);
			
			info = mContext.getResources().getString(R.string.slide_clean);
		}
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(2.0F);
		paint.setTextSize(getHeight() / 3);
		float txtStartX = getHeight()+2;
		float y = (getHeight() - getFontHeight(paint)) / 2.0F + getFontLeading(paint);
		RectF rectF = new RectF();
		rectF.left = 0.0F;
		rectF.right = getWidth();
		rectF.top = 0.0F;
		rectF.bottom = getHeight();
		paint.setColor(normalColor);
		canvas.drawRoundRect(rectF, getHeight()/2, getHeight()/2, paint);
		paint.setColor(pressedColor);
		if(textX < 0){
			txtStartX = mContext.getResources().getDimensionPixelSize(R.dimen.default_padding);			
		}
		canvas.drawText(info, txtStartX, y, paint);
		paint.setColor(Color.WHITE);
		// The block is never drawn left of the margin (height - blockHeight) / 2, which is also
		// the vertical gap that centres it; height 60 and block 54 give 3.
		if(mBlockX < (getHeight()-mBlockHeight)/2)
			mBlockX = (getHeight()-mBlockHeight)/2;
		canvas.drawBitmap(this.mBlockBitmap, this.mBlockX, (getHeight() - mBlockHeight)/2, paint);
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int key = event.getAction()  ;
		switch (key){
		case MotionEvent.ACTION_DOWN:   
			info = mContext.getResources().getString(R.string.slide_clean);
			textX = 0F;
			// The drag is relative: the block keeps its offset from the finger instead of jumping
			// under it.
			mTouchDownX = event.getX();
			mDownX = mBlockX;
			mPressed = true;
			break;
		case MotionEvent.ACTION_MOVE:
	        float nowX = event.getX() - mTouchDownX;
	        this.mBlockX = (mDownX + nowX);
			if (mBlockX < 0F) 
				mBlockX = 0;
			// The right limit mirrors the left margin; width 300, height 60 and block 54 stop the
			// block at 300 - 54 - 3 = 243 and switch the text to the release prompt.
			if (this.mBlockX + this.mBlockWidth > getWidth()-(getHeight()-mBlockHeight)/2) {
				mBlockX = getWidth() - this.mBlockWidth-(getHeight()-mBlockHeight)/2;
				info = mContext.getResources().getString(R.string.release_clean);
				textX = -1F;
			}else{
				info = mContext.getResources().getString(R.string.slide_clean);
				textX = 0F;
			}
			postInvalidate();
	    break;
	    case MotionEvent.ACTION_UP:
	        mPressed = false;
	        info = mContext.getResources().getString(R.string.slide_clean);
	        textX = 0F;
	        ValueAnimator anim = ValueAnimator.ofInt((int)mBlockX, 0);
	        anim.setDuration(500L);//动画时长500毫秒
	        anim.setInterpolator(new DecelerateInterpolator());
	        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					mBlockX = (int)animation.getAnimatedValue();
					postInvalidate();
				}
			});
	        anim.start();
	        
	        // The MOVE clamp sets exactly this limit, so a full drag reports true and any shorter
	        // release reports false.
	        if (mBlockX >= getWidth()-mBlockWidth-(getHeight()-mBlockHeight)/2) {
	        	listener.onTrigger(true);
			}else{
				listener.onTrigger(false);
			}
	        break;
        }
		// Consuming every action keeps the rest of the gesture coming to this view.
		return true;
	}
	
	public void setOnTriggerEventListener(TriggerEventListener listener){
		this.listener = listener;
	}
	
	public interface TriggerEventListener {
		public void onTrigger(boolean dropped);
	}

}
