/*
 * A WebView that sits inside an inflated modal layout in a host ViewGroup and moves web content
 * into a note through a PanelManager. init loads the home page, inflates the modal and the crop
 * action bar into the root, adds two hidden overlay views for fly-in animations, and wires the
 * toolbar, long-press and text-selection handlers. Page screenshots go from the drawing cache into
 * cropImageView, then through saveBitmap and insertImageToNote, which inserts on a worker thread
 * and reports failure on the main thread. Selected text goes from the action-mode menu to a
 * one-time-token JavaScript call, then SelectionBridge, then the ActionSelectListener. Hiding
 * schedules a delayed destroy that runs only if the modal is still hidden, and setPanelManager
 * must be called before any insert.
 */
package com.obtenor.draw.crop.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.draw.crop.edge.Edge;
import com.obtenor.draw.crop.util.ActionSelectListener;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import app.filepicker.scan.FileUtils2;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class SearchWebView extends WebView {
	private Context mContext;
	/**
	 * Page loaded by init and by the home button.
	 */
	private static String homeUrl = "https://www.baidu.com";
	/**
	 * Coordinates of the last touch event, relative to this view; they place the image dialog and
	 * the text overlay, and downY is also the insertion y for text.
	 */
	private int downX = 0;
	private int downY = 0;
	private ViewGroup mRoot;
	private View webParentLayout;
	private FrameLayout webSearchLayout;
	private CropImageView cropImageView;
	private ViewGroup cropViewAtionLayout;
	private ActionMode mActionMode;
	private ActionSelectListener mActionSelectListener;
	private PanelManager mPanelManager = null;
	private ImageView imageView;
	/**
	 * Screen offset of this view, refreshed by getLocationOnScreen before overlays are placed;
	 * positionAndAnimateImage reuses the value that getUrlBitmap stored.
	 */
	private int[] location;
	private TextView textView;
	/**
	 * Root directory under which saveBitmap builds screenshot paths.
	 */
	private String fileInnerPath = "";
	private  AnimatorSet animationSetImage = null;
	private  AnimatorSet animationSetText = null;
	/**
	 * Set once by destroyWebView so that a second call returns early.
	 */
	private boolean destroyed = false;
	/**
	 * Captured in releaseWebView before the page is blanked, so the last visited page can still be
	 * read after destroy.
	 */
	private String lastUrl = "";
	/**
	 * Guards the pending token and title pair, because getSelectedData writes it on the UI thread
	 * and the JavaScript bridge reads it on the WebView's bridge thread.
	 */
	private final Object selectionLock = new Object();
	/**
	 * One-time token for the outstanding selection request; null means no request is pending.
	 */
	private String pendingSelectionToken = null;
	private String pendingSelectionTitle = null;

	/**
	 * Call order matters: initLayout needs mRoot and mContext, and the overlay views are added to
	 * the root after the modal so they are later children and draw above it.
	 */
	public void init(Context context, ViewGroup root) {
		this.mContext = context;
		this.mRoot = root;
		fileInnerPath = FileUtils2.getStorageDir().getAbsolutePath();
		this.getSettings().setDisplayZoomControls(false);
		this.getSettings().setDomStorageEnabled(true);
		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setBuiltInZoomControls(true);
		this.loadUrl(homeUrl);
		initLayout();
		setTextOnLongClickListener();
		imageView = new ImageView(mContext);
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mRoot.addView(imageView,layoutParams1);
		imageView.setVisibility(GONE);
		textView = new TextView(mContext);
		textView.setTextColor(getResources().getColor(R.color.text_color));
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mRoot.addView(textView,layoutParams2);
		textView.setVisibility(GONE);
		textView.setTextColor(getResources().getColor(R.color.text_color));
		textView.setTextSize(getResources().getDimension(R.dimen.more_text_size));

	}

	/**
	 * Every constructor runs init, so root must be non-null and the view is placed into its modal
	 * while it is constructed.
	 */
	public SearchWebView(Context context, ViewGroup root) {
		super(context);
		init(context,root);
	}

	public SearchWebView(Context context, AttributeSet attrs, ViewGroup root) {
		super(context, attrs);
		init(context,root);
	}

	public SearchWebView(Context context, AttributeSet attrs, int defStyleAttr, ViewGroup root) {
		super(context, attrs, defStyleAttr);
		init(context, root);
	}

	/**
	 * Records the position of every event that passes through, not only the down event, so downX
	 * and downY hold the most recent touch point.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		downX = (int) event.getX();
		downY = (int) event.getY();
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Detaches the modal from any current parent first, because a View can have only one parent
	 * and addView would otherwise throw.
	 */
	public void addWebView(){
		webParentLayout.setVisibility(VISIBLE);
		if(webParentLayout.getParent() != null){
			((ViewGroup)webParentLayout.getParent()).removeView(webParentLayout);
		}
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mRoot.addView(webParentLayout,layoutParams);
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	/**
	 * The flag is set before the release is posted to the UI thread, so repeated calls made before
	 * it runs cause no second release.
	 */
	public void destroyWebView() {
		if (destroyed) {
			return;
		}
		XLog.dbg("destroy webview");
		destroyed = true;
		Utils.runInUIThread(this::releaseWebView);
	}

	/**
	 * The modal and the crop action bar are inflated only while webParentLayout is null; the rest
	 * of the method runs on every call.
	 */
	private void initLayout(){
		if (webParentLayout == null) {
			ViewGroup webview_modal = (ViewGroup) ((LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.web_view_layout, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mRoot.addView(webview_modal, params);
			webParentLayout = webview_modal;

			View frame = webview_modal.findViewById(R.id.frame);
			// An empty listener makes the frame clickable, so taps on it are consumed there rather
			// than handled by an enclosing clickable view.
			frame.setOnClickListener(v -> {

			});

			// In landscape the frame gets five sevenths of the root width, for example 1000 px of
			// a 1400 px root.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				LinearLayout.LayoutParams frameParams = (LinearLayout.LayoutParams) frame
						.getLayoutParams();
				frameParams.width = mRoot.getWidth() * 5 / 7;
				frame.setLayoutParams(frameParams);
				View layout = webview_modal.findViewById(R.id.layout);
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
				layoutParams.weight = 15;
				layout.setLayoutParams(layoutParams);
			}

			// The crop action bar is added to the root rather than to the modal, and cropImageView
			// is given a reference to it.
			cropImageView = webParentLayout.findViewById(R.id.cropImageView);

			ViewGroup viewGroup = (ViewGroup) ((LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.corp_view_action_layout, null);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			cropViewAtionLayout = viewGroup;
			mRoot.addView(viewGroup,layoutParams);
			cropImageView.setActionLayout(cropViewAtionLayout);

			webParentLayout.findViewById(R.id.web_undo).setOnClickListener(this::onUndoClick);

			webParentLayout.findViewById(R.id.web_redo).setOnClickListener(this::onRedoClick);

			webParentLayout.findViewById(R.id.web_home).setOnClickListener(this::onHomeClick);

			webParentLayout.findViewById(R.id.web_refresh).setOnClickListener(this::onRefreshClick);

			webParentLayout.findViewById(R.id.web_parent_layout).setOnClickListener(this::onOverlayClick);

			webParentLayout.findViewById(R.id.webview_close).setOnClickListener(this::onWebViewCloseClick);
		}
		webParentLayout.setVisibility(VISIBLE);

		webSearchLayout = webParentLayout.findViewById(R.id.webView);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		webSearchLayout.addView(this,layoutParams);
		// Starts with no crop on screen and the screenshot button enabled.
		cropImageView.setVisibility(GONE);
		webParentLayout.findViewById(R.id.web_screenshot).setEnabled(true);
		webParentLayout.findViewById(R.id.web_screenshot).setOnClickListener(this::onScreenshotClick);
		cropViewAtionLayout.findViewById(R.id.ic_fullscreen).setOnClickListener(this::onFullscreenClick);
		cropViewAtionLayout.findViewById(R.id.insert_to_note).setOnClickListener(this::onInsertToNoteClick);
		cropViewAtionLayout.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancel discards the screenshot and re-enables the screenshot button that
				// onScreenshotClick disabled.
				cropImageView.setImageBitmap(null);
				cropImageView.setVisibility(View.GONE);
				cropViewAtionLayout.setVisibility(View.GONE);
				webParentLayout.findViewById(R.id.web_screenshot).setEnabled(true);
			}
		});

		this.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

				String url = request.getUrl().toString();
				// Returning true cancels navigation to any scheme other than http or https; other
				// URLs go to the default handling, which lets the WebView load them.
				if (!url.startsWith("http:") && !url.startsWith("https:")) {
					return true;
				}

				return super.shouldOverrideUrlLoading(view, request);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Updates the back and forward buttons from the history once a page has loaded.
				Utils.runInUIThread(token -> {
					if(view!=null){
						webParentLayout.findViewById(R.id.web_undo).setEnabled(view.canGoBack());
						webParentLayout.findViewById(R.id.web_redo).setEnabled(view.canGoForward());
					}
				});
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(mContext, getResources().getString(R.string.failed_to_open_web_page) + description, Toast.LENGTH_SHORT).show();
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
															  WebResourceRequest request) {
				return super.shouldInterceptRequest(view, request);
			}

		});

		this.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// For image hit types getExtra returns the image URL; returning false for any
				// other type leaves the default long-press handling, such as text selection, in
				// place.
				WebView webView = (WebView) v;
				HitTestResult result = webView.getHitTestResult();
				int type = result.getType();
				// only images are handled on long click
				if (type != HitTestResult.IMAGE_TYPE
						&& type != HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
					return false;
				}
				String url = result.getExtra();
				getUrlBitmap(url);
				return true;
			}
		});
	}

	/**
	 * The overlay and the close button hide the crop actions first, and hideWebView then clears
	 * any crop still on screen.
	 */
	private void onOverlayClick(View view) {
		cropViewAtionLayout.setVisibility(GONE);
		hideWebView();
	}

	private void onHomeClick(View view) {
		this.loadUrl(homeUrl);
	}

	/**
	 * Re-enables the screenshot button, reads the cropped bitmap, switches the panel to selection
	 * mode and then inserts the bitmap into the note.
	 */
	private void onInsertToNoteClick(View view) {
		cropViewAtionLayout.setVisibility(GONE);
		cropImageView.setClear(true);
		webParentLayout.findViewById(R.id.web_screenshot).setEnabled(true);
		Bitmap bitmap = cropImageView.getCroppedImage();

		mPanelManager.setMode(PanelManager.MODE_SELECTION,false,true);
		insertScreenshotToNote(bitmap);
		if (cropImageView != null) {
			cropImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * The screenshot button stays disabled until cancel, insert or hide; the drawing cache is
	 * copied into a mutable ARGB_8888 bitmap so the crop view holds its own image rather than the
	 * view's cache.
	 */
	private void onScreenshotClick(View view) {
		webParentLayout.findViewById(R.id.web_screenshot).setEnabled(false);
		cropImageView.setVisibility(View.VISIBLE);
		cropViewAtionLayout.setVisibility(View.VISIBLE);
		cropImageView.setClear(false);
		this.buildDrawingCache();
		Bitmap bitmap = this.getDrawingCache().copy(Bitmap.Config.ARGB_8888,true);
		cropImageView.setImageBitmap(bitmap);
	}

	private void onRefreshClick(View view) {
		this.reload();
	}

	private void onWebViewCloseClick(View view) {
		cropViewAtionLayout.setVisibility(GONE);
		hideWebView();
	}

	public void setPanelManager(PanelManager panelManager) {
		mPanelManager = panelManager;
	}

	private void onRedoClick(View view) {
		this.goForward();
	}

	private void onUndoClick(View view) {
		this.goBack();
	}

	/**
	 * Sets the fullscreen flag, rebuilds the crop window and redraws so the new window is shown.
	 */
	private void onFullscreenClick(View view) {
		cropImageView.setFullscreen(true);
		cropImageView.initCropWindow();
		cropImageView.invalidate();
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
	}

	/**
	 * Visibility of the modal is the only state checked; hideWebView and releaseWebView set it to
	 * GONE, and addWebView sets it to VISIBLE.
	 */
	public boolean isShowing(){
		return webParentLayout.getVisibility() == VISIBLE;
	}

	/**
	 * Any visible crop is cleared, the modal is detached, and 15 * 60 * 1000 = 900,000 is passed
	 * as the delay (fifteen minutes in milliseconds) before destroyIfHidden runs.
	 */
	private void hideWebView() {
		webParentLayout.setVisibility(View.GONE);
		if (cropImageView.getVisibility() == View.VISIBLE) {
			cropImageView.setImageBitmap(null);
			cropImageView.setVisibility(View.GONE);
			cropViewAtionLayout.setVisibility(View.GONE);
			webParentLayout.findViewById(R.id.web_screenshot).setEnabled(true);
		}
		if(webParentLayout.getParent() != null){
			((ViewGroup)webParentLayout.getParent()).removeView(webParentLayout);
		}
		Utils.runInNewThread(15 * 60 * 1000, this::destroyIfHidden);
	}

	/**
	 * If addWebView has shown the modal again in the meantime, isShowing is true and the view
	 * survives.
	 */
	private void destroyIfHidden(Object token) throws Exception {
		if (!this.isShowing()) {
			destroyWebView();
		}
	}

	/**
	 * Closes the selection menu and drops the reference so it cannot be finished twice.
	 */
	private void releaseAction() {
		if (mActionMode != null) {
			mActionMode.finish();
			mActionMode = null;
		}
	}

	/**
	 * Both action-mode entry points go through resolveActionMode so the selection menu always gets
	 * the insert item.
	 */
	@Override
	public ActionMode startActionMode(ActionMode.Callback callback) {
		ActionMode actionMode = super.startActionMode(callback);
		return resolveActionMode(actionMode);
	}

	@Override
	public ActionMode startActionMode(ActionMode.Callback callback, int type) {
		ActionMode actionMode = super.startActionMode(callback, type);
		return resolveActionMode(actionMode);
	}

	/**
	 * Adds an insert item and replaces the click listener of every item; an item whose title
	 * contains neither the insert nor the search string returns false, so its default action still
	 * runs.
	 */
	private ActionMode resolveActionMode(ActionMode mode) {
		if (mode != null) {
			Menu menu = mode.getMenu();
			mActionMode = mode;
			menu.add(getResources().getString(R.string.insert));
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						String title = (String) menuItem.getTitle();
						if (!title.contains(getResources().getString(R.string.insert)) && !title.contains(getResources().getString(R.string.search))) {
							return false;
						}
						getSelectedData((String) menuItem.getTitle());
						releaseAction();
						return true;
					}
				});
			}
		}
		// Also stores a null mode, which clears the reference when no action mode was started.
		mActionMode = mode;
		return mActionMode;
	}

	/**
	 * Saves the bitmap, starts the insert in the background, and places the overlay at Edge.TOP's
	 * coordinate plus the view's screen offset for both x and y before animating.
	 */
	public void insertScreenshotToNote(Bitmap bitmap){
		String imagePath = saveBitmap(bitmap) ;
		this.insertImageToNote(imagePath);
		getLocationOnScreen(location = new int[2]);
		imageView.setX(Edge.TOP.getCoordinate() + location[0]);
		imageView.setY(Edge.TOP.getCoordinate() + location[1]);
		setImageAnimation(bitmap);
	}

	/**
	 * Over 1000 ms the overlay moves toward the centre of this view while fading from 1 to 0.2 and
	 * shrinking to half size, then it is hidden.
	 */
	private void setImageAnimation(Bitmap bitmap) {

		imageView.setVisibility(VISIBLE);
		imageView.setImageBitmap(bitmap);
		RelativeLayout.LayoutParams imageLayout = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		imageLayout.width = bitmap.getWidth();
		imageLayout.height = bitmap.getHeight();
		imageView.setLayoutParams(imageLayout);
		animationSetImage = new AnimatorSet();
		// Target translationX is half the view width plus the screen x minus half the bitmap
		// width, for example 1000 / 2 + 100 - 400 / 2 = 400.
		ObjectAnimator animatorX = ObjectAnimator.ofFloat(imageView, "translationX", getWidth() / 2 + location[0]- bitmap.getWidth()/2);
		ObjectAnimator animatorY = ObjectAnimator.ofFloat(imageView, "translationY", getHeight() / 2 + location[1] - bitmap.getHeight()/2);
		ObjectAnimator animatorAlpha = ObjectAnimator.ofFloat(imageView, "alpha", 1f, 0.2f);
		ObjectAnimator animatorScaleX = ObjectAnimator.ofFloat(imageView, "scaleX", 1f, 0.5f);
		ObjectAnimator animatorScaleY = ObjectAnimator.ofFloat(imageView, "scaleY", 1f, 0.5f);
		animationSetImage.playTogether(animatorX, animatorY, animatorAlpha, animatorScaleX, animatorScaleY);
		animationSetImage.setDuration(1000);
		animationSetImage.start();
		// The listener is added just after start, which still works because the end callback fires
		// later on the main thread.
		animationSetImage.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				imageView.setVisibility(GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
	}

	/**
	 * Shows the text at the last touch point, then moves it to translationX 0 and translationY
	 * downY while fading it; the scale stays at 1.
	 */
	private void setTextAnimation(final String text) {
		getLocationOnScreen(location = new int[2]);
		textView.setX(downX + location[0]);
		textView.setY(downY + location[1]);
		textView.setVisibility(VISIBLE);
		textView.setText(text);
		animationSetText = new AnimatorSet();
		ObjectAnimator animatorX1 = ObjectAnimator.ofFloat(textView, "translationX", 0);
		ObjectAnimator animatorY1 = ObjectAnimator.ofFloat(textView, "translationY", downY);
		ObjectAnimator animatorAlpha1 = ObjectAnimator.ofFloat(textView, "alpha", 1f, 0.2f);
		ObjectAnimator animatorScaleX1 = ObjectAnimator.ofFloat(textView, "scaleX", 1f, 1f);
		ObjectAnimator animatorScaleY1 = ObjectAnimator.ofFloat(textView, "scaleY", 1f, 1f);
		animationSetText.playTogether(animatorX1, animatorY1, animatorAlpha1, animatorScaleX1, animatorScaleY1);
		animationSetText.setDuration(1000);
		animationSetText.start();
		animationSetText.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				textView.setVisibility(GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
	}


	/**
	 * The name uses hour 1 to 24 and unpadded seconds, so saves within the same second share a
	 * path and the later file overwrites the earlier one; any IO failure returns null.
	 */
	public String saveBitmap(Bitmap bitmap){

		long time = System.currentTimeMillis();
		Date dateTaken = new Date(time);
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd-k-mm-s");
		String filename = formatter.format(dateTaken);
		final String screenshootPath = fileInnerPath+"/"+BaseActivity.PICTURE_DIR
				+"screenshot/"+ filename + ".jpg";
		File file = new File(screenshootPath);
		try {
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
			return screenshootPath;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return  null;
	}

	public String getLastUrl() {
		return lastUrl;
	}

	/**
	 * The steps run in this order: detach, stop loading, disable scripts, clear history, read the
	 * URL before about:blank replaces it, clear the cache, and call destroy last because the
	 * WebView cannot be used after it.
	 */
	private void releaseWebView(Object token){
		webParentLayout.setVisibility(View.GONE);
		if(webParentLayout.getParent() != null){
			((ViewGroup)webParentLayout.getParent()).removeView(webParentLayout);
		}
		stopLoading();
		getSettings().setJavaScriptEnabled(false);
		clearHistory();
		lastUrl = this.getUrl();
		clearCache(true);
		loadUrl("about:blank");
		destroy();
	}

	/**
	 * A null path, which is what saveBitmap returns on failure, produces the failure toast instead
	 * of a background insert.
	 */
	public void insertImageToNote(final String imagePath){
		if(imagePath != null){
			Utils.runInNewThread(token -> insertImageFile(imagePath,token));
		}else {
			Toast.makeText(mContext,R.string.get_image_path_failed,Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs on a worker thread; a missing file leaves result false, and the outcome is sent to the
	 * main thread so the failure toast is shown there.
	 */
	private void insertImageFile(String path, Object token) throws Exception {
		boolean result = false;
		File file = new File(path);
		if(file.exists()){
			result = mPanelManager.insertImage(path,true,true);
			mPanelManager.setOperating(false);
		}
		boolean finalResult = result;
		// report the result on the main thread
		Observable.just(result).observeOn(AndroidSchedulers.mainThread()).subscribe(val -> showInsertFailure(finalResult));
	}

	private void showInsertFailure(Boolean val) throws Exception {
		if (!val) {
			Toast.makeText(mContext, R.string.get_image_path_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The name JSInterface must match the object that the script built in getSelectedData calls.
	 */
	public void linkJSInterface(){
		this.addJavascriptInterface(new SelectionBridge(), "JSInterface");
	}

	/**
	 * The callback runs on the WebView's bridge thread, and only a call that carries the current
	 * token is accepted, once; calls with another token, or a repeat of a used one, are ignored.
	 */
	private class SelectionBridge {
		@JavascriptInterface
		public void callback(String contents, String title) {
			String expectedTitle;
			synchronized (selectionLock) {
				if (pendingSelectionToken == null || !pendingSelectionToken.equals(title)) {
					return;
				}
				expectedTitle = pendingSelectionTitle;
				pendingSelectionToken = null;
				pendingSelectionTitle = null;
			}
			if(mActionSelectListener!=null){
				// The listener receives the stored menu title rather than the value passed by the
				// script.
				mActionSelectListener.onClick(expectedTitle,contents);
			}
		}
	}

	public void setActionSelectListener(ActionSelectListener listener) {
		this.mActionSelectListener = listener;
	}

	/**
	 * The script reads the page selection and calls back with a one-time token that stands for
	 * the menu title, which decides between insert and search. An empty selection is dropped in
	 * the listener.
	 */
	private void getSelectedData(String title) {
		// A new token for each request replaces any earlier pending one, so a late callback from
		// an older request is dropped.
		String token = UUID.randomUUID().toString();
		synchronized (selectionLock) {
			pendingSelectionToken = token;
			pendingSelectionTitle = title;
		}
		// The token is embedded as a string literal; the script tries three selection APIs in turn
		// and leaves txt undefined if none exists.
		String method = "(function getSelectedText() {var txt;var title = " + "\"" + token + "\"" + ";" +
				"if (window.getSelection) " +
				"{txt = window.getSelection().toString();} " +
				"else if (window.document.getSelection) " +
				"{txt = window.document.getSelection().toString();} " +
				"else if (window.document.selection) " +
				"{txt = window.document.selection.createRange().text;}" +
				"JSInterface.callback(txt,title);})()";
		// evaluateJavascript exists from KitKat onward; older versions run the same script by
		// loading it as a javascript URL.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			String javascript = "javascript:" + method;
			this.evaluateJavascript(javascript, null);
		} else {
			String javascript = "javascript:" + method;
			this.loadUrl(javascript);
		}
	}

	/**
	 * Registers the bridge and the listener that SelectionBridge calls; non-empty content is
	 * handled on the UI thread.
	 */
	private void setTextOnLongClickListener(){
		linkJSInterface();
		setActionSelectListener(new ActionSelectListener() {
			@Override
			public void onClick(String title, String content) {
				if (content != null && !content.equals("")){
					Utils.runInUIThread(token -> handleSelectedAction(title, content, token));
				}
			}

			// An insert title animates the text and inserts it at y = downY with the overlay text
			// size; a search title loads a search page with the content URI-encoded, so "a b"
			// becomes "a%20b".
			private void handleSelectedAction(String title, String content, Object token) throws Exception {
				if (title.contains(getResources().getString(R.string.insert))) {
					//insert content;
					setTextAnimation(content);
					mPanelManager.insertText(content, getResources().getDimension(R.dimen.more_text_size),
							0, downY, false, true);
					mPanelManager.setOperating(false);
				} else if (title.contains(getResources().getString(R.string.search))) {
					//search
					loadUrl("https://www.baidu.com/s?wd=" + Uri.encode(content));
				}
			}
		});
	}

	/**
	 * Shows a small dialog centred horizontally on the touch point and placed one dialog height
	 * above it, for example x = 300 + 0 - 400 / 2 = 100; TOP | LEFT gravity makes lp.x and lp.y
	 * offsets from the screen's top-left corner.
	 */
	public void getUrlBitmap(String url){
		InsertDialog insertDialog = new InsertDialog(mContext);
		insertDialog.show();
		Window dialogWindow = insertDialog.getWindow();
		insertDialog.getWindow().setLayout((int) getResources().getDimension(R.dimen.register_dialog_height),
				(int) getResources().getDimension(R.dimen.right_menu_icon_size));
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		getLocationOnScreen(location = new int[2]);
		lp.x = (int) (downX + location[0] - getResources().getDimension(R.dimen.register_dialog_height)/2);
		lp.y = (int) (downY + location[1] - getResources().getDimension(R.dimen.right_menu_icon_size));
		dialogWindow.setAttributes(lp);
		dialogWindow.setGravity(Gravity.TOP | Gravity.LEFT);

		insertDialog.setOnClickListener((View view) -> {
			insertDialog.dismiss();
			// The download and decode run on a worker thread; a null decode result inserts
			// nothing, and any exception only dismisses the dialog and prints the trace.
			Utils.runInNewThread(token -> {
				try {
					URL url1 = new URL(url);
					URLConnection urlConnection = url1.openConnection();
					int contentLength = ((HttpURLConnection) urlConnection).getContentLength();
					urlConnection.connect();
					InputStream inputStream = urlConnection.getInputStream();
					BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
					Bitmap bitmap = BitmapFactory.decodeStream(bufferedInputStream);
					bufferedInputStream.close();
					inputStream.close();
					if (bitmap != null) {
						insertImageToNote(this.saveBitmap(bitmap));
						Utils.runInUIThread(token1 -> positionAndAnimateImage(bitmap,token1));
					}
				} catch (Exception e) {
					insertDialog.dismiss();
					e.printStackTrace();
				}
			});
		});
	}

	/**
	 * Uses the touch point and the screen offset stored by getUrlBitmap, so the image flies from
	 * where the user long-pressed.
	 */
	private void positionAndAnimateImage(Bitmap bitmap,Object token) throws Exception {
		imageView.setX(downX + location[0]);
		imageView.setY(downY + location[1]);
		setImageAnimation(bitmap);
	}
}
