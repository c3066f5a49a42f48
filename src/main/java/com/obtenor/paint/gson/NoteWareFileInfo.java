/*
 * Describes one file-list entry, either a directory or a file, that Gson serializes with the
 * defaults set in its constructor.
 */
package com.obtenor.paint.gson;

//文件列表信息（目录与文件信息）
public class NoteWareFileInfo {
	public String path;
	public Long date; // 创建日期
	public boolean isDirectory; // 是否是目录
	public String name; // 文件名
	public String id; // uuid 名
    public int version;
	
	public NoteWareFileInfo(){
        path = "";
        date = Long.valueOf(0);
        isDirectory = false;
        name = "";
        id = "";
        version = 0;
	}
}
