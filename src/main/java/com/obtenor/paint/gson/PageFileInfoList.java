/*
 * Wraps a list of page-file entries so Gson can read and write it as one object.
 */
package com.obtenor.paint.gson;

import java.util.ArrayList;
import java.util.List;

public class PageFileInfoList {
	public List<PageFileInfo> infos;

	public PageFileInfoList() {
		infos = new ArrayList<PageFileInfo>();
	}

	public void addPageFileInfo(PageFileInfo info) {
		this.infos.add(info);
	}
}
