/*
 * Holds an image attachment's size, width and height, filled through plain setters.
 */
package com.xm.px.entity;

/** 图片附件的大小和宽高 */
public class PicProperty {
	private long size;
	private int w;
	private int h;

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getW() {
		return w;
	}

	public void setW(int w) {
		this.w = w;
	}

	public int getH() {
		return h;
	}

	public void setH(int h) {
		this.h = h;
	}
}
