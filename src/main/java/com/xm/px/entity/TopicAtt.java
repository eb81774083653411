/*
 * Groups the attachment descriptions of a topic or course: any number of pictures and files, plus
 * at most one audio and one video.
 */
package com.xm.px.entity;

import java.util.ArrayList;

/**
 * 话题、课程附件的说明（extInfo / filedescribe 里的 JSON）
 */
public class TopicAtt {
	private ArrayList<PicProperty> pic = new ArrayList<PicProperty>();
	private ArrayList<FileProperty> file;
	private AudioProperty audio;
	private VideoProperty video;

	public ArrayList<PicProperty> getPic() {
		return pic;
	}

	public void setPic(ArrayList<PicProperty> pic) {
		// A null list is replaced with an empty one, so getPic never returns null; getFile can
		// still return null.
		this.pic = pic == null ? new ArrayList<PicProperty>() : pic;
	}

	public ArrayList<FileProperty> getFile() {
		return file;
	}

	public void setFile(ArrayList<FileProperty> file) {
		this.file = file;
	}

	public AudioProperty getAudio() {
		return audio;
	}

	public void setAudio(AudioProperty audio) {
		this.audio = audio;
	}

	public VideoProperty getVideo() {
		return video;
	}

	public void setVideo(VideoProperty video) {
		this.video = video;
	}
}
