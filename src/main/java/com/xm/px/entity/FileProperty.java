/*
 * Holds a file attachment's display name and its size, set and read through plain accessors.
 */
package com.xm.px.entity;

/** 文件附件：显示用的文件名和大小 */
public class FileProperty {
	private String filename;
	private long size;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
