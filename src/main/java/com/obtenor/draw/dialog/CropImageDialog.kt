/*
 * Hosts a cropping editor for one Image from a PanelManager's materials and, on confirm, writes
 * the cropped bitmap back into that image. The image is assigned from outside before showing, or
 * recovered from the index saved in onSaveInstanceState when the fragment is rebuilt.
 * onCreateDialog wires the CropImageView to the action bar buttons. InsertToNoteListener guards
 * against repeat taps with the shared cropping flag, marks the manager busy and passes a
 * CropResultConsumer to Utils.runInNewThread. That consumer swaps the bitmap, records a
 * ConvertImageAction, redraws the affected area, dismisses, and always clears both flags.
 */
package com.obtenor.draw.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.draw.crop.view.CropImageView
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.PanelManager
import com.obtenor.paint.action.ConvertImageAction
import com.obtenor.paint.drawable.Image
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import io.reactivex.functions.Consumer

class CropImageDialog : DialogFragment() {

    var manager: PanelManager? = null
    var _image: Image? = null
    var imageIndex = -1
    /**
     * Setting the image also caches its position in manager.materials for state saving; indexOf
     * gives -1 when absent, and if manager is still null the old index is kept.
     */
    var image: Image?
        set(value) {
            manager?.let { imageIndex = it.materials.indexOf(value) }
            this._image = value
        }
        get() = _image

    internal var cropImageView: CropImageView? = null

    /**
     * Set while a crop result is being applied so further insert taps are ignored until the
     * finally block clears it.
     */
    internal var cropping = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val activity = requireActivity()
        val inflater = activity.layoutInflater


        // Falls back to the active panel manager when none was assigned, e.g. after the fragment
        // is recreated.
        if (manager == null) {
            manager = BaseActivity.getActivatedPanelManager()
        }
        val builder = AlertDialog.Builder(activity)
        val root = inflater.inflate(R.layout.crop_image_dialog, null)
        builder.setView(root)

        cropImageView = root.findViewById(R.id.crop_image)

        // Restores the image only when the saved index is a valid position holding an Image; a
        // saved -1 fails the range check and leaves image null.
        if (image == null) {
            if (manager != null && savedInstanceState != null) {
                val index = savedInstanceState.getInt("index")
                if (index in manager!!.materials.indices) {
                    val m = manager!!.materials[index]
                    if (m is Image) {
                        image = m
                    }
                }
            }
        }


        image?.let {
            cropImageView?.setImageBitmap(it.bitmap)
        }

        val actionLayout = root.findViewById<ViewGroup>(R.id.action_layout)

        actionLayout?.show()
        // The bitmap is kept rather than recycled because the same Image still owns it after
        // cropping.
        if (cropImageView != null) {
            cropImageView!!.setActionLayout(actionLayout)
            cropImageView!!.setRecycleBitmap(false)
            cropImageView!!.setFullscreen(true)
            cropImageView!!.initCropWindow()
        }

        val ivFullscreen = actionLayout.findViewById<View>(R.id.ic_fullscreen)

        ivFullscreen.setOnClickListener {
            cropImageView!!.setFullscreen(true)
            cropImageView!!.initCropWindow()
            cropImageView!!.invalidate()
        }

        val ivCropType: SvgView = actionLayout.findViewById(R.id.crop_type)
        ivCropType.visibility = View.VISIBLE
        // Toggles between path and rectangle cropping; the fullscreen button is hidden in path
        // mode, and the icon shows the mode a further tap switches to.
        ivCropType.setOnClickListener {
            cropImageView?.run {
                isClipPath = !isClipPath
                if (isClipPath) {
                    ivFullscreen.hide()
                    ivCropType.setVectorDrawable(R.drawable.ic_crop_rect)
                } else {
                    ivCropType.setVectorDrawable(R.drawable.ic_crop_path)
                    ivFullscreen.show()
                }
            }
        }

        val ivCorner: SvgView = actionLayout.findViewById(R.id.ic_corner)
        ivCorner.setOnClickListener {
            cropImageView!!.isRoundCorner = !cropImageView!!.isRoundCorner
            if (cropImageView!!.isRoundCorner) {
                ivCorner.setVectorDrawable(R.drawable.ic_corner_right)
            } else {
                ivCorner.setVectorDrawable(R.drawable.ic_round)
            }
        }

        actionLayout.findViewById<View>(R.id.insert_to_note).setOnClickListener(
            InsertToNoteListener(this)
        )

        actionLayout.findViewById<View>(R.id.cancel).setOnClickListener {
            dismiss()
        }
        val dialog = builder.create()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(false)

        return dialog
    }

    /**
     * Saves only the index, so restoring depends on materials holding the same image at that
     * position.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("index", imageIndex)
        super.onSaveInstanceState(outState)
    }

    private class InsertToNoteListener internal constructor(private val dialog: CropImageDialog) :
        View.OnClickListener {


        override fun onClick(v: View) {
            val image = dialog.image
            image?.let {
                if (dialog.cropping) {
                    return
                }
                dialog.cropping = true
                val manager = dialog.manager
                manager?.isBusy = true
                Utils.runInNewThread(CropResultConsumer(it, this))
            }
        }

        private class CropResultConsumer internal constructor(
            private val image: Image,
            private val listener: InsertToNoteListener
        ) : Consumer<Any> {
            /**
             * Runs through Utils.runInNewThread; any exception still propagates after the finally
             * block resets the flags.
             */
            override fun accept(o: Any?) {
                try {


                    // The rect and path are read before the bitmap is replaced, since assigning
                    // bitmap changes both.
                    val oldRect = image.rect()
                    val oldPath = image.imagePath

                    image.bitmap = listener.dialog.cropImageView!!.croppedImage
                    val newPath = image.imagePath
                    val newRect = image.rect()

                    val action = ConvertImageAction(oldPath, newPath).apply {
                        materials.add(image)
                    }

                    // union mutates oldRect so the redraw covers both footprints; old
                    // (0,0,100,100) and new (10,10,60,60) give (0,0,100,100).
                    oldRect.union(newRect)

                    // Records the path change on the current page, selects the cropped image and
                    // repaints the combined area before handling the release over the new bounds.
                    listener.dialog.manager?.run {
                        addAction(getCurrentPage(), action)
                        selectedMaterials = listOf(image)
                        reDrawWidthPadding(oldRect)
                        handleSelecteRelease(newRect)
                    }

                    listener.dialog.dismiss()
                }
                finally {
                    listener.dialog.manager?.isBusy = false
                    listener.dialog.cropping = false
                }
            }
        }
    }
}
