/*
 * Builds and shows bubble-styled popup dialogs from Android activities. Each one either wraps a
 * caller-supplied content view or inflates a message layout with optional left and right buttons.
 * Each method that builds a dialog itself follows one sequence: create a BubbleLayout from shared
 * radius and colour resources, detach or inflate the content, chain it into a WindowDialog, and
 * apply any anchoring. It then sets the DialogShow animation and cancel rules, installs a dismiss
 * listener, and finally shows and returns the dialog. The short overloads only turn a boolean or
 * default values into calls to the full showDialog, showSearchDialog or showMessageDialog. Each
 * dismiss listener first removes the content view from its bubble layout and then passes the
 * dismissed dialog to the caller's listener.
 */
package com.obtenor.draw.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.obtenor.draw.R
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.xujiaji.happybubble.BubbleDialog
import com.xujiaji.happybubble.Auto
import com.xujiaji.happybubble.BubbleDialog.Position
import com.xujiaji.happybubble.BubbleLayout

/**
 * Holds only companion functions, so callers use DialogUtils.showDialog(...) without creating an
 * instance.
 */
class DialogUtils {

    companion object {
        /**
         * Produces the base bubble with the default corner radius, the dialog shadow colour and
         * the dialog background colour, all read from the given context's resources; every full
         * show method starts from this builder or its arrow variant.
         */
        fun createBubbleLayout(context: Context): BubbleLayout {
            val bubbleLayout = BubbleLayout(context)
            bubbleLayout.run {
                bubbleRadius = context.resources.getDimensionPixelOffset(R.dimen.default_radius)
                shadowColor = ResourcesCompat.getColor(context.resources, R.color.def_dia_shadow_color, null)
                this.bubbleColor = ResourcesCompat.getColor(context.resources, R.color.dialog_background_color, null)
                // lookLength is zeroed only here; createBubbleLayoutArrow leaves BubbleLayout's
                // own default, and that is the sole difference between the two builders.
                this.lookLength = 0
            }
            return bubbleLayout
        }

        fun createBubbleLayoutArrow(context: Context): BubbleLayout {
            val bubbleLayout = BubbleLayout(context)
            bubbleLayout.run {
                bubbleRadius = context.resources.getDimensionPixelOffset(R.dimen.default_radius)
                shadowColor = ResourcesCompat.getColor(context.resources, R.color.def_dia_shadow_color, null)
                this.bubbleColor = ResourcesCompat.getColor(context.resources, R.color.dialog_background_color, null)
            }
            return bubbleLayout
        }

        /**
         * Convenience for a plain notice: showLeft is false, so only the right-hand button stays
         * visible; the dialog gets no anchor or position, and its dismiss callback does nothing.
         */
        fun showMessage(activity: Activity, msgStringRes: Int) : Dialog {
            return showMessageDialog(context = activity, messageRes = msgStringRes, showLeft = false, dismissListener = DialogInterface.OnDismissListener { })
        }

        /**
         * upAndDown true selects Auto.LEFT_AND_RIGHT and false selects Auto.UP_AND_DOWN; an
         * outside touch closes the dialog, and no padding override is passed.
         */
        fun showDialog(context: Activity, contentView: View, clickedView: View, upAndDown: Boolean,
                       dismissListener: DialogInterface.OnDismissListener) : Dialog {
            return showDialog(context, contentView, clickedView, null, if (upAndDown) Auto.LEFT_AND_RIGHT else Auto.UP_AND_DOWN, true, true, null, dismissListener)
        }

        /**
         * Same as the previous overload but forwards padding; with null the bubble keeps
         * BubbleLayout's own padding.
         */
        fun showDialog(context: Activity, contentView: View, clickedView: View, upAndDown: Boolean, padding: Int? = null,
                       dismissListener: DialogInterface.OnDismissListener) : Dialog {
            return showDialog(context, contentView, clickedView, null, if (upAndDown) Auto.LEFT_AND_RIGHT else Auto.UP_AND_DOWN, true, true, padding, dismissListener)
        }

        /**
         * Inflates the message_dialog layout, fills its message text from the string and wires the
         * two buttons; each button handler runs the caller's listener first and dismisses the
         * dialog afterwards, so the listener still sees the dialog open.
         */
        fun showMessageDialog(context: Activity, clickedView: View? = null, message: String, position: Position? = null, arrow: Boolean = false,
                       showLeft: Boolean = true, cancelText: Int? = null, cancelListener: View.OnClickListener? = null,
                       showRight: Boolean = true, confirmText: Int? = null, confirmListener: View.OnClickListener? = null,
                       dismissListener: DialogInterface.OnDismissListener) : Dialog {

            val bubbleLayout = if (arrow) createBubbleLayoutArrow(context) else createBubbleLayout(context)
            val view = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.message_dialog, null) as ViewGroup
            val pad = context.resources.getDimensionPixelOffset(R.dimen.default_padding_x4)

            val bubbleDialog = WindowDialog(context)
                    .setBubbleContentView(view)
                    .setBubbleLayout(bubbleLayout)
                    .setTransParentBackground()

            // Position and clickedView are applied only when given; with neither, setPosition and
            // setClickedView are never called.
            position?.let {
                bubbleDialog.setPosition(it)
            }

            clickedView?.let { bubbleDialog.setClickedView(it) }

            view.findViewById<TextView>(R.id.message)?.apply {
                text = message
            }

            // Hiding the left button also hides the divider with id line; if any of these ids is
            // absent from the layout, the safe calls skip that step.
            view.findViewById<Button>(R.id.button_left)?.apply {
                if (showLeft) {
                    cancelText?.let { setText(it) }
                    setOnClickListener {
                        cancelListener?.onClick(it)
                        bubbleDialog.dismiss()
                    }
                }
                else {
                    view.findViewById<View>(R.id.line)?.hide()
                    hide()
                }
            }

            val right = view.findViewById<Button>(R.id.button_right)

            // Hiding runs before the listener is attached, so a hidden right button still carries
            // a handler but cannot be tapped.
            if (!showRight) right?.hide()

            right?.apply {
                confirmText?.let { setText(it) }
                setOnClickListener {
                    confirmListener?.onClick(it)
                    bubbleDialog.dismiss()
                }
            }

            // With neither button shown, the divider and the whole buttons row are hidden, leaving
            // just the message.
            if (!showRight && !showLeft) {
                view.findViewById<View>(R.id.line)?.hide()
                view.findViewById<View>(R.id.buttons)?.hide()
            }

            bubbleDialog.window!!.setWindowAnimations(R.style.DialogShow)
            bubbleDialog.setCanceledOnTouchOutside(true)
            // Replaces any dismiss listener set earlier; it detaches the inflated view from the
            // bubble and then hands the dialog to the caller's listener.
            bubbleDialog.setOnDismissListener {
                bubbleLayout.removeView(view)
                dismissListener.onDismiss(bubbleDialog)
            }
            bubbleDialog.show()
            return bubbleDialog
        }

