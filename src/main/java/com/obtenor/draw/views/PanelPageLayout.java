/*
 * Frame layout holding a PanelGlView child with id panel. Every constructor and public method
 * calls init, which searches only while the panel field is still null, so the first successful
 * lookup is kept and later calls skip the search.
 */
package com.obtenor.draw.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.obtenor.draw.R;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.views.PanelGlView;

public class PanelPageLayout extends FrameLayout {
    public PanelManager manager = null;
    public PanelGlView panel = null;
    private Bitmap bitmap = null;
    public int index = 0;

    public PanelPageLayout(Context context) {
        super(context);
        init();
    }

    private void init() {
        if(panel == null) {
            panel = findViewById(R.id.panel);
        }
    }

    public PanelPageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PanelPageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PanelPageLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public static void removeBitmap(){
    }

    public void loadPanel() {
        init();
    }

    public void showImage(){
        init();
        loadPanel();
    }

    public void showPanel(){
        init();
        // The panel field must be non-null here, so a child with id panel must already be inside
        // this layout when showPanel is called.
        panel.setChanged(true);
    }
}
