package com.obtenor.draw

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
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.BothSpaceItemDecoration
import com.obtenor.draw.views.adapter.ShapeAdapter
import com.obtenor.paint.utils.hide

class PadActivity : NoteBaseActivity() {

    private var isVerticalScreen = true

    private var mShapeListView: ViewGroup? = null  //图形列表外层VIEW
    private var mShapeList: RecyclerView? = null   //图形列表
    private var shapePenView: SvgView? = null      //图形笔
    private var mShapeButton: View? = null
    private var mPenSettingsView: View? = null     //笔设置页面

    private var eraseBox: View? = null

    private var contentView: FrameLayout? = null

    /**
     *  shape icon ids and their shape types
     */
    private var shapeIds: IntArray? = null
    private var shapeTypes: IntArray? = null


    // 监听系统自动旋转设置的变化
    private inner class RotationObserver(handler: Handler?) : ContentObserver(handler) {
        private val mResolver: ContentResolver

        fun registerObserver() {
            // With false, only changes to the accelerometer rotation setting itself are reported.
            mResolver.registerContentObserver(
                android.provider.Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                false,
                this
            )
        }

        fun unregisterObserver() {
            mResolver.unregisterContentObserver(this)
        }

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            // The orientation sensor is re-applied whenever the user toggles system auto-rotate.
            enableOrientationSensor(this@PadActivity)
        }

        init {
            mResolver = contentResolver
        }
    }

    private fun initShapeView() {
        // Only the first call inflates the list and sets up the shape arrays; later calls reuse
        // them but rebind the button, adapter and listeners.
        if (mShapeListView == null) {
            mShapeListView = (getSystemService(
                LAYOUT_INFLATER_SERVICE
            ) as LayoutInflater).inflate(
                R.layout.shape_list_layout, null
            ) as ViewGroup
            mShapeList = mShapeListView!!.findViewById(R.id.shape_list_view)
            shapePenView = mShapeListView!!.findViewById<SvgView>(R.id.pen)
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
                R.drawable.ic_shape_half_sphere
            )
            // 与 shapeIds 一一对应的图形子模式
            shapeTypes = intArrayOf(
                4, 5, 6,
                7, 0, 1,
                20, 2, 3,
                13, 10, 8, 12,
                15, 16,
                17, 9
            )
            // The list is attached hidden and only shown when the shape button is tapped.
            contentView!!.addView(mShapeListView)
            mShapeListView?.visibility = View.GONE
            // Every panel manager starts on the first shape's sub-mode (4, paired with the line
            // icon), so a shape is selected before any item is tapped.
            for (target in BaseActivity.getPanelManagers()) {
                target!!.setSubMode(shapeTypes!![0])
            }
            shapePenView?.setOnClickListener { _: View? ->
                initShapePenColorPicker(this, shapePenView!!)       //初始化笔画颜色选择器
            }
        }
        
        //图形按钮
        mShapeButton!!.setOnClickListener { _: View? ->
            mShapeListView!!.visibility = View.VISIBLE      //显示图形列表
            setPanelMode(this, 5)       //设置面板模式
            val penManager = BaseActivity.getActivatedPanelManager()
            if (penManager != null) {
                // Entering shape mode caps the pen width at penWidthToPixel(5.0f); a thinner pen
                // is left unchanged.
                if (penManager.penWidth > penWidthToPixel(5.0f)) {
                    penManager.penWidth = penWidthToPixel(5.0f)
                }
            }

            // The pen settings page and eraser box are closed so they do not overlap the shape
            // list.
            if (mPenSettingsView != null) {
                mPenSettingsView!!.visibility = View.GONE
            }
            if (eraseBox != null) {
                hide(eraseBox!!)
            }
        }
        //生成图形列表数据
        val data: MutableList<ShapeAdapter.ShapeData> = ArrayList()
        for (i in shapeIds!!.indices) {
            val shapeData = ShapeAdapter.ShapeData()
            shapeData.shapeId = shapeIds!![i]
            // shapeTypes is read by the same index as shapeIds, so both arrays must keep the same
            // order and length (17 each).
            shapeData.shapeType = shapeTypes!![i]
            data.add(shapeData)
        }
        //根据屏幕方向设置layout管理器
        val layoutManager = LinearLayoutManager(this)
        // A portrait screen scrolls the list horizontally, and a landscape screen scrolls it
        // vertically.
        if (isVerticalScreen) {
            layoutManager.orientation = RecyclerView.HORIZONTAL
        } else {
            layoutManager.orientation = RecyclerView.VERTICAL
        }
        mShapeList!!.layoutManager = layoutManager
        val shapeAdapter = ShapeAdapter(this, data)
        mShapeList!!.adapter = shapeAdapter
        //设置item间隔
        mShapeList!!.addItemDecoration(
            BothSpaceItemDecoration(
                resources
                    .getDimensionPixelSize(R.dimen.default_padding_x2)
            )
        )
        //图形item的监听
        shapeAdapter.setOnItemClickListener(object : ShapeAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                setPanelMode(this@PadActivity, 5)
                for (target in BaseActivity.getPanelManagers()) {
                    // The clicked position indexes shapeTypes, so the adapter's data order must
                    // match the arrays.
                    target!!.setSubMode(shapeTypes!![position])             //设置笔画图形模式submode
                }
                shapeAdapter.setActivePosition(position)                    //设置选中位置
                // A full refresh redraws both the old and the new highlighted item.
                shapeAdapter.notifyDataSetChanged()                         //更新adapter
            }
        })
    }


}
