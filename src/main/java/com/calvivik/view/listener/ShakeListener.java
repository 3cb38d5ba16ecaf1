/*
 * Detects a quick swing on the sensor's x axis and calls AppClose.changebg(). The swing is a
 * reading below -8 followed by one above 8, both within about 150 ms of the current event, with at
 * most one trigger per second.
 */
package com.calvivik.view.listener;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.calvivik.view.util.AppClose;

public class ShakeListener implements SensorEventListener {
	
	static final float SHAKE_THRESHOLD = 1200;  
	  /**
	   * Time of the last trigger; it is static, so every instance shares the one-second cooldown.
	   */
	  private static long TIMESTAMP = 0;  
	  
	long lastShakeTime = 0;   
	  
	  float x, y, z;    
	float last_x=0.0f, last_y=0.0f, last_z=0.0f;   
	  
	long lastUpdate;  
	int count = 0;  
	  
	int THRESHOLD = 8; 
	/**
	 * SensorEvent timestamps are in nanoseconds, so INTERVAL is 150 ms and NOACTION * 1000 is 1 s.
	 */
	int INTERVAL = 150000000;
	float NOACTION = 1000000f;
	
	
	private Point leftPoint = new  Point();
   private Point rightPoint = new Point();
	

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		float curX = event.values[0];
		long timeStamp = event.timestamp;
		// The check runs before the current reading is stored, so it fires one event late.
		// Example: x=-9 at 0 ms, x=+9 at 100 ms, next event at 110 ms: right is older than left,
		// neither has been cleared, and more than 1 s has passed since the last trigger.
		if ((curX > THRESHOLD || curX < THRESHOLD) && (leftPoint.getX() > THRESHOLD && rightPoint.getX() < -THRESHOLD && rightPoint.getTimeStamp() < leftPoint.getTimeStamp() && event.timestamp - TIMESTAMP > NOACTION * 1000)){
		AppClose.changebg();
		 TIMESTAMP = event.timestamp;
		}
		if(curX > THRESHOLD){
			leftPoint.setX(curX);
			leftPoint.setTimeStamp(timeStamp);
		}else if(curX < - THRESHOLD){
			rightPoint.setX(curX);
			rightPoint.setTimeStamp(timeStamp);
		}
		//leftPoint 的 x 为正值，可能为缓慢向左滑动
		if(leftPoint.getX() > THRESHOLD){
			// A stored point older than 150 ms is reset to x 0, so it can no longer satisfy the
			// trigger.
			if(event.timestamp - leftPoint.getTimeStamp() > INTERVAL){
				leftPoint.setTimeStamp(event.timestamp);
				leftPoint.setX(0);
			}
		}
		//rightPoint 的 x 为负值，可能为向右缓慢滑动
		if(rightPoint.getX() < -THRESHOLD){
			if(event.timestamp - rightPoint.getTimeStamp() > INTERVAL){
				rightPoint.setTimeStamp(event.timestamp);
				rightPoint.setX(0);
			}
		}
	}

}
