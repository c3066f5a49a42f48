/*
 * Vector icon view that recolors its paths for the enabled and activated states and shrinks them
 * briefly while pressed. Colors come from XML attributes, and 0x1234 is the not-set default that
 * turns off the matching recoloring. Before recoloring, each state change saves the current colors
 * of every path into index-aligned lists, so leaving the state restores them in path order. When a
 * path named "activated" exists, the paths named "activated" and "unactivated" are shown or hidden
 * by alpha instead of the paths being recolored.
 */
package com.obtenor.draw.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import com.obtenor.draw.R
import com.obtenor.paint.utils.Utils
import com.richpath.RichPathView

import io.reactivex.functions.Consumer

class SvgView : RichPathView {
    /*
    设置路径有valid color path
    1 - 描边
    2 - 填充
    3 - 描边与填充
     */
    private var disableColor = 0
    private var activeColor = 0
    private var validColorPath = 0
    private var clickEffect = false
    private var setDisableColor = false
    private var setActiveColor = false

    /**
     * Stays true until the first recoloring after construction or after a new drawable, so the
     * first setActivated call applies colors even when the state does not change.
     */
    private var fisrtSetActivated = true

    /**
     * Saved colors for each path, indexed in findAllRichPaths order; setActivated and setEnabled
     * both overwrite fillColors and strokeColors.
     */
    private var fillColors: MutableList<Int>? = null
    private var strokeColors: MutableList<Int>? = null
    private var strokeWidth: MutableList<Float>? = null

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        changedTouchColor = false
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SvgView)
        disableColor = typedArray.getColor(R.styleable.SvgView_disable_color, 0x1234)
        activeColor = typedArray.getColor(R.styleable.SvgView_active_color, 0x1234)
        validColorPath = typedArray.getInteger(R.styleable.SvgView_valid_color_path, 0x3)
        clickEffect = typedArray.getBoolean(R.styleable.SvgView_click_effect, false)
        // A color attribute that resolves exactly to 0x1234 counts as unset.
        setDisableColor = disableColor != 0x1234
        setActiveColor = activeColor != 0x1234

        // Re-applying the current state runs setActivated's first-call pass, which acts only when
        // an active color is set.
        if (null != findRichPathByName("activated"))
            isActivated = isActivated
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // The press animation runs only for enabled views that opt in or have a click listener,
        // and the event is passed on to the superclass in every case.
        if (isEnabled && (clickEffect || hasOnClickListeners()) && event != null) {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> findAllRichPaths().forEach {
                    it.setPivotToCenter(true)
                    val animator = com.richpathanimator.RichPathAnimator.animate(it)
                    animator.scale(0.8f)
                    animator.duration(100)
                    animator.start()
                }
                // The restore waits 100 ms, the length of the shrink, so the shrink started on
                // down can finish first.
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> Utils.runInUIThread(100, Consumer<Any> {
                    findAllRichPaths().forEach {
                        it.setPivotToCenter(true)
                        val animator = com.richpathanimator.RichPathAnimator.animate(it)
                        animator.scale(1f)
                        animator.duration(100)
                        animator.start()
                    }
                })
            }
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun setActivated(activated: Boolean) {
        val cur_activated = isActivated
        super.setActivated(activated)
        // Acts only on a real state change or on the first call, and only if an active color was
        // set; for example, calling setActivated(true) twice recolors once.
        if ((fisrtSetActivated || cur_activated != activated) && setActiveColor) {
            fisrtSetActivated = false
            if (activated) {
                fillColors = ArrayList()
                strokeColors = ArrayList()
                strokeWidth = ArrayList()
            }

            // When an activated path exists, the colors are left alone and the named paths are
            // swapped by alpha instead.
            val hasActivatedKey = null != findRichPathByName("activated")

            var index = 0
            findAllRichPaths().forEach {
                if (activated) {
                    // Saved before recoloring, so deactivating restores the colors the paths had
                    // just before activation.
                    fillColors!!.add(it.fillColor)
                    strokeColors!!.add(it.strokeColor)
                    strokeWidth!!.add(it.strokeWidth)

                    if (!hasActivatedKey) {
                        if (validColorPath and 2 == 2) {
                            it.fillColor = activeColor
                        }
                        if (validColorPath and 1 == 1) {
                            it.strokeColor = activeColor
                        }
                    }
                    if ("activated".equals(it.name)) {
                        it.fillAlpha = (1f)
                        it.strokeAlpha = (1f)
                    }
                    if ("unactivated".equals(it.name)) {
                        it.fillAlpha = (0f)
                        it.strokeAlpha = (0f)
                    }
                } else {
                    // The bounds checks cover a drawable with more paths than were saved, and
                    // lists that were never filled.
                    if (fillColors != null && index < fillColors!!.size)
                        it.fillColor = fillColors!![index]
                    if (strokeColors != null && index < strokeColors!!.size)
                        it.strokeColor = strokeColors!![index]
                    if (strokeWidth != null && index < strokeWidth!!.size)
                        it.strokeWidth = strokeWidth!![index]
                    if ("activated".equals(it.name)) {
                        it.fillAlpha = 0f
                        it.strokeAlpha = 0f
                    }
                    if ("unactivated".equals(it.name)) {
                        it.fillAlpha = 1f
                        it.strokeAlpha = 1f
                    }
                }
                index++
            }
        }
    }

    override fun setEnabled(enabled: Boolean) {
        // Compared before super changes the state, so repeated calls with the same value do
        // nothing.
        val isConversion = enabled != isEnabled()
        super.setEnabled(enabled)
        if (setDisableColor && isConversion) {
            if (!enabled) {
                // These replace any colors saved by setActivated, since both methods share the
                // same lists.
                fillColors = ArrayList()
                strokeColors = ArrayList()
            }

            var index = 0
            findAllRichPaths().forEach {
                if (enabled) {
                    // lists are absent when the view starts out disabled
                    if (validColorPath and 2 == 2) {
                        if (index < (fillColors?.size ?: 0))
                            it.fillColor = fillColors!![index]
                    }

                    if (validColorPath and 1 == 1) {
                        if (index < (strokeColors?.size ?: 0))
                            it.strokeColor = strokeColors!![index]
                    }
                } else {
                    strokeColors!!.add(it.strokeColor)
                    fillColors!!.add(it.fillColor)

                    // Fill and stroke both take the disable color whatever validColorPath says;
                    // only the restore step honors the mask.
                    it.fillColor = disableColor
                    it.strokeColor = disableColor
                }

                index++
            }
        }
    }

    override fun setVectorDrawable(layoutRes: Int) {
        super.setVectorDrawable(layoutRes)
        // A new drawable has new paths, so the flag is reset and the current activated state is
        // applied to them.
        fisrtSetActivated = true
        isActivated = isActivated
    }
}
