/*
 * Exposes a bound Android service that hands clients a direct reference to itself through a local
 * Binder, and defines the intent extra keys and capture-type codes (part, full, stick) used with
 * it. Its only other behaviour is hiding the capture view when one is set.
 */
package com.obtenor.draw.capture;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

public class CaptureService extends Service {

    public static final String CAPTURE_TYPE = "capture_type";
    public static final int CAPTURE_TYPE_PART = 0;
    public static final int CAPTURE_TYPE_FULL = 1;
    public static final int CAPTURE_TYPE_STICK = 2;
    public static final String RECT = "rect";


    private WindowManager windowManager;
    private View viewCapture;

    @Override
    public IBinder onBind(Intent intent) {
        return new FloatingBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Binder for in-process clients, who call getService to reach the running instance.
     */
    public class FloatingBinder extends Binder {
        public CaptureService getService() {
            return CaptureService.this;
        }
    }

    /**
     * Does nothing when viewCapture is null; otherwise uses GONE, so the view also gives up its
     * layout space.
     */
    public void setInvisible() {
        if (viewCapture != null) {
            viewCapture.setVisibility(View.GONE);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // NOT_STICKY means the system will not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

}
