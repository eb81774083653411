/*
 * Shows the media of one problem's solution, fetched from the server by its id. showActivity
 * passes prId as an extra, onCreate reads it, and initData posts it as bcprId. On success, handle
 * stores the response's type and data map; it then calls initView in every case, which fills the
 * MultimediaPanel. Type "1" gives a video with a cover and androidUrl, and type "2" gives a single
 * image. Playing the video hands androidUrl to another app through an ACTION_VIEW intent.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.util.MessageBox;
import com.xm.px.util.PXUtils;
import com.xm.px.util.StringUtils;
import com.xm.px.widget.MultimediaPanel;

import java.util.HashMap;

public class ResolveContentActivity extends BaseActivity{
	ResolveContentActivity me = this;
	private MultimediaPanel multPanel;
	private String prId = "";
	private HashMap<String, Object> map = new HashMap<String, Object>();
	private String type = "";
	/**
	 * Routes taps by view id to the account screens; the wallet entry opens the same attention
	 * screen as the attention entry.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 关注
			case R.id.btn_attention:
				AttentionActivity.showActivity(me, PXUtils.getUid(me));
				break;
			// 收藏
			case R.id.btn_collecton:
				CollectionActivity.showActivity(me);
				break;
			// 学习
			case R.id.btn_learn:
				MyLearnActivity.showActivity(me);
				break;
			// 订单
			case R.id.btn_book:
				MyOrderActivity.showActivity(me);
				break;
			// 接课
			case R.id.btn_sell_order:
				SellOrderActivity.showActivity(me);
				break;
			// 我的钱包
			case R.id.btn_wallet:
				AttentionActivity.showActivity(me, PXUtils.getUid(me));
				break;
			// 设置
			case R.id.btn_setting:
				// A null uid from PXUtils is taken as not logged in, so the settings entry goes to
				// login first.
				if (PXUtils.getUid(me) == null) {
					LoginActivity.showActivity(me);
				} else {
					SetUpActivity.showActivity(me);
				}

				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.resolve_content);
		prId = this.getIntent().getStringExtra("prId");
		initData();
	}

	public static void showActivity(Activity context, String prId) {
		Intent intent = new Intent();
		// Concatenating with "" keeps the extra non-null; a null prId arrives as the text "null".
		intent.putExtra("prId", "" + prId);
		intent.setClass(context, ResolveContentActivity.class);
		context.startActivity(intent);
	}

	public void initView() {
		multPanel = (MultimediaPanel) findViewById(R.id.midea_panel);
		// When the request fails, type keeps its initial empty value, so neither branch matches
		// and the panel is left without media.
		if (type.equals("1")) {
			// Without androidUrl only a toast is shown and the video is not loaded into the panel.
			if (map.get("androidUrl") == null) {
				MessageBox.toast(me, "该视频暂时无法播放。");
			} else {
				multPanel.initData(null, null, (String) map.get("cover"),
						(String) map.get("androidUrl"), null);
			}
		} else if (type.equals("2")) {
			// The single image URL is wrapped in a one-element array because initData takes image
			// URLs as an array.
			String[] imgUrls = { StringUtils.chagneToString(map.get("imgUrl")) };
			multPanel.initData(null, imgUrls, null, null, null);
		}
		multPanel.setAudioPlayListener(new MultimediaPanel.AudioPlayListener() {

			@Override
			public void doPlay(View v, ProgressBar audioPb, TextView tv,
					ImageView audioIcon, ImageView audioIcon2,
					ProgressBar loadPb) {
			}
		});
		multPanel.setVideoPlayListener(new MultimediaPanel.VideoPlayListener() {

			@Override
			public void doPlay() {
				String url = (String) map.get("androidUrl");
				Uri uri = Uri.parse(url);
				Intent videoIntent = new Intent(Intent.ACTION_VIEW, uri);
				videoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				videoIntent.setType("video/*");
				// setDataAndType is what keeps both the uri and the MIME type; the setType call
				// before it clears the data that the constructor set.
				videoIntent.setDataAndType(uri, "video/*");
				startActivityForResult(videoIntent, 1);
			}
		});
		findViewById(R.id.cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						me.finish();
					}
				});
	}

	public void initData() {
		new AsyncFormAction(me) {
			@Override
			public boolean start() {
				setUrl("http://203.0.113.10:8080/pxs/base/findProblemVideo.htm");
				addParam("bcprId", prId);
				return super.start();
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				// Success is judged by the string form of the flag; any other value falls to the
				// alert, which shows the server's info text.
				if (StringUtils.chagneToString(result.get("success")).equals(
						"true")) {
					type = StringUtils.chagneToString(result.get("type"));
					// The response's data object replaces the whole map, so initView reads cover,
					// androidUrl and imgUrl from it.
					map = (HashMap<String, Object>) result.get("data");
				} else {
					MessageBox.alert(me,
							StringUtils.chagneToString(result.get("info")));
				}
				// initView also runs after a failure, so the cancel button is wired even when
				// loading fails.
				initView();
			}
		}.start();
	}
}
