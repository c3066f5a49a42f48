package com.obtenor.draw

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.PopupWindow
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.adapter.LinearLayoutManagerWrap
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.SpaceItemDecoration
import com.obtenor.paint.NoteCloudSync
import com.obtenor.paint.PaintView
import com.obtenor.paint.PanelManager
import com.obtenor.paint.bitmapcache.PdfOcrIndexer
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import io.reactivex.functions.Consumer as c
import java.io.IOException

// Shows the update notes once for each new version code
fun PadActivity.showUpdateContent() {
    val preference = getSharedPreferences()
    val versionCode = 3790
    val lastVersionCode = preference.getInt("version_code", 0)
    // A stored code equal or newer means these notes were already shown. The default 0 makes a
    // fresh install show them.
    if (versionCode <= lastVersionCode) {
        return
    }
    // This is posted through the root view so the popup is shown from its queue rather than during
    // this call.
    rootView!!.post(object : Runnable {
        override fun run() {
            val inflater =
                getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val contentView = inflater.inflate(R.layout.update_content_layout, null) as ViewGroup
            val pw = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
            pw.setOutsideTouchable(true)
            pw.setFocusable(true)
            pw.setTouchable(true)
            pw.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The version is stored before showing, so a popup that fails to show is not tried
            // again on the next launch.
            getSharedPreferences().edit().apply {
                putInt("version_code", versionCode)
                apply()
            }
            try {
                pw.showAtLocation(rootView, Gravity.CENTER, 0, 0)
            } catch (e: Exception) {
            }
        }
    })
}

fun PadActivity.shrinkPageListView() {
    if (pageListViewLayout == null) {
        return
    }
    val layout = pageListViewLayout!!
    val lp = layout.getLayoutParams()
    val to = getResources().getDimensionPixelOffset(R.dimen.min_note_nav_width)
    layout.setLayoutParams(lp)
    // All decorations are removed first so that repeated calls don't stack spacing.
    while (pagePreviewList.getItemDecorationCount() > 0) {
        pagePreviewList.removeItemDecorationAt(0)
    }
    pagePreviewList.setMarginLeft(getResources().getDimensionPixelSize(R.dimen.default_padding_x6))
    pagePreviewList.addItemDecoration(
        SpaceItemDecoration(
            Utils.dpiTopixel(
                this,
                2
            )
        )
    )
    pagePreviewList.setLayoutManager(LinearLayoutManagerWrap(this, RecyclerView.VERTICAL, false))

    // The width animates from the current width to the minimum over 200 ms. Each frame writes into
    // the same layout params.
    val anim = ValueAnimator.ofInt(pagePreviewList.width, to).setDuration(200)
    anim.interpolator = DecelerateInterpolator()
    anim.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
            val value = valueAnimator.getAnimatedValue() as Int
            val toValue = getResources().getDimensionPixelOffset(R.dimen.min_note_nav_width)
            lp.width = value
            layout.setLayoutParams(lp)
        }
    })
    if (pagePreviewItemTouchHelper != null) {
        pagePreviewItemTouchHelper!!.attachToRecyclerView(null)
    }
    if (pagePreviewItemTouchHelper != null) {
        pagePreviewItemTouchHelper!!.attachToRecyclerView(pagePreviewList)
    }
    anim.start()
}

fun PadActivity.sign(info: String, name: String) {
    PaintView.signDev(info, info + "~" + name)
    PaintView.isSigned()
    PanelUtils.init()
    try {
        val pref = getSharedPreferences()
        val edit = pref.edit()
        // commit writes the flag synchronously before returning.
        edit.putBoolean("noteSigned", true)
        edit.commit()
    } catch (e: IOException) {
        XLog.error("write sign file: " + Utils.getStackTrace(e))
    }
}

