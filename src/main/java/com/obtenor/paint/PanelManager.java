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
import com.obtenor.paint.stream.SourceReader;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.obtenor.paint.views.PanelGlView;
import com.obtenor.paint.webrtc.UserInfo;
import app.cloud.e_2;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import org.opencv.core.Point;

/**
 * 描述:画板内容管理
 */

public class PanelManager {

	public interface OnEventListener{
		void onEvent(int eventType,List<? extends SourceReader> eventData,Object source);
	}

	public interface OnPageChangedListener{
		void onPageChanged(PanelManager panelManager, int pageIndex);
	}
	public interface OnActionChangedListener{
		void onActionChanged(PanelManager panelManager, int pageIndex, int action);
	}
	public interface OnModeChangedListener{
		void onModeChanged(int mode);
	}
	public interface OnStatusChangedListener{
		void onStatusChangedListener(int status);
	}
	public interface OnDrawEventListener{
		void onDrawEventListener(Rect rect);
	}

	public interface OnTouchListener{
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

	public interface OnScaleChangedListener{
		void onScaleChangedListener(float scale);
	}

	public interface OnLongPressedListener{
		boolean onLongPressed(MotionEvent e);
	}

	public interface OnDoubleClickListener{
		boolean onDoubleClick(float x,float y);
	}
	public interface OnCopyListener{
		void onCopyListener(boolean enabled);
	}
	public interface OnLinkListener {
		void onLinkEvent(boolean linked);
	}
	public interface OnBusyListener{
		void onBusyListener(boolean busy);
	}

	/**
	 * This is a class with empty bodies instead of an interface, so listeners override only the
	 * callbacks they need.
	 */
	public static class OnNoteChangedListener{
		public void onPageDeleted(PanelManager panelManager,int nowCount,NotePage currentPage){}
		public void onSizedChanged(PanelManager panelManager){}
		public void onNoteContentChanged(PanelManager panelManager){}
		public void onCloudSyncStart(){}
		public void onCloudSyncEnd(boolean cancelled,boolean loginModified){}
		public void onCloudSyncLogin(){}
		public void onCloudSyncLogout(){}
		public void onWorkModeChanged(PanelManager panelManager, WorkMode workMode){}
		public void onNotePageInfoChanged(PanelManager panelManager, NotePage page, int index){}
		public void onShapeMatrixMoved(PanelManager panelManager){}
		public void onNotePathChanged(PanelManager panelManager,String notePath){}
		public  void onTempPageChanged(int count){}
	}

	public interface SizePenChangedListener{
		void penChanged(SizePen penIndex);
	}

	public interface OnSaveRestoreProgressListener{
		void onSaveRestoreProgress(int percent);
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
		List<? extends SourceReader> eventData;
		Object data;
		public PendingEvent(int eventType, List<? extends SourceReader> eventData, Object data) {
			this.eventType = eventType;
			this.eventData = eventData;
			this.data = data;
		}
	}

	// 从队列中依次取出事件并交给 eventListener 处理
	private class EventDispatchThread extends Thread{

