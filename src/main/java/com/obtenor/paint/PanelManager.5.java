package com.obtenor.paint;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Looper;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.baidu.ai.edge.core.infer.InferManager;
import com.obtenor.ocr.PdfOcrModel;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.EraseAction;
import com.obtenor.paint.action.EraseMaterialAction;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.action.SelectAction;
import com.obtenor.paint.bitmapcache.NoteFileUtils;
import com.obtenor.paint.bitmapcache.PdfOcrIndexer;
import com.obtenor.paint.drawable.EraseMaterial;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Selector;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.SizePenInfo;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.obtenor.paint.views.PanelGlView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import app.cloud.NetStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Point;

public class PanelManager {
	public static final String NOTE_FILE_DIR;
	public static final String PDF_DOC_DIR;

	static List<OnNoteChangedListener> noteChangedListeners;

	private static String channelId;

	// erase sizes used for the virtual touch devices
	private static float[][] virtualTouchEraseSizes;

	// erase sizes used for all other touch devices
	private static float[][] eraseStdSizes;

	public static int FILTER_TOUCH_EVENT_TIME;

	static private OnCopyListener copyListener;

	static OnLinkListener linkListener;

	static private NetStorage netSyncManager;

	private Canvas boardCanvas;

	private EraseMaterialAction eraseMaterialAction;

	private SelectAction selectAction;

	private float boardOffsetX;

	private float boardOffsetY;

	private float initialScale;

	List<Point> touchPoints = new ArrayList<Point>();

	private boolean actionDone = false;

	private boolean actionEventValid = false;

	private OnBusyListener busyListener = null;

	private Selector selector = null;

	private float lastScale = -1F;

	private boolean canFling = false;

	private boolean movingImage = false;

	private int status = 5;

	private int lastPageIndex = -1;

	private List<NotePage> pages = new ArrayList<NotePage>();

	private int mode = 0;

	private int loadingPageIndex = -1;

	private boolean bitmapReady = false;

	private PanelGlView glView = null;

	PanelNetManager netManager = null;

	PanelUserManager userManager = null;

	private boolean paused = false;

	private boolean initialized = false;

	private int zoomLevel = 1;

	private boolean isDisabled = false;

	private Context context = null;

	private int canvasWidth = 0;

	private int canvasHeight = 0;

	private EraseAction eraseAction = null;

	private boolean surfaceDirty = false;

	private float downX = 0F;

	private float downY = 0F;

	private boolean fingerDrawStarted = false;

	private OnDrawEventListener drawEventListener = null;

	private List<OnTouchListener> touchListeners = new ArrayList<OnTouchListener>();

	boolean eraseFlag = false;

	private int eraseWidth = 0;

	private int eraseHeight = 0;

	private boolean penInitialized = false;

	private SizePenInfo sizePenInfo = new SizePenInfo();

	private int maxPointerCount = 0;

	private boolean fingerMotion = false;

	private MotionEvent lastDownEvent = null;

	TransformMatrix savedShapeMatrix = new TransformMatrix();

	private int activePointerId = -1;

	private boolean drawing = false;

	private boolean allowUserEvent = true;

	boolean autoSave = false;

	private boolean onceDrawShape = true;

	int disableScaleHintCount = 0;

	private boolean useHighLight = true;

	private EraseListener eraseListener = null;

	TouchHelper touchHelper = new TouchHelper();

	boolean bitmapDeferred;

	boolean inNetPaint;

	private int pendingPageIndex;

	private float adjustScale;

	private TransformMatrix backgroundMatrixHolder;

	private ValueAnimator scaleAnimator;

	private int animationState;

	PanelHandler handler;

	private OnUpgradeProListener upgradeProListener;

	private int proLevel;

	public interface OnLinkListener {
		void onLinkEvent(boolean containsLink);
	}

	public interface OnCopyListener {
		void onCopyListener(boolean canPaste);
	}

	public static class OnNoteChangedListener {
		public void onCloudSyncEnd(boolean canceled, boolean localFileExist) {
		}

		public void onCloudSyncLogin() {
		}

		public void onCloudSyncLogout() {
		}

		public void onCloudSyncStart() {
		}

		public void onNoteContentChanged(PanelManager manager) {
		}

		public void onNotePageInfoChanged(PanelManager manager, NotePage page, int index) {
		}

		public void onNotePathChanged(PanelManager manager, String path) {
		}

		public void onPageDeleted(PanelManager manager, int pageIndex, NotePage page) {
		}

		public void onShapeMatrixMoved(PanelManager manager) {
		}

		public void onSizedChanged(PanelManager manager) {
		}

		public void onTempPageChanged(int pageIndex) {
		}

		public void onWorkModeChanged(PanelManager manager, WorkMode mode) {
		}
	}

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
		EraseMaterial.setLineColor(color);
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
		if (mode != 4) {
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
				&& (inputPointerCount >= 2 || getMode() == 4 || status == 4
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
		if (!fingerDrawStarted && isMoveEvent(actionType) && mode == 0 && isEnableFingerPen()) {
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

		handleTouch2(event);
		return false;
	}

	private void runInBackground(int canvasZ) {
		Utils.runInNewThread(2, obj -> preloadPdfPages(canvasZ, obj));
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
}
