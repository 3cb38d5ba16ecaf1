/*
 * Holds handwriting data shared across screens in one lazily created instance. It keeps per-page
 * bitmap lists for the multi-page mode, per-page DrawPath lists for the single-page mode, and the
 * pen colour and width. iswritingflag picks which map isEmpty inspects, and removeAll empties both
 * maps and resets the flag. Only page keys 0, 1 and 2 are ever checked or cleared.
 */
package com.calvivik.view.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.calvivik.view.widget.GriffitiView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HandSighManager {
	public static HandSighManager instance;
	/**
	 * 多页签用到了
	 */
	public Map<Integer,List<Bitmap>> mangPageDatas=new LinkedHashMap<Integer, List<Bitmap>>();
	/**
	 * 单页签用的了
	 */
	public Map<Integer,List<GriffitiView.DrawPath>> GriffitiDatas =new LinkedHashMap<Integer, List<GriffitiView.DrawPath>>();
	/**
	 * 画笔颜色
	 */
	private int color=Color.rgb(255, 0, 0);
	/**
	 * 画笔线宽
	 */
	private int lines;
	
	/**
	 * True selects the single-page DrawPath data and false the multi-page bitmaps; it starts false
	 * and removeAll sets it back to false.
	 */
	private  boolean iswritingflag=false;
	
	private HandSighManager() {}
	
	public static  HandSighManager getInstance() {
		if(instance==null) {
			instance=new HandSighManager();
		}
		return instance;
	}
	/**
	 * 查看map中是否有圖片
	 */
	public boolean isEmpty() {
		// Entries under keys other than 0 to 2 are ignored, so a map holding only key 3 still
		// counts as empty.
		if(iswritingflag) {//單頁籤
			if(GriffitiDatas==null||GriffitiDatas.isEmpty()) {
				return true;
			}
			for(int i=0;i<3;i++) {
				List<GriffitiView.DrawPath> drawPaths=GriffitiDatas.get(i);
				if(drawPaths!=null&&!drawPaths.isEmpty()) {
					return false;
				}
			}
			return true;
		}else {
			if(mangPageDatas==null||mangPageDatas.isEmpty()) {
				return true;
			}
			for(int i=0;i<3;i++) {
				List<Bitmap> bitmaps=mangPageDatas.get(i);
				if(bitmaps!=null&&!bitmaps.isEmpty()) {
					return false;
				}
			}
			return true;
		}
	
	}
	/**
	 * 回收多页签位图
	 */
	public void removeAllMoreBitmap() {
	// Recycles the bitmaps and empties the lists, but keeps the map and its keys. The
	// recycled bitmaps must not be drawn again.
	if(mangPageDatas==null||mangPageDatas.isEmpty()) {
		return ;
	}
	for(int i=0;i<3;i++) {
			List<Bitmap> bitmaps=mangPageDatas.get(i);
			if(bitmaps==null) {
				continue;
			}
		for(Bitmap bitmap:bitmaps) {
			if(bitmap!=null) {
				bitmap.recycle();	
			}
		}	
		bitmaps.clear();
	}
	
	}
	public void removAllSingleHistory() {
	if(GriffitiDatas==null||GriffitiDatas.isEmpty()) {
		return ;
	}	
	for(int i=0;i<3;i++) {
		List<GriffitiView.DrawPath> drawPaths=GriffitiDatas.get(i);
		if(drawPaths==null||drawPaths.isEmpty()) {
			continue;
		}
		for(GriffitiView.DrawPath path: drawPaths) {
			
		}
		// Empties the lists under keys 0 to 2 but keeps the map and its keys.
		drawPaths.clear();
	}
	}
	public void removeAll() {
		removeAllMoreBitmap();
		removAllSingleHistory();
		iswritingflag=false;
	}
	
	public boolean isIswritingflag() {
		return iswritingflag;
	}
	public void setIswritingflag(boolean iswritingflag) {
		this.iswritingflag = iswritingflag;
	}
	public int getLines() {
		return lines;
	}
	public void setLines(int lines) {
		this.lines = lines;
	}
	public int getColor() {
		return color;
	}
	public void setColor(int color) {
		this.color = color;
	}
	public Map<Integer, List<GriffitiView.DrawPath>> getGriffitiDatas() {
		// Returns the live shared map, so a caller's changes affect every screen that uses this
		// instance.
		return GriffitiDatas;
	}
	/**
	 * 传入 null 时保留原有数据
	 */
	public void setGriffitiDatas(Map<Integer, List<GriffitiView.DrawPath>> griffitiDatas) {
		if(griffitiDatas!=null) {
			GriffitiDatas = griffitiDatas;
		}
	}
	public Map<Integer, List<Bitmap>> getMangPageDatas() {
		return mangPageDatas;
	}
	/**
	 * 传入 null 时保留原有数据
	 */
	public void setMangPageDatas(Map<Integer, List<Bitmap>> mangPageDatas) {
		if(mangPageDatas!=null) {
		this.mangPageDatas = mangPageDatas;
	}
	}
	
	
}
