/*
 * Shows a dialog where the user crops an Image from a PanelManager's materials, then writes the
 * cropped result back into that image as an undoable action. The image setter records the image's
 * position in the manager's materials, and onSaveInstanceState stores that position. After the
 * dialog is recreated, onCreateDialog uses the stored position to find the image again, so the
 * manager must be assigned before the image for the position to be kept. The insert button runs
 * CropTask through Utils.runInNewThread. A cropping flag and the manager's busy state are set
 * before the task and cleared in a finally block.
 */
package com.obtenor.board.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.c
import com.obtenor.board.BaseActivity
import com.obtenor.board.R
import com.obtenor.board.crop.view.CropImageView
import com.obtenor.board.views.SvgView
import com.obtenor.paint.PanelManager
import com.obtenor.paint.action.ConvertImageAction
import com.obtenor.paint.drawable.Image
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import io.reactivex.functions.Consumer
import java.util.Collections

class CropImageDialog : c() {

    private var cropImageView: CropImageView? = null
    var _image: Image? = null
    var manager: PanelManager? = null
    /**
     * Position of the image in manager.materials. It is -1 when never resolved or when indexOf
     * does not find the image among the materials.
     */
    var imageIndex: Int = -1;

    /**
     * Blocks InsertClickListener from starting a second CropTask while one is running; CropTask
     * clears it in its finally block.
     */
    private var cropping = false

    var image: Image?
        get() = _image
        set(value) {
            //传进来一个拥有managr但是没保存index的值
            manager?.let {
                // Only recomputed when a manager exists; with no manager the previous index is
                // kept, so assign manager before image.
                imageIndex = it.materials.indexOf(value)
            }


            _image = value
        }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val factory = activity.layoutInflater


        // A manager supplied by the caller takes precedence; otherwise the activity's activated
        // panel manager is used.
        if (null == manager) {
            manager = BaseActivity.getActivatedPanelManager()
        }

        val owner = AlertDialog.Builder(activity)

        val view = factory.inflate(R.layout.crop_image_dialog, null)

        owner.n(view)

        cropImageView = view.findViewById(R.id.crop_image)

        // 重建后根据保存的索引恢复图片
        if (image == null && manager != null) {
            // After recreation image is null, so the saved index is read back. An index outside 0
            // until size, such as a saved -1, leaves image null, as does an entry that is not an
            // Image.
            savedInstanceState?.let {
                val index = it.getInt("index")
                val manager = manager
                if (null != manager) {
                    if (index in 0 until manager.materials.size) {
                        val image = manager.materials[index]
                        if (image is Image) {
                            // Assigning through the setter recomputes imageIndex, so the next
                            // onSaveInstanceState stores a valid position again.
                            this.image = image
                        }
                    }
                }
            }
        }


        image?.let { image ->

            cropImageView?.let {
                it.setImageBitmap(image.bitmap)
            }
        }

        val actionLayout = view.findViewById<ViewGroup>(R.id.action_layout)

        actionLayout?.show()

        cropImageView?.run {
            setActionLayout(actionLayout)

            setRecycleBitmap(false)
            setFullscreen(true)
            initCropWindow()
        }


        val fullscreen = actionLayout.findViewById<View>(R.id.ic_fullscreen)
        fullscreen.setOnClickListener {
            cropImageView!!.run {
                setFullscreen(true)
                initCropWindow()
                invalidate()
            }
        }

        val imageClipType = actionLayout.findViewById<SvgView>(R.id.crop_type)
        imageClipType.setVisibility(View.VISIBLE)
        imageClipType.setOnClickListener {
            cropImageView?.run {
                // Toggles path clipping. The fullscreen button is hidden while path clipping is
                // on, because it only applies to rectangle cropping here, and the icon is swapped
                // to match.
                setClipPath(!isClipPath)
                if (isClipPath) {
                    fullscreen.hide()
                    imageClipType.setVectorDrawable(R.drawable.ic_crop_rect)
                } else {

                    imageClipType.setVectorDrawable(R.drawable.ic_crop_path)
                    fullscreen.show()
                }
            }
        }

        val iconCorner = actionLayout.findViewById<SvgView>(R.id.ic_corner)
        iconCorner.setOnClickListener {
            cropImageView!!.run {
                // Toggles rounded corners and swaps the icon according to the new state.
                setRoundCorner(!isRoundCorner)
                if (isRoundCorner) {
                    iconCorner.setVectorDrawable(R.drawable.ic_corner_right)
                } else {
                    iconCorner.setVectorDrawable(R.drawable.ic_round)
                }
            }
        }

        val insertToNote = actionLayout.findViewById<View>(R.id.insert_to_note)
        insertToNote.setOnClickListener(InsertClickListener())

        val cancel = actionLayout.findViewById<View>(R.id.cancel)
        cancel.setOnClickListener { dismiss() }

        val dialog = owner.a()

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Taps outside do not close the dialog.
        dialog.setCanceledOnTouchOutside(false)

        return dialog
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // A -1 stored here is rejected by the range check in onCreateDialog on restore.
        outState.putInt("index", imageIndex)
        super.onSaveInstanceState(outState)
    }


    internal inner class InsertClickListener : View.OnClickListener {

        override fun onClick(p0: View?) {
            // Does nothing when no image is set or a crop is already in progress.
            image?.let {
                if (cropping) {
                    return
                }
                cropping = true
                // The manager is marked busy until the finally block in CropTask.
                manager?.run { setBusy(true) }
                Utils.runInNewThread(CropTask(it))
            }
        }

        internal inner class CropTask<T>(private val image: Image) : Consumer<T> {
            override fun accept(t: T) {
                try {
                    val rect1 = image.rect()
                    // The values read from image.k() before and after the cropped bitmap is handed
                    // to the image become the two arguments of ConvertImageAction.
                    val oldPath = image.k()
                    var newBitmap = cropImageView!!.croppedImage
                    image.a(newBitmap)
                    val newPath = image.k()
                    val rect2 = image.rect()
                    val action = ConvertImageAction(oldPath, newPath)
                    action.materials.add(image)
                    // rect1 grows in place to cover both extents, e.g. (0,0,100,100) and
                    // (50,50,200,150) give (0,0,200,150), which is the area redrawn below.
                    rect1.union(rect2)

                    manager?.run {
                        // The change is recorded on the current page, the image becomes the only
                        // selection, and the combined area is redrawn.
                        addAction(currentPage, action)
                        setSelectedMaterials(Collections.singletonList(image))
                        reDrawWidthPadding(rect1)
                        handleSelecteRelease(rect2)

                    }
                    dismiss()
                } finally {
                    manager?.run { setBusy(false) }
                    cropping = false
                }
            }
        }
    }
}
