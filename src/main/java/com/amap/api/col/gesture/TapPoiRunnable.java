/*
 * Runnable that looks up a Poi at the tapped position and, only when a tap listener exists and a
 * Poi is found, sends it to the controller's handler; every other case goes to the controller's
 * ordinary tap handling.
 */
package com.amap.api.col.gesture;

import android.os.Message;
import android.view.MotionEvent;

import com.amap.api.maps.model.Poi;

/**
 * 处理Poi Runnable
 *
 */
final class TapPoiRunnable implements Runnable {

    final MapGestureController controller;
    final MotionEvent event;


    TapPoiRunnable(MapGestureController controller, MotionEvent event) {
        super();
        this.controller = controller;
        this.event = event;
    }

    @Override
    public final void run() {
        try {
            Message mes = Message.obtain();
            // X and Y are cast to int, which truncates fractional touch coordinates before the
            // lookup.
            Poi poi = MapGestureController.findPoiAt(controller, (int) event.getX(), (int) event.getY());
            if (controller.tapListener != null) {
                if (poi != null) {
                    // message carrying the tapped poi
                    mes.what = 20;
                    mes.obj = poi;
                    controller.handler.sendMessage(mes);
                } else {
                    MapGestureController.handleTapEvent(controller, event);
                }
            } else {
                MapGestureController.handleTapEvent(controller, event);
            }
        } catch (Throwable ex) {
            // Errors anywhere in the lookup or dispatch are printed and swallowed rather than
            // thrown.
            ex.printStackTrace();
        }

    }

}
