/*
 * Runnable that, when run, passes its stored controller to the static
 * MapGestureController.resetGesture; it keeps no other state.
 */
package com.amap.api.col.gesture;

/**
 * 复位Runnable
 *
 */
final class ResetRunnable implements Runnable {

    final MapGestureController controller;

    ResetRunnable(MapGestureController controller) {
        super();
        this.controller = controller;
    }

    @Override
    public final void run() {
        MapGestureController.resetGesture(controller);
    }
}
