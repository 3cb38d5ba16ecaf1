package com.calvivik.view.listener;

/**
 * One sensor sample: the x reading and the event time it came from.
 */
class Point {
    private float timestamp;
    private float x;

    public float getTimeStamp() {
        return timestamp;
    }

    public float getX() {
        return x;
    }

    public void setTimeStamp(float timestamp) {
        this.timestamp = timestamp;
    }

    public void setX(float x) {
        this.x = x;
    }
}
