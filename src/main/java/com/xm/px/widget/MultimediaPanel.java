/*
 * Attachment area that initData fills from one record's image paths, video cover and URL, and
 * audio URL. An optional JSON description, parsed into TopicAtt, supplies the durations. Each part
 * is shown only when its data is present, and the image row is cleared first so the same panel can
 * be filled again. Taps go to the VideoPlayListener or AudioPlayListener set by the page. The
 * audio listener receives the progress bars, duration text and icons so it can drive them while
 * playing.
 */
package com.xm.px.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.activity.ViewImgActivity;
import com.xm.px.entity.TopicAtt;
import com.xm.px.http.JsonHelper;
import com.xm.px.util.BaipeiContext;
import com.xm.px.util.PXUtils;
import com.xm.px.util.PhoneUtils;
import com.xm.px.util.StringUtils;

/**
 * 话题、课程的附件区：图片缩略图（点开看大图）、视频封面（点击播放）、语音条（点击播放/暂停）。
 * 没有的部分不显示。播放由页面的监听处理；没有视频监听时交给系统播放器打开 videoUrl。
 */
public class MultimediaPanel extends LinearLayout {

	public interface AudioPlayListener {
		void doPlay(View v, ProgressBar audioPb, TextView tv, ImageView audioIcon, ImageView audioIcon2,
				ProgressBar loadPb);
	}

	public interface VideoPlayListener {
		void doPlay();
	}

	private AudioPlayListener audioPlayListener;
	private VideoPlayListener videoPlayListener;
	private LinearLayout imgPanel;
	private View videoBtn;
	private ImageView videoPreview;
	private TextView videoTime;
	private View audioPanel;
	private ProgressBar audioPb;
	private ProgressBar loadPb;
	private TextView audioSecond;
	private ImageView audioIcon;
	private ImageView audioIcon2;
	private String videoUrl;

	public MultimediaPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.multimedia_panel, this, true);
		imgPanel = (LinearLayout) findViewById(R.id.img_panel);
		videoBtn = findViewById(R.id.video_btn);
		videoPreview = (ImageView) findViewById(R.id.video_preview);
		videoTime = (TextView) findViewById(R.id.tv_video_time);
		audioPanel = findViewById(R.id.audio_panel);
		audioPb = (ProgressBar) findViewById(R.id.audio_pb);
		loadPb = (ProgressBar) findViewById(R.id.pb_audio);
		audioSecond = (TextView) findViewById(R.id.tv_audio_second);
		audioIcon = (ImageView) findViewById(R.id.audio_icon);
		audioIcon2 = (ImageView) findViewById(R.id.audio_icon2);
		videoBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (videoPlayListener != null) {
					videoPlayListener.doPlay();
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(PXUtils.getUrl(videoUrl)), "video/*");
					getContext().startActivity(intent);
				}
			}
		});
		audioPanel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener, a tap does nothing.
				if (audioPlayListener != null) {
					audioPlayListener.doPlay(v, audioPb, audioSecond, audioIcon, audioIcon2, loadPb);
				}
			}
		});
	}

	/** 各参数都可为 null；extInfo 是附件说明（TopicAtt 的 JSON），用来显示语音、视频的秒数 */
	public void initData(String extInfo, final String[] imgs, String videoImg, String videoUrl, String audioUrl) {
		// Kept for the fallback in the video click handler.
		this.videoUrl = videoUrl;
		TopicAtt att = null;
		if (StringUtils.isNotBlank(extInfo)) {
			att = JsonHelper.getObject(extInfo, TopicAtt.class);
		}
		// The context is cast to Activity, so the panel must live inside an Activity.
		final Activity me = (Activity) getContext();
		// Emptied before adding, so calling initData again replaces the thumbnails instead of
		// appending.
		imgPanel.removeAllViews();
		imgPanel.setVisibility(imgs == null || imgs.length == 0 ? View.GONE : View.VISIBLE);
		if (imgs != null) {
			// Thumbnails are 80dp square with a right gap of a tenth of that. At density 2 that is
			// 160px with a 16px gap.
			int w = PhoneUtils.DpToPix(me, 80);
			for (String img : imgs) {
				ImageView iv = new ImageView(me);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, w);
				lp.setMargins(0, 0, w / 10, 0);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				iv.setBackgroundResource(R.color.gray);
				BaipeiContext.loadSDCardIcon(me, iv, img);
				iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Every thumbnail opens the same full array, not the tapped index.
						ViewImgActivity.show(me, imgs);
					}
				});
				imgPanel.addView(iv, lp);
			}
		}
		if (StringUtils.isNotBlank(videoUrl)) {
			videoBtn.setVisibility(View.VISIBLE);
			if (StringUtils.isNotBlank(videoImg)) {
				BaipeiContext.loadSDCardIcon(me, videoPreview, videoImg);
			}
			// Seconds come from the parsed description; a missing description or video part gives
			// 0.
			int s = att != null && att.getVideo() != null ? att.getVideo().getSecond() : 0;
			// 75 seconds shows as "01:15"; 0 shows nothing.
			videoTime.setText(s > 0 ? String.format("%02d:%02d", s / 60, s % 60) : "");
		} else {
			videoBtn.setVisibility(View.GONE);
		}
		if (StringUtils.isNotBlank(audioUrl)) {
			audioPanel.setVisibility(View.VISIBLE);
			int s = att != null && att.getAudio() != null ? att.getAudio().getSecond() : 0;
			// 12 seconds shows as "12秒"; without a known length the label "语音" is used.
			audioSecond.setText(s > 0 ? s + "秒" : "语音");
		} else {
			audioPanel.setVisibility(View.GONE);
		}
	}

	public void setAudioPlayListener(AudioPlayListener listener) {
		this.audioPlayListener = listener;
	}

	public void setVideoPlayListener(VideoPlayListener listener) {
		this.videoPlayListener = listener;
	}
}
