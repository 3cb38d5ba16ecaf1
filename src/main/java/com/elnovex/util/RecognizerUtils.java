/*
 * Picks the first sentence candidate in a recognition Result whose width, measured with the given
 * Paint, is positive, or null when none is.
 */
package com.elnovex.util;

import android.graphics.Paint;

import com.elnovex.recognizer.latest.Result;

public final class RecognizerUtils {

	/**
	 * 获取最好的单词. 
	 * 
	 * @param result
	 * @return
	 */
	public static String getBestCandidate(Result result, Paint paint) {
		String[] sentences = result.getSentenceCandidates();
		for (String sentence : sentences) {
			if (paint.measureText(sentence) > 0) {
				return sentence;
			}
		}
		return null;
	}
	
	private RecognizerUtils() {
		
	}
}
