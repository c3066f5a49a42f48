/*
 * Android file picker screen driven by intent extras. onCreate reads the selection, mode and web
 * address extras, builds a list of a directory tab plus exactly one category tab, and attaches
 * only the default tab's fragment to layout_file_content. finish() then acts on the "file_path"
 * extra: open mode launches an ACTION_VIEW intent, and web mode broadcasts the path with the
 * stored ip and port. A media broadcast receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.obtenor.draw.file.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.filepicker.scan.FileUtils2;
import app.filepicker.tab.TabItem;

import com.obtenor.draw.R;
import com.obtenor.draw.file.fragment.FileFragment;
import com.obtenor.draw.file.fragment.MobilePictureFragment;
import com.obtenor.draw.file.fragment.PadDocFragment;
import com.obtenor.meetingpad.fileselector.fragment.DirectoryFragment;
import com.obtenor.meetingpad.fileselector.fragment.MusicFileFragment;
import com.obtenor.meetingpad.fileselector.fragment.NccFileFragment;
import com.obtenor.meetingpad.fileselector.fragment.VideoFileSelectorFragment;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Android 文件选择主界面
 * 目录，文件分类
 */
public class MobileFileSelectActivity extends AppCompatActivity  {
	public static final int REQUEST_CODE = 2222;
	
	public static final String FILE_NAME = "file_name";
	public static final String FILE_PATH = "file_path";
	public static final String SELECT_ITEMS = "select_items";
	public static final String SELECT_TYPE = "select_type";
	public static final String SELECT_DIR = "select_dir";
	public static final String SELECT_OPEN = "select_open";
	public static final String SELECT_WEB = "select_send_web";
	public static final String SELECT_DEFAULT_ITEM = "select_default_item";
	
	/**
	 * One bit per category: 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40; onCreate matches only exact
	 * single values, so a combination such as 0x09 falls to the default picture tab.
	 */
	public static final int SELECT_ITEM_PICTURE = 0x0001 << 0; // 图片
	public static final int SELECT_ITEM_MUSIC = 0x0001 << 1; // 音乐
	public static final int SELECT_ITEM_VIDEO = 0x0001 << 2; // 视频
	public static final int SELECT_ITEM_DOC = 0x0001 << 3; // 文档
	public static final int SELECT_ITEM_NCC = 0x0001 << 4; // 笔迹
	public static final int SELECT_ITEM_PDF = 0x0001 << 5; // pdf(只选择pdf)
	public static final int SELECT_ITEM_NZ = 0x0001 << 6; // nz
	/**
	 * 0xff covers all seven flags above, and onCreate handles it the same as any unmatched value.
	 */
	public static final int SELECT_ITEM_ALL = 0xff; // 全部
	
	public static final int SELECT_TYPE_ALL = 0; // 选择类型 - 全部文件
	public static final int SELECT_TYPE_PICTURE = 1; // 选择类型 - 图片
	public static final int SELECT_TYPE_MUSIC = 2; // 选择类型 - 音乐
	public static final int SELECT_TYPE_VIDEO = 3; // 选择类型 - 视频
	public static final int SELECT_TYPE_DOC = 4; // 选择类型 - 文档
	public static final int SELECT_TYPE_NCC = 5; // 选择类型 - 笔迹
	// 选择项和选择类型
	private int selectItems;
	private int selectType;
	/**
	 * These choose what finish() does; open mode is tested first, so if both extras are true only
	 * the ACTION_VIEW path runs.
	 */
	private boolean mActionView = false;
	private boolean mWebView = false;
	private String webIp = "";
	private int webPort = 0;
	private Fragment lastFragment;
	/**
	 * Static, so shared by all instances; onCreate overwrites each of these except STRING_NZ with
	 * a resource string.
	 */
	private static String STRING_CATEGORY = "目录";
	private static String STRING_DOC = "文档";
	private static String STRING_NZ = "NZ";
	private static String STRING_NCC = "笔迹";
	private static String STRING_MUSIC = "音乐";
	private static String STRING_VIDEO = "视频";
	private static String STRING_PICTURE = "图片";

