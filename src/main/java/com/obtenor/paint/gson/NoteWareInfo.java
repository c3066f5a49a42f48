/*
 * Holds the user's file-list state: the entry list, an update time, a sync counter and an id.
 */
package com.obtenor.paint.gson;

import com.obtenor.paint.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class NoteWareInfo {
	public String userName;
	public long lastUpdateDate;
	private String uuid;
	public List< NoteWareFileInfo > files; // 整体文件列表(目录)
    public int syncCount; // 上传、下载或者删除的次数

    public NoteWareInfo(){
        userName = "";
        lastUpdateDate = 0;
        // Gson runs this constructor first, so the id remains if the JSON has no uuid key.
        uuid = Utils.getUUID32();
        syncCount = 0;
        files = new ArrayList< NoteWareFileInfo >();
    }

    public String getUuid() {
        // An empty stored id is replaced by a freshly generated one on first read, and that value
        // is then kept.
        if(uuid.equals("")){
            uuid = Utils.getUUID32();
        }
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