fun PadActivity.startCloudSyncAnimation() {
    XLog.dbg("start cloudsyn ani")
    // There is nothing to do without a path to animate, or while an animator already exists, so
    // repeated calls never start a second animator.
    if (cloudSyncRichPath == null) return
    if (cloudSyncAnimator != null) return
    val richPath = cloudSyncRichPath
    if (richPath != null) {
        Utils.runInUIThread(object : c<Any> {
            override fun accept(data: Any?) {
                // The builder is made once and reused. Each start still takes a new animator from
                // it.
                if (cloudAnimationBuilder == null) {
                    val builder = com.richpathanimator.RichPathAnimator.animate(richPath)
                    builder.rotation(360F)
                    builder.duration(1000)
                    builder.interpolator(LinearInterpolator())
                    builder.repeatCount(100000)
                    cloudAnimationBuilder = builder
                }
                cloudSyncAnimator = cloudAnimationBuilder?.start()
            }
        })
    }
}

fun PadActivity.switchBoards() {
    var tmp = drawBoard1
    drawBoard1 = drawBoard0
    drawBoard0 = tmp
}

fun PadActivity.syncCurrentNote(view: View) {
    val manager = BaseActivity.getActivatedPanelManager()
    if (manager == null) {
        return
    }
    // No sync starts without a connection or while another cloud sync is running.
    if (!PanelManager.isNetSyncConnected(this) || PanelManager.isCloudSynchronizing()) {
        return
    }
    val user = NoteBaseActivity.mUserData
    if (user == null) {
        return
    }
    if (user.isAutoSyncNoteLatest) {
        Utils.runInNewThread(object : c<Any> {
            override fun accept(data: Any?) {
                // A dirty note is saved first so the sync sends its latest content. Both steps run
                // off the UI thread.
                if (manager.isDirty()) {
                    manager.saveNote()
                }
                manager.syncNote(syncNoteConflictHandle, NoteCloudSync.SyncMode.auto)
            }
        })
    } else {
        // Without auto sync, the user chooses how to sync.
        showSyncNoteSelection(view)
    }
}

fun PadActivity.unactivedPenView(view: SvgView) {
    val paths = view.findAllRichPaths()
    val onColor = resources.getColor(R.color.text_color)
    val offColor = resources.getColor(R.color.dialog_background_color)
    if (paths != null) {
        for (path in paths) {
            // Only paths named "active" get the text color fill. Every stroke uses the text color.
            if ("active" == path.name) {
                path.fillColor = onColor
            } else {
                path.fillColor = offColor
            }
            path.strokeColor = onColor
        }
    }
}

