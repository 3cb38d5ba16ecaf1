/*
 * Mutable pair of an x reading and its event timestamp, used by ShakeListener to remember the
 * latest strong reading in each direction.
 */
package com.calvivik.view.listener;

class Point {
    private long timestamp;
    private float x;

    public long getTimeStamp() {
        return timestamp;
    }

    public float getX() {
        return x;
    }

    public void setTimeStamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setX(float x) {
        this.x = x;
    }
}
