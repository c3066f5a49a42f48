/*
 * WebView that shows a help page. On construction it enables JavaScript and DOM storage, allows
 * pinch zoom with the on-screen zoom buttons hidden, and loads one of two fixed pages depending on
 * whether Utils.isZh reports Chinese for the context. destroyWebView tears the view down when it
 * is no longer needed.
 */
package com.obtenor.draw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.obtenor.paint.utils.Utils;

public class SkillsWebView extends WebView {

    private Context mContext;

    private ViewGroup mRoot;

	private FrameLayout webLayout;
    private View webParentLayout;

    public SkillsWebView(Context context, ViewGroup root) {
        super(context);
        init(context, root);
    }

    /**
     * The XML-inflation constructor passes a null root, while the other constructors forward the
     * caller's root to init.
     */
    public SkillsWebView(Context context, AttributeSet attr) {
        super(context, attr);
        init(context, null);
    }

    public SkillsWebView(Context context, AttributeSet attr, ViewGroup root) {
        super(context, attr);
        init(context, root);
    }

    public SkillsWebView(Context context, AttributeSet attr, int defStyleAttr, ViewGroup root) {
        super(context, attr, defStyleAttr);
        init(context, root);
    }

    /**
     * History and cache are cleared and a blank page loaded before destroy(), since no WebView
     * method may be used after destroy.
     */
    public void destroyWebView() {
        this.clearHistory();
        this.clearCache(true);
        this.loadUrl("about:blank");
        this.destroy();
    }
    
    public void init(Context context, ViewGroup root) {    	
        this.mContext = context;

        WebSettings settings = this.getSettings();
        // 隐藏缩放控件
        settings.setDisplayZoomControls(false);
        // 设置允许JS本地存储
        settings.setDomStorageEnabled(true);
        // WebView允许执行Javascript脚本
        settings.setJavaScriptEnabled(true);
        // 设置允许缩放
        settings.setBuiltInZoomControls(true);
        
        // The page is picked once here from the context's language and is not reloaded if the
        // language changes later.
        if (Utils.isZh(context)) {
        	loadUrl("https://notes.example/skills.html");
        } else {
        	loadUrl("https://notes.example/skills_en.html");
        }
        
        LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }    
	
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
    }
}
