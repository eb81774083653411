/*
 * Plays one audio clip through AudioHelper and mirrors playback on screen. start, pause, resume
 * and stop move state between 1, 2 and 3. While playing, a Handler ticks once a second to count
 * elapsed seconds into the text and the progress bar, and the icons animate. Completion and a
 * failed start both end in end(), which resets the counter and shows the clip's total length.
 */
package com.xm.px.entity;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.util.AudioHelper;
import com.xm.px.util.PXUtils;

/**
 * 播放一条已下载的音频，播放时图标动画、秒数和进度条随之变化
 * state：1 播放中，2 暂停，3 停止（或播完）
 */
public class AudioPlayer {
	public ImageView icon;
	public int state = 3;
	private ImageView icon2;
	private ProgressBar pb;
	private TextView tv;
	private String file;
	private AudioHelper ah;
	private int second;
	/**
	 * Clip length from PXUtils.getSecond, read once in the constructor; it is the progress bar's
	 * max and the text shown when stopped.
	 */
	private int total;
	private Handler handler = new Handler();

	/**
	 * Counts seconds itself rather than asking the player. It re-posts itself until playing(false)
	 * removes it.
	 */
	private Runnable tick = new Runnable() {
		public void run() {
			second++;
			showTime();
			handler.postDelayed(this, 1000);
		}
	};

	public AudioPlayer(String file, AudioHelper ah, ProgressBar pb, TextView tv, ImageView icon, ImageView icon2) {
		this.file = file;
		this.ah = ah;
		this.pb = pb;
		this.tv = tv;
		this.icon = icon;
		this.icon2 = icon2;
		this.total = PXUtils.getSecond(file);
	}

	public void start() {
		boolean ok = ah.play(file, new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				end();
			}
		});
		// When play fails, the screen is reset to the stopped state instead of showing playback.
		if (!ok) {
			end();
			return;
		}
		state = 1;
		second = 0;
		showTime();
		playing(true);
	}

	public void pause() {
		ah.pause();
		state = 2;
		playing(false);
	}

	public void resume() {
		ah.resume();
		state = 1;
		playing(true);
	}

	public void stop() {
		ah.stop();
		end();
	}

	private void end() {
		state = 3;
		second = 0;
		playing(false);
		if (pb != null) {
			pb.setProgress(0);
		}
		tv.setText(total + "秒");
	}

	private void showTime() {
		tv.setText(second + "秒");
		if (pb != null && total > 0) {
			pb.setMax(total);
			// Capped at total, so a clip that runs past its recorded length keeps the bar full: at
			// second 12 of a 10-second clip the bar shows 10 while the text shows 12.
			pb.setProgress(Math.min(second, total));
		}
	}

	private void playing(boolean on) {
		// Removing first keeps at most one tick pending, so calling resume twice still counts one
		// second per second.
		handler.removeCallbacks(tick);
		if (on) {
			handler.postDelayed(tick, 1000);
		}
		icon.setImageResource(on ? R.drawable.audio_doing : R.drawable.voice_green);
		animate(icon.getDrawable(), on);
		if (icon2 != null) {
			animate(icon2.getDrawable(), on);
		}
	}

	private static void animate(Drawable d, boolean on) {
		if (d instanceof AnimationDrawable) {
			AnimationDrawable ad = (AnimationDrawable) d;
			if (on) {
				ad.start();
			} else {
				ad.stop();
				// A stopped animation goes back to its first frame, so the icon looks idle.
				ad.selectDrawable(0);
			}
		}
	}
}
