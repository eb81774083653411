/*
 * Scans a 2D code from the camera preview and returns its text to the caller. startForResult
 * passes a type of 1, 2 or 3, which only selects the hint text. onCreate opens the camera, sets up
 * a zbar ImageScanner and adds a CameraPreview wired to previewCb and autoFocusCB. Each frame is
 * cropped to the on-screen centerView region and scanned; on a hit the preview stops, and the
 * decoded text is returned as resultValue with RESULT_OK. The camera is released in onPause and
 * reopened with a fresh preview in onResume.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.util.CameraPreview;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class Scan2DCodeActivity extends BaseActivity {

	static {
		// The iconv native library is loaded once, when the class is first initialized, before any
		// scanning runs.
		System.loadLibrary("iconv");
	}
	private Camera mCamera;
	private CameraPreview mPreview;
	private Handler autoFocusHandler;
	ImageScanner scanner;

	private static View centerView;
	/**
	 * The crop rectangle is static and computed only on a frame where dstWidth is still 0, so
	 * later instances in the same process reuse it.
	 */
	private static int dstLeft;
	private static int dstTop;
	private static int dstWidth;
	private static int dstHeight;

	private FrameLayout preview;
	private boolean previewing = true;

	private String contentType;
	public static int SCAN_USER = 1;
	public static int SCAN_TREE = 2;
	public static int SCAN_CLASS = 3;

	
	public static void startForResult(Activity activity,int requestCode,int type){
		Intent intent = new Intent();
		intent.putExtra("type", ""+type);
		intent.setClass(activity, Scan2DCodeActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.scan_2dcode);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		autoFocusHandler = new Handler();
		mCamera = getCameraInstance();

		/* Instance barcode scanner */
		scanner = new ImageScanner();
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);

		mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
		preview = (FrameLayout) findViewById(R.id.cameraPreview);
		preview.addView(mPreview);
		centerView = findViewById(R.id.centerView);
		TextView tv = (TextView)findViewById(R.id.textView1);
		contentType = getIntent().getStringExtra("type");
		// startForResult stores the numeric type as text, so it is compared here as a string.
		if(contentType.equals("1")){
			tv.setText("请扫描您要添加用户的二维码,点击对方\"首页\"页面上的头像获取。");

		}else if(contentType.equals("2")){
			tv.setText("请扫描您要添加学生的二维码,点击对方\"空间\"页面上的头像获取。");
		}else if(contentType.equals("3")){
			tv.setText("请扫描您要添加班级的二维码,点击对方\"班级\"页面上的LOGO获取。");
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		releaseCamera();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The camera released at pause is opened again, in a new preview of it.
		if (mCamera == null) {
			mCamera = getCameraInstance();
			// Any pending autofocus run is dropped and previewing is set back to true before a new
			// CameraPreview replaces the old view.
			autoFocusHandler.removeCallbacks(doAutoFocus);
			previewing = true;
			preview.removeView(mPreview);
			mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
			preview.addView(mPreview);
		}
	}

	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			// Camera.open with no argument opens the first back-facing camera; any failure is
			// swallowed and null is returned.
			c = Camera.open();
		} catch (Exception e) {

		}
		return c;
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// previewing is cleared so a queued doAutoFocus skips the camera, and the preview
			// callback is detached before release.
			previewing = false;
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Parameters parameters = camera.getParameters();
			if (dstWidth == 0) {
				int pWidth = parameters.getPreviewSize().width;
				int pHeight = parameters.getPreviewSize().height;
				// The view's vertical coordinates become the crop's x values and its horizontal
				// ones the y values. For example, a 1920×1080 frame in a view 1080 wide and 1920
				// tall, with centerView at top 600 and left 240 and 600 pixels square, gives
				// dstLeft 600×1080/1080 = 600, dstTop 240×1920/1920 = 240 and a 600×600 crop.
				int wWidth = preview.getHeight();
				int wHeight = preview.getWidth();
				dstLeft = centerView.getTop() * pHeight / wHeight;
				dstTop = centerView.getLeft() * pWidth / wWidth;
				dstWidth = (centerView.getBottom() - centerView.getTop())
						* pHeight / wHeight;
				dstHeight = (centerView.getRight() - centerView.getLeft())
						* pWidth / wWidth;
			}
			Camera.Size size = parameters.getPreviewSize();

			// Y800 makes zbar read the buffer as 8-bit grayscale, which matches the luminance
			// plane at the start of an NV21 preview frame.
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);
			barcode.setCrop(dstLeft, dstTop, dstWidth, dstHeight);
			int result = scanner.scanImage(barcode);

			// A nonzero result is treated as a hit; detaching the callback and stopping the
			// preview keeps later frames from scanning again before finish.
			if (result != 0) {
				previewing = false;
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
				SymbolSet syms = scanner.getResults();
				String resultValue = null;
				// Only the last symbol's text is kept when more than one is decoded.
				for (Symbol sym : syms) {
					resultValue = sym.getData(); 
				}
				Intent intent = new Intent();
				intent.putExtra("resultValue", resultValue);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}

		}

	};

	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Each finished focus, successful or not, schedules the next attempt one second later,
			// giving a repeating focus loop while previewing is true.
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

	private Runnable doAutoFocus = new Runnable() {
		@Override
		public void run() {
			if (previewing)
				mCamera.autoFocus(autoFocusCB);
		}
	};

}
