/*
 * A quick-settings tile whose click broadcasts an Intent with a fixed action string; refresh does
 * nothing and listening defers to the superclass.
 */
package com.obtenor.draw.service;

import android.content.Intent;
import android.service.quicksettings.TileService;

public class CaptureService extends TileService {
    public void refresh() {
    }

    @Override
    public void onClick() {
        Intent intent = new Intent("com.britefen.note_capture");
        sendBroadcast(intent);
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
    }
}
