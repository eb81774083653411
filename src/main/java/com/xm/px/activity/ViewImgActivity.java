/*
 * Full-screen image viewer. The caller passes an array of image paths under the "urls" extra, and
 * a Gallery shows one ImageView per entry, loaded through BaipeiContext. Tapping any image closes
 * the activity.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.xm.px.R;
import com.xm.px.util.BaipeiContext;

/**
 * 看大图：左右滑动切换，点一下关闭
 */
public class ViewImgActivity extends BaseActivity {
	ViewImgActivity me = this;

	public static void show(Activity context, String[] urls) {
		Intent intent = new Intent();
		intent.setClass(context, ViewImgActivity.class);
		intent.putExtra("urls", urls);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_img);
		// The caller must supply this extra through show(), because getCount reads its length.
		final String[] urls = getIntent().getStringArrayExtra("urls");
		Gallery gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setAdapter(new BaseAdapter() {
			public int getCount() {
				return urls.length;
			}

			public Object getItem(int position) {
				return urls[position];
			}

			public long getItemId(int position) {
				return position;
			}

			// Builds a fresh view on every call instead of reusing convertView, so no view carries
			// another position's image. The layout params fill the gallery and FIT_CENTER keeps
			// the image's aspect ratio.
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView iv = new ImageView(me);
				iv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				BaipeiContext.loadSDCardIcon(me, iv, urls[position]);
				return iv;
			}
		});
		// Any item click finishes the activity, so a single tap dismisses the viewer.
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				me.finish();
			}
		});
	}
}
