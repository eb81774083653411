/*
 * Comment input bar that switches between a text field and a hold-to-talk button. Below it, a
 * tools grid and a lazily built face grid replace each other. Typed text goes to OnSubmitLisenter
 * when send is tapped and is not cleared here; the page calls clearText. Pressing the talk button
 * starts a MediaRecorder writing an AMR file. Releasing it sends the file path to
 * OnCompletedAudioListener, while a cancel or a too-short press drops it. closePanel is the shared
 * step that hides both grids and the soft keyboard before another panel or mode is shown.
 */
package com.xm.px.widget;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.xm.px.R;
import com.xm.px.util.BaipeiContext;
import com.xm.px.util.PXUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 评论输入条：文字（可插入表情）发送，或按住“说话”录音，松开后交给 OnCompletedAudioListener。
 * “+”打开工具栏 tools，工具项由页面加到 datas（icon、caption）。
 */
public class MsgEditPanel extends LinearLayout {

	public interface OnSubmitLisenter {
		void onSubmit(String text);
	}

	public interface OnCompletedAudioListener {
		void onCompleted(String file);
	}

	/**
	 * Rows for the tools grid, read by the public adapter through the "icon" and "caption" keys. A
	 * page adds entries here and then refreshes through adapter.
	 */
	public ArrayList<HashMap<String, Object>> datas = new ArrayList<HashMap<String, Object>>();
	public SimpleAdapter adapter;
	public GridView tools;
	private EditText edit;
	private Button voiceBegin;
	private Button btnVoice;
	private GridView faceWall;
	private OnSubmitLisenter onSubmitLisenter;
	private OnCompletedAudioListener onCompletedAudioListener;
	private MediaRecorder recorder;
	private File audioFile;

	public MsgEditPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.comm_msg_edit, this, true);
		edit = (EditText) findViewById(R.id.edit);
		voiceBegin = (Button) findViewById(R.id.voice_begin);
		btnVoice = (Button) findViewById(R.id.btn_voice);
		tools = (GridView) findViewById(R.id.tools_panel);
		adapter = new SimpleAdapter(context, datas, R.layout.comm_msg_toolitem, new String[] { "icon", "caption" },
				new int[] { R.id.icon, R.id.caption });
		tools.setAdapter(adapter);
		findViewById(R.id.btn_add).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Visibility is read before closePanel hides the grid. Reading it afterwards would
				// always open the tools and never close them.
				boolean show = tools.getVisibility() != View.VISIBLE;
				closePanel();
				tools.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
		findViewById(R.id.btn_send).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onSubmitLisenter != null) {
					onSubmitLisenter.onSubmit(edit.getText().toString());
				}
			}
		});
		btnVoice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The talk button's visibility tells the current mode. Each tap flips it, swapping
				// the button with the text field and the label between the two modes.
				boolean voice = voiceBegin.getVisibility() != View.VISIBLE;
				voiceBegin.setVisibility(voice ? View.VISIBLE : View.GONE);
				edit.setVisibility(voice ? View.GONE : View.VISIBLE);
				btnVoice.setText(voice ? "键盘" : "语音");
				closePanel();
			}
		});
		voiceBegin.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startRecord();
					break;
				case MotionEvent.ACTION_UP:
					stopRecord(true);
					break;
				case MotionEvent.ACTION_CANCEL:
					stopRecord(false);
					break;
				}
				// Returning true claims the whole gesture, so the UP or CANCEL that ends a
				// recording reaches this listener.
				return true;
			}
		});
	}

	/** 打开表情墙，点表情插入到输入框 */
	public void initFaceWall() {
		// Built only once; later calls just show the existing grid.
		if (faceWall == null) {
			final ArrayList<Integer> faces = new ArrayList<Integer>();
			final ArrayList<String> codes = new ArrayList<String>();
			// 表情图片以字符编码命名（e001…e537），没有图片的编码跳过
			int[][] ranges = { { 0xe001, 0xe05a }, { 0xe101, 0xe15a }, { 0xe201, 0xe253 }, { 0xe301, 0xe34d },
					{ 0xe401, 0xe44c }, { 0xe501, 0xe537 } };
			for (int[] range : ranges) {
				for (int c = range[0]; c <= range[1]; c++) {
					// Each code is looked up as a drawable named by its hex digits. An id of 0
					// means there is no image, and the code is left out.
					int id = PXUtils.getDrawable(getContext(), Integer.toHexString(c));
					if (id > 0) {
						faces.add(id);
						// faces and codes stay index-aligned, so a grid position gives both the
						// image and the character to insert.
						codes.add(String.valueOf((char) c));
					}
				}
			}
			faceWall = (GridView) LayoutInflater.from(getContext()).inflate(R.layout.face_wall, this, false);
			faceWall.setAdapter(new BaseAdapter() {
				public int getCount() {
					return faces.size();
				}

				public Object getItem(int position) {
					return faces.get(position);
				}

				public long getItemId(int position) {
					return position;
				}

				public View getView(int position, View convertView, ViewGroup parent) {
					if (convertView == null) {
						convertView = LayoutInflater.from(getContext()).inflate(R.layout.face_item, parent, false);
					}
					((ImageView) convertView.findViewById(R.id.face_item)).setImageResource(faces.get(position));
					return convertView;
				}
			});
			faceWall.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// getSelectionStart can be -1 when the field has no selection; clamping to 0
					// inserts at the start.
					int start = Math.max(edit.getSelectionStart(), 0);
					edit.getText().insert(start, PXUtils.getFaceText(getContext(), codes.get(position)));
				}
			});
			// Added as the last child, so it appears below the input bar and the tools grid.
			addView(faceWall);
		}
		tools.setVisibility(View.GONE);
		faceWall.setVisibility(View.VISIBLE);
	}

	/** 收起工具栏、表情墙和软键盘 */
	public void closePanel() {
		tools.setVisibility(View.GONE);
		if (faceWall != null) {
			faceWall.setVisibility(View.GONE);
		}
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	}

	public void clearText() {
		edit.setText("");
	}

	private void startRecord() {
		// A UUID file name keeps each recording separate in the audio cache directory.
		audioFile = new File(BaipeiContext.getAudioCacheDir(), PXUtils.getUUID() + ".amr");
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(audioFile.getAbsolutePath());
			recorder.prepare();
			recorder.start();
			voiceBegin.setText("松开 结束");
		} catch (Exception e) {
			recorder.release();
			recorder = null;
		}
	}

	/** 停止录音；send 为 true 且录到内容时交给监听 */
	private void stopRecord(boolean send) {
		// This early return also covers an UP or CANCEL after a failed start.
		if (recorder == null) {
			return;
		}
		voiceBegin.setText("按住 说话");
		boolean ok = true;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// 按得太短，没有录到内容
			ok = false;
		}
		// Released whether or not stop succeeded, and nulled so a later event cannot stop it
		// twice.
		recorder.release();
		recorder = null;
		if (send && ok && onCompletedAudioListener != null) {
			onCompletedAudioListener.onCompleted(audioFile.getAbsolutePath());
		}
	}

	public void setOnSubmitLisenter(OnSubmitLisenter listener) {
		this.onSubmitLisenter = listener;
	}

	public void setOnCompletedAudioListener(OnCompletedAudioListener listener) {
		this.onCompletedAudioListener = listener;
	}
}
