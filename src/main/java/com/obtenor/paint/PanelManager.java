package com.obtenor.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import com.google.gson.annotations.SerializedName;
import com.obtenor.paint.action.EraseAction;
import com.obtenor.paint.action.EraseMaterialAction;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.action.PolygonAction;
import com.obtenor.paint.action.SelectAction;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.drawable.Selector;
import com.obtenor.paint.gson.BackgroundType;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.SizePenInfo;
import com.obtenor.paint.bitmapcache.FlashIndicator;
import com.obtenor.paint.bitmapcache.BitmapCache;
import com.obtenor.paint.bitmapcache.StrokeBeautifier;
import com.obtenor.paint.bitmapcache.PageEventReporter;
import com.obtenor.paint.bitmapcache.PdfPageCache;
import com.obtenor.paint.stream.PageStateHolder;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.obtenor.paint.views.PanelGlView;
import com.obtenor.paint.webrtc.UserInfo;
import app.cloud.NetStorage;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import org.opencv.core.Point;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.os.Environment;
import android.util.DisplayMetrics;
import com.obtenor.paint.bitmapcache.DataVersion;
import com.obtenor.paint.bitmapcache.HandwritingRecognizer;
import com.obtenor.paint.bitmapcache.NoteFileUtils;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.MaterialList;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import org.caldavan.kit.LibreOfficeKit;
import org.caldavan.paint.drawable.OfficeMaterial;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.pdf.PdfRenderer;
import android.widget.Toast;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.MoveAndZoomAction;
import com.obtenor.paint.action.PasteAction;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.PageInfo;
import com.obtenor.paint.gson.PdfCatalog;
import com.obtenor.paint.utils.PanelUtils;
import java.io.IOException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.graphics.Path;
import android.view.animation.OvershootInterpolator;
import com.obtenor.paint.cache.PageBitmapCache;
import java.util.concurrent.TimeUnit;
import android.os.Looper;
import android.util.Log;
import android.view.InputDevice;
import com.baidu.ai.edge.core.infer.InferManager;
import com.obtenor.ocr.PdfOcrModel;
import com.obtenor.paint.bitmapcache.PdfOcrIndexer;
import com.obtenor.paint.drawable.EraseMaterial;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import org.opencv.android.OpenCVLoader;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.gson.NoteWareInfo;
import android.view.WindowManager;
import com.obtenor.paint.gson.BackgroundAssist;
import com.obtenor.paint.gson.user.PasterMaterialsInfo;
import com.obtenor.paint.stream.FileSource;
import com.obtenor.paint.stream.DataReader;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Message;
import org.caldavan.paint.action.InsertOfficeAction;
import org.caldavan.paint.drawable.PPTMaterial;
import org.caldavan.paint.drawable.PdfMaterial;
import org.caldavan.paint.drawable.WordMaterial;
import android.view.ViewConfiguration;
import androidx.core.view.VelocityTrackerCompat;
import com.obtenor.paint.stream.MemoryOutputStream;
import android.os.Build;
import android.view.Display;
import com.huawei.stylus.penengine.estimate.HwStrokeEstimate;
import com.obtenor.paint.utils.PathPrediction;
import com.obtenor.paint.action.CleanAction;
import com.obtenor.paint.stream.OutputSink;
import app.cloud.NetItem;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import com.obtenor.paint.stream.BufferedFileOutputStream;

/**
 * 描述:画板内容管理
 * 画板管理接口
 * 笔记面板管理者，实现笔记的绘制、加载、存储
 * PanelManager 管理笔记页面的绘制与触摸交互。
 * draw path ,page ,background etc
 */
public class PanelManager {

    public interface OnEventListener {
        void onEvent(int eventType, List<? extends PageStateHolder> data, Object moreInfo);
    }

    public interface OnPageChangedListener {
        void onPageChanged(PanelManager pm, int index);
    }

    public interface OnActionChangedListener {
        void onActionChanged(PanelManager pm, int oldAction, int newAction);
    }

    public interface OnModeChangedListener {
        void onModeChanged(int mode);
    }

    public interface OnStatusChangedListener {
        void onStatusChangedListener(int status);
    }

    public interface OnDrawEventListener {
        void onDrawEventListener(Rect rect);
    }

    public interface OnTouchListener {
        /**
         * touch事件
         *
         * @param event
         */
        void onTouchListener(PanelManager panelManager, MotionEvent event);
    }

	/**
	 * 已被选中的material改变回调
	 *
	 */
	public interface OnSelectMoveListener{
		void onSelectDown();
	    void onSelectMove(Rect rect);
	    void onSelectRelease(Rect rect);
	}

    public interface OnScaleChangedListener {
        void onScaleChangedListener(float scale);
    }

    public interface OnLongPressedListener {
        boolean onLongPressed(MotionEvent e);
    }

    public interface OnDoubleClickListener {
        boolean onDoubleClick(float x, float y);
    }

	public interface OnCopyListener {
		void onCopyListener(boolean canPaste);
	}

	public interface OnLinkListener {
		void onLinkEvent(boolean linked);
	}

    public interface OnBusyListener {
        void onBusyListener(boolean b);
    }

    public static class OnNoteChangedListener {
        public void onCloudSyncEnd(boolean success, boolean updated) {}

        public void onCloudSyncLogin() {}

        public void onCloudSyncLogout() {}

        public void onCloudSyncStart() {}

        public void onNoteContentChanged(PanelManager manager) {}

        public void onNotePageInfoChanged(PanelManager manager, NotePage page, int index) {}

        public void onNotePathChanged(PanelManager manager, String path) {}

        public void onPageDeleted(PanelManager manager, int index, NotePage page) {}

        public void onShapeMatrixMoved(PanelManager manager) {}

        public void onSizedChanged(PanelManager manager) {}

        public void onTempPageChanged(int index) {}

        public void onWorkModeChanged(PanelManager manager, WorkMode mode) {}
    }

    public interface SizePenChangedListener {
        void penChanged(SizePen sizePen);
    }

    public interface OnSaveRestoreProgressListener {
        void onSaveRestoreProgress(int percents);
    }

	/**
	 * Gson writes and reads these constants as the strings "0", "1" and "2" rather than by name.
	 * Renaming a constant keeps the stored form, but changing a number breaks existing data. The
	 * numbers must stay equal to toValue() and to the cases in get().
	 */
	public enum PenType{
		@SerializedName("0")
		TYPE_STEEL_PEN,
		@SerializedName("1")
		TYPE_NITE_WRITER,
		@SerializedName("2")
		TYPE_BRUSH;

		/**
		 * Any index other than 1 or 2, including negatives, falls through to TYPE_STEEL_PEN. For
		 * example, get(5) gives TYPE_STEEL_PEN, and toValue() on that gives 0.
		 */
		public static PenType get(int index) {
			switch (index) {
				default:
				case 0:
					return TYPE_STEEL_PEN;
				case 1:
					return TYPE_NITE_WRITER;
				case 2:
					return TYPE_BRUSH;
			}
		}

		/**
		 * Inverse of get() for the three constants: TYPE_BRUSH gives 2, TYPE_NITE_WRITER gives 1,
		 * and everything else gives 0.
		 */
		public int toValue() {
			if (this == TYPE_BRUSH) return 2;
			else if (this == TYPE_NITE_WRITER) return 1;
			return 0;
		}
	}

    public enum HandWriteMode {
        RIGHT_HAND,
        LEFT_HAND
    }

	/**
	 * Holds the three arguments of OnEventListener.onEvent until the dispatch thread passes them
	 * on unchanged.
	 */
	private class PendingEvent{
		int eventType;
		List<? extends PageStateHolder> eventData;
		Object data;
		public PendingEvent(int eventType, List<? extends PageStateHolder> eventData, Object data) {
			this.eventType = eventType;
			this.eventData = eventData;
			this.data = data;
		}
	}

    private class EventDispatchThread extends Thread {
        @Override
        public void run() {
            // An interrupt or a NoSuchElementException is swallowed and the outer loop starts
            // waiting again, so this thread keeps running once started.
            while (true) {
                try {
                    while (true) {
                        // Each permit released on eventSemaphore stands for one queued event. A
                        // wake-up that finds the queue empty goes back to waiting instead of
                        // failing, so a surplus permit is harmless.
                        eventSemaphore.acquire();
                        PendingEvent event;
                        synchronized (pendingEvents) {
                            if (pendingEvents.size() <= 0) {
                                continue;
                            }
                            // Events leave in the order they were queued. The listener runs
                            // outside the lock, so a slow listener never blocks code that adds to
                            // pendingEvents.
                            event = pendingEvents.remove(0);
                        }
                        // When no listener is set, the event has already been removed and is
                        // dropped rather than kept for a later listener.
                        if (event != null && eventListener != null) {
                            eventListener.onEvent(event.eventType, event.eventData, event.data);
                        }
                    }
                } catch (InterruptedException | NoSuchElementException e) {
                }
            }
        }
    }

	/**
	 * The version numbers only increase, so a stored version can be compared with these to decide
	 * which features a note already has.
	 */
	public static final int VERSION_ADD_ACTION_MANAGER = 2;
	public static final int VERSION_ADD_MOVEABLE_BACKGROUND = 3;
	public static final int VERSION_NEW_NOTE_INFO_STRUCT = 4;

	public static final boolean FREE = false;
	public static final boolean SUPPORT_MEETING = true;
	public static final boolean SUPPORT_USER = true;

	public static final String CORE_VERSION = "1.0.1";
    private int touchCount = 0;

	private List<Material>	 netEraseMaterials = new ArrayList<>();
	private boolean rotatingShape = false;
	private boolean badTouch = true;
    //for mouse handle
    private boolean elePenMove = false;

	private boolean fingerEraseEnabled = false;
	private boolean fingerErase = false;

	public static final String WECHAT_MESSAGE_LOGIN_RESULT = "panelmanager.wechat.login.result";
	public static final int MODE_PAINT = 0;
	public static final int MODE_ERASE_SIZE = 1;
	public static final int MODE_ERASE_MATERIAL = 2;
	public static final int MODE_SELECTION = 3;
	public static final int MODE_MOVE = 4;
	public static final int MODE_DRAW_SHAPE = 5;
	public static final int MODE_DRAW_TEXT = 6;
	/**
	 * One past the highest mode (MODE_DRAW_TEXT = 6). It is usable as an exclusive upper bound.
	 */
	public static final int MODE_MAX = 7;
	public static final boolean DEBUG_OBJECT_SAVE = false;
	public static final String WECHAT_RESP_CODE = "wx_code";
	public static final String WECHAT_RESP_ERROR_CODE= "wx_resp_error_code";
	public static final String WECHAT_RESP_ERROR_STR = "wx_resp_error_str";
	public static final String WECHAT_RESP_OPENID = "wx_resp_open_id";

	public static final int PEN_TYPE_NORMAL = 0;
	public static final int PEN_TYPE_FIRST = 1;
	public static final int PEN_TYPE_SECOND = 2;

	/**
	 * The values are not in declaration order. Each of 0..20 is used exactly once, so a new shape
	 * needs 21 or above.
	 */
	public static final int SHAPE_MODE_RECTANGLE = 0;
	public static final int SHAPE_MODE_DASH_LINE = 5;
	public static final int SHAPE_MODE_LINE = 4;
	public static final int SHAPE_MODE_RIGHT_TRIANGLE = 3;
	public static final int SHAPE_MODE_EQU_TRIANGLE = 2;
	public static final int SHAPE_MODE_CIRCLE = 1;
	public static final int SHAPE_MODE_ARROW_LINE = 6;
	public static final int SHAPE_MODE_BOTH_ARROW_LINE = 7;

	public static final int SHAPE_MODE_SPHERE = 8;
	public static final int SHAPE_MODE_HALF_SPHERE = 9;
	public static final int SHAPE_MODE_CYLINDER = 10;
	public static final int SHAPE_MODE_FRUSTUM = 11;
	public static final int SHAPE_MODE_CONE = 12;
	public static final int SHAPE_MODE_CUBE = 13;
	public static final int SHAPE_MODE_SQUARE_FRUSTUM = 14;
	public static final int SHAPE_MODE_TRIANGULAR_PRISM = 15;
	public static final int SHAPE_MODE_TRIANGULAR_PYRAMID = 16;
	public static final int SHAPE_MODE_PYRAMID = 17;
	public static final int SHAPE_MODE_TRAPEZIUM = 18;
	public static final int SHAPE_MODE_RHOMBUS = 19;
	public static final int SHAPE_MODE_PENTAGRAM = 20;

	/**
	 * Numbering skips 15 between ACTION_MODIFY_MODE and ACTION_STOP_ERASE_SIZE. A new action must
	 * not reuse any value already listed.
	 */
	public static final int ACTION_PAINT_DOWN = 0;
	public static final int ACTION_PAINTING = 1;
	public static final int ACTION_PAINT_UP = 2;
	public static final int ACTION_CLEAN_BOARD = 3;
	public static final int ACTION_UNDO = 4;
	public static final int ACTION_REDO = 5;
	public static final int ACTION_ERASE_MATERIAL = 6;
	public static final int ACTION_ERASE_SIZE = 7;
	public static final int ACTION_INSERT_IMAGE = 8;
	public static final int ACTION_BOARD_MATRIX = 9;
	public static final int ACTION_MODIFY_SHAPEMATRIX = 10;
	public static final int ACTION_CHANGE_BACKGROUND = 11;
	public static final int ACTION_MATERIAL_SELECTED = 12;
	public static final int ACTION_MODIFY_MATERIAL_SHAPEMATRIX = 13;
	public static final int ACTION_MODIFY_MODE = 14;
	public static final int ACTION_STOP_ERASE_SIZE = 16;
	public static final int ACTION_SET_PAGE = 17;
	public static final int ACTION_ADD_PAGE = 18;
	public static final int ACTION_DELETE_PAGE = 19;
	public static final int ACTION_RESTORE_PAGE = 20;
	public static final int ACTION_SELECT_BUTTON = 21;
	public static final int ACTION_FAST_DRAW = 22;
	public static final int ACTION_SELECTED_MOVE_AND_ZOOM = 23;
	public static final int ACTION_DRAW_SHAPE = 24;
	public static final int ACTION_DELETE_MATERIALS = 25;
	public static final int ACTION_FUNPEN_DOWN_EVENT = 26;
	public static final int ACTION_FUNPEN_MOVE_EVENT = 27;
	public static final int ACTION_FUNPEN_UP_EVENT = 28;
	public static final int ACTION_ERASE_SPLIT = 29;
	public static final int ACTION_DRAW_CIRCLE = 30;
	public static final int ACTION_DRAW_POLYGON = 31;
	public static final int ACTION_SELECT_BUTTON_DELETE = 32;
	public static final int ACTION_REDRAW_RECT = 33;
	public static final int ACTION_ERASE_RECT = 34;
	public static final int ACTION_DRAW_SHAPE_POLYGON = 35;
	public static final int ACTION_FUNPEN_ACTIONS_EVENT = 36;
	public static final int ACTION_SET_PEN_COLOR = 37;
	public static final int ACTION_SET_BACKGROUND_CELL = 38;
	public static final int ACTION_ADD_PPT = 39;
	public static final int ACTION_ADD_PDF = 40;
	public static final int ACTION_ADD_WORD = 41;
	public static final int ACTION_OFFICE_SPLIT = 42;
	public static final int ACTION_INSERT_TEXT = 43;
	public static final int ACTION_TEXT_MODIFY = 44;
	public static final int ACTION_ADD_POLYGON = 45;
	public static final int ACTION_NORMAL_PEN = 46;
	public static final int ACTION_MOVE_PAGE = 47;

	public static final float DEFAULT_PRESSURE_ERASER_THRESHOLD = 0.45f;
	public static final int LONG_OPERATING_DELAY = 550;
	public static final int DEFAULT_OPERATING_DELAY = 50;

	public static final int DRAG_DIRECTION_STAY = 0;
	public static final int DRAG_DIRECTION_DOWN = 1;
	public static final int DRAG_DIRECTION_UP = 2;

	/**
	 * Only 0 means success. Every other value names a distinct reason the paste did not go ahead.
	 */
	public static final int PASTE_PAGE_SUCCESS = 0;
	public static final int PASTE_PAGE_LIMITED_TO_INFINITE = 1;
	public static final int PASTE_PAGE_INFINITE_TO_LIMITED = 2;
	public static final int PASTE_PAGE_WORKING = 3;
	public static final int PASTE_PAGE_BAD = 4;

	/**
	 * The values are not in declaration order, and 5 is the starting value of the status field. 3
	 * and 4 are also used by MODE_ constants with other meanings, so statuses and modes must not
	 * be compared with each other.
	 */
	public static final int STATUS_NC = 5;
	public static final int STATUS_PAINT = 0;
	public static final int STATUS_ERASE = 1;
	public static final int STATUS_ERASE_SIZE = 2;
	public static final int STATUS_ZOOM = 3;
	public static final int STATUS_MOVE = 4;
	public static final int STATUS_DRAW_SHAPE = 10;
	public static final int STATUS_ERASE_MATERIAL = 7;
	public static final int STATUS_SELECTION = 6;
	public static final int STATUS_ZOOM_MOVE_SELECTOR = 9;
	public static final int STATUS_FORCE_ERASE_SIZE = 8;

	public static final String NOTE_PACKAGE_FORMAT = ".np";
	public static final String APP_DIR = "CloudBoard";

	public static final float continuousPageLine = 2.5f;
	public static final float edgeScale = 3;

	public static final int SPEN_ACTION_BUTTON_DOWN = 211;
	public static final int SPEN_ACTION_BUTTON_MOVE = 212;
	public static final int SPEN_ACTION_BUTTON_UP = 213;
	public static final String TRIAL_FILE = "ut.n";
	public static final String OUT_TRIAL_FILE = "o.n";
	private static boolean commonTemplate;

	private static float[][] defaultEraseSizes;
	private int countForPageSwipe = 0;
	public static final int FILTER_TOUCH_EVENT_DISTANCE = 40;
	/**
	 * These are negative, so they can never collide with a real page index, which is 0 or above.
	 */
	public final static int READ_NOTE_INDEX_ALL = -1;
	public final static int READ_NOTE_INDEX_STORE = -2;
	public final static int READ_NOTE_INDEX_DOCUMENT = -3;
	private boolean actionDone = false;
	private boolean autoShape = false;
	private boolean dirty = false;
	public boolean stopAcc = false;
	public boolean stop = false;
	private boolean busy = false;
	private View board = null;
	private int maxStep = 50;
	private boolean enabled = true;
	private OnBusyListener busyListener = null;
	private OnDoubleClickListener doubleClickListener = null;
	private OnLongPressedListener longPressedListener = null;
	private OnSelectMoveListener selectMoveListener = null;
	private boolean completedDraw = false;
	private Selector selector = null;
	/**
	 * Starts at -1, which is outside the MIN_SCALE_SIZE..MAX_SCALE_SIZE range of 0.33 to 3.
	 */
	private float lastScale = -1;
	private boolean canFling = false;
	private OnScaleChangedListener onScaleChangedListener = null;
	/**
	 * Zoom bounds: 0.33 allows zooming out to about a third, and 3 allows zooming in to three
	 * times.
	 */
	public float MIN_SCALE_SIZE = 0.33f;
	public float MAX_SCALE_SIZE = 3;

	private boolean scaling = false;
    /**
     * 保存笔记本面板当前的状态。
     */
    private int status = 5;
	private float offsetXAtStart = 0;
	private OnStatusChangedListener statusListener = null;
	private List<OnStatusChangedListener> statusListeners = new ArrayList<>();
    private int currentMode = 0;
	private boolean eraseBack = false;
	private OnActionChangedListener actionChangedListener = null;
	private List<OnModeChangedListener> modeListeners = new ArrayList<>();
	private OnPageChangedListener pageChangedListener = null;
	private boolean redrawAll = false;

	private String currentNotePath = null;
	private Canvas tempCanvas = new Canvas();
	private Bitmap tempBitmap = null;
	private Canvas tempCanvas2 = null;
	private boolean drawing2 = false;

	private Canvas backgroundCanvas = null;
	private boolean canvasDirty = false;
	/**
	 * Atomic counter, so increments from several threads are not lost.
	 */
	AtomicInteger pendingOps = new AtomicInteger(0);
    private int penColor = -1;
	private SurfaceHolder surfaceHolder = null;
	private boolean pageRecycle = true;
	private List<NotePage> pages = new ArrayList<>();

	private int mode = 0;
	/**
	 * -1 is below any valid page index.
	 */
	private int lastPageIndex = -1;
	private boolean touchGuard = true;
	private static boolean debuggable;
	private static boolean trialExpired;
	private static boolean loginChecked;
	private PanelGlView glView = null;
    private float lastX = -1.0F;
    private float lastY = -1.0F;
    private float eraseSizeLimit = 60.0F; // 擦除大小限制

	PdfPageCache renderHelper = new PdfPageCache(this);
	PanelNetManager netManager = null;
	PanelUserManager userManager = null;
	private boolean netPaintEnabled = false;
	private boolean netUserEnabled = false;
	/**
	 * Initial size used until other values are assigned.
	 */
    int viewWidth = 1920;
	int screenHeight = 1080;
	private int zoomLevel = 1;
	private float boardOffsetX;
	private float boardOffsetY;
	private boolean drawEnabled = true;

	StrokeBeautifier inputHandler = null;

	PageEventReporter drawHandler = new PageEventReporter(this);

	BitmapCache drawCache = new BitmapCache();

	private Bitmap backgroundBitmap;
	private Bitmap backgroundBitmap2;
	private Bitmap backgroundBitmap3;
    private Bitmap layerBitmap = null;
    Bitmap cacheBitmap;
	private Canvas cacheCanvas;
	private boolean loaded = false;

	private boolean enableTouch = true;
	private boolean longSelectedFillable = true;
	private boolean dirtyFlag = false;
	private static int debugLevel, instanceCount;
    private Context context = null; // 上下文
	private boolean handlingRotationImage = false;
	private List<Material> cachedMaterials = new ArrayList<>();
	List<Point> touchPoints = new ArrayList<>();
	private PolygonAction polygonAction = null;
	private OnEventListener eventListener = null;
	/**
	 * Created with the instance. Queued events are delivered only while this thread is running.
	 */
	private EventDispatchThread dispatchThread = new EventDispatchThread();
	/**
	 * Starts with zero permits, so the dispatch thread blocks until the first event is released
	 * into it.
	 */
	private Semaphore eventSemaphore = new Semaphore(0);

    private List<PanelNetManager.NetPenActionData> netPenActions = new ArrayList<>();
	/**
	 * Guarded by its own monitor. Any code that adds to it must hold the same lock and then
	 * release one eventSemaphore permit, or the event is never delivered.
	 */
	private List<PendingEvent> pendingEvents = new ArrayList<>();
	/**
	 * The default hand is LEFT_HAND.
	 */
	private HandWriteMode handWriteMode = HandWriteMode.LEFT_HAND;

	FlashIndicator gestureHandler = new FlashIndicator(this);

	private EraseAction eraseAction = null;
	private EraseMaterialAction eraseMaterialAction;
	private SelectAction selectAction;
	PenAction penAction = new PenAction(this);
	private PenAction brushPenAction = new PenAction(this);

    FunPenAction funPenAction = new FunPenAction();
    List<FunPen> funPens = new ArrayList<>();
    List<Pen> pens = new ArrayList<>();
	private PenType penType = PenType.TYPE_STEEL_PEN;

	static int eventFlag;
	private static OnCopyListener copyListener;
	static OnLinkListener linkListener;

    private boolean syncing = false;

	boolean inNetPaint;
	private boolean drawing3 = false;
	private float offsetX = 0, offsetY = 0;

	private boolean needRefresh;
	private OnDrawEventListener drawEventListener = null;
	private List<OnDrawEventListener> drawEventListeners = new ArrayList<>();
	private OnTouchListener touchListener = null;
	private List<OnTouchListener> touchListeners = new ArrayList<>();
	boolean eraseFlag = false;
	private int eraseWidth = 0;
    private int maxFlingVelocity; // 最大滑动速度
	private int minFlingVelocity;
	private VelocityTracker velocityTracker;
	private SizePenInfo littlePenInfo = new SizePenInfo();

    // large pen info
    private SizePenInfo bigPenInfo = new SizePenInfo();
	private float littlePenMaxSize = 0.00037f;
	private float bigPenMaxSize = 0.001205f;
	private float fingerMaxSize = 0.002105f;
	private int touchActionUpTime = 0;
    // 背景默认颜色
    private int backgroundColor = -13419714;

	private SizePenChangedListener sizePenChangedListener = null;
	private boolean sizePenEnabled = false;
	private OnSaveRestoreProgressListener saveRestoreProgressListener;
	private int backgroundMode = BackgroundType.grid.ordinal();
	private int defaultBackgroundInterval = 35;
	private boolean pressureEnabled = true;
	private boolean forceBetterSteel = false;

	private boolean mark = false;
	/**
	 * Atomic, so the painting flag can be read and set from more than one thread without extra
	 * locking.
	 */
	private AtomicBoolean painting = new AtomicBoolean(false);
	private boolean normalPen = false;
	private boolean writing = false;

    private boolean locked;
	/**
	 * These three fields are initialized on one line: pressureFactor = 2, pressureOffset = 5 and
	 * scaleStep = 0.1.
	 */
	private float pressureFactor = 2f, pressureOffset = 5, scaleStep = 0.1f;
	private int penCurveLevel = NoteConstants2.defaultMode;
	public static final String  PANEL_ACTION_SET_COVER_LAYOUT = "action.panel.set.cover_layout";
	public static final String PANEL_COVER_LAYOUT_ENABLE = "cover_layout:enable";
	public static final String PANEL_COVER_LAYOUT_COLOR = "cover_layout:color";

	public static final String NOTE_WARE_INFO_FILE_RELATIVE_PATH = "note.flag";
	public static final String NOTE_DATA_INFO_FILE_RELATIVE_PATH = "note_data.json";
	public static final String NOTE_ACTION_RECORDER_FILE_RELATIVE_PATH = "action_recorder.json";
	public static final int NOTE_PASSWORD_LENGTH = 32;

	public static final String OCR_FILE_SUFFIX = ".ocr";
	private ViewGroup container = null;
	private PanelNetManager.WebRtcListener webRtcListener = new PanelNetManager.WebRtcListener() {
		@Override
		public void onConnected() {
			// Connecting runs the same reset as disconnecting, but the pen lists are kept.
			resetAfterUpdate();
		}

		@Override
		public void onDisconnected() {
			// Pen state is reset and both pen lists are cleared before the container is hidden. A
			// missing container only skips the hiding step.
			XLog.dbg("panel manager onDisconnected");
			resetAfterUpdate();
			funPens.clear();
			pens.clear();
			if(null == container) {
				return;
			}
			// Views may only be changed on the UI thread. This callback can arrive on another
			// thread, so hiding the container is posted there.
			Utils.runInUIThread(brd -> {
				container.setVisibility(View.GONE);
			});
		}

		@Override
		public void onConfereeJoined(UserInfo confereeUser) {

		}

		@Override
		public void onConfereeLeft(UserInfo confereeUser) {

		}
	};

    /**
     * Read once at class load. Every path below is built on it and does not change afterwards.
     */
    public final static String SD_DIR = Environment.getExternalStorageDirectory().getPath();
    public final static String NOTE_DIR = SD_DIR + "/CloudBoard/";
    public final static String NOTE_FILE_DIR = SD_DIR + "/CloudBoard/note/";
    public final static String PDF_DOC_DIR = SD_DIR + "/CloudBoard/note/.pdf/";
    public final static String PDF_OCR_DOC_DIR = SD_DIR + "/CloudBoard/note/.pdf/ocr";
    public final static String TEMPLATE_DIR = SD_DIR + "/CloudBoard/template/";
    public final static String TEMP_DIR = SD_DIR + "/CloudBoard/temp/";
    public final static String PDF_CACHE_DIR = SD_DIR + "/CloudBoard/.pdfcache/";
    /**
     * These two directories have no trailing slash, unlike the ones above, so anything appended to
     * them must start with one.
     */
    public final static String BACKUP_NOTE_DIR = SD_DIR + "/CloudBoard/backup";    //备份目录
    public final static String RECYCLED_NOTE_DIR = SD_DIR + "/CloudBoard/recycled";    //回收站目录
    public final static String LOG_FILE = SD_DIR + "/examplecorp/log.txt";
    /**
     * NOTE_FILE_DIR already ends with "/", so this path holds a doubled separator, which
     * java.io.File treats as a single one.
     */
    public final static String NOTE_WARE_INFO_FILE_PATH = NOTE_FILE_DIR + "/note.flag";
    public final static String NOTE_WARE_INFO_FILE_BACKUP_PATH = NOTE_DIR + "/note.flag";
    public final static String NET_SYNC_TEMP_FILE_PATH = TEMP_DIR + "/net.temp";
    public final static String PASTER_MATERIALS_TEMP_FILE_PATH = TEMP_DIR + "/paster.temp";
    public final static String PASTER_PAGE_TEMP_FILE_PATH = TEMP_DIR + "/paster_page.temp";
    public final static String PASTER_PAGE_TEMP_FILE_DIR = TEMP_DIR + "/paster_page";
    public final static String NOTE_DATA_INFO_FILE_PATH = NOTE_FILE_DIR + "/note_data.json";
    public final static String NOTE_ACTION_RECORDER_FILE_PATH = NOTE_FILE_DIR + "/action_recorder.json";
	private static NoteCloudSync cloudNoteManager = new NoteCloudSync();
    public final static int CURRENT_NOTE_VERSION = DataVersion.latest.getValue();

    static List<OnNoteChangedListener> noteChangedListeners = new ArrayList<OnNoteChangedListener>();
    public static float MAX_MOVE_DISTANCE = 200.0F;
    private static boolean simpleMode = false;
    private static String defaultStyle = "common";
    private static float[][] eraseSizeLevels = new float[][]{{24.0F, 150.0F, 100.0F}, {5.2F, 100.0F, 70.0F}, {3.5F, 50.0F, 35.0F}};
    private static float[][] eraseRadiusLevels = new float[][]{{0.06F, 150.0F, 100.0F}, {0.023F, 100.0F, 70.0F}, {0.018F, 50.0F, 35.0F}};
    public static int BASE_FILTER_TOUCH_EVENT_TIME = 500;
    public static int FILTER_TOUCH_EVENT_TIME = 500;
    private static float globalScale = 1.0F;
    public final static String LOGIN_FILE = NOTE_DIR + "/notel";
    private static int maxPreloadRange = 8;
    private static int defaultPreloadRange = 5;
    /**
     * 131072 is 2^17, a single bit, so it can be combined with other flags in eventFlags.
     */
    public static int EVENT_FLAG_NET = 131072;
    static int eventFlags = 0;
    static LinkInfo linkInfo = null;
    private static boolean whitePenMode = false;
    private static boolean importantNote = false;
    private static boolean noCaochu = false;
    private static Object globalSettings = new Object();
    private static NetStorage sharedHandle = null;
    private static boolean cloudBoardType4 = false;
    static List<PanelManager> instances = new ArrayList<>();

    static {
        // Runs once when the class loads, before any panel is created.
        ActionRegistry.registerAll();
        // remove the storage directory once it turns out to be empty
        Utils.runInNewThread(10000, o -> {
            String storageDir = addNoteDir("storage");
            // The storage directory is only removed when listing it returns nothing, so existing
            // files are never deleted.
            if (NoteFileUtils.listFiles(new File(storageDir)).isEmpty()) {
                FileUtils.deleteDirectory(new File(storageDir));
            }
        });
        new Rect();
    }

    private float scaleThreshold = 0.1F;
    StrokeBeautifier strokeBeautifier = null;
    private boolean offsetWindow;
    private boolean inkVisible = true;

    public interface OnScrollListener {
        void onScrollEnd(PanelManager panelManager, ScrollEndState scrollEndState);

        void onScrollStateChanged(PanelManager panelManager, ScrollState scrollState);

        void onScrolling(PanelManager panelManager, RectF previousVisiblePageRangeF);
    }

    public enum WorkMode {
        normal,
        templateEditing,
        reading
    }

    public interface OnNotePageChanged {
        void onChanged(boolean isAdd);
        void onReset();
    }

    public interface OnOfficeModeListener {
        void showOfficeMode();
        void exitOfficeMode();
    }

    public interface JumpLinkerListener {
        void onJumpOther(float x, float y, LinkInfo linkInfo);
    }

    public interface OnUpgradeProListener {
        void onUpgradePro();
    }

    private class CoverLayoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XLog.dbg("panel event: " + action);
            if ("action.panel.set.cover_layout".equals(action)) {
                // Cover layout broadcasts are ignored entirely while isMark() is true.
                if (PanelManager.this.isMark()) {
                    return;
                }
                String colorText = intent.getStringExtra("cover_layout:color");
                boolean enable = intent.getBooleanExtra("cover_layout:enable", false);
                try {
                    // Color.parseColor throws on a missing or unrecognised color string, and that
                    // is caught below. A request carrying enable false still needs a parseable
                    // color, or the cover layout stays as it was.
                    int color = Color.parseColor(colorText);
                    XLog.dbg("set cover #%x " + enable, Integer.valueOf(color));
                    PenAction.setTint(enable, color);
                    PanelManager.this.reDraw();
                } catch (Exception e) {
                    XLog.error("cover layout", e);
                }
            }
        }
    }

        public static class MoveShape {
            public Rect rect = new Rect();
            public float scale;

            public MoveShape() {
            }

            @Override
            public String toString() {
                return "MoveShape: " + this.rect + ", scale: " + this.scale;
            }
        }

    public interface OnPenColorChangedListener {
        void onPenColorChanged(int color);
    }

    public enum SwipeOrientation {
        VERTICAL,
        HORIZONTAL,
        CONTINUOUS
    }

    /**
     * Holds the last finger event passed to setFingerMotion and whether it was already handled.
     */
    class FingerMotion{
        MotionEvent event;
        boolean handled;
    }

    /**
     * 橡皮擦边线事件
     */
    public interface EraseListener {
        void onErase(float x, float y, float radius, float scale);
        void onEnd();
    }

    public enum SmartMode {
        auto,
        size,
        material,
        inverse,
        selection;

        /**
         * This int overload sits beside the generated valueOf(String). Values 0 to 4 match the
         * declaration order, so 2 gives material and 4 gives selection. Value 1 and every
         * out-of-range value, such as -1 or 9, fall to size.
         */
        public static SmartMode valueOf(int value) {
            switch (value) {
                case 0:
                    return auto;
                case 2:
                    return material;
                case 3:
                    return inverse;
                case 4:
                    return selection;
                default:
                    return size;
            }
        }
    }

    private boolean bounceMode = false;
    private int pendingPageIndex2 = 0;
    private float pressureThreshold = 0.45F;
    private boolean smoothEnabled = true;
    private long lastDownTime = 0L;
    private boolean dragging = false;
    boolean erasing;

    private float downX = 0.0F;                  // 按下位置的 X 坐标
    private float downY = 0.0F;
    private int longPressCounter = 0;
    private boolean specialPen = false;
    private MotionEvent lastEvent = null;
    private boolean shapeSelecting = false;
    private boolean drawing = false;

    private int shapeSampleCount = 0; // 用于运笔取样数

    private float totalSize = -1.0F;             // 累积的触控大小（用于计算平均值）
    private int pageEndIndex = 0;

    private MotionEvent pendingSizeEvent = null; // 待处理的大小变化事件
    private MotionEvent lastDownEvent = null;
    /**
     * The chained assignment starts both the button and the pressure mode at SmartMode.size.
     */
    private SmartMode penButtonMode = penPressureMode = SmartMode.size;
    /**
     * The chained assignment starts both the pen button mode and the pen pressure mode as size.
     */
    private SmartMode penPressureMode = penButtonMode = SmartMode.size;
    public int penButtonForAuto = 1;
    public int penPressureForAuto = 1;

    private long lastUpTime = 0L;              // 最后一次触摸抬起的时间
    private boolean isDownPending = false;
    private boolean isTwoFingerZoom = false;

	int disableScaleHintCount = 0;
    private MotionEvent pendingUpEvent = null;
    private long penUpDelay = 100000L;
    private float shapeUnderThickness = 0.0F;

    TransformMatrix cachedShapeMatrix = new TransformMatrix();
    int pendingPageIndex = -1;
    private int activePointerId = -1;
    private boolean enableRender = true;
    private int deletedPageIndex;
    private boolean flipping = false;
    private float minStrokeDistance = 20.0F;
    boolean autoSave = false;
    private boolean drawCellBackground = true;
    private boolean backgroundMovable = false;

	boolean bitmapDeferred;
    private boolean pathPrediction;
    private boolean drawSelector = true;
    private boolean oldPen;
    int maxStepCount = 0;
    private boolean scaleEnabled = true;
    int moveThreshold = 50;
    private EraseListener eraseListener = null;
    FingerMotion fingerMotion = new FingerMotion();
    private boolean drawPending = false;
    TransformMatrix nextPage = new TransformMatrix();
    Boolean antiAliasing = Boolean.FALSE;
    Boolean filterBitmap = Boolean.FALSE;
    boolean sureUp = false;

    private Bitmap moveBitmap;
    private MoveShape moveShape = new MoveShape();
    private Boolean isMoveLoaded = Boolean.FALSE;
    private boolean bitmapBusy;
    private AtomicInteger busyCounter = new AtomicInteger();
    private boolean moveAndScale = true;
    Paint bitmapPaint = new Paint();//bitmap画笔
    TransformMatrix currentMatrix = new TransformMatrix();
    Matrix screenMatrix = new Matrix();
    Matrix drawMatrix = new Matrix();
    PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private boolean bitmapScreen = false;

	private int canvasWidth = 0;

    private int drawFrameCount = 0;
    private boolean doubleClickZoom = true;
    private Paint debugPaint = new Paint();
    boolean drawDebug = false;
    private long lastSyncTime;
    private int scrollPageIndex = -1;
    private float scrollOffset = 0.0F;
    private TransformMatrix scrollPage = new TransformMatrix();
    private SwipeOrientation swipeOrientation = SwipeOrientation.VERTICAL;
    private int selectionColor = -12532481;
    private boolean autoFit = true;

    private boolean assistCover;
    private ValueAnimator backgroundSwitchAnimator = null;
    private ValueAnimator animator = null;
    private List<OnPenColorChangedListener> penColorListeners = new ArrayList<OnPenColorChangedListener>();
    private int highlightColor = -504764;
    private int defaultPenColor = -10896368;
    private float strokeWidth = 2.0F;
    private boolean removeAfterUp = true;
    private Object penFilter = new Object();
    private boolean oldSelect = true;
    private boolean moveAllowed = true;
    private String currentPageText = "0";
    private ArrayList<MaterialList.OnElementChangedListener> elementChangedListeners = new ArrayList<>();

    private MaterialList.OnElementChangedListener<Material> materialChangeListener = new MaterialList.OnElementChangedListener<Material>() {

        // Keeps officeMaterials in step with the material list so office items can be found
        // without scanning every material. Adds are not checked for duplicates, and each remove
        // drops only one occurrence.
        @Override
        public void onElementAdded(Material material) {
            if (material instanceof OfficeMaterial) {
                officeMaterials.add((OfficeMaterial) material);
            }
        }

        @Override
        public void onElementRemoved(Material material) {
            // The membership check makes removing an unknown material a no-op.
            if (material instanceof OfficeMaterial && officeMaterials.contains(material)) {
                officeMaterials.remove(material);
            }
        }

        @Override
        public void onElementsAdded(Collection collection) {
            // Only OfficeMaterial items from the batch are tracked. Other element types are
            // skipped.
            Iterator it = collection.iterator();
            while (it.hasNext()) {
                Object o = it.next();
                if(o instanceof OfficeMaterial) {
                    officeMaterials.add((OfficeMaterial) o);
                }
            }
        }

        @Override
        public void onElementsRemoved(Collection collection) {
            Iterator it = collection.iterator();
            while (it.hasNext()) {
                Object o = it.next();
                if(o instanceof OfficeMaterial) {
                    officeMaterials.remove(o);
                }
            }
        }
    };

    private boolean pageUniqueMode;
    private boolean exterFile = false;
    private boolean beyondPaper = true;
    private boolean canDraw = true; // 是否向下移动
    private boolean moveLoadPart = true;
    private boolean readOnly = false;
    private Object drawState = new Object();

    private PdfPageCache.PageLinks noteTemplate = null;
    private BackupThread backupThread = new BackupThread();
    private NotePage editingPage = null;
    private int pageCellWidth = 0;
    boolean releasedFromBusy = false;
    private AtomicBoolean loadingNote = new AtomicBoolean(false);
    public boolean mErrorNote = false;
    private Boolean renderable = Boolean.TRUE;
    private AtomicInteger pdfLoadCounter = new AtomicInteger();
    private List<Integer> selectedPages = new ArrayList<>();
    /**
     * Each panel starts from the shared default range of 5 pages on each side of the current page.
     */
    private int preloadRange = defaultPreloadRange;
    private boolean moving = false;
    private int maxUndoCount = 100;
    private boolean showPageNumber = true;
    private boolean darkMode = false;
    private int cursorColor = -14654801;
    private boolean cursorVisible = true;
    private int longPressTimeout = 650;
    private int touchSlop = 5;
    private long lastClickTime = 0L;
    Object pageLoader = new Object();
    TransformMatrix touchPage = new TransformMatrix();
    private boolean officeMode = false;
    private boolean officeEditing = false;
    private boolean officeToolbarVisible = true;
    private boolean officeLoaded = false;
    private CoverLayoutReceiver coverLayoutReceiver;

    private OnUpgradeProListener upgradeProListener;

    private JumpLinkerListener jumpLinkerListener;
    private int viewHeight = 0;
    private boolean sizeChanged = false;
    private boolean layoutDone = false;

    private DisplayMetrics displayMetrics;
    private List<OnOfficeModeListener> officeModeListeners = new ArrayList<OnOfficeModeListener>();//办公插件列表
    private OfficeMaterial officeMaterial;
    private TransformMatrix lastPage = new TransformMatrix();
    private boolean cacheValid = true;
    /**
     * 当前编辑的办公插件
     */
    private OfficeMaterial activeMaterial = null;

    /**
     * 办公插件列表
     */
    private List<OfficeMaterial> officeMaterials = new ArrayList<OfficeMaterial>();

    private List<OnNotePageChanged> notePageListeners = new ArrayList<OnNotePageChanged>();
    private WorkMode workMode = WorkMode.normal;
    private String noteTitle = "";
    private String searchPattern = "";
    private boolean searching = false;
    private OnScrollListener scrollListener;

    /**
     * 画板接口
     *
     * @param context 可以是Application，也可以是Activity
     */
    public PanelManager(Context context) {
        this();
        // Takes either an Application or an Activity. Office plug-in startup and page event
        // reporting happen only for an Activity.
        new ArrayList<>();
        init2(context, false);
    }

    private void notifyScroll() {
        if (!isContinuousFixedPages()) {
            OnScrollListener listener = this.scrollListener;
            if (listener != null) {
                // -1 marks an unknown visible range
                listener.onScrolling(this, new RectF(-1.0F, -1.0F, -1.0F, -1.0F));
            }
            return;
        }
        // Only the full width is known here. Top and bottom start at -1 and are filled in by
        // updateVisibleRect for each continuous page visited from the current page onward. With no
        // pages, lastPageIndex is -1.
        RectF visibleRect = new RectF(0.0F, -1.0F, getWidth(), -1.0F);
        int lastPageIndex = pageCount() - 1;
        iterateContinuousPages(getCurrentPageIndex(), true, true, false, (page, matrix, index) -> fillClipRect(visibleRect, lastPageIndex, page, matrix, index));
        OnScrollListener listener = this.scrollListener;
        if (listener != null) {
            listener.onScrolling(this, visibleRect);
        }
    }

    private boolean handleSelectTouch(MotionEvent event) {
        // Down events always reach the select action. Later events reach it only while its state
        // is -1 or above 99. The method returns false in every case, so it never reports the event
        // as consumed.
        if (isDownEvent(event.getActionMasked()) || selectAction.getHandle() == -1 || selectAction.getHandle() > 99) {
            selectAction.onTouch(this, event);
        }
        return false;
    }

    private void preloadCurrentPages(Object o) throws Exception {
        loadPdfPages(getCurrentPageIndex(), o);
    }

    private void notifyStatusChanged() {
        // Every listener in the list is notified first, then the single listener. getStatus() is
        // called again for each one.
        for (OnStatusChangedListener listener : statusListeners) {
            listener.onStatusChangedListener(getStatus());
        }

        OnStatusChangedListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChangedListener(getStatus());
        }
    }

    private void notifyTouchListener(MotionEvent event) {
        OnTouchListener listener = touchListener;
        if (listener != null) listener.onTouchListener(this, event);
    }

    private void finishPendingDraw(Object o) throws Exception {
        // The flag is cleared before drawing, so anything that sets it again during drawScreen
        // stays set afterwards.
        drawPending = false;
        drawScreen();
    }

    private void notifyTouchListeners(MotionEvent event) {
        for (OnTouchListener listener : touchListeners) {
            listener.onTouchListener(this, event);
        }
    }

    private boolean setTextBold(boolean bold, List<Material> materials) {
        // Only Text items are changed. In a room, each change is also passed to setTextModify. The
        // redraw runs once after the loop, and a failure is logged without the exception. The
        // result is true even when materials is null or the change fails.
        if (materials != null) {
            try {
                for (Material material : materials) {
                    if (material instanceof Text) {
                        ((Text) material).setTextBold(bold);
                        if (isInRoom()) {
                            setTextModify((Text) material);
                        }
                    }
                }
                reDraw();
            } catch (Exception e) {
                XLog.error("set text bold fail");
            }
        }
        return true;
    }

    private void init2(Context context, boolean withNet) {
        XLog.dbg("enable office: " + officeEnabled);
        // The office kit is started on a separate thread, and only when the office feature is on
        // and the context is an Activity. With an Application context this step and the page event
        // reporter are both skipped.
        if (officeEnabled && context instanceof Activity) {
            Activity activity = (Activity) context;
            Utils.runInNewThread(30000, o -> {
                LibreOfficeKit.initLibreOfficeKit(activity);
                XLog.dbg("init office plug done");
            });
        }
        this.context = context;
        if (context instanceof Activity) {
            PageEventReporter.init((Activity) context);
        }
        setCurrentPageIndex(0);
        selector = new Selector(this);
        (selectAction = new SelectAction(this)).setButtonClickListener(mode -> checkSelectMode(mode));
        // The public constructor passes false here. The net manager, user manager and net worker
        // are therefore only set up through a call with withNet true.
        if (withNet) {
            (netManager = new PanelNetManager(this)).addOnWebRtcListener(webRtcListener);
            userManager = PanelUserManager.getInstance(this.context);
            dispatchThread.start();
        }
        gestureHandler.register();
        // The customer name is lower-cased before comparison, so the match ignores case. For that
        // value the panel starts in page-unique mode.
        if ("northwind".equalsIgnoreCase(getCustomer())) {
            setPageUniqueMode(true);
        }
    }

    /**
     * The buttons under an old-style selection, left to right: 1 raise, 2 lower, 4 copy, 3 delete.
     */
    private boolean checkSelectMode(int button) {
        switch (button) {
            case 1:
                return selectedUp(true);
            case 2:
                return selectedDown(true);
            case 3:
                return selectedDelete(true);
            case 4:
                return selectedCopy(true);
            default:
                return false;
        }
    }

    private void loadPdfPages(int pageIndex, Object o) throws Exception {
        Utils.currentTime();
        pdfLoadCounter.incrementAndGet();
        try {
            String pdfPath = getNoteInfo().getPdfPath();
            new File(pdfPath);
            int range = preloadRange;
            // The window is the current page plus or minus the preload range, clamped to the page
            // list. For example, page 3 with range 5 and 6 pages gives start -2, clamped to 0, and
            // end 8, clamped to 6, so pages 0 to 5 are loaded. The end bound is exclusive.
            int start = pageIndex - range;
            if (start < 0) {
                start = 0;
            }
            int end = pageIndex + range;
            if (end > pageCount()) {
                end = pageCount();
            }
            for (; start < end; start++) {
                // The load stops before its next page as soon as another load is also counted as
                // running, so overlapping requests do not keep loading the same pages. The
                // decrement in the finally block keeps the count balanced on that early return and
                // on any exception.
                NotePage page = getPage(start);
                // a newer load has started, leave the rest to it
                if (pdfLoadCounter.get() > 1) {
                    return;
                }
                if (page != null) {
                    if (!page.isContentLoaded()) {
                        page.loadContent(page.getFilePath());
                    }
                    if (isPdfPageMode(page)) {
                        renderHelper.prefetchPage(null, pdfPath, page);
                    }
                }
            }
        } finally {
            pdfLoadCounter.decrementAndGet();
        }
    }

    private boolean setTextItalic(boolean italic, List<Material> materials) {
        // Mirrors setTextBold: only Text items change, the redraw happens once, and the result is
        // always true.
        if (materials != null) {
            try {
                for (Material material : materials) {
                    if (material instanceof Text) {
                        ((Text) material).setTextItalic(italic);
                        if (isInRoom()) {
                            setTextModify((Text) material);
                        }
                    }
                }
                reDraw();
            } catch (Exception e) {
                XLog.error("set text italic fail");
            }
        }
        return true;
    }

    private static boolean proMember;
    private static boolean vipMember;
    private static boolean vipValid;
    private Bitmap bufferBitmap;
    private float lastPressure;
    Bitmap frontBitmap;
    List<Point> pointList = new ArrayList<>();
    private int paintType = 0;
    private boolean hasSelection = false;
    private float rotateAngle = 0.0F;
    private OnStatusChangedListener statusChangedListener = null;
    private String tempPath = null;
    private Canvas layerCanvas = null;
    FlashIndicator flashIndicator = new FlashIndicator(this);
    private float penScale = 0.0F;
    private boolean drawGrid = true;
    private boolean zooming = false;
    private float lastDistance = 0.0F;
    private boolean multiTouch = false;
    private boolean longPressed = false;
    private SmartMode smartMode = SmartMode.size;
    private boolean smartEnabled = false;
    private float lastSpeed = -1.0F;
    private int pointerCount = 0;
    private MotionEvent downEvent = null;
    TransformMatrix tempMatrix = new TransformMatrix();
    private int strokeEditingColor = -1;
    private boolean autoScroll = true;
    private boolean scrolling = false;
    private boolean showCursor = true;
    private boolean penOnly = false;
    int startX = 0;
    private boolean isPenEraseActive = false; // 是否处于压力擦除
    Boolean screenUpdated = false;
    boolean suitBitmapPending;
    private Bitmap suitBitmap;
    private Boolean suitBitmapBuilding = false;
    Paint selectPaint;
    TransformMatrix pendingShapeMatrix;
    Matrix inverseMatrix;
    private boolean swiping;
    float canvasWidth2;
    int swipeDistance;
    private boolean pageTurning;
    private Paint borderPaint;
    private long lastTouchTime;
    private int clickCount;
    private TransformMatrix swipeMatrix;
    private int swipeOffset;
    private DocumentInfo documentInfo;
    private Boolean fileLock = true;

    PanelHandler handler = new PanelHandler(this);
    private boolean dirtyScreen;
    private boolean templateLocked;

    /**
     * In page-unique mode the background is applied to every current page; otherwise it goes only
     * to the current page, which is then marked dirty. A null current page changes nothing.
     */
    private void applyPageOffsets(int nBgMode, int trailingIntValue) {

        if (isPageUniqueMode()) {
            List<NotePage> pages = getCurrentPages();
            for (NotePage page : pages) {
                page.setBackgroundMode(nBgMode);
                page.setBackgroundGridInterval(trailingIntValue);
            }
        } else {
            NotePage page = getCurrentPage();
            if (page == null)
                return;
            page.setBackgroundGridInterval(trailingIntValue);

            page.setBackgroundMode(nBgMode);
            setDirty(true);
        }
    }

    /**
     * Sets underline on the Text materials only, reporting each change when in a room. It returns
     * true even if an exception was caught, and redraws only for a non-null list.
     */
    private boolean applyTextUnderline(boolean bEnabled, List<Material> list) {
        try {
            if (null != list) {
                for (Material m : list) {
                    if (m instanceof Text) {
                        ((Text) m).setTextUnderline(bEnabled);
                        if (isInRoom()) {
                            setTextModify((Text) m);
                        }
                    }
                }

                reDraw();
            }
        } catch (Exception e) {
            XLog.error("set text underline fail");
        }
        return true;
    }

    // Renders the given page into the cache, then the next (go == true) or previous one.
    private void preloadAdjacentPage(final NotePage page, final String notePath, final PdfRenderer rr, final boolean go, final Object arg) throws Exception {
        if (!page.isInfoLoaded())
            page.loadInfo();
        int index = pageIndexOf(page);
        if (!getPdfPathOrEmpty().equals(notePath))
            return;

        if (!renderHelper.hasCachedBitmap(notePath, index))
            renderHelper.fetchPageBitmap(rr, notePath, page, false, false, true);

        index += go ? 1 : -1;
        if (renderHelper.hasCachedBitmap(notePath, index))
            return;

        final NotePage nextPage = getPage(index);
        if (nextPage == null)
            return;

        if (!nextPage.isInfoLoaded())
            nextPage.loadInfo();

        if (!getPdfPathOrEmpty().equals(notePath))
            return;

        renderHelper.fetchPageBitmap(rr, notePath, nextPage, false, true, true);
    }

    private void drawCanvasContent(Canvas canvas) {
        PanelHelper.drawFingerTouchIndicator(this, canvas);
    }

    private void openNoteAsync(String notePath, Object arg) throws Exception {
        processNotePath(notePath);
    }

    private void drawPadCursor(Canvas canvas) {
        // Drawn only while erasing with the pen on a pad, after a down event. It is a radial
        // gradient of radius 8 dp at the last touch point, derived from the grid color.
        if (isPenEraseActive && PaintView.isPad()) {
            if (downEvent != null) {

                float x = lastX;
                float y = lastY;
                Paint paint = new Paint();
                paint.setColor(0xffff0000);
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(true);
                int defaultEraserThreshold = Utils.dpiTopixel(context, 8);
                int editingColor = getBackgroundGridColor();
                Shader shader = new RadialGradient(x, y, defaultEraserThreshold, (editingColor & 0x12ffffff), (editingColor & 0xf6ffffff), Shader.TileMode.CLAMP);
                paint.setShader(shader);
                canvas.drawCircle(x, y, defaultEraserThreshold, paint);
            }
        }
    }

    private void setPageTransition(boolean pageTransitionState) {

        offsetWindow = pageTransitionState;
    }

    // Removes the cached PDF page bitmaps of a note unless the note is still open in some panel.
    private void clearNotePdfCache(final String notePath, final File noteFile, Object arg) throws Exception {

        synchronized (fileLock) {

            XLog.dbg("CLEAR >>>>>>>>>>>>>>>>>>>>: " + notePath);

            for (PanelManager manager : instances) {
                XLog.dbg("open: " + manager.getNotePath());
                if (new File(manager.getNotePath()).getAbsolutePath().equals(noteFile.getAbsolutePath())) {
                    return;
                }
            }

            NoteInfo noteInfo = getNoteInfo(notePath);
            File pdfFile = new File(noteInfo.getPdfPath());
            if (pdfFile.exists()) {

                // Cache files for one PDF all begin with the hash of its file name, so a prefix
                // match finds every cached page.
                String hashStr = PdfPageCache.pathHash(pdfFile.getName());
                File cacheDir = new File(PDF_CACHE_DIR);

                for (File file : cacheDir.listFiles()) {
                    // While a touch is in progress, deletion pauses 1.5 s before each file.
                    if (isTouching()) {
                        Thread.sleep(1500);
                    }

                    if (file.getName().startsWith(hashStr)) {
                        XLog.dbg("delete: " + file.getAbsolutePath());
                        file.delete();
                    }
                }
            }
        }
    }

    private void uploadNote(final String path, Object arg) throws Exception {

        // Uploads only when a sync manager exists and the network sync is connected.
        if (getNetSyncManager() != null && isNetSyncConnected(context)) {
            uploadNoteToNet(getNetSyncManager(), path, null);
        }
    }

    private void setPageOrientation2(final NotePage page, NoteInfo.PageOrientation pageOrientation) {
        if (page == null)
            return;

        PageInfo pageInfo = page.pageInfo;
        if (pageInfo.type != NoteInfo.PageType.paper)
            return;

        // A missing or non-positive size is first filled from the fixed page size, so the swap
        // below has real sides to work with.
        if (pageInfo.width <= 0.0F || pageInfo.height <= 0.0F) {
            pageInfo.width = getFixedPageWidth(page, 0);
            page.pageInfo.height = getFixedPageHeight(page, 0);
        }

        // Keeps the page's area and swaps its sides to match the orientation. A 210 x 297 page set
        // to landscape becomes 297 x 210. Pages that are not paper are left unchanged.
        PageInfo orientedInfo = page.pageInfo;
        orientedInfo.orientation = pageOrientation;

        float max = Utils.getBigger(orientedInfo.width, orientedInfo.height);
        PageInfo sizeInfo = page.pageInfo;
        float min = Utils.getLesser(sizeInfo.width, sizeInfo.height);

        if (pageOrientation == NoteInfo.PageOrientation.landscape) {
            PageInfo targetInfo = page.pageInfo;
            targetInfo.width = max;
            targetInfo.height = min;
        } else {
            PageInfo targetInfo = page.pageInfo;
            targetInfo.width = min;
            targetInfo.height = max;
        }
    }

    private void setBusyIfPending(Object arg) throws Exception {
        if (dirtyScreen) {

            setBusy(true);

        }
    }

    /**
     * The renderer is closed only after the redraw, and close errors are ignored. The current page
     * is refreshed again 300 ms later on a new thread.
     */
    private void refreshAfterRender(final PdfRenderer rr, Object arg) throws Exception {
        if (isFixedPageMode(noteState.noteInfo)) {
            suitFixedPage(getCurrentPageIndex());
        }

        getShapeMatrix().onUpdate();
        drawBackground();
        reDraw(false);
        drawScreen();

        if (rr != null) {
            try {
                rr.close();
            } catch (Exception e) {
            }
        }

        Utils.runInNewThread(300, arg1 -> refreshPageAsync(arg1));
    }

    private void setNotePath(String notePath) {
        noteState.fileName = notePath;
    }

    private void adjustZoom(float b) {
        int width = getWidth();
        int height = getHeight();

        isContinuousFixedPages();

        // The render size is 80% of the longer view side times b. For a 1920 x 1080 view with b =
        // 1.5, that is 1536 x 1.5 = 2304.
        if (width > height) {
            int max1 = (int) (width * 0.8f);
            int size = width >= max1 ? max1 : width;

            renderHelper.setRenderSize((int) (size * b));
        } else {
            int max1 = (int) (height * 0.8f);
            int size = height >= max1 ? max1 : height;

            renderHelper.setRenderSize((int) (size * b));
        }
    }

    // Reads the PDF catalog from its cache file, or builds it from the PDF and caches it.
    private void loadPdfCatalog(Object arg) throws Exception {
        String catalogPath = noteState.noteInfo.getPdfCatalog();
        PdfCatalog pdfCatalog = null;

        try {
            pdfCatalog = Utils.stringToGson(Utils.readFromFile(catalogPath), PdfCatalog.class);
        } catch (Exception e) {
        }

        if (null == pdfCatalog) {
            pdfCatalog = PdfPageCache.readCatalog(noteState.noteInfo.getPdfPath());

            try {
                Utils.writeToFile(catalogPath, Utils.gsonToString(pdfCatalog));
            } catch (Exception e) {
            }
        }

        noteState.catalog = pdfCatalog;
    }

    private void handleTouch3(MotionEvent motionEvent) {

        PanelHelper.updateStatusForEvent(this, motionEvent);
    }

    private void finishCopy(Object arg) throws Exception {

        setBusy(false);
        copyListener.onCopyListener(false);
    }

    private void enableAutoSave() {
        autoSave = true;
    }

    private void sendNoteToNet(Object arg) throws Exception {
        netManager.sendNote(null);
    }

    private void setWorkMode(WorkMode mode) {
        workMode = mode;

        for (OnNoteChangedListener l : noteChangedListeners) {
            l.onWorkModeChanged(this, getWorkMode());
        }
    }

    private void disableAutoSave() {
        autoSave = false;
    }

    private void finishPaste(Object ignored) throws Exception {

        setBusy(false);
        copyListener.onCopyListener(false);
    }

    private void setRoomLock(int mode, boolean lock) {

        // The locker ends up true only for mode 0, because any other mode resets it to false right
        // after.
        netManager.setRoomLocked(lock);
        netManager.setLocker(true);
        if (mode != 0) {
            netManager.setLocker(false);
        }
    }

    private void trimActions(int keepCount, List<Action> actions) {

        // Trims only when the list holds more than twice keepCount. With keepCount 10, a size of
        // 20 is left alone, while a size of 25 removes 25 - 10 = 15 entries.
        if (keepCount >= actions.size() - keepCount) {
            return;
        }

        int count = actions.size() - keepCount;

        for (int i = 0; i < count; i++) {
            removeOldestAction(actions);
        }

        // Counts trims; every trim after the fourth also schedules a page refresh on a new thread.
        currentMode = currentMode + 1;
        if (currentMode > 4)
            Utils.runInNewThread(arg -> refreshPageAsync(arg));
    }

    private RectF getPageBounds(NotePage page, TransformMatrix shapeMatrix) {
        List<PointF> pageCornerPoints = getPageCornerPoints(page, shapeMatrix);
        RectF rectF = new RectF();

        // Left comes from corner 3, top from corner 2, and right and bottom from corner 1 of the
        // page corner list.
        rectF.set(pageCornerPoints.get(3).x, pageCornerPoints.get(2).y, pageCornerPoints.get(1).x, pageCornerPoints.get(1).y);
        return rectF;
    }

    // Rebuilds the back screen bitmap and swaps it in when the current page did not change meanwhile.
    private void rebuildScreen(Object arg) throws Exception {
        int value = busyCounter.get();
        // More than one pending request means a newer rebuild is queued, so this one is skipped.
        // The counter is reset to 0 once the render is done.
        if (value > 1)
            return;

        TransformMatrix shapeMatrix = new TransformMatrix(getShapeMatrix());
        int currentPageIndex = getCurrentPageIndex();
        Utils.currentTime();
        boolean shouldClip = false;
        // Clipping is considered only for PDF pages on a canvas narrower than 1300, and never with
        // autoSave on. It is chosen when the page's longer on-screen side exceeds 80% of the
        // matching view side; for example, a 900 px tall page in a 1000 px tall view clips,
        // because 900 > 800.
        if (!autoSave && isPdfPageMode() && canvasWidth2 < 1300) {
            PdfRenderer rr1 = getPdfRenderer();
            NotePage page = getCurrentPage();
            float pdfHeight = getFixedPageHeight(rr1, page);
            float pdfWidth = getFixedPageWidth(rr1, page);

            float pdfHeight2 = toScreenWidth(pdfHeight);
            float pdfWidth2 = toScreenWidth(pdfWidth);

            if (pdfHeight2 > pdfWidth2) {
                shouldClip = (getHeight() * 0.8 < pdfHeight2);
            } else {
                shouldClip = (getWidth() * 0.8 < pdfWidth2);
            }
        }

        rebuildScreenBitmap(currentPageIndex, shouldClip, shapeMatrix, backBitmap);

        busyCounter.set(0);
        bitmapBusy = false;
        if (!erasing) {

            // With erasing off, the result is shown only in autoSave or status 3 or 4. Otherwise
            // the rendered back bitmap is kept but not swapped in.
            if (!autoSave && status != 3 && status != 4) {
                return;
            }

            // The page changed while rendering, so the bitmap belongs to the old page. It is not
            // swapped in; the newer matrix is kept as pending instead.
            if (currentPageIndex != getCurrentPageIndex()) {
                shapeMatrix.copyFrom(getShapeMatrix());
                pendingShapeMatrix.copyFrom(shapeMatrix);
                screenUpdated = Boolean.TRUE;
                return;
            }

            Bitmap bitmapTmp = frontBitmap;
            frontBitmap = backBitmap;
            backBitmap = bitmapTmp;

            // Records the matrix the front bitmap was drawn with, so later drawing can offset it
            // against the live matrix.
            cachedShapeMatrix.copyFrom(shapeMatrix);
            bitmapBusy = false;
            screenUpdated = Boolean.TRUE;

            drawScreen();

            if (PaintView.isAccelerate()) {
                handler.sendEmptyMessageDelayed(10, PaintView.isAccelerate() ? 300L : 10L);
            }
        }
    }

    /**
     * Drops the oldest entry of the current page's action stack and lowers the stack index by one,
     * so the index still points at the same action. The list argument must be non-empty, because
     * its first element is read before the emptiness check. Nothing is removed or freed when the
     * stack is empty.
     */
    private void removeOldestAction(List<Action> actions) {
        Action action = actions.get(0);
        if (getCurrentPage().actionManager.getStack().actions.size() <= 0) {
            return;
        }
        getCurrentPage().actionManager.getStack().actions.remove(0);
        getCurrentPage().actionManager.getStack().index--;
        action.free();
    }

    private void notifyBusyListener(Object recycler) throws Exception {

        busyListener.onBusyListener(busy);
    }

    /**
     * Marks a build in progress. While the shape is scaled below 0.99 and the user was idle under
     * 10 s, the result is dropped, the flag stays TRUE and the build is left pending.
     */
    private void buildSuitBitmap(Object arg) throws Exception {
        synchronized (suitBitmapBuilding) {
            suitBitmapBuilding = Boolean.TRUE;
        }
        try {
            Bitmap bitmap = getSuitBitmap(getCurrentPageIndex(), false, null, moveShape);
            if (moveShape.scale < 0.99F && getIdleTime() < 10000) {
                suitBitmapPending = true;
                return;
            }
            synchronized (suitBitmapBuilding) {
                suitBitmapBuilding = Boolean.FALSE;
            }
            // The bitmap is stored only in status 3 or 4. Running out of memory leaves the
            // previous one in place.
            if (getStatus() == 4 || getStatus() == 3) {
                suitBitmap = bitmap;
            }
        } catch (OutOfMemoryError e) {
        }
    }

    private void syncWithCloud(String path, Object arg) throws Exception {
        if (hasNetSyncUser()) {
            syncNote(null, path, NoteCloudSync.SyncMode.auto);
        }
    }

    /**
     * A null action history skips the listener callback, which is posted to the UI thread.
     */
    private void notifyPageChanged(boolean isDirty) {

        if (isDirty)
            setDirty(true);

        NotePage notePage = getCurrentPage();

        if (null != notePage) {
            if (isDirty) {
                notePage.setDirty(true);
            }
        }

        if (actionChangedListener != null && null != notePage) {

            // Clears the GL cache for the page so the changed content is re-rendered.
            PanelGlView.Companion.clearPageCache(notePage);
            final ActionStack history = getActionHistory(getUserId());

            if (null == history) {
                return;
            }

            Utils.runInUIThread(arg -> onActionRecorded(history, arg));
        }
    }

    /**
     * Returns "" when no note is open, so path comparisons never see null.
     */
    private String getPdfPathOrEmpty() {
        if (getNoteInfo() == null)
            return "";
        return getNoteInfo().getPdfPath();
    }

    /**
     * Loads the page content on first use; a load failure is logged, and whatever materials exist
     * are drawn. Always returns false.
     */
    private boolean drawPageMaterials(int pageIndex, Canvas canvas, NotePage page, TransformMatrix shapeMatrix, int drawIndex) {

        if (!page.isContentLoaded()) {
            try {
                page.loadContent(page.getFilePath());
            } catch (IOException e) {
                XLog.error("load page");
            }
        }

        // Iterates over a copy of the list, so materials added or removed during drawing don't
        // affect this loop.
        List<Material> materials = new ArrayList<>(page.materials);

        Rect bounds = new Rect(0, 0, getWidth(), getHeight());

        if (drawIndex != pageIndex) {
            page.getOffset().copyFrom(shapeMatrix);
        }

        // The view rectangle is mapped into image coordinates, so only materials overlapping the
        // visible area are drawn.
        rectToImagePos(bounds, shapeMatrix);
        boolean saved = false;

        // Unless drawing beyond the paper is allowed, materials are clipped to the page's paper
        // rectangle. The canvas is restored only when it was saved.
        if (!isBeyondPaper()) {
            RectF paperRect = getClipRect(page, shapeMatrix);
            if (paperRect != null) {
                canvas.save();
                canvas.clipRect(paperRect);
                saved = true;
            }
        }

        for (Material m : materials) {
            if (m != null && m.isValid()) {
                if (PanelUtils.isRectImpact(m.rect(), bounds)) {
                    m.draw(canvas, shapeMatrix);
                }
            }
        }

        if (saved)
            canvas.restore();

        // The selector is drawn only on the page it belongs to.
        if (isSelected() && isDrawSelector()) {
            if (page == selector.getPage()) {
                selector.draw(canvas, shapeMatrix);
            }
        }

        return false;
    }

    private void notifyModeChanged() {

        for (OnModeChangedListener listener : modeListeners) {
            listener.onModeChanged(getMode());
        }
    }

    private void showToastId(int res, Object arg) throws Exception {
        if (null != getContext())
            Toast.makeText(getContext(), res, Toast.LENGTH_SHORT).show();
    }

    private void setSessionPath(String sessionPath) {
        noteState.filePath = sessionPath;
    }

    // Pastes a copy of the materials and gives the pasted ones the ids received from the room.
    private void pasteAndSync(List materialsList, JSONArray materialIdsArray, boolean notifyChange, Object arg) throws Exception {
        JSONObject payload = new JSONObject();

        try {
            newSelectedCopy(materialsList);
            doPaste(false, false);

            ActionStack history = getActions();
            Action action = history.getAction(history.size() - 1);
            XLog.dbg("#action: " + action + ", " + getActions().size());

            if (action instanceof PasteAction) {
                PasteAction pasteAction = (PasteAction) action;

                XLog.dbg("PASTE: " + pasteAction.getPastedMaterials().size());
                List pastedMaterials = pasteAction.getPastedMaterials();

                if (materialIdsArray != null) {
                    int size321 = materialIdsArray.length();
                    int size322 = pastedMaterials.size();
                    // Ids are assigned pairwise up to the shorter of the two lists: 3 ids for 5
                    // pasted materials set only the first 3.
                    int minTime = (size322 <= size321) ? size322 : size321;
                    for (int i = 0; i < minTime; i++) {
                        ((Material) pastedMaterials.get(i)).setId(materialIdsArray.getInt(i));
                        XLog.dbg("# " + ((Material) pastedMaterials.get(i)).getId() + ", " + materialIdsArray.getInt(i));
                    }
                }
            }

            MoveAndZoomAction.prepareCache();
            reDraw();
        } catch (OutOfMemoryError err) {
            XLog.error("paster error of OME");
        } catch (JSONException err2) {
            XLog.error("paster error : " + Utils.getStackTrace(err2));
        }

        // Runs after out-of-memory and JSON failures too, so the busy state is always cleared.
        setBusy(false);

        if (notifyChange) {
            handleEventListener(21, null, payload);
        }
    }

    /**
     * On the main thread the view is invalidated directly; from other threads the request is
     * posted.
     */
    private void invalidateView(Rect rect) {
        View v = getView();
        if (null == v)
            return;

        if (Utils.isMainThread()) {
            v.invalidate();
        } else {
            v.postInvalidate();
        }
    }

    /**
     * Resolves path under NOTE_FILE_DIR into an absolute path.
     */
    public static String addNoteDir(String path) {
        return new File(NOTE_FILE_DIR + "/" + path).getAbsolutePath();
    }

    public static boolean again(Context context, String timestampString) {

        try {

            // The timestamp string is in seconds; "5" becomes 5000 ms. commonTemplate is set to
            // true only when the VIP validity flips. Returns false on success and true when
            // parsing or the check throws.
            long timestamp = Long.parseLong(timestampString) * 1000L;
            boolean oldVipValid = vipValid;
            vipValid = NoteHelper.Companion.checkVip(context, timestamp);
            commonTemplate = oldVipValid != vipValid;

            return false;

        } catch (Exception e) {
            return true;
        }
    }

    private void showToast(String message, Object arg) throws Exception {
        if (null != getContext())
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    static void writeLoginTime() {

        try {
            Utils.writeToFile(LOGIN_FILE, "" + Utils.currentTime());
        } catch (IOException e) {
        }
    }

    private void drawScreenAsync(Object arg) throws Exception {

        drawScreen(null);
    }

    public static int calculateGridColor(int i) {
        return Utils.calculateContrastingColor(i);
    }

    public static void clearProLog(PanelManager panelManager) {
        try {

            File file = new File(LOGIN_FILE);
            if (file.exists())
                file.delete();
        } catch (Exception e) {
        }
    }

    public static void clearVip() {
        vipUser = false;
        vipChecked = false;
    }

    private void refreshPageAsync(Object arg) throws Exception {
        try {
            refreshView(getCurrentPageIndex(), false);
        } catch (OutOfMemoryError e) {
        }
    }

    // 客户标识
    private static String channelId;

    private static int multiPageCacheMode;

    private static int singlePageCacheMode;

    private static boolean outOfMemory;

    private static NetStorage netSyncManager;

    private static boolean netSyncConnected;
    /**
     * The static default is copied when the instance is created. Later changes to
     * defaultScrollRange do not reach existing instances.
     */
    private int currentScrollRange = defaultScrollRange;

    private int targetScrollRange;

    List<Point> points = new ArrayList<>();

    private OnDoubleClickListener onDoubleClickListener = null;

    private Canvas bufferCanvas = null;

    private int savedPageIndex = -1;

    private Object renderState = new Object();

    /**
     * No initial permits, so an acquire waits until a release.
     */
    private Semaphore loadSemaphore = new Semaphore(0);

    private List<NotePage> pendingPages = new ArrayList<>();

    PageBitmapCache pageCache = new PageBitmapCache(this);

    private float lastOffsetX = 0.0F;

    private float lastOffsetY = 0.0F;

    private OnTouchListener onTouchListener = null;

    boolean pageLoading = false;

    private boolean scrollLocked = false;

    private boolean zoomLocked = false;

    private boolean drawLocked = false;

    /**
     * -1 marks that no first tap of a double tap is pending.
     */
    private float firstTapX = -1.0F;
    private float firstTapY = -1.0F;         // 第一次点击的 Y 坐标

    private int maxPointerCount2 = 0;
    /**
     * The large start value makes the first down count as well apart from any earlier event.
     */
    private long intervalMs = 100000L; // 相邻事件之间的时间间隔

    int currentPageIndex = -1;

    private int previousPageIndex = -1;

    private boolean autoFit2 = true;

    private int visiblePageIndex = 0;

    private boolean cancelScroll2 = false;

    private float doubleTapSlop = 20;
    /** The first tap of a double tap came after a pause (over 300 ms since the event before). */
    private boolean tapAfterPause = false;

	private boolean initialized = false;

    boolean resized = false;

    private boolean shadowEnabled = true;

    Object gestureState = new Object();

    private int scrollState;

    private int cacheMode;

    private int lastMode;

    /**
     * 记录绘制过的页码范围
     */
    class PageRange {
        /**
         * The start begins above and the end below any page index, so the first recorded page
         * replaces both.
         */
        int start = Integer.MAX_VALUE;
        int end = -1;
    }

    public static boolean deleteNoteOnly(String path) {
        File file = new File(path);
        // The note root directory itself is never deleted.
        if (file.getAbsolutePath().equals(new File(NOTE_FILE_DIR).getAbsolutePath())) {
            return false;
        }
        if (!file.exists()) {
            return false;
        }
        try {
            new File(RECYCLED_NOTE_DIR).mkdirs();
            // A note file takes its same-named PDF, that PDF's .ocr file and its resource
            // directory with it. Other files are deleted alone, and directories recursively.
            if (file.isFile()) {
                if (isNoteFile(file)) {
                    FileUtils.deleteFile(file);
                    String fileNameWithoutSuffix = FileUtils.getFileNameWithoutSuffix(path);
                    String parentPath = FileUtils.getParentPath(path);
                    File pdfFile = new File(parentPath + "/" + fileNameWithoutSuffix + ".pdf");
                    FileUtils.deleteFile(pdfFile);
                    FileUtils.deleteFile(new File(pdfFile.getAbsoluteFile() + ".ocr"));
                    String resDir = NoteInfo.getResDir(path);
                    FileUtils.deleteDirectory(new File(resDir));
                } else {
                    file.delete();
                }
            } else {
                FileUtils.deleteDirectory(file);
            }
            // True once no IOException was thrown, whatever the individual deletes returned.
            return true;
        } catch (IOException e) {
            XLog.error("delete: " + path, e);
            return false;
        }
    }

    public static void enableOffice(boolean enabled) {
        PanelManager.officeEnabled = enabled;
    }

    private boolean drawPageRegion(
            PdfRenderer pdfRenderer,
            NotePage notePage,
            TransformMatrix offset,
            int i) {
        this.updateMaxPageHeight(pdfRenderer, notePage, i, offset);
        return false;
    }

    public static void freePages(List<NotePage> pages) {
        // Each page releases its action history before its own resources. The list must be mutable
        // because it is emptied afterwards.
        for (NotePage page : pages) {
            page.actionManager.reset();
            page.releaseInBackground();
        }
        pages.clear();
    }

    private void onActionRecorded(final ActionStack actionStack, Object result)
            throws Exception {

        // 更新actionManager总数
        this.actionChangedListener.onActionChanged(
                this,
                actionStack.getIndex(),
                actionStack.size());
    }

    public static String getCustomer() {
        return PanelManager.channelId;
    }

    public static long getLastSyncTime() {
        // Zero stands for "never synced" when no cloud manager is set.
        return cloudNoteManager == null ? 0 : cloudNoteManager.getLastSyncTime();
    }

    public static NetStorage getNetSyncManager()
    {
        return netSyncManager;
    }

    public static String getNetSyncTempFilePath() {
        return PanelManager.NET_SYNC_TEMP_FILE_PATH;
    }

    public static String getNoteActionRecorderFilePath() {
        return PanelManager.NOTE_ACTION_RECORDER_FILE_PATH;
    }

    public static String getNoteDataInfoFilePath() {
        return PanelManager.NOTE_DATA_INFO_FILE_PATH;
    }

    public static NoteCloudSync getNoteNetManager() {
        return cloudNoteManager;
    }

    public static String getNoteWareInfoFileBackupPath() {
        return PanelManager.NOTE_WARE_INFO_FILE_BACKUP_PATH;
    }

    public static String getNoteWareInfoFilePath() {
        return PanelManager.NOTE_WARE_INFO_FILE_PATH;
    }

    public static String getResPagePath(NoteInfo noteInfo, NotePage notePage) {
        return noteInfo.getResWithDir() + "/"
                + notePage.pageInfo.id + NotePage.fileExtension;
    }

    /**
     * 检查是否有选中的材料
     *
     * @param x
     * @param y
     * @return
     */
    private boolean handleTouchBounds(final float x, final float y) {
        return checkWithinBounds(x, y, null, null);
    }

    private boolean fillClipRect(RectF finalClipRect, int pageWidth,
                                 NotePage notePage, TransformMatrix offset, int i) {
        RectF clipRect = this.getClipRect(notePage, offset);

        if (clipRect != null) {
            // Index 0 gives the top edge and index pageWidth the bottom edge. Together they span
            // the clip from the first page to that one.
            if (i == 0) {
                finalClipRect.left = clipRect.left;
                finalClipRect.top = clipRect.top;
                finalClipRect.right = clipRect.right;
            }

            if (i == pageWidth) {
                finalClipRect.left = clipRect.left;
                finalClipRect.bottom = clipRect.bottom;
                finalClipRect.right = clipRect.right;
            }
        }
        return false;
    }

    public static void handleCloudSyncLogin() {
        for (OnNoteChangedListener onNoteChangedListener : noteChangedListeners) {
            onNoteChangedListener.onCloudSyncLogin();
        }
    }

    public static void handleCloudSyncLogout() {
        for (OnNoteChangedListener onNoteChangedListener : noteChangedListeners) {
            onNoteChangedListener.onCloudSyncLogout();
        }
    }

    public static boolean hasNetSyncUser()
    {
        return netSyncManager != null;
    }

    private boolean checkWithinBounds(Float x, Float y, Float x2, Float y2) {
        return PanelManagerHelper.checkWithinBounds(this, x, y, x2, y2);
    }

    /**
     * 绘制可见范围内的一页，并记录已绘制的页码范围
     */
    private boolean drawVisiblePage(PdfRenderer pdfRenderer, PageRange2 range, Canvas canvas, Paint paint,
                                    float viewHeight, NoteInfo noteInfo, int currentIndex, NotePage notePage,
                                    TransformMatrix offset, int pageIndex) {
        this.updateMaxPageHeight(pdfRenderer, notePage, pageIndex, offset);
        // The drawn range grows to include the neighbours of every drawn page, so drawing page 5
        // alone gives 4 to 6.
        int start = range.firstIndex;
        int prev = pageIndex - 1;
        if (start > prev) {
            range.firstIndex = prev;
        }
        int end = range.lastIndex;
        int next = pageIndex + 1;
        if (end < next) {
            range.lastIndex = next;
        }
        // With autoFit2 the last drawn page becomes the visible one. Without it the index is taken
        // only while it is still unset (negative).
        if (this.visiblePageIndex < 0 && !autoFit2) {
            this.visiblePageIndex = pageIndex;
        } else if (autoFit2) {
            this.visiblePageIndex = pageIndex;
        }
        canvas.save();
        RectF clipRect = this.getClipRect(notePage, offset);
        if (clipRect != null) {
            canvas.drawRect(clipRect, paint);
            canvas.clipRect(clipRect);
            // 屏幕内可见的页数
            int visibleCount = (int) Math.ceil(viewHeight
                    / toScreenWidth(getFixedPageHeight(pdfRenderer, notePage), offset));
            // Three or more visible pages switch to the multi-page cache mode, sized 4 beyond the
            // visible count (4 becomes 8). Otherwise the single-page mode keeps 5 pages.
            if (visibleCount >= 3) {
                cacheMode = multiPageCacheMode;
                visibleCount += 4;
                pageCache.setCacheSize(visibleCount);
            } else {
                cacheMode = singlePageCacheMode;
                pageCache.setCacheSize(5);
            }
        }
        if (notePage.isDocument()) {
            drawPageContent(canvas, offset, pageIndex, false);
            drawPageHighLight(pdfRenderer, canvas, noteInfo, notePage, null, offset);
        } else if (notePage.hasCustomBackground()) {
            drawPageBitmap(notePage, canvas, offset);
            drawPageHighLight(pdfRenderer, canvas, noteInfo, notePage, null, offset);
        } else {
            drawBackgroud(pdfRenderer, noteInfo, canvas, notePage, null, offset, false, true);
        }
        // Pages other than the current one have their bitmap cache brought in line with this
        // offset.
        if (pageIndex != currentIndex) {
            for (PanelGlView.BitmapCache cache : new ArrayList<>(PanelGlView.Companion.getPageBitmaps())) {
                if (cache.getPage() == notePage) cache.getShapeMatrix().copyFrom(offset);
            }
        }
        canvas.restore();
        return false;
    }

    public static boolean inBackup(String file) {
        // Matching is a string prefix test on the absolute path, so relative paths are first
        // resolved against the working directory.
        file = new File(file).getAbsolutePath();
        return file.startsWith(PanelManager.BACKUP_NOTE_DIR);
    }

    public static boolean inNoteDir(String file) {
        file = new File(file).getAbsolutePath();
        return file.startsWith(PanelManager.NOTE_FILE_DIR);
    }

    public static boolean inRecycled(String file) {
        file = new File(file).getAbsolutePath();
        return file.startsWith(PanelManager.RECYCLED_NOTE_DIR);
    }

    public static boolean isCloudSynchronizing()
    {
        return cloudNoteManager.isSyncing();
    }

    /**
     * 是否分页模式
     *
     * @return
     */
    public static boolean isFixedPageMode(NoteInfo noteInfo) {
        // A null note is never treated as fixed-page. Only limited and document notes are.
        if (noteInfo == null) {
            return false;
        }

        if (noteInfo.type == NoteInfo.NoteType.limited || noteInfo.type == NoteInfo.NoteType.document) {
            return true;
        }
        return false;
    }

    public static boolean isInNoteDir(String file) {
        file = new File(file).getAbsolutePath();

        if (file.startsWith(NOTE_FILE_DIR)) {
            return true;
        }

        return false;
    }

    public static boolean isNetSyncConnected(final Context context)
    {
        if (netSyncManager == null) {
            return false;
        }

        if (!Utils.isNetworkConnected(context)) {
            return false;
        }

        netSyncManager.setContext(context);

        // Off the main thread the blocking check is called directly.
        if (!Utils.isMainThread()) {
            if (!netSyncManager.isConnected(context)) {
                return false;
            }

            return true;
        }

        // 主线程中在新线程里检查连接，最多等待1秒
        final Semaphore semaphore = new Semaphore(0);
        netSyncConnected = false;

        Utils.runInNewThread((arg) ->
        {
            netSyncConnected = netSyncManager.isConnected(context);
            semaphore.release();
        });

        try {
            semaphore.tryAcquire(1L, TimeUnit.SECONDS);
        } catch (Exception e) {
            return false;
        }

        return netSyncConnected;
    }

    public static boolean isNoteFile(File file) {
        String name = file.getName();

        return (name.endsWith(".ncc"));
    }

    public static boolean isNotePackage(String file) {
        if (file == null) {
            return false;
        }

        return file.endsWith(".np");
    }

    public static boolean isNotePath(String file) {
        if (file == null) {
            return false;
        }

        return file.endsWith(".ncc");
    }

    public static boolean isStylus(MotionEvent event) {
        // Only the first pointer's tool type is checked.
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
            return true;
        }

        return false;
    }

    public static final boolean isStylusEvent(MotionEvent event) {
        return event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS;
    }

    private boolean isInTapRange(float x, float y) {
        return PanelManagerHelper.handleClickOnLink(this, x, y);
    }

    private void onPageCommit(Object result) throws Exception {
        this.initialize();
    }

    static void notifyCloudSyncEnd(boolean changed)
    {
        dispatchCloudSyncEnd(changed, false);
    }

    private boolean addClipPath(Path path, NotePage notePage,
                                TransformMatrix offset, int i) {
        RectF clipRect = this.getClipRect(notePage, offset);
        if (clipRect != null) {
            path.addRect(clipRect, Path.Direction.CW);
        }

        return false;
    }

    static void dispatchCloudSyncEnd(boolean changed, boolean autoSync)
    {
        cloudNoteManager.syncing.set(false);
        for (OnNoteChangedListener onNoteChangedListener : noteChangedListeners)
        {
            onNoteChangedListener.onCloudSyncEnd(changed, autoSync);
        }
    }

    static void dispatchCloudSyncStart()
    {
        cloudNoteManager.syncing.set(true);
        for (OnNoteChangedListener onNoteChangedListener : noteChangedListeners)
        {
            onNoteChangedListener.onCloudSyncStart();
        }
    }

    private boolean drawPageContent(Canvas canvas, NotePage notePage,
                                    TransformMatrix offset, int currentPageIndex2) {
        this.clipAssistCover(canvas, notePage, offset);
        return false;
    }

    private void registerPanel(PanelManager pel) {
        // A panel is registered at most once.
        if (!instances.contains(pel)) {
            instances.add(pel);
        }
    }

    /****
     * 处理双击事件
     *
     * @param event
     */
    private void handleDoubleTap(MotionEvent event) {

        boolean enableCloudText = this.isSingleVersion() && this.isInRoom();
        boolean isLinkClicked = false;

        // 按下时间过长则不作为双击处理
        if (event.getEventTime() - event.getDownTime() > 350) {
            firstTapX = -1;
            firstTapY = -1;
            handler.cancelPendingClick();
            return;
        }

        float x = event.getX();
        float y = event.getY();

        // 第一次点击，记录位置
        if (firstTapX < 0 || firstTapY < 0) {
            firstTapX = x;
            firstTapY = y;

            // A single-finger tap in pen mode after a gap over 400 ms is scheduled as a single
            // click, which the second tap cancels if it arrives.
            if (intervalMs > 400 && this.isPenModeAndFingerTouch(event) && maxPointerCount2 == 1) {
                handler.scheduleSingleClick(x, y);
            }
            return;
        }

        handler.cancelPendingClick();
        double distance = Utils.pointDistance(firstTapX, firstTapY, x, y);

        if (distance < doubleTapSlop) {

            if (enableCloudText) {
                isLinkClicked = this.isInTapRange(x, y);
            }

            if (enableCloudText && !isLinkClicked) {
                // 笔快速双击同一位置时撤销
                float undoThreshold = Utils.dpiTopixel(context, 4);
                // A stylus double tap within 4 dp and under 400 ms counts as undo. The two quick
                // strokes the taps drew are undone first, then the saved state is restored if
                // present, and the third undo reverts the action the user meant.
                if (tapAfterPause && this.isDoubleClickForUndo() && distance < undoThreshold
                        && intervalMs < 400 && isStylusEvent(event) && this.canUndo()) {
                    // 先撤销双击产生的两笔，再撤销之前的动作
                    ActionStack actionStack = this.getActionHistory("");

                    this.undo(true);
                    this.undo(true);
                    if (actionStack.hasSaved()) {
                        actionStack.restoreSaved();
                    }
                    this.undo(true);

                    firstTapX = -1;
                    firstTapY = -1;
                    return;
                }
            }

            // 点击了链接时，移除双击产生的短笔迹
            if (enableCloudText && isLinkClicked) {
                // A tap on a link leaves up to two short strokes behind. Only the last two
                // materials are checked, and a Pen is removed only when it has fewer than 10
                // points.
                List<Material> materials = this.getMaterials();
                int size = materials.size();
                if (size >= 2) {
                    int index = size - 2;
                    Material p = materials.get(index);
                    Rect rect = new Rect();

                    if (p instanceof Pen) {
                        Pen pen = (Pen) p;
                        if (pen.getPointCount() < 10) {
                            rect.union(pen.rect());
                            materials.remove(index);
                        }
                    }
                    index = materials.size() - 1;
                    p = materials.get(index);

                    if (p instanceof Pen) {
                        Pen pen = (Pen) p;
                        if (pen.getPointCount() < 10) {
                            rect.union(pen.rect());
                            materials.remove(index);
                        }
                    }

                    // When no stroke was removed, a 10 by 10 area in image units around the tap is
                    // redrawn instead, so the link feedback still repaints.
                    if (rect.isEmpty()) {
                        float x2 = toImagePosX(x);
                        float y2 = toImagePosY(y);
                        rect = PanelUtils.buildRect(x2 - 5, y2 - 5, x2 + 5, y2 + 5);
                    }

                    this.reDrawWidthPadding(rect);
                    this.drawScreen();
                }
            }

            if (!isLinkClicked && this.isEnableScale() && this.isEnableDoubleClickZoom() &&
                    !this.isEnableFingerPen() && !isStylusEvent(event)) {
                setDirty2(true);
                if (this.isContinuousFixedPages()) {
                    this.setPageAndDirty(this.currentPageIndex);
                }
                NotePage currentPage = this.getCurrentPage();
                if (currentPage != null) {
                    int currentPageIndex = getCurrentPageIndex();
                    int width = getWidth();
                    int height = getHeight();
                    float fixedPageWidth = getFixedPageWidth(currentPage, currentPageIndex);
                    float fixedPageHeight = getFixedPageHeight(currentPage, currentPageIndex);
                    float viewWidth = width;
                    // Fit-width zoom, for example a 1080 px view over a 720 unit page gives 1.5.
                    float zoom = viewWidth / fixedPageWidth;
                    float viewHeight = height;

                    float sx = this.getScale();
                    float sy = this.getScale();
                    float ox = this.getOffsetX();
                    float oy = this.getOffsetY();
                    this.getScale();
                    this.getOffsetX();
                    this.getOffsetY();
                    float halfWidth = width / 2;
                    float mx = toImagePosX(halfWidth);
                    float halfHeight = height / 2;
                    float my = toImagePosY(halfHeight);

                    float offsetX, offsetY;
                    if (this.isFixedPageMode()) {
                        // Scale within 0.02 of fit-width with an almost zero horizontal offset
                        // means the page is already fit to width, so this double tap switches back
                        // to the page's suit matrix.
                        if (Math.abs(sx - zoom) < 0.02 && Math.abs(ox) < 4) {
                            TransformMatrix materialOffset = this.getSuitFixedPageMatrix(this.getPdfRenderer(), currentPage, currentPageIndex);
                            zoom = materialOffset.scaleX;
                            offsetX = materialOffset.offsetX;
                            offsetY = materialOffset.offsetY;
                        } else {
                            // The vertical offset keeps the image point at the screen centre in
                            // the same place after scaling to the new zoom.
                            float centerOffsetY = my * zoom - halfHeight;

                            // 针对宽高比较大的检查边缘
                            TransformMatrix newMaterialOffset = this.getSuitScaleShapeMatrix(currentPage, zoom);

                            TransformMatrix pageMatrix = new TransformMatrix();
                            pageMatrix.offsetY = centerOffsetY;
                            pageMatrix.scaleY = zoom;
                            pageMatrix.scaleX = zoom;

                            float destY = this.toScreenPosY(fixedPageHeight, pageMatrix);
                            float finalY = this.toScreenPosY(0, pageMatrix);
                            float scaleFinalY = this.toScreenWidth(fixedPageHeight, pageMatrix);

                            TransformMatrix fixedPageOffset = this.getSuitFixedPageMatrix(this.getPdfRenderer(), this.getCurrentPage(), this.getCurrentPageIndex());
                            float destY2 = this.toScreenPosY(0, fixedPageOffset);
                            float finalY2 = this.toScreenPosY(fixedPageHeight, fixedPageOffset);

                            // If the scaled page is shorter than the view, or its edges fall
                            // outside the suit-matrix bounds, the page is centred vertically
                            // instead of keeping the centre point.
                            if (scaleFinalY < viewHeight || finalY > destY2 || destY < finalY2) {
                                offsetY = this.getOffsetYForScreen(pageMatrix, (viewHeight - scaleFinalY) / 2);
                            } else {
                                offsetY = centerOffsetY;
                            }

                            float totalWidth = fixedPageWidth * zoom;
                            // A page narrower than the view keeps the horizontal centre. A wider
                            // one takes the horizontal offset from the shape-fit matrix for that
                            // zoom.
                            if (totalWidth < viewWidth) {
                                offsetX = mx * zoom - halfWidth;
                            } else {
                                offsetX = newMaterialOffset.offsetX;
                            }
                        }
                    } else {
                        // Outside fixed-page mode the double tap resets the scale to 1, centring
                        // on the tapped image point.
                        float tx = toImagePosX(event.getX());
                        offsetY = toImagePosY(event.getY()) * 1 - halfHeight;
                        offsetX = tx * 1 - halfWidth;
                        zoom = 1;
                    }

                    this.moveAnimtion(ox, oy, offsetX, offsetY, sy, zoom, false, 300L, false, new OvershootInterpolator(1f));
                    // Setting this flag after starting the zoom keeps the double-click listener
                    // below from also firing.
                    isLinkClicked = true;
                }
            }

            if (!isLinkClicked) {
                OnDoubleClickListener listener = this.onDoubleClickListener;
                if (listener != null) {
                    listener.onDoubleClick(x, y);
                }
            }
        }

        // Every path that reaches here ends the pair, so the next tap starts a new double tap.
        firstTapX = -1;
        firstTapY = -1;
    }

    /**
     * 选择操作
     *
     * @param what
     * @return
     */
    private boolean handleSelectionAction(int what) {
        // 1 moves the selection up, 2 down, 3 deletes it and 4 copies it. Other codes do nothing,
        // and the result is always false.
        switch (what) {
            case 1:
                selectedUp(true);

                break;
            case 2:
                selectedDown(true);

                break;
            case 3:
                this.selectedDelete(true);

                break;

            case 4:
                this.selectedCopy(true);
                break;
        }

        return false;
    }

    private void handleShapeTouch(MotionEvent event) {
        final int action = event.getActionMasked();

        if (isDrawShapeMode()) {
            // A fresh polygon action begins on each down event, so sides from a previous gesture
            // don't carry over.
            if (polygonAction == null || isDownEvent(action)) {
                polygonAction = new PolygonAction();
            }

            polygonAction.setSides(this.getSubMode());
        }

        // Touches reach the polygon action only in work mode 10.
        if (status == 10) {
            polygonAction.onTouch(this, event);
        }
    }

    public static boolean oom() {
        return outOfMemory;
    }

    private void processNotePath(String path) {
        PanelManagerHelper.processNotePath(this, path);
    }

    private boolean handleEraseTouch(MotionEvent event) {

        final int action = event.getActionMasked();

        // Each down event starts a new erase action, and a missing one is created mid-gesture.
        if (eraseMaterialAction == null || action == MotionEvent.ACTION_DOWN) {
            eraseMaterialAction = new EraseMaterialAction();
        }

        // A gesture held over 300 ms is marked as an ongoing operation until the up event.
        if (event.getEventTime() - event.getDownTime() > 300) {
            this.setOperating(true);
        }

        this.eraseMaterialAction.onTouch(this, event);

        // A transparent background has no cached backdrop, so every move redraws.
        if (this.isTransparentBackground()) {
            this.reDraw();
        }

        // On release the operation ends, the pen cache is cleared and the erase action is dropped,
        // so the next gesture starts clean.
        if (isUpEvent(action)) {
            this.setOperating(false);
            PaintView.doTouch(0.0F, 0.0F, 1, 0);
            this.reDraw();
            PenAction.clearCache();
            eraseMaterialAction = null;
        }

        return false;
    }

    private boolean addClipPathShifted(Path path, NotePage notePage,
                                       TransformMatrix offset, int i) {
        TransformMatrix transformMatrix = new TransformMatrix(offset);

        // Dividing by the scale and multiplying back cancels out, so the clip shifts by a sixth of
        // the view size in screen units. A 1200 px wide view shifts by 200.
        transformMatrix.offsetX -= this.getWidth() / 6.0f
                / transformMatrix.scaleX * transformMatrix.scaleX;
        transformMatrix.offsetY -= this.getHeight() / 6.0f
                / transformMatrix.scaleY * transformMatrix.scaleY;
        RectF clipRect = this.getClipRect(notePage, transformMatrix);
        if (clipRect != null) {
            path.addRect(clipRect, Path.Direction.CW);
        }

        return false;
    }

    private void selectPage(int index) {
        this.loadPdfPage(index, true);
    }

    private void loadNoteAsync(String file) {
        final File realFile = new File(file);
        // Nothing happens for a file that doesn't exist.
        if (!realFile.exists()) {
            return;
        }

        Utils.runInNewThread(3000, (arg) -> this.clearNotePdfCache(file, realFile, arg));
    }

	// erase sizes used for the virtual touch devices
	private static float[][] virtualTouchEraseSizes;

	// erase sizes used for all other touch devices
	private static float[][] eraseStdSizes;

	private Canvas boardCanvas;

	private float initialScale;

	private boolean actionEventValid = false;

	private boolean movingImage = false;

	private int loadingPageIndex = -1;

	private boolean bitmapReady = false;

	private boolean paused = false;

	private boolean isDisabled = false;

	private int canvasHeight = 0;

	private boolean surfaceDirty = false;

	private boolean fingerDrawStarted = false;

	private int eraseHeight = 0;

	private boolean penInitialized = false;

	private SizePenInfo sizePenInfo = new SizePenInfo();

	private int maxPointerCount = 0;

	TransformMatrix savedShapeMatrix = new TransformMatrix();

	private boolean allowUserEvent = true;

	private boolean onceDrawShape = true;

	private boolean useHighLight = true;

	Object touchHelper = new Object();

	private float adjustScale;

    private TransformMatrix backgroundMatrixHolder = new TransformMatrix();

	private ValueAnimator scaleAnimator;

	private int animationState;

	private int proLevel;

	/**
	 * A new EraseAction is made on every down so that strokes do not share state. The action
	 * always returns false.
	 */
	private boolean handleEraseTouch2(MotionEvent event) {
		final int INT_ACTION = event.getActionMasked();

		if (eraseAction == null || isDownEvent(INT_ACTION)) {
			eraseAction = new EraseAction();
		}

		Action.onTouch(eraseAction, this, event);

		this.boardOffsetX = event.getX();
		this.boardOffsetY = event.getY();

		if (isUpEvent(INT_ACTION)) {
			PenAction.clearCache();

			// Removing the pending message first keeps only one message 3 queued, sent 120 ms
			// after the last up.
			handler.removeMessages(3);
			handler.sendEmptyMessageDelayed(3, 120);
		}

		return false;
	}

	// Remembers the page whose visible height on screen is the largest
	private void updateMaxPageHeight(PdfRenderer renderer, NotePage currentPage, int pageIndex, TransformMatrix shapeMatrix) {
		float pageHeight = getFixedPageHeight(renderer, currentPage, pageIndex);

		// Both edges are clamped to the view, so value ranges from 0 to getHeight(). Example: top
		// -100 becomes 0 and bottom 900 in an 800 px view becomes 800, giving a visible height of
		// 800.
		float top = toScreenPosY(0, shapeMatrix);
		if (top < 0) {
			top = 0;
		}

		float bottom = toScreenPosY(pageHeight, shapeMatrix);
		if (bottom > getHeight()) {
			bottom = getHeight();
		}

		backgroundMatrixHolder.copyFrom(shapeMatrix);
		float value = bottom - top;
		// adjustScale holds the largest visible height seen so far across calls. Because the test
		// is strictly greater, the first page wins a tie.
		if (value > adjustScale) {
			pendingPageIndex = pageIndex;
			backgroundMatrixHolder.copyFrom(shapeMatrix);
			adjustScale = value;
		}
	}

	// 没笔时按手掌处理
	private void detectPalmTouch(MotionEvent event) {
		if (isElePen(event)) {
			return;
		}

		int actionType = event.getActionMasked();

		int eventCount = event.getPointerCount();
		boardOffsetX = event.getX();
		boardOffsetY = event.getY();

		float pressure = event.getSize(event.getActionIndex());

		float[][] eraseSizeDefs = virtualTouchEraseSizes;

		InputDevice device = event.getDevice();

		String deviceName = "";
		if (device != null) {
			deviceName = event.getDevice().getName();
		}

		float maxDistance = 0F;

		// These devices report a size of zero, so the size thresholds below can only match through
		// a non-positive threshold. The finger-cluster test is left as the main palm check.
		if ("fts_ts2".equals(deviceName) || "sec_touchscreen".equals(deviceName)) {
			pressure = 0F;
		}

		// Any device not named here uses eraseStdSizes. The elan and null-device tables below are
		// assigned afterwards and override this, so the order matters.
		if (!"NS virtual touch".equals(deviceName)
				&& !"base virtual touch".equals(deviceName)
				&& !"Vitual input for uart".equals(deviceName)
				&& !"elan-touchscreen".equals(deviceName)) {
			eraseSizeDefs = eraseStdSizes;
		}

		if ("elan-touchscreen".equals(deviceName)) {
			eraseSizeDefs = new float[][]{
					{2.016f, 140f, 210f}, {0.807f, 75f, 112f}};
		}
		// With thresholds above 200, the size test does not match for ordinary size values on
		// devices with no InputDevice.
		if (device == null) {
			eraseSizeDefs = new float[][]{
					{200.016f, 140f, 210f}, {200.807f, 75f, 112f}};
		}

		// The halving happens before the comparison, so on these devices the contact size must be
		// twice the table threshold.
		if (isKjdInputDevice(event)) {
			pressure /= 2;
		}

		// Each row is {size threshold, erase width, erase height}. Rows are tried in order and the
		// first threshold exceeded wins, so larger thresholds belong first.
		for (int i = 0; i < eraseSizeDefs.length; i++) {
			if (pressure > eraseSizeDefs[i][0]) {
				handler.removeMessages(1);
				handler.removeMessages(2);

				// Only down and pointer-down switch status. On a move, status keeps its value but
				// the erase size is still updated.
				if (isDownEvent(actionType)) {
					setStatus(2, true);
				} else if (actionType == MotionEvent.ACTION_POINTER_DOWN) {
					setStatus(2);
				}

				EraseAction.width = (int) eraseSizeDefs[i][1];
				EraseAction.height = (int) eraseSizeDefs[i][2];

				eraseWidth = EraseAction.width;
				eraseHeight = EraseAction.height;
				eraseFlag = true;

				break;
			}
		}

		// several close fingers touching at almost the same time are taken as a palm
		if (getStatus() != 2 && eventCount > 2 && event.getEventTime() - event.getDownTime() < 80) {
			float minDistance = 100F;
			float y = 10F;
			if (isBadTouch()) {
				if (eventCount == 3) {
					y = 30F;
				} else if (eventCount >= 4) {
					y = 35F;
				}
			}

			for (int i = 0; i < eventCount; ++i) {
				for (int j = 0; j < eventCount; ++j) {
					if (i == j)
						continue;

					float dist = (float) Math.hypot(event.getX(i) - event.getX(j), event.getY(i) - event.getY(j));

					if (dist > maxDistance) {
						maxDistance = dist;
					} else if (dist < minDistance) {
						minDistance = dist;
					}
				}
			}

			// Example: at zoomLevel 2 on an ordinary screen, the closest pair must be under 20 px
			// apart and the farthest pair under 120 px.
			if (minDistance < y * zoomLevel && maxDistance < 60 * zoomLevel) {
				handler.removeMessages(1);
				handler.removeMessages(2);

				// A finger cluster always takes the erase size from the last row of the table.
				EraseAction.width = (int) eraseSizeDefs[eraseSizeDefs.length - 1][1];
				EraseAction.height = (int) eraseSizeDefs[eraseSizeDefs.length - 1][2];

				if (isDownEvent(actionType)) {
					setStatus(2, true);
				} else if (actionType == MotionEvent.ACTION_POINTER_DOWN) {
					setStatus(2);
				}

				eraseWidth = EraseAction.width;
				eraseHeight = EraseAction.height;
				eraseFlag = true;
			}
		}
	}

	private boolean drawPageShifted(NotePage currentPage, TransformMatrix matrix, int canvasZ) {
		TransformMatrix temp = new TransformMatrix(matrix);

		// Dividing and then multiplying by the scale cancels out, so the shift is always one sixth
		// of the view size in screen units. For a 1200x900 view the matrix moves by 200 and 150.
		temp.offsetX -= this.getWidth() / 6.0F / temp.scaleX * temp.scaleX;
		temp.offsetY -= this.getHeight() / 6.0F / temp.scaleY * temp.scaleY;
		clipAssistCover(boardCanvas, currentPage, temp);
		return false;
	}

	private boolean isKjdInputDevice(MotionEvent event) {
		InputDevice device = event.getDevice();
		if (device == null) {
			return false;
		} else {
			String name = device.getName().toLowerCase();
			return name.contains("kjd");
		}
	}

	/**
	 * replaceFirst treats the directory as a regular expression, and only the first match is
	 * removed.
	 */
	public static String removeNoteDir(String path) {
		String parentDirName = FileUtils.removeLastSeparator(NOTE_FILE_DIR);
		path = path.replaceFirst(parentDirName, "");
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		return path;
	}

	public static void setCustomer(String customer) {
		channelId = customer;
	}

	public static void setEraseLineColor(int color) {
		EraseMaterial.setPaintColor(color);
	}

	public static void setEraseStdSizes(float[][] eraseStdSizes) {
		PanelManager.eraseStdSizes = eraseStdSizes;
	}

	/**
	 * Listeners are told about login or logout before the field changes. A null value means
	 * logout.
	 */
	public static void setNetSyncManager(NetStorage net, Context context) {
		if (null == net) {
			handleCloudSyncLogout();
		} else {
			handleCloudSyncLogin();
		}

		netSyncManager = net;
		if (netSyncManager != null) {
			netSyncManager.setContext(context);
		}
	}

	public static void setOnCopyListener(OnCopyListener listener) {
		copyListener = listener;
	}

	public static void setOnLinkListener(OnLinkListener listener) {
		linkListener = listener;
	}

	public static void setSelectorLineColor(int selectorLineColor) {
		Selector.setStrokePaintColor(selectorLineColor);
	}

	public static void setSelectorRectColor(int selectorRectColor) {
		Selector.setSelectPaintColor(selectorRectColor);
	}

	/**
	 * Returns true when the event was used for panning or scaling, and false so that other touch
	 * handling can run.
	 */
	private boolean handleMoveTouch(MotionEvent event) {
		if (hasPointUp()) {
			return false;
		}

		if (isSpecialPen()) {
			return false;
		}

		if (isElePen(event) && !isElePenMove()) {
			return false;
		}

		if (!isEnableMoveAndScale()) {
			return false;
		}

		if (status == 2 || status == 7) {
			return false;
		}

		int actionType = event.getActionMasked();
		if (actionType == MotionEvent.ACTION_DOWN) {
			return false;
		}
		int inputPointerCount = event.getPointerCount();
		if (mode != MODE_MOVE) {
			for (int i = 0; i < inputPointerCount; i++) {
				if (event.getToolType(i) == MotionEvent.TOOL_TYPE_STYLUS) {
					return false;
				}
			}
		}

		long duration = event.getEventTime() - event.getDownTime();

		// When there is no down event, 30 is used as the distance, which is compared with the 40
		// dp corner size below.
		double distance = 30;
		if (lastDownEvent != null) {
			distance = Utils.pointDistance(lastDownEvent.getX(), lastDownEvent.getY(), event.getX(),
					event.getY());
		}

		long corner = Utils.dpiTopixel(context, 40);

		boolean planeMovement;
		// Early in a gesture, a pan starts only if the touch has lasted over 60 ms, uses at most
		// two pointers, has moved past 40 dp and did not start in a corner. Otherwise the offsets
		// are only tracked and the event is passed on.
		if (duration < FILTER_TOUCH_EVENT_TIME) {
			planeMovement = !isEnableFingerPen() && duration > 60 && inputPointerCount <= 2 && distance > corner
					&& !isCorner(event.getX(), event.getY());

			if (!planeMovement) {
				boardOffsetX = event.getX();
				boardOffsetY = event.getY();
				return false;
			}
		} else {
			planeMovement = !isEnableFingerPen();
		}

		if (isDownEvent(actionType)) {
			maxPointerCount = 0;
		}

		if (inputPointerCount > maxPointerCount) {
			maxPointerCount = inputPointerCount;
		}

		// Several fingers that have barely moved early in the gesture are left to the scale
		// handling.
		if (!isEnableFingerPen() && isEnableScale() && inputPointerCount > 1 && duration < 600 && distance < corner) {
			return false;
		}

		if (!isOperating()
				&& (status == 5 || status == 4
						|| actionType == MotionEvent.ACTION_POINTER_DOWN && status == 3
						|| status == 6 && (selectAction == null || !selectAction.isChanged()))
				&& (inputPointerCount >= 2 || getMode() == MODE_MOVE || status == 4
						|| planeMovement && status == 5)) {

			if (PaintView.isPad() && inputPointerCount > 2) {
				if (status == 4) {
					return true;
				}

				if (duration < 600 && distance > corner) {
					return false;
				}
			}

			if (status == 6 && selector != null) {
				handleSelecteRelease(null);
			}

			if (status == 7) {
				EraseMaterialAction action = eraseMaterialAction;
				if (action != null) {
					removeMaterial(action.getEraser());
				}
			}

			if (status != 1 && status != 0) {
				boolean drawBackground;
				if (getStatus() != 4) {
					renderBoard();

					if (isSupportMultiFingerMoveImage() && inputPointerCount == 2) {
						setDrawSelector(false);

						if (checkWithinBounds(event.getX(0), event.getY(0), event.getX(1), event.getY(1))) {
							event.setSource(0xffffffff);
							movingImage = true;
							setDrawSelector(false);
							onTouch(event);
							return true;
						}
					}

					// A copy is stored because the framework recycles the MotionEvent passed to
					// onTouch.
					setFingerMotion(true, MotionEvent.obtain(event));
					drawBackground = true;
				} else {
					drawBackground = false;
				}

				if (status == 3) {
					return false;
				}

				setStatus(4);

				isDownEvent(actionType);

				// only the first pointer moves the page
				for (int i = 0; i < inputPointerCount; i++) {
					// Only pointer id 0 moves the board, unless it is the only pointer.
					if (event.getPointerId(i) != 0 && inputPointerCount != 1) {
						continue;
					}

					final float newX = event.getX(i);
					final float newY = event.getY(i);

					float preX = newX - boardOffsetX;
					float preY = newY - boardOffsetY;

					boardOffsetX = newX;
					boardOffsetY = newY;

					if (event.getPointerId(i) == 0
							&& (duration > FILTER_TOUCH_EVENT_TIME || planeMovement || isEnableFingerPen())) {
						if (!canFling) {
							// small horizontal shakes are ignored until the move is clearly horizontal
							float dx = Math.abs(newX - lastDownEvent.getX());
							float dy = newY - lastDownEvent.getY();

							float accit = lastScale;
							float absDy = Math.abs(dy);
							// Example: with lastScale 10, dx 5 and dy 30, 30 / 2 > 5 gives limit
							// 23, and since 30 > 23, accit becomes 33. dx is under 33 and not over
							// 5, so preX is zeroed and only the vertical move is applied.
							if (absDy / 2.0F > Math.abs(dx)) {
								float scale = lastScale;
								float limit = 2.3F * scale;
								accit = absDy > limit ? scale + limit : limit;
							} else if (absDy < lastScale && absDy / 3.5F > Math.abs(dx)) {
								accit = lastScale * 1.5F;
							}

							// canFling stays true for the rest of the gesture, so once a move
							// counts as horizontal this filter is skipped.
							if (dx < accit) {
								if (dx > 5 && dx / 2.0F > Math.abs(dy)) {
									canFling = true;
								} else {
									preX = 0;
								}
							} else {
								canFling = true;
							}
						}

						if (event.getToolType(event.getActionIndex()) != MotionEvent.TOOL_TYPE_FINGER) {
							return false;
						}

						offsetRelative(-preX, -preY);
					}

					PaintView.doTouch(0, 0, 1, 0);

					if (isUpEvent(actionType)) {
						if (isSlowDraw()) {
							setBusy(true);
						}

						if (inNetPaint) {
							redrawArea(null, true);
						}

						stopReDrawBitmap();

						setBusy(false);

						handleEventListener(10, null, getShapeMatrix());

						// The scale change is reported only after a multi-finger gesture that
						// actually changed the scale from savedShapeMatrix.
						if (maxPointerCount > 1 &&
								(duration > FILTER_TOUCH_EVENT_TIME || isEnableFingerPen()) &&
								!Utils.isFloatEqual(savedShapeMatrix.scaleX, getScale())) {
							handleOnScaleChanged();
						}

						return true;
					}

					// Moves of 1 px or less do not trigger a redraw unless the background must be
					// drawn.
					if (drawBackground || Math.hypot(preX, preY) > 1 || actionType == MotionEvent.ACTION_DOWN) {
						postReDraw(actionType != MotionEvent.ACTION_UP);
					}

					if (!isEnableScale() && isUpEvent(actionType)
							&& !Utils.isFloatEqual(savedShapeMatrix.scaleX, getScale())) {
						handleOnScaleChanged();
					}

					return true;
				}
			}

			return true;
		}

		if (getStatus() == 4 && isUpEvent(actionType)) {
			handleEventListener(10, null, getShapeMatrix());
		}

		return false;
	}

	private void onDelayedRedraw(Object token) throws Exception {
		refreshPageCache();
	}

	/**
	 * Counts only the FunPen points whose material intersects the visible canvas rectangle,
	 * iterating over a copy of the material list.
	 */
	private int countFunPenPoints() {
		List<Material> materials = new ArrayList<Material>(this.getMaterials());
		int count = 0;
		Rect rect = rectToImagePos(new Rect(0, 0, canvasWidth, canvasHeight));

		for (Material material : materials) {
			if (material.intersect(rect) && material instanceof FunPen) {
				count += ((FunPen) material).getPointCount();
			}
		}
		return count;
	}

	/**
	 * Runs once per instance. Later calls return at once.
	 */
	private void initialize() {
		if (initialized) {
			return;
		}

		initialized = true;

		// Looper.prepare throws if the thread already has a looper, so it is called only when none
		// exists.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		if (!OpenCVLoader.initDebug()) {
			Log.d("paint", "library not found. Manager for initialization");
		} else {
			Log.d("paint", "library found inside package. Using it!");
		}

		XLog.dbg("cusetomer: " + channelId);

		UMConfigure.init(context.getApplicationContext(),
				"YOUR_UMENG_APP_KEY",
				channelId,
				UMConfigure.DEVICE_TYPE_PHONE,
				"");

		MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

		if (!isSingleVersion()) {
			FunPenAction.startRedrawThread(this);
		}

		resetIdleTimer();

		if (PaintView.isAccelerate()) {
			boolean is4k = PaintView.is4k;
		}

		// An unparsable color throws and is ignored, which leaves the pen tint unchanged.
		try {
			int color = Color.parseColor(Utils.getSystemProperty("cover_layout_color", "#00000000"));
			boolean coverCoverLayer = Utils.getSystemProperty("cover_layout_enable", "false").equals("true");
			XLog.dbg("cover: %x " + coverCoverLayer, color);
			PenAction.setTint(coverCoverLayer, color);
		} catch (Exception ex) {
			// ignore
		}

		// These defaults apply unless the system properties hold parsable floats. A bad value
		// keeps the default.
		float factor = 1.5f;
		float offset = 3.0f;
		float yStart = 0.25f;
		if (PaintView.isAccelerate()) {
			factor = 2.0f;
			offset = 5.0f;
			yStart = 0.1f;
		}

		try {
			factor = Float.parseFloat(Utils.getSystemProperty("persist.note.pressure.factor", "" + factor));
		} catch (Exception ex) {
			// ignore
		}

		try {
			yStart = Float.parseFloat(Utils.getSystemProperty("persist.note.pressure.ystart", "" + yStart));
		} catch (Exception ex) {
			// ignore
		}

		try {
			offset = Float.parseFloat(Utils.getSystemProperty("persist.note.pressure.offset", "" + offset));
		} catch (Exception ex) {
			// ignore
		}

		setPressureFactor(factor);
		setPressureOffset(offset);
		setPressureYstart(yStart);

		// An existing directory is fine. The result is not checked.
		new File(PDF_DOC_DIR).mkdirs();
	}

	private boolean handleDrawTouch(MotionEvent event) {
		int actionType = event.getActionMasked();
		if (isDownEvent(actionType)) {
			downX = event.getX();
			downY = event.getY();
		}

		// The flag is cleared after updating, so the surface is rebuilt once per change.
		if (surfaceDirty) {
			updateSurface();
			surfaceDirty = false;
		}

		// a long enough finger move while finger pen is enabled starts an operation
		if (!fingerDrawStarted && isMoveEvent(actionType) && mode == MODE_PAINT && isEnableFingerPen()) {
			// The move needs over 200 ms with a single pointer. The 14 dp or 120 ms test is
			// therefore only met along with that longer time.
			float dx = event.getX() - downX;
			float dy = event.getY() - downY;
			float duration = event.getEventTime() - event.getDownTime();
			if ((Math.abs(Math.sqrt(dx * dx + dy * dy)) > Utils.dpiTopixel(context, 14) || duration > 120F)
					&& duration > 200F && event.getPointerCount() <= 1) {
				setStatus(0);
				setOperating(true);
				downX = event.getX();
				downY = event.getY();
			}
		}

		if (isDownEvent(actionType)) {
			PaintView.doTouch(0, 0, actionType, 0);
		} else {
			for (int i = 0; i < event.getHistorySize(); i++) {
				float historicalX = event.getHistoricalX(i);
				float historicalY = event.getHistoricalY(i);
				if (Utils.pointDistance(historicalX, historicalY, boardOffsetX, boardOffsetY) > -1.0) {
					MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_MOVE, historicalX, historicalY, 0);
					boardOffsetX = historicalX;
					boardOffsetY = historicalY;
				}
			}
		}

		float x = event.getX();
		float y = event.getY();
		if (Utils.pointDistance(x, y, boardOffsetX, boardOffsetY) > -1.0 || isDownEvent(actionType)
				|| actionType == MotionEvent.ACTION_POINTER_DOWN
				|| actionType == MotionEvent.ACTION_POINTER_UP || isUpEvent(actionType)) {
			selectPenAction().onTouch(this, event);
			boardOffsetX = x;
			boardOffsetY = y;
		}

		handleTouch3(event);
		return false;
	}

	private void runInBackground(int canvasZ) {
		Utils.runInNewThread(2, obj -> loadPdfPages(canvasZ, obj));
	}

	public static boolean updateNoteInfo2(NoteInfo info, String notePath) {
		return NoteFileUtils.updateNoteInfo(info, notePath, null);
	}

	static public void updatePdfOcrResult(InferManager im, Context context, File file,
			int pageIndex, PdfOcrModel pdfOcrModel) {
		PdfOcrIndexer.indexPdfPages(im, context, file, pageIndex, pdfOcrModel);
	}

	/**
	 * Every listener gets the same current page and index.
	 */
	private void notifyPageInfoChanged() {
		for (OnNoteChangedListener listener : noteChangedListeners) {
			listener.onNotePageInfoChanged(this, getCurrentPage(), getCurrentPageIndex());
		}
	}

    Object pageDrawHelper = new Object();
    TransformMatrix pageCalcMatrix = new TransformMatrix();
    private PenAction funPenAction2 = new FunPenAction(null);

    public interface ContinuousPageRunner {
        boolean run(NotePage targetPage, TransformMatrix targetMatrix, int offset);
    }

    /**
     * Preloads the page just past the range, in the direction of travel.
     */
    private void loadPageInBackground(final PageRange2 range, final boolean forward){
        int pageCount = pageCount();
        final NotePage page;
        if(forward && range.lastIndex < pageCount) page = getPage(range.lastIndex);
        else if(!forward && range.firstIndex >=0) page = getPage(range.firstIndex);
        else page = null;

        if(page != null) {
            // The note info and renderer are read on the calling thread and handed to the IO task.
            // Without note info, nothing is preloaded.
            final NoteInfo noteInfo = getNoteInfo();
            if(noteInfo == null) return;
            final String pdfPath = noteInfo.getPdfPath();
            final PdfRenderer pdfRenderer = getPdfRenderer();
            Utils.runInIOThread(0, (arg)-> preloadAdjacentPage(page, pdfPath, pdfRenderer, forward, arg));
        }
    }

    private void redrawArea(Rect rect, boolean clearFirst){
        drawRectArea(rect, clearFirst, true);
    }

    private void notifyPageChangedDefault() {
        notifyPageChanged2(false);
    }

    private void onSelectCleared(Object arg) throws Exception {
        handleSelecteRelease(null);
    }

    private void refreshPageCache() {
        getCurrentPageIndex();
        // getNoteInfo() must be non-null here.
        renderHelper.getPageBitmap(getPdfRenderer(), getNoteInfo().getPdfPath(), getCurrentPage());
    }

    private void drawRectArea(Rect rect, boolean c, boolean rectValid){
        System.currentTimeMillis();
        if(status != 0 && status != 2) {
            invalidateView(rect);
        } else {
            invalidateView(rect);
        }
    }

    /**
     * Page listeners run first with the reset flag, then every note listener gets the current page
     * and index. Both lists are iterated directly, so they must be non-null.
     */
    private void notifyPageChanged2(boolean reset) {
        for (OnNotePageChanged changed : notePageListeners) {
            changed.onChanged(reset);
        }
        for (OnNoteChangedListener listener : noteChangedListeners) {
            listener.onNotePageInfoChanged(this, getCurrentPage(), getCurrentPageIndex());
        }
    }

    /**
     * Nothing is removed first, so each call posts another message 4, due 500 ms later.
     */
    void scheduleBackgroundRedraw(){
        handler.sendEmptyMessageDelayed(4, 500L);
    }

    private Bitmap backBitmap, screenBitmap;
    private boolean encircled = false, touchLocked = false;
    private int lastPointerId = -1;
    private boolean noVisiblePage = false;
    boolean contentDirty = false;
    private boolean animationStopped = false;
    int defaultPageLimit = 50;

    class PageRange2 {
        int firstIndex;
        int lastIndex;

        PageRange2() {
            // The range starts empty. Any real index lowers firstIndex or raises lastIndex.
            firstIndex = Integer.MAX_VALUE;
            lastIndex = -1;
        }
    }

    private boolean dispatchTouchEvent(MotionEvent event) {
        int eventAction = event.getActionMasked();
        event.getPointerCount();
        // Multi-touch raises defaultPageLimit from 50 to 550. Nothing in this method lowers it
        // again.
        if(event.getPointerCount() > 1) {
            defaultPageLimit = 550;
        }
        if(isDownEvent(eventAction)){
            PaintView.doTouch(0.0F, 0.0F, eventAction, 0);
        }
        if(!isDownEvent(eventAction) && !isUpEvent(eventAction) && eventAction != MotionEvent.ACTION_POINTER_DOWN && eventAction != MotionEvent.ACTION_POINTER_UP){
            float deltaX = event.getX() - boardOffsetX;
            float deltaY = event.getY() - boardOffsetY;
            Math.sqrt(deltaX*deltaX+deltaY*deltaY);
            for(int i=0; i< event.getHistorySize();i++){
                float newX = event.getHistoricalX(i);
                float newY = event.getHistoricalY(i);
                if(Utils.pointDistance(newX, newY, boardOffsetX, boardOffsetY) > -1.0){
                    boardOffsetX = newX;
                    boardOffsetY = newY;
                }
            }
            selectPenAction().onTouch(this, event);
        } else {
            selectPenAction().onTouch(this, event);
        }
        // The current position is stored only after the pen action has handled the event. During
        // onTouch, boardOffsetX/Y still hold the earlier point.
        boardOffsetY = event.getY();
        boardOffsetX = event.getX();
        handleTouch3(event);
        // netManager is dereferenced here and in handleTouchDown2, so it must be set before touch
        // events arrive. On an up event, a pending delayed screen area is redrawn.
        if(!hasNetPens() && netManager != null) {
            Rect c = netManager.getDelayUpdateScreenRect();
            if(!c.isEmpty() && isUpEvent(eventAction)){
                PaintView.doTouch(0.0F, 0.0F, MotionEvent.ACTION_UP, 0);
                drawScreen(c, true);
            }
        }
        // Always returns false.
        return false;
    }

    // Animation frame: moves (and optionally scales) the page until it has reached its target or left the view.
    private void onPageAnimationUpdate(boolean checkContinuous, ValueAnimator animator, NotePage page, float startX,
            float deltaX, float startY, float deltaY, boolean withScale, float startScale, float deltaScale,
            ValueAnimator updatedAnimator) {
        // In continuous mode the animation stops as soon as no page is visible: noVisiblePage is
        // set first and cleared only if the runner is called for at least one page.
        if (isContinuousFixedPages() && checkContinuous) {
            noVisiblePage = true;
            iterateContinuousPages(getCurrentPageIndex(), true, true, false, new ContinuousPageRunner() {
                @Override
                public boolean run(NotePage visiblePage, TransformMatrix matrix, int index) {
                    PanelManager.this.noVisiblePage = false;
                    return true;
                }
            });
            if (noVisiblePage) {
                animationStopped = true;
            }
        }
        // animationStopped is not cleared here, so once set, every later frame takes this stop
        // path.
        if (animationStopped) {
            animator.cancel();
            getAdjustPage();
            endMove();
            // A finger still on the screen keeps the move state, so the touch code can finish the
            // gesture.
            if (!isTouching()) {
                moving = Boolean.FALSE;
            }
            reDrawBackground();
            reDraw();
            return;
        }
        beginMove();
        moving = Boolean.TRUE;
        // Offsets are interpolated linearly: startX 100, deltaX -200 and a fraction of 0.25 give
        // an x offset of 50. Scale is interpolated the same way.
        float floatValue = (Float) updatedAnimator.getAnimatedValue();
        // If the user has switched pages during the animation, frames no longer move or redraw the
        // new page (except in continuous mode).
        if (getCurrentPage() == page || isContinuousFixedPages()) {
            offset(deltaX * floatValue + startX, deltaY * floatValue + startY);
            if (withScale) {
                scale(startScale + floatValue * deltaScale, true);
            }
        }
        Utils.currentTime();
        if (getCurrentPage() == page || isContinuousFixedPages()) {
            reDraw();
        }
    }
    Boolean moveImmediately = false;
    private Boolean moveLoaded = false;

    private void drawContent(boolean imageReady, boolean forceRedraw, Rect dirtyRect) {
        if(isBitmapScreen()) {
            drawScreen();
            return;
        }
        if (isInOfficeMode()) {
            synchronized (getCanvas()) {
                getCanvas().drawColor(0, PorterDuff.Mode.CLEAR);
                officeMaterial.draw(getCanvas(), getShapeMatrix());
                drawScreen();
            }
            return;
        }
        System.currentTimeMillis();
        // A selection that no longer exists is released before drawing.
        if (!isSelected()) handleSelecteRelease(null);

        // dirtyRect is in image coordinates. useRect is the same area in screen coordinates and is
        // used for canvas clipping.
        boolean hasDirtyRect = dirtyRect != null;
        Rect hitRect = new Rect();
        Rect useRect = new Rect();
        if (hasDirtyRect) {
            hitRect = new Rect();
            hitRect.set(dirtyRect);
            useRect = new Rect(hitRect);
            rectToScreenPos(useRect);
        }

        synchronized (tempCanvas) {
            // A snapshot of the materials and the shape matrix, so changes made during drawing
            // don't affect this pass.
            List<Material> materials = new ArrayList<>(getMaterials());
            TransformMatrix usePage = new TransformMatrix(getShapeMatrix());
            final Canvas canvas2 = getCanvas();
            backgroundPaint.getColor();

            // moving is unboxed here, and moveImmediately and moveLoaded below, so all three must
            // be set before any draw.
            if (!bitmapDeferred && !forceRedraw && moving) {
                handler.removeMessages(10);
                if (isMoveLoadPart()) {
                    // bitmapBusy allows one realtime rebuild at a time. The rebuild starts at once
                    // when moveImmediately is set, otherwise after 20 ms.
                    if(isMoveRealtime() && !bitmapBusy) {
                        bitmapBusy = true;
                        busyCounter.incrementAndGet();
                        Utils.runInNewThread(moveImmediately.booleanValue() ? 0 : 20, (args) -> rebuildScreen(args));
                    }
                } else if(moveBitmap == null && !moveLoaded) {
                    Utils.runInNewThread((arg) -> buildSuitBitmap(arg));
                }

                if (moving) {
                    // While moving, the cached page bitmap is drawn transformed to the current shape matrix.
                    currentMatrix.copyFrom(getShapeMatrix());
                    float scaleX = currentMatrix.scaleX;
                    float scaleY = currentMatrix.scaleY;
                    screenMatrix.reset();
                    drawMatrix.reset();
                    try {
                        Canvas canvas = getCanvas();
                        if (canvas != null && moveBitmap != null) {
                            canvas.save();
                            clipCanvas(canvas);
                            canvas.setDrawFilter(drawFilter);
                            // First matrix: maps moveBitmap pixels to image coordinates. With
                            // rect.left 200 and scale 0.5, the translate is 100 and the scale is
                            // 2, so pixel 0 maps to 200 and pixel 10 maps to 220.
                            screenMatrix.reset();
                            screenMatrix.setTranslate(moveShape.rect.left*moveShape.scale, moveShape.rect.top*moveShape.scale);
                            screenMatrix.postScale(1/moveShape.scale, 1/moveShape.scale);

                            drawMatrix.set(screenMatrix);
                            screenMatrix.reset();
                            // Second matrix: image to screen, x*scaleX - offsetX. With scaleX 1.5
                            // and offsetX 100, image x 220 lands at 230.
                            screenMatrix.setTranslate(-currentMatrix.offsetX, -currentMatrix.offsetY);
                            screenMatrix.preScale(scaleX, scaleY);
                            drawMatrix.postConcat(screenMatrix);

                            canvas.drawBitmap(moveBitmap, drawMatrix, bitmapPaint);
                            canvas.restore();
                        }
                    }finally {
                        // The view is invalidated even when no bitmap was drawn. The early return
                        // skips the full material pass and the selector.
                        invalidateView(null);
                    }
                    return;
                }
            } else {
                boolean clipped = false;
                if (hasDirtyRect) {
                    canvas2.save();
                    canvas2.clipRect(useRect);
                    clipped = true;
                }
                canvas2.drawColor(0, PorterDuff.Mode.CLEAR);
                Rect fitRect = new Rect();
                // fitRect is the image-space area used to skip materials outside it. With no dirty
                // rect, it is the whole canvas converted to image coordinates.
                if (dirtyRect == null) {
                    fitRect.set(0, 0, canvas2.getWidth(), canvas2.getHeight());
                    rectToImagePos(fitRect);
                } else {
                    fitRect.set(dirtyRect);
                }

                if (isContinuousFixedPages()) {
                    getPdfRenderer();
                    final int posIndex = getCurrentPageIndex();
                    iterateContinuousPages(getCurrentPageIndex(), true, true, true, (page, shapeMatrix, index) -> drawPageMaterials(posIndex, canvas2, page, shapeMatrix, index));
                } else {
                    if (isFixedPageMode()) {
                        RectF boundsRect = this.getClipRect(getCurrentPage(), usePage);
                        if(boundsRect != null) {
                            // save() is called only if the canvas isn't already saved, so the
                            // single restore below balances it.
                            if (!clipped) {
                                canvas2.save();
                            }
                            canvas2.clipRect(boundsRect);
                            clipped = true;
                        }
                    }
                    for (Material material : materials) {
                        if (material == null) {
                            continue;
                        }
                        material.getName();
                        if (material.isValid() && PanelUtils.isRectImpact(material.rect(), fitRect)) {
                            material.draw(canvas2, usePage);
                        }
                    }
                }

                if (clipped) {
                    try {
                        canvas2.restore();
                    } catch (Exception ex) {

                    }
                }
            }

            try {
                List<PanelNetManager.NetEraseRect> l = this.getNetEraseRect();
                if (!l.isEmpty()) {
                    if (hasDirtyRect) {
                        canvas2.save();
                        canvas2.clipRect(useRect);
                    }
                    for (int i = 0; i < l.size(); i++) {
                        PanelNetManager.NetEraseRect rect = l.get(i);
                        for (int j = 0; j < rect.list.size(); j++) {
                            Rect pt = rect.list.get(j);

                            if (hitRect.intersect(pt)) {
                                rectToScreenPos(pt);
                                this.drawBackgroud(this.peekPdfRenderer(), this.getNoteInfo(), canvas2, getCurrentPage(), pt, this.getShapeMatrix(), false, false);
                            }
                        }
                    }

                    // After erased areas are repainted with the background, the non-pen materials
                    // are drawn again on top. Pens are not redrawn here.
                    TransformMatrix pageMatrix = this.getShapeMatrix();
                    for (Material material : materials) {
                        if (material != null) {
                            if (!(material instanceof Pen)) {
                                if (material.isValid()) {
                                    if (hasDirtyRect) {
                                        if (!PanelUtils.isRectImpact(material.rect(), dirtyRect)) {
                                            continue;
                                        }
                                    }
                                    material.draw(canvas2, pageMatrix);
                                }
                            }
                        }
                    }

                    if (hasDirtyRect) {
                        canvas2.restore();
                    }
                }
            } catch (Exception ex) {

            }

            if (!this.isContinuousFixedPages()) {
                if (this.isSelected() && this.isDrawSelector()) {
                    selector.draw(canvas2, usePage);
                }

            }
        }

        // Only the dirty area (in screen coordinates) is pushed when one was given; otherwise the
        // whole screen is pushed.
        if (imageReady) {
            drawScreen(hasDirtyRect ? useRect : null);
        }
    }

    private void handleTouchDown2(MotionEvent event) {
        int action = event.getActionMasked();
        if (isDownEvent(action)) {
            netManager.setLocker(true);
            netManager.setRoomLocked(true);
        } else {
            isUpEvent(action);
        }
    }

    private void unregisterManager(PanelManager manager) {
        instances.remove(manager);
    }

    /**
     * The panel is marked busy before the background copy starts. The method returns true without
     * waiting for it.
     */
    boolean copySelected(boolean createEvent, List<Material> rects, JSONArray array) {
        setBusy(true);
        XLog.dbg("doSelectedCopy");
        Utils.runInNewThread((args)-> pasteAndSync(rects, array, createEvent, args));
        return true;
    }

    void stopPanelHandler(){
        handler.scheduleClear();
    }

    /**
     * A pending scheduleShapeUpdate is dropped.
     */
    void cancelPendingMove(){
        handler.removeMessages(7);
    }

    boolean deleteSelected(boolean createEvent, List<Material> c) {
        return PanelDispatcher.raiseSelectedMaterials(this, createEvent, c);
    }

    /**
     * Removing the pending 7 first makes this a debounce: message 7 fires 2000 ms after the last
     * call, and nextPage holds the last target copied.
     */
    void scheduleShapeUpdate(TransformMatrix target){
        handler.removeMessages(7);
        this.nextPage.copyFrom(target);
        handler.sendEmptyMessageDelayed(7, 2000L);
    }

    /**
     * Moves the given materials to the front of the material list, keeping their order. removeAll
     * first means none end up duplicated.
     */
    boolean selectMaterials(boolean createEvent, List<Material> list) {
        List<Material> materials = getMaterials();
        JSONObject object = new JSONObject();
        try {
            materials.removeAll(list);
            materials.addAll(0, list);
            if (createEvent) {
                object.put("action", 2);
                JSONArray ids = new JSONArray();
                for(final Material material: list) {
                    ids.put(material.getId());
                }
                object.put("ids", ids);
            }
        } catch (Exception ex) {
            XLog.error("select down: "+ Utils.getStackTrace(ex));
        }
        reDraw();
        if(createEvent) {
            handleEventListener(21, null, object);
        }
        return true;
    }

    void resumePanelHandler(){
        handler.clearNow();
    }

    boolean setMaterialsColor(boolean createEvent, int color, List<Material> c) {
        try {
            JSONObject object = new JSONObject();
            // With a null list, nothing changes, but if createEvent is set an empty JSON object is
            // still sent as event 21.
            if (c != null) {
                if (createEvent) {
                    object.put("action", 5);
                    JSONArray ids = new JSONArray();
                    for(final Material material: c) {
                        ids.put(material.getId());
                    }
                    object.put("ids", ids);
                    object.put("color", color);
                }
                for (Material material : c) {
                    material.setColor(color);
                }
                reDraw();
            }
            if (createEvent) {
                handleEventListener(21, null, object);
            }
        } catch (Exception ex) {
            XLog.error("set paint color: "+Utils.getStackTrace(ex));
        }
        return true;
    }

    boolean setMaterialsFillColor(boolean createEvent, int color, List<Material> c) {
        try {
            JSONObject object = new JSONObject();
            if (c != null) {
                if (createEvent) {
                    object.put("action", 6);
                    JSONArray ids = new JSONArray();
                    for(final Material material: c) {
                        ids.put(material.getId());
                    }
                    object.put("ids", ids);
                    object.put("color", color);
                }
                // Only fillable materials change, although the event lists the ids of all of them.
                for (Material material : c) {
                    if (material.isFillable()) {
                        material.setFillColor(color);
                    }

                }
                reDraw();
            }
            if (createEvent) {
                handleEventListener(21, null, object);
            }
        } catch (Exception ex) {
            XLog.error("set paint color: "+Utils.getStackTrace(ex));
        }
        return true;
    }

    /**
     * Also a debounce: message 14 fires 300000 ms (5 minutes) after the last call.
     */
    void resetIdleTimer(){
        handler.removeMessages(14);
        handler.sendEmptyMessageDelayed(14, 300000L);
    }

    private int firstPenColor = -504764;

    private void registerCoverReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.panel.set.cover_layout");
        // The receiver is kept in a field so it can be unregistered later. context must be set
        // before this call.
        CoverLayoutReceiver receiver = coverLayoutReceiver = new CoverLayoutReceiver();
        context.registerReceiver(receiver, filter);
    }

    private void redrawAll(boolean a) {
        this.drawContent(a, false, null);
    }

    private Paint backgroundPaint = new Paint();
    private static boolean proFeatureLocked = false;

    /**
     * Renders the board bitmap once and marks it ready. Every later call returns at once until
     * boardReady is cleared again. boardReady is a Boolean object, so it must be set before the
     * first call or unboxing throws.
     */
    void renderBoard() {
        if(boardReady) {
            return;
        }
        setDirty2(true);
        System.currentTimeMillis();
        if(boardReady) {
            return;
        }
        boardDrawn = false;
        // Any active selection is released before the board is redrawn.
        if (isSelected()) {
            handleSelecteRelease(null);
        }

        if (boardCanvas != null) {
            boardCanvas.setBitmap(boardBitmap);
            // Clears the reused board bitmap to transparent so that nothing from the previous
            // render shows through.
            boardCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            // Paired with restore() below. The clipPath applied in continuous mode must not stay
            // on the canvas for the next render.
            boardCanvas.save();

            if (isPdfPageMode()) {
                // Only the current page is loaded here. The range starts empty and both ends are
                // set to the same index.
                PageRange2 visablePages = new PageRange2();
                visablePages.firstIndex = getCurrentPageIndex();
                visablePages.lastIndex = getCurrentPageIndex();
                loadPageInBackground(visablePages, autoFit2);
            }

            if (!isContinuousFixedPages()) {
                TransformMatrix boardRenderMatrix = new TransformMatrix(getShapeMatrix());
                // The board has a margin of a sixth of the view on each side. The scale divides
                // out, so the shift is width/6 in screen pixels. For example, a 1200 px wide view
                // moves the origin left by 200.
                boardRenderMatrix.offsetX = boardRenderMatrix.offsetX - getWidth() / 6.0f / boardRenderMatrix.scaleX * boardRenderMatrix.scaleX;
                boardRenderMatrix.offsetY = boardRenderMatrix.offsetY - getHeight() / 6.0f / boardRenderMatrix.scaleY * boardRenderMatrix.scaleY;
                clipAssistCover(boardCanvas, getCurrentPage(), boardRenderMatrix);
            }
            else {
                // Unless drawing beyond the paper is allowed, everything is clipped to the union
                // of the page outlines.
                if (!isBeyondPaper()) {
                    Path clipPath = new Path();
                    iterateContinuousPages(getCurrentPageIndex(), true, true, false, (page, matrix, pageIndex) -> addClipPathShifted(clipPath, page, matrix, pageIndex));
                    boardCanvas.clipPath(clipPath);
                }
                //绘制缓存内容
                iterateContinuousPages(getCurrentPageIndex(), true, true, false, (page, matrix, pageIndex) -> drawPageShifted(page, matrix, pageIndex));
            }

            Paint paint = new Paint();
            paint.setAntiAlias(true);

            // The background and current bitmaps are placed at the same one-sixth margin used for
            // the render matrix above, so all layers line up.
            float offX = getWidth()/6.0f;
            float offY = getHeight()/6.0f;
            boardCanvas.drawBitmap(getBackgroundBitmap(), offX, offY, paint);
            boardCanvas.drawBitmap(getCurrentBitmap(), offX, offY, paint);

            boardCanvas.restore();
            boardDrawn = true;
        }
        // Records the matrix the board was rendered with, so later frames can compare it against
        // the live matrix.
        cachedShapeMatrix.copyFrom(getShapeMatrix());
        if(boardReady) {
            return;
        }
        // Set before the redraw thread starts. A re-entry while it runs then returns early.
        boardReady = true;
        if (isPdfPageMode()) {
            Utils.runInNewThread(this::onDelayedRedraw);
        }
    }

    boolean isPdfModeEnabled() {
        return isTwoFingerZoom;
    }

    void setErasing(boolean v) {
        erasing2 = v;
    }

    void drawPageBitmap(NotePage page, Canvas canvas, TransformMatrix matrix) {
        // A null bitmap means the page has no rendered background, and nothing is drawn.
        Bitmap loadedBitmap = drawCache.renderBackground(this, getNoteInfo(), page);
        //存在背景则直接先绘制并覆盖其他图形
        if (loadedBitmap != null) {
            TransformMatrix localShape = new TransformMatrix(matrix);
            // 位移和缩放绘制
            Matrix desticalMatrix = new Matrix();
            Matrix srcMatrix = new Matrix();
            desticalMatrix.reset();

            // Maps a bitmap point p to scale*p - offset. For example, with scale 2 and offsetX
            // 100, bitmap x=50 lands at screen x=0. srcMatrix starts as identity, so after
            // postConcat it equals desticalMatrix.
            desticalMatrix.setTranslate(-localShape.offsetX, -localShape.offsetY);
            desticalMatrix.preScale(localShape.scaleX, localShape.scaleY);
            srcMatrix.postConcat(desticalMatrix);

            canvas.drawBitmap(loadedBitmap, srcMatrix, null);
        }
    }

    void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    void changeNotePath(String filePath){
        File file = new File(filePath);
        // The session path is only replaced when the file exists. Listeners are notified either
        // way, with whatever noteState.filePath currently holds.
        if(file.exists()){
            setSessionPath(file.getAbsolutePath());
        }
        for(OnNoteChangedListener l : noteChangedListeners){
            l.onNotePathChanged(this, noteState.filePath);
        }
    }

    boolean isDirty2() {
        return dirty;
    }

    void drawBackgroundPattern(Canvas canvas, NotePage page, int backgroundColor, int width, int height) {
        BackgroundType mode = BackgroundType.get(page.getBackgroundMode());
        if(mode == BackgroundType.empty){
            return;
        }

        page.isBackgroundGridMovable();
        // The interval is used as a divisor of the longer side, not as a pixel spacing. For
        // example, a 1200x1600 page with interval 40 gets a 40 px cell (1600/40).
        float grad = page.getBackgroundGridInterval();
        float gridWidth = width/grad;
        if (width < height) {
            gridWidth = height/grad;
        }

        float scale = 1f;
        // scale only affects the lattice dot size. It is 1 or 2 (4k) when accelerated, otherwise
        // the display density.
        if(PaintView.isAccelerate()){
            if(PaintView.is4k){
                scale = 2;
            }
        }else{
            scale = context.getResources().getDisplayMetrics().density;
        }

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(backgroundColor);
        if (mode == BackgroundType.lattice) {
            // 绘制点形阵列
            paint.setStrokeWidth(1.6f * scale);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setAntiAlias(true);
        } else {
            paint.setStrokeWidth(1.0f);
        }

        // drawLines reads this list four floats at a time (x0, y0, x1, y1) per segment.
        List<Float> linePiontImpl = new ArrayList<>();
        // Vertical lines are drawn only for grid. The line mode gets horizontal lines alone.
        if (mode == BackgroundType.grid) {
            // 垂直线阵
            for (float i = 0; i <= width; i += gridWidth) {
                linePiontImpl.add(i);
                linePiontImpl.add(0f);
                linePiontImpl.add(i);
                linePiontImpl.add((float) height);
            }
        }

        if (mode == BackgroundType.grid ||
                mode == BackgroundType.line) {
            // 水平线阵
            for (float j = 0; j <= height; j += gridWidth) {
                linePiontImpl.add(0f);
                linePiontImpl.add(j);
                linePiontImpl.add((float) width);
                linePiontImpl.add(j);
            }
        }

        if (linePiontImpl.size() > 0) {
            float[] lineImpl = new float[linePiontImpl.size()];
            int i  = 0;
            for (Float x: linePiontImpl) {
                lineImpl[i++] = x;
            }
            canvas.drawLines(lineImpl, paint);
        }

        // lattice: Draw point(x,y) array
        if (mode == BackgroundType.lattice) {
            // Dots are centred in each cell, starting half a cell in. The list is still empty here
            // because lattice adds no lines, so drawPoints gets only x,y pairs.
            float start = gridWidth/2;
            for (float i = start; i <= width; i += gridWidth) {
                for (float j = start; j <= height; j += gridWidth) {
                    linePiontImpl.add(i);
                    linePiontImpl.add(j);
                }
            }
            float[] pointsImpl = new float[linePiontImpl.size()];
            int i = 0;
            for (Float x: linePiontImpl) {
                pointsImpl[i++] = x;
            }
            canvas.drawPoints(pointsImpl, paint);
        }
    }

    void updatePageIndex(int index){
        // Stores the index in the note info before selecting, so selectPage sees the new value.
        noteState.noteInfo.pageIndex = index;
        selectPage(index);
    }

    void drawMaterials(Canvas canvas, TransformMatrix matrix, List<Material> partSelectedEles, Rect clipRect) {
        drawMaterialsFiltered(canvas, matrix, partSelectedEles, clipRect, false);
    }

    void drawMaterialsFiltered(Canvas canvas, TransformMatrix matrix, List<Material> partSelectedEles, Rect clipRect, boolean noClip) {
        // A null clip rect means every material is drawn.
        if(clipRect == null){
            noClip = true;
        }

        for (Material ele: partSelectedEles) {
            Rect partRect = ele.rect();
            // A material is drawn only if its bounds overlap or contain the clip rect, or are
            // contained by it.
            boolean intersect = !noClip ? (partRect.intersect(clipRect) || clipRect.contains(partRect) || partRect.contains(clipRect)) : true;
            if(intersect) {
                if(ele instanceof OfficeMaterial){
                    OfficeMaterial oe = (OfficeMaterial) ele;
                    // loadOffice is saved and restored so that drawing here leaves it unchanged.
                    boolean needReload = oe.loadOffice;
                    oe.draw(canvas, matrix);
                    oe.loadOffice = needReload;
                }else{
                    // Forces immediate drawing for this pass only, then puts back the material's
                    // own setting.
                    boolean beforeFlag = ele.isDrawImmediate();
                    ele.setDrawImmediate(true);
                    ele.draw(canvas, matrix);
                    ele.setDrawImmediate(beforeFlag);
                }
            }
        }
    }

    void drawPdfPage(PdfRenderer breForImg, final NoteInfo noteInfo, Canvas canvas, NotePage page, Rect dstRect, int pageIndex, int offset, TransformMatrix noteMatrix, boolean drawLocalBg, boolean drawOtherMore) {
        PanelManagerHelper.drawMovablePageBackground(this, breForImg, noteInfo, canvas, page, dstRect, pageIndex, offset, noteMatrix, drawLocalBg, drawOtherMore);
    }

    void drawPage(Canvas targetCanvas, TransformMatrix renderMatrix, int pageIndex) {
        drawPageContent(targetCanvas, renderMatrix, pageIndex, true);
    }

    void drawPageContent(Canvas targetCanvas, TransformMatrix renderMatrix, int pageIndex, boolean forceReload) {
        PanelManagerHelper.drawPageContent(this, targetCanvas, renderMatrix, pageIndex, forceReload);
    }

    void setDirty2(boolean dirty) {
        this.dirty = dirty;
    }

    float getSlopPixels() {
        return Utils.dpiTopixel(context, 3);
    }

    Bitmap peekBackgroundBitmap() {
        return backgroundBitmap3;
    }

    List<PointF> getPageCornerPoints(NotePage page, TransformMatrix localShapeMatrix) {
        return PanelManagerHelper.getCornellLinePoints(this, page, localShapeMatrix);
    }

    ActionStack getActionHistory(String pagePath) {
        // Continuous fixed pages share one history. Otherwise each page has its own, and the
        // result is null when there is no current page.
        return isContinuousFixedPages() ? continuousHistory : (getCurrentPage() == null ? null : getCurrentPage().actionManager.getStack());
    }

    protected void resetAfterUpdate() {
        notifyPageChanged(true);
    }

    MotionEvent getLastMotionEvent() {
        return lastDownEvent;
    }

    PdfRenderer peekPdfRenderer() {
        return noteState.renderer;
    }

    boolean canEditPdf() {
        return PanelManagerHelper.undoLastAction(this);
    }

    JumpLinkerListener getJumpLinkerListener() {
        return jumpLinkerListener;
    }

    int getScreenRotation() {
        return maxPointerCount2;
    }

    OfficeMaterial getOfficeMaterial(int id) {
        // Returns the first material with a matching id, or null if none matches.
        for (OfficeMaterial material : officeMaterials) {
            if (material.getId() == id) {
                return material;
            }
        }
        return null;
    }

    private boolean reloading = false;

    private boolean touchConsumed = false;

    private boolean erasing2 = false;

    Bitmap boardBitmap;

    Boolean boardReady = false, boardDrawn = false;

    private long lastActionTime;

    ActionStack continuousHistory = new ActionStack();
    private boolean continuousFixed = true;

    private DocumentInfo noteState = new DocumentInfo();

    public interface SyncNoteCheckHandle{
        SyncNoteCheckSelection hasUpdate(String noteId);
        void onEnd(String noteId);
    }

    public void addAction(NotePage page, Action action) {
        addAction(page, action, getUserId());
    }

    public boolean addActionAndMaterial(Action mAuto, Material mLabel, boolean dirty, Rect clipRect) {
        return PanelManagerHelper.addActionAndMaterial(this, mAuto, mLabel, dirty, clipRect);
    }

    /**
     * Returns null when the material is already on the page. In continuous mode the page is the
     * one findSuitPage picks, falling back to the current page's materials.
     */
    public NotePage addMarkPen(Material ele) {
       List<Material> pageEles = null;

        if (isContinuousFixedPages()) {
            NotePage tempPage = getPage(findSuitPage(getCurrentPageIndex(), ele));
            if (tempPage != null) {
                pageEles = tempPage.getMaterials();
            }
        }
        if(pageEles == null) {
            pageEles = getMaterials();
        }
        if(!pageEles.contains(ele)) {
            Rect rect = ele.rect();
            // 从索引n-1到0遍历元素
            // 如果画笔或多文本与画笔相交，则更新索引
            // 如果图像与画笔相交，则更新索引并退出
            int index = pageEles.size();
            // Scans from the topmost material down. Overlapping pens and texts push the insert
            // point below them. The first overlapping image stops the scan and places the mark
            // just above it. For example, with [Image A, Pen B, Pen C] all overlapping, the result
            // is [A, mark, B, C].
            for (int i = pageEles.size() - 1; i >= 0; i--) {
                Material element = pageEles.get(i);
                if((element instanceof Pen || element instanceof MultiText) && element.rect().intersect(rect)) {
                    index = i;
                }
                if(element instanceof Image && element.rect().intersect(rect)) {
                    index = i + 1;
                    break;
                }
            }
            // No overlap found, so the mark is appended on top.
            if (index == pageEles.size()) {
                return addMaterial(-1, ele);
            }
            return addMaterial(index, ele);
        }
        return null;
    }

    public NotePage addMaterial(int index, Material ele) {
        int currentPageIndex = getCurrentPageIndex();
        int pageIndex = currentPageIndex;
        if(isContinuousFixedPages()) {
            pageIndex = findSuitPage(currentPageIndex, ele);
        }
        // The gap between stacked pages is 2.5dp, converted to page units and truncated. For
        // example, density 2 at scale 2 gives 2.
        int pading = (int) (Utils.dpiTopixel(context, 2.5f) / getScale());
        // Out-of-range targets and the current page itself take the material directly, with no
        // coordinate shift.
        if ((pageIndex < 0) || (pageIndex == currentPageIndex) || pageIndex >= pageCount()) {
            List<Material> pageEles = getMaterials();
            if(!pageEles.contains(ele)) {
                if (index >= 0) {
                    pageEles.add(index , ele);
                }
                else {
                    pageEles.add(ele);
                }
            }
            return getCurrentPage();
        }

        int holdIndex = pageIndex;
        float hideOffY = 0f;
        getFixedPageHeight(getCurrentPage(), currentPageIndex);

        TransformMatrix sourceM = new TransformMatrix(getShapeMatrix());
        PdfRenderer breForImg = getPdfRenderer();
        // The element's y is relative to the current page. Summing heights plus gaps of the pages
        // in between gives the vertical distance to the target page: positive when the target lies
        // above, negative when it lies below.
        if (holdIndex < currentPageIndex) {
            for (int i = holdIndex; i < currentPageIndex; i++) {
                NotePage currentshape = getPage(i);
                if (currentshape == null) {
                    continue;
                }
                int offY = i + 1;
                hideOffY += getFixedPageHeight(breForImg, currentshape, offY) + pading;
            }
        }
        else  {
            for (int i = holdIndex; i > currentPageIndex; i--) {
                int offY = i - 1;
                NotePage currentshape = getPage(offY);
                if (currentshape == null) {
                    continue;
                }
                int padding = pading;
                hideOffY -= getFixedPageHeight(breForImg, currentshape, offY) + padding;
            }
        }
        NotePage page = getPage(holdIndex);
        // Only the vertical page offset is applied. Scale and x shift from the shape matrix are
        // dropped.
        sourceM.reset();
        sourceM.offsetY = hideOffY;
        ele.doTransform(sourceM);
        // The target page may not be in memory yet. Its content must be loaded before its material
        // list is changed.
        if (!page.isContentLoaded()) {
            try {
                page.loadContent(page.getFilePath());
            } catch (IOException e) {
                XLog.error("set page temp", e);
                setPageAndDirty(currentPageIndex);
            }
        }

        List<Material> pageElements = page.getMaterials();
        // Duplicates are never added. index >= 0 inserts at that position, and anything negative
        // appends.
        if (!pageElements.contains(ele)) {
            if (index >= 0) {
                pageElements.add(index , ele);
            }
            else {
                pageElements.add(ele);
            }
        }
        return page;
    }

    public void addMaterialChangedLisntener(MaterialList.OnElementChangedListener listener) {
        elementChangedListeners.add(listener);
    }

    public void addOnDrawEventListener(OnDrawEventListener listener) {
        this.drawEventListeners.add(listener);
    }

    public void addOnModeChangedListener(OnModeChangedListener listener) {
        this.modeListeners.add(listener);
    }

    public void addOnNoteChangedListener(OnNoteChangedListener listener){
        noteChangedListeners.add(listener);
    }

    public void addOnNotePageChanged(OnNotePageChanged onNotePageChanged) {
        notePageListeners.add(onNotePageChanged);
    }

    public void addOnOfficeModeListener(OnOfficeModeListener onOfficeModeListener) {
        officeModeListeners.add(onOfficeModeListener);
    }

    public void addOnPenColorChangedListener(OnPenColorChangedListener l) {
        penColorListeners.add(l);
    }

    public void addOnStatusChangedListener(OnStatusChangedListener listener) {
        this.statusListeners.add(listener);
    }

    public void addOnTouchListener(OnTouchListener listener) {
        this.touchListeners.add(listener);
    }

    public boolean addPage(NotePage page, int index) {
        return PanelPageOpsKt.addPage(this, page, index);
    }

    public boolean addPdfBackgroundPage(int index, int renderPage, boolean force) {
        return PanelManagerHelper.addPdfBackgroundPage(this, index, renderPage, force);
    }

    public void addSelectedMaterial(Material ele) {
        selectAction.selectMaterial(ele);
    }

    /**
     * 该函数判断是否可以编辑或查看
     */
    public boolean canOperate(){
        // Operation is blocked only when in a locked room and this user is not the one holding the
        // lock.
        if(netManager == null){
            return true;
        }
        if(!netManager.isInRoom()){
            return true;
        }
        if(!netManager.isRoomLocked()){ //房间非锁定状态
            return true;
        }
        if(netManager.isLocker()){//开锁人
            return true;
        }
        return false;
    }

    public boolean canRedo(){
        // Undo and redo are always off while in a shared room.
        if(isInRoom()){
            return false;
        }
        if(isContinuousFixedPages()){
            return continuousHistory.canRedo();
        }
        NotePage page = getCurrentPage();
        if(page == null){
            return false;
        }
        ActionStack actionManager = page.actionManager.getStack();
        // Actions below index can be undone, and those at index or above can be redone.
        return actionManager.index < actionManager.actions.size();
    }

    public int canSwitchWithDrag(boolean isRecover){
        return PanelManagerHelper.getDragSwitchDirection(this, isRecover);
    }

    public boolean canUndo(){
        if(isInRoom()){
            return false;
        }
        if(isContinuousFixedPages()){
            return continuousHistory.canUndo();
        }
        NotePage page = getCurrentPage();
        if(page == null){
            return false;
        }

        ActionStack actionManager = page.actionManager.getStack();
        return actionManager.index > 0;
    }

    public boolean canUseProFeature() {
        // VIP users always qualify, whatever the lock flag says.
        if(isVipUser()){
            return true;
        }
        // commonTemplate is consumed on the first check. In continuous mode the page index is
        // cleared and set back to the same page, so the page is selected anew.
        if(commonTemplate) {
            if (continuousFixed) {
                int currentPageIndex = getCurrentPageIndex();
                updatePageIndex(-1);
                setPage(currentPageIndex);
            }
            commonTemplate = false;
        }
        // Locked once the Pro trial is over (the side menu shows the days left while it runs).
        proFeatureLocked = context == null || TrialKt.getTrialRemainingDays(context) == 0;
        return !proFeatureLocked;
    }

    public boolean checkAndSuitFixedPage(int toPage) {
        return checkAndSuitFixedPage(toPage, true);
    }

    public void checkAndUpdateLocalNoteToNet() throws Exception {
        // Does nothing when net sync is not connected.
        if(!isNetSyncConnected(context))
            return;

        // The temp file name is the current time, so repeated checks do not reuse a file.
        File gson = new File(TEMP_DIR + Utils.currentTime() + ".json");
        gson.getParentFile().mkdirs();
        gson.createNewFile();
        boolean downloadSuccess = netSyncManager.download(getNoteWareInfoFileRelativePath(), gson);
        if (downloadSuccess) {
            NoteWareInfo netInfo = NoteFileUtils.getNoteWareInfoFromFile(gson.getAbsolutePath());
            gson.delete();
            if(netInfo != null) {
                Utils.findNoteWareFileInfo(NoteFileUtils.getNoteWareFileInfo(getNotePath()).path, netInfo.files);
            }
        }
    }

    public boolean checkCloudNote(String noteId, SyncNoteCheckHandle syncListener) {
        // The shared static manager is pointed at this panel before each check.
        cloudNoteManager.setNoteManager(this);
        return cloudNoteManager.checkNoteUpdate(netSyncManager, syncListener, noteId);
    }

    public void cleanActions() {
        if (getCurrentPage() == null) {
            return;
        }
        getCurrentPage().actionManager.reset();
    }

    public void cleanBoard() {
        Canvas c = getCanvas();
        if (c == null) {
            return;
        }
        c.drawColor(0, PorterDuff.Mode.CLEAR);
        drawScreen();
    }

    public void cleanBoardAction(boolean netValid) {
        cleanBoardAction(netValid, getUserId());
    }

    public void clearEraseAction() {
        // Both the shared static eraser and this panel's erase action are cleared.
        EraseAction.mEraser = null;
        eraseAction = null;
    }

    public void clipCanvas(Canvas canvas, NotePage page, int index, TransformMatrix shapeMatrix){
        float fLeft = toScreenPosX(0, shapeMatrix);
        float fRight = toScreenPosX(getFixedPageWidth(peekPdfRenderer(), page), shapeMatrix);
        float fTop = toScreenPosY(0, shapeMatrix);
        float fBottom = toScreenPosY(getFixedPageHeight(peekPdfRenderer(), page), shapeMatrix);
        // Fills the whole canvas before clipping. Everything outside the page stays black and
        // later drawing is confined to the page.
        canvas.drawColor(0xff000000); //fill with black
        canvas.clipRect(fLeft, fTop, fRight, fBottom);
    }

    public String copyNotes(String sourcePath, String targetPath) throws IOException {
        return copyNotes(sourcePath, targetPath, true);
    }

    private float touchScale;

    private NotePage tmpPage;

    private int defaultStickyColor = -14654801;

    private boolean resumed;

    private ValueAnimator pageAnimator;

    private int animationTarget;

    private boolean animating;

    private boolean destroyed;

    public void copyPages(List<NotePage> pages) {
        PanelManagerPageExtend.copyPages(this, getNoteInfo(), pages);
    }

    /**
     * isAlive() is also false for a thread that already ran to completion. Starting that thread
     * again throws, and the exception is swallowed, so a second create() does not restart the
     * backup.
     */
    public PanelManager create(Context contextIn, boolean realPen) {
        init2(contextIn, realPen);

        if (backupThread != null) {
            if (!backupThread.isAlive()) {
                try {
                    backupThread.start();
                } catch (Exception e) {
                }
            }
        }

        return this;
    }

    /**
     * Nite writer and brush share one PenAction instance; steel pen uses funPenAction2.
     */
    PenAction selectPenAction() {
        if (getPenType() == PenType.TYPE_NITE_WRITER ||
                getPenType() == PenType.TYPE_BRUSH) {
            return brushPenAction;
        }

        return funPenAction2;
    }

    public int defaultPadding() {
        return (int) Utils.dpiTopixel(context, 12.0f);
    }

    public boolean deleteNote(String fileName) {
        return deleteNote(fileName, this);
    }

    public NotePage deletePage(int index) {
        return deletePage(index, true);
    }

    public NotePage deletePageAndSet(int r, int set) {
        NotePage page = PanelPageOpsKt.deletePageAndSet(this, r, set);
        return page;
    }

    /**
     * free() runs first, so bitmaps and pages are released before the network manager and receiver
     * are torn down. Unregistering a receiver that is not registered throws, and that exception is
     * ignored.
     */
    public void destory() {
        free();
        PenAction.recycleBitmaps();

        if (netManager != null) {
            netManager.destroy();
            netManager = null;
        }
        try {
            if (coverLayoutReceiver != null) {
                context.unregisterReceiver(coverLayoutReceiver);
                coverLayoutReceiver = null;
            }
        } catch (Exception e) {}

        FunPenAction.stopRedrawThread();

        if (netManager != null) netManager.destroy();
    }

    /**
     * dirtyScreen guards against reentry, so a second paste while one is running returns false at
     * once. False otherwise only means the paste info could not be parsed; exceptions caught below
     * are logged and still end with true.
     */
    public boolean doPaste(boolean notify, boolean keepSelect) {
        if (dirtyScreen) return false;

        dirtyScreen = true;

        Utils.runInNewThread(500, o -> setBusyIfPending(o));

        JSONObject json = new JSONObject();

        try {
            unselectAllAndMaterial();

            int oldPage = getCurrentPageIndex();
            // In continuous fixed-page mode, first move to the page waiting in pendingPageIndex.
            // This is skipped while auto-saving, drawing or holding a selection, or when that page
            // is already current.
            if (isContinuousFixedPages()) {
                int targetPage = pendingPageIndex;
                if (targetPage >= 0 && targetPage != oldPage
                        && !autoSave
                        && !isDrawingMode(status)
                        && !isSelected()) {
                    // cacheBitmap must be non-null here, since it is the lock shared with other
                    // users of the cache.
                    synchronized (cacheBitmap) {
                        // If the target page is never reached in the iteration, the matrix stays a
                        // copy of backgroundMatrixHolder.
                        TransformMatrix tmpMatrix = new TransformMatrix(backgroundMatrixHolder);

                        iterateContinuousPages(oldPage, true, true, false,
                                (page, matrix, index) -> {
                                    if (index == targetPage) {
                                        tmpMatrix.copyFrom(matrix);
                                        return true;
                                    }
                                    return false;
                                });

                        setPageAndDirty(targetPage);
                        cachedShapeMatrix.copyFrom(tmpMatrix);
                        pendingPageIndex = -1;

                        reDrawBackground();
                    }

                    triggerPageChangeEvent(false);
                }
            }

            // The paste file ends with a 4-byte int giving the offset where the JSON
            // PasterMaterialsInfo starts. For example, a 1000-byte file whose trailer reads 800 is
            // read by seeking to 996, reading 800, then seeking to 800.
            DataReader rs = new FileSource(PASTER_MATERIALS_TEMP_FILE_PATH);

            byte[] bytes = new byte[4];
            rs.seek(rs.length() - 4);
            int gps = Utils.readInputStreamInt(rs, bytes);
            rs.seek(gps);

            Object parsed = Utils.stringToGson(Utils.readInputStreamString(rs), PasterMaterialsInfo.class);
            // Info that fails to parse still notifies finishCopy and clears the reentry guard
            // before returning.
            if (!(parsed instanceof PasterMaterialsInfo)) {
                Utils.runInUIThread(o -> finishCopy(o));

                dirtyScreen = false;
                return false;
            }
            PasterMaterialsInfo pmi = (PasterMaterialsInfo) parsed;

            XLog.dbg("paster info: " + Utils.gsonToString(pmi));

            List<Material> newMaterials = NoteFileUtils.restoreMaterials(this, rs, pmi);

            if (notify && isInRoom()) {
                json.put("action", 4);
                JSONArray ids = new JSONArray();
                for (Material materia : newMaterials) {
                    ids.put(materia.getId());
                }
                json.put("ids", ids);
            }

            // This is integer division before widening: a width of 1081 gives 540, not 540.5.
            float x = canvasWidth / 2;
            float y = canvasHeight / 2;

            Rect rect = pmi.getRect();

            if (notify) {
                // This converts the screen centre to page space and subtracts the source rect's
                // centre in its own page space. For example, canvasWidth 1000 gives x 500; with
                // offsetX 0 and scale 2 that is 250. A source rect with left 100, width 200,
                // offset 0 and scale 1 has its centre at 200, so offsetX becomes 50.
                PasteAction.pasteOffset.offsetX = (x + getOffsetX()) / getScale() - (rect.left+pmi.getOffsetX() + (rect.width() / 2)) / pmi.getScale();
                PasteAction.pasteOffset.offsetY = (y + getOffsetY()) / getScale() - (rect.top+pmi.getOffsetY() + (rect.height() / 2)) / pmi.getScale();

                // When the computed shift is under 10 units on both axes, both axes get 50 more,
                // so the copy shows up visibly apart from its source.
                if (Math.abs(PasteAction.pasteOffset.offsetX) < 10 && Math.abs(PasteAction.pasteOffset.offsetY) < 10) {
                    PasteAction.pasteOffset.offsetX += 50;
                    PasteAction.pasteOffset.offsetY += 50;
                }
            }

            // pasteOffset is static, so with notify false the offset left by the previous paste is
            // reused unchanged.
            float ox = PasteAction.pasteOffset.offsetX;
            float oy = PasteAction.pasteOffset.offsetY;

            // Materials get new ids inside PasteAction, which is why room messages carry both
            // "ids" (source) and "newIds" (copies).
            PasteAction action = new PasteAction(this, new ArrayList(newMaterials), pmi.getResPath());
            List<Material> newIds = action.getNewMaterials();

            if (notify && isInRoom()) {
                JSONArray nids = new JSONArray();
                for (Material material : newIds) {
                    XLog.dbg("newIds: " + material.getId());
                    nids.put(material.getId());
                }
                json.put("newIds", nids);
                json.put("ox", ox);
                json.put("oy", oy);
            }

            addAction(getCurrentPage(), action);

            MoveAndZoomAction.prepareCache();

            if (keepSelect) {
                unselectAllAndMaterial();
                setSelectedMaterials(newIds, true);
            }

            reDraw();

            // selector must be non-null; the move and release are replayed on the selector's
            // current rect.
            handleSelecteMove(selector.getRect());
            handleSelecteRelease(selector.getRect());

            if (notify) {
                handleEventListener(21, null, json);
            }
        } catch (OutOfMemoryError e) {
            XLog.error("paster error of OME");
        } catch (Exception e) {
            XLog.error("paster error : " + Utils.getStackTrace(e));
        }

        // Every path out of the try reaches here, including caught errors, so the guard is always
        // released.
        dirtyScreen = false;

        Utils.runInUIThread(o -> finishPaste(o));

        return true;
    }

    public void drawBackgroud(PdfRenderer pdfRenderer, NoteInfo noteInfo, Canvas canvas, NotePage page, Rect srcRect,
                              TransformMatrix matrix, boolean needHighLight, boolean applyClip) {

        PanelDispatcher.drawBackground(
                this,
                pdfRenderer,
                noteInfo,
                canvas,
                page,
                srcRect,
                matrix,
                needHighLight,
                applyClip);
    }

    public void drawBackground() {
        Utils.currentTime();

        PanelPageOpsKt.drawBackground(this);
    }

    public void drawBackgroundColor(Canvas canvas, int color) {
        NotePage page = getCurrentPage();
        if (page == null) return;

        if (isContinuousFixedPages()) {
            reDrawBackground();
        } else {
            canvas.drawColor(page.getBackgroundColor());
            drawBackground(canvas);
        }
    }

    public void drawBackgroundToCanvas(Canvas canvas, Rect clip) {
        // A null or recycled bitmap draws nothing.
        if (backgroundBitmap2 == null || backgroundBitmap2.isRecycled()) {
            return;
        }

        if (clip != null) {
            // The same rect is used as source and destination, so the bitmap's coordinates must
            // match the canvas's.
            canvas.drawBitmap(backgroundBitmap2, clip, clip, null);
        } else {
            canvas.drawBitmap(backgroundBitmap2, 0, 0, null);
        }
    }

    public void drawPageHighLight(PdfRenderer pdfRenderer, Canvas canvas,
            NoteInfo noteInfo, NotePage page, Rect srcRect, TransformMatrix matrix) {

        PanelDispatcher.drawPageHighlights(
                this,
                pdfRenderer,
                canvas,
                noteInfo,
                page,
                srcRect,
                matrix);
    }

    public boolean drawPageToCanvas(NotePage page, Canvas canvas, TransformMatrix matrix) {
        return PanelDispatcher.drawPageContent(this, page, canvas, matrix);
    }

    public void drawScreen() {
        drawScreen(null);
    }

    public void drawScreenDelay(int delay) {
        Utils.runInNewThread(delay, o -> drawScreenAsync(o) );
    }

    public void drawSelector() {
        getSelector().draw(getCanvas(), getShapeMatrix());
        drawScreen(getSelector().rect());
    }

    float getBoardOffsetX() {
        return boardOffsetX;
    }

    public void enableMoveAndScale(boolean moveAndScale) {
        this.moveAndScale = moveAndScale;
    }

    /**
     * An existing note that is dirty or has more than one page is saved first, and a failed save
     * aborts the switch. noteTitle keeps the previous note's absolute path.
     */
    public boolean enterTemplateEditingMode(boolean newMode, String fileName, String newNoteName) throws Exception {
        File file = new File(getNotePath());
        if (file.exists() && (isDirty() || getCurrentPages().size() > 1)) {
            if (!saveNote()) return false;
        }

        noteTitle = file.getAbsolutePath();

        if (newMode) {
            // A new template always goes to TEMPLATE_DIR, ignoring the fileName argument.
            fileName = TEMPLATE_DIR;
        }

        file = new File(fileName);
        if (!file.exists()) {
            file.getParentFile().mkdirs();

            try {
                file.createNewFile();
            } catch (IOException ignored) {
                XLog.error("create new template file");
            }
        }

        // createNewFile failures are only logged, so existence is checked again here.
        if (!file.exists()) {
            XLog.error("template file not exists");
            return false;
        }

        if (newMode) {
            DocumentInfo docInfo = newNote(NoteInfo.NoteType.limited, fileName, null, true);
            if (docInfo == null) return false;

            //保存文档到模板目录
            if (!saveNote(docInfo, docInfo.filePath)) {
                return false;
            }
            // After a 50 ms pause, the note is saved again if anything is still dirty, and then
            // reloaded from the saved path.
            Thread.sleep(50);
            if (isDirty()) {
                saveNote();
            }
            restoreNote(docInfo.filePath);

            if (newNoteName != null) {
                getNoteInfo().name = newNoteName;
            }
        } else {
            boolean restoreSuccess = restoreNote(fileName);
            // The note path is switched to fileName even when the restore fails.
            changeNotePath(fileName);

            if (!restoreSuccess) {
                XLog.error("load template falied");
                return false;
            }
        }

        setWorkMode(WorkMode.templateEditing);
        return true;
    }

    /**
     * A null officeMaterial makes repeated calls return early, so listeners run once per entry.
     * officeModeListeners must be non-null here.
     */
    public void exitOfficeMode(boolean isSend) {
        XLog.dbg("eixt show office mode");

        OfficeMaterial m = this.officeMaterial;

        if (m == null) return;

        officeMaterial = null;
        // This restores the matrix held in lastPage and re-enables move/scale from cacheValid.
        getShapeMatrix().copyFrom(lastPage);

        enableMoveAndScale(cacheValid);

        reDraw();

        for (OnOfficeModeListener officeModeListener : officeModeListeners) {
            officeModeListener.exitOfficeMode();
        }

        if (isSend && isInRoom()) {
            netManager.sendOfficeExitShowMode(m);
        }
    }

    /**
     * Returns false without saving unless template editing is active.
     */
    public boolean exitTemplateEditingMode(boolean save) throws Exception {
        if (getWorkMode() != WorkMode.templateEditing) return false;

        if (save) {
            saveNote(noteState, getTemplateFile());
        }

        setWorkMode(WorkMode.normal);

        return true;
    }

    float getBoardOffsetY() {
        return boardOffsetY;
    }

    /**
     * Returns the index of the page whose docIndex equals r. It checks page r itself first, then
     * the window r-5..r+5 clamped to the page range, then every page before r, then every page
     * after r. If no page matches, r is returned unchanged.
     */
    public int findPdfPage(int r) {
        int findPdfPage = r;
        TransformMatrix shapeMatrix = getShapeMatrix();

        NotePage page = getPage(r);
        if (page != null) {
            try {
                boolean success = page.loadInfo();
                // When loadInfo fails, it is tried once more and the page offset is taken from the
                // current shape matrix.
                if (!success) {
                    page.loadInfo();

                    page.offset.copyFrom(shapeMatrix);
                }

                // docIndex is an Integer, so a null value throws on unboxing here. The catch below
                // swallows that, and the search continues.
                if (page.getPageInfoCopy().docIndex == r) {
                    return r;
                }
            } catch (Exception e) {
            }
        }

        // search the pages around the requested index first
        int min = findPdfPage - 5;
        int max = findPdfPage + 5;
        if (min < 0) min = 0;
        // With zero pages, max becomes -1 and the window loop runs no times.
        if (max >= pageCount()) max = pageCount() - 1;

        for (int i = min; i <= max; ++i) {
            NotePage p = getPage(i);
            if (p == null) continue;

            try {
                boolean succeess = p.loadInfo();
                if (!succeess) {
                    p.loadInfo();

                    p.offset.copyFrom(shapeMatrix);
                }
            } catch (Exception e) {
                continue;
            }

            Integer docIndex = p.getPageInfoCopy().docIndex;
            if (docIndex == null) continue;

            if (docIndex == findPdfPage) {
                return i;
            }
        }

        for (int i = 0; i < r; ++i) {
            NotePage p = getPage(i);
            if (p == null) continue;

            try {
                boolean success = p.loadInfo();
                if (!success) {
                    p.loadInfo();

                    p.offset.copyFrom(shapeMatrix);
                }
            } catch (Exception e) {
                continue;
            }

            Integer docIndex = p.getPageInfoCopy().docIndex;
            if (docIndex == null) continue;

            if (docIndex == findPdfPage) {
                return i;
            }
        }

        for (int i = r + 1, pageCount = pageCount(); i < pageCount; ++i) {
            NotePage p = getPage(i);
            if (p == null) continue;

            try {
                boolean success = p.loadInfo();
                if (!success) {
                    p.loadInfo();

                    p.offset.copyFrom(shapeMatrix);
                }
            } catch (Exception e) {
                continue;
            }

            Integer docIndex = p.getPageInfoCopy().docIndex;
            if (docIndex == null) continue;

            if (docIndex == findPdfPage) {
                return i;
            }
        }

        return findPdfPage;
    }

    public int findSuitPage(int pageIndex, float currentX, float currentY) {
        return PanelDispatcher.findSuitPageAtPoint(this, pageIndex, currentX, currentY);
    }

    /**
     * Every bitmap is recycled; recycling an already recycled Bitmap has no effect. Page materials
     * are freed later in the background, and the manager is marked destroyed and unregistered.
     */
    public void free() {
        if (backgroundBitmap2 != null) {
            backgroundBitmap2.recycle();
        }
        if (backgroundBitmap3 != null) {
            backgroundBitmap3.recycle();
        }
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
        }
        if (backBitmap != null) {
            backBitmap.recycle();
        }

        if (cacheBitmap != null) {
            cacheBitmap.recycle();
        }

        if (moveBitmap != null && !moveBitmap.isRecycled()) {
            moveBitmap.recycle();
        }
        
        for (NotePage p : getCurrentPages()) {
            for (Action action : p.getActions()) {
                action.free();
            }
            freePage(p);
        }
        getCurrentPages().clear();

        cleanActions();

        destroyed = true;
        renderHelper.release();

        unregisterManager(this);
    }

    /**
     * Materials are freed on another thread only after a 10000 ms delay, so they stay usable for a
     * while after the call.
     */
    public void freePage(final NotePage p) {
        Utils.runInNewThread(10000, o -> {
            for (Material material : p.getAllMaterials()) {
                if (material != null) {
                    material.free();
                }
            }
            p.getAllMaterials().clear();
            p.materials.clear();
        });
    }

    /**
     * A tmpPage still held in pages while recycling is on is kept and not freed. The return value
     * is always 0.
     */
    public int freeTmpPage() {
        if (tmpPage != null) {
            if (isPageRecycle() && pages.contains(tmpPage)) {
                return 0;
            }
            freePage(tmpPage);
        }
        tmpPage = null;
        return 0;
    }

    /**
     * The result has the form TEMP_DIR/n<32-char uuid>.ncc.
     */
    public String generateTempNotePath() {
        return TEMP_DIR + "/n" + Utils.getUUID32() + ".ncc";
    }

    public ActionStack getActions() {
        return getActionHistory(getUserId());
    }

    /**
     * This clears pendingPageIndex in every mode. Only continuous fixed-page notes go on to walk
     * the pages from the current index.
     */
    public void getAdjustPage() {
        pendingPageIndex = -1;
        if (!isContinuousFixedPages()) {
            return;
        }

        int oldPage = getCurrentPageIndex();

        adjustScale = -1.0f;

        PdfRenderer pdfRenderer = getPdfRenderer();

        iterateContinuousPages(oldPage, true, true, false,
                (page, matrix, index) -> drawPageRegion(pdfRenderer, page, matrix, index));
    }

    public BackgroundAssist getBackgroundAssist() {
        NotePage notePage = getCurrentPage();
        return getBackgroundAssist(getNote(), notePage);
    }

    public Bitmap getBackgroundBitmap() {
        return backgroundBitmap2;
    }

    public Canvas getBackgroundCanvas() {
        return backgroundCanvas;
    }

    public int getBackgroundColor() {
        return getBackgroundColor(getCurrentPage());
    }

    public int getBackgroundGridColor() {
        return getBackgroundGridColor(getCurrentPage());
    }

    public int getBackgroundGridInterval() {
        return getBackgroundGridInterval(getCurrentPage());
    }

    public int getBackgroundGridLineColorAlpha() {
        NotePage notePage = getCurrentPage();
        if (notePage != null) {
            return notePage.getBackgroundAlphaPercent();
        }
        return 100;
    }

    public int getBackgroundMode(NotePage notePage) {
        if (notePage == null) {
            return backgroundMode;
        }
        return notePage.getBackgroundMode();
    }

    public SizePenInfo getBigPenInfo() {
        return bigPenInfo;
    }

    public float getBigPenMaxSize() {
        return bigPenMaxSize;
    }

    public View getBoard() {
        return board;
    }

    public int getBoardBackgroundColor() {
        NotePage notePage = getCurrentPage();
        if (notePage == null) {
            return backgroundColor;
        }
        return notePage.getBackgroundColor();
    }

    public Canvas getCanvas() {
        return tempCanvas;
    }

    /**
     * Returns null outside fixed-page mode or for a null page. Otherwise it maps the page corners
     * (0,0) and (width,height) to screen coordinates with the given matrix.
     */
    public RectF getClipRect(NotePage p, TransformMatrix matrix) {
        if (!isFixedPageMode()) return null;

        if (p == null) return null;

        getCurrentPageIndex();

        float fixLeft = toScreenPosX(0, matrix);
        float width = getFixedPageWidth(peekPdfRenderer(), p);
        float fixRight = toScreenPosX(width, matrix);

        float fixTop = toScreenPosY(0, matrix);
        float height = getFixedPageHeight(peekPdfRenderer(), p);
        float fixBottom = toScreenPosY(height, matrix);

        RectF rectF = new RectF(fixLeft, fixTop, fixRight, fixBottom);
        return rectF;
    }

    public Context getContext() {
        return context;
    }

    public Bitmap getCurrentBackgroundBitmap() {
        return backgroundBitmap2;
    }

    public Bitmap getCurrentBitmap() {
        return backgroundBitmap;
    }

    public NotePage getCurrentPage() {
        List<NotePage> list = getCurrentPages();
        int page = getCurrentPageIndex();
        // An out-of-range index gives null. The catch also covers the list shrinking between the
        // size check and get().
        if (list == null || page < 0 || list.size() <= page) return null;

        try {
            return list.get(page);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public int getCurrentPageIndex() {
        return noteState.noteInfo.pageIndex;
    }

    public List<NotePage> getCurrentPages() {
        return noteState.pages;
    }

    public List<String> getCustomBackgroundTemplate() {
        return NoteFileUtils.syncNodeFiles(TEMPLATE_DIR);
    }

    public int getDefaultStickyColor() {
        return defaultStickyColor;
    }

    /**
     * With acceleration, the result is 2 if either canvas side exceeds 3000, otherwise 1. Without
     * it, the result is the display density divided by 1.7; density 3.4 gives 2.0. The metrics are
     * read once and cached, and context must already be set.
     */
    public float getDensity() {
        if (PaintView.isAccelerate()) {
            if (canvasWidth > 3000 || canvasHeight > 3000) {
                return 2f;
            }
            return 1f;
        }

        if (displayMetrics == null) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            displayMetrics = dm;
        }

        return displayMetrics.density / 1.7f;
    }

    private float pressureYStart = 0.1F;
    private String tryPassword = null;
    private int subMode = -1;
    private boolean showRoomInfo = true;
    private float pressureEraserThreshold = 0.45F;
    private int selectedEdgeColor;
    private int secondPenColor;
    private float penWidth = 2;
    private String userId;
    private PdfPageCache.PageLinks pdfLinkerResult;

    private int maxPen = 100;

    private int longPressedDistance = 5;
    private int touchOffsetX;
    private int touchOffsetY;
    private String lastNotePath;

    public HandWriteMode getHandWriteMode() {
        return handWriteMode;
    }

    public enum ScrollEndState {
        top,
        halfTop,
        bottom,
        halfBottom,
        middle,
    }

    public PenType getPenType() {
        return this.penType;
    }

    public final float getScale() {
        return this.getShapeMatrix().scaleX;
    }

    public boolean getShowRoomInfo() {
        return this.showRoomInfo;
    }

    /**
     * An empty list when there is no network manager.
     */
    public List<PanelNetManager.NetEraseRect> getNetEraseRect() {
        return this.netManager == null ? new ArrayList<>() : this.netManager.getNetEraseRects();
    }

    public FunPenAction getNetPenAction() {
        return this.funPenAction;
    }

    /**
     * Returns a new list, so the caller can change it without touching funPens. An empty list is
     * returned when there are no pens.
     */
    public List<FunPen> getNetPaintingPens() {
        return this.funPens != null ? new ArrayList(this.funPens) : new ArrayList();
    }

    public int getMaxPen() {
        return this.maxPen;
    }

    public PanelHandler getMessageHandler() {
        return this.handler;
    }

    /**
     * Queues network pen events for a consumer that waits on eventSemaphore. Type 10 with no
     * payload is dropped, and nothing is queued outside a room. Each queued PendingEvent releases
     * exactly one permit, so permits and queue entries stay equal in number.
     */
    public void handleEventListener(int eventType, List<? extends PageStateHolder> eventData, Object data) {
        if(eventType == 10 && eventData == null) {
            return;
        }
        if(!this.isInRoom()) {
            return;
        }

        // Fade-line moves are sent in batches of two; up and down flush the batch at once.
        if(eventType == 27) {
            this.netPenActions.add(new PanelNetManager.NetPenActionData(27, data));
            if(this.netPenActions.size() >= 2) {
                synchronized(this.pendingEvents) {
                    // The batch is copied before clear() below empties the shared list. Two moves
                    // m1, m2 become one event 36 holding [m1, m2].
                    this.pendingEvents.add(new PendingEvent(36, null, new ArrayList<PanelNetManager.NetPenActionData>(this.netPenActions)));
                }

                this.eventSemaphore.release();
                this.netPenActions.clear();
            }
        } else if(eventType == 28 || eventType == 26) {
            this.netPenActions.add(new PanelNetManager.NetPenActionData(eventType, data));

            synchronized(this.pendingEvents) {
                // Whatever moves are pending go out with this event. m1 followed by a type 28
                // gives one event 36 holding [m1, 28].
                this.pendingEvents.add(new PendingEvent(36, null, new ArrayList<PanelNetManager.NetPenActionData>(this.netPenActions)));
            }

            this.eventSemaphore.release();
            this.netPenActions.clear();
        } else {
            synchronized(this.pendingEvents) {
                this.pendingEvents.add(new PendingEvent(eventType, eventData, data));
            }

            this.eventSemaphore.release();
        }
    }

    public DocumentInfo getNote() {
        return this.noteState;
    }

    public NoteInfo getNoteInfo() {
        return this.noteState.noteInfo;
    }

    /**
     * Refreshes the stored name from the current path before returning it, so this getter changes
     * noteInfo.
     */
    public String getNoteName() {
        NoteFileUtils.initNoteName(this.noteState.noteInfo, this.getNotePath());
        return this.noteState.noteInfo.getName();
    }

    /**
     * An empty string means the note has no path yet. Otherwise the path is made absolute.
     */
    public String getNotePath() {
        if (this.noteState.filePath != null) {
            return new File(this.noteState.filePath).getAbsolutePath();
        }
        return "";
    }

    public String getLastNotePath() {
        return this.lastNotePath;
    }

    public int getWidth() {
        return this.canvasWidth;
    }

    public int getHeight() {
        return this.canvasHeight;
    }

    public int getFullScreenWidth() {
        return this.viewWidth;
    }

    public int getFullScreenHeight() {
        return this.screenHeight;
    }

    public int getMode() {
        return this.mode;
    }

    public int getSubMode() {
        return this.subMode;
    }

    public PdfPageCache.PageLinks getPdfLinkerResult() {
        return this.pdfLinkerResult;
    }

    public Bitmap getPdfPageBitmap(PdfRenderer renderer, String pdfFile, NotePage notePage, float zoom, float density, TransformMatrix offset) {
        // Zoom and density are truncated to ints, so a zoom of 1.5 is passed as 1. Returns null
        // when there is no page cache.
        return this.renderHelper == null ? null : this.renderHelper.renderPageBitmap(renderer, pdfFile, notePage, (int) zoom, (int) density, offset);
    }

    public PdfRenderer getPdfRenderer() {
        return this.peekPdfRenderer();
    }

    /**
     * Counts the pages field directly, not the list from getCurrentPages().
     */
    public int getPageRecycleCount() {
        return this.pages.size();
    }

    public void handleNormalPaint(int source, int action, float x, float y, long downTime, int pressure, float size, int metaState, float orientation, int edgeFlags, int toolType, long x1, long y1) {
        if(this.penAction != null) {
            this.penAction.onPointEvent(this, source, action, x, y, downTime, pressure, size, metaState, orientation, edgeFlags, toolType, x1, y1, true, false);
        }
    }

    /**
     * The single listener runs first, then the registered listeners in order.
     */
    public void handleDrawEventListener(Rect rect) {
        if(this.drawEventListener != null) {
            this.drawEventListener.onDrawEventListener(rect);
        }

        for (OnDrawEventListener itemListener : this.drawEventListeners) {
            itemListener.onDrawEventListener(rect);
        }

    }

    public EraseAction getEraseAction() {
        return this.getEraseAction(true);
    }

    public SizePenInfo getListtlePenInfo() {
        return this.littlePenInfo;
    }

    public float getLittlePenMaxSize() {
        return this.littlePenMaxSize;
    }

    public float getFingerMaxSize() {
        return this.fingerMaxSize;
    }

    public float getPressureEraserThreshold() {
        return this.pressureEraserThreshold;
    }

    public float getPressureFactor() {
        return this.pressureFactor;
    }

    public float getPressureOffset() {
        return this.pressureOffset;
    }

    public float getPressureYstart() {
        return this.pressureYStart;
    }

    /**
     * Reads the first column of the last row, so defaultEraseSizes must be set and non-empty
     * before this is called.
     */
    public float getMinEraseSize() {
        float[][] sizes = defaultEraseSizes;
        return sizes[sizes.length - 1][0];
    }

    public SmartMode getPenButtonMode() {
        return this.penButtonMode;
    }

    public SmartMode getPenPressureMode() {
        return this.penPressureMode;
    }

    /**
     * Maps the pen-button mode to a status code. size gives 2, material 7 and selection 6. auto
     * gives 7 only when penButtonForAuto is 2, otherwise 2. Any other mode inverts this: 2 when
     * penButtonForAuto is 2, otherwise 7.
     */
    public int getPenButtonStatus() {
        if (this.penButtonMode == SmartMode.size) {
            return STATUS_ERASE_SIZE;
        } else if(this.penButtonMode == SmartMode.material) {
            return STATUS_ERASE_MATERIAL;
        } else if(this.penButtonMode == SmartMode.selection) {
            return STATUS_SELECTION;
        } else if(this.penButtonMode == SmartMode.auto) {
            return this.penButtonForAuto == 2 ? STATUS_ERASE_MATERIAL : STATUS_ERASE_SIZE;
        } else {
            return this.penButtonForAuto == 2 ? STATUS_ERASE_SIZE : STATUS_ERASE_MATERIAL;
        }
    }

    /**
     * Like getPenButtonStatus, but selection has no branch of its own, so it takes the inverted
     * mapping in the last branch.
     */
    public int getPenPressureErase() {
        if (this.penPressureMode == SmartMode.size) {
            return STATUS_ERASE_SIZE;
        } else if(this.penPressureMode == SmartMode.material) {
            return STATUS_ERASE_MATERIAL;
        } else if(this.penPressureMode == SmartMode.auto) {
            return this.penPressureForAuto == 2 ? STATUS_ERASE_MATERIAL : STATUS_ERASE_SIZE;
        } else {
            return this.penPressureForAuto == 2 ? STATUS_ERASE_SIZE : STATUS_ERASE_MATERIAL;
        }
    }

    public int getPenColor() {
        return this.penColor;
    }

    public int getFirstPenColor() {
        return this.firstPenColor;
    }

    public int getSecondPenColor() {
        return this.secondPenColor;
    }

    public float getPenWidth() {
        return this.penWidth;
    }

    public int getMaxStep() {
        return this.maxStep;
    }

    /**
     * Fixed-page mode allows one more step of zoom, so 3.0 becomes 4.0.
     */
    public float getMaxScale() {
        if (this.isFixedPageMode()) {
            return this.MAX_SCALE_SIZE + 1.0F;
        }
        return this.MAX_SCALE_SIZE;
    }

    public float getMinScale() {
        return this.MIN_SCALE_SIZE;
    }

    public Bitmap getPureBitmap(NoteInfo note, NotePage notePage, MoveShape move) {
        return PanelPageOpsKt.getPureBitmap(this, note, notePage, move);
    }

    public Bitmap getScreenBitmap(int pageIndex, Bitmap background, int width, int height) {
        return this.getPagePreview(this.getNoteInfo(), this.getPage(pageIndex), background, width, height, this.canvasWidth, this.canvasHeight);
    }

    public Bitmap getNotePreview(String notePath, Bitmap background, int width, int height, int maxWidth, int maxHeight) throws Exception {
        return PanelDispatcher.getNotePreview(this, notePath, background, width, height, maxWidth, maxHeight);
    }

    public Bitmap getPagePreview(NoteInfo info, NotePage is, Bitmap background, int width, int height, int maxWidth, int maxHeight) {
        return this.getPagePreview(this.peekPdfRenderer(), info, is, -1, null, background, width, height, 0, 0, maxWidth, maxHeight, null);
    }

    public Bitmap getPageBitmap(NotePage page, int index, Bitmap bitmap, int width, int height) {
        PdfRenderer renderer = this.peekPdfRenderer();
        NoteInfo noteInfo = this.getNoteInfo();
        PageInfo info = page.pageInfo;
        return this.getPagePreview(renderer, noteInfo, page, index, null, bitmap, width, height, 0, 0, (int) info.width, (int) info.height,
                page.offset);
    }

    public Bitmap getSuitBitmap(int pageIndex, Bitmap background, int width, int height, boolean newBitmap, boolean fix) {
        return PanelPageOpsKt.getSuitBitmap(this, pageIndex, background, width, height, newBitmap, fix);
    }

    public TransformMatrix getSuitFixedPageMatrix(PdfRenderer renderer, NotePage page, int index, int width, int height) {
        return PanelDispatcher.getSuitFixedPageMatrix(this, renderer, page, index, width, height);
    }

    public TransformMatrix getSuitScaleShapeMatrix(NotePage page, float scale) {
        return PanelDispatcher.getSuitScaleShapeMatrix(this, page, scale);
    }

    public Bitmap getPdfPagePreview(PdfRenderer renderer, NoteInfo info, NotePage is, int index, Canvas param, Bitmap background, int width, int height) {
        return  PanelDispatcher.getPdfPagePreview(this, renderer, info, is, index, param, background, width, height);
    }

    public int getPenCurveLevel() {
        return this.penCurveLevel;
    }

    public void handleOnScrollEnd(ScrollEndState scrollEndState) {
        if(this.scrollListener != null) {
            this.scrollListener.onScrollEnd(this, scrollEndState);
        }

    }

    public NoteInfo.PageOrientation getPageOrientation() {
        NotePage page = this.getCurrentPage();
        return this.getPageOrientation(page);
    }

    /**
     * Returns null rather than throwing for an index outside the current page list.
     */
    public NotePage getPage(int index) {
        List<NotePage> currentPages = this.getCurrentPages();
        if (index >= 0 && index < currentPages.size()) {
            return currentPages.get(index);
        }
        return null;
    }

    /**
     * Loads the page on first access. A load failure is only logged, and the page is still
     * returned unloaded. An out-of-range index gives null.
     */
    public NotePage getPageAndLoad(int index) {
        List<NotePage> currentPages = this.getCurrentPages();
        if (index >= 0 && index < currentPages.size()) {
            NotePage page = currentPages.get(index);
            if (page != null && !page.isContentLoaded()) {
                try {
                    page.loadContent(getResPagePath(this.getNoteInfo(), page));
                } catch (Exception e) {
                    XLog.error("load page " + page.pageInfo.id, e);
                }
            }
            return page;
        }
        return null;
    }

    public Rect getPageRect(int index) {
        return this.getPageRect(index, true);
    }

    public float getFixedPageHeight(NotePage page, int index) {
        return this.getFixedPageHeight(this.peekPdfRenderer(), page);
    }

    public float getFixedPageWidth(NotePage page, int index) {
        return this.getFixedPageWidth(this.peekPdfRenderer(), page);
    }

    public float getPageScreenBottom() {
        return this.toScreenPosY(this.getFixedPageHeight(this.getCurrentPage(), this.getCurrentPageIndex()));
    }

    public float getPageScreenRight() {
        return this.toScreenPosX(this.getFixedPageWidth(this.getCurrentPage(), this.getCurrentPageIndex()));
    }

    /**
     * Returns the current page's own matrix object, so callers that change it move that page.
     * Infinite offsets are reset to 0 in place, while NaN passes through. With no current page, a
     * new matrix is returned and changes to it are not kept.
     */
    public TransformMatrix getShapeMatrix() {
        if (this.getCurrentPage() == null) {
            return new TransformMatrix();
        }
        TransformMatrix matrix = this.getCurrentPage().offset;
        if (Float.isInfinite(matrix.offsetX)) {
            matrix.offsetX = 0.0F;
        }
        if (Float.isInfinite(matrix.offsetY)) {
            matrix.offsetY = 0.0F;
        }
        return matrix;
    }

    public float getOffsetX() {
        return this.getShapeMatrix().offsetX;
    }

    public float getOffsetY() {
        return this.getShapeMatrix().offsetY;
    }

    public float getOffsetXForEnd(TransformMatrix matrix, float position) {
        return this.getOffsetXForWidth(matrix, position, this.getWidth());
    }

    public float getOffsetXForStart(TransformMatrix matrix, float position) {
        return this.getOffsetXForWidth(matrix, position, 0.0F);
    }

    /**
     * position * scale - width. Position 500 at scale 2 with width 1920 gives 1000 - 1920 = -920.
     * A width of 0 gives 1000.
     */
    public float getOffsetXForWidth(TransformMatrix matrix, float position, float width) {
        return position * matrix.scaleX - width;
    }

    public float getOffsetYForEnd(TransformMatrix matrix, float position) {
        return this.getOffsetYForHeight(matrix, position, this.getHeight());
    }

    /**
     * Same formula on the Y axis. Position 300 at scale 1.5 with height 1080 gives 450 - 1080 =
     * -630.
     */
    public float getOffsetYForHeight(TransformMatrix matrix, float position, float height) {
        return position * matrix.scaleY - height;
    }

    public float getOffsetYForStart(TransformMatrix matrix, float position) {
        return this.getOffsetYForHeight(matrix, position, 0.0F);
    }

    public void handleSingleClick(float x, float y) {
        if(this.isClickLinkJump()) {
            this.isInTapRange(x, y);
        }

    }

    /**
     * In continuous fixed-page mode with an active selection, the current page is set again and
     * marked dirty before the listener is told.
     */
    public void handleSelecteRelease(Rect clipRect) {
        if(this.isContinuousFixedPages() && this.isSelected()) {
            this.setPageAndDirty(this.currentPageIndex);
        }

        if(this.selectMoveListener != null) {
            this.selectMoveListener.onSelectRelease(clipRect);
        }

    }

    /**
     * Any pending paste is cleared before the move is reported.
     */
    public void handleSelecteMove(Rect clipRect) {
        PasteAction.clearPaste();
        if(this.selectMoveListener != null) {
            this.selectMoveListener.onSelectMove(clipRect);
        }

    }

    public int getLongPressedDistance() {
        return this.longPressedDistance;
    }

    public void handleSelecteDown() {
        if(this.selectMoveListener != null) {
            this.selectMoveListener.onSelectDown();
        }

    }

    public void handleOnScaleChanged() {
        if(this.onScaleChangedListener != null) {
            this.onScaleChangedListener.onScaleChangedListener(this.getScale());
        }

    }

    public SelectAction getSelectAction() {
        return this.selectAction;
    }

    /**
     * Null both when nothing is selected and when the selection has not changed.
     */
    public List<Material> getSelectedMaterials() {
        return this.selectAction == null || !this.selectAction.isChanged() ? null : this.selectAction.getMaterials();
    }

    /**
     * An empty Rect stands for no selection, so callers need no null check.
     */
    public Rect getSelectedRect() {
        if (this.isSelected()) {
            return this.getSelector().rect();
        }
        return new Rect();
    }

    public Selector getSelector() {
        return this.selector;
    }

    public int getSelectedEdgeColor() {
        return this.selectedEdgeColor;
    }

    /**
     * The most recently appended material on the current page, or null when there is no page or
     * the page is empty.
     */
    public Material getLastMaterial() {
        NotePage currentPage = this.getCurrentPage();
        if (currentPage == null) {
            return null;
        }
        int size = currentPage.materials.size();
        if (size < 1) {
            return null;
        }
        return currentPage.materials.get(size - 1);
    }

    /**
     * Linear search over the current page. The first material with the id wins, and null means
     * none matched.
     */
    public Material getMaterial(int id) {
        List<Material> materials = this.getMaterials();
        int size = materials.size();
        for (int index = 0; index < size; index++) {
            Material material = materials.get(index);
            if (material.getId() == id) {
                return material;
            }
        }
        return null;
    }

    /**
     * The current page's live list, so changes affect the page. With no page, a throwaway empty
     * list is returned and additions to it are lost.
     */
    public List<Material> getMaterials() {
        NotePage currentPage = this.getCurrentPage();
        if (currentPage == null) {
            return new ArrayList<>();
        }
        return currentPage.materials;
    }

    public MaterialList.OnElementChangedListener<Material> getOnElementChangedListener() {
        return this.materialChangeListener;
    }

    public List<OfficeMaterial> getOffices() {
        return this.officeMaterials;
    }

    public OfficeMaterial getShowingOffice() {
        return this.officeMaterial;
    }

    public PanelNetManager getPanelNetManager() {
        return this.netManager;
    }

    public PanelUserManager getPanelUserManager() {
        return this.userManager;
    }

    /**
     * Role index 0 when there is no network manager.
     */
    public int getRoleIndex() {
        PanelNetManager manager = this.netManager;
        if (manager == null) {
            return 0;
        }
        return manager.getRoleIndex();
    }

    public String getPassword() {
        return this.noteState.fileName;
    }

    public String getTryPassword() {
        return this.tryPassword;
    }

    public int getVersion() {
        return this.noteState.currentPageIndex;
    }

    /**
     * Null if the package manager cannot find this app's own package.
     */
    public String getVersionName() {
        PackageManager packageManager = this.context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(this.context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return packageInfo.versionName;
    }

    public String getSearchPattern() {
        return this.searchPattern;
    }

    public int getStatus() {
        return this.status;
    }

    public SwipeOrientation getSwipeOrientation() {
        return this.swipeOrientation;
    }

    public String getTemplateFile() {
        return this.getNotePath();
    }

    /**
     * Null when no note info can be read for the path.
     */
    public String getTemplateName(String path) {
        NoteInfo noteInfo = this.getNoteInfo(path);
        if (noteInfo == null) {
            return null;
        }
        return noteInfo.name;
    }

    public int getTouchOffsetX() {
        return this.touchOffsetX;
    }

    public int getTouchOffsetY() {
        return this.touchOffsetY;
    }

    public String getUserId() {
        return this.userId;
    }

    public PanelGlView getView() {
        return this.glView;
    }

    public WorkMode getWorkMode() {
        return this.workMode;
    }

    public Bitmap getWorkingBitmap() {
        return this.tempBitmap;
    }

    /**
     * Marks the working canvas as in use on every call, even when null is returned. Callers must
     * handle null, which comes back after an out-of-memory error. When the canvas size is not
     * positive, the canvas comes back with whatever bitmap it already had, or none.
     */
    public Canvas getWorkingCanvas() {
        this.drawing2 = true;
        if (this.tempCanvas2 == null) {
            this.tempCanvas2 = new Canvas();
        }
        if (this.canvasWidth > 0 && this.canvasHeight > 0) {
            try {
                // Reallocate the working bitmap when the panel size has changed.
                Bitmap bitmap = this.tempBitmap;
                if (bitmap == null || bitmap.getWidth() != this.canvasWidth || this.tempBitmap.getHeight() != this.canvasHeight) {
                    Bitmap oldBitmap = this.tempBitmap;
                    if (oldBitmap != null && !oldBitmap.isRecycled()) {
                        this.tempBitmap.recycle();
                    }
                    Bitmap newBitmap = this.tempBitmap = Bitmap.createBitmap(this.canvasWidth, this.canvasHeight, Bitmap.Config.ARGB_8888);
                    this.tempCanvas2.setBitmap(newBitmap);
                }
            } catch (OutOfMemoryError e) {
                // Dropping the canvas makes the next call create a fresh one and retry the
                // allocation.
                this.tempCanvas2 = null;
                return null;
            }
            return this.tempCanvas2;
        }
        return this.tempCanvas2;
    }

    private static boolean showPromptToday;

    private boolean restoreModeOnUp = false;

    private boolean canvasReady = false;
    private boolean ignoreTouch = false;
    private boolean pressureEraser = true;
    private boolean hasPointUp = false;
    private boolean clickLinkJump = false;
    private boolean doubleClickUndo = false;

    FingerMotion gestureHelper = new FingerMotion();
    Boolean moveStarted = false;
    private boolean fingerPenEnabled;
    private boolean eraseRealtime;

    public enum SizePen {
        Little,
        Big
    }

    public boolean handleTouch(final MotionEvent event) {
        if (ignoreTouch) {
            return true;
        }
        int actionMasked = event.getActionMasked();
        // 取消事件：结束当前笔迹后直接返回
        if ((status == 5 || status == 0) && event.getDevice() != null && actionMasked == MotionEvent.ACTION_CANCEL) {
            if (selectPenAction() != null) {
                selectPenAction().clearPointStates(this, true);
            }
            PaintView.isAccelerate();
            return true;
        }
        // Any stroke still open is finished before a new down, so the new contact never extends
        // the previous stroke.
        if (isDownEvent(actionMasked) && selectPenAction() != null) {
            selectPenAction().clearPointStates(this, true);
        }
        if (isDownEvent(actionMasked)) {
            bitmapDeferred = false;
            // A down that comes within 250 ms of the previous event and lands more than 600 px
            // from it forces status 0. This check is skipped on pads. It must run before
            // lastSyncTime and lastX/lastY are overwritten below, because it compares against the
            // previous event.
            if (!PaintView.isPad() && event.getEventTime() - lastSyncTime < 250.0f) {
                float x = event.getX();
                float y = event.getY();
                if (Math.hypot(x - lastX, y - lastY) > 600.0d) {
                    setStatus(0, true);
                }
            }
        }
        lastSyncTime = event.getEventTime();
        lastX = event.getX();
        lastY = event.getY();
        // Every down starts a new move, so the previous move bitmap is recycled here rather than
        // reused.
        if (isDownEvent(actionMasked)) {
            moveStarted = false;
            if (moveBitmap != null) {
                moveBitmap.recycle();
                moveBitmap = null;
            }
            isMoveLoaded = false;
            ignoreTouch = false;
            if (eraseFlag) {
                handler.removeMessages(3);
            }
        } else if (isUpEvent(actionMasked)) {
            moveStarted = false;
        }
        if (ignoreTouch) {
            return true;
        }
        if (isDownEvent(actionMasked)) {
            ignoreTouch = false;
            handler.removeMessages(2);
        }
        notifyTouchListener(event);
        PanelNetManager netManager = this.netManager;
        // In a locked room only the locker may draw. For everyone else the event is reported as
        // not handled and nothing else runs.
        if (netManager != null && netManager.isInRoom()) {
            if (this.netManager.isRoomLocked() && !this.netManager.isLocker()) {
                return false;
            }
            handleTouchDown2(event);
        }
        // Erase by flag starts only on a down when nothing is being worked on. EraseAction.width
        // and height are static and shared. They are overwritten only when both stored sizes are
        // positive; otherwise the previous sizes stay.
        if (eraseFlag && isDownEvent(actionMasked) && !isWorking() && isSupportSizeErase()) {
            setStatus(2);
            if (eraseWidth > 0 && eraseHeight > 0) {
                EraseAction.width = eraseWidth;
                EraseAction.height = eraseHeight;
            }
        }
        int i2 = status;
        // Statuses 0, 2, 3 and 4 skip pre-handling; all others go through it.
        if (i2 != 0 && i2 != 4 && i2 != 3 && 2 != i2) {
            handleTouch3(event);
        }
        event.getPointerCount();
        if (isDownEvent(actionMasked)) {
            downX = event.getX();
            downY = event.getY();
            cachedMaterials.clear();
            // In MODE_ERASE_SIZE the current materials are appended on each down. The list is not
            // cleared at this point.
            if (getMode() == MODE_ERASE_SIZE) {
                netEraseMaterials.addAll(getMaterials());
            }
        } else {
            isUpEvent(actionMasked);
        }
        // Palm detection can run from two branches for the same down. The first covers a plain
        // down outside erasing. The second covers any down or pointer down within 120 ms of the
        // gesture start while in status 5 or 4.
        if (isSupportSizeErase() && !isWorking() && !isForceErase() && getStatus() != 2 && isDownEvent(actionMasked)) {
            detectPalmTouch(event);
        }
        if (isSupportSizeErase() && (actionMasked == MotionEvent.ACTION_POINTER_DOWN || actionMasked == MotionEvent.ACTION_DOWN)
                && event.getEventTime() - event.getDownTime() < 120) {
            if (status == 5 || status == 4) {
                detectPalmTouch(event);
            }
        }
        // Move and scale handling wins. When it consumes the event, no pen, erase or selection
        // handler sees it.
        if (handleMoveTouch(event)) {
            return true;
        }

        // In status 5 the contact size of pointer 0 picks the tool. A little size loads the
        // little-pen settings and a big size loads the big-pen settings, and both switch to status
        // 0. A finger may switch to erasing. Any other size loads the big-pen settings but keeps
        // status 5 and does not mark a special pen.
        if (isDownEvent(actionMasked) &&
                (status == 5 && isSupportSizePen())) {
            if (isLittlePen(event, 0)) {
                if (null != sizePenChangedListener) {
                    sizePenChangedListener.penChanged(SizePen.Little);
                }
                SizePenInfo pen = getListtlePenInfo();
                setMainPenType(pen.type);
                setPenColor(pen.color, false);
                setPenWidth(pen.width);
                setSpecialPen(true);
                setStatus(0, true);
            } else if (isBigPen(event, 0)) {
                if (null != sizePenChangedListener) {
                    sizePenChangedListener.penChanged(SizePen.Big);
                }
                SizePenInfo pen = getBigPenInfo();
                setMainPenType(pen.type);
                setPenColor(pen.color, false);
                setPenWidth(pen.width);
                setSpecialPen(true);
                setStatus(0, true);
            } else if (isFingerErase() && isFinger(event, 0)) {
                setStatus(2);
                EraseAction.resetSize();
            } else {
                SizePenInfo pen = getBigPenInfo();
                setMainPenType(pen.type);
                setPenColor(pen.color, false);
                setPenWidth(pen.width);
            }
        }
        switch (status) {
            case 0:
                if (dispatchTouchEvent(event)) {
                    return true;
                }
                break;
            case 2:
                handleEraseTouch2(event);
                break;
            case 5:
                if (isDownEvent(actionMasked)) {
                    if (isStylusEvent(event) && isEnableFingerPen()) {
                        setEnableFingerPen(false);
                    }
                }
                if (handleTouchEvent(event)) {
                    return true;
                }
                break;
            case 6:
            case 9:
                handleSelectTouch(event);
                // Status 6 restores mode 0 on the first up only, because the flag is cleared
                // afterwards.
                if (isUpEvent(actionMasked) && this.restoreModeOnUp) {
                    setMode(MODE_PAINT, false, true);
                    setDrawSelector(true);
                    this.restoreModeOnUp = false;
                }
                break;
            case 7:
                handleEraseTouch(event);
                break;
            default:
                handleShapeTouch(event);
                break;
        }
        // The listener gets a box centred on the touch, sized by the shared EraseAction
        // dimensions. Halves use integer division, so a width of 41 gives a half of 20, and the
        // reported box is 40 px wide.
        if (eraseListener != null && getStatus() == 2) {
            if (isUpEvent(actionMasked)) {
                eraseListener.onEnd();
            } else {
                int x = (int) event.getX();
                int y = (int) event.getY();
                int halfWidth = EraseAction.width / 2;
                int halfHeight = EraseAction.height / 2;
                eraseListener.onErase(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
            }
        }
        // This is true only for an up event. After it the panel always ends in status 5, and any
        // status-specific work has to happen before that reset.
        if (!(!isUpEvent(actionMasked))) {
            if (!isEnableMoveAndScale() && event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
                float threshold = Utils.dpiTopixel(context, 150);
                float distance = (float) Utils.pointDistance(lastDownEvent.getX(),
                        lastDownEvent.getY(), event.getX(), event.getY());
                // The hint shows only while the counter is exactly 1, so a finger lift after one
                // earlier lift must have travelled more than 150 dp from the last down. The
                // counter keeps growing, and message 19 is re-armed for 1000 ms on every finger
                // up.
                if (distance > threshold && disableScaleHintCount == 1) {
                    showTost(R.string.disable_scale_hint);
                }
                disableScaleHintCount++;
                handler.removeMessages(19);
                handler.sendEmptyMessageDelayed(19, 1000);
            }
            releaseWorkingCanvas();
            drawing = false;
            // Leaving status 0 schedules message 1 after defaultPageLimit milliseconds, which is
            // 50 by default. Any pending message 1 or 2 is cancelled first so that only one is
            // queued.
            if (status == 0) {
                setStatus(5, true);
                handler.removeMessages(1);
                handler.removeMessages(2);
                handler.sendEmptyMessageDelayed(1, defaultPageLimit);
            } else {
                setOperating(false);
            }
            // This check must come before the unconditional setStatus(5) below, otherwise status 4
            // could never be seen here.
            if (status == 4) {
                handler.removeMessages(18);
                Message message = handler.obtainMessage(18, 0);
                handler.sendMessageDelayed(message, 100);
            }
            setStatus(5);
            if (isDrawShapeMode() && isOnceDrawShape()) {
                setMode(MODE_PAINT, true, true);
            }

        }
        return true;
    }

    /**
     * Only the distance to each material's top-left corner is measured, within 10 dp, and empty
     * rects are ignored. A copy of the list is iterated, so changes to the materials list during
     * the loop are not seen.
     */
    public boolean hasMaterialIn(int x, int y) {
        List<Material> materials = new ArrayList(getMaterials());
        int validDpi = Utils.dpiTopixel(getContext(), 10);
        for (Material material : materials) {
            Rect materialRect = material.rect();
            if (materialRect.isEmpty()) continue;
            int dx = materialRect.left - x;
            int dy = materialRect.top - y;
            double distance = Math.sqrt(dx * dx + dy * dy);
            if (distance < validDpi) return true;
        }
        return false;
    }

    public boolean hasNetErase() {
        PanelNetManager netManager = this.netManager;
        return netManager != null && !netManager.getNetEraseRects().isEmpty();
    }

    public boolean hasNetPens() {
        return !funPens.isEmpty() || !pens.isEmpty();
    }

    /**
     * Either a valid plug file or a built-in one is enough.
     */
    public boolean hasOfficePlug() {
        if (LibreOfficeKit.isPlugFileOk(this.context)) {
            return true;
        }
        if (LibreOfficeKit.hasBuiltinPlugFile(this.context)) {
            return true;
        }
        return false;
    }

    /**
     * A null or empty password counts as no password.
     */
    public boolean hasPassword() {
        return this.noteState.fileName != null && !this.noteState.fileName.isEmpty();
    }

    public boolean hasPastePage() {
        return PanelManagerPageExtend.hasPastePage();
    }

    public boolean hasPointUp() {
        return hasPointUp;
    }

    public String importPdf(String str, String str2, boolean z) {
        return NoteHelper.Companion.importPdf(this, str, str2, z);
    }

    /**
     * Returns -1 when the page is not in the current pages.
     */
    public int indexOfPages(NotePage notePage) {
        return getCurrentPages().indexOf(notePage);
    }

    public void init(SurfaceHolder surfaceHolder, int width, int height) {
        this.surfaceHolder = surfaceHolder;
        if (this.inputHandler == null) {
            this.inputHandler = new StrokeBeautifier(this);
        }
        // A second init only re-registers the receiver and resizes. Bitmaps and canvases are
        // created once per instance.
        if (this.initialized) {
            registerCoverReceiver();
            reSize(width, height);
            return;
        }
        this.initialized = true;
        registerPanel(this);
        long currentTimeMillis = System.currentTimeMillis();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(displayMetrics);
        this.viewWidth = displayMetrics.widthPixels;
        this.screenHeight = displayMetrics.heightPixels;
        // A zero or negative size falls back to the real display size, not the size of the view.
        if (width <= 0) {
            width = this.viewWidth;
        }
        if (height <= 0) {
            height = this.screenHeight;
        }
        XLog.dbg("PanelManager init 1.0.1, 2021-08-04-09:09:57");
        // 画板位图比画布宽高各大三分之一
        int boardWidth = (int) (width / 3.0f) + width;
        int boardHeight = (int) (height / 3.0f) + height;
        this.boardBitmap = Bitmap.createBitmap(boardWidth, boardHeight, Bitmap.Config.ARGB_8888);
        this.backBitmap = Bitmap.createBitmap(boardWidth, boardHeight, Bitmap.Config.ARGB_8888);
        this.boardCanvas = new Canvas();
        this.boardCanvas.setBitmap(this.boardBitmap);
        this.tempCanvas = new Canvas();
        this.tempCanvas.setDrawFilter(this.drawFilter);
        this.canvasWidth = width;
        this.canvasHeight = height;
        this.backgroundBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.tempCanvas.setBitmap(this.backgroundBitmap);
        this.funPenAction.init();
        this.funPenAction2.init();
        this.funPenAction2.setColor(this.penColor);
        this.funPenAction2.setWidth(this.penWidth);
        EraseAction.init();
        this.backgroundCanvas = new Canvas();
        this.backgroundBitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.backgroundCanvas.setBitmap(this.backgroundBitmap2);
        this.backgroundBitmap3 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (!isDefaultBackgroundMovable()) {
            setBoardBackgroundColor(this.backgroundColor, false, false);
        }
        if (isTransparentBackground()) {
            this.backgroundCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        // This is set before setMaxImage and the cache sizing below, which run against the new
        // canvas size.
        this.canvasReady = true;
        setMaxImage(this.canvasWidth, this.canvasHeight);
        PenAction.setCacheSize(this.canvasWidth, this.canvasHeight);
        PasteAction.reset();
        registerCoverReceiver();
        // A transparent background initializes on this thread. Otherwise the page commit runs on a
        // new thread, so drawing below may happen before it.
        if (isTransparentBackground()) {
            initialize();
        } else {
            Utils.runInNewThread(100, (obj) -> {
                onPageCommit(obj);
            });
        }
        if (getCurrentPage() != null) {
            drawBackground();
        }
        drawScreen();
        SurfaceHolder surfaceHolder2 = this.surfaceHolder;
        if (surfaceHolder2 != null) {
            // This keeps the surface buffer at the canvas size rather than the view size.
            surfaceHolder2.setFixedSize(this.canvasWidth, this.canvasHeight);
        }
        XLog.dbg("PanelManager: " + (System.currentTimeMillis() - currentTimeMillis));
        // The .nomedia markers keep Android media scanning out of these directories. They are
        // created off the calling thread.
        Utils.runInNewThread(obj -> {
            FileUtils.createNewFile(PDF_DOC_DIR + "/.nomedia");
            FileUtils.createNewFile(BACKUP_NOTE_DIR + "/.nomedia");
            FileUtils.createNewFile(RECYCLED_NOTE_DIR + "/.nomedia");
        });
        // Temporary files from earlier runs are discarded on every first init. A failed delete
        // does not stop init.
        try {
            File f = new File(TEMP_DIR);
            if(f.exists()){
                FileUtils.deleteDirectory(f);
            }
        }catch (Exception ex){
        }

        // This replaces the 20 px field default with a density-scaled 40 dp.
        doubleTapSlop = Utils.dpiTopixel(context, 40);
        lastScale = Utils.dpiTopixel(context, 40);

        showPromptToday = PanelDispatcher.shouldShowPromptToday(this);
        adjustZoom(1.0f);
    }

    public boolean insertImage(String str, boolean bb, float f, float f2) {
        return PanelDispatcher.insertImageFromPath(this, str, bb, f, f2);
    }

    public Image insertImageWithBitmap(Bitmap bitmap, boolean z, float x, float y) {
        return insertImage(bitmap, z, x, y, null);
    }

    public MultiText insertLink(LinkInfo linkInfo, float x, float y, boolean z) {
        return PanelDispatcher.insertLinkText(this, linkInfo, x, y, z);
    }

    public void insertPPT(Activity activity, String str, boolean z) {
        PPTMaterial pPTMaterial = new PPTMaterial(activity, this, str);
        addAction(addMaterial(pPTMaterial), new InsertOfficeAction(pPTMaterial));
        reDraw();
        if (z) {
            sendInsertPPTEvent(pPTMaterial);
        }
    }

    public void insertPdf(Activity activity, String str, boolean z) {
        PdfMaterial pdfMaterial = new PdfMaterial(activity, this, str);
        addAction(addMaterial(pdfMaterial), new InsertOfficeAction(pdfMaterial));
        reDraw();
        if (z) {
            sendInsertPdfEvent(pdfMaterial);
        }
    }

    public boolean insertText(String str, float x, float y, float width, boolean cursor, boolean z) {
        return PanelDispatcher.insertTextMaterial(this, str, x, y, width, cursor, z);
    }

    public void insertWord(Activity activity, String str, boolean z) {
        WordMaterial wordMaterial = new WordMaterial(activity, this, str);
        addAction(addMaterial(wordMaterial), new InsertOfficeAction(wordMaterial));
        reDraw();
        if (z) {
            sendInsertWordEvent(wordMaterial);
        }
    }

    public boolean isActionDone() {
        return this.actionDone;
    }

    public boolean isAutoShape() {
        return this.autoShape;
    }

    public boolean isBackgroundMovable() {
        return isBackgroundMovable(getCurrentPage());
    }

    public boolean isBadTouch() {
        return badTouch;
    }

    /**
     * The range is the little maximum plus or minus half of it, exclusive: (0.000185, 0.000555)
     * with the default of 0.00037.
     */
    public boolean isBetweenLittleAndBig(float f) {
        float lps = littlePenMaxSize / 2;
        return f > (littlePenMaxSize -lps) && f < (littlePenMaxSize +lps);
    }

    public boolean isBeyondPaper() {
        return this.beyondPaper;
    }

    /**
     * Big means a contact size from littlePenMaxSize inclusive up to bigPenMaxSize exclusive,
     * which is [0.00037, 0.001205) by default.
     */
    public boolean isBigPen(MotionEvent motionEvent, int toolIndex) {
        float f = motionEvent.getSize(toolIndex);
        return f >= littlePenMaxSize && f < bigPenMaxSize;
    }

    public boolean isBitmapScreen() {
        return this.bitmapScreen;
    }

    public boolean isBusy() {
        return this.busy;
    }

    /**
     * An empty page list also counts as clear.
     */
    public boolean isClear() {
        for (NotePage notePage : getCurrentPages()) {
            if (!(notePage.actionManager.isEmpty())) {
                return false;
            }
        }
        return true;
    }

    public boolean isClickLinkJump() {
        return this.clickLinkJump;
    }

    public boolean isCompletedDraw() {
        return this.completedDraw;
    }

    /**
     * All three conditions are required; the flag alone does nothing.
     */
    public boolean isContinuousFixedPages() {
        return canUseProFeature() && isFixedPageMode() && this.continuousFixed;
    }

    /**
     * On a 1920x1080 panel, left-hand mode uses x 0 to 384 and y 756 to 1080; otherwise x 1536 to
     * 1920 with the same rows. RectF.contains excludes the right and bottom edges.
     */
    public boolean isCorner(float f, float f2) {
        float width = (float) getWidth();
        float height = (float) getHeight();
        return (this.handWriteMode == HandWriteMode.LEFT_HAND ?
                new RectF(0.0f, height * 0.7f, 0.2f * width, height) : new RectF(width * 0.8f, height * 0.7f, width, height)).contains(f, f2);
    }

    public boolean isDefaultBackgroundMovable() {
        return this.backgroundMovable;
    }

    public boolean isDestroy() {
        return this.destroyed;
    }

    public boolean isDirty() {
        return this.noteState.modified;
    }

    public boolean isDocumentNote(NoteInfo noteInfo) {
        return noteInfo != null && noteInfo.type == NoteInfo.NoteType.document;
    }

    public boolean isDoubleClickForUndo() {
        return this.doubleClickUndo;
    }

    public boolean isDraging() {
        return this.dragging;
    }

    public boolean isDrawCellBackground() {
        return this.drawCellBackground;
    }

    public boolean isDrawSelector() {
        return this.drawSelector;
    }

    public boolean isDrawShapeMode() {
        return this.mode == MODE_DRAW_SHAPE;
    }

    /**
     * A text is returned only when shapes are sticky and exactly one selected material is a Text
     * or a MultiText. Otherwise the result is null.
     */
    public Text isEditable() {
        if (this.selectAction == null) {
            return null;
        }
        List<Material> materials = this.selectAction.getMaterials();
        int size = materials.size();
        if (isShapeSticky() && size == 1) {
            Iterator it = materials.iterator();
            while (it.hasNext()) {
                Material material = (Material) it.next();
                if ((material instanceof Text) || (material instanceof MultiText)) {
                    return (Text) material;
                }
            }
        }
        return null;
    }

    /**
     * Pads never count. The named input device always counts. Any other device needs a stylus as
     * pointer 0 with pressure above zero.
     */
    public boolean isElePen(MotionEvent motionEvent) {
        if (PaintView.isPad()) {
            return false;
        }
        InputDevice device = motionEvent.getDevice();
        if (device != null && "KJD emp input for uart".equals(device.getName())) {
            return true;
        }
        return device != null && motionEvent.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS && motionEvent.getPressure(0) > 0.0f;
    }

    public boolean isElePenMove() {
        return this.elePenMove;
    }

    public boolean isEnableAssistCover() {
        return this.assistCover;
    }

    public boolean isEnableDoubleClickZoom() {
        return this.doubleClickZoom;
    }

    public boolean isEnableFingerPen() {
        return this.fingerPenEnabled;
    }

    public boolean isEnableMoveAndScale() {
        return this.moveAndScale;
    }

    public boolean isEnableOffice() {
        return officeEnabled;
    }

    public boolean isEnablePathPrediction() {
        return this.pathPrediction;
    }

    public boolean isEnablePressureEraser() {
        return this.pressureEraser;
    }

    /**
     * Scaling also requires move-and-scale to be enabled.
     */
    public boolean isEnableScale() {
        return this.scaleEnabled && isEnableMoveAndScale();
    }

    public boolean isEraseBack() {
        return this.eraseBack;
    }

    public boolean isEraseRealtime() {
        return this.eraseRealtime;
    }

    private static boolean vipUser;
    private static boolean vipChecked;
    private int color = -13419714;
    private boolean drawEnabled2 = true;
    private boolean dirty2 = false;
    private boolean needsRedraw = false;

    /**
     * Atomic so the operating flag can be set and read from different threads.
     */
    private AtomicBoolean operating = new AtomicBoolean(false);
    private boolean singleVersion = false;
    private boolean ready = false;
    PageEventReporter pageEventReporter = null;
    private float lastOffset = 0.0F;
    private int eventCount = 0;
    private boolean supportEraseDraw = false;
    private boolean supportSizePen = false;
    private boolean shapeEnabled = true;
    private boolean layoutChanged = false;
    private boolean penDown = false;

    private AtomicBoolean savingCurrentNote = new AtomicBoolean(false);

    private boolean cropping = false;

    private boolean pageDirty = false;
    private BroadcastReceiver receiver;

    public boolean isFinger(MotionEvent event, int pointerIndex) {
        float size = event.getSize(pointerIndex);
        return size >= this.bigPenMaxSize && size < this.fingerMaxSize;
    }

    public boolean isFingerErase() {
        return this.fingerErase;
    }

    public boolean isFirstPen(MotionEvent event, int pointerIndex) {
        InputDevice device = event.getDevice();
        if (device != null && "KJD emp input for uart".equals(device.getName())) {
            if (event.getPointerCount() <= pointerIndex) {
                return false;
            }
            return event.getToolType(pointerIndex) == 1;
        }
        return false;
    }

    public boolean isForceBetterSteel() {
        return this.forceBetterSteel;
    }

    public boolean isForceErase() {
        return this.mode == MODE_ERASE_SIZE;
    }

    public boolean isHandlingRotationImage() {
        return this.handlingRotationImage;
    }

    public boolean isIdle() {
        return getStatus() == 5;
    }

    public boolean isInMoveAnimation() {
        return this.autoSave;
    }

    public boolean isInNetPaint() {
        return this.inNetPaint;
    }

    public boolean isInOfficeMode() {
        return this.officeMaterial != null;
    }

    public boolean isInRoom() {
        PanelNetManager panelNetManager = this.netManager;
        return panelNetManager != null && panelNetManager.isInRoom();
    }

    public boolean isKeepMoveSelected() {
        return this.erasing2;
    }

    public boolean isLittlePen(MotionEvent event, int pointerIndex) {
        return event.getSize(pointerIndex) < this.littlePenMaxSize;
    }

    public boolean isLongSelectedFillable() {
        return this.longSelectedFillable;
    }

    public boolean isMark() {
        return this.mark;
    }

    public boolean isMoveAnywhere() {
        return this.autoFit;
    }

    public boolean isMoveLoadPart() {
        return this.moveLoadPart;
    }

    public boolean isMoveRealtime() {
        return this.enabled;
    }

    public boolean isNormalPen() {
        return this.normalPen;
    }

    public boolean isOffsetWindow() {
        return this.offsetWindow;
    }

    public boolean isOldPen() {
        return this.oldPen;
    }

    public boolean isOldSelect() {
        return this.oldSelect;
    }

    public boolean isOnceDrawShape() {
        return this.onceDrawShape;
    }

    public boolean isOperating() {
        return this.operating.get();
    }

    public boolean isPageLockedLeftTop() {
        NotePage currentPage = getCurrentPage();
        if (currentPage == null) {
            return false;
        }
        return currentPage.getPageInfo().isLockedLeftTop();
    }

    public boolean isPageRecycle() {
        return this.pageRecycle;
    }

    public boolean isPageUniqueMode() {
        return this.pageUniqueMode;
    }

    public boolean isPaperMode(NoteInfo noteInfo) {
        if (noteInfo == null) {
            return false;
        }
        return noteInfo.type == NoteInfo.NoteType.limited;
    }

    public boolean isPdfPageMode() {
        return isPdfPageMode(getCurrentPage());
    }

    public boolean isPenModeAndFingerTouch(MotionEvent event) {
        return !isEnableFingerPen() && event.getToolType(0) == 1;
    }

    public boolean isReady() {
        return this.ready;
    }

    public boolean isRemoveAfterUp() {
        return this.removeAfterUp;
    }

    public boolean isRoomLocked() {
        PanelNetManager panelNetManager = this.netManager;
        return panelNetManager != null && panelNetManager.isInRoom() && this.netManager.isRoomLocked();
    }

    public boolean isSavingCurrentNote() {
        return this.savingCurrentNote.get();
    }

    public boolean isSecondPen(MotionEvent event, int pointerIndex) {
        InputDevice device = event.getDevice();
        if (device != null && "KJD emp input for uart".equals(device.getName())) {
            if (event.getPointerCount() <= pointerIndex) {
                return false;
            }
            return event.getToolType(pointerIndex) == 2;
        }
        return false;
    }

    public boolean isSelected() {
        SelectAction selectAction = this.selectAction;
        if (selectAction == null) {
            return false;
        }
        return selectAction.isChanged();
    }

    public boolean isSelectedColorable() {
        SelectAction selectAction = this.selectAction;
        if (selectAction == null) {
            return false;
        }
        List<Material> materials = selectAction.getMaterials();
        int size = materials.size();
        if (isShapeSticky() && size >= 1) {
            Iterator<Material> it = materials.iterator();
            while (it.hasNext()) {
                if (it.next().isColorable()) {
                    return true;
                }
            }
        }
        if (size != 1) {
            return false;
        }
        return materials.get(0).isColorable();
    }

    public boolean isSelectedFillable() {
        SelectAction selectAction = this.selectAction;
        if (selectAction == null) {
            return false;
        }
        List<Material> materials = selectAction.getMaterials();
        int size = materials.size();
        if (isShapeSticky()) {
            Iterator<Material> it = materials.iterator();
            while (it.hasNext()) {
                if (it.next().isFillable()) {
                    return true;
                }
            }
        }
        if (size != 1) {
            return false;
        }
        return materials.get(0).isFillable();
    }

    public boolean isShapeSticky() {
        return this.inkVisible;
    }

    public boolean isShowFullOffice() {
        return this.drawEnabled2;
    }

    public boolean isShowSearchHint() {
        return this.readOnly;
    }

    public boolean isSingleVersion() {
        return this.singleVersion;
    }

    public boolean isSpecialPen() {
        return this.specialPen;
    }

    public boolean isStop() {
        return this.stop;
    }

    public boolean isStopAcc() {
        return this.stopAcc;
    }

    public boolean isSupportEraseDraw() {
        return this.supportEraseDraw;
    }

    public boolean isSupportLongPressedSelected() {
        return this.drawEnabled;
    }

    public boolean isSupportMultiFingerMoveImage() {
        return this.enableTouch;
    }

    public boolean isSupportMultiPen() {
        return this.cropping;
    }

    public boolean isSupportSizeErase() {
        return this.dirtyFlag;
    }

    public boolean isSupportSizePen() {
        return this.supportSizePen;
    }

    public boolean isSupportStopShape() {
        return this.isDisabled;
    }

    public boolean isText() {
        SelectAction selectAction = this.selectAction;
        if (selectAction == null) {
            return false;
        }
        List<Material> materials = selectAction.getMaterials();
        int size = materials.size();
        if (isShapeSticky() && size >= 1) {
            Iterator<Material> it = materials.iterator();
            while (it.hasNext()) {
                Material next = it.next();
                if ((next instanceof Text) || (next instanceof MultiText)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isTextBold() {
        List<Material> selectedMaterials = getSelectedMaterials();
        if (selectedMaterials == null) {
            return false;
        }
        try {
            Iterator<Material> it = selectedMaterials.iterator();
            while (it.hasNext()) {
                Material next = it.next();
                if (next instanceof Text) {
                    if (((Text) next).isTextBold()) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            XLog.error("get text bold fail");
            return false;
        }
    }

    public boolean isTextItalic() {
        List<Material> selectedMaterials = getSelectedMaterials();
        if (selectedMaterials == null) {
            return false;
        }
        try {
            Iterator<Material> it = selectedMaterials.iterator();
            while (it.hasNext()) {
                Material next = it.next();
                if (next instanceof Text) {
                    if (((Text) next).isTextItalic()) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            XLog.error("get text italic fail");
            return false;
        }
    }

    public boolean isTextSticky() {
        return this.shapeSelecting;
    }

    public boolean isTextUnderline() {
        List<Material> selectedMaterials = getSelectedMaterials();
        if (selectedMaterials == null) {
            return false;
        }
        try {
            Iterator<Material> it = selectedMaterials.iterator();
            while (it.hasNext()) {
                Material next = it.next();
                if (next instanceof Text) {
                    if (((Text) next).isTextUnderline()) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            XLog.error("get text underline fail");
            return false;
        }
    }

    public boolean isTextWriting() {
        return this.pageDirty;
    }

    public boolean isTouching() {
        return this.isDownPending;
    }

    public boolean isTransparentBackground() {
        return this.needsRedraw;
    }

    public boolean isTripleFlash() {
        return this.dirty2;
    }

    public boolean isVipUser() {
        if (vipUser) {
            return true;
        }
        if (vipChecked) {
            return vipUser;
        }
        String path = LOGIN_FILE;
        File file = new File(path);
        if (file.exists()) {
            long lastModified = file.lastModified();
            try {
                String readFromFile = Utils.readFromFile(path);
                if (readFromFile != null) {
                    readFromFile = readFromFile.replaceAll("\n", "");
                }
                long parseLong = Long.parseLong(readFromFile);
                long currentTime = Utils.currentTime();
                // The stored time must match the file's modification time and be at most five days old
                if (Math.abs(parseLong - lastModified) >= 3600000 || Utils.afterDay(parseLong, currentTime, 5)) {
                    clearProLog(this);
                } else {
                    vipUser = true;
                    return true;
                }
            } catch (Exception e) {
                XLog.error("vip", e);
            }
        }
        boolean pro = false;
        PanelUserManager panelUserManager = this.userManager;
        if (panelUserManager != null) {
            if (panelUserManager.isLogin() && this.userManager.isPro()) {
                pro = true;
            }
            if (pro) {
                vipUser = true;
            }
            vipChecked = true;
        }
        return pro;
    }

    public boolean isWorking() {
        if (isOperating() || this.status == 0 || this.status == 2 || this.status == 9) {
            return true;
        }
        return false;
    }

    public void iterateContinuousPages(int startLogicalIndex, boolean lightweight, boolean skipPlaceholder, boolean stopEarly, ContinuousPageRunner continuousPageRunner) {
        PanelPageOpsKt.iterateContinuousPages(this, startLogicalIndex, lightweight, skipPlaceholder, stopEarly, continuousPageRunner);
    }

    public boolean jumpToMaterial(LinkInfo linkInfo, boolean animate) {
        return jumpToMaterial(linkInfo.noteId, linkInfo.pageId, linkInfo.materialId, animate);
    }

    public NoteInfo loadNote(String notePath, List<NotePage> pages) throws Exception {
        if (!new File(notePath).exists()) {
            XLog.error("note file not exists: " + notePath);
            return null;
        }
        FileSource fileSource = new FileSource(notePath);
        try {
            ArrayList<NotePage> loadedPages = new ArrayList<>();
            NoteInfo noteInfo = NoteFileUtils.readNote(this, fileSource, loadedPages, -2, false);
            if (pages != null) {
                pages.addAll(loadedPages);
            }
            if (noteInfo != null) {
                noteInfo.setNotePath(notePath);
            }
            return noteInfo;
        } finally {
            fileSource.close();
        }
    }

    public void loadPageBackground(NotePage notePage, TransformMatrix pageMatrix, boolean isClear) {
        PanelManagerExtensionsKt.loadPageBackground(this, notePage, pageMatrix, isClear);
    }

    public void moveAnimtion(float left, float top, float newLeft, float newTop, float fromScale, float toScale, boolean animate, long duration, boolean instant) {
        moveAnimtion(left, top, newLeft, newTop, fromScale, toScale, animate, duration, instant, null);
    }

    public boolean moveNote(String srcPath, String dstPath) {
        return PanelManagerExtensionsKt.moveNote(this, srcPath, dstPath);
    }

    public boolean moveNoteDir(String srcPath, String dstPath) {
        return PanelManagerExtensionsKt.moveNoteDir(this, srcPath, dstPath);
    }

    public boolean movePageIndex(int newIndex, int index) {
        return movePageIndex(newIndex, index, true);
    }

    public boolean newDir(String dirPath) {
        XLog.dbg("newDir: " + dirPath);
        if (!new File(dirPath).mkdirs()) {
            return false;
        }
        NoteFileUtils.insertNoteFile(dirPath, 0);
        NoteFileUtils.createNodeFile(dirPath);
        cloudNoteManager.setNoteManager(this);
        cloudNoteManager.createNoteDir(dirPath);
        return true;
    }

    public DocumentInfo newNote(String notePath, String name, String extra) {
        File file = new File(notePath);
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
            NoteInfo noteInfo = new NoteInfo();
            noteInfo.type = NoteInfo.NoteType.document;
            noteInfo.name = name;
            return newNote(NoteInfo.NoteType.limited, notePath, noteInfo, extra, false);
        } catch (Exception e) {
            XLog.error("newNote", e);
            return null;
        }
    }

    public DocumentInfo newNoteTemp() {
        NotePage notePage = new NotePage(this);
        DocumentInfo documentInfo = new DocumentInfo();
        documentInfo.modified = true;
        documentInfo.filePath = "";
        documentInfo.noteInfo.version = NoteInfo.NoteVersion.base;
        documentInfo.pages.add(notePage);
        documentInfo.noteInfo.pageIndex = 0;
        this.noteState = documentInfo;
        reDrawBackground();
        reDraw();
        return documentInfo;
    }

    public void newSelectedCopy() {
        newSelectedCopy(getSelectedMaterials());
    }

    void insertPage(NotePage notePage, int index, DocumentInfo documentInfo) {
        if (index < 0) {
            documentInfo.pages.add(notePage);
        } else {
            documentInfo.pages.add(index, notePage);
        }
    }

    public void officeClick(int index) {
        this.officeMaterial.click(index);
    }

    public void offset(float x, float y) {
        if (isOperating()) {
            return;
        }
        if (Float.isNaN(x) || Float.isInfinite(x)) {
            x = 0.0f;
        }
        if (Float.isNaN(y) || Float.isInfinite(y)) {
            y = 0.0f;
        }
        getShapeMatrix().offsetX = x;
        getShapeMatrix().offsetY = y;
        if (!isFixedPageMode() && isPageLockedLeftTop()) {
            float toScreenPosX = toScreenPosX(0.0f);
            TransformMatrix shapeMatrix = getShapeMatrix();
            float scale = getScale();
            if (toScreenPosX > 1.0f) {
                shapeMatrix.offsetX = scale * 0.0f;
            }
            if (toScreenPosY(0.0f) > 1.0f) {
                shapeMatrix.offsetY = scale * 0.0f;
            }
        }
        if (!isFixedPageMode()) {
            NotePage currentPage = getCurrentPage();
            if (currentPage == null) {
                return;
            }
            if (!isDirty() || !currentPage.isDirty() || !currentPage.isUsnEnabled()) {
                setNoteDiryOnly(true);
                if (currentPage != null) {
                    currentPage.setDirty(true);
                    currentPage.setUsnEnabled(false);
                }
            } else {
                setDirty(true);
            }
        }
        notifyScroll();
        this.handler.removeMessages(15);
        this.handler.sendEmptyMessageDelayed(15, 100);
    }

    public void offsetRelative(float dx, float dy) {
        if (isOperating()) {
            return;
        }
        if (this.context != null && (Math.abs(dx) > Utils.dpiTopixel(this.context, MAX_MOVE_DISTANCE) || Math.abs(dy) > Utils.dpiTopixel(this.context, MAX_MOVE_DISTANCE))) {
            return;
        }
        offset(getShapeMatrix().offsetX + dx, getShapeMatrix().offsetY + dy);
    }

    private static float baseScale; // 笔画停顿检测的距离阈值
    static LinkInfo copiedLink; // 复制的链接
    private float cachedFloatValue;
    private boolean downFlagFirst = false; // 按下时重置的标志
    private boolean downFlagSecond = false; // 按下时重置的标志
    private long lastEventTime = 0L;           // 上一个事件的时间

    private float maxPinchDistance = 0.0F;            // 最大缩放距离

    private boolean isReleasedFromBusy = false;
    private AtomicInteger atomicCounter;
    private ValueAnimator valueAnimator;
    private boolean optionFlag;
    private int longPressDelay = 650;

    public boolean onTouch(MotionEvent motionEvent) {
        // 处理鼠标滚轮事件
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_SCROLL) {
            // One scroll unit moves the content 12 dp vertically. Message 21 is pushed back 50 ms
            // on each wheel event.
            final float distance = Utils.dpiTopixel(context, 12);

            handler.removeMessages(21);
            handler.sendEmptyMessageDelayed(21, 50);

            if (getStatus() != 4) {
                setStatus(4);
            }
            offsetRelative(
                    0 * distance,
                    distance * motionEvent.getAxisValue(MotionEvent.AXIS_VSCROLL)
            );

            reDraw();
            return true;
        }

        // 获取当前时间
        long currentTime = Utils.currentTime();
        int buttonState = motionEvent.getButtonState();

        // 将 211~213 的特殊事件转换为普通事件
        if (motionEvent.getActionMasked() >= 211 && motionEvent.getActionMasked() <= 213) {
            // Actions 211 to 213 become DOWN, UP and MOVE, taking only the first pointer and
            // setting metaState to 211.
            motionEvent = MotionEvent.obtain(
                    motionEvent.getDownTime(),
                    motionEvent.getEventTime(),
                    motionEvent.getActionMasked() - 211,
                    motionEvent.getX(),
                    motionEvent.getY(),
                    motionEvent.getPressure(),
                    motionEvent.getSize(),
                    211,
                    motionEvent.getXPrecision(),
                    motionEvent.getYPrecision(),
                    motionEvent.getDeviceId(),
                    motionEvent.getEdgeFlags());
        }

        // 记录滑动方向
        if (motionEvent.getActionMasked() != MotionEvent.ACTION_DOWN &&
            motionEvent.getActionMasked() != 211) {
            if (lastDownEvent != null) {
                canDraw = motionEvent.getY() - lastDownEvent.getY() > 0;
            }
        } else {
            // 处理按下事件
            if (isDownEvent(motionEvent.getActionMasked())) {
                if (buttonState == MotionEvent.BUTTON_STYLUS_PRIMARY) {
                    status = getPenButtonStatus(); // 更新状态
                    if (status == 6) {
                        mode = 3;
                        notifyModeChanged(); // 通知模式改变
                    }
                    EraseAction.resetSize(); // 重置橡皮擦大小
                }
            }
            maxPinchDistance = 0.0f; // 重置最大缩放距离
            savedShapeMatrix.copyFrom(getShapeMatrix()); // 复制当前矩阵
            canFling = false; // 禁用滑动
            maxPointerCount2 = 0; // 重置最大触点数
            activePointerId = getCurrentPageIndex();

            // 处理连续固定页面模式
            if (isContinuousFixedPages()) {
                final int pageIndex = getCurrentPageIndex();
                currentPageIndex = findSuitPage(pageIndex, motionEvent.getX(), motionEvent.getY());

                if (!isSelected()) {
                    getAdjustPage(); // 获取调整后的页面
                    final int pendingPage = pendingPageIndex;
                    // Before the gesture starts, the pending adjusted page becomes current unless
                    // selecting, editing, autosaving or in status 6. The touched page is then
                    // found again on it.
                    if (pendingPage >= 0 && pendingPage != pageIndex && !autoSave && status != 6
                        && !isSelected() && !isEditingMode(status)) {
                        setPageAndDirty(pendingPage);
                        currentPageIndex = findSuitPage(pendingPage, motionEvent.getX(), motionEvent.getY());
                        pendingPageIndex = -1;
                        triggerPageChangeEvent(false); // 触发页面改变事件
                    }
                }
            }
            isTwoFingerZoom = false; // 重置双指缩放标志
            // tapAfterPause is updated only when no first tap is waiting. Downs less than 40 ms
            // after the previous event mark the action done, so handleTouch is skipped.
            intervalMs = currentTime - lastEventTime; // 更新时间间隔

            if(firstTapY < 0 && firstTapX < 0) {
                tapAfterPause = intervalMs > 300;
            }

            // 取消待处理的点击
            handler.cancelPendingClick();

            if (intervalMs < 50) {
                firstTapX = -1;
                firstTapY = -1;
                if (intervalMs < 40) {
                    setActionDone(); // 设置动作完成
                }
            }
        }

        // 更新状态和事件
        int statusAtStart = getStatus(); // 获取当前状态
        downEvent = motionEvent;

        // 记录最大触点数
        if (motionEvent.getPointerCount() > maxPointerCount2) {
            maxPointerCount2 = motionEvent.getPointerCount();
        }
        if (motionEvent.getPointerCount() == 2) {
            final float dist = (float) Utils.pointDistance(
                    motionEvent.getX(0), motionEvent.getY(0),
                    motionEvent.getX(1), motionEvent.getY(1));
            if (dist > maxPinchDistance) {
                maxPinchDistance = dist; // 更新最大缩放距离
            }
        }

        lastEventTime = currentTime; // 更新上一个事件时间

        // 处理双指缩放
        if (lastDownEvent != null && status == 4 && motionEvent.getEventTime() - motionEvent.getDownTime() < 300) {
            if (maxPointerCount2 > 1) {
                isTwoFingerZoom = true; // 启用双指缩放
                // 检查页面变化
                if (isContinuousFixedPages() && activePointerId != getCurrentPageIndex()) {
                    getShapeMatrix().copyFrom(savedShapeMatrix); // 恢复矩阵
                }
                reDrawBackground(); // 重绘背景
                reDraw(); // 重绘
                setStatus(5, true); // 设置状态
            }
        }

        // 拖动中
        if (isDraging()) {
            if (isUpEvent(motionEvent.getActionMasked())) {
                lastUpTime = motionEvent.getEventTime(); // 更新抬起时间
                handleDoubleTap(motionEvent); // 处理双击事件
            }
            return false; // 拖动时返回 false
        }

        // 处理触摸事件
        int action = motionEvent.getActionMasked();
        // A down during autoSave forces status 4 and ends the running operation.
        if (action == MotionEvent.ACTION_DOWN && autoSave) {
            isReleasedFromBusy = true; // 标记从忙碌状态释放
            status = 4;
            setOperating(false); // 停止操作
        }

        // 处理笔事件
        final int edgeFlags = motionEvent.getEdgeFlags();
        boolean usePen = isSupportSizePen();

        // 0x8000 标记已按平均触控大小重放的按下事件
        if (usePen && (edgeFlags & 0x8000) == 0
                && mode == MODE_PAINT && isDownEvent(action)) {

            motionEvent.getSize(); // 获取触控面积
            pendingSizeEvent = MotionEvent.obtain(motionEvent);
            isDownPending = true;
            return true;
        } else {
            // 处理延迟事件
            if (pendingSizeEvent != null) {
                // The first event after the held down is also copied and consumed. An up that
                // comes first skips this step and flushes the held down at once.
                if (lastEvent == null && !(isUpEvent(action))) {
                    lastEvent = MotionEvent.obtain(motionEvent);
                    return true;
                }

                // Example: held size 0.2, two history samples of 0.3 on lastEvent, one of 0.4 on
                // this event. The sum is 0.2 + 1.0 = 1.2, divided by 3 + 1 samples, giving 0.3.
                float avgSize = pendingSizeEvent.getSize(); // 初始面积
                int historySize = motionEvent.getHistorySize(); // 历史事件数量
                float historySizeSum = 0;

                for (int i = 0; i < historySize; ++i) {
                    historySizeSum += motionEvent.getHistoricalSize(i); // 累加历史面积
                }

                // 处理上一个事件
                if (lastEvent != null) {
                    int samples = lastEvent.getHistorySize();
                    for (int i = 0; i < samples; ++i) {
                        historySizeSum += lastEvent.getHistoricalSize(i);
                    }
                    historySize = samples + motionEvent.getHistorySize();
                }
                avgSize += historySizeSum; // 计算平均面积
                avgSize = avgSize / (historySize + 1);

                // 检查是否需要调整平均面积
                if (pageEndIndex > 0 && (pendingSizeEvent.getEventTime()
                        - lastSyncTime < 220)
                        && isBetweenLittleAndBig(avgSize)) {
                    avgSize = (avgSize + totalSize / pageEndIndex) / 2.0f; // 计算平均面积
                }

                // 创建新的事件
                MotionEvent replayEvent = MotionEvent.obtain(
                        pendingSizeEvent.getDownTime(),
                        pendingSizeEvent.getEventTime(),
                        MotionEvent.ACTION_DOWN,
                        1,
                        pendingSizeEvent.getX(),
                        pendingSizeEvent.getY(),
                        pendingSizeEvent.getPressure(),
                        avgSize, // 使用计算后的面积
                        pendingSizeEvent.getMetaState(),
                        pendingSizeEvent.getXPrecision(),
                        pendingSizeEvent.getYPrecision(),
                        pendingSizeEvent.getDeviceId(),
                        pendingSizeEvent.getEdgeFlags() | 0x8000
                );
                // Cleared before the recursive call so the replay does not enter this averaging
                // branch. The replay resets totalSize and pageEndIndex for the new gesture, and
                // after it the held move is replayed in order.
                pendingSizeEvent = null; // 清空待处理事件
                onTouch(replayEvent); // 处理重放事件

                // 处理上一个事件
                if (lastEvent != null) {
                    onTouch(lastEvent);
                }
                lastEvent = null; // 清空上一个事件
            }
        }

        // 处理速度跟踪
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain(); // 创建速度跟踪器
        }
        velocityTracker.addMovement(motionEvent); // 添加触摸事件

        // 处理按下事件
        if (isDownEvent(action)) {
            if (isStylus(motionEvent)) {
                resetActionDone(); // 重置动作状态
            }
            totalSize = 0; // 初始化累积面积
            pageEndIndex = 0; // 初始化采样数
            downX = motionEvent.getX();
            downY = motionEvent.getY();
            hasPointUp = false; // 重置抬起状态
            // A down more than 350 ms after the last up forgets the first tap, which closes the
            // double-tap window.
            if (motionEvent.getDownTime() - lastUpTime > 350) {
                firstTapX = -1;
                firstTapY = -1;
            }
        }
        if (motionEvent.getPointerCount() > 1) {
            firstTapX = -1;
            firstTapY = -1;
        }
        // 笔的压力擦除临时处理
        if (isEnablePressureEraser() && isStylusEvent(motionEvent)) {
            final float pressure = getPressureEraserThreshold();

            if (motionEvent.getPressure() > pressure) {
                removeLongMessage(); // 移除长按消息
            }
        }

        if (action == MotionEvent.ACTION_POINTER_UP) {
            hasPointUp = true; // 更新抬起状态
        }
        totalSize += motionEvent.getSize(); // 累加触控面积
        pageEndIndex++; // 增加采样数
        pendingSizeEvent = null; // 清空待处理事件

        // 处理滑动事件
        long actionDuring = motionEvent.getEventTime() - motionEvent.getDownTime(); // 计算按下持续时间
        float diffDistance = lastDownEvent != null ? (float) Math.hypot(
                lastDownEvent.getX() - motionEvent.getX(),
                lastDownEvent.getY() - motionEvent.getY()) : 0f;

        // hasMove is true while the pointer stays within the long-press distance of the last down.
        // Moving beyond it sets the counter to 200, which is above both limits below and so blocks
        // the pressure eraser for this gesture.
        final boolean hasMove = diffDistance < Utils.dpiTopixel(context, getLongPressedDistance());
        if (!hasMove) longPressCounter = 200;

        // The counter starts at 0 only for a stylus outside accelerate mode. Every other down
        // starts at 200, so the pressure eraser cannot trigger.
        if (isDownEvent(action)) {
            // 仅在非快速绘制模式下的手写笔生效
            if (!PaintView.isAccelerate() && motionEvent.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
                longPressCounter = 0;
            } else {
                longPressCounter = 200;
            }
        }
        // The pressure eraser fires only while the press lasts 500 to 1200 ms and fewer than 50
        // events have passed since the down, or fewer than 100 when eraseSizeLimit is above 61.
        // The counter grows by one per event below.
        if (isEnablePressureEraser() && actionDuring > 500 && actionDuring < 1200 && longPressCounter < (eraseSizeLimit > 61 ? 100 : 50)
                && (status == 0 || status == 5)
        ) {
            if (!isUpEvent(action) && motionEvent.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
                final float pressure = getPressureEraserThreshold();
                if (motionEvent.getPressure() > pressure && hasMove) {
                    // 设置擦除模式
                    EraseAction.resetSize(0.7f);
                    releaseWorkingCanvas(); // 释放画布

                    final int es = getPenPressureErase();

                    setStatus(getPenPressureErase(), true);

                    if (es == 7) {
                        isPenEraseActive = true;
                        drawScreen(); // 绘制屏幕
                        Utils.runInNewThread(100, o -> {
                            onDelayedRedraw(o);
                        });
                    }

                    // The event is rewritten as a DOWN at the current point, so the erase status
                    // starts a new stroke here.
                    motionEvent = MotionEvent.obtain(System.currentTimeMillis(), motionEvent.getEventTime(),
                            MotionEvent.ACTION_DOWN, motionEvent.getX(), motionEvent.getY(), motionEvent.getPressure(),
                            motionEvent.getSize(), motionEvent.getMetaState(), motionEvent.getXPrecision(),
                            motionEvent.getYPrecision(), motionEvent.getDeviceId(), motionEvent.getEdgeFlags());
                    action = motionEvent.getActionMasked();
                    flipping = false;
                }
            }
        }

        longPressCounter++;

        // 处理点击事件
        if (activeMaterial != null) {
            if (isUpEvent(action)) {
                if (activeMaterial.onClick(motionEvent.getX(), motionEvent.getY(), action)) {
                    resetActionDone(); // 重置动作状态
                    activeMaterial = null; // 清空活动材料
                    return true;
                }
                if (isBusy())
                    setBusy(false); // 停止忙碌状态

                activeMaterial = null; // 清空活动材料
                resetActionDone(); // 重置动作状态
            }
            return true;
        }

        // 处理忙碌状态
        if (isBusy()) {
            if (isUpEvent(action)) {
                if (flipping) {
                    flipping = false;
                }
            }
            return false;
        }

        if (flipping && !isElePen(motionEvent)) return true;

        final int pointerCount = motionEvent.getPointerCount();
        final int currentStatus = getStatus();

        // 笔画停顿检测
        if (!drawing && isSupportStopShape() && !isInRoom() && !actionDone) {
            if (pointerCount == 1 && action == MotionEvent.ACTION_MOVE && (currentStatus == 5 || currentStatus == 0)) {
                final float x = motionEvent.getX(), y = motionEvent.getY();
                float strD = (x - downX) * (x - downX) + (y - downY) * (y - downY);
                // Each move past the threshold from the anchor records a point and restarts
                // message 13 at 400 ms, so the message fires only after the pen has stopped
                // travelling. More than 10 small steps in a row set the count back to 8.
                if (strD > (baseScale = Utils.dpiTopixel(context, getLongPressedDistance()))) {
                    if (shapeSampleCount > 10) {
                        shapeSampleCount = 8;
                    } else {
                        Point poi = new Point(x, y);
                        handler.removeMessages(13);
                        handler.sendEmptyMessageDelayed(13, 400);
                        touchPoints.add(poi);
                        shapeSampleCount = 0;
                    }
                } else {
                    shapeSampleCount++;
                }
                // The anchor follows the pen only just after a recorded point, so slow drift adds
                // up against a fixed anchor.
                if (shapeSampleCount <= 1) {
                    downX = x;
                    downY = y;
                }
                diffDistance = strD;
            } else {
                if (!isDownEvent(action))
                    drawing = true;
                handler.removeMessages(13);
                downX = -2;
                downY = -2;
            }
        }

        // 处理按下事件
        if (isDownEvent(action)) {
            setSpecialPen(false);
            if (isElePen(motionEvent)) {
                flipping = true;
            }
            activeMaterial = null; // 清空活动材料
            lastDownEvent = MotionEvent.obtain(motionEvent);

            if (mode != MODE_DRAW_TEXT && !isSelected() && !isMark()) {
                handler.removeMessages(6);
                // Example: with a longPressDelay of 500, a stylus, or a down less than 2 s after
                // the previous event, waits 900 ms before message 6.
                long dis = longPressDelay;
                if (intervalMs < 2000 || isStylusEvent(motionEvent)) {
                    dis += 400;
                }
                handler.sendEmptyMessageDelayed(6, dis);
            }

            if (officeMaterials.size() > 0) {
                final float x = motionEvent.getX(), y = motionEvent.getY();
                // Materials are tested from the end of the list, so the last one added wins a hit.
                // A hit cancels the long press and sets actionDone, which skips handleTouch until
                // the up.
                for (int i = officeMaterials.size() - 1; i >= 0; i--) {
                    OfficeMaterial mat = officeMaterials.get(i);
                    if (mat.onClick(x, y, action)) {
                        activeMaterial = mat;
                        handler.removeMessages(6);
                        actionDone = true;
                        return true;
                    }
                }
            }

            if (!isSupportStopShape() || isInRoom()) {
                drawing = true;
            }
            touchPoints.clear();

            erasing = false;
            bitmapBusy = false;
            downFlagFirst = false;
            isDownPending = true;
            downFlagSecond = false;

            if (isElePen(motionEvent)) {
                funPenAction2.setFingerPen(true);
            }

            // The gap between raw and view coordinates is kept, and any non-zero gap marks a page
            // transition.
            setTouchOffsetX((int) (motionEvent.getRawX() - motionEvent.getX()));
            setTouchOffsetY((int) (motionEvent.getRawY() - motionEvent.getY()));
            setPageTransition(getTouchOffsetX() != 0 || getTouchOffsetY() != 0);
        } else if (pointerCount > 1) {
            handler.removeMessages(6);
        } else {
            final float x = motionEvent.getX(), y = motionEvent.getY();
            if (lastDownEvent != null) {
                // Long-press cancel uses the sum of the x and y distances.
                diffDistance = Math.abs((x - lastDownEvent.getX())) + Math.abs((y - lastDownEvent.getY()));
                if (diffDistance > Utils.dpiTopixel(context, getLongPressedDistance())) {
                    handler.removeMessages(6);
                }
            }
        }

        final boolean drawMod = currentStatus == 3 || currentStatus == 4;

        // 处理抬起事件
        if (isUpEvent(action)) {

            final long during = motionEvent.getEventTime() - motionEvent.getDownTime();

            // A tap under 120 ms that began in status 4 on the same page posts message 18, with 1
            // as its object, after 300 ms.
            if (during < 120 && statusAtStart == 4) {
                if (activePointerId == getCurrentPageIndex()) {
                   handler.removeMessages(18);
                   Message message = handler.obtainMessage(18, 1);
                   handler.sendMessageDelayed(message, 300);
                }
            }

            // A status 3 gesture shorter than 350 ms, on the same page and with a small pinch,
            // puts back the matrix saved at the down.
            if (statusAtStart == 3 && (motionEvent.getEventTime() - motionEvent.getDownTime()) < 350) {
                if(activePointerId == getCurrentPageIndex() && maxPinchDistance < Utils.dpiTopixel(context, NoteConstants2.defaultZoom + 10.0F)) {
                    getShapeMatrix().copyFrom(savedShapeMatrix);
                    reDrawBackground();
                    reDraw();
                }
            }

            if (isEnableMoveAndScale() && currentStatus == 4 && maxPointerCount2 == 1
                && (during > 100 || diffDistance > Utils.dpiTopixel(context,  50))) {
                final ViewConfiguration configuration = ViewConfiguration.get(context);
                getCurrentPage();

                minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
                maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();

                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

                // Velocities are in pixels per second and negated because the offset moves against
                // the finger. Horizontal fling needs canFling. Values below the minimum become 0,
                // and the rest are clamped to the maximum.
                final float xv = -VelocityTrackerCompat.getXVelocity(velocityTracker, 0);
                final float x = (Math.abs(xv) < minFlingVelocity || !canFling) ? 0 : Math.max(-maxFlingVelocity, Math.min(xv, maxFlingVelocity)),

                            yv = -VelocityTrackerCompat.getYVelocity(velocityTracker, 0);
                autoFit2 = yv > 0;
                final float y = Math.abs(yv) < minFlingVelocity ? 0 : Math.max(-maxFlingVelocity, Math.min(yv, maxFlingVelocity));

                if (Math.abs(y) > 500 || Math.abs(x) > 500) {
                    setDirty2(true);
                    handler.removeMessages(6);
                    final float dx1 = getOffsetX(), dy1 = getOffsetY();

                    // The fling distance is the velocity divided by a divisor. Example: 3000 px/s
                    // with a divisor of 4 moves the page 750 px. Continuous fixed pages use 3, or
                    // 2 once the speed reaches the view height.
                    final float xDiv = isFixedPageMode() ? 10 : 4;
                    float yDiv = xDiv;
                    if (isContinuousFixedPages()) {
                        yDiv = Math.abs(y) < getHeight() ? 3 : 2;
                    }

                    moveAnimtion(dx1, dy1, dx1 + x / xDiv, dy1 + y / yDiv, -1, -1, false, -1, true);
                }
            }
            if (!autoSave && drawMod && isCompletedDraw()) {
                erasing = true;
            }
        }

        // 处理触摸事件
        boolean canCut = !autoSave && !actionDone;
        // With autoSave or actionDone set, handleTouch is skipped and the event reports as
        // handled.
        boolean flag2 = canCut ? handleTouch(motionEvent) : true;

        if (!autoSave && isUpEvent(action)) {

            downEvent = null;

            handler.removeMessages(6);
            resetActionDone();
            drawing = false;

            // 等待绘制完成，最多 200 毫秒
            if (drawMod && isCompletedDraw()) {
                long s = System.currentTimeMillis();
                while (isCompletedDraw() && System.currentTimeMillis() - s <= 200) continue;
            }

            lastUpTime = motionEvent.getEventTime();

            // The tap tolerance is 6 dp, widened to 10.8 dp when a first tap is waiting. Only
            // single-pointer gestures count.
            float dpi = Utils.dpiTopixel(context, 6);
            if (firstTapX >= 0 && firstTapY >= 0) {
                dpi = dpi * 1.8f;
            }

            if (diffDistance < dpi && maxPointerCount2 == 1) {
                handleDoubleTap(motionEvent); // 处理双击事件
            }
            isDownPending = false; // 清空待处理状态
            if (isElePen(motionEvent)) {
                funPenAction2.setFingerPen(false);
                flipping = false;
            }

        }

        notifyTouchListeners(motionEvent); // 通知触摸监听器
        return flag2; // 返回处理结果
    }

    public int pageCount() {
        return getCurrentPages().size();
    }

    public int pageIndexOf(NotePage page) {
        // null and pages not in the list both give -1.
        if (page == null)
            return -1;
        return getCurrentPages().indexOf(page);
    }

    public boolean pasteLink() {
        LinkInfo info = copiedLink;
        if (info == null) {
            return false;
        }
        // The copied link is placed at the centre of the view. It stays available for later
        // pastes.
        insertLink(info, getWidth() / 2, getHeight() / 2, true);
        return true;
    }

    public int pastePages(int index) {
        return PanelManagerPageExtend.pastePages(this, index);
    }

    public void postReDraw(boolean b) {
        reDraw();
    }

    void loadPdfPage(int page, boolean useThreads) {
        if (isPdfPageMode() && canUseProFeature()) {
            final io.reactivex.functions.Consumer task = new io.reactivex.functions.Consumer() {
                @Override
                public void accept(Object o) throws Exception {
                    // Page links are read under the noteState lock. A page with no docIndex gets
                    // no links. The reader takes docIndex + 1, while pageNumber stores the note
                    // page index.
                    synchronized (PanelManager.this.noteState) {
                        Utils.currentTime();
                        final Integer indexPdf = PanelManager.this.getPage(page).getPageInfo().docIndex;
                        if (indexPdf != null) {
                            PanelManager.this.noteTemplate = PdfPageCache.readPageLinks(
                                    PanelManager.this.noteState.noteInfo.getPdfPath(), indexPdf.intValue() + 1);
                            if (PanelManager.this.noteTemplate != null) {
                                PanelManager.this.noteTemplate.pageNumber = page;
                            }
                        } else {
                            PanelManager.this.noteTemplate = null;
                        }
                    }
                }
            };

            if (useThreads) {
                Utils.runInNewThread(task);
            } else {
                // When run inline, exceptions from the task are dropped and noteTemplate keeps
                // whatever was set before the failure.
                try {
                    task.accept(0);
                } catch (Exception e) {

                }
            }
        } else {
            // Outside PDF page mode, or without the pro feature, links are cleared.
            noteTemplate = null;
        }
    }

    public void reDraw(Rect dirtyRect) {
        drawContent(true, true, dirtyRect);
    }

    public void reDrawBackground() {
        drawBackground();
    }

    /**
     * 在矩形四周加上默认内边距后重绘。
     */
    public void reDrawWidthPadding(Rect rect, boolean focus) {
        drawContent(focus, true, PanelUtils.rectAddWidth(rect, defaultPadding()));
    }

    public boolean reImportPdf(String uri, NoteInfo info) {
        return NoteHelper.Companion.relinkPdf(this, uri, info);
    }

    /**
     * Static, so setEnableOffice on one instance changes it for all.
     */
    private static boolean officeEnabled;
    Bitmap workingBitmap;
    private boolean longPressHandled = false;
    private boolean longPressBlocked = false;
    Boolean renderPending = false;

    private boolean drawEnabled3 = true;

    public interface OnSearchPageListener {
        boolean onFound(NotePage page);

        void onEnd(List<Integer> pageIndexes);

        boolean onNext(int index);

        boolean clearPage(NotePage page);
    }

    public interface OnSearchNoteListener {
        boolean onNext(NoteInfo info);

        boolean onFound(NoteInfo info);

        void onEnd(List<String> paths);
    }

    public void reSize(int newWidth, int newHeight) {
        if (isStop()) {
            return;
        }

        if (!initialized) {
            init(null, newWidth, newHeight);
            return;
        }

        // Non-positive sizes fall back to 1920x1080. The uninitialized path above passes the raw
        // values to init instead.
        if (newWidth <= 0) {
            newWidth = 1920;
        }
        if (newHeight <= 0) {
            newHeight = 1080;
        }

        // Night mode is checked again on every resize.
        NoteHelper.Companion helper = NoteHelper.Companion;
        boolean nightMode = helper.isNightMode(context);
        helper.setEnabled(nightMode);

        canvasWidth = newWidth;
        canvasHeight = newHeight;

        // Runs after canvasWidth and canvasHeight hold the new size.
        adjustZoom(1.0f);

        // 工作画布比屏幕多出三分之一
        int extendedWidth = newWidth + (int) (newWidth / 3.0f);
        // The widened size comes from the screen size, truncated. For example, 1920x1080 becomes
        // 2560x1440 (1920 + 640 and 1080 + 360). workingBitmap and backBitmap use this size, while
        // the three background bitmaps keep the plain screen size.
        int extendedHeight = newHeight + (int) (newHeight / 3.0f);

        // The replacement is allocated before the old bitmap is recycled, so workingBitmap never
        // points at a recycled bitmap while the new one is being created.
        var newWorkingBitmap = Bitmap.createBitmap(extendedWidth, extendedHeight, Bitmap.Config.ARGB_8888);
        if ((workingBitmap != null) && (!workingBitmap.isRecycled())) {
            workingBitmap.recycle();
        }
        workingBitmap = newWorkingBitmap;
        if (boardCanvas == null) {
            boardCanvas = new Canvas();
        }
        // Rebinding must follow the swap, or boardCanvas would keep drawing into the bitmap that
        // was just recycled.
        boardCanvas.setBitmap(workingBitmap);

        // Unlike the working bitmap, the old back bitmap is recycled before its replacement is
        // allocated.
        if ((backBitmap != null) && (!backBitmap.isRecycled())) {
            backBitmap.recycle();
        }
        var newBackBitmap = Bitmap.createBitmap(extendedWidth, extendedHeight, Bitmap.Config.ARGB_8888);
        backBitmap = newBackBitmap;

        var newBackgroundBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        if ((backgroundBitmap != null) && (!backgroundBitmap.isRecycled())) {
            backgroundBitmap.recycle();
        }
        backgroundBitmap = newBackgroundBitmap;
        tempCanvas.setBitmap(newBackgroundBitmap);

        var newBackgroundBitmap0 = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        if ((backgroundBitmap2 != null) && (!backgroundBitmap2.isRecycled())) {
            backgroundBitmap2.recycle();
        }
        backgroundBitmap2 = newBackgroundBitmap0;
        // backgroundCanvas is used without a null check, so it must already exist whenever an
        // initialized manager is resized.
        backgroundCanvas.setBitmap(newBackgroundBitmap0);

        var newBackgroundBitmap1 = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        backgroundBitmap3 = newBackgroundBitmap1;

        // The new background bitmaps start blank, so the page colour has to be painted again after
        // every resize.
        int defaultBgColor = getBackgroundColor(getCurrentPage());
        setBoardBackgroundColor(defaultBgColor, false, false);

        // The clear runs after the colour fill so that a transparent background stays transparent.
        if (isTransparentBackground()) {
            backgroundCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }

        // Image limits and the pen cache are sized from the screen size, not the widened working
        // size.
        setMaxImage(canvasWidth, canvasHeight);

        PenAction.setCacheSize(canvasWidth, canvasHeight);

        suitFixedPage(getCurrentPageIndex());

        reDraw();

        // Listeners are told last, once every bitmap has been replaced and redrawn.
        Iterator<OnNoteChangedListener> iterator = noteChangedListeners.iterator();
        while (iterator.hasNext()) {
            OnNoteChangedListener listener = iterator.next();
            listener.onSizedChanged(this);
        }
    }

    public NoteInfo readNote(FileSource source, List<NotePage> pages) throws Exception {
        return NoteFileUtils.readNote(this, source, pages, -1, false);
    }

    /**
     * 生成屏幕内容
     */
    public Bitmap rebuildScreenBitmap(int pageNum, boolean isImage, TransformMatrix pageMatrix, Bitmap bitmap) {
        return PanelPageOpsKt.rebuildScreenBitmap(this, pageNum, isImage, pageMatrix, bitmap);
    }

    /**
     * Converts the given rect in place, truncating each edge to an int, and returns the same
     * object.
     */
    public Rect rectToImagePos(Rect r) {
        r.set((int) toImagePosX(r.left), (int) toImagePosY(r.top), (int) toImagePosX(r.right), (int) toImagePosY(r.bottom));
        return r;
    }

    public Rect rectToScreenPos(Rect r) {
        r.set((int) toScreenPosX(r.left), (int) toScreenPosY(r.top), (int) toScreenPosX(r.right), (int) toScreenPosY(r.bottom));
        return r;
    }

    public boolean redo(boolean record) {
        return PanelDispatcher.redo(this, record);
    }

    public boolean releaseStatus() {
        // Status 0 is the only state that reports removed touches before the reset. Status 5 is
        // the idle value this method ends in, matching the field's initial value.
        if (status == 0) {
            notifyActionRemoved();
        }
        // Message 6 is the same pending message that removeLongMessage cancels.
        handler.removeMessages(6);
        resetActionDone();
        drawing = false;
        isDownPending = false;
        // With auto save on, a pending render is left in place.
        if (!autoSave) {
            renderPending = Boolean.FALSE;
        }
        PenAction selected = selectPenAction();
        if (selected != null) {
            selected.clearPointStates(this, true);
        }
        status = 5;
        return true;
    }

    public void releaseWorkingCanvas() {
        if (hasNetPens()) {
            return;
        }
        drawing2 = false;
        if (tempCanvas2 != null) {
            tempCanvas2.drawColor(0, PorterDuff.Mode.CLEAR);
        }
    }

    /**
     * officeModeListeners and notePageListeners are not cleared here. noteChangedListeners is
     * static, so clearing it removes listeners registered through every PanelManager.
     */
    public void removeAllListeners() {
        touchListeners.clear();
        modeListeners.clear();
        drawEventListeners.clear();
        penColorListeners.clear();
        elementChangedListeners.clear();
        statusListeners.clear();
        noteChangedListeners.clear();
    }

    public void removeLastAction() {
        undo(false);
    }

    public void removeLongMessage() {
        handler.removeMessages(6);
    }

    public void removeMaterial(Material material) {
        getMaterials().remove(material);
        // Removing a Selector also ends the current selection.
        if (material instanceof Selector) {
            handleSelecteRelease(null);
        }
    }

    public void removeMaterialChangedListener(MaterialList.OnElementChangedListener listener) {
        elementChangedListeners.remove(listener);
    }

    public void removeOnDrawEventListener(OnDrawEventListener listener) {
        drawEventListeners.remove(listener);
    }

    public void removeOnModeChangedListener(OnModeChangedListener listener) {
        modeListeners.remove(listener);
    }

    public void removeOnNoteChangedListener(OnNoteChangedListener listener) {
        noteChangedListeners.remove(listener);
    }

    public void removeOnNotePageChanged(OnNotePageChanged listener) {
        notePageListeners.remove(listener);
    }

    public void removeOnOfficeModeListener(OnOfficeModeListener listener) {
        officeModeListeners.remove(listener);
    }

    public void removeOnPenColorChangedListener(OnPenColorChangedListener listener) {
        penColorListeners.remove(listener);
    }

    public void removeOnStatusChangedListener(OnStatusChangedListener listener) {
        statusListeners.remove(listener);
    }

    public void removeOnTouchListener(OnTouchListener listener) {
        touchListeners.remove(listener);
    }

    public boolean renameNoteDir(String oldName, String newName) {
        return PanelDispatcher.renameNoteDir(this, oldName, newName);
    }

    public void reset() {
        cleanActions();
        resetBoard();
    }

    public void resetActionDone() {
        actionDone = false;
    }

    public void resetBoard() {
        resetBoard(false);
    }

    public boolean restoreNote(String path) {
        return restoreNote(path, false);
    }

    public int restorePage(boolean anim, boolean stopLongRun) {
        // This local list shadows the pages field.
        List<NotePage> pages = getCurrentPages();
        NotePage oldPage = tmpPage;
        tmpPage = null;
        if (oldPage != null) {
            NotePage oldCurrentPage = getCurrentPage();
            if (isPageRecycle()) {
                this.pages.remove(tmpPage);
            }
            // The deleted index is clamped to the current list before insertion. With 3 pages and
            // an index of 5, it becomes 2, so the restored page goes in as the third of four. With
            // an empty list, size() - 1 is -1, which the second check turns into 0.
            if (deletedPageIndex < 0) {
                deletedPageIndex = 0;
            } else if (deletedPageIndex >= pages.size()) {
                deletedPageIndex = pages.size() - 1;
            }
            if (deletedPageIndex < 0) {
                deletedPageIndex = 0;
            }
            pages.add(deletedPageIndex, oldPage);
            // Inserting shifts every later page by one, so the previously current page is looked
            // up again to keep it selected.
            int indexOf = pages.indexOf(oldCurrentPage);
            setCurrentPageIndex(indexOf);
            XLog.dbg("restorePage: " + deletedPageIndex);
            setPage(deletedPageIndex, anim, stopLongRun);
            if (anim) {
                handleEventListener(20, null, null);
            }
            // Returns the restored page's new index, or -1 when no deleted page was held.
            return pages.indexOf(oldPage);
        }
        return -1;
    }

    public void resumeClipCanvas(Canvas canvas, NotePage page) {
        canvas.restore();
    }

    void notifyActionRemoved() {
        Rect rect = new Rect();
        PenAction penAction = selectPenAction();
        if (penAction == null) {
            return;
        }
        // getTouchedIds fills rect as a side effect. Event 33 is sent only when that rect is
        // non-empty.
        List<Integer> ids = penAction.getTouchedIds(rect);
        if (!rect.isEmpty()) {
            JSONObject extras = new JSONObject();
            try {
                extras.put("left", rect.left);
                extras.put("right", rect.right);
                extras.put("top", rect.top);
                extras.put("bottom", rect.bottom);
                JSONArray jsonArray = new JSONArray();
                Iterator<Integer> it = ids.iterator();
                while (it.hasNext()) {
                    jsonArray.put(it.next().intValue());
                }
                extras.put("ids", jsonArray);
                handleEventListener(33, null, extras);
            } catch (JSONException e) {
            }
        }
        scheduleBackgroundRedraw();
    }

    // 长按事件
    void handleLongPress(MotionEvent e) {
        // Message 13 is removed even when the long press is then ignored.
        handler.removeMessages(13);
        // Long press does nothing when unsupported, when blocked, or in MODE_MOVE.
        if (!isSupportLongPressedSelected() || longPressBlocked || mode == MODE_MOVE) {
            return;
        }
        getStatus();
        if (handleTouchBounds(e.getX(), e.getY()) || longPressedListener == null) {
            return;
        }
        boolean currentOperating = isOperating();
        // The operating flag is turned off while the listener runs. It is restored only when the
        // listener does not handle the press.
        setOperating(false);

        boolean handled = longPressedListener.onLongPressed(e);
        if (handled) {
            PaintView.touchUp();
            // Setting longPressHandled marks this gesture as consumed by the long press.
            longPressHandled = true;

            PenAction penAction = selectPenAction();
            if (penAction != null) {
                penAction.onRefresh(this, false);
            }
            if (PaintView.isAccelerate()) {
                int radius = (int) getPenWidth();
                int x = (int) e.getX();
                int y = (int) e.getY();
                new Rect(x - radius, y - radius, x + radius, y + radius);
            }
        } else {
            setOperating(currentOperating);
        }
    }

    // 为 true 时重绘画板，否则清除待渲染标记
    void finishStroke(boolean accelerate) {
        if (accelerate) {
            renderBoard();
        } else {
            renderPending = Boolean.FALSE;
        }
    }

    /**
     * Compares the freshly written status with expected byte by byte. expected must be non-null,
     * and a different length alone means a mismatch.
     */
    public boolean sameStatus(byte[] expected) throws IOException {
        MemoryOutputStream outputStream = new MemoryOutputStream();
        writeStatus(outputStream);
        byte[] current = outputStream.toByteArray();
        if (expected.length != current.length) {
            return false;
        }
        for (int i = 0; i < expected.length; i++) {
            if (expected[i] != current[i]) {
                return false;
            }
        }
        return true;
    }

    public boolean saveAllPageAsPdf(String path, List<Integer> pageList) throws Exception {
        return this.renderHelper.exportPages(path, pageList);
    }

    /**
     * Synchronized so that two saves on the same manager cannot interleave. The dirty flag from
     * before the save is put back unless keepDirty is true.
     */
    public synchronized boolean saveNote(DocumentInfo documentInfo, String aName, boolean keepDirty) throws Exception {
        boolean dirty = isDirty();
        boolean saved = NoteFileUtils.saveNote(this, documentInfo, aName, "");
        if (!keepDirty) {
            setDirty(dirty);
        }
        return saved;
    }

    // 缩放
    public int scale(float z) {
        return scale(z, false);
    }

    public void scrollToLeftTop(int orientation) {
        PanelDispatcher.scrollToLeftTop(this, orientation);
    }

    public void scrollToRightBottom(int orientation) {
        PanelDispatcher.scrollToRightBottom(this, orientation);
    }

    /**
     * onEnd is called once with the complete result, and only when a callback is given. The list
     * is returned in either case.
     */
    public List<String> searchNoteFiles(String path, String filter, OnSearchNoteListener callback) {
        List<String> paths = NoteFileUtils.searchNoteFiles(this, path, filter, callback);
        if (callback != null) {
            callback.onEnd(paths);
        }
        return paths;
    }

    /**
     * Same contract as searchNoteFiles, reporting page indexes instead of paths.
     */
    public List<Integer> searchPageInNote(DocumentInfo docInfo, String filter, OnSearchPageListener callback) {
        List<Integer> results = NoteFileUtils.searchNotePageIndexes(this, docInfo, filter, callback);
        if (callback != null) {
            callback.onEnd(results);
        }
        return results;
    }

    public boolean selectedCopy(boolean offset) {
        List<Material> mtrs = getSelectedMaterials();
        return copySelected(offset, mtrs, null);
    }

    public boolean selectedDelete(boolean fromSave) {
        return PanelDispatcher.selectedDelete(this, fromSave);
    }

    public boolean selectedDown(boolean fromSave) {
        List<Material> mtrs = getSelectedMaterials();
        return selectMaterials(fromSave, mtrs);
    }

    public boolean selectedSetFillColor(boolean fromSave, int color) {
        List<Material> mtrs = getSelectedMaterials();
        return setMaterialsFillColor(fromSave, color, mtrs);
    }

    public boolean selectedSetPaintColor(boolean fromSave, int color) {
        List<Material> mtrs = getSelectedMaterials();
        return setMaterialsColor(fromSave, color, mtrs);
    }

    public boolean selectedUp(boolean fromSave) {
        List<Material> mtrs = getSelectedMaterials();
        return deleteSelected(fromSave, mtrs);
    }

    public void sendInsertImageEvent(Image image) {
        if (!isInRoom()) {
            return;
        }

        // A room lock is requested before image event 8 is sent. Its callback applies the lock
        // type and state it reports. Outside a room nothing is sent.
        netManager.lockEvent(true, (type, locked) -> {
            setRoomLock(type, locked);
        });
        handleEventListener(8, null, image);
    }

    /**
     * The other insert events go out without taking a room lock.
     */
    public void sendInsertPPTEvent(PPTMaterial pPTMaterial) {
        if (!isInRoom()) {
            return;
        }

        handleEventListener(39, null, pPTMaterial);
    }

    public void sendInsertPdfEvent(PdfMaterial plugin) {
        if (!isInRoom()) {
            return;
        }
        handleEventListener(40, null, plugin);
    }

    public void sendInsertTextEvent(Text text) {
        if (!isInRoom()) {
            return;
        }
        handleEventListener(43, null, text);
    }

    public void sendInsertWordEvent(WordMaterial wordMaterial) {
        if (!isInRoom()) {
            return;
        }
        handleEventListener(41, null, wordMaterial);
    }

    public void sendOfficeExportImage(OfficeMaterial material, int pageIndex) {
        netManager.sendOfficeExportImage(material, pageIndex);
    }

    public void sendOfficeSetPage(OfficeMaterial material, int pageIndex) {
        netManager.sendOfficeSetPage(material, pageIndex);
    }

    public void setActionDone() {
        actionDone = true;
    }

    public void setAutoShape(boolean enabled) {
        autoShape = enabled;
    }

    public void setBackgroundAssist(BackgroundAssist backgroundAssist) {
        NotePage currentPage = getCurrentPage();
        if (currentPage != null) {
            currentPage.pageInfo.backgroundAssist = backgroundAssist;
            setDirty(true);
        }
        // Marks the note dirty even when there is no current page.
        setDirty(true);
    }

    public void setBackgroundColor(int color) {
        setPageBackgroundColorValue(color);
        // Running colour animations are cancelled before painting, so they cannot draw over the
        // new colour afterwards.
        if (backgroundSwitchAnimator != null && backgroundSwitchAnimator.isRunning()) {
            backgroundSwitchAnimator.cancel();
        }
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        drawBackgroundColor(getBackgroundCanvas(), color);
        setDirty(true);
    }

    public void setBackgroundGridLineColorAlpha(int i) {
        NotePage currentPage = getCurrentPage();
        if (currentPage == null) {
            return;
        }
        currentPage.setBackgroundAlpha(i);
        drawBackground();
        drawScreen();
        setDirty(true);
    }

    public void setBadTouch(boolean bad) {
        badTouch = bad;
    }

    public void setBeyondPaper(boolean enabled) {
        beyondPaper = enabled;
    }

    public void setBigPenInfo(SizePenInfo sizePenInfo) {
        bigPenInfo = sizePenInfo;
    }

    public void setBigPenMaxSize(float size) {
        bigPenMaxSize = size;
    }

    /**
     * Drawn at the origin without scaling. Nothing is drawn while no background canvas exists.
     */
    public void setBoarBackgroundBitmap(Bitmap bitmap) {
        if (backgroundCanvas != null) {
            getBackgroundCanvas().drawBitmap(bitmap, 0.0f, 0.0f, new Paint());
        }
    }

    public void setBoard(View view) {
        board = view;
    }

    public int setBoardBackgroundColor(int color) {
        return setBoardBackgroundColor(color, false, true);
    }

    public void setBusy(boolean busy) {
        // Leaving the busy state also resets actionDone. The listener is always notified on the UI
        // thread.
        if (!busy) {
            resetActionDone();
        }
        this.busy = busy;
        if (busyListener != null) {
            Utils.runInUIThread((value) -> {
                notifyBusyListener(value);
            });
        }
    }

    public void setClickLinkJump(boolean enabled) {
        clickLinkJump = enabled;
    }

    public void setCompletedDraw(boolean completed) {
        completedDraw = completed;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setContinuousPages(boolean enabled) {
        continuousFixed = enabled;
    }

    public void setCurrentPageIndex(int index) {
        // Out-of-range indexes are ignored without any notice.
        if (index < 0 || index >= pageCount()) {
            return;
        }
        updatePageIndex(index);
        runInBackground(index);
    }

    /**
     * These setters return this so that defaults can be chained.
     */
    public PanelManager setDefaultBackgroudInterval(int interval) {
        defaultBackgroundInterval = interval;
        return this;
    }

    public PanelManager setDefaultBackgroundColor(int color) {
        backgroundColor = color;
        return this;
    }

    public PanelManager setDefaultBackgroundMode(int mode) {
        backgroundMode = mode;
        return this;
    }

    public PanelManager setDefaultBackgroundMovable(boolean movable) {
        backgroundMovable = movable;
        return this;
    }

    public void setDefaultStickyColor(int color) {
        defaultStickyColor = color;
    }

    /**
     * noteState must be non-null. Every call sets autoSave, even when clearing the flag.
     */
    public void setDirty(boolean dirty) {
        DocumentInfo documentInfo = noteState;
        boolean oldDirty = documentInfo.modified;
        documentInfo.modified = dirty;
        documentInfo.autoSave = true;
        NotePage curPage = getCurrentPage();
        // The page flag is only ever raised here, never cleared.
        if (curPage != null && dirty) {
            curPage.setDirty(dirty);
            if (dirty) {
                curPage.setUsnEnabled(true);
            }
        }
        // Listeners hear only the clean-to-dirty transition, not repeated dirty calls or clearing.
        if (!oldDirty && dirty) {
            notifyPageChanged(false);
        }
    }

    public void setDoubleClickForUndo(boolean enabled) {
        doubleClickUndo = enabled;
    }

    public void setDraging(boolean dragging1) {
        // Starting or stopping a drag cancels any pending long press.
        removeLongMessage();
        dragging = dragging1;
    }

    public void setDrawCellBackground(boolean enabled) {
        drawCellBackground = enabled;
    }

    public void setDrawSelector(boolean draw) {
        drawSelector = draw;
    }

    public void setElePenMove(boolean enabled) {
        elePenMove = enabled;
    }

    public void setEnableAssistCover(boolean enabled) {
        assistCover = enabled;
        drawScreen();
    }

    public void setEnableDoubleClickZoom(boolean enabled) {
        doubleClickZoom = enabled;
    }

    public void setEnableFingerPen(boolean enabled) {
        drawEnabled3 = enabled;
    }

    public PanelManager setEnableOffice(boolean enabled) {
        officeEnabled = enabled;
        return this;
    }

    public void setEnablePathPrediction(boolean enabled) {
        pathPrediction = enabled;
    }

    public void setEnablePressureEraser(boolean enabled) {
        pressureEraser = enabled;
    }

    public void setEnableScale(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setEraseBack(boolean eraseBack1) {
        eraseBack = eraseBack1;
    }

    public void setOnUpgradeProListener(OnUpgradeProListener listener) {
        this.upgradeProListener = listener;
    }

    public void setEraseListener(EraseListener listener) {
        this.eraseListener = listener;
    }

    public void setEraseRealtime(boolean eraseRealtime) {
        this.eraseRealtime = eraseRealtime;
    }

    /**
     * The sizes are held in a static field, so every PanelManager shares the last value set.
     */
    public void setEraseSize(float[][] sizes) {
        defaultEraseSizes = sizes;
    }

    public void setFingerErase(Boolean erase) {
        this.fingerErase = erase;
    }

    public void setFingerMaxSize(float fingerMaxSize) {
        this.fingerMaxSize = fingerMaxSize;
    }

    /**
     * The handled flag is always updated, but a null event keeps the previously stored event.
     */
    public void setFingerMotion(boolean fingerHandled, MotionEvent me) {
        this.gestureHelper.handled = fingerHandled;
        if (me != null) {
            this.gestureHelper.event = me;
        }
    }

    public void setFirstPenColor(int color) {
        this.firstPenColor = color;
    }

    public void setForceBetterSteel(boolean forceBetterSteel) {
        this.forceBetterSteel = forceBetterSteel;
    }

    public void setForegroundBitmap(Bitmap bm, Rect location) {
        PenAction.setOverlay(bm, location);
    }

    public void setHandWriteMode(HandWriteMode mode) {
        handWriteMode = mode;
    }

    public void setHandlingRotationImage(boolean handling) {
        this.handlingRotationImage = handling;
    }

    public void setHasPointUp(boolean hasPointUp) {
        this.hasPointUp = hasPointUp;
    }

    public void setInNetPaint(boolean inNetPaint) {
        this.inNetPaint = inNetPaint;
    }

    public void setJumpLinkerListener(JumpLinkerListener listener) {
        this.jumpLinkerListener = listener;
    }

    public void setLittlePenInfo(SizePenInfo littlePenInfo) {
        this.littlePenInfo = littlePenInfo;
    }

    public void setLittlePenMaxSize(float littlePenMaxSize) {
        this.littlePenMaxSize = littlePenMaxSize;
    }

    public void setLongPressedDistance(int longPressedDistance) {
        this.longPressedDistance = longPressedDistance;
    }

    public void setLongPressedTime(int longPressDelay) {
        this.longPressDelay = longPressDelay;
    }

    public void setLongSelectedFillable(boolean longSelectedFillable) {
        this.longSelectedFillable = longSelectedFillable;
    }

    public void setMainPenType(PenType mainPenType) {
        this.penType = mainPenType;
    }

    public void setMark(boolean mark) {
        this.mark = mark;
    }

    /**
     * Only the larger side is kept, e.g. 1920 x 1080 gives 1920. The value is static and applies
     * to every Image.
     */
    public void setMaxImage(int width, int height) {
        Image.maxImageSize = width > height ? width : height;
    }

    public void setMaxPen(int maxPen) {
        this.maxPen = maxPen;
    }

    public void setMaxScale(float maxSize) {
        MAX_SCALE_SIZE = maxSize;
    }

    public void setMaxStep(int max) {
        maxStep = max;
    }

    public void setMinScale(float minSize) {
        MIN_SCALE_SIZE = minSize;
    }

    public boolean setMode(int mode) {
        return setMode(mode, true, true);
    }

    public void setMotionEvent(MotionEvent me) {
        MotionEvent.obtain(me);
    }

    public void setMoveAnyWhere(boolean autoFit) {
        this.autoFit = autoFit;
    }

    public void setMoveLoadPart(boolean moveLoadPart) {
        this.moveLoadPart = moveLoadPart;
    }

    public void setMoveRealtime(boolean enabled) {
        this.enabled = enabled;
    }

    public void setNormalPen(boolean normalPen) {
        this.normalPen = normalPen;
    }

    /**
     * When the note was clean, autoSave is cleared first. This happens on any call while clean,
     * including one that passes false.
     */
    public void setNoteDiryOnly(boolean modified) {
        if (!noteState.modified) {
            noteState.autoSave = false;
        }
        noteState.modified = modified;
    }

    public void setNoteInfo(NoteInfo ni) {
        noteState.noteInfo = ni;
    }

    public boolean setNoteName(String newName) {
        return this.setNoteName(getNotePath(), newName);
    }

    public void setOldPen(boolean value) {
        this.oldPen = value;
    }

    public void setOldSelect(boolean value) {
        this.oldSelect = value;
    }

    public void setOnActionChangedListener(OnActionChangedListener listener) {
        actionChangedListener = listener;
    }

    public void setOnBusyListener(OnBusyListener listener) {
        this.busyListener = listener;
    }

    public void setOnDoubleClickListener(OnDoubleClickListener listener) {
        this.doubleClickListener = listener;
    }

    public void setOnDrawEevntListener(OnDrawEventListener listener) {
        this.drawEventListener = listener;
    }

    public void setOnEventListener(OnEventListener listener) {
        eventListener = listener;
    }

    public void setOnLongPressedListener(OnLongPressedListener listener) {
        this.longPressedListener = listener;
    }

    /**
     * Listeners are appended, not replaced. Registering the same one twice makes it fire twice,
     * and nothing shown here removes one.
     */
    public void setOnModeChangedListener(OnModeChangedListener listener) {
        modeListeners.add(listener);
    }

    public void setOnPageChangedListener(OnPageChangedListener listener) {
        pageChangedListener = listener;
    }

    public void setOnSaveRestoreProgressListener(OnSaveRestoreProgressListener oSaveRestoreProgressListener) {
        this.saveRestoreProgressListener = oSaveRestoreProgressListener;
    }

    public void setOnScaleChangedListener(OnScaleChangedListener listener) {
        onScaleChangedListener = listener;
    }

    public void setOnScrollListener(OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setOnSelectMoveListener(OnSelectMoveListener listener) {
        selectMoveListener = listener;
    }

    public void setOnStatusChangedListener(OnStatusChangedListener listener) {
        statusListener = listener;
    }

    public void setOnTouchListener(OnTouchListener listener) {
        this.touchListener = listener;
    }

    public void setOnceDrawShape(boolean onceDrawShape) {
        this.onceDrawShape = onceDrawShape;
    }

    public void setOperating(boolean operating) {
        this.operating.set(operating);
    }

    public int setPage(int currentPageIndex) {
        return setPage(currentPageIndex, true, true);
    }

    /**
     * Out-of-range indexes and the current index are ignored, so the note is only dirtied on a
     * real page change.
     */
    public void setPageAndDirty(int newPageIndex) {
        if (newPageIndex >= 0 && newPageIndex< pageCount() && newPageIndex != getCurrentPageIndex()) {
            updatePageIndex(newPageIndex);
            runInBackground(newPageIndex);
            setNoteDiryOnly(true);
        }
    }

    /**
     * In unique mode every current page gets the color and the method returns before
     * resetAfterUpdate; only the single-page path calls it here.
     */
    public void setPageBackgroundColorValue(int color) {
        if (isPageUniqueMode()) {
            for (NotePage page : getCurrentPages()) {
                page.setBackgroundColor(color);
            }
            return;
        }

        // No current page leaves everything unchanged.
        NotePage page = getCurrentPage();
        if (page == null) {
            return;
        }
        page.setBackgroundColor(color);
        resetAfterUpdate();
    }

    public boolean setPageBackgroundTemplate(String templateName) {
        return setPageBackgroundTemplate(getCurrentPage(), templateName);
    }

    /**
     * Marks the manager as released from busy, then loads the target page and its two neighbours
     * before the page index changes, so the page-change event fires only once the backgrounds are
     * queued.
     */
    public void setPageIndexOnly(int index) {
        isReleasedFromBusy = true;
        int oldIndex = getCurrentPageIndex();

        float scale = getScale();
        TransformMatrix pageMatrix = getShapeMatrix();

        NotePage page = getPage(index);

        if (index != -1) {
            if (isFixedPageMode()) {
                TransformMatrix oldMatrix = getSuitFixedPageMatrix(getPdfRenderer(), getCurrentPage(), oldIndex);
                // Fixed-page mode only: the offset carries over only when the view still sits
                // exactly at the old page's fitted matrix. If the user has scrolled or zoomed away
                // from it, the current matrix is kept as is.
                if (oldMatrix.isNearlyEqualTo(pageMatrix)) {
                    // 如果仍然贴着边，换页延续向下的偏移量
                    final TransformMatrix newMatrix = getSuitFixedPageMatrix(getPdfRenderer(), page, index);
                    pageMatrix.copyFrom(newMatrix);
                }
            }
        }

        setNoteDiryOnly(true);

        // The target page loads with the true flag; neighbours use false. Index -1 skips the
        // fixed-page fit but still reaches this call.
        loadPageBackground(page, pageMatrix, true);

        // The previous page is guarded by the bounds check. The next page relies on getPage
        // returning null past the end.
        int nextIndex = index - 1;
        if (nextIndex >= 0) {
            page = getPage(nextIndex);
            if (page != null) {
                loadPageBackground(page, pageMatrix, false);
            }
        }
        nextIndex = index + 1;
        page = getPage(nextIndex);
        if (page != null) {
            loadPageBackground(page, pageMatrix, false);
        }

        // The index is set after the backgrounds are loaded and before the event, so listeners see
        // the new index.
        setCurrentPageIndex(index);
        triggerPageChangeEvent(false);
    }

    /**
     * Does nothing when there is no current page.
     */
    public void setPageLockedLeftTop(boolean value) {
        NotePage page = getCurrentPage();
        if (page != null) {
            page.getPageInfo().setLockedLeftTop(value);
        }
    }

    /**
     * After the orientation changes, the current page is fitted again to its fixed-page position.
     */
    public void setPageOrientation(NoteInfo.PageOrientation orientation) {
        setPageOrientation2(getCurrentPage(), orientation);
        suitFixedPage(this.getCurrentPageIndex());
    }

    public void setPageRecycle(boolean pageRecycle) {
        this.pageRecycle = pageRecycle;
    }

    public void setPageUniqueMode(boolean value) {
        pageUniqueMode = value;
    }

    public void setPanelNetManager(PanelNetManager manager) {
        netManager = manager;
    }

    public void setPenButtonMode(SmartMode m) {
        this.penButtonMode = m;
    }

    /**
     * With needSet false only the field changes, and none of the work done by setPenColor(int)
     * runs.
     */
    public void setPenColor(int color, boolean needSet) {
        if (needSet) {
            setPenColor(color);
        } else {

            penColor = color;
        }
    }

    public void setPenCurveLevel(int level) {
        this.penCurveLevel = level;
    }

    public void setPenPressureMode(SmartMode mode) {
        penPressureMode = mode;
    }

    public void setPenWidth(float penWidth) {
        this.penWidth = penWidth;
    }

    public void setPressureEraserThreshold(float pressureEraserThreshold) {
        this.pressureEraserThreshold = pressureEraserThreshold;
    }

    public void setPressureFactor(float pressureFactor) {
        this.pressureFactor = pressureFactor;
    }

    public void setPressureOffset(float pressureOffset) {
        this.pressureOffset = pressureOffset;
    }

    public void setPressureYstart(float pressureYstart) {
        this.scaleStep = pressureYstart;
    }

    public void setRemoveAfterUp(boolean removeAfterUp) {
        this.removeAfterUp = removeAfterUp;
    }

    /**
     * Recognized regions on the current pages are cleared on every call, even when the pattern is
     * unchanged.
     */
    public void setSearchPattern(String pattern) {
        this.searchPattern = pattern;
        for (NotePage page : getCurrentPages()) {
            page.clearRecognizedRegions();
        }
    }

    public void setSecondPenColor(int penColor) {
        this.secondPenColor = penColor;
    }

    public void setSelectedEdgeColor(int color) {
        this.selectedEdgeColor = color;
        Image.reserved(color);
    }

    /**
     * All existing selections are cleared before the new ones are flagged, so nothing selected
     * earlier stays highlighted. The selector is marked dirty to force a redraw.
     */
    public void setSelectedMaterials(List<Material> materials, boolean sw) {
        selectAction.reset();
        unselectAllAndMaterial();
        for (Material material : materials) {
            material.setSelected(true);
        }
        selectAction.selectMaterials(materials);
        selector.updateBounds();
        // Switches to MODE_SELECTION with both flags false, not the defaults setMode(int) uses.
        if (sw) {
            setMode(MODE_SELECTION, false, false);
        }
    }

    public void setShapeSticky(boolean sticky) {
        this.inkVisible = sticky;
    }

    public PanelManager setShowFullOffice(boolean showFullOffice) {
        this.drawEnabled2 = showFullOffice;
        return this;
    }

    public void setShowRoomInfo(boolean showRoomInfo) {
        this.showRoomInfo = showRoomInfo;
    }

    public void setShowSearchHint(boolean value) {
        this.readOnly = value;
    }

    public PanelManager setSignelVersion(boolean signelVersion) {
        this.singleVersion = signelVersion;
        return this;
    }

    public void setSizePenChangedListener(SizePenChangedListener listener) {
        this.sizePenChangedListener = listener;
    }

    public void setSpecialPen(Boolean specialPen) {
        this.specialPen = specialPen;
    }

    public boolean setStatus(int status) {
        return this.setStatus(status, false);
    }

    public void setStdEraseSize(float[][] sizes) {
        eraseStdSizes = sizes;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    public void setStopAcc(boolean stopAcc) {
        this.stopAcc = stopAcc;
    }

    public void setSubMode(int mode) {
        subMode = mode;
    }

    public void setSupportEraseDraw(boolean value) {
        supportEraseDraw = value;
    }

    public void setSupportLongPressedSelected(boolean value) {
        drawEnabled = value;
    }

    public void setSupportMultiFingerMoveImage(boolean supportMultiFingerMoveImage) {
        this.enableTouch = supportMultiFingerMoveImage;
    }

    public void setSupportMutltiPen(boolean supportMutltiPen) {
        this.cropping = supportMutltiPen;
    }

    public void setSupportSizeErase(boolean supportSizeErase) {
        this.dirtyFlag = supportSizeErase;
    }

    public void setSupportSizePen(Boolean v) {
        supportSizePen = v;
    }

    public void setSupportStopShape(boolean supportStopShape) {
        this.isDisabled = supportStopShape;
    }

    public void setSwipeOrientation(SwipeOrientation orientation) {
        swipeOrientation = orientation;
    }

    /**
     * A null id or a missing note info returns false without changes.
     */
    public boolean setTemplateName(String noteOrTemplateId, String newName) {
        if (noteOrTemplateId == null) {
            return false;
        }

        NoteInfo ni;
        // While the template itself is being edited, the in-memory info is renamed so it stays
        // consistent with what is open; otherwise the info is looked up by id.
        if (getWorkMode() == WorkMode.templateEditing && noteOrTemplateId.equals(getTemplateFile())) {
            ni = getNoteInfo();
        } else {
            ni = getNoteInfo(noteOrTemplateId);
        }

        if (ni == null) {
            return false;
        }

        ni.name = newName;
        return this.updateNoteInfo(ni, noteOrTemplateId);
    }

    public boolean setTextBold(boolean bold) {
        return setTextBold(bold, getSelectedMaterials());
    }

    public boolean setTextItalic(boolean italic) {
        return setTextItalic(italic, getSelectedMaterials());
    }

    /**
     * netManager starts as null and is used without a check, so setPanelNetManager must have
     * supplied one first.
     */
    public void setTextModify(Text text) {
        netManager.sendTextModify(text);
    }

    public void setTextSticky(boolean sticky) {
        this.shapeSelecting = sticky;
    }

    public boolean setTextUnderline(boolean underline) {
        return applyTextUnderline(underline, getSelectedMaterials());
    }

    public void setTextWriting(boolean writing) {
        this.pageDirty = writing;
    }

    public void setTouchOffsetX(int offset) {
        this.horizontalOffset = offset;
    }

    public void setTouchOffsetY(int i) {
        this.drawFrameCount = i;
    }

    /**
     * An existing background canvas is wiped to transparent with CLEAR. When none exists yet, only
     * the flag is stored.
     */
    public void setTransparentBackground(boolean value) {
        this.needsRedraw = value;

        if (value && backgroundCanvas != null) {
            getBackgroundCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
    }

    public void setTripleFlash(boolean flag) {
        dirty2 = flag;
    }

    public void setTryPassword(String tryPassword) {
        currentNotePath = tryPassword;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVersion(DocumentInfo documentInfo, int version) {
        documentInfo.currentPageIndex = version;
        for (NotePage page : documentInfo.pages) {
            page.setNoteVersion(version);
        }
    }

    /**
     * Passing the view already set returns before the refresh rate is read, so the rate is only
     * refreshed on a real change. A null view is accepted and skips the invalidate.
     */
    public void setView(PanelGlView view) {
        if (glView == view) {
            return;
        }
        glView = view;
        if (glView != null) {
            glView.postInvalidate();
        }

        // The refresh rate is read only when the context is an Activity. The same value is stored
        // in eraseSizeLimit, given to PathPrediction, and given to HwStrokeEstimate only when that
        // feature is enabled.
        if (context != null && context instanceof Activity) {
            Activity activity = (Activity) context;
            WindowManager windowManager = activity.getWindowManager();
            Display display =  windowManager.getDefaultDisplay();
            PathPrediction.setRefreshRate(eraseSizeLimit = display.getRefreshRate());
            if (HwStrokeEstimate.isFeatureEnable()) {
                HwStrokeEstimate.setRefreshRate(eraseSizeLimit);
            }
        }
    }

    /**
     * The current matrix is saved into lastPage and the move/scale state into cacheValid before
     * either is overwritten. Swapping these steps would lose the state needed to leave office
     * mode.
     */
    public void showOfficeMode(OfficeMaterial officeMaterial, boolean isHost) {
        XLog.dbg("show office mode");
        this.officeMaterial = officeMaterial;
        lastPage.copyFrom(getShapeMatrix());
        getShapeMatrix().copyFrom(officeMaterial.getFullScreenShapeMatrix());
        cacheValid = isEnableMoveAndScale();

        //进入office之后关闭拖动和缩放
        enableMoveAndScale(false);
        reDraw();

        for (OnOfficeModeListener l : officeModeListeners) {
            l.showOfficeMode();
        }

        // Only the host broadcasts, and only while in a room; guests just switch locally.
        if (isHost && isInRoom()) {
            netManager.sendOfficeShowMode(officeMaterial);
        }
    }

    public void showTost(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Toast needs a thread with a Looper; showTost must run on the UI thread, while this variant
     * posts there itself.
     */
    public void showTostOnUi(final int resId) {
        Utils.runInUIThread((v) ->  PanelManager.this.showToastId(resId, v));
    }

    /**
     * Sets erasing and drops any queued handler message with what 10 before it runs.
     */
    public void stopReDrawBitmap() {
        this.erasing = true;
        handler.removeMessages(10);
    }

    /**
     * The offset is copied before it is overwritten, so the return value tells whether fitting
     * moved the page. A null page returns false and changes nothing.
     */
    public boolean suitFixedPage(NotePage page, int oldIndex) {
        if (page == null) {
            return false;
        }
        TransformMatrix pm = new TransformMatrix(page.offset);
        TransformMatrix result = getSuitFixedPageMatrix(peekPdfRenderer(), page, oldIndex);
        page.offset.copyFrom(result);
        return !pm.isEqualTo(result);
    }

    public boolean suitLeftBottomPage(int index, TransformMatrix pm) {
        return PanelDispatcher.fitPageToBottomLeft(this, index, pm);
    }

    public boolean suitLeftPage(int index, TransformMatrix pm) {
        return PanelDispatcher.fitPageToLeft(this, index, pm);
    }

    public boolean suitLeftTopPage(int index, TransformMatrix pm) {
        return PanelDispatcher.fitPageToTopLeft(this, index, pm);
    }

    public boolean suitRightPage(int index, TransformMatrix pm) {
        return PanelDispatcher.fitPageToRight(this, index, pm);
    }

    /**
     * Returns false without syncing when no sync manager is set.
     */
    public boolean syncAllNotes(SyncNoteConflictHandle conflict, boolean ignoreCard) {
        if (netSyncManager == null) {
            return false;
        }
        return syncAllNotes(netSyncManager, conflict, ignoreCard);
    }

    /**
     * Sends event type 10 with an empty list and the live shape matrix as extra info, not a copy.
     */
    public void syncLocationForNet() {
        handleEventListener(10, new ArrayList<>(), getShapeMatrix());
    }

    public boolean syncNote(SyncNoteConflictHandle conflict, NoteCloudSync.SyncMode mode) {
        return syncNote(conflict, getNotePath(), mode);
    }

    public void syncPdfDir(NetStorage storage) {
        storage.listChildren(removeNoteDir(PDF_DOC_DIR));
    }

    /**
     * Synchronized on this manager, so concurrent callers redraw one at a time.
     */
    public synchronized void syncReDraw() {
        this.reDraw(true);
    }

    /**
     * Callers must handle three results: an empty RectF when the assist cover is disabled, null
     * when the page's assist is not cornell, and the page bounds otherwise.
     */
    RectF clipAssistCover(Canvas canvas, NotePage page, TransformMatrix pageMatrix) {
        if (!isEnableAssistCover()) {
            return new RectF();
        }

        RectF bounds = getPageBounds(page, pageMatrix);
        if (page.pageInfo.backgroundAssist != BackgroundAssist.cornell) {
            bounds = null;
        }

        if (bounds != null) {
            // Canvas.clipOutRect exists only from API 26. On older devices the bounds are still
            // returned but nothing is clipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                canvas.clipOutRect(bounds);
            }
        }

        return bounds;
    }

    /**
     * Converts a view x into image space, e.g. x = 100, offsetX = 50, scale = 2 gives 75. Scale
     * must not be zero.
     */
    public float toImagePosX(float x) {
        return (x + getShapeMatrix().offsetX) / getScale();
    }

    /**
     * Same conversion as toImagePosX for y, using offsetY.
     */
    public float toImagePosY(float y) {
        return (y + getShapeMatrix().offsetY) / getScale();
    }

    private float cachedHeight;
    Boolean useCacheBitmap = false;
    Paint cachePaint;
    TransformMatrix lastShapeMatrix;
    int stepCount;
    boolean updated;
    private int swipeCount;
    private boolean swipeEnabled;
    private int lastPageCount;

    /**
     * This is the inverse of toScreenWidth. Offsets do not apply to widths.
     */
    public float toImageWidth(float width){
        return width / getScale();
    }

    /**
     * Screen coordinates are image * scale - offset. For example, with scale 2 and offset 50,
     * image x 100 becomes screen x 150.
     */
    public float toScreenPosX(float imageX){
        return imageX * getScale() - getShapeMatrix().offsetX;
    }

    public float toScreenPosY(float imageY){
        return imageY * getScale() - getShapeMatrix().offsetY;
    }

    public float toScreenWidth(float w){
        return w * getScale();
    }

    /**
     * This alternates between the two pen action types. The new action is always initialized
     * before use.
     */
    public void togglePen(){
        if(funPenAction2 instanceof FunPenAction){
            funPenAction2 = new PenAction();
        }else{
            funPenAction2 = new FunPenAction(null);
        }
        funPenAction2.init();
    }

    public void triggerPageChangeEvent() {
        triggerPageChangeEvent(true);
    }

    public void triggerTempPageChangeEvent(int index){
        for(PanelManager.OnNoteChangedListener l : PanelManager.noteChangedListeners){
            l.onTempPageChanged(index);
        }
    }

    public boolean undo(boolean undo){
        return PanelManagerExtensionsKt.undo(this, undo);
    }

    /**
     * Unregistering a receiver that is not registered throws on Android. Such errors are swallowed
     * here.
     */
    public void unregisterReciever() {
        if(coverLayoutReceiver != null) {
            try {
                context.unregisterReceiver(coverLayoutReceiver);
            }catch (Exception ex){
                
            }
        }
    }

    public void unselectAll(){
        for(Material effect : getMaterials()){
            effect.setSelected(false);
        }
        handleSelecteRelease(null);
    }

    public void unselectAllAndMaterial(){
        List<Material> effects = getSelectedMaterials();
        for(int i= effects == null ? -1 : effects.size() -1; i>=0; i--){
            effects.get(i).setSelected(false);
        }
        selector.reset();
        getSelectAction().reset();
    }

    public void updateCurrentNoteContent(){

        noteState.noteInfo = getNoteInfo(getNotePath());

        for(PanelManager.OnNoteChangedListener l : PanelManager.noteChangedListeners){
            l.onNoteContentChanged(this);
        }
    }

    public void updateNote(){
        for(OnNotePageChanged l : notePageListeners){
            l.onReset();
        }
    }

    public boolean updateNoteInfo(NoteInfo noteInfo){
        return updateNoteInfo(noteInfo, getNotePath());
    }

    public void updateScreen(Canvas canvas, Rect rect){
        // After destroy, the screen is painted plain white and no page state is touched.
        if(destroyed){
            canvas.drawColor(Color.WHITE);
            return;
        }

        NotePage currentPage = getCurrentPage();
        if(currentPage == null){
            return;
        }

        canvas.save();
        lastActionTime = System.currentTimeMillis();
        int pageBackground = context.getResources().getColor(AppResourceIds.page_background);
        if(!isFixedPageMode()){
            clipCanvas(canvas);
        }

        final int currentPageIndex = getCurrentPageIndex();
        PdfRenderer pdfRenderer = getPdfRenderer();
        final PageRange2 pageRange = new PageRange2();

        // The cached-bitmap path is used only when caching is on and the view is auto-saving or in
        // an editing status. Otherwise the cache is cleared and layers are drawn directly.
        if(useCacheBitmap && (autoSave || isEditingMode(status)  )){
            if(isFixedPageMode()){
                pendingPageIndex=-1;
                adjustScale = -1;

                if(isContinuousFixedPages()){

                    final NoteInfo noteInfo = getNoteInfo();
                    pendingPageIndex2 = -1;
                    float actualHeight = getHeight();
                    Paint boundsPaint = new Paint();
                    boundsPaint.setAntiAlias(false);
                    boundsPaint.setColor(pageBackground);
                    boundsPaint.setStyle(Paint.Style.STROKE);
                    boundsPaint.setStrokeWidth(0);
                    boundsPaint.setShadowLayer(1, 0.5f, 0.5f, Color.GRAY);

                    iterateContinuousPages(currentPageIndex, true, true, false,
                            (page, matrix, pageIndex)->{
                                return drawVisiblePage(pdfRenderer, pageRange, canvas, boundsPaint,
                                        actualHeight, noteInfo, currentPageIndex, page, matrix, pageIndex );
                            });
                }else {
                    final NotePage page = getCurrentPage();
                    canvas.save();
                    RectF rect2 = getClipRect(page);
                    if(rect2!= null){
                        canvas.clipRect(rect2);
                    }
                    final TransformMatrix matrix = getShapeMatrix();
                    if(page.isDocument()){
                        drawPage(canvas, matrix, currentPageIndex);
                        drawPageHighLight(pdfRenderer, canvas, getNoteInfo(), page, null, matrix);
                    }else if(page.hasCustomBackground()){
                        drawPageBitmap(page, canvas, matrix);
                        drawPageHighLight(pdfRenderer, canvas, getNoteInfo(), page, null, matrix);
                    }else{
                        drawBackground(canvas);
                    }
                    canvas.restore();
                }
            }else if(!isBackgroundMovable()) {
                if(backgroundBitmap2 != null && !backgroundBitmap2.isRecycled()) {
                    canvas.drawBitmap(backgroundBitmap2, 0, 0, null);
                }
            }else {
                drawBackground(canvas);
            }

            // map the cached bitmap from the cached shape matrix to the current one
            TransformMatrix matrix1 = lastShapeMatrix;
            float scx = matrix1.scaleX;
            float scy = matrix1.scaleY;

            Paint paint = new Paint();
            paint.setAntiAlias(false);
            paint.setDither(false);
            paint.setFilterBitmap(true);

            // The cached bitmap was drawn under cachedShapeMatrix, so it is mapped back to page
            // coordinates as (p + cachedOffset) / cachedScale. For example, a cached offset of 50
            // and scale 2 take cache point 150 to page point 100.
            screenMatrix.reset();
            screenMatrix.setTranslate(cachedShapeMatrix.offsetX, cachedShapeMatrix.offsetY );
            screenMatrix.postScale(1f/ cachedShapeMatrix.scaleX, 1f/ cachedShapeMatrix.scaleY);

            drawMatrix.set(screenMatrix);

            // This rebuilds screenMatrix as page to screen under lastShapeMatrix: p * scale -
            // offset. Concatenated last, it places the cache at the current zoom and scroll
            // without redrawing strokes.
            screenMatrix.reset();
            screenMatrix.setTranslate(-lastShapeMatrix.offsetX,-lastShapeMatrix.offsetY);
            screenMatrix.preScale(scx, scy);

            // The cache bitmap starts a sixth of the view width and height before the screen
            // origin. This shift subtracts that margin in page units, so it is divided by the
            // cached scale. The order matters: it must come after the 1/scale step and before the
            // concat. For example, with width 600 and cached scale 1, cache pixel 100 maps to page
            // x 0.
            drawMatrix.postTranslate(-getWidth()/6.0f/ cachedShapeMatrix.scaleX, -getHeight()/6.0f/ cachedShapeMatrix.scaleY);
            drawMatrix.postConcat(screenMatrix);

            canvas.drawBitmap(cacheBitmap, drawMatrix, paint);
            drawCanvasContent(canvas);

        }else {
            drawCache.clear();
            if(isTransparentBackground()) {
                // This returns early for an accelerated view in status 2 with a transparent
                // background. The outer save is restored first so the canvas stays balanced.
                if(PaintView.isAccelerate() && status==2){
                    canvas.restore();
                    return;
                }
            }else if(backgroundBitmap2 != null && !backgroundBitmap2.isRecycled()){
                canvas.drawBitmap(backgroundBitmap2, 0, 0, null);
            }

            boolean flag = false;
            if(isFixedPageMode()){
                flag = true;
                if(!isContinuousFixedPages()){
                    canvas.save();
                    clipCanvas(canvas);
                    clipAssistCover(canvas, currentPage, getShapeMatrix());
                }else {
                    canvas.save();
                    if(!isBeyondPaper()) {
                        final Path path = new Path();
                        iterateContinuousPages(currentPageIndex, true, true, false, (page2, matrix2, index)->{
                            return addClipPath(path, page2, matrix2, index );
                        });
                        canvas.clipPath(path);
                    }
                    iterateContinuousPages(currentPageIndex, true, true, false,
                            (page2, matrix2, index)->{
                        return drawPageContent(canvas, page2, matrix2, index);
                    });
                }
            }
            if(backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
                canvas.drawBitmap(backgroundBitmap, 0, 0, null);
            }
            if(drawing2 && tempCanvas2 !=null && tempBitmap!= null && !tempBitmap.isRecycled()){
                canvas.drawBitmap(tempBitmap, 0, 0, null);
            }
            if(flag){
                canvas.restore();
            }
        }
        
        if(isContinuousFixedPages()) {
            // In continuous mode, scrolling can make another page the pending one. While drawing,
            // auto-saving or selecting, it is loaded in the background so the active page is not
            // switched mid-edit.
            final int pendingIndex = pendingPageIndex;
            if(pendingIndex>=0 && pendingIndex!= currentPageIndex) {
                if(autoSave || isDrawingMode(status) || isSelected()){
                    loadPageInBackground(pageRange, autoFit2);
                    runInBackground(pendingIndex);
                    triggerTempPageChangeEvent(pendingIndex);
                }else{
                    // Otherwise the switch happens here, under the cacheBitmap lock. The pending
                    // page's own matrix becomes cachedShapeMatrix. If no iterated page matches,
                    // the copy of backgroundMatrixHolder is used.
                    synchronized (cacheBitmap){
                        final TransformMatrix matrix = new TransformMatrix(backgroundMatrixHolder);
                        iterateContinuousPages(currentPageIndex, true,true, false, (page,pageMatrix, index) -> {
                            if(index == pendingIndex){
                                matrix.copyFrom( pageMatrix );
                                return true;
                            }
                            return false;
                        });
                        setPageAndDirty(pendingIndex);
                        cachedShapeMatrix.copyFrom(matrix);
                        pendingPageIndex=-1;
                        reDrawBackground();
                    }
                    triggerPageChangeEvent(false);
                }
            }
        }

        canvas.restore();

        drawPadCursor(canvas);

        // Frames taking more than 10 ms are logged with the range of pages drawn.
        if(Utils.currentTime() - lastActionTime > 10){
            XLog.dbg("cost: "+(Utils.currentTime() - lastActionTime) + ", " + (Utils.currentTime() - lastEventTime)
                            + " , "+autoSave + "[%d - %d]", pageRange.firstIndex, pageRange.lastIndex);
        }
    }

    public void drawScreen(Rect rect){
        redrawArea(rect, false);
    }

    public int updateSurface() {
        reDraw();
        return 0;
    }

    public void updateSurfaceHolder(SurfaceHolder surfaceHolder2){
        surfaceHolder = surfaceHolder2;
    }

    @Deprecated
    public void upgradeToPro(){
        if(upgradeProListener != null && isVipUser()){
            upgradedToPro = true;
            writeLoginTime();
            upgradeProListener.onUpgradePro();
        }
    }

    private static boolean upgradedToPro;

    public NoteInfo uploadNoteToNet(NetStorage netStorage, String path, List<NetItem> resourceList){
        cloudNoteManager.setNoteManager(this);
        NoteInfo noteInfo = cloudNoteManager.uploadNoteWithResources(netStorage, path, resourceList, NoteCloudSync.SyncMode.auto);
        return noteInfo;
    }

    /**
     * The layout is the page count, then the current page index, each as bytes from
     * Utils.intToByteArray, then one summary per page in list order.
     */
    public boolean writeStatus(OutputSink outputStream) throws IOException {

        List<NotePage> pages = getCurrentPages();
        byte[] data = Utils.intToByteArray(pages.size());
        outputStream.write(data);
        data = Utils.intToByteArray(getCurrentPageIndex());
        outputStream.write(data);
        for(NotePage notePage : pages){
            notePage.writeSummary(outputStream);
        }

        return true;
    }

    void cancelDelayedRedraw() {
        handler.removeMessages(4);
    }

    public static boolean deleteNote(String path, PanelManager panelManager){
        XLog.dbg("deleteNote:"+path);
        File file = new File(path);
        String itemPath = file.getAbsolutePath();
        String baseNotePath = new File(NOTE_FILE_DIR).getAbsolutePath();

        // The notes root directory itself is never deleted.
        if(itemPath.equals(baseNotePath)){
            return false;
        }
        // Whether the path is a directory is read before the move, because the path no longer
        // exists afterwards.
        boolean isDirectory = file.isDirectory();
        if(!file.exists()){
            return false;
        }

        try{
            // Notes already in backup or in the recycled folder are deleted for good. Anything
            // else is moved into the recycled folder.
            if(inBackup(itemPath)){
                return deleteNoteOnly(itemPath);
            }

            if(inRecycled(itemPath)){
                return deleteNoteOnly(itemPath);
            }

            new File(RECYCLED_NOTE_DIR).mkdirs();
            if(file.isFile()){
                NoteFileUtils.moveNoteFile(panelManager, file.getAbsolutePath(), RECYCLED_NOTE_DIR);
            }else{
                try {
                    FileUtils.moveDirectory(file, new File(RECYCLED_NOTE_DIR + "/" + file.getName()));
                }catch (Exception ex){
                    FileUtils.deleteDirectory(file);
                }
            }

        }catch (IOException ex){
            XLog.error("delete: "+itemPath, ex);
            return false;
        }

        // If the open note was deleted, the session path is cleared so the manager no longer
        // points at it.
        if(panelManager != null){
            if(itemPath.equals(panelManager.getNotePath())){
                XLog.dbg("delete current");
                panelManager.setSessionPath("");
            }
        }
        
        NoteFileUtils.removeFileFromNode(itemPath);
        // Directory paths are passed to the cloud side with a trailing slash.
        if(isDirectory && !itemPath.endsWith("/")){
            itemPath += "/";
        }

        cloudNoteManager.setNoteManager(panelManager);
        cloudNoteManager.deleteNote(itemPath);
        return true;
    }

    public void addAction(NotePage notePage, Action action, String opMark){
        if(notePage == null){
            return;
        }
        ActionStack undoStack = getActions();
        List<Action> actions = new ArrayList<Action>(undoStack.actions);

        action.page = notePage;
        notePage.setDirty(true);

        boolean append = false;

        // Grouping is considered only while a down event is stored and the pen action holds
        // exactly one material.
        if(downEvent != null && action instanceof PenAction && (((PenAction) action).materials.size() == 1)){
            long delay = downEvent.getEventTime() - downEvent.getDownTime();

            Material m = ((PenAction) action).materials.get(0);
            // a short stroke whose points all stay close together counts as a click
            boolean clickOrPen = false;
            if(m instanceof Pen){
                Pen pen = (Pen)m;
                if(pen.getPointCount() <= 40){
                    clickOrPen = true;
                    float d = Utils.dpiTopixel(context,2);
                    for(int i=1; i<pen.getPointCount(); i++){
                        if(Utils.pointDistance(pen.getPoint(i-1), pen.getPoint(i)) > d ){
                            clickOrPen = false;
                            break;
                        }
                    }
                }
            }
            if(clickOrPen){
                // Clicks under 220 ms share one saved undo state, because saveState runs only when
                // none is saved yet. Message 20 is removed and re-sent each time, so it fires 500
                // ms after the last such click.
                if(delay < 220 ){
                    if(!undoStack.hasSaved()){
                        undoStack.saveState();
                    }
                    handler.removeMessages(20);
                    handler.sendEmptyMessageDelayed(20, 500);
                    append = true;
                }
            }
        }

        // Any action that is not a quick click drops the saved state, which ends the grouping of
        // clicks.
        if(!append){
            undoStack.discardSaved();
        }

        undoStack.add(action);

        trimActions(getMaxStep(), actions);
        resetAfterUpdate();
    }

    public boolean addPage(int index, boolean sendEvent, boolean updateSize){

        if(isSelected()){
            unselectAllAndMaterial();
            getSelector().reset();
            handleSelecteRelease(null);
        }
        NotePage page1 = getCurrentPage();
        NotePage notePage = new NotePage(this);
        int pageCount = getCurrentPages().size();
        // An index past the end is clamped to an append. Negative indexes are not clamped.
        if(index > pageCount){
            index = pageCount;
        }
        notePage.setName("");
        notePage.setContentLoaded(true);
        notePage.setDirty(true);

        // A page added after a document page takes that page's fixed width and height. After a
        // paper page, it takes that page's orientation instead.
        if(page1 != null && page1.isDocument()){
            float h2 = getFixedPageHeight(getPdfRenderer(), page1);
            float w = getFixedPageWidth(getPdfRenderer(), page1);
            notePage.pageInfo.width = w;
            notePage.pageInfo.height = h2;
        }
        notePage.pageInfo.type = NoteInfo.PageType.paper;

        if(page1 != null && !page1.isDocument()){
            setPageOrientation2(notePage, page1.pageInfo.orientation);
        }

        insertPage(notePage, index, noteState);

        if(sendEvent) {
            handleEventListener(18, null, null);
        }

        // The temporary page is freed only when it is held in the recycle list.
        if(pages.contains(tmpPage)){
            freeTmpPage();
        }

        drawHandler.reportAddPage();

        // Inserting at the current index pushes the current page one slot later, so the index
        // follows it.
        if(index == getCurrentPageIndex()){
            setCurrentPageIndex(index + 1);
        }

        if(updateSize){
            setPage(index, sendEvent, true);
        }else {
            isReleasedFromBusy = true;
            reDrawBackground();
            reDraw();
        }

        triggerPageChangeEvent();

        return true;
    }

    public boolean checkAndSuitFixedPage(int index, boolean b2) {
        return PanelManagerExtensionsKt.fitFixedPageIfNeeded(this, index, b2);
    }

    public void cleanBoardAction(boolean sendEvent, String userId) {
        cleanBoard();
        CleanAction cleanAction = new CleanAction(this);
        // The board is cleared before the CleanAction is recorded, so the action is added to the
        // current page's undo stack after its effect.
        cleanAction.doAction(this, null  );
        addAction(getCurrentPage(), cleanAction, userId);
        PenAction.clearCache();
        if(isContinuousFixedPages()){
            reDraw();
        }
        if (sendEvent) {
            handleEventListener(3, null, null);
        }
    }

    public String copyNotes(String noteDir, String newName, boolean atTop) throws IOException {
        return PanelManagerExtensionsKt.copyNotes(this, noteDir, newName, atTop);
    }

    public NotePage deletePage(int index, boolean sendEvent){
        final List<NotePage> pages = getCurrentPages();

        int oldPageIndex ;
        // Selection is cleared even when the index turns out to be out of range and nothing is
        // deleted.
        unselectAllAndMaterial();
        if (index >= pages.size() || index < 0) {
            return null;
        }

        oldPageIndex = getCurrentPageIndex();
        getPage(oldPageIndex);
        deletedPageIndex = index;

        // The previous tmpPage is freed before being overwritten, unless it is held in the recycle
        // list this.pages.
        if(!this.pages.contains(tmpPage)){
            freeTmpPage();
        }
        // The local pages list hides the field of the same name. Here the page is removed from the
        // current note's pages, not from the recycle list.
        tmpPage = pages.remove(index);

        // With recycling on, the removed page stays in this.pages. Without it, the page is
        // released later by scheduleFreeTmp.
        if(isPageRecycle()){
            this.pages.add(tmpPage);
        }

        if(!isPageRecycle()){
            handler.scheduleFreeTmp();
        }

        XLog.dbg("Delete: %d, %d", oldPageIndex, index);

        int oldIndex = index;
        int eventIndex = index;

        // If a page before the current one is removed, the current page keeps its content but its
        // index moves down by one.
        if (oldPageIndex > index) {
            index = oldPageIndex - 1;
            if(index <0){
                index = 0;
            }
            setCurrentPageIndex(index);
            suitFixedPage(index);
        } else if (oldPageIndex == index) {
            // If the current page itself is removed, the current index is first set to a neighbour
            // other than oldIndex2, and then setPage(oldIndex2) is called. With 3 pages, deleting
            // 0 gives current 1 then page 0. Deleting 1 gives 0 then 1. Deleting 2 gives 2 then 1.
            // When no pages remain, the index is left unchanged.
            if (pages.size() != 0) {
                int pageIndex = index == 0 ? 1 : (index == pages.size() ? index : index - 1);
                int oldIndex2= index == pages.size() ? index - 1 : index;
                setCurrentPageIndex(pageIndex);
                setPage(oldIndex2);
                eventIndex = oldIndex2;
            }
        }
        setDirty(true);

        drawBackground();

        if (sendEvent) {
            handleEventListener(19, null, eventIndex);
        }

        for(OnNoteChangedListener l : noteChangedListeners){
            l.onPageDeleted(this, oldIndex, tmpPage);
        }

        triggerPageChangeEvent();
        drawHandler.reportDeletePage();
        return tmpPage;
    }

    public boolean drawPageToCanvas(NotePage notePage, Canvas canvas, int w2, int h2) {
        return PanelManagerExtensionsKt.renderPageToCanvasFit(this, notePage, canvas, w2, h2);
    }

    public int findSuitPage(int i, Material effect) {
        return PanelManagerExtensionsKt.findSuitPageForMaterial(this, i, effect);
    }

    public int getBackgroundColor(NotePage notePage) {
        // A null page falls back to the manager's default background color.
        if(notePage == null){
            return backgroundColor;
        }
        return notePage.getBackgroundColor();
    }

    private boolean hasClearFile = false;
    private boolean syncVertical = false;
    private boolean offsetSynced = false;
    private boolean sendPageSwitch = false;
    private boolean sendNoteSwitch = false;
    boolean pageFlag = false;
    private List<Integer> pageIndexList = new ArrayList<>();

    public int getBackgroundGridColor(NotePage page) {
        if (page == null) {
            return calculateGridColor(backgroundColor);
        }
        return page.getBackgroundGridColor();
    }

    public int getBackgroundGridInterval(NotePage page) {
        if (page == null) {
            return defaultBackgroundInterval;
        }
        return page.getBackgroundGridInterval();
    }

    public EraseAction getEraseAction(boolean create) {
        if (create) {
            // The action is created only on request, so with create false this can return null.
            if (eraseAction == null) {
                eraseAction = new EraseAction();
            }
        }
        return eraseAction;
    }

    public float getFixedPageHeight(PdfRenderer pdf, NotePage np, int pageIndex) {
        // The page index is not used. Height depends only on the renderer and the page.
        return getFixedPageHeight(pdf, np);
    }

    public float getFixedPageWidth(PdfRenderer pdf, NotePage np, int pageIndex) {
        return getFixedPageWidth(pdf, np);
    }

    public NoteInfo getNoteInfo(String file) {
        return NoteFileUtils.getNoteInfo(file);
    }

    public NoteInfo.PageOrientation getPageOrientation(NotePage page) {
        if (page == null) {
            return NoteInfo.PageOrientation.portrait;
        }
        return page.pageInfo.orientation;
    }

    public Bitmap getPagePreview(NotePage notePage, int i, Bitmap iconBitmap, int expectedFadeWidth, int expectedFadeHeight) {
        PageInfo pi = notePage.pageInfo;
        // The preview covers the whole page, from 0,0 to the page's width and height.
        return getPagePreview(notePage, i, iconBitmap, expectedFadeWidth, expectedFadeHeight, 0, 0, (int) pi.width, (int) pi.height);
    }

    public Rect getPageRect(int pageIndex, boolean coordInScreen) {
        return PanelPageOpsKt.getPageRect(this, pageIndex, coordInScreen);
    }

    public Bitmap getSuitBitmap(int pageIndex, int expectedFadeWidth, int expectedFadeHeight, boolean create, boolean preload) {
        return getSuitBitmap(pageIndex, null, expectedFadeWidth, expectedFadeHeight, create, preload);
    }

    public TransformMatrix getSuitFixedPageMatrix(PdfRenderer pdf, NotePage np, int pageIndex) {
        return getSuitFixedPageMatrix(pdf, np, pageIndex, this.canvasWidth, this.canvasHeight);
    }

    public Image insertImage(Bitmap bitmap, boolean linkToImage, float offsetX, float offsetY) {
        return insertImage(bitmap, linkToImage, offsetX, offsetY, null);
    }

    public boolean isBackgroundMovable(NotePage page) {
        if (page == null) {
            return isDefaultBackgroundMovable();
        }
        return page.isBackgroundGridMovable();
    }

    public boolean isDocumentNote() {
        return isDocumentNote(noteState.noteInfo);
    }

    public boolean isFixedPageMode() {
        return isFixedPageMode(noteState.noteInfo);
    }

    public boolean isPdfPageMode(NotePage page) {
        if (null == page) {
            return false;
        }
        // A page counts as PDF when its type is document or it has a document index.
        return (NoteInfo.PageType.document == page.pageInfo.type) || (page.getPageInfo().docIndex != null);
    }

    public boolean jumpToMaterial(String pageResId, String materialId, int delay, boolean linkToImage) {
        return PanelManagerExtensionsKt.jumpToMaterial(this, pageResId, materialId, delay, linkToImage);
    }

    public void moveAnimtion(float startOffsetX, float startOffsetY, float targetOffsetX, float targetOffsetY, float startScale, float targetScale, boolean keepFullView, long duration, boolean shouldFixPosition, Interpolator fixX) {
        // 目标偏移接近起始偏移时，直接回到起始偏移
        if (keepFullView && toScreenWidth(Math.abs(this.offsetXAtStart - targetOffsetX)) < lastScale * 2) {
            targetOffsetX = this.offsetXAtStart;
        }
        float deltaOffsetX = targetOffsetX - startOffsetX, deltaOffsetY = targetOffsetY - startOffsetY, deltaScale = targetScale - startScale;
        boolean needScale = !Utils.isFloatEqual(0f, deltaScale);
        if (isSelected()) {
            // The selection is cleared on the UI thread 100 ms later, not while the animation is
            // being set up.
            Utils.runInUIThread(100, (absObject) -> {
                onSelectCleared(absObject);
            });
        }
        final ValueAnimator animator = ValueAnimator.ofFloat(0.1f, 1);
        if (fixX == null) {
            animator.setInterpolator(new DecelerateInterpolator(1.8f));
        } else {
            animator.setInterpolator(fixX);
        }
        if (duration <= 0) {
            // With no duration given, it grows with the vertical distance, e.g. deltaOffsetY of
            // 1000 gives 300 + 500 = 800 ms.
            animator.setDuration((long) (300 + Math.abs(deltaOffsetY) / 2f));
        } else {
            animator.setDuration(duration);
        }
        resetRedrawState();
        isReleasedFromBusy = false;
        renderBoard();
        animating = true;
        // The page at the start is captured so the end handler redraws only if the page did not
        // change, or in continuous fixed-page mode.
        final NotePage pageAtStart = getCurrentPage();
        animator.addUpdateListener(
                animation -> onPageAnimationUpdate(shouldFixPosition, animator, pageAtStart, startOffsetX, deltaOffsetX, startOffsetY, deltaOffsetY, needScale, startScale, deltaScale, animation)
        );
        animator.addListener(new AnimatorListenerAdapter() {
            private void hideContainer(Object absObject) throws Exception {
                reDrawBackground();
                clearRedrawPending();
                drawScreen();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // restoreNote sets isReleasedFromBusy to true, so if a note was opened while this
                // animation ran, the end-of-animation page fixing and redraw are skipped.
                if (isReleasedFromBusy) {
                    return;
                }
                getAdjustPage();
                checkAndSuitFixedPage(getCurrentPageIndex());
                // The background is redrawn and the screen drawn on a new thread, off the
                // animation callback.
                Utils.runInNewThread((absObject) -> {
                    hideContainer(absObject);
                });
                animating = false;
                animator.cancel();
                if (isSelected()) {
                    handleSelecteRelease(getSelectedRect());
                }
                if (getCurrentPage() == pageAtStart || isContinuousFixedPages()) {
                    reDraw();
                }
            }
        });
        animator.start();
    }

    public boolean movePageIndex(int pageIndex, int fixIndex, boolean redraw) {
        return PanelPageOpsKt.movePageIndex(this, pageIndex, fixIndex, redraw);
    }

    public void newSelectedCopy(List<Material> copyedMaterials) {
        try {
            File tempFile = new File(PASTER_MATERIALS_TEMP_FILE_PATH);
            // An existing copy from an earlier selection is deleted before the stream writes the
            // new one. Otherwise the parent folders are created first so the file can be made.
            if (tempFile.exists()) {
                tempFile.delete();
            } else {
                tempFile.getParentFile().mkdirs();
                tempFile.createNewFile();
            }
            OutputSink out = new BufferedFileOutputStream(PASTER_MATERIALS_TEMP_FILE_PATH);
            // The selection is copied into a new list, so saveMaterials works on its own list and
            // not on the caller's.
            PasterMaterialsInfo data = NoteFileUtils.saveMaterials(out, new ArrayList<>(copyedMaterials));
            data.setOffsetX(getOffsetX());
            data.setOffsetY(getOffsetY());
            data.setScale(getScale());
            Rect rect = new Rect();
            // The selection rect is stored in screen coordinates, together with the offset and
            // scale in effect at copy time.
            rect.set(getSelectedRect());
            rectToScreenPos(rect);
            data.setRect(rect);
            NotePage p = getCurrentPage();
            if (p != null) {
                data.setResPath(p.getResPath());
            }
            // The offset is taken before the JSON is written, so it marks where the
            // PasterMaterialsInfo JSON starts. The file then holds the materials, the info JSON,
            // and this offset as its final value.
            int offset = out.size();
            Utils.writeOutputStreamString(out,
                    Utils.gsonToString(data));
            XLog.dbg("save offset: " + offset);
            // The offset goes after the JSON so it sits at a fixed place at the end of the file,
            // whatever size the material data has.
            Utils.writeToStream(offset, out);// 写入offset
            out.close();
            Utils.runInUIThread((absObject) -> {
                PanelManager.copyListener.onCopyListener(true);
            });
        } catch (Exception e) {
            XLog.error("newSelectedCopy", e);
        }
    }

    public void reDraw(Rect invalidRect, boolean forcePageRender) {
        drawContent(forcePageRender, true, invalidRect);
    }

    public void resetBoard(boolean shouldPrepareCache) {
        PanelManagerExtensionsKt.resetBoard(this, shouldPrepareCache);
    }

    public boolean restoreNote(String newNoteFile, boolean allowMutiOpen) {
        try {
            if (isInRoom() && !getPanelNetManager().isRoomOwner()) {
                // 除房主之外其他成员不能打开笔记
                showTostOnUi(StringRes.only_room_owner_can_open_note);
                return false;
            }
            // Busy is set here and cleared in the finally block, so every return, including
            // failures, releases it.
            setBusy(true);
            XLog.dbg("restoreNote: " + newNoteFile);
            File file = new File(newNoteFile);
            if (!file.exists()) {
                return false;
            }
            String lastNoteFile = null;

            // Unless multiple opens are allowed, a file already open in another PanelManager is
            // rejected. The paths are compared as absolute paths.
            if (!allowMutiOpen) {
                // 判断要打开的笔记是否已经打开了
                for (PanelManager pm : PanelManager.instances) {
                    if (pm != this) {
                        if (new File(pm.getNotePath()).getAbsolutePath().equals(file.getAbsolutePath())) {
                            XLog.error("already open: " + newNoteFile);
                            return false;
                        }
                    }
                }
            }

            lastNoteFile = getNotePath();
            // The save, the background task and the upload only happen when switching to a
            // different file. Reopening the same path skips them.
            if (lastNoteFile != null && !lastNoteFile.equals(file.getAbsolutePath())) {
                if (isDirty()) {
                    saveNote();
                }
                final String removedNote = lastNoteFile;
                if (getNoteInfo().getUsn() - getNote().lastAccessTime > 2) {
                    Utils.runInNewThread(100, (absObject) -> {
                        openNoteAsync(removedNote, absObject);
                    });
                }
                final NoteInfo ninfo = getNoteInfo();
                // An upload starts only when the note has changes not yet synced, meaning its last
                // synced USN differs from the current USN.
                if (ninfo.getLastSyncUSN() != ninfo.getUsn()) {
                    Utils.runInNewThread((absObject) -> {
                        uploadNote(removedNote, absObject);
                    });
                }
            }
            NoteInfo pi = getNoteInfo(newNoteFile);// 获取笔记信息
            if (pi != null) {
                // A cloud note must be downloaded before it is opened. Without a connection, or if
                // the download fails, the call returns false and the current note stays open.
                if (pi.isCloudFile()) {
                    if (!isNetSyncConnected(getContext())) {
                        return false;
                    }
                    cloudNoteManager.setNoteManager(this);
                    if (!cloudNoteManager.downloadNote(getNetSyncManager(), removeNoteDir(newNoteFile), newNoteFile, NoteCloudSync.SyncMode.download)) {
                        XLog.dbg("download note error");
                        return false;
                    }
                }
            }
            setDirty2(true);
            pendingPageIndex = -1;
            isReleasedFromBusy = true;
            // The renderer is taken before noteState is replaced, so refreshAfterRender below
            // receives the renderer that was current before the switch.
            final PdfRenderer pdfRenderer = getPdfRenderer();
            DocumentInfo ds = NoteFileUtils.openNote(this, newNoteFile);
            // If opening fails, the previous pages are not freed yet and noteState still refers to
            // the old note.
            if (null == ds) {
                return false;
            }
            // The old pages are freed only after the new note opened successfully.
            freePages(noteState.pages);
            noteState = ds;
            noteState.lastAccessTime = noteState.noteInfo.getUsn();
            changeNotePath(newNoteFile);
            setVersion(noteState, CURRENT_NOTE_VERSION);
            PdfOcrIndexer.init();

            Image.clearBitmapCache();
            adjustZoom(1);
            renderHelper.releasePages();
            if (isContinuousFixedPages()) {
                continuousHistory.clear();
            }
            int pageIndex = noteState.noteInfo.pageIndex;
            // The index is reset to -1 so setPage starts from no current page, even when the new
            // note's saved index equals the old note's index.
            setCurrentPageIndex(-1);
            notifyPageChanged2(true);
            setPage(pageIndex, false, false, false);
            setDirty(false);
            selectPage(pageIndex);
            if (isPdfPageMode()) {
                // The load range covers only the current page.
                PanelManager.PageRange2 range = new PanelManager.PageRange2();
                range.firstIndex = getCurrentPageIndex();
                range.lastIndex = getCurrentPageIndex();
                loadPageInBackground(range, autoFit2);
            }
            canvasWidth2 = 0;
            maxStepCount = 0;
            Utils.runInNewThread(8, (absObject) -> {
                refreshAfterRender(pdfRenderer, absObject);
            });
            // This value is the snap threshold base used in moveAnimtion: 80 dp in continuous
            // fixed-page mode, 40 dp otherwise.
            lastScale = Utils.dpiTopixel(context, isContinuousFixedPages() ? 80 : 40);
            if (isPdfPageMode()) {
                Utils.runInNewThread((absObject) -> {
                    loadPdfCatalog(absObject);
                });
            }
            PanelUtils.dumpBriefMemory(context);
            pageIndexList.clear();
            notifyPageChanged(false);
            setNotePath(getTryPassword());
            loadNoteAsync(lastNoteFile);
            notifyScroll();
            drawHandler.reportOpenNote();
            if (isInRoom()) {
                // 切换笔记之后，当前笔记发送到网络上
                Utils.runInNewThread((absObject) -> {
                    sendNoteToNet(absObject);
                });
            }
        } catch (Exception e) {
            XLog.error("loadNote", e);
            return false;
        } finally {
            setBusy(false);
        }
        return true;
    }

    public void resumeClipCanvas(Canvas canvas) {
        if (!isFixedPageMode()) {
            canvas.restore();
            return;
        }
        // In fixed-page mode the canvas is restored only when a current page exists.
        NotePage cp = getCurrentPage();
        if (cp == null) {
            return;
        }
        canvas.restore();
    }

    public int scale(float scale, boolean force) {
        if (!force) {
            // Outside the min/max scale the call returns -1 and changes nothing, unless force is
            // set.
            if (scale < getMinScale() || scale > getMaxScale()) {
                return -1;
            }
        }
        getShapeMatrix().scaleX = scale;
        getShapeMatrix().scaleY = scale;

        if (!isFixedPageMode()) {
            // When the page is locked to the top left and its origin would land more than 1 pixel
            // inside the screen, the offset is set back to 0.
            if (isPageLockedLeftTop()) {
                if (toScreenPosX(0) > 1) {
                    getShapeMatrix().offsetX = 0 * scale;
                }
                if (toScreenPosY(0) > 1) {
                    getShapeMatrix().offsetY = 0 * scale;
                }
            }
        }
        if (!isFixedPageMode()) {
            NotePage currentPage = getCurrentPage();
            if (currentPage == null) {
                return 0;
            }
            // Unless the note is dirty and the page is dirty with its USN enabled, a zoom marks
            // the note dirty only, and marks the page dirty with its USN disabled.
            if (isDirty() && (currentPage.isDirty() && currentPage.isUsnEnabled())) {
                setDirty(true);
            } else {
                setNoteDiryOnly(true);
                if (currentPage != null) {
                    currentPage.setDirty(true);
                    currentPage.setUsnEnabled(false);
                }
            }
        }
        //缩放完成
        handleOnScaleChanged();
        return 0;
    }

    public int setBoardBackgroundColor(int color, boolean triggerPageChanged, boolean animated) {
        NotePage page = getCurrentPage();
        if (page == null) {
            return -1;
        }
        getBackgroundColor(page);
        // A color with zero alpha, e.g. 0x00FFFFFF, is replaced by the page's background color.
        if ((0xff000000 & color) == 0) {// 没有Alpha值
            color = getBackgroundColor(page);
        }
        page.getBackgroundMode();
        // The stored color and the screen change only when a background canvas exists. The note is
        // marked dirty either way.
        if (backgroundCanvas != null) {
            setBackgroundColor(color);
            drawScreen();//强制重绘
        }
        setDirty(true);
        if (triggerPageChanged) {
            try {
                final JSONObject obj = new JSONObject();
                obj.put("color", color);
                obj.put("cell", isDrawCellBackground());
                obj.put("new", true);
                obj.put("index", getCurrentPageIndex());
                obj.put("page", getCurrentPage().pageInfo.toString());
                // Event 11 carries the color, the cell flag, the page index and the page info as
                // JSON. Errors while building it are dropped.
                handleEventListener(11, null, obj.toString());
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    public boolean setMode(int mode, boolean invokedByOuter, boolean notify) {
        // Asking for the current mode succeeds before the range check is made.
        if (this.mode == mode) {
            return true;
        }
        // Valid modes are 0 to 6.
        if (mode < 0 || mode >= 7) {
            return false;
        }
        if (isOperating()) {
            return false;
        }
        // Leaving MODE_SELECTION releases the selection and redraws before the new mode is
        // stored.
        if (this.mode == MODE_SELECTION && mode != MODE_SELECTION) {//选择模式切走
            handleSelecteRelease(null);
            MoveAndZoomAction.prepareCache();
            unselectAllAndMaterial();
            reDraw();
        }
        this.mode = mode;
        if (mode == MODE_SELECTION) {//切换到选择模式下
            handleSelecteDown();
        }
        // Entering MODE_ERASE_SIZE resets the eraser size to the first default entry.
        if (this.mode == MODE_ERASE_SIZE) {
            EraseAction.width = (int) defaultEraseSizes[0][1];
            EraseAction.height = (int) defaultEraseSizes[0][2];
        }
        if (invokedByOuter) {
            // Event 14 carries the new mode and is sent only when the change comes from outside.
            handleEventListener(14, null, this.mode);
        }
        if (notify) {
            notifyModeChanged();
        }
        return true;
    }

    public boolean setNoteName(String notePath, String name) {
        boolean inMemory = false;
        NoteInfo pi = null;
        if (notePath.equals(getNotePath())) {
            pi = getNoteInfo();
            inMemory = true;
        } else {
            pi = getNoteInfo(notePath);
        }
        if (pi == null) {
            return false;
        }
        pi.name = name;
        // Raising the USN makes the rename count as a change for sync. It is then written to the
        // note file at once.
        pi.setUsn(pi.getUsn() + 1);
        boolean ret = updateNoteInfo(pi, notePath);// 及时存储该信息
        NoteHelper.Companion.ensureNoteMarker(pi);
        Utils.runInNewThread((absObject) -> {
            syncWithCloud(notePath, absObject);
        });
        // Listeners are notified only when the renamed note is the one open in this panel.
        if (inMemory) {
            notifyPageInfoChanged();
        }
        return ret;
    }

    public int setPage(int pageIndex, boolean fastTurning, boolean animated) {
        return setPage(pageIndex, fastTurning, animated, true);
    }

    public boolean setPageBackgroundTemplate(NotePage page, String overridePage) {
        if (page == null) {
            XLog.error("setPageBackgroundTemplate: page is null");
            return false;
        }
        if (!new File(overridePage).exists()) {
            XLog.error("setPageBackgroundTemplate: template file not exist");
            return false;
        }
        try {
            FileSource source = new FileSource(overridePage);
            ArrayList<NotePage> customBacks = new ArrayList<NotePage>();
            // Only the first page read from the template becomes the custom background.
            NoteInfo templateInfo = NoteFileUtils.readNote(this, source, customBacks, 0, false);
            if (templateInfo == null || customBacks.size() < 1) {
                XLog.error("setPageBackgroundTemplate: read note failed");
                return false;
            }
            templateInfo.setNotePath(overridePage);
            page.getResPath();
            page.pageInfo.backgroundMode = BackgroundType.custom.ordinal();
            page.customBackgroundPage = customBacks.get(0);
            page.setDirty(true);
            page.customBackgroundPage.setDirty(true);
            page.pageInfo.customBackgroundId = page.customBackgroundPage.getId();
            // The template page's own custom background is cleared, so the chain is only one level
            // deep.
            page.customBackgroundPage.customBackgroundPage = null;
            return true;
        } catch (Exception e) {
            XLog.error("NO", e);
        }
        return false;
    }

    public boolean setStatus(int status, boolean invokedByOuter) {
        // Internal calls are ignored when the status is unchanged or an operation is running.
        // Calls from outside always get past this check.
        if (invokedByOuter == false && (status == this.status || isOperating())) {
            return false;
        }
        // Leaving status 7 removes the eraser material from the page's materials.
        if (this.status == 7 && eraseMaterialAction != null) {// 在切出时回收eraser
            getMaterials().remove(eraseMaterialAction.getEraser());
        }
        if (status == 4) {
            // The horizontal offset at entry to status 4 is kept as offsetXAtStart, the snap
            // target in moveAnimtion.
            offsetXAtStart = getOffsetX();
        }
        if (this.status == 2) {
            eraseFlag = true;
            if (eraseAction != null) {
                eraseAction.clearStatus();
            }
        }
        int prevStatus = this.status;
        // An outside call with the current status still runs the leave steps above before
        // returning true.
        if (status == prevStatus) {
            return true;
        }
        if (isEditingMode(status)) {
            setDirty2(true);
        }
        final PenAction activeAction = selectPenAction();
        if (invokedByOuter) {
            this.status = status;
        }
        if (status != 0 && activeAction != null) {
            activeAction.clearStatus();
        }
        if (isContinuousFixedPages()
                && (status == 6 || status == 2 || status == 7)) {
            setPageAndDirty(currentPageIndex);
        }
        if (!invokedByOuter) {
            if (status == 3 || status == 4) {
                releaseWorkingCanvas();//释放
                notifyActionRemoved();
            } else if (status == 5) {
                setDrawSelector(true);
            }
            // this.status still holds the old value here, so the board is rendered only when
            // entering 3 or 4 from a different status.
            if (status == 3 && this.status != 3 || status == 4 && this.status != 4) {
                renderBoard();
            }
            this.status = status;
            notifyStatusChanged();
        }
        return true;
    }

    public void showTost(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public void showTostOnUi(String msg) {
        Utils.runInUIThread((absObject) -> {
            showToast(msg, absObject);
        });
    }

    public boolean syncNote(SyncNoteConflictHandle handle, String noteName, NoteCloudSync.SyncMode mode)   {
        cloudNoteManager.setNoteManager(this);
        return cloudNoteManager.syncNote(netSyncManager, handle, noteName, mode);
    }

    public float toImagePosX(float screenX, TransformMatrix shapeMatrix) {
        // This is the inverse of toScreenPosX. With scale 2 and offset 100, image x 300 maps to
        // screen 500, and (100 + 500) / 2 gives 300 back.
        return (shapeMatrix.offsetX + screenX) / shapeMatrix.scaleX;
    }

    public float toImagePosY(float screenY, TransformMatrix pm) {
        return (pm.offsetY + screenY) / pm.scaleY;
    }

    public float toImageWidth(float screenWidth, TransformMatrix shapeMatrix) {
        return screenWidth / shapeMatrix.scaleX;
    }

    public float toScreenPosX(float imageX, TransformMatrix shapeMatrix) {
        // A null matrix leaves the coordinate unchanged.
        if (shapeMatrix == null) {
            return imageX;
        }
        return imageX * shapeMatrix.scaleX - shapeMatrix.offsetX;
    }

    public float toScreenPosY(float imageY, TransformMatrix shapeMatrix) {
        if (shapeMatrix == null) {
            return imageY;
        }
        return imageY * shapeMatrix.scaleY - shapeMatrix.offsetY;
    }

    public float toScreenWidth(float imageWidth, TransformMatrix shapeMatrix) {
        return imageWidth * shapeMatrix.scaleX;

    }

    public void triggerPageChangeEvent(boolean enableMarker) {
        if (pageChangedListener != null) {
            pageChangedListener.onPageChanged(this, getCurrentPageIndex());
        }
        PenAction.clearCache();
        List<Material> oms = getMaterials();
        // The materials are copied before scanning, so the loop does not iterate the live list.
        oms = new ArrayList<Material>(oms);
        officeMaterials.clear();
        for (Material m : oms) {
            if (m instanceof OfficeMaterial) {
                officeMaterials.add((OfficeMaterial) m);
            }
        }
        // 翻页时取消选择
        if (isSelected()) {
            unselectAllAndMaterial();
        }
        notifyScroll();
        // Pending message 15 is removed before sending a new one 100 ms later, so quick page
        // changes produce a single message.
        handler.removeMessages(15);
        handler.sendEmptyMessageDelayed(15, 100);
        if (enableMarker) {
            notifyPageChangedDefault();
        }
    }

    public boolean updateNoteInfo(NoteInfo pi, String notePath) {
        return NoteFileUtils.updateNoteInfo(pi, notePath, this);
    }

    public void drawBackground(Canvas canvas) {
        drawBackground(canvas, null);
    }

    public interface SyncNoteConflictHandle {
        void onSyncStart();
        void onSyncEnd(boolean result);
         SyncNoteSelection onNoteConflict(NoteInfo localNote, NoteInfo srcNote);
        /**
         * relation note ware
         * @param localWare ware in local
         * @param srcWare   ware to sync
         */
         SyncNoteWareSelection onNoteWareConflict(NoteWareInfo localWare, NoteWareInfo srcWare);

        /**
         * it is called when note delete conflict
         */
        SyncNoteDeleteSelection onNoteDeleteConflict(NoteInfo srcNote) ;

    }

    private static int defaultScrollRange;

    Boolean boolFlagA = false;
    Boolean boolFlagB = false;

    private int backgroundColor2 = -12532481;

    private AtomicInteger loadingCount = new AtomicInteger();

    private int horizontalOffset = 0;

    public void drawScreen(Rect rect, boolean clear) {
        redrawArea(rect, clear);
    }

    public BackgroundAssist getBackgroundAssist(DocumentInfo docInfo, NotePage page) {

        if (page != null) {
            // The cornell assist applies only to non-PDF pages in fixed page mode. Everywhere else
            // it is reported as nothing. docInfo is read only on this path.
            if (page.pageInfo.backgroundAssist == BackgroundAssist.cornell) {
                if (!isFixedPageMode(docInfo.noteInfo) || isPdfPageMode(page)) {
                    return BackgroundAssist.nothing;
                }
            }
            return page.pageInfo.backgroundAssist;
        } else {
            return BackgroundAssist.nothing;
        }
    }

    public float getFixedPageHeight(PdfRenderer pdfRenderer, NotePage page) {
        if (page != null && page.pageInfo != null) {
            if (page.pageInfo.height > 0) {
                float minImageHeight = NoteInfo.minPageWidth;
                // adjust the size of width/height less than minPageWidth by stretching
                if (page.pageInfo.width < minImageHeight || page.pageInfo.height < minImageHeight) {
                    // Here the height is the shorter side, so it becomes minPageWidth itself.
                    if (page.pageInfo.height < page.pageInfo.width) {
                        return minImageHeight;
                    } else {
                        return (minImageHeight / page.pageInfo.width) * page.pageInfo.height;
                    }
                } else {
                    return page.pageInfo.height;
                }
            }
        }

        // With no stored height, a document page takes its size from the renderer. Any other page
        // uses A4, and landscape swaps A4 width and height.
        if (page != null && page.isDocument()) {
            return renderHelper.getFixedPageHeight2(pdfRenderer, page);
        } else if (page.pageInfo == null)
            return NoteInfo.A4_Page.height;
        else if (page.pageInfo.orientation == NoteInfo.PageOrientation.landscape)
            return NoteInfo.A4_Page.width;
        else
            return NoteInfo.A4_Page.height;
    }

    public float getFixedPageWidth(PdfRenderer pdfRenderer, NotePage page) {
        if (page != null && page.pageInfo != null) {
            if (page.pageInfo.width > 0) {
                float minImageWidth = NoteInfo.minPageWidth;
                // adjust the size of width/height less than minPageWidth by stretching
                if (page.pageInfo.width < minImageWidth || page.pageInfo.height < minImageWidth) {
                    if (page.pageInfo.width < page.pageInfo.height) {
                        return minImageWidth;
                    } else {
                        return (minImageWidth / page.pageInfo.height) * page.pageInfo.width;
                    }
                } else {
                    return page.pageInfo.width;
                }
            }
        }
        // With no stored width, a document page asks the renderer. Any other page uses A4, where a
        // landscape page takes the A4 height as its width.
        if (page.isDocument()) {
            return renderHelper.getFixedPageWidth2(pdfRenderer, page);
        } else if (page.pageInfo == null)
            return NoteInfo.A4_Page.width;
        else if (page.pageInfo.orientation == NoteInfo.PageOrientation.landscape)
            return NoteInfo.A4_Page.height;
        else
            return NoteInfo.A4_Page.width;
    }

    public Bitmap getPagePreview(NotePage page, int getWidth,
                                 Bitmap retBitmap, int cutX, int cutY, int cutWidth, int cutHeight,
                                 int outWidth, int outHeight) {
        return getPagePreview(peekPdfRenderer(), getNoteInfo(), page, getWidth,
                null, retBitmap, cutX, cutY, cutWidth, cutHeight,
                outWidth, outHeight, null);
    }

    public Bitmap getSuitBitmap(int getPage) {
        return getSuitBitmap(getPage, true, null, null);
    }

    public Image insertImage(Bitmap image, boolean fitPage, float percentX, float percentY, TransformMatrix page,
                             boolean takePictureMode) {
        return PanelDispatcher.insertBitmapImage(this, image, fitPage, percentX, percentY, page, takePictureMode);
    }

    public Image insertImage(Bitmap image, boolean fitPage, float percentX, float percentY, TransformMatrix page) {
        return insertImage(image, fitPage, percentX, percentY, page, true);
    }

    public void reDraw(boolean updateAll) {
         redrawAll(updateAll);
    }

    public void reDraw() {
        reDraw(true);
    }

    public void reDrawWidthPadding(Rect rect) {
        // The redraw area is widened by the default padding, converted to image width. A null rect
        // is passed on as null.
        Rect redrawRect = (rect != null) ? PanelUtils.rectAddWidth(rect, (int) toImageWidth(defaultPadding())) : null;
        drawContent(true, true, redrawRect);
    }

    public int setPage(int pageNo, boolean notifyListeners, boolean drawBack, boolean redraw) {
        int oldPage = getCurrentPageIndex();

        // This flag is set before the range checks, so it is also set when the call changes
        // nothing.
        isReleasedFromBusy = true;

        // Returns -1 for an index out of range or a missing page, and 0 both when the page is
        // already current and after a successful switch.
        if (pageNo < 0 || pageNo >= pageCount()) {
            return -1;
        } else if (pageNo == oldPage) {
            return 0;
        }

        NotePage page = getPage(pageNo);
        if (page == null) {
            return -1;
        }

        TransformMatrix pageMatrix = new TransformMatrix(getShapeMatrix());

        if (pageNo != -1) {
            // The new page gets its own fitted matrix only while the view still equals the fitted
            // matrix of the old page. If the user has zoomed or panned, that matrix carries over
            // to the new page unchanged.
            if (isFixedPageMode() &&
                    getSuitFixedPageMatrix(getPdfRenderer(), getCurrentPage(), oldPage).isNearlyEqualTo(pageMatrix)) {
                // ensure page has its page info
                if (!page.isInfoLoaded()) {
                    page.loadInfo();
                }
                pageMatrix.copyFrom(getSuitFixedPageMatrix(getPdfRenderer(), page, pageNo));
            }
        }

        unselectAllAndMaterial();
        // Selection is cleared and the working canvas released before the new background loads, so
        // nothing from the old page is drawn onto the new one.
        if (drawing2) releaseWorkingCanvas();
        loadPageBackground(page, pageMatrix, true);

        if (isFixedPageMode() && pageNo != -1) {
            page.offset.copyFrom(pageMatrix);
        }

        // preload the neighbouring page in the direction of the switch
        if (pageNo > oldPage) {
            NotePage nextPage = getPage(pageNo + 1);
            if (nextPage != null) {
                loadPageBackground(nextPage, pageMatrix, false);
            }
        } else {
            NotePage nextPage = getPage(pageNo - 1);
            if (nextPage != null) {
                loadPageBackground(nextPage, pageMatrix, false);
            }
        }

        // The note is marked dirty only when a page was current before this switch.
        if (oldPage >= 0) {
            setNoteDiryOnly(true);
        }

        // separate fixed pages: switch directly without redraw or listener event
        if (isFixedPageMode() && !isContinuousFixedPages()) {
            if (isSelected()) {
                unselectAllAndMaterial();

                handleSelecteRelease(null);
            }

            setCurrentPageIndex(pageNo);

            if (pageNo == -1) {
                suitFixedPage(pageNo);
            } else if (isMoveAnywhere()) {
                suitLeftTopPage(pageNo, pageMatrix);
            }

            triggerPageChangeEvent();
            return 0;
        }

        if (pageNo != oldPage) {
            setCurrentPageIndex(pageNo);

            if (isFixedPageMode()) {
                if (pageNo == -1) {
                    suitFixedPage(pageNo);
                } else {
                    suitLeftTopPage(pageNo, pageMatrix);
                }

                pendingPageIndex = -1;
            }

            if (isSelected()) {
                unselectAllAndMaterial();

                handleSelecteRelease(null);
            }

            notifyPageChanged(false);
        }

        if (redraw) {
            drawBackground();
            reDraw(true);
        }

        if (notifyListeners)
            handleEventListener(17, null, pageNo);

        triggerPageChangeEvent();

        isDownPending = false;

        return 0;
    }

    public void setPenColor(final int color){
        // Setting the same colour again is a no-op, so listeners and the room only hear about real
        // changes.
        if (this.penColor == color)
            return;

        this.penColor = color;

        // The colour is sent to the network manager only while in a room.
        if (isInRoom() == true)
            netManager.setPenColor(this.penColor);
        for (OnPenColorChangedListener listener : penColorListeners) {
            listener.onPenColorChanged(color);
        }
    }

    public boolean syncAllNotes(NetStorage netStorage, SyncNoteConflictHandle conflictHandle) {
        return syncAllNotes(netStorage, conflictHandle, false);
    }

    public void drawBackground(Canvas cacheCanvas, NotePage page, Rect rect) {
        drawBackgroud(peekPdfRenderer(), getNoteInfo(), cacheCanvas, page, rect, page.offset, false, false);
    }

    public void drawScreen(Rect rect, boolean useCache, boolean onlyInk){
        drawRectArea(rect, useCache, onlyInk);
    }

    public boolean exitTemplateEditingMode(String notePath, boolean saveCurrentTemplate) throws Exception {
        XLog.dbg("exit template mode: " + notePath);
        // Returns false without saving or restoring when not in template editing mode.
        if (getWorkMode() != WorkMode.templateEditing)
            return false;

        // save current template
        if (saveCurrentTemplate) {
            saveNote(noteState, getTemplateFile());
        }

        // restore note info
        boolean result = restoreNote(notePath);
        // The note path changes only when the restore succeeds. The work mode goes back to normal
        // either way.
        if (result) {
            changeNotePath(notePath);
        }
        setWorkMode(WorkMode.normal);
        return result;
    }

    public Bitmap getPagePreview(PdfRenderer pdfRenderer, NoteInfo noteInfo, NotePage page, int getWidth, Canvas cacheCanvas,
                                 Bitmap outBitmap, int cutX, int cutY, int cutWidth, int cutHeight,
                                 int outWidth, int outHeight, TransformMatrix offset) {
        return PanelDispatcher.getPagePreview(this, pdfRenderer, noteInfo, page, getWidth, cacheCanvas, outBitmap, cutX, cutY,
                cutWidth, cutHeight, outWidth, outHeight, offset);
    }

    public Bitmap getSuitBitmap(int getPage, boolean cut, Bitmap cacheBitmap, int maxW, int maxH, MoveShape ps) {
        return PanelDispatcher.getPageBitmap(this, getPage, cut, cacheBitmap, maxW, maxH, ps);
    }

    public boolean syncAllNotes(NetStorage storage, SyncNoteConflictHandle conflictHandle, boolean force) {
        // cloudNoteManager is static and shared by every instance, so it is pointed at this panel
        // before each sync.
        cloudNoteManager.setNoteManager(this);
        return cloudNoteManager.syncAll(storage, conflictHandle, force);
    }

    public void drawBackground(Canvas cacheCanvas, Rect rect) {
        drawBackgroud(peekPdfRenderer(), getNoteInfo(), cacheCanvas, getCurrentPage(), rect, getShapeMatrix(), false, false);
    }

    public Bitmap getSuitBitmap(int getPage, boolean cut, Bitmap cacheBitmap, MoveShape ps) {
        // The first attempt allows up to three times the canvas size, for example 3240x5760 on a
        // 1080x1920 canvas. Only if that returns null is the plain canvas size used.
        Bitmap result = getSuitBitmap(getPage, cut, cacheBitmap, (int) (canvasWidth * 3.0f), (int) (canvasHeight * 3.0f), ps);

        if (result == null) {
            result = getSuitBitmap(getPage, cut, cacheBitmap, canvasWidth, canvasHeight, ps);
        }
        return result;
    }

    public boolean insertImage(String filePath, boolean fitPage, boolean takePictureMode) {
        return insertImage(filePath, fitPage, takePictureMode, 0, 0);
    }

    public boolean insertImage(String filePath, boolean fitPage, boolean takePictureMode, float percentX, float percentY) {
        return PanelDispatcher.insertImageFitPage(this, filePath, fitPage, takePictureMode, percentX, percentY);
    }

    public boolean saveNote() throws Exception {
        // A save already in progress makes this return true at once, without writing anything.
        if (savingCurrentNote.get()) return true;
        String path = getNotePath();
        try {
            savingCurrentNote.set(true);
            Utils.currentTime();
            return NoteFileUtils.saveNote(this, this.noteState, path, "");
        } catch (Exception e) {
            throw e;
        } finally {
            savingCurrentNote.set(false);
        }
    }

    public boolean suitFixedPage(int pageIndex) {
        // Returns false for a missing page or outside fixed page mode.
        NotePage page = getPage(pageIndex);
        if (page == null) {
            return false;
        }

        if (!isFixedPageMode()) {
            return false;
        }

        return suitFixedPage(page, pageIndex);
    }

    public boolean setBackgroundColor(int color, int offsetX, int offsetY, boolean updateView, boolean straight, boolean updatePageInfo)
    {
        applyPageOffsets(offsetX, offsetY);
        // Running animators are cancelled before the new colour is applied, so neither of them
        // goes on updating afterwards. This method always returns true.
        if (backgroundSwitchAnimator != null && backgroundSwitchAnimator.isRunning()){
            backgroundSwitchAnimator.cancel();
        }
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }

        setBoardBackgroundColor(color, straight, updatePageInfo);
        setDirty(true);
        return true;
    }

    public RectF clipCanvas(Canvas canvas) {
        // Outside fixed page mode getClipRect returns null. The canvas is then clipped only to its
        // own bounds, and the full canvas rect is returned.
        if (!isFixedPageMode())
            canvas.clipRect(0, 0, canvasWidth, canvasHeight);

        RectF clipRect = getClipRect();
        if (clipRect == null) {
            clipRect = new RectF(0, 0, canvasWidth, canvasHeight);
        } else {
            canvas.clipRect(clipRect);
        }

        return clipRect;
    }

    public void insertPPT(Activity activity, String fileName) {
        insertPPT(activity, fileName, true);
    }

    public void insertPdf(Activity activity, String fileName){
        insertPdf(activity,fileName,true);
    }

    public void insertWord(Activity activity, String fileName){
        insertWord(activity,fileName, true);
    }

    public Rect rectToImagePos(Rect rect, TransformMatrix pmPageMatrix) {
        // The given rect is changed in place and returned. Coordinates are truncated toward zero
        // by the int casts.
        rect.set((int) toImagePosX(rect.left, pmPageMatrix),
                (int) toImagePosY(rect.top, pmPageMatrix),
                (int) toImagePosX(rect.right, pmPageMatrix),
                (int) toImagePosY(rect.bottom, pmPageMatrix));
        return rect;
    }

    public Rect rectToScreenPos(Rect rect, TransformMatrix pmPageMatrix) {
        // The given rect is changed in place and returned, with the same truncation as
        // rectToImagePos.
        rect.set((int) toScreenPosX(rect.left, pmPageMatrix),
                (int) toScreenPosY(rect.top, pmPageMatrix),
                (int) toScreenPosX(rect.right, pmPageMatrix),
                (int) toScreenPosY(rect.bottom, pmPageMatrix));
        return rect;
    }

    public RectF getClipRect(NotePage currentPage) {
        if (!isFixedPageMode())
            return null;

        if (currentPage == null)
            return null;

        getCurrentPageIndex();

        // The page corners (0,0) and (width,height) in image space are mapped to screen space to
        // give the visible page rectangle.
        float leftInCanvas = toScreenPosX(0);
        float rightInCanvas = toScreenPosX(getFixedPageWidth(peekPdfRenderer(), currentPage));

        float topInCanvas = toScreenPosY(0);
        float bottomInCanvas = toScreenPosY(getFixedPageHeight(peekPdfRenderer(), currentPage));
        RectF result = new RectF(leftInCanvas, topInCanvas, rightInCanvas, bottomInCanvas);
        return result;
    }

    public void setSelectedMaterials(List<Material> elements) {
        setSelectedMaterials(elements, true);
    }

    public DocumentInfo newNote(NoteInfo.NoteType noteType, String title, NoteInfo noteInfo, boolean isFixedPage) {
        return newNote(noteType, title, noteInfo, null, isFixedPage);
    }

    public DocumentInfo newNote(NoteInfo.NoteType noteType, String title, NoteInfo noteInfo, String folder, boolean isFixedPage){
        return PanelDispatcher.newNote(this, noteType, title, noteInfo, folder, isFixedPage);
    }

    public boolean saveNote(DocumentInfo docInfo, String filePath) throws Exception {
        boolean result = NoteFileUtils.saveNote(this, docInfo, filePath, "");
        return result;
    }

    public RectF getClipRect() {
        return getClipRect(getCurrentPage());
    }

    public NotePage addMaterial(Material element) {
        return addMaterial(-1, element);
    }

    public int addPage() {
        return addPage(true);
    }

    public int addPage(boolean change) {
        // Any selection is released before the page is inserted, so it does not stay attached to
        // the old page.
        if (isSelected()) {
            unselectAllAndMaterial();
            getSelector().reset();
            handleSelecteRelease(null);
        }

        NotePage page = new NotePage(this);

        insertPage(page, -1, noteState);
        if (change)
            handleEventListener(18, null, null);
        if (pages.contains(tmpPage)) {
            freeTmpPage();
        }

        drawHandler.reportAddPage();

        // The returned value is the index of the last page in getCurrentPages().
        return getCurrentPages().size() - 1;
    }

    public PanelManager(Context context, boolean isPrimary) {
        this();
        new ArrayList<>();
        init2(context, isPrimary);
    }

    private boolean moveEraser = false;
    private float screenX = 0.0F;
    private float screenY = 0.0F;
    private boolean bIsLarger = false;
    Boolean refreshPending;
    int bitmapCount;
    private long millionSecond;
    private float lastTouchDistance;
    private boolean scrollEnabled;
    private ValueAnimator scrollAnimator;
    private List<OnPenColorChangedListener> penColorChangedListeners;
    private int markColor;
    private int linkColor;
    private float lineWidth;
    private boolean beginSelect;
    private boolean selectEnabled;
    private boolean eraseEnabled;
    private boolean moveEnabled;
    private boolean phoneMode;
    private Object fingerEraseTask;
    private PdfPageCache.PageLinks pageLinks;
    private NotePage selectedPage;
    private boolean syncNoteDrawing;
    private int maxCacheSize;
    private boolean cacheEnabled;
    private int selectorColor;
    private boolean longPressEnabled;
    PanelHandler mHandler;
    private boolean doubleClicked;
    private boolean touchEnabled;
    private boolean pageChanging;
    private int verticalOffset;
    private TransformMatrix officeMatrix;
    private boolean officeEditable;
    private OfficeMaterial editingOfficeMaterial;

    public PanelManager() {
        Boolean falseValue = Boolean.FALSE;
        drawPending = falseValue;
        refreshPending = falseValue;
        bitmapDeferred = false;
        moveBitmap = null;
        moveShape = new MoveShape();
        isMoveLoaded = falseValue;
        bitmapBusy = false;
        busyCounter = new AtomicInteger();
        cacheValid = true;
        bitmapPaint = new Paint();
        backgroundMatrixHolder = new TransformMatrix();
        screenMatrix = new Matrix();
        drawMatrix = new Matrix();
        // Clears no flags and adds anti-aliasing and bitmap filtering to every paint drawn through
        // a canvas that uses this filter.
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        bitmapScreen = false;
        canvasWidth2 = 0.0F;
        bitmapCount = 0;
        drawSelector = true;
        backgroundPaint = new Paint();
        inNetPaint = false;
        millionSecond = 0L;
        maxStepCount = -1;
        lastTouchDistance = 0.0F;
        lastPage = new TransformMatrix();
        swipeOrientation = SwipeOrientation.VERTICAL;
        highlightColor = -12532481;
        scrollEnabled = true;
        scrolling = false;
        scrollAnimator = null;
        scaleAnimator = null;
        penColorChangedListeners = new ArrayList<>();
        markColor = -504764;
        linkColor = -10896368;
        lineWidth = 2.0F;
        autoFit = true;
        continuousHistory = new ActionStack();
        beyondPaper = true;
        continuousFixed = true;
        currentPageText = "0";
        elementChangedListeners = new ArrayList<>();
        materialChangeListener = new MaterialList.OnElementChangedListener<Material>() {
            @Override
            public void onElementAdded(Material element) {
                // Keeps officeMaterials in step with the OfficeMaterial entries of the material
                // list it listens to. Other material types are ignored.
                if (element instanceof OfficeMaterial) {
                    officeMaterials.add((OfficeMaterial) element);
                }
            }

            @Override
            public void onElementRemoved(Material element) {
                if (element instanceof OfficeMaterial && officeMaterials.contains(element)) {
                    // List.remove drops only the first match. A material added twice stays listed
                    // once after one removal.
                    officeMaterials.remove(element);
                }
            }

            @Override
            public void onElementsAdded(Collection elements) {
                // The collection is raw, so each element is checked by type before it is cast.
                for (Object element : elements) {
                    if (element instanceof OfficeMaterial) {
                        officeMaterials.add((OfficeMaterial) element);
                    }
                }
            }

            @Override
            public void onElementsRemoved(Collection elements) {
                for (Object element : elements) {
                    if (element instanceof OfficeMaterial) {
                        // Removing an element that is not listed has no effect, so no contains
                        // check is needed here.
                        officeMaterials.remove(element);
                    }
                }
            }
        };
        beginSelect = false;
        oldPen = false;
        inkVisible = true;
        selectEnabled = true;
        eraseEnabled = true;
        moveEnabled = true;
        phoneMode = false;
        fingerEraseTask = new Object();
        pageLinks = null;
        backupThread = new BackupThread();
        selectedPage = null;
        deletedPageIndex = 0;
        erasing = false;
        savingCurrentNote = new AtomicBoolean(false);
        mErrorNote = false;
        fileLock = Boolean.TRUE;
        loadingCount = new AtomicInteger();
        pageIndexList = new ArrayList<>();
        // Copied once at construction. Later changes to the static value do not reach an existing
        // instance.
        currentScrollRange = defaultScrollRange;
        funPenAction = new FunPenAction();
        funPens = new ArrayList<>();
        pens = new ArrayList<>();
        new ArrayList<>();
        pathPrediction = false;
        syncNoteDrawing = false;
        maxCacheSize = 100;
        cacheEnabled = true;
        longPressed = false;
        selectorColor = -14654801;
        longPressEnabled = true;
        longPressTimeout = 650;
        touchSlop = 5;
        lastSyncTime = 0L;
        mHandler = new PanelHandler(this);
        tempMatrix = new TransformMatrix();
        doubleClicked = false;
        multiTouch = false;
        touchEnabled = true;
        pageChanging = false;
        coverLayoutReceiver = null;
        upgradeProListener = null;
        jumpLinkerListener = null;
        horizontalOffset = 0;
        verticalOffset = 0;
        offsetWindow = false;
        officeMode = false;
        displayMetrics = null;
        officeModeListeners = new ArrayList<>();
        officeMaterial = null;
        officeMatrix = new TransformMatrix();
        officeEditable = true;
        editingOfficeMaterial = null;
        officeMaterials = new ArrayList<>();
        notePageListeners = new ArrayList<>();
        workMode = WorkMode.normal;
        noteTitle = "";
        searchPattern = "";
        readOnly = false;
        scrollListener = null;
    }

    // ACTION_CANCEL or ACTION_OUTSIDE
    private boolean isCancelOrOutsideEvent(int action) {
        return action == 3 || action == 4;
    }

    // cancel, outside, pointer up, hover move or move
    private boolean isMoveOrEndEvent(int action) {
        return action == 3 || action == 4 || action == 6 || action == 7 || action == 2;
    }

    /** Statuses in which a touch lays down ink: the pen (0) and shapes (10). */
    static boolean isDrawingMode(int status) {
        return status == STATUS_PAINT || status == STATUS_DRAW_SHAPE;
    }

    /** Statuses in which a touch changes the page: drawing, and erasing by size (2) or materials (7). */
    static boolean isEditingMode(int status) {
        return isDrawingMode(status) || status == STATUS_ERASE_SIZE || status == STATUS_ERASE_MATERIAL;
    }

    /** Milliseconds since the last touch event reached the board. */
    long getIdleTime() {
        return Utils.currentTime() - lastEventTime;
    }

    /** A move of the board (a drag or a move animation) is under way. */
    private void beginMove() {
        moveStarted = true;
    }

    /** The move has ended: the next one builds its move bitmap afresh. */
    private void endMove() {
        moveStarted = false;
        moveLoaded = false;
    }

    /** A new move animation starts with no stop requested and pages assumed visible. */
    private void resetRedrawState() {
        animationStopped = false;
        noVisiblePage = false;
    }

    /** The redraw that was waiting on the animation has been done. */
    private void clearRedrawPending() {
        drawPending = false;
        refreshPending = false;
    }

    /**
     * Draws the page at pageIndex again when it is the one on screen: its background, then its
     * content. force also renders its PDF page afresh.
     */
    void refreshView(int pageIndex, boolean force) {
        NotePage page = getCurrentPage();
        if (page == null || pageIndex != getCurrentPageIndex()) {
            return;
        }
        if (force && isPdfPageMode(page)) {
            refreshPageCache();
        }
        reDrawBackground();
        reDraw(true);
    }

    /**
     * A touch while idle (status 5): the status of the board's mode is taken, and the event goes
     * on to that tool. It never consumes the event by itself.
     */
    private boolean handleTouchEvent(MotionEvent event) {
        handleTouch3(event);
        switch (status) {
            case 0:
                return dispatchTouchEvent(event);
            case 2:
                return handleEraseTouch2(event);
            case 6:
                return handleSelectTouch(event);
            case 7:
                return handleEraseTouch(event);
            case 10:
                handleShapeTouch(event);
                return false;
            default:
                return false;
        }
    }

    /**
     * The file name is relative to a note's directory.
     */
    public static String getNoteActionRecorderFileRelativePath() {
        return "action_recorder.json";
    }

    public static String getNoteDataInfoFileRelativePath() {
        return "note_data.json";
    }

    public static String getNoteWareInfoFileRelativePath() {
        return "note.flag";
    }

    public static long getSyncSafeIntervalTime() {
        // 5 * 60 * 1000 = 300000 ms, five minutes. This stays within int range before widening to
        // long.
        return 5 * 60 * 1000;
    }

    public static void initLibs(Context context) {
    }

    /**
     * Compares the whole action code; pass getActionMasked() so that pointer-index bits do not
     * hide the action.
     */
    public static final boolean isDownEvent(int event) {
        return event == MotionEvent.ACTION_DOWN;
    }

    public static final boolean isMoveEvent(int event) {
        return event == MotionEvent.ACTION_MOVE;
    }

    public static final boolean isUpEvent(int event) {
        return event == MotionEvent.ACTION_UP;
    }

    void updatePage(int pageIndex, boolean enable) {}

    public boolean deletePageFromRecyle(int pageIndex) {
        return false;
    }

    public void freeAwayPages() {}

    public float getOffsetXForScreen(TransformMatrix page, float drawPageOffsetX) {
        // The page is not consulted; the result is the negated offset, so 120 gives -120.
        return -drawPageOffsetX;
    }

    public float getOffsetYForScreen(TransformMatrix page, float drawPageOffsetY) {
        return -drawPageOffsetY;
    }

    public Bitmap getPagePartBimtap(NotePage page, Bitmap bitmap, int w, int h, Rect rect) {
        return null;
    }

    public Bitmap getPageRecycleBitmap(int pageIdx, Bitmap swapBmp, int w, int h) {
        return null;
    }

    public Bitmap getPageRecycleBitmap(NotePage page, Bitmap swapBmp, int w, int h, boolean z2, boolean z3) {
        return null;
    }

    public String getSerial() {
        return "";
    }

    public boolean isSlowDraw() {
        return false;
    }

    public boolean restorePageFromRecyle(int pageIndex) {
        return false;
    }

    public void setBitmapScreen(boolean screen) {
    }

    public void setMinAutoShapeDistance(int min) {
    }

    public PanelManager setPhone(boolean isPhone) {
        return this;
    }

    public boolean syncNote(NetStorage storage, String path, SyncNoteConflictHandle handle) {
        return true;
    }

    void refreshState() {}

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so any Throwable passes through unchanged. At a call site T is
        // inferred as RuntimeException, so checked exceptions need no throws clause. The return
        // type lets callers write "throw rethrow(e)" to end a branch.
        throw (T) thrown;
    }

    public enum ScrollState {
        idle, scrolling
    }

    public enum SyncNoteCheckSelection {
        update, keepAndDeleteCloud, nothing
    }

    public enum SyncNoteDeleteSelection {
        delete, upload
    }

    public enum SyncNoteWareSelection {
        merge, abort
    }

    public enum SyncNoteSelection {
        both, local, server
    }

    public static class SearchPageResult {
        public int index;
        public NotePage page;
    }

    private class BackupThread extends Thread {
        private void backupAll(Object o) throws Exception {
            HandwritingRecognizer.indexAllNotes(PanelManager.this);
        }

        @Override
        public void run() {
            XLog.dbg("run backup thread");
            File backupDir = new File(BACKUP_NOTE_DIR);
            if (backupDir.exists()) {
                try {
                    // At startup, every resource directory under the backup folder is a candidate
                    // for deletion. A candidate is struck off when some note still refers to it.
                    List<String> files = NoteFileUtils.syncNodeFiles(backupDir.getAbsolutePath());
                    List<String> backupResDirs = FileUtils.listDirs(backupDir);
                    for (String f : files) {
                        NoteInfo noteInfo = getNoteInfo(f);
                        if (noteInfo != null) {
                            File resDir = new File(noteInfo.getResWithDir());
                            if (resDir.exists()) {
                                // This removes only an entry whose string equals the absolute path
                                // exactly, so the listed directories must use the same absolute
                                // form.
                                backupResDirs.remove(resDir.getAbsolutePath());
                            }
                        }
                    }
                    for (String dir : backupResDirs) {
                        // Only leftovers that NoteInfo.isResDir accepts are deleted; any other
                        // directory in the backup folder is left in place.
                        if (NoteInfo.isResDir(dir)) {
                            XLog.dbg("delete unused: " + dir);
                            FileUtils.deleteDirectory(new File(dir));
                        }
                    }
                } catch (Exception e) {
                    XLog.error("delete unsed", e);
                }
            }
            int displayFlag = 0;
            // Wakes every 15 minutes (900000 ms) until isDestroy() is true. Errors, including an
            // interrupted sleep, are ignored and the loop carries on.
            while (!isDestroy()) {
                try {
                    Thread.sleep(15 * 60 * 1000);
                    XLog.dbg("backup....");
                    if (isInNoteDir(getNotePath())) {
                        processNotePath(getNotePath());
                    }
                    // displayFlag counts wake-ups, so indexing runs on every fourth one, about
                    // once an hour, and only when an index already exists. It runs on its own
                    // thread so the backup loop is not held up.
                    if (++displayFlag % 4 == 0 && HandwritingRecognizer.hasIndex()) {
                        Utils.runInNewThread(o -> backupAll(o));
                    }
                } catch (Exception e) {
                }
            }
        }
    }

}
