/*
 * Shared base for the app's activities: on creation it locks the screen to sensor landscape and
 * recolors the status bar. Around launches, startActivityForResult drops a repeated start of the
 * same target within 600 ms, and slide transitions play on start and finish. Static state is
 * shared by every activity: a brand-derived directory layout under external storage, which
 * setBrand rebuilds, and one BoardManager. That manager's activated panel is read and changed
 * through static wrappers that notify a single registered listener. Toast helpers mostly post
 * through Utils.runInUIThread and enlarge the message text when the toast exposes a TextView.
 */
package com.obtenor.draw;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obtenor.draw.utils.ChangeStatusBarColor;
import com.obtenor.draw.views.MessageDialog;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.NoteWareInfo;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import app.filepicker.scan.FileScanner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity {
    /**
     * Window in milliseconds of SystemClock.uptimeMillis within which checkDoubleClick refuses a
     * second launch of the same target.
     */
    private static final int MIN_CLICK_DELAY_TIME = 600;
    public static final String TAG = "paint";
    public static boolean FREE = false;

    public static final int ERASER_SIZE_SMALL = 13;
    public static final int ERASER_SIZE_MEDIUM = 23;
    public static final int ERASER_SIZE_LARGE = 33;

    //------------------------------
    // file structure
    public static final String SD_DIR = Environment.getExternalStorageDirectory().getPath();
    /**
     * Read from the process environment; if the variable is unset, getenv returns null and string
     * concatenation makes the derived ESD paths begin with the text "null".
     */
    public static final String ESD_DIR = System.getenv("EXTERNAL_STORAGE");
    public static String BRAND = "note";
    public static String BRAND_DIR = "note";
    public static String APP_DIR = BRAND_DIR;
    /**
     * Field initializers run in declaration order, so each derived path sees the brand values
     * above it; the static block below then reassigns the brand-dependent ones.
     */
    public static String ROOT_DIR = SD_DIR + "/" + APP_DIR;
    public static String ESD_APP_DIR = ESD_DIR + "/" + APP_DIR;
    public static String MAIL_DIR = ROOT_DIR + "/mail/";

    /**
     * Relative to SD_DIR rather than absolute; getNoteDir shows how NOTE_DIR is joined to SD_DIR.
     */
    public static String PICTURE_DIR = BRAND_DIR + "/picture/";
    public static String PDF_DIR = BRAND_DIR + "/pdf/";
    public static String NOTE_DIR = BRAND_DIR + "/note/";

    public static String OFFICE_PLUG_DIR = ROOT_DIR + "/note/plug/";
    public static String OFFICE_SO_FILE = ROOT_DIR + "/note/plug/oso.zip";

    public static String OFFICE_PLUG_FILE = ROOT_DIR + "/note/plug/oso";

    public static String RECORD_TMP_FILE = ROOT_DIR + "/note/temp";
    public static String RECORD_LAST_FILE = ROOT_DIR + "/note/temp_last";
    public static String TMP_APK = SD_DIR + "/" + BRAND_DIR + "/tmp.apk";
    public static String EVENT_FILE_TMP = SD_DIR + "/note/event/";
    public static String NOTE_THUMB = SD_DIR + "/note/thumb/";
    public static String OPEN_FILE = SD_DIR + "/note/opened/";
    public static String RECEIVE_FILE_TMP = SD_DIR + "/note/receive/";

    // apply the default brand to the scanner and the brand dependent directories
    static {
        FileScanner.setSubFolder(BRAND);
        APP_DIR = BRAND_DIR;
        ROOT_DIR = SD_DIR + "/" + APP_DIR;
        ESD_APP_DIR = ESD_DIR + "/" + APP_DIR;
        // Unlike the field initializer, MAIL_DIR becomes a path relative to BRAND_DIR here, and
        // TMP_APK no longer includes the brand.
        MAIL_DIR = BRAND_DIR + "/mail/";
        PICTURE_DIR = BRAND_DIR + "/picture/";
        PDF_DIR = BRAND_DIR + "/pdf/";
        NOTE_DIR = BRAND_DIR + "/note/";
        RECORD_TMP_FILE = ROOT_DIR + "/note/temp";
        RECORD_LAST_FILE = ROOT_DIR + "/note/temp_last";
        TMP_APK = SD_DIR + "/example/tmp.apk";
    }


    /**
     * Repoints FileScanner's subfolder and rebuilds the brand-dependent paths in the same order as
     * the static block. The office plug, event, thumb, opened and receive paths are not reassigned
     * and keep their class-load values. Because all of these are static, every activity sees the
     * change, but strings already copied elsewhere keep the old brand.
     */
    public static void setBrand(String brand) {
        BRAND = brand;
        FileScanner.setSubFolder(brand);
        BRAND_DIR = brand;
        APP_DIR = BRAND_DIR;
        ROOT_DIR = SD_DIR + "/" + APP_DIR;
        ESD_APP_DIR = ESD_DIR + "/" + APP_DIR;
        MAIL_DIR = BRAND_DIR + "/mail/";
        PICTURE_DIR = BRAND_DIR + "/picture/";
        PDF_DIR = BRAND_DIR + "/pdf/";
        NOTE_DIR = BRAND_DIR + "/note/";
        RECORD_TMP_FILE = ROOT_DIR + "/note/temp";
        RECORD_LAST_FILE = ROOT_DIR + "/note/temp_last";
        TMP_APK = SD_DIR + "/example/tmp.apk";
    }

    /**
     * Target and uptime of the last launch attempt, compared by checkDoubleClick; the empty
     * initial tag matches no real target.
     */
    private String mActivityJumpTag = "";
    private long mClickTime = 0;
    public static final String TOUCH_SIZE_PROP = "persist.sys.touch_size";
    public static final String TOUCH_SIZE_SET = "persist.sys.touch_size_set";
    public static final String TOUCH_STD_SIZE_PROP = "persist.sys.std_touch_size";
    private static final float TOUCH_MIN_SIZE = 0.008f;

    /**
     * Keys a launch by the explicit component's class name, else by the action; an intent with
     * neither is always allowed and leaves the stored tag untouched. A repeat of the same key is
     * refused when the last attempt was at most 600 ms ago. For example, last at 1000 and now 1500
     * gives 1000 >= 900, refused, while now 1700 gives 1000 >= 1100, allowed. The time is stored
     * even on a refusal, so rapid repeated taps keep the window sliding.
     */
    protected boolean checkDoubleClick(Intent intent) {
        boolean isAllowJump = true;
        String tag;
        if (intent.getComponent() != null) {
            tag = intent.getComponent().getClassName();
        } else if (intent.getAction() != null) {
            tag = intent.getAction();
        } else {
            return isAllowJump;
        }
        if (tag.equals(mActivityJumpTag)) {
            long nowTime = SystemClock.uptimeMillis();
            if (mClickTime >= (nowTime - MIN_CLICK_DELAY_TIME)) {
                isAllowJump = false;
            }
        }
        mActivityJumpTag = tag;
        mClickTime = SystemClock.uptimeMillis();
        return isAllowJump;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // A refused launch is dropped silently, so no result will arrive for requestCode.
        if (checkDoubleClick(intent)) {
            super.startActivityForResult(intent, requestCode, options);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Clearing the tag lets the same target be launched again right after it returns a result,
        // without waiting out the window.
        mActivityJumpTag = "";
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // overridePendingTransition must follow the start call for the animation to apply to that
        // launch.
        startActivityTransition();
    }

    public void startActivityTransition() {
        overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
    }

    public void outActivityTransition() {
        overridePendingTransition(R.anim.translate_finish_in, R.anim.translate_finish_out);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the closing slide applies to this exit.
        overridePendingTransition(R.anim.translate_finish_in, R.anim.translate_finish_out);
    }

    /**
     * Listener contract for panel changes; only onActivatedChanged is invoked in this class.
     */
    public interface OnPanelManagerEvent {
        void onRemoved(PanelManager mgr);

        void onActivatedChanged(PanelManager mgr);
    }

    /**
     * One board manager for the whole process, so panel state is the same whichever activity reads
     * it.
     */
    public static BoardManager boardManager = new BoardManager();
    public static boolean firstInitPanelManager = true;
    public static boolean initPanelManagerOcr = false;

    /**
     * With notify false, re-activating the manager that is already active does nothing. With
     * notify true, the set and the callback happen even when nothing changed. The listener, if
     * registered, is called synchronously on the caller's thread.
     */
    public static void setActivatedPanelManager(PanelManager mgr, boolean notify) {
        if (!notify && (mgr == getActivatedPanelManager())) {
            return;
        }
        boardManager.setActivatedPanelManager(mgr);
        if (onPanelManagerEvent != null) {
            onPanelManagerEvent.onActivatedChanged(mgr);
        }
    }

    public static int getActivatedPanelManagerIndex() {
        return boardManager.getActivatedPanel();
    }

    public static PanelManager getActivatedPanelManager() {
        return boardManager.getActivatedPanelManager();
    }

    /**
     * Same result as getActivatedPanelManager.
     */
    public static PanelManager getPanelManager() {
        return boardManager.getActivatedPanelManager();
    }

    public static List<PanelManager> getPanelManagers() {
        return boardManager.getPanelManagers();
    }

    public static void swicthPanelManagerIndex() {
        boardManager.switchPanelIndex();
    }

    public static String getNoteDir() {
        return SD_DIR + "/" + NOTE_DIR;
    }

    /**
     * Answers each sync conflict with a fixed choice and no user prompt; start and end are only
     * logged.
     */
    public PanelManager.SyncNoteConflictHandle syncNoteConflictHandle = new PanelManager.SyncNoteConflictHandle() {
        @Override
        public PanelManager.SyncNoteDeleteSelection onNoteDeleteConflict(NoteInfo noteInfo) {
            return PanelManager.SyncNoteDeleteSelection.delete;  // default to delete
        }

        @Override
        public PanelManager.SyncNoteSelection onNoteConflict(NoteInfo n1, NoteInfo n2) {
            return PanelManager.SyncNoteSelection.both; // default to both
        }

        @Override
        public PanelManager.SyncNoteWareSelection onNoteWareConflict(NoteWareInfo nw1, NoteWareInfo nw2) {
            return PanelManager.SyncNoteWareSelection.merge; // default to merge pages
        }

        @Override
        public void onSyncStart() {
            XLog.dbg("sync start");
        }

        @Override
        public void onSyncEnd(boolean ok) {
            XLog.dbg("sync end: " + ok);
        }
    };

    public static boolean finishAll = false;
    public static boolean killApp = false;

    /**
     * Short toast with the enlarged text, posted through Utils.runInUIThread.
     */
    public void showToast(String text) {
        Utils.runInUIThread(v -> {
            showStyledShortToast(text, v);
        });
    }

    /**
     * Plain short toast without the text resizing.
     */
    public void showTostOnUi(String text) {
        Utils.runInUIThread(v -> {
            showShortToastText(text, v);
        });
    }

    /**
     * Both overloads forward to showToast, so the int form ends up as a long styled toast.
     */
    public void showTost(String text) {
        showToast(text);
    }

    public void showTost(int id) {
        showToast(id);
    }

    /**
     * Page Index
     * @return Return the page
     */
    public int getPageIndex() {
        // The base class has no pages, so it reports index 0 and setPage ignores its argument.
        return 0;
    }

    public void setPage(int page) {

    }

    /**
     * Single listener slot: setting a new one replaces the previous one, and null stops
     * notification.
     */
    private static OnPanelManagerEvent onPanelManagerEvent = null;

    public static void setOnPanelManagerEvent(OnPanelManagerEvent onPanelManagerEvent) {
        BaseActivity.onPanelManagerEvent = onPanelManagerEvent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every subclass that calls super.onCreate is locked to landscape, either way up according
        // to the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        ChangeStatusBarColor.setColor(this);
    }

    public void showMessageDialog() {
        // messageDialog is static and is dereferenced here, so it must be assigned before this
        // runs; each time it opens, the title is shown and the right button hidden.
        Utils.runInUIThread(v -> {
            messageDialog.show();
            messageDialog.getRootView().findViewById(R.id.title).setVisibility(View.VISIBLE);
            messageDialog.getRootView().findViewById(R.id.button_right).setVisibility(View.GONE);
        });
    }
    public static MessageDialog messageDialog;

    /**
     * Uses the activity context, unlike the styled variants, which use the application context.
     */
    private void showShortToastRes(int id, Object p) throws Exception {
        Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
    }

    private void showShortToastText(String text, Object p) throws Exception {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private void showLongToastRes(int id, Object p) throws Exception {
        Toast.makeText(this, id, Toast.LENGTH_LONG).show();
    }

    /**
     * The size change applies only when the toast has a view group holding the framework message
     * TextView; otherwise the toast is shown unstyled.
     */
    private void showStyledShortToast(String text, Object p) throws Exception {
        Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
        if (toast != null) {
            View view = toast.getView();
            if (view != null && view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                View message = group.findViewById(android.R.id.message);
                if (message != null && message instanceof TextView) {
                    TextView m = (TextView) message;
                    m.setTextSize(TypedValue.COMPLEX_UNIT_DIP, toastTextSize);
                }
            }
            toast.show();
        }
    }

    /**
     * Message text size in dip, applied by every styled helper.
     */
    private static float toastTextSize = 17;

    /**
     * Unlike the other helpers, this builds and shows the toast directly on the calling thread
     * instead of through Utils.runInUIThread.
     */
    public void showToastSync(int id) {
        Toast toast = Toast.makeText(getApplicationContext(), id, Toast.LENGTH_SHORT);
        if (toast != null) {
            View view = toast.getView();
            if (view != null && view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                View message = group.findViewById(android.R.id.message);
                if (message != null && message instanceof TextView) {
                    TextView m = (TextView) message;
                    m.setTextSize(TypedValue.COMPLEX_UNIT_DIP, toastTextSize);
                }
            }
            toast.show();
        }
    }


    private void showStyledLongToastRes(int id, Object p) throws Exception {
        Toast toast = Toast.makeText(getApplicationContext(), id, Toast.LENGTH_LONG);
        if (toast != null) {
            View view = toast.getView();
            if (view != null && view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                View message = group.findViewById(android.R.id.message);
                if (message != null && message instanceof TextView) {
                    TextView m = (TextView) message;
                    m.setTextSize(TypedValue.COMPLEX_UNIT_DIP, toastTextSize);
                }
            }
            toast.show();
        }
    }

    public void showTostLong(int id) {
        Utils.runInUIThread(v -> {
            showLongToastRes(id, v);
        });
    }

    /**
     * The int form shows a long styled toast, while showToast(String) shows a short one.
     */
    public void showToast(int id) {
        Utils.runInUIThread(v -> {
            showStyledLongToastRes(id, v);
        });
    }

    public void showTostOnUi(int id) {
        Utils.runInUIThread(v -> {
            showShortToastRes(id, v);
        });
    }

    /**
     * Static variant taking any Context, styled and timed like the instance showToast(int).
     */
    public static void showToast(Context context, int id) {
        Utils.runInUIThread(v -> {
            Toast toast = Toast.makeText(context, id, Toast.LENGTH_LONG);
            if (toast != null) {
                View view = toast.getView();
                if (view != null && view instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) view;
                    View message = group.findViewById(android.R.id.message);
                    if (message != null && message instanceof TextView) {
                        TextView m = (TextView) message;
                        m.setTextSize(TypedValue.COMPLEX_UNIT_DIP, toastTextSize);
                    }
                }
                toast.show();
            }
        });
    }

    /**
     * The message is the text for id and the is_pro_function string joined by one space; the
     * resource id is captured before posting.
     */
    public static void showProToast(Context context, int id) {
        int a = R.string.is_pro_function;
        Utils.runInUIThread(v -> {
            Toast toast = Toast.makeText(context, context.getString(id) + " " + context.getString(a), Toast.LENGTH_LONG);
            if (toast != null) {
                View view = toast.getView();
                if (view != null && view instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) view;
                    View message = group.findViewById(android.R.id.message);
                    if (message != null && message instanceof TextView) {
                        TextView m = (TextView) message;
                        m.setTextSize(TypedValue.COMPLEX_UNIT_DIP, toastTextSize);
                    }
                }
                toast.show();
            }
        });
    }

    /**
     * Calls PopupWindow's non-public setTouchModal through reflection. A null window is ignored,
     * and any lookup or invocation failure is printed and swallowed, leaving the window unchanged.
     */
    public static void setPopupWindowTouchModal(PopupWindow popupWindow, boolean touchModal) {
        if (popupWindow == null) {
            return;
        }
        try {
            Method method = PopupWindow.class.getDeclaredMethod("setTouchModal", boolean.class);
            method.setAccessible(true);
            method.invoke(popupWindow, touchModal);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches the URIs as EXTRA_STREAM with filename as the subject. The later setType call
     * replaces the earlier one, so the type sent is message/rfc822.
     */
    public void sendByEmail(ArrayList<Uri> uris, String filename) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        System.currentTimeMillis();
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, filename);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        emailIntent.setType("image/*");
        emailIntent.setType("message/rfc822");

        Intent.createChooser(emailIntent, "Choose Email Client");
        try {
            // Goes through the overridden startActivity, so the slide transition plays as well. If
            // no activity handles the intent, the thrown exception is logged and replaced by a
            // please-install-email toast.
            startActivity(emailIntent);
        } catch (Exception e) {
            XLog.error("send by email");
            showToast(R.string.please_install_email);
        }
    }
}
