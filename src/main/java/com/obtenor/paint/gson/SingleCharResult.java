/*
 * Pairs a recognized value with its likelihood score and prints itself as JSON.
 */
package com.obtenor.paint.gson;

import com.obtenor.paint.utils.Utils;

public class SingleCharResult {
	private float likely;
	private String value;

	public float getLikely() {
		return likely;
	}

	public String getValue() {
		return value;
	}

	public void setLikely(float likely) {
		this.likely = likely;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Gson serializes the private fields too, so both likely and value appear in the output.
		return Utils.gsonToString(this);
	}
}
