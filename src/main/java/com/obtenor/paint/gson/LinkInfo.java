/*
 * Four public fields: noteId, pageId and content start empty, materialId zero.
 */
package com.obtenor.paint.gson;

public class LinkInfo {
    public String noteId = "";
    public String pageId = "";
    public int materialId = 0;
    public String content = "";
}
