/*
 * One public long usn, zero until assigned; nothing else lives here.
 */
package com.obtenor.paint.gson;

public class NoteDataInfo {
    /**
     * 笔记数据版本
     */
    public long usn = 0;
}
