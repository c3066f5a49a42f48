/*
 * Text items drawn on the panel at a given size, color and style. Each draw combines the move
 * matrix, the shape matrix and the view transform. It takes the horizontal and vertical scale from
 * that matrix. The font size follows the smaller of the two, and the canvas stretches along the
 * other axis. mRect holds the unscaled text bounds; it is built from font metrics and measured
 * width and mapped through the move and shape matrices for hit testing. setEditableText rebuilds
 * those bounds and redraws only when forced. Serialization writes text, bounds, size, color and
 * style flags, then a -1 marker followed by the move matrix. Reading also accepts an older list of
 * shape matrices.
 */
package com.obtenor.paint.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.TextPaint;

import com.obtenor.paint.PanelManager;
import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.stream.DataReader;
import com.obtenor.paint.stream.OutputSink;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Text extends Material {
    public static final String SD_DIR = Environment.getExternalStorageDirectory().getPath();
    public final static String tmpDir = SD_DIR + "/note/tmpimage/";

    private Rect mRect = new Rect();//文字类,根据文字内容和大小确定
    private String mText = "";
    private float textSize = 10;
    private float scaleTextSize = 10;
    private float hScale = 1;
    private float wScale = 1;
    private float cScale = 1;
    protected int color = Color.BLACK;
    private transient Paint mPaint;

    protected boolean textBold = false;
    protected boolean textItalic = false;
    protected boolean textUnderline = false;//下划线
    private String editableText = "";
    
    public Text() {        
    }

    public static void setItalicPaint(TextPaint textPaint, boolean val) {
        // Faux italic by skewing glyphs; getTextWidth uses the same -0.2 skew so measured widths
        // match.
        textPaint.setTextSkewX(val ? -0.2f : 0f);
    }

    public Text(PanelManager panelManager) {
        super(panelManager);
        setColorable(true);
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public void setColor(int color) {
        this.color = color;
    }

    public Text(PanelManager panelManager, String text, float size, float offsetX, float offsetY) {
        super(panelManager);
        this.mText = text;
        this.textSize = size;
        // The screen offsets become page coordinates by dividing by the panel scale; offsetX 300
        // at scale 1.5 gives 200.
        this.mManager = new WeakReference<PanelManager>(panelManager);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        
        setEditableText(mText, false);

        
        mPaint.setTextSize(size);
        setScaleTextSize(size);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        int textHeight = (int)(fm.bottom - fm.top);//得到文字的高
        // Unscaled bounds starting at the origin; height comes from font metrics, width from the
        // measured glyph bounds.
        mRect.set(0, 0, (int)getTextWidth(), textHeight);
        TransformMatrix matrix = new TransformMatrix();
        matrix.scaleX = 1;
        matrix.scaleY = 1;
        matrix.offsetX = offsetX / panelManager.getScale();
        matrix.offsetY = offsetY / panelManager.getScale();
        mShapeMatrixs.add(matrix);
        resetMoveMatrix();
        setColorable(true);
    }

    @Override
    public void draw(Canvas canvas, TransformMatrix transformMatrix) {
    	// Draws the editable text, so text changed through setEditableText without forcing still
    	// appears.
    	mText = getEditableText();
    	
    	float scaleX = transformMatrix.scaleX;
    	float scaleY = transformMatrix.scaleY;
    	
    	
        // Matrix order: move matrix, then shape scale and offset, then view scale minus the view
        // offset. Later steps apply to the results of earlier ones.
        Matrix	tmpMatrix = new Matrix();
        Matrix	matrix = new Matrix();
        matrix.postConcat(mMoveMatrix);
        tmpMatrix.reset();
        tmpMatrix.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY);
        tmpMatrix.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY);
        matrix.postConcat(tmpMatrix);
        tmpMatrix.reset();
        tmpMatrix.setTranslate(-transformMatrix.offsetX, -transformMatrix.offsetY);
        tmpMatrix.preScale(scaleX,scaleY);
        matrix.postConcat(tmpMatrix);
        
        float[] floats = new float[9];
        matrix.getValues(floats);
        
        // Diagonal entries of the matrix, read as the horizontal and vertical scale; any rotation
        // or skew would also change these entries.
        wScale = floats[0] ;
        hScale = floats[4] ;
        sethScale(hScale);
        setwScale(wScale);
        // The font is sized by the smaller scale. The canvas stretch below makes up the other
        // axis: with wScale 2 and hScale 1 the font uses scale 1 and x is stretched by 2.
        cScale = wScale<hScale?wScale:hScale;
        
        setPaint(cScale);
        float[] point = new float[2];
        matrix.mapPoints(point);
        
        // Centre of the scaled bounds; the paint's CENTER alignment makes x the horizontal centre
        // of the text.
        float x = point[0] + mRect.centerX() * wScale, y = point[1] + mRect.centerY() * hScale;
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // Shifts the baseline so the glyph box from top to bottom is centred on y.
        float baseline = (fm.bottom - fm.top) / 2 - fm.bottom + y;//居中
        PanelManager panelManager = getPanelManager();
        if (panelManager != null && panelManager.isShowSearchHint()) {
	        //先检测搜索结果是否满足才下一步
	        String searchPattern = panelManager.getSearchPattern();
	        if (searchPattern != null && ! searchPattern.isEmpty()) {
		        Pattern pattern = Pattern.compile(searchPattern);
		        // Line breaks are removed and the whole text must match the pattern; a match
		        // paints a translucent fill behind the text before it is drawn.
		        Matcher matcher = pattern.matcher(mText.replaceAll("\n", ""));
		        if (matcher.matches()) {
		        	Paint paint = new Paint();
		        	paint.setColor(0x80FFEE58);
		        	paint.setStyle(Paint.Style.FILL_AND_STROKE);
		        	Rect r = rect();
		        	panelManager.rectToScreenPos(r, transformMatrix);
		        	canvas.drawRect(r, paint);
		        }
	        }
        }
        canvas.save();
		// Stretch about the text centre by the ratio of the larger scale to the smaller, so the
		// point (x, y) stays fixed.
		if(wScale < hScale){
			canvas.scale(1,hScale/wScale,x,y);
		}else{
			canvas.scale(wScale/hScale,1,x,y);
		}		
        canvas.drawText(mText, x, baseline, mPaint);
        canvas.restore();
    }
    
	public Rect getActualRect() {
		Rect rect = new Rect();
		return PanelUtils.rectFtoRect(getActualRectF(), rect, 2);
	}

	/**
	 * Bounds after the move and shape matrices only, without the view transform; hit tests and
	 * intersection checks use this.
	 */
	public RectF getActualRectF() {
		RectF r = new RectF();
		Matrix	matrix = new Matrix();
		Matrix	tmpMatrix = new Matrix();
		matrix.postConcat(mMoveMatrix);
		tmpMatrix.reset();
		tmpMatrix.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY);
		tmpMatrix.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY);
		matrix.postConcat(tmpMatrix);
		PanelUtils.rectToRectF(new Rect(mRect), r, 0);
		matrix.mapRect(r);
		return r;
	}

	@Override
	public void transform(Matrix matrix) {
	}

	@Override
	public void transform(TransformMatrix matrix) {
		// Replaces the shape matrix outright rather than composing with it.
		mShapeMatrix.copyFrom(matrix);
		return;
	}

	@Override
	public void doTransform(TransformMatrix matrix) {
		super.doTransform(matrix);
		
	}
	
	@Override
	public void undoTransform(TransformMatrix matrix) {
		super.undoTransform(matrix);
		
	}
	
	@Override
	public boolean isInRegion(PanelManager panelManager, Region currentRegion) {
		// Compares the actual bounds, converted to screen coordinates, against the screen region.
		return PanelUtils.regionContainsRect(currentRegion, panelManager.rectToScreenPos(getActualRect()));
	}
    @Override
    public boolean isImageType() {
    	return true;
    }
	public float getFinalTextSize(){
		// Same value setPaint gives the paint's text size on the last draw.
		return textSize * cScale;
	}
	


    
    private void setPaint(float scale) {
        // Scaled size is both stored and given to the paint; getTextWidth measures with this
        // stored value.
        scaleTextSize = textSize * scale;
        setScaleTextSize(scaleTextSize);
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(scaleTextSize);		
        mPaint.setTextAlign(Paint.Align.CENTER);

        mPaint.setColor(getColor());
        mPaint.setUnderlineText(isTextUnderline());
              
        // Picks the sans-serif style matching the bold and italic flags.
        if(isTextBold()&&isTextItalic()){
        	Typeface font = Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD_ITALIC);  
        	mPaint.setTypeface(font); 
        }else if(isTextBold()&&!isTextItalic()){
        	Typeface font = Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD);  
        	mPaint.setTypeface(font); 
        }else if(!isTextBold()&&isTextItalic()){
        	Typeface font = Typeface.create(Typeface.SANS_SERIF,Typeface.ITALIC);  
        	mPaint.setTypeface(font); 
        }else{        	
        	Typeface font = Typeface.create(Typeface.SANS_SERIF,Typeface.NORMAL);  
          	mPaint.setTypeface(font); 
        }       
        
    }

    public void setEditableText(String editableText, boolean isForceShow) {
        this.editableText = editableText;

        PanelManager panelManager = getPanelManager();
        if (panelManager != null && isForceShow) {
            this.valid();

            Paint paint = mPaint;
            // Dividing by cScale returns the paint to the unscaled size left by the last draw, so
            // the rebuilt bounds stay in page units. With textSize 10 and cScale 2 the paint holds
            // 20 and returns to 10.
            paint.setTextSize(paint.getTextSize() / cScale);
            setScaleTextSize(paint.getTextSize());

            Paint.FontMetrics fm = paint.getFontMetrics();
            int textHeight = (int)(fm.bottom - fm.top);
            this.mText = editableText;
            // Bounds are rebuilt from the new text before the redraw, so the repainted area covers
            // the new width.
            Rect r = new Rect(0, 0, (int)getTextWidth(), textHeight);
            mRect.set(r);

            panelManager.reDrawWidthPadding(rect());
        }
    }

    public String getEditableText() {
        return editableText;
    }

    public boolean isTextBold() {
        return textBold;
    }

    public void setTextBold(boolean textBold) {
        this.textBold = textBold;
    }

    public boolean isTextItalic() {
        return textItalic;
    }

    public void setTextItalic(boolean textItalic) {
        this.textItalic = textItalic;
    }

    public float getwScale() {
		return wScale;
	}

	public void setwScale(float wScale) {
		this.wScale = wScale;
	}

	public float gethScale() {
		return hScale;
	}

	public void sethScale(float hScale) {
		this.hScale = hScale;
	}

	public float getScaleTextSize() {
		return scaleTextSize;
	}

	public void setScaleTextSize(float scaleTextSize) {
		this.scaleTextSize = scaleTextSize;
	}

	public boolean isTextUnderline() {
        return textUnderline;
    }

    public void setTextUnderline(boolean textUnderline) {
        this.textUnderline = textUnderline;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public float getTextWidth() {
		String text = getText();
		
		Paint p = new Paint();
		// Bold is measured with fake bold rather than the bold typeface used for drawing, so width
		// can differ slightly from what draw shows.
		p.setTextSkewX(isTextItalic() ? -0.2f : 0f);// 设置斜体
		p.setFakeBoldText(isTextBold());
		p.setUnderlineText(isTextUnderline());
		p.setTextSize(getScaleTextSize());		
	
		Rect rect = new Rect();
		// Width of the tight glyph bounds; an empty string gives 0.
		p.getTextBounds(text, 0, text.length(), rect);
		return rect.width();
	}

    public String getText() {
        return mText;
    }

    @Override
    public boolean readObject(DataReader in) throws IOException {
        super.readObject(in);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mText = Utils.readInputStreamString(in);
        Utils.readRect(mRect, in);

        byte[] buf = new byte[4];
        textSize = Utils.readInputStreamFloat(in, buf);
        setColor(Utils.readInputStreamInt(in, buf));
        setTextBold(Utils.readInputStreamInt(in, buf)==1?true:false);
        setTextItalic(Utils.readInputStreamInt(in, buf)==1?true:false);
        setTextUnderline(Utils.readInputStreamInt(in, buf)==1?true:false);
        
        int size = Utils.readInputStreamInt(in, buf);
        // A count of -1 marks the format that stores the move matrix directly. A count of zero or
        // more is followed by that many shape matrices, and the move matrix is then rebuilt from
        // them.
        if (size == -1) {//新方式，不用保存mShapeMatrix了直接使用mMoveMatrix
            setMoveMatrix(in);
        } else {//旧方式，用 mShapeMatrix 保存
            for (int i = 0; i < size; ++i) {
                TransformMatrix m = new TransformMatrix();
                m.readObject(in);
                mShapeMatrixs.add(m);
            }
            resetMoveMatrix();//兼容旧方式
        }
        
        setColorable(true);
        // Not forced, so this only sets the editable text; bounds stay as read.
        setEditableText(mText, false);
        
        return true;
    }

    @Override
    public boolean writeObject(OutputSink out) throws IOException {
        super.writeObject(out);
        Utils.writeOutputStreamString(out, mText);
        Utils.writeRect(mRect, out);
        Utils.writeToStream(textSize, out);
        Utils.writeToStream(getColor(), out);
        Utils.writeToStream(isTextBold()?1:0, out);
        Utils.writeToStream(isTextItalic()?1:0, out);
        Utils.writeToStream(isTextUnderline()?1:0, out);  
        
        // Always writes the -1 marker, so saved files use only the move-matrix format.
        int size = -1;//mMoveMatrix存档
        out.write(Utils.intToByteArray(size));
        this.saveMoveMatrix(out);
        return true;
    }


    @Override
    public Rect rect() {
        return getActualRect();
    }

	@Override
	public boolean isCross(float startX, float startY, float endX, float endY) {
		RectF rectF = getActualRectF();
		
		// Tests the segment against each of the four edges in turn and returns on the first
		// crossing. A segment lying wholly inside the bounds crosses no edge and returns false.
		boolean result = PanelUtils.isIntersectLine(startX, startY, endX, endY, rectF.left, rectF.top, rectF.left, rectF.bottom);
		if (result) {
			return result;
		}
		result = PanelUtils.isIntersectLine(startX, startY, endX, endY, rectF.left, rectF.top, rectF.right, rectF.top);
		if (result) {
			return result;
		}
		result = PanelUtils.isIntersectLine(startX, startY, endX, endY, rectF.right, rectF.top, rectF.right, rectF.bottom);
		if (result) {
			return result;
		}
		result = PanelUtils.isIntersectLine(startX, startY, endX, endY, rectF.left, rectF.bottom, rectF.right, rectF.bottom);
		if (result) {
			return result;
		}
		return result;
	}
	@Override
    public boolean intersectRegion(Region region) {
        return false;
    }
	@Override
	public boolean intersect(Rect rect) {
		// Overlap test between the given rect and the actual bounds, both in page coordinates.
		return PanelUtils.isRectImpact(rect, getActualRect());
	}

}
