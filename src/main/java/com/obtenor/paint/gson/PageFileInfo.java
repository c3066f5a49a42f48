/*
 * One page-file entry that pairs a file id with its usn, a custom page name and res.
 */
package com.obtenor.paint.gson;

//文件列表信息
public class PageFileInfo {
	public String id; // 文件名
	public long usn; // 文件版本记录
	public String customPage; // 专门用来存储自定义页面的名字。
	public String res;

	public PageFileInfo() {
        id = "";
        usn = 0L;
        customPage = "";
        res = "";
	}
}