	public int getSelectItems(){
		return selectItems;
	}
	
	public int getSelectType () {
		return selectType;
	}

	@Override
	public void finish() {
		if (mActionView){
			// The key matches FILE_PATH and is read from getIntent(); a null or empty value just
			// closes the screen.
			String filename = getIntent().getStringExtra("file_path");
			if (filename == null || filename.isEmpty()){
				super.finish();
				return;
			}
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

			// The suffix follows the last dot, e.g. "a.tar.gz" gives "gz"; a name with no dot
			// closes without launching.
			int index = filename.lastIndexOf(".");
			if (index < 0){
				super.finish();
				return;
			}
			String suffix = filename.substring(index+1);

	        Uri uri = Uri.parse("file://" + filename);
	        String mime = "";
	        if (filename.endsWith(".ncc")) {
				uri = Uri.parse(URLEncoder.encode("file://" + filename));
				mime = "note/ncc";
				intent.putExtra("encode", true);
	        } else {
		        mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix.toLowerCase());
	        }

            if (Build.VERSION.SDK_INT >= 24) {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
            }

	       intent.setDataAndType(uri, mime);
	       intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
	        try {
	        	// If no app can start, the exception is caught and execution still reaches
	        	// super.finish() below.
	        	startActivity(intent);
	        } catch (Exception e){
	        }
		} else if (mWebView){
			String filename = getIntent().getStringExtra("file_path");
			if (filename == null || filename.isEmpty()){
				super.finish();
				return;
			}
			// Web mode needs no suffix; it sends the path together with webIp and webPort as read
			// in onCreate.
			Intent intent = new Intent("obtenor.action.intent.WEB_SEND_FILE");
			Log.d("paint", "file: " + webIp +":" + webPort);
			intent.putExtra("path", filename);
			intent.putExtra("ip", webIp);
			intent.putExtra("port", webPort);
			sendBroadcast(intent);
		}
		super.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_activity_file_select);

		Resources res = getResources();
		STRING_CATEGORY = res.getString(R.string.category);
		STRING_PICTURE = res.getString(R.string.picture);
		STRING_MUSIC = res.getString(R.string.music);
		STRING_VIDEO = res.getString(R.string.video);
		STRING_DOC = res.getString(R.string.doc);
		STRING_NCC = res.getString(R.string.ncc);

		LayoutInflater inflater = LayoutInflater.from(this);
		Intent intent = getIntent();
		selectItems = intent.getIntExtra(SELECT_ITEMS, 0);
		
		// 目录
		DirectoryFragment directoryFragment = new DirectoryFragment();
		TabItem tabItemCategory = new TabItem(STRING_CATEGORY, directoryFragment,
				R.drawable.ic_file_category, 0,
				SELECT_ITEM_ALL);
		
		// 图片
		MobilePictureFragment picSelectorFragment = new MobilePictureFragment();
		TabItem tabItemPicture = new TabItem(STRING_PICTURE, picSelectorFragment, R.drawable.ic_file_note, SELECT_TYPE_PICTURE,
				SELECT_ITEM_PICTURE);
		
		// 音乐
		MusicFileFragment musicSelectorFragment = new MusicFileFragment();
		
		// 视频
		VideoFileSelectorFragment videoSelectorFragment = new VideoFileSelectorFragment();
		
		// 文档
		PadDocFragment docSelectorFragment = new PadDocFragment();
		XLog.dbg("sele = %x", selectItems);
		TabItem tabItemDoc = null;
		// Only an exact SELECT_ITEM_PDF value calls setType(6) and tags the document tab with the
		// PDF flag.
		if (selectItems == SELECT_ITEM_PDF) {
			docSelectorFragment.setType(6);
			tabItemDoc = new TabItem(STRING_DOC, docSelectorFragment, R.drawable.ic_file_note, SELECT_TYPE_DOC, SELECT_ITEM_PDF);
		} else {
			tabItemDoc = new TabItem(STRING_DOC, docSelectorFragment, R.drawable.ic_file_note, SELECT_TYPE_DOC, SELECT_ITEM_DOC);
		}
		
		NccFileFragment nccSelectorFragment = new NccFileFragment();

		// 只显示目录和带有已知后缀的文件
		FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                File f = new File(dir, filename);
                boolean s = false;
                for (String suffix : FileUtils2.SUFFIXES) {
                    if (f.isDirectory() || filename.toLowerCase().endsWith("." + suffix.toLowerCase())) {
                        s = true;
                        break;
                    }
                }
                return s;
            }
        };
		FileFragment nzFileFragment = new FileFragment().setFilenameFilter(filenameFilter);
		TabItem tabItemNcc = new TabItem(STRING_NZ, nzFileFragment, R.drawable.ic_file_note, 6, SELECT_ITEM_NZ);
		
		String dir = getIntent().getStringExtra(SELECT_DIR);
		Log.d("paint", "dir = " + dir);

		// A null or empty SELECT_DIR leaves the directory fragment unchanged.
		if(!(dir == null || dir.isEmpty())) {
			directoryFragment.setDir(dir);
		}
		
		List<TabItem> items = new ArrayList<TabItem>();
		items.add(tabItemCategory);
		
		selectType = intent.getIntExtra(SELECT_TYPE, SELECT_TYPE_ALL);
		mActionView = intent.getBooleanExtra(SELECT_OPEN, false);
		mWebView = intent.getBooleanExtra(SELECT_WEB, false);
		// getStringExtra returns null when "ip" is absent, which replaces the "" initializer; the
		// port falls back to 0.
		webIp = intent.getStringExtra("ip");
		webPort = intent.getIntExtra("port", 0);

		int defaultItem = intent.getIntExtra(SELECT_DEFAULT_ITEM, 0);
		Log.d("paint", String.format("select: type=%d, items=%x", selectType, selectItems));
		// Each case overrides the SELECT_DEFAULT_ITEM extra; e.g. selectItems 0x08 gives
		// [directory, document] with defaultItem 0x08, and 0 gives [directory, picture].
		switch (selectItems) {
		case SELECT_ITEM_DOC:
			items.add(tabItemDoc);
			defaultItem = SELECT_ITEM_DOC;
			break;
		case SELECT_ITEM_PDF:
			items.add(tabItemDoc);
			defaultItem = SELECT_ITEM_PDF;
			break;
		case SELECT_ITEM_NZ:
			items.add(tabItemNcc);
			defaultItem = SELECT_ITEM_NZ;
			break;
		case SELECT_ITEM_ALL:
		default:
			items.add(tabItemPicture);
			defaultItem = SELECT_ITEM_PICTURE;
			break;
		}

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < items.size(); i++) {
			// Only a tab whose getOrder() equals defaultItem, or the first tab when defaultItem is
			// 0, has its fragment added, or shown if it is already added.
			if (items.get(i).getOrder() == defaultItem || (i == 0 && defaultItem == 0)) {
				if (!items.get(i).getFragment().isAdded()) {
					transaction.add(R.id.layout_file_content, items.get(i).getFragment());
				} else {
					transaction.show(items.get(i).getFragment());
				}
			}
		}
		transaction.commit();
		Log.d("paint", String.format("after select: type=%d, items=%x, default=%x", selectType, selectItems,defaultItem));
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// Media mount and scanner broadcasts carry the volume as a file: URI, so without this
		// scheme the filter would match none of them.
		intentFilter.addDataScheme("file");
		registerReceiver(usbDiskReceiver,  intentFilter);
	}
	
	@Override
	protected void onDestroy () {
		super.onDestroy();
		unregisterReceiver(usbDiskReceiver);
	}

	private BroadcastReceiver usbDiskReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionString = intent.getAction();
			switch (actionString) {
				case Intent.ACTION_MEDIA_MOUNTED: //U盘插入
					break;
				case Intent.ACTION_MEDIA_REMOVED: //U盘拔出
					break;
				case Intent.ACTION_MEDIA_SCANNER_FINISHED: //分区扫描完成
					break;
			}
		}
	};
}
