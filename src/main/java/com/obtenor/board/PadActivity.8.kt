/*
 * PadActivity builds the shape-drawing panel and tracks the system auto-rotate setting.
 * initShapeView inflates the shape list once and adds it hidden to contentView. It then sets every
 * panel manager to the first shape's sub-mode and wires the shape button and the list. The button
 * shows the list, enters panel mode 5 and caps the pen width, while a list item sends its sub-mode
 * to all panel managers. RotationObserver calls enableOrientationSensor whenever the accelerometer
 * rotation setting changes, between register and unregister.
 */
package com.obtenor.board

import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.board.activity.NoteBaseActivity
import com.obtenor.board.views.SvgView
import com.obtenor.board.views.adapter.BothSpaceItemDecoration
import com.obtenor.board.views.adapter.ShapeAdapter
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.hide

class PadActivity : NoteBaseActivity() {

    private var contentView: FrameLayout? = null
    private var eraseBox: View? = null
    private var mPenSettingsView: View? = null
    private var mShapeButton: View? = null

    // Shape panel
    private var shapePenView: SvgView? = null
    /**
     * Sets the list direction: true lays the shapes out in a horizontal row, false in a vertical
     * column.
     */
    var isVerticalScreen = true

    private var mShapeList: RecyclerView? = null
    private var mShapeListView: ViewGroup? = null
    private lateinit var shapeIds: IntArray
    private lateinit var shapeTypes: IntArray

    // region ShapePanel
    private fun initShapeView() {
        if (mShapeListView == null) {
            mShapeListView =
                (getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.shape_list_layout, null) as ViewGroup
            mShapeList = mShapeListView!!.findViewById<View>(R.id.shape_list_view) as RecyclerView
            shapePenView = mShapeListView!!.findViewById(R.id.pen)
            shapeIds = intArrayOf(
                R.drawable.ic_shape_line,
                R.drawable.ic_shape_dash_line,
                R.drawable.ic_shape_arrow,
                R.drawable.ic_shape_both_arrow,
                R.drawable.ic_shape_rectangle,
                R.drawable.ic_shape_circle,
                R.drawable.ic_pentagram,
                R.drawable.ic_shape_triangle,
                R.drawable.ic_shape_right_triangle,
                R.drawable.ic_shape_cube,
                R.drawable.ic_shape_sphere,
                R.drawable.ic_shape_cylinder,
                R.drawable.ic_shape_cone,
                R.drawable.ic_shape_triangular_prism,
                R.drawable.ic_shape_triangular_pyramid,
                R.drawable.ic_shape_pyramid,
                R.drawable.ic_shape_half_sphere,
            )

            // 与 shapeIds 一一对应的形状子模式
            shapeTypes = intArrayOf(4, 5, 6, 7, 0, 1, 20, 2, 3, 13, 10, 8, 12, 15, 16, 17, 9)


            contentView!!.addView(mShapeListView)

            mShapeListView?.visibility = View.GONE

            // Every manager starts on the first shape, so shapeTypes[0] gives sub-mode 4, paired
            // with the ic_shape_line drawable.
            for (manager in panelManagers) {
                manager.setSubMode(shapeTypes[0])
            }

            shapePenView?.setOnClickListener {
                initShapePenColorPicker(this, shapePenView!!)
            }
        }

        mShapeButton!!.setOnClickListener {
            mShapeListView!!.visibility = View.VISIBLE

            setPanelMode(this, 5)
            // 形状模式下笔宽最大为 5
            val panelManager = activatedPanelManager
            if (panelManager != null) {
                // Only the activated manager is clamped. For example, a width above
                // penWidthToPixel(5f) is cut down to it, and a smaller width is kept.
                if (panelManager.penWidth > penWidthToPixel(5f)) {
                    panelManager.penWidth = penWidthToPixel(5f)
                }
            }

            // Hiding the pen settings and the eraser box leaves the shape list as the only visible
            // panel.
            if (mPenSettingsView != null) {
                mPenSettingsView!!.visibility = View.GONE
            }
            if (eraseBox != null) {
                eraseBox!!.hide()
            }
        }

        val mData: MutableList<ShapeAdapter.ShapeData> = ArrayList()
        for (i in shapeIds.indices) {
            val shapeData = ShapeAdapter.ShapeData()
            shapeData.shapeId = shapeIds[i]
            shapeData.shapeType = shapeTypes[i]
            mData.add(shapeData)
        }

        val layoutManager = LinearLayoutManager(this)
        if (isVerticalScreen) {
            layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        } else {
            layoutManager.orientation = LinearLayoutManager.VERTICAL
        }
        mShapeList!!.layoutManager = layoutManager
        val adapter = ShapeAdapter(this, mData)
        mShapeList!!.adapter = adapter
        mShapeList!!.addItemDecoration(BothSpaceItemDecoration(resources.getDimensionPixelSize(R.dimen.default_padding_x2)))
        adapter.setOnItemClickListener(object : ShapeAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // Mode 5 is set again because another mode may have been chosen since the shape
                // button was pressed. Every manager then gets the same sub-mode; position 2, for
                // example, gives 6.
                setPanelMode(this@PadActivity, 5)

                for (manager in panelManagers) {
                    manager.setSubMode(shapeTypes[position])
                }

                adapter.setActivePosition(position)
                // A full refresh redraws both the old and the new highlighted items.
                adapter.notifyDataSetChanged()

            }
        })
    }
    // endregion

    // region Orientation

    /**
     * 用于监听系统是否为是否打开了自动旋转的变化
     */
    private inner class RotationObserver(handler: Handler?) : ContentObserver(handler) {
        private var resolver: ContentResolver = contentResolver

        // 系统设置中显示屏自动旋转值发生变化时调用此方法
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            // The activity's orientation sensor state is checked again to match the new
            // auto-rotate value.
            enableOrientationSensor(this@PadActivity)
        }

        fun register() {
            // Passing false limits callbacks to this exact settings URI and excludes its
            // descendants.
            resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, this)
        }

        fun unregister() {
            // Callbacks keep arriving until this call is made after register.
            resolver.unregisterContentObserver(this)
        }
    }
    // endregion
}
