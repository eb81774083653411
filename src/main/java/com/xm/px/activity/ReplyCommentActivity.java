/*
 * Collects a reply to a comment and hands it back to the activity that launched it for a result.
 * showActivity passes the comment id and user name as extras and starts this screen with request
 * code 3021. init shows the user name as the title and wires two buttons: cancel returns
 * RESULT_CANCELED, and send returns RESULT_OK with the typed text under "content" and the original
 * comment id under "id".
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.util.StringUtils;

import java.util.HashMap;

public class ReplyCommentActivity extends BaseActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reply_comment);
		init();
	}
	
	ReplyCommentActivity me = this;
	
	public static void showActivity(Activity context,String commentId,String userName,int resId){
		Intent intent = new Intent();
		// Concatenating with "" stores a non-null string even when commentId is null, in which
		// case the extra holds the text "null".
		intent.putExtra("commentId", ""+commentId);
		intent.putExtra("userName", userName);
		intent.setClass(context, ReplyCommentActivity.class);
		context.startActivityForResult(intent, 3021);
	}
	private Intent intent;
	private TextView title;
	private EditText content;
	private static HashMap<String, Object> map = new HashMap<String, Object>();
	public void init(){
		intent = getIntent();
		title = (TextView)findViewById(R.id.title);
		content = (EditText)findViewById(R.id.content);
		title.setText(intent.getStringExtra("userName"));
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				me.finish();
			}
		});
		
		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("content",StringUtils.chagneToString(content.getText()));
				// me.intent is the launching intent kept by init, not the local reply intent
				// declared just above.
				intent.putExtra("id", me.intent.getStringExtra("commentId"));
				setResult(Activity.RESULT_OK,intent);
				me.finish();
			}
		});
		
	}
	
}