        /**
         * Same flow as the String version, but it takes a string resource id, adds
         * dismissOnConfirm, and also hides the second divider line2 when exactly one button
         * remains.
         */
        fun showMessageDialog(context: Activity, clickedView: View? = null, messageRes: Int, position: Position? = null, arrow: Boolean = false,
                       showLeft: Boolean = true, cancelText: Int? = null, cancelListener: View.OnClickListener? = null,
                       showRight: Boolean = true, confirmText: Int? = null, confirmListener: View.OnClickListener? = null,
                       dismissOnConfirm: Boolean = true,
                       dismissListener: DialogInterface.OnDismissListener) : Dialog {

            val bubbleLayout = if (arrow) createBubbleLayoutArrow(context) else createBubbleLayout(context)
            val view = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.message_dialog, null) as ViewGroup
            val pad = context.resources.getDimensionPixelOffset(R.dimen.default_padding_x4)

            val bubbleDialog = WindowDialog(context)
                    .setBubbleContentView(view)
                    .setBubbleLayout(bubbleLayout)
                    .setTransParentBackground()

            position?.let {
                bubbleDialog.setPosition(it)
            }

            clickedView?.let { bubbleDialog.setClickedView(it) }

            view.findViewById<TextView>(R.id.message)?.apply {
                setText(messageRes)
            }

            view.findViewById<Button>(R.id.button_left)?.apply {
                if (showLeft) {
                    cancelText?.let { setText(it) }
                    setOnClickListener {
                        XLog.dbg("click cancel $cancelListener")
                        cancelListener?.onClick(it)
                        bubbleDialog.dismiss()
                    }
                }
                else {
                    view.findViewById<View>(R.id.line)?.hide()
                    hide()
                }
            }

            val right = view.findViewById<Button>(R.id.button_right)

            if (!showRight) right?.hide()

            right?.apply {
                confirmText?.let { setText(it) }
                setOnClickListener {
                    confirmListener?.onClick(it)
                    // With dismissOnConfirm false the dialog stays open after the confirm handler
                    // runs, so the caller must dismiss the returned Dialog itself.
                    if (dismissOnConfirm) bubbleDialog.dismiss()
                }
            }

