/*
 * Turns the first touch on an idle board into the working status of the board's mode, and paints
 * faint dots under the pointers of a finger motion the panel has taken up. Both methods only read
 * the panel and its held event and change nothing once the status has left idle, so the first down
 * that finds the board idle decides the status for that gesture.
 */
package com.obtenor.paint;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.obtenor.paint.utils.Utils;

/**
 * Touch feedback of a panel: the status a touch starts in, and the marks of resting fingers.
 */
class PanelHelper {

    /**
     * While the board is idle (status 5), a touch going down takes the status of the board's
     * mode: the pen (0), erasing by size (2) or materials (7), selection (6) or shapes (10). Moving
     * the board and typing text start from the idle status itself.
     */
    static void updateStatusForEvent(PanelManager pm, MotionEvent event) {
        // Any event that is not a down, or that comes once the status has left idle, returns here,
        // so later fingers going down cannot switch the status chosen by the first.
        if (pm.getStatus() != PanelManager.STATUS_NC || !PanelManager.isDownEvent(event.getActionMasked())) {
            return;
        }
        switch (pm.getMode()) {
            case PanelManager.MODE_PAINT:
                // in stylus mode a finger does not draw: it moves and zooms the board
                if (!pm.isPenModeAndFingerTouch(event)) pm.setStatus(PanelManager.STATUS_PAINT);
                break;
            case PanelManager.MODE_ERASE_SIZE:
                pm.setStatus(PanelManager.STATUS_ERASE_SIZE);
                break;
            case PanelManager.MODE_ERASE_MATERIAL:
                pm.setStatus(PanelManager.STATUS_ERASE_MATERIAL);
                break;
            case PanelManager.MODE_SELECTION:
                pm.setStatus(PanelManager.STATUS_SELECTION);
                break;
            case PanelManager.MODE_DRAW_SHAPE:
                pm.setStatus(PanelManager.STATUS_DRAW_SHAPE);
                break;
            default:
                break;
        }
    }

    /**
     * While fingers rest on the board (the finger motion it was given is still held), a faint dot
     * marks each of them.
     */
    static void drawFingerTouchIndicator(PanelManager pm, Canvas canvas) {
        PanelManager.FingerMotion motion = pm.gestureHelper;
        MotionEvent event = motion.event;
        if (!motion.handled || event == null) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(pm.getBackgroundGridColor());
        // setAlpha after setColor replaces the colour's own alpha, so the dot stays at 60 of 255
        // whatever alpha the grid colour had.
        paint.setAlpha(60);
        float radius = Utils.dpiTopixel(pm.getContext(), 12);
        // One dot per pointer of the held event, at that event's coordinates, so the marks show
        // where the fingers were when it was taken.
        for (int i = 0; i < event.getPointerCount(); i++) {
            canvas.drawCircle(event.getX(i), event.getY(i), radius, paint);
        }
    }
}
