/*
 * Tells a drag of the floating button from a tap. ACTION_DOWN stores the window position and the
 * finger's raw point in the shared holders, ACTION_MOVE starts dragging once the finger leaves the
 * touch-slop circle and then moves the window by the total offset, and ACTION_UP saves the final
 * position or, for a tap, brings MainActivity forward. The layout params are changed in place.
 */
package support;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import de.elvetor.drivers_mate.DriveSessionService;
import de.elvetor.drivers_mate.MainActivity;

import ref.BooleanHolder;
import ref.FloatHolder;
import ref.IntHolder;

/**
 * Touch handling of the floating button: a drag past the touch slop moves the window and stores
 * where it ended; anything shorter is a tap, which brings MainActivity to the front.
 */
public final class OverlayTouchListener implements View.OnTouchListener {
    private final IntHolder startX;
    private final WindowManager.LayoutParams p;
    private final IntHolder startY;
    private final FloatHolder touchX;
    private final FloatHolder touchY;
    private final BooleanHolder dragged;
    private final int touchSlop;
    private final DriveSessionService service;
    private final View v;

    public OverlayTouchListener(IntHolder startX, WindowManager.LayoutParams p, IntHolder startY,
            FloatHolder touchX, FloatHolder touchY, BooleanHolder dragged, int touchSlop,
            DriveSessionService service, View v) {
        this.startX = startX;
        this.p = p;
        this.startY = startY;
        this.touchX = touchX;
        this.touchY = touchY;
        this.dragged = dragged;
        this.touchSlop = touchSlop;
        this.service = service;
        this.v = v;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX.value = p.x;
                startY.value = p.y;
                touchX.value = event.getRawX();
                touchY.value = event.getRawY();
                dragged.value = false;
                // Consuming the down event makes the view deliver the rest of the gesture.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - touchX.value;
                float dy = event.getRawY() - touchY.value;
                // Squared distances skip a square root; with slop 8 a move of exactly 8 px gives
                // 64, not over 64, so it is still a tap.
                if (!dragged.value && dx * dx + dy * dy > (float) touchSlop * touchSlop) {
                    dragged.value = true;
                }
                if (dragged.value) {
                    // Offsets run from the down point, so int truncation never adds up: 100.6 px
                    // right always gives startX + 100.
                    p.x = startX.value + (int) dx;
                    p.y = startY.value + (int) dy;
                    service.updateOverlayPosition(v, p);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragged.value) {
                    service.getSharedPreferences(DriveSessionService.PREFS, Context.MODE_PRIVATE)
                            .edit()
                            .putInt(DriveSessionService.KEY_X, p.x)
                            .putInt(DriveSessionService.KEY_Y, p.y)
                            .apply();
                } else {
                    // NEW_TASK is required when starting an activity from a service;
                    // REORDER_TO_FRONT and SINGLE_TOP reuse a running MainActivity.
                    service.startActivity(new Intent(service, MainActivity.class).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                }
                return true;
            default:
                // Other actions, such as ACTION_CANCEL, are not consumed and change nothing.
                return false;
        }
    }
}
