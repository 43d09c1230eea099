package com.zenretor.android.ubwall.lib;

/**
 * A width and a height in pixels, e.g. the size an image is scaled to.
 */
public class Size {
	private int width = 0;
	private int height = 0;
	
	public Size(int width, int height){
		this.width = width;
		this.height = height;
	}
	
	public int getWidth(){
		return width;
	}
	
	public int getHeight(){
		return height;
	}
}