		@Override
		public void run() {
			// The loop has no exit. An interrupt or an empty-list error is swallowed and the
			// thread goes back to waiting, so interrupting it does not stop delivery.
			while(true){
				try {
					eventSemaphore.acquire();
					PendingEvent event;
					synchronized (pendingEvents){
						// A permit can arrive with the list already empty. The permit is then used
						// up, and the thread waits again instead of failing on remove(0).
						if (pendingEvents.size()<=0)continue;
						event = pendingEvents.remove(0);
					}
					// The listener is called outside the pendingEvents lock, so a listener that
					// queues another event cannot deadlock on that lock. A null listener silently
					// drops the event, and it is not kept for later.
					if (event!=null && eventListener!=null){
						eventListener.onEvent(event.eventType,event.eventData,event.data);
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


	public static int EVENT_FLAG_NET;

	public static final boolean FREE = false;
	public static final boolean SUPPORT_MEETING = true;
	public static final boolean SUPPORT_USER = true;

	public static final String CORE_VERSION = "1.0.1";
	private int touchCount = 0 ;

	private List<Material>	 netEraseMaterials = new ArrayList<>();
	private boolean rotatingShape = false;
	private boolean badTouch = true;
	private boolean	elePenMove = false;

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
	private static String channelId;
	private static  boolean officeEnabled;
	public static float MAX_MOVE_DISTANCE;
	public static  final String LOGIN_FILE;
	public static final String TRIAL_FILE = "ut.n";
	public static final String OUT_TRIAL_FILE = "o.n";
	public static final String SD_DIR;
	public static final String NOTE_FILE_DIR;
	public static final String PDF_DOC_DIR;	// PDF 文档存放目录
	public static final String PDF_OCR_DOC_DIR;	// OCR PDF 文档存放目录
	public static final String NOTE_DIR;
	public static final String TEMPLATE_DIR;
	public static final String PDF_CACHE_DIR;
	public static final String TEMP_DIR;
	public static final String BACKUP_NOTE_DIR;
	public static final String RECYCLED_NOTE_DIR;
	public static final String LOG_FILE;
	public static final String NOTE_WARE_INFO_FILE_PATH;
	public static final String NOTE_WARE_INFO_FILE_BACKUP_PATH;
	public static final String NET_SYNC_TEMP_FILE_PATH;
	public static final String PASTER_PAGE_TEMP_FILE_PATH;
	public static final String PASTER_PAGE_TEMP_FILE_DIR;
	public static final String PASTER_MATERIALS_TEMP_FILE_PATH;
	public static final String NOTE_DATA_INFO_FILE_PATH;
	public static final String NOTE_ACTION_RECORDER_FILE_PATH;
	public static final int CURRENT_NOTE_VERSION;
	private static boolean commonTemplate;

	private static float[][] defaultEraseSizes;
	private static float[][] eraseStdSizes;
	private int countForPageSwipe = 0;

	public static int BASE_FILTER_TOUCH_EVENT_TIME;
	public static int FILTER_TOUCH_EVENT_TIME;
	public static final int FILTER_TOUCH_EVENT_DISTANCE = 40;
	private static float baseScale;

	static List<PanelManager> instances;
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
	 * A panel starts in STATUS_NC, not in STATUS_PAINT, even though the mode starts as MODE_PAINT.
	 */
	private int status = STATUS_NC;
	private float offsetXAtStart = 0;
	private OnStatusChangedListener statusListener = null;
	private List<OnStatusChangedListener> statusListeners = new ArrayList<>();
	private int currentMode = MODE_PAINT;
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
	AtomicInteger drawCount = new AtomicInteger(0);
	static List<OnNoteChangedListener> noteChangedListeners;

	private int penColor = Color.WHITE;
	private SurfaceHolder surfaceHolder = null;
	private boolean pageRecycle = true;
	private List<NotePage> pages = new ArrayList<>();
	private int mode = MODE_PAINT;
	/**
	 * -1 is below any valid page index.
	 */
	private int lastPageIndex = -1;
	private boolean touchGuard = true;
	private static boolean debuggable;
	private static boolean trialExpired;
	private static boolean loginChecked;
	private PanelGlView glView = null;

	private float lastX;
	private float lastY;
	private float eraseSizeLimit = 60;

	PdfPageCache renderHelper = new PdfPageCache(this);
	PanelNetManager netManager = null;
	PanelUserManager userManager = null;
	private boolean netPaintEnabled = false;
	private boolean netUserEnabled = false;

	/**
	 * Initial size used until other values are assigned.
	 */
	int viewWidth = 1920 ;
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
	Bitmap layerBitmap;
	private Bitmap cacheBitmap;
	private Canvas cacheCanvas;
	private boolean loaded = false;

	private boolean enableTouch = true;
	private boolean longSelectedFillable = true;
	private boolean dirtyFlag = false;
	private static int debugLevel, instanceCount;
	private Context context = null;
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
	private List<PanelNetManager.NetPenActionData> 	netPenActions = new ArrayList<>();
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
    private PenAction funPenAction = new FunPenAction(null);

	List<FunPen> funPens;

	List<Pen> pens;
	private PenType penType = PenType.TYPE_STEEL_PEN;

	static int eventFlag;
	private static OnCopyListener copyListener;
	static OnLinkListener linkListener;
	static LinkInfo linkInfo;
	private static NoteCloudSync cloudNoteManager;
	private static e_2 netSyncManager;
    private static boolean syncing;
	private boolean inNetPaint = false;
	private boolean drawing3 = false;
	private float offsetX = 0, offsetY = 0;

	private boolean needRefresh;
	private OnDrawEventListener drawEventListener = null;
	private List<OnDrawEventListener> drawEventListeners = new ArrayList<>();
	private OnTouchListener touchListener = null;
	private List<OnTouchListener> touchListeners = new ArrayList<>();
	boolean eraseFlag = false;
	private int eraseWidth = 0;
	private int maxFlingVelocity;
	private int minFlingVelocity;
	private VelocityTracker velocityTracker;
	private SizePenInfo littlePenInfo = new SizePenInfo();
	private SizePenInfo bigPenInfo = new SizePenInfo();
	private float littlePenMaxSize = 0.00037f;
	private float bigPenMaxSize = 0.001205f;
	private float fingerMaxSize = 0.002105f;
	private int touchActionUpTime = 0;
	/**
	 * ARGB color int with alpha byte 0xff, so the background is fully opaque.
	 */
	private int backgroundColor = 0xff333b3e;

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
	private boolean locked = false;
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

}
