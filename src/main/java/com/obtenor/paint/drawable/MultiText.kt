/*
 * Represents a multi-line text element on the panel. The string is laid out by a StaticLayout that
 * wraps at the width of mRect, an untransformed box anchored at 0,0. Drawing and bounds map that
 * box first through mMoveMatrix and then through the shape matrix's translate and scale; draw
 * additionally applies the viewport shape it is passed. The setters for colour, bold, italic,
 * underline, link and width, and text editing, rebuild the layout at the current box width, and
 * most of them also reset the box height. State is saved as the move matrix plus a MultiTextInfo
 * JSON string, and readContentV2 rebuilds the paint, layout and box from that JSON.
 */
package com.obtenor.paint.drawable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.annotation.Keep
import com.obtenor.paint.NoteHelper
import com.obtenor.paint.PanelManager
import com.obtenor.paint.TransformMatrix
import com.obtenor.paint.gson.LinkInfo
import com.obtenor.paint.gson.MaterialStorageInfo
import com.obtenor.paint.gson.MaterialStorageInfoShort
import com.obtenor.paint.gson.material.MultiTextInfo
import com.obtenor.paint.stream.DataReader
import com.obtenor.paint.stream.MemoryOutputStream
import com.obtenor.paint.stream.OutputSink
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.regex.Pattern

/**
 * 多行文本
 */
@Keep
class MultiText : Text {

    companion object {
        private var defaultTextSize = 10f
        val textSize: Float
            get() = defaultTextSize
    }

    /**
     * Only the id is set here, so textPaint and staticLayout stay null until readContentV2 builds
     * them.
     */
    constructor() {
        // 初始化时，需要生成id
        id = generateId(null)
    }

    constructor(
        manager: PanelManager,
        text: String,
        pressColor: Int,
        pressTextSize: Float,
        lastX: Float,
        lastY: Float
    ) : super(manager) {
        this.text = text
        textSize = pressTextSize
        color = pressColor
        // 初始化时，需要生成id
        id = generateId(null)
        mManager = WeakReference(manager)

        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint = paint
        paint.color = color
        textPaint!!.style = Paint.Style.FILL
        textPaint!!.textSize = pressTextSize

        // The first layout wraps at half the panel width, so no line is laid out wider than
        // manager.width / 2.
        staticLayout = StaticLayout(
            text,
            textPaint,
            manager.width / 2, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false
        )

        val maxWidth = staticLayout!!.width

        // The rect width is the widest laid-out line, rounded up to Int. Later relayouts at
        // mRect.width() wrap at that width, not at the half-panel width.
        val maxLineWidth = if (staticLayout!!.lineCount == 1) {
            Math.ceil(staticLayout!!.getLineWidth(0).toDouble()).toInt()
        } else {
            var max = 0
            // For example, line widths of 80.2 and 120.5 give max = 81 after the first line and
            // 121 after the second.
            for (i in 0 until staticLayout!!.lineCount) {
                val lineWidth = staticLayout!!.getLineWidth(i)
                if (lineWidth > max) {
                    max = Math.ceil(lineWidth.toDouble()).toInt()
                }
            }
            max
        }
        mRect.set(0, 0, maxLineWidth, staticLayout!!.height)

        val m = TransformMatrix().apply {
            // The press position is divided by the panel scale before being stored, so lastX 300
            // at scale 2 gives offsetX 150.
            offsetX = lastX / manager.scale
            offsetY = lastY / manager.scale
        }
        mShapeMatrixs.add(m)
        resetMoveMatrix()
    }

    constructor(manager: PanelManager?) : super(manager) {
        setColorable(true)
        // 初始化时，需要生成id
        id = generateId(null)
    }

    private var text = ""//文字

    /**
     * Color.alpha(0) evaluates to 0, the same value as Color.TRANSPARENT, so draw skips the
     * background until setFillColor sets another value.
     */
    private var fillColor = Color.alpha(0) //填充颜色

    private var _linker = false //是否为跳转链接

    fun getLinker() = _linker

    fun setLinker(linker: Boolean) {
        _linker = linker
        textPaint?.let {
            // The underline shows when either the link flag or textUnderline is set, so clearing
            // one flag leaves the other's underline in place.
            it.isUnderlineText = linker || textUnderline
            // The layout is rebuilt at the current box width, but mRect's height is not updated
            // here.
            staticLayout = StaticLayout(
                text,
                it,
                mRect.width(),
                Layout.Alignment.ALIGN_NORMAL,
                1.0f,
                0.0f,
                false
            )
        }
    }

