/*
 * An eraser material that only keeps a list of points and stores them after the base material
 * data. Each point is written as an x and a y float after a 4-byte count. Drawing and the
 * transform methods do nothing, and rect() is empty. addPoint appends a point; getLastPoint
 * returns the newest one.
 */
package com.obtenor.paint.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.stream.DataReader;
import com.obtenor.paint.stream.OutputSink;
import com.obtenor.paint.stream.SerializablePointF;
import com.obtenor.paint.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

public class Eraser  extends  Material {

	ArrayList<PointF> points = new ArrayList<>();

	public Eraser(int width, int height, Paint p) {
		super(null);
		p = new Paint(p);
	}

	@Override
	public void transform(Matrix matrix) {

	}

	@Override
	public void doTransform(TransformMatrix matrix) {

	}

	@Override
	public void undoTransform(TransformMatrix matrix) {

	}

	@Override
	public void transform(TransformMatrix matrix) {

	}

	public Eraser(){
		
	}
	
	@Override
	public boolean readObject(DataReader reader) throws IOException {
		byte[] b = new byte[4];

		// The base data comes first; if it fails, the method stops before reading any points.
		if (!super.readObject(reader))
			return false;
		// One 4-byte buffer is reused for every read. A count of zero or less reads no points.
		int count = Utils.readInputStreamInt(reader, b);
		for(int i = 0; i < count; i++) {
			PointF p = new PointF();
			p.x = Utils.readInputStreamFloat(reader, b);
			p.y = Utils.readInputStreamFloat(reader, b);
			points.add(p);
		}
		return true;
	}
	
	@Override
	public boolean writeObject(OutputSink sink) throws IOException {
		boolean result = super.writeObject(sink);
		// Points are written only after the base data succeeds, in the same order readObject
		// expects.
		if(result) {
			int count = points.size();
			sink.write(Utils.intToByteArray(count));
			for(int i = 0; i < count; i++) {
				PointF p = points.get(i);
				sink.write(Utils.floatToByte(p.x));
				sink.write(Utils.floatToByte(p.y));
			}
		}
		return result;
	}

	@Override
	public Rect rect() {
		return new Rect(0, 0, 0, 0);
	}

	@Override
	public void draw(Canvas canvas, TransformMatrix matrix) {

	}
	
	public void addPoint(float x, float y) {
		points.add(new SerializablePointF(x, y));
	}

	public PointF getLastPoint() {
		// Returns null while there are no points.
		if(points.size() >= 1) {
			PointF point = points.get(points.size() - 1);
			return point;
		}
		return null;
	}
}