fun PadActivity.updateFullScreenState() {
    val isFullScreen = isFullScreen
    XLog.dbg("updateFullScreen")
    val margin = resources.getDimensionPixelSize(R.dimen.default_padding_x2)
    val fullscreenSize = resources.getDimensionPixelSize(R.dimen.tools_icon_size)
    var moreFuncPadding = fullscreenSize + margin
    // -1 matches no branch of the when below, so the margins stay as they are.
    var rotation: Int = -1
    var viewId: Int = if (isLandscape) R.id.left_menu_view else R.id.left_buttons
    val leftView: View? = findViewById(viewId)

    val moreFuncView: View? = findViewById(R.id.more_function)
    if (isFullScreen) {
        fullScreenView?.setVectorDrawable(R.drawable.ic_full_screen_shrink)
        // On these models the display rotation picks the side directly. Rotations other than 0 and
        // 90 change no margins.
        if (android.os.Build.MODEL.contains("MRX-")) {
            val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            rotation = windowManager.defaultDisplay.rotation;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            rotation = -1;
            try {
                var pos = IntArray(2)
                rootView!!.getLocationOnScreen(pos)
                // A display cutout near the top edge takes room from the side toolbar it overlaps
                if (pos[1] < 1) {
                    window?.apply {
                        this.decorView?.apply {
                            this.rootWindowInsets?.apply {
                                this.displayCutout?.apply {
                                    val rp = this.boundingRects?.firstOrNull()
                                    rp?.let {
                                        // Only a cutout reaching into the top band, one tool icon
                                        // high, is handled. Only its first bounding rect is
                                        // checked.
                                        if (it.top < fullscreenSize) {
                                            // A cutout at the left pushes the left toolbar past
                                            // it. With margin 16 and icon 48, the padding starts
                                            // at 64, and a cutout with bottom 80 gives an offset
                                            // of 96.
                                            if (it.left < moreFuncPadding) {
                                                rotation = Surface.ROTATION_90
                                                moreFuncPadding = it.bottom + margin
                                            } else if (it.right > (this@updateFullScreenState.rootView!!.width - moreFuncPadding)) {
                                                rotation = Surface.ROTATION_0
                                                moreFuncPadding = (this@updateFullScreenState.rootView!!.width - it.left) + margin
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                XLog.error("cutout", e)
            }
        }

        when (rotation) {
            Surface.ROTATION_0 -> {
                moreFuncView?.setMarginRight(moreFuncPadding)
                if (isLandscape) {
                    leftView?.setMarginTop(0)
                } else {
                    leftView?.setMarginLeft(0)
                }
            }
            Surface.ROTATION_90 -> {
                moreFuncView?.setMarginRight(margin)
                if (isLandscape) {
                    leftView?.setMarginTop(moreFuncPadding)
                } else {
                    leftView?.setMarginLeft(moreFuncPadding)
                }
            }
        }
        window?.apply {
            this.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        // The status bar is hidden in fullscreen, so its height counts as 0 until fullscreen is
        // left.
        barHeight = 0
        window?.decorView?.let {
            val uiOptions = it.systemUiVisibility // 获取原有的UI属性
            // The current flags are saved so that leaving fullscreen can restore them.
            normalSystemUiFlag = uiOptions
            val newUiOptions = (((uiOptions
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) // 设置新的UI属性,按照自己的需求设置
            it.setSystemUiVisibility(newUiOptions)
        }
    } else {
        var statusBarHeightId =
            resources.getIdentifier("status_bar_height", "dimen", "android")
        fullScreenView?.setVectorDrawable(R.drawable.ic_full_screen_expand)
        window?.decorView?.apply {
            // -1 means the flags were never saved, so the current ones are left alone.
            if (normalSystemUiFlag != -1)
                this.systemUiVisibility =
                    normalSystemUiFlag // 退出全屏时恢复 activity 之前的全屏状态
        }
        if (android.os.Build.MODEL.contains("MRX-")) {
            moreFuncView?.setMarginRight(margin)
            if (isLandscape) {
                leftView?.setMarginTop(0)
            } else {
                leftView?.setMarginLeft(0)
            }
        }
        window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        barHeight = resources.getDimensionPixelSize(statusBarHeightId)
    }
}

fun PadActivity.updateMediaContents(file: String) {
    Utils.updateMediaContents(this, file)
}

fun PadActivity.updatePdfOcr() {
    // The static flag makes indexing start only once per process. It is set before the thread
    // starts, so a second call cannot queue another run.
    if (!mReadFilePermission || BaseActivity.initPanelManagerOcr == true) {
        return
    }

    BaseActivity.initPanelManagerOcr = true;

    Utils.runInNewThreadLow(300000, object : c<Any> {
        override fun accept(data: Any?) {
            var ptest = false;
            for (mptest in BaseActivity.getPanelManagers()) {
                // If any panel manager is busy, indexing is handed to a separate thread call.
                // Otherwise it runs here.
                if (mptest.isBusy()) {
                    ptest = true;
                    break;
                }
            }

            if (ptest) {
                Utils.runInNewThread(4000, object : c<Any> {
                    override fun accept(data: Any?) {
                        PdfOcrIndexer.updateAllPdfOcr(this@updatePdfOcr);
                    }
                })
            } else {
                PdfOcrIndexer.updateAllPdfOcr(this@updatePdfOcr);
            }
        }
    });
}
