/*
 * Holds a video attachment's length in seconds, its size, its width and its height, each a plain
 * field with a getter and a setter.
 */
package com.xm.px.entity;

/** 视频附件的秒数、大小和宽高 */
public class VideoProperty {
	private int second;
	private long size;
	private int w;
	private int h;

	public int getSecond() {
		return second;
	}

	public void setSecond(int second) {
		this.second = second;
	}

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