            // Example: showLeft true and showRight false skip this branch and hide only line2, so
            // the first divider line stays; with both false, line and the buttons row are hidden
            // instead.
            if (!showRight && !showLeft) {
                view.findViewById<View>(R.id.line)?.hide()
                view.findViewById<View>(R.id.buttons)?.hide()
            }
            else if (!showLeft || !showRight) view.findViewById<View>(R.id.line2)?.hide()

            bubbleDialog.window!!.setWindowAnimations(R.style.DialogShow)
            bubbleDialog.setCanceledOnTouchOutside(true)
            bubbleDialog.setOnDismissListener {
                bubbleLayout.removeView(view)
                dismissListener.onDismiss(bubbleDialog)
            }
            bubbleDialog.show()
            return bubbleDialog
        }

        /**
         * Search variant of the boolean overload: it uses the same Auto mapping, and an outside
         * touch closes the dialog.
         */
        fun showSearchDialog(context: Activity, contentView: View, clickedView: View, upAndDown: Boolean,
                       dismissListener: DialogInterface.OnDismissListener) : Dialog {
            return showSearchDialog(context, contentView, clickedView, null, if (upAndDown) Auto.LEFT_AND_RIGHT else Auto.UP_AND_DOWN, true, true,
                dismissListener = dismissListener)
        }

        @JvmStatic
        fun showDialogs(context: Activity, contentView: View, clickedView: View, upAndDown: Boolean,
                       dismissListener: DialogInterface.OnDismissListener) : Dialog {
            return showDialog(context, contentView, clickedView, null, if (upAndDown) Auto.LEFT_AND_RIGHT else Auto.UP_AND_DOWN, true, true,
                    null, dismissListener)
        }

        /**
         * Starts from the base bubble, then overrides the radius, sets a shadow offset of 1 and
         * -1, zero padding and an elevation-sized shadow radius, and paints both the shadow and
         * the bubble with the same shadow_color.
         */
        fun showSearchDialog(context: Activity, contentView: View, clickedView: View, position: Position?, autoPosition: Auto?,
                       canceledOnTouchOutside: Boolean, canceledOnTouchOutside2: Boolean, dismissListener: DialogInterface.OnDismissListener) : Dialog {
            val bubbleLayout = createBubbleLayout(context)

            bubbleLayout.run {
                bubbleRadius = context.resources.getDimensionPixelOffset(R.dimen.default_radius)
                shadowX = 1
                shadowY = -1
                bubblePadding = 0
                shadowRadius = context.resources.getDimensionPixelOffset(R.dimen.elevation)
                shadowColor = ResourcesCompat.getColor(context.resources, R.color.shadow_color, null)
                bubbleColor = ResourcesCompat.getColor(context.resources, R.color.shadow_color, null)
            }

            // A View can have only one parent, and Android throws IllegalStateException when
            // adding a view that is still attached, so the content view is detached from any
            // earlier parent first; this lets the same view be shown again.
            contentView.apply {
                if (this.parent != null)
                    (this.parent as ViewGroup?)?.removeView(this)
            }

            val pad = context.resources.getDimensionPixelOffset(R.dimen.default_padding_x4)

            val bubbleDialog = WindowDialog(context)
                .setBubbleContentView(contentView)
                .setBubbleLayout(bubbleLayout)
                .setLayout(0, 0, -1)
                .setTransParentBackground()
                .setClickedView(clickedView)

            // autoPosition runs before position, so when both are passed, setPosition is the later
            // call.
            autoPosition?.let { bubbleDialog.autoPosition(it) }

            position?.let {
                bubbleDialog.setPosition(it)
            }

            bubbleDialog.window!!.setWindowAnimations(R.style.DialogShow)
            bubbleDialog.setCanceledOnTouchOutside(canceledOnTouchOutside)
            // Removing contentView from the bubble here is what lets a later call attach the same
            // view again.
            bubbleDialog.setOnDismissListener {
                bubbleLayout.removeView(contentView)
                dismissListener.onDismiss(bubbleDialog)
            }
            bubbleDialog.show()
            return bubbleDialog
        }

        /**
         * Like the boolean overloads, but the caller chooses whether an outside touch cancels the
         * dialog.
         */
        fun showDialog(context: Activity, contentView: View, clickedView: View, upAndDown: Boolean, canceledOnTouchOutside: Boolean,
                       canceledOnTouchOutside2: Boolean, dismissListener: DialogInterface.OnDismissListener) : Dialog {
            return showDialog(context, contentView, clickedView, null, if (upAndDown) Auto.LEFT_AND_RIGHT else Auto.UP_AND_DOWN, canceledOnTouchOutside, canceledOnTouchOutside2,
                null, dismissListener)
        }

        fun showDialog(context: Activity, contentView: View, clickedView: View, position: Position?,
                       autoPosition: Auto?, canceledOnTouchOutside: Boolean, canceledOnTouchOutside2: Boolean,
                       dismissListener: DialogInterface.OnDismissListener) : Dialog {
            return showDialog(context, contentView, clickedView, position, autoPosition, canceledOnTouchOutside, canceledOnTouchOutside2, null, dismissListener)
        }

        /**
         * Full anchored variant to which the short showDialog overloads forward their arguments.
         */
        fun showDialog(context: Activity, contentView: View, clickedView: View, position: Position?,
                       autoPosition: Auto?, canceledOnTouchOutside: Boolean, canceledOnTouchOutside2: Boolean,
                       padding: Int?, dismissListener: DialogInterface.OnDismissListener) : Dialog {
            val bubbleLayout = createBubbleLayout(context)
            // Example: padding 0 sets bubblePadding to 0 and also sets shadowRadius to 0; padding
            // 12 sets only bubblePadding to 12 and leaves the shadow radius unchanged.
            padding?.let {
                bubbleLayout.bubblePadding = it
                if (it == 0) bubbleLayout.shadowRadius = 0
            }
            contentView.apply {
                if (this.parent != null)
                    (this.parent as ViewGroup?)?.removeView(this)
            }

            val pad = context.resources.getDimensionPixelOffset(R.dimen.default_padding_x4)

            val bubbleDialog = WindowDialog(context)
                    .setBubbleContentView(contentView)
                    .setBubbleLayout(bubbleLayout)
                    .setTransParentBackground()
                    .setClickedView(clickedView)

            autoPosition?.let { bubbleDialog.autoPosition(it) }

            position?.let {
                bubbleDialog.setPosition(it)
            }

            bubbleDialog.window!!.setWindowAnimations(R.style.DialogShow)
            bubbleDialog.setCanceledOnTouchOutside(canceledOnTouchOutside)
            bubbleDialog.setOnDismissListener {
                bubbleLayout.removeView(contentView)
                dismissListener.onDismiss(bubbleDialog)
            }
            bubbleDialog.show()
            return bubbleDialog
        }

        /**
         * Unanchored dialog; cancel drives both back-key cancelling and outside-touch cancelling,
         * so with false the dialog closes only through dismiss() or the content's own controls.
         */
        fun showDialog(context: Activity, contentView: View, cancel: Boolean = true, dismissListener: DialogInterface.OnDismissListener) : Dialog {
            val bubbleLayout = createBubbleLayout(context)

            contentView.apply {
                if (this.parent != null)
                    (this.parent as ViewGroup?)?.removeView(this)
            }

            val pad = context.resources.getDimensionPixelOffset(R.dimen.default_padding_x4)

            val bubbleDialog = WindowDialog(context)
                    .setBubbleContentView(contentView)
                    .setBubbleLayout(bubbleLayout)
                    .setTransParentBackground()

            bubbleDialog.window!!.setWindowAnimations(R.style.DialogShow)
            bubbleDialog.setCancelable(cancel)
            bubbleDialog.setCanceledOnTouchOutside(cancel)
            bubbleDialog.setOnDismissListener {
                bubbleLayout.removeView(contentView)
                dismissListener.onDismiss(bubbleDialog)
            }
            bubbleDialog.show()
            return bubbleDialog
        }

        /**
         * Shows the content near the top of the window: Gravity.TOP makes attributes.y a pixel
         * offset down from the top edge, so y = 200 places the dialog 200 px below it.
         */
        fun showDialog(context: Activity, contentView: View, y: Int, dismissListener: DialogInterface.OnDismissListener) : Dialog {
            val bubbleLayout = createBubbleLayout(context)

            val pad = context.resources.getDimensionPixelOffset(R.dimen.default_padding_x4)

            contentView.apply {
                if (this.parent != null)
                    (this.parent as ViewGroup?)?.removeView(this)
            }

            val bubbleDialog = WindowDialog(context)
                .setBubbleContentView(contentView)
                .setBubbleLayout(bubbleLayout)
                .setTransParentBackground()

            bubbleDialog.window!!.setWindowAnimations(R.style.DialogShow)
            bubbleDialog.window!!.setGravity(Gravity.TOP)
            // The changed attributes object is assigned back to window.attributes so that the
            // window applies the new y value.
            val attributes: WindowManager.LayoutParams = bubbleDialog.window!!.attributes
            attributes.y = y
            bubbleDialog.window!!.attributes = attributes
            bubbleDialog.setCanceledOnTouchOutside(true)
            bubbleDialog.setOnDismissListener {
                bubbleLayout.removeView(contentView)
                dismissListener.onDismiss(bubbleDialog)
            }
            bubbleDialog.show()
            return bubbleDialog
        }
    }
}
