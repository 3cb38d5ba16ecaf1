/*
 * Java side of the native mp3lame library, which is loaded once when the class initialises.
 * Callers share one lazily created instance. The no-argument initEncoder passes the class
 * constants: one channel, 16000 Hz, bitrate 128, mode 1 and quality 2.
 */
package com.calvivik.view.util;

public class MP3Encoder {
	private static MP3Encoder	mp3Encoder = null;
	
	static 	{
		System.loadLibrary("mp3lame");
	}
	
	public static MP3Encoder getInstance(){
		if(mp3Encoder == null)
			mp3Encoder = new MP3Encoder();
		return mp3Encoder;
	}
	
	public static final int NUM_CHANNELS = 1;
	public static final int SAMPLE_RATE = 16000;
	public static final int BITRATE = 128;
	public static final int MODE = 1; 
	public static final int QUALITY = 2;
	
	public void initEncoder() {
		initEncoder(NUM_CHANNELS,
				SAMPLE_RATE,
				BITRATE,
				MODE,
				QUALITY);
	}
	
	public native void initEncoder(int numChannels, int sampleRate, int bitRate, int mode, int quality);
	public native int encodeFile(String sourcePath, String targetPath);
	public native void destroyEncoder();

}
