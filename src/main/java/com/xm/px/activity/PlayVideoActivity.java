/*
 * Plays a course's video. One request with the courseId extra fetches the video data, and
 * PXUtils.getUrl turns the androidVideo value into a full URL. The video SDK's local HTTP server
 * then maps it to a local URL, which plays in the VideoView with standard media controls.
 */
package com.xm.px.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.MediaController;
import android.widget.VideoView;

import cn.syrerix.android.sdk.SmvpClient;

import com.xm.px.R;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.util.PXUtils;
import com.xm.px.util.PhoneDAO;
import com.xm.px.util.StringUtils;

import java.util.HashMap;

/**
 * 播放课程视频：extras "courseId"、"videoId"；视频地址取 findVideoByCourseId.htm 的 androidVideo，
 * 经视频 SDK 的本地服务器（SmvpClient 的 LocalHttpServer）播放
 */
public class PlayVideoActivity extends BaseActivity {
	PlayVideoActivity me = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_play_video);
		final VideoView videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setMediaController(new MediaController(me));
		new AsyncFormAction(me) {
			@Override
			public boolean start() {
				setUrl("http://203.0.113.10:8080/pxs/base/findVideoByCourseId.htm");
				addParam("courseId", getIntent().getStringExtra("courseId"));
				return super.start();
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				// Anything other than a map under data is handed to failure, and nothing plays.
				if (!(result.get("data") instanceof HashMap)) {
					failure(result);
					return;
				}
				String url = StringUtils.chagneToString(((HashMap<String, Object>) result.get("data")).get("androidVideo"));
				// 登录时保存的 token 交给视频 SDK
				SmvpClient.getInstance(getApplication(), PhoneDAO.getParamValue(me, "token"));
				String local = SmvpClient.getLocalHttpServer().getLocalUrl(PXUtils.getUrl(url));
				videoView.setVideoURI(Uri.parse(local));
				videoView.start();
			}
		}.start();
	}
}