    var linkInfo: LinkInfo? = null//跳转链接的双方

    private var textPaint: TextPaint? = null

    private var staticLayout: StaticLayout? = null

    private val mRect = Rect()

    override fun doTransform(shapeMatrix: TransformMatrix) {
        super.doTransform(shapeMatrix)
    }

    override fun getColor() = color

    override fun getText() = text

    override fun getFillColor() = this.fillColor

    override fun getFinalTextSize() = textSize * scale // final textSize

    // 当前变换下的缩放比例
    val scale: Float
        get() {
            // The move matrix is combined with the shape translate and scale, and mapRadius(1)
            // gives the mean scale factor. With an identity move matrix and a shape scale of 2 on
            // both axes this yields 2, so getFinalTextSize returns twice textSize.
            val tempMatrix = Matrix()
            val rectMatrix = Matrix()
            tempMatrix.postConcat(mMoveMatrix)
            rectMatrix.reset()
            rectMatrix.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY)
            rectMatrix.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY)
            tempMatrix.postConcat(rectMatrix)
            return tempMatrix.mapRadius(1.0f)
        }

    override fun getTextWidth() = mRect.width().toFloat()

    /**
     * Only TransformMatrix transforms affect this element; a plain Matrix is ignored.
     */
    override fun transform(matrix: Matrix) {}

    override fun transform(shapeMatrix: TransformMatrix) {
        this.mShapeMatrix.copyFrom(shapeMatrix)
    }

    override fun undoTransform(shapeMatrix: TransformMatrix) {
        super.undoTransform(shapeMatrix)
    }

    override fun draw(
        canvas: Canvas,
        shape: TransformMatrix
    ) {
        val scaleX = shape.scaleX
        val scaleY = shape.scaleY

        // Because each step uses postConcat, points go through the move matrix, then the element's
        // own scale and translate, then the viewport scale and minus its offset, and finally the
        // canvas's existing matrix.
        val tempMatrix = Matrix()
        val finalMatrix = Matrix()
        finalMatrix.postConcat(mMoveMatrix)
        tempMatrix.reset()
        tempMatrix.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY)
        tempMatrix.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY)
        finalMatrix.postConcat(tempMatrix)
        tempMatrix.reset()
        tempMatrix.setTranslate(-shape.offsetX, -shape.offsetY)
        tempMatrix.preScale(scaleX, scaleY)
        finalMatrix.postConcat(tempMatrix)

        // The save and restore around setMatrix keep later drawing on this canvas from inheriting
        // the element transform.
        canvas.save()
        finalMatrix.postConcat(canvas.matrix)
        canvas.setMatrix(finalMatrix)

        val searchStr = panelManager.searchPattern
        if (fillColor != Color.TRANSPARENT) {
            val paint = Paint()

            val corner = NoteHelper.getSixDpPx(panelManager.context)
            paint.color = if (fillColor == Color.TRANSPARENT) 0x2040C4FF else fillColor
            paint.style = Paint.Style.FILL_AND_STROKE
            canvas.drawRoundRect(
                RectF(mRect),
                corner,
                corner,
                paint
            )
        }

        // draw the search highlight.
        if (panelManager.isShowSearchHint && !searchStr.isNullOrEmpty()) {
            // searchPattern is compiled as a regular expression and must match the whole text with
            // line breaks removed, so "ab" highlights "a\nb" but not "abc".
            val pattern = Pattern.compile(searchStr)
            val matcher = pattern.matcher(text.replace("\n", ""))
            if (matcher.matches()) {
                val paint = Paint()
                paint.color = 0x80FFEE58L.toInt()
                paint.style = Paint.Style.FILL_AND_STROKE
                canvas.drawRect(mRect, paint)
            }
        }
        // The layout draws from the origin of the transformed canvas, which lines up with mRect's
        // 0,0 corner.
        staticLayout?.draw(canvas)

        canvas.restore()
    }

    override fun isCross(
        x1: Float,
        y1: Float,
        x2: Float,
        y2: Float
    ): Boolean {
        // The segment from x1,y1 to x2,y2 is tested against the left, top, right and bottom edges
        // of the transformed box, and the method returns true at the first edge that
        // PanelUtils.isIntersectLine reports.
        val rectF = getActualRectF()
        var result = PanelUtils.isIntersectLine(
            x1,
            y1,
            x2,
            y2,
            rectF.left,
            rectF.top,
            rectF.left,
            rectF.bottom
        )// left
        if (result) {
            return result
        }
        result = PanelUtils.isIntersectLine(
            x1,
            y1,
            x2,
            y2,
            rectF.left,
            rectF.top,
            rectF.right,
            rectF.top
        )// top
        if (result) {
            return result
        }
        result = PanelUtils.isIntersectLine(
            x1,
            y1,
            x2,
            y2,
            rectF.right,
            rectF.top,
            rectF.right,
            rectF.bottom
        )// right
        if (result) {
            return result
        }

        return PanelUtils.isIntersectLine(
            x1,
            y1,
            x2,
            y2,
            rectF.left,
            rectF.bottom,
            rectF.right,
            rectF.bottom
        ) // bottom
    }

    override fun isColorable() = true

    override fun isFillable() = true

    override fun isImageType() = true

    @Throws(IOException::class)
    override fun readObject(input: DataReader): Boolean {
        // The older format begins with a string that MaterialStorageInfo parses. It is converted
        // to the short form, and the rest of the stream is then read by readContentV2.
        val text = Utils.readInputStreamString(input)
        val msi = MaterialStorageInfo()
        msi.setInfo(text)
        return readContentV2(input, msi.toShort())
    }

    @Throws(IOException::class)
    override fun readContentV2(
        input: DataReader?,
        material: MaterialStorageInfoShort?
    ): Boolean {
        // Returns false without changing state when no info is given or its JSON does not yield a
        // MultiTextInfo.
        material ?: return false
        val info = Utils.stringToGson(material.i, MultiTextInfo::class.java)
        if (info is MultiTextInfo) {
            text = info.text
            textSize = info.textSize
            color = info.color
            // On a fresh instance textPaint is still null at this point, so setLinker skips its
            // paint update; the link underline is applied again when the paint is built below.
            setLinker(info.isLinker)
            fillColor = info.fillColor
            if (getLinker()) {
                linkInfo = info.linkInfo
            }
            // An id of 0 is treated as unassigned and is replaced by a generated one, which is
            // also written back into info.
            if (info.id == 0) {
                info.id = generateId(panelManager)
            }
            this.id = info.id
            textBold = info.bold
            textItalic = info.italic
            textUnderline = info.underline

            textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
            textPaint!!.color = color
            textPaint!!.style = Paint.Style.FILL
            textPaint!!.textSize = textSize
            textPaint!!.isFakeBoldText = textBold
            textPaint!!.isUnderlineText = textUnderline || getLinker()
            setItalicPaint(textPaint!!, textItalic)

            // The stored width is truncated to Int and used as the wrap width, so 120.9 gives 120;
            // mRect then takes that width and the layout's height.
            staticLayout = StaticLayout(
                text,
                textPaint,
                info.width.toInt(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false
            )

            mRect.set(0, 0, info.width.toInt(), staticLayout!!.height)

            // 恢复变换矩阵
            setMoveMatrix(input)
            // setMoveMatrix must read the matrix from input before resetMoveMatrix runs.
            resetMoveMatrix()

            return true
        }
        return false
    }

    /**
     * This transformed box is what the undo actions union before and after a change to get their
     * repaint area.
     */
    override fun rect() = getActualRect()

    override fun getActualRectF(): RectF {
        val tempRectF = RectF()
        val tempMatrix = Matrix()
        val rectMatrix = Matrix()
        // This uses the same move-then-shape matrix as scale, without the viewport shape that draw
        // adds.
        tempMatrix.postConcat(mMoveMatrix)
        rectMatrix.reset()
        rectMatrix.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY)
        rectMatrix.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY)
        tempMatrix.postConcat(rectMatrix)
        PanelUtils.rectToRectF(Rect(mRect), tempRectF, 0f)
        tempMatrix.mapRect(tempRectF)
        return tempRectF
    }

    override fun getActualRect(): Rect {
        val rect = Rect()
        return PanelUtils.rectFtoRect(getActualRectF(), rect, 2)
    }

    override fun intersect(dst: Rect): Boolean {
        return PanelUtils.isRectImpact(dst, getActualRect())
    }

    override fun intersectRegion(region: Region) = false

    @Throws(IOException::class)
    override fun writeContent(out: OutputSink?): String {
        // The move matrix goes into out first, while the JSON is only returned, leaving the caller
        // to decide where it is placed.
        saveMoveMatrix(out)
        val info = MultiTextInfo()
        // The saved width is the current box width, which readContentV2 reuses as the wrap width.
        info.width = getTextWidth()
        info.color = color
        info.fillColor = fillColor
        info.text = text
        info.textSize = textSize
        info.bold = isTextBold
        info.italic = isTextItalic
        info.underline = isTextUnderline
        info.isLinker = getLinker()
        info.linkInfo = linkInfo
        if (this.id == 0) {
            this.id = generateId(panelManager)
        }
        info.id = this.id

        return Utils.gsonToString(info)
    }

    @Throws(IOException::class)
    override fun writeObject(out: OutputSink): Boolean {
        // The matrix bytes are buffered in memory because the JSON string has to reach out before
        // them. readObject reads the string first and then passes the remaining stream to
        // readContentV2.
        val content = MemoryOutputStream()
        Utils.writeOutputStreamString(out, writeContent(content))
        out.write(content.toByteArray())
        return true
    }

    override fun setColor(color: Int) {
        this.color = color
        textPaint?.apply {
            this.color = color
            // The layout is rebuilt so it picks up the new paint colour; the height is left alone
            // because colour does not change line breaks.
            staticLayout = StaticLayout(
                text,
                textPaint,
                mRect.width(),
                Layout.Alignment.ALIGN_NORMAL,
                1.0f,
                0.0f,
                false
            )
        }
    }

    override fun setEditableText(
        text: String?,
        isEdit: Boolean
    ) {
        // Nothing happens when text is null, when isEdit is false, or before any layout exists.
        // Otherwise the box keeps its width and its height follows the new line count.
        if (text == null) return
        if (isEdit && staticLayout != null) {
            this.text = text
            staticLayout = StaticLayout(
                this.text,
                textPaint,
                mRect.width(),
                Layout.Alignment.ALIGN_NORMAL,
                1.0f,
                0.0f,
                false
            )

            mRect.set(0, 0, mRect.width(), staticLayout!!.height)
        }
    }

    /**
     * 设置填充颜色
     */
    override fun setFillColor(fillColor: Int) {
        this.fillColor = fillColor
    }

    override fun setTextBold(isBold: Boolean) {
        textBold = isBold
        textPaint?.let { paint ->
            paint.isFakeBoldText = isBold
        }
        // Fake bold makes glyphs wider, so lines may wrap differently at the same width, and the
        // height is refreshed from the new layout.
        staticLayout = StaticLayout(
            text,
            textPaint,
            mRect.width(),
            Layout.Alignment.ALIGN_NORMAL,
            1.0f,
            0.0f,
            false
        )
        mRect.set(0, 0, mRect.width(), staticLayout!!.height)
    }

    override fun setTextItalic(isItalic: Boolean) {
        textItalic = isItalic
        setItalicPaint(textPaint!!, isItalic)
        staticLayout = StaticLayout(
            text,
            textPaint,
            mRect.width(),
            Layout.Alignment.ALIGN_NORMAL,
            1.0f,
            0.0f,
            false
        )
        mRect.set(0, 0, mRect.width(), staticLayout!!.height)
    }

    override fun setTextUnderline(isUnderline: Boolean) {
        textUnderline = isUnderline
        textPaint?.let { paint ->
            paint.isUnderlineText = isUnderline
        }
        staticLayout = StaticLayout(
            text,
            textPaint,
            mRect.width(),
            Layout.Alignment.ALIGN_NORMAL,
            1.0f,
            0.0f,
            false
        )
        mRect.set(0, 0, mRect.width(), staticLayout!!.height)
    }

    /**
     * MultiTextWidthAction calls this for undo and redo. The width is truncated to Int for both
     * the layout and mRect, so 150.7 gives 150, and the height follows the resulting line count.
     */
    fun setTextWidth(width: Float) {
        staticLayout =
            StaticLayout(text, textPaint, width.toInt(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, false)

        mRect.set(0, 0, width.toInt(), staticLayout!!.height)
    }
}
