/*
 * Stores one pen's id, color, width, alpha and angle, with getters and setters and a copy method.
 */
package com.obtenor.paint.gson;

public class PenInfo {
	public int id;
	public int color;
	public float width;
	public int alpha;
	public int angle;
	
	public PenInfo() {
		id = 0;
		color = -1;
		width = 2.0F;
		// 0xFF is the largest 8-bit alpha.
		alpha = 0xFF;
		angle = 0;
	}

	public int getAlpha() {
		return alpha;
	}

	public int getAngle() {
		return angle;
	}

	public int getColor() {
		return color;
	}

	public int getId() {
		return id;
	}

	public float getWidth() {
		return width;
	}

	/**
	 * Copies all five fields from the argument, which must not be null.
	 */
	public void set(PenInfo penInfo) {
		this.id = penInfo.id;
		this.color = penInfo.color;
		this.width = penInfo.width;
		this.alpha = penInfo.alpha;
		this.angle = penInfo.angle;
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	public void setAngle(int angle) {
		this.angle = angle;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setWidth(float width) {
		this.width = width;
	}
}
