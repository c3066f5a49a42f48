/*
 * Holds one page's layout and background settings, read with parse and written as JSON through
 * Utils.gsonToString. parse fills in defaults that JSON may lack, and clone copies through JSON
 * and gives the copy a new id.
 */
package com.obtenor.paint.gson;

import com.obtenor.paint.utils.Utils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class PageInfo {
	/**
	 * lockEdge holds these as bit flags, so locking both edges gives 0x3.
	 */
	public static final int LOCK_LEFT = 0x00000001;
	public static final int LOCK_TOP = 0x00000002;

	
	/**
	 * 当前页的宽度
	 */
	public float width;

	/**
	 * 当前页的高度
	 */
	public float height;

	/**
	 * 当前页的类型
	 */
	public NoteInfo.PageType type;

	/*
	 * 当前页背景色
	 */
	public int backgroundColor;

	/*
	 * 当前网格色
	 */
	public int backgroundGridColor;

	/** 网格行列之间的间隔 */
	public int backgroundGridInterval;

	/** 网格格式(有无, 样式) */
	public int backgroundMode;

	/** 背景辅助线 */
	@SerializedName("backgroundAssist")
	public BackgroundAssist backgroundAssist;

	/* 横竖屏 */
	@SerializedName("orientation")
	public NoteInfo.PageOrientation orientation;

	/** note 版本 */
	public int noteVersion;

	/** 锁定的边 (LOCK_LEFT / LOCK_TOP) */
	public int lockEdge;

	/** 默认为false */
	public boolean limited;

	public String name;
	public String id;

	public String customBackgroundId;

	/** 是否是文档导入的原始页, 默认true **/
	public boolean origin;

	/** 替换后记录内容对应的docIndex **/
	public Integer docIndex;

	public boolean backgroundGridMovable;
	
	/** 是否是收藏页, 默认false **/
	public boolean bookmark;

	public long usn;
	public long date;
	
	public static String generalId() {
		return Utils.getUUID32();
	}

	public PageInfo() {
		super();
		// A width and height of -1 are the starting values before real sizes are set.
		this.width = -1;
		this.height = -1;
		this.type = NoteInfo.PageType.paper;
		this.name = "";
		this.customBackgroundId = "";
		this.backgroundAssist = BackgroundAssist.nothing;
		this.orientation = NoteInfo.PageOrientation.portrait;
		this.lockEdge = 0;
		this.limited = false;
		this.id = PageInfo.generalId();
		this.origin = true;
		this.docIndex = null;
		this.backgroundGridMovable = true;
		this.bookmark = false;
	}

	public static PageInfo parse(String data) {
		PageInfo page = new Gson().fromJson(data, PageInfo.class);
		// Gson returns null for empty input, which is passed on to the caller.
		if (page == null) 
			return null;
		// Older JSON without these keys, or with them empty, still gets a background assist and a
		// unique id.
		if (page.backgroundAssist == null) {
			page.backgroundAssist = BackgroundAssist.nothing;
		}
		if (page.id == null || page.id.isEmpty()) {
			page.id = PageInfo.generalId();
		}
		return page;
	}

	public boolean isLockedLeftTop() {
		// True only when both bits are set, so LOCK_LEFT alone returns false.
		return this.lockEdge == (LOCK_LEFT | LOCK_TOP);
	}

	public void setLockedLeftTop(boolean lock) {
		if (lock) {
			lockEdge = LOCK_LEFT | LOCK_TOP;
		} else {
			lockEdge = 0;
		}
	}

	@Override
	public String toString() {
		return Utils.gsonToString(this);
	}

	@Override
	public PageInfo clone() {
		// The JSON round trip makes an independent deep copy. The new id keeps the copy from
		// clashing with the source page.
		String ajson = Utils.gsonToString(this);
		PageInfo page = new Gson().fromJson(ajson, PageInfo.class);
		page.id = PageInfo.generalId();
		return page;
	}
}
