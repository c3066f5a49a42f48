/*
 * Sends page-count and note events to the Umeng analytics SDK through MobclickAgent, taking the
 * Android context and current page count from the PanelManager given at construction. The static
 * init only switches Umeng to automatic page collection. The other report methods each send one
 * named event, either bare or with the page count attached.
 */
package com.obtenor.paint.bitmapcache;

import android.app.Activity;

import com.obtenor.paint.PanelManager;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class PageEventReporter {

    private PanelManager panelManager;

    public PageEventReporter(PanelManager panelManager){
        this.panelManager = panelManager;
    }

    /** The board's activity is counted as a page by Umeng itself. */
    public static void init(Activity activity) {
        // In AUTO mode the SDK tracks activity pages itself, so no per-page start or end calls are
        // made here.
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }

    public void reportAddPage() {
        Map<String, String> map = new HashMap<>();
        // The count is read when the method is called, so whether it includes the page just added
        // or removed depends on whether the caller reports before or after changing the pages.
        map.put("page", panelManager.pageCount() + "");
        MobclickAgent.onEventObject(panelManager.getContext(), "add_page", map);
    }

    public void reportDeletePage() {
        Map<String, String> map = new HashMap<>();
        map.put("page", panelManager.pageCount() + "");
        MobclickAgent.onEventObject(panelManager.getContext(), "delete_page", map);
    }

    public void reportInsertImage() {
        MobclickAgent.onEvent(panelManager.getContext(), "insert_image");
    }

    public void reportOpenNote() {
        MobclickAgent.onEvent(panelManager.getContext(), "open_note");
    }

    public void reportNothing() {

    }
}
