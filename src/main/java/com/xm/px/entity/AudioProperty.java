/*
 * Holds an audio attachment's length in seconds and its size, filled through plain setters.
 */
package com.xm.px.entity;

/** 音频附件的秒数和大小 */
public class AudioProperty {
	private int second;
	private long size;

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
}
