/*
 * Image view that clips its drawing to a rounded rectangle, with each of the four corner radii
 * read from XML attributes and a common radius filling any corner left at zero. onLayout stores
 * the view size, and onDraw builds the clip path from that size and the radii before the image is
 * drawn. Until the first layout the stored height is 0, so no clip is applied.
 */
package com.obtenor.draw.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.obtenor.draw.R;

public class RoundAngleImageView extends AppCompatImageView{

	/**
	 * 应该只是用最大半径判断是否剪切
	 * */
	float width, height;


	private int defaultRadius = 0;
	private int radius = 0;
	private int leftTopRadius = 0;
	private int rightTopRadius = 0;
	private int rightBottomRadius = 0;
	private int leftBottomRadius = 0;

	/**
	 * This constructor chains to the three-argument one, so init runs once per level; with null
	 * attrs the repeated calls do nothing.
	 */
	public RoundAngleImageView(Context context) {
		this(context, null);
		init(context, null);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init(context, attrs);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		if (attrs != null) {
			final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleImageView);
			// Attributes are read by index into the RoundAngleImageView styleable array, and each
			// defaults to 0.
			radius = a.getDimensionPixelOffset(2, defaultRadius);
			leftTopRadius = a.getDimensionPixelOffset(1, defaultRadius);
			rightTopRadius = a.getDimensionPixelOffset(4, defaultRadius);
			rightBottomRadius = a.getDimensionPixelOffset(3, defaultRadius);
			leftBottomRadius = a.getDimensionPixelOffset(0, defaultRadius);

			// corners without their own radius use the common one
			if (defaultRadius == leftTopRadius) leftTopRadius = radius;
			// Because defaultRadius is 0, an explicit 0 counts as unset: radius=16 with
			// leftTopRadius=0 gives leftTopRadius=16.
			if (defaultRadius == rightTopRadius) rightTopRadius = radius;
			if (defaultRadius == rightBottomRadius) rightBottomRadius = radius;
			if (defaultRadius == leftBottomRadius) leftBottomRadius = radius;

			a.recycle();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		/**
		 * 防止半径超过宽度，以下为剪切操作
		 * 判断宽度，也即容错操作，容错半径超过宽高一半
		 * */
		int maxTopRadius = Math.max(leftTopRadius, rightTopRadius);
		int maxBottomRadius = Math.max(leftBottomRadius, rightBottomRadius);
		int maxLeftRadius = Math.max(leftTopRadius, leftBottomRadius);
		int maxRightRadius = Math.max(rightTopRadius, rightBottomRadius);
		int maxWidthRadius = maxLeftRadius + maxRightRadius;
		int maxHeightRadius = maxTopRadius + maxBottomRadius;

		// Clip only when the larger left and right radii fit across the width and the larger top
		// and bottom radii fit in the height. For example, left radii 20/10 and right radii 5/0
		// need width >= 25; otherwise the image draws unclipped.
		if (width >= maxWidthRadius && height > maxHeightRadius) { // 容错判断

			Path path = new Path();
			// The path runs clockwise from the end of the top-left corner, and each quadTo uses
			// the view's corner point as control to round that corner.
			path.moveTo(leftTopRadius, 0);
			path.lineTo(width - rightTopRadius, 0);
			path.quadTo(width, 0, width, rightTopRadius);
			path.lineTo(width, height - rightBottomRadius);
			path.quadTo(width, height, width - rightBottomRadius, height);
			path.lineTo(leftBottomRadius, height);
			path.quadTo(0, height, 0, height - leftBottomRadius);
			path.lineTo(0, leftTopRadius);
			path.quadTo(0, 0, leftTopRadius, 0);

			canvas.clipPath(path);
		}
		super.onDraw(canvas);
	}


	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		this.width = getWidth();
		this.height = getHeight();
	}
}
