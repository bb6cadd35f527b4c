/*
 * Keeps one lazily created shared instance holding a map from string keys to Bitmap objects, which
 * callers read or replace through the accessors.
 */
package com.ixbevia.knight.chess.model;

import android.graphics.Bitmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheModel {
	
	private static CacheModel model;
	
	private Map<String,Bitmap> cacheBitmaps;

	public CacheModel() {
		// A ConcurrentHashMap lets threads share the map, but it rejects null keys and null
		// values.
		setCacheBitmaps(new ConcurrentHashMap<String, Bitmap>());
	}

	public static CacheModel getInstance(){
		if(model==null){
			model=new CacheModel();
		}
		return model;
	}
	
	public Map<String, Bitmap> getCacheBitmaps() {
		return cacheBitmaps;
	}

	public void setCacheBitmaps(Map<String, Bitmap> cacheBitmaps) {
		this.cacheBitmaps = cacheBitmaps;
	}
	
}
