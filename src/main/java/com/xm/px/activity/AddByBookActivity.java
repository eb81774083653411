/*
 * Lists every phone entry in the device contacts and, when one is tapped, fetches invitation text
 * from the server and passes it with that number to PhoneUtils.sms. onCreate queries the contacts
 * provider and binds the cursor straight to the list. The tap handler reads the number from the
 * row's cursor and calls invite, which builds and starts a one-shot form request.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.xm.px.R;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.util.PhoneUtils;
import com.xm.px.util.StringUtils;

import java.util.HashMap;

/**
 * 从通讯录中添加：选一个联系人，用短信发邀请（内容取自 getSms.htm，同 FriendsActivity）
 */
public class AddByBookActivity extends BaseActivity {
	/**
	 * Lets the anonymous listeners and form actions below reach the activity without writing
	 * AddByBookActivity.this.
	 */
	AddByBookActivity me = this;

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, AddByBookActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_from_book);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		// _ID is in the projection because a cursor adapter needs an _id column. Phone rows are
		// one per number, so a contact with two numbers shows up twice. With null selection and
		// sort, every row comes back in provider order.
		Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
				ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
		ListView listView = (ListView) findViewById(R.id.listView);
		// The columns map in order: DISPLAY_NAME goes to name and NUMBER goes to phone_number.
		// Flags 0 turns off the adapter's automatic requery.
		listView.setAdapter(new SimpleCursorAdapter(me, R.layout.add_from_book_item, cursor, new String[] {
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
				new int[] { R.id.name, R.id.phone_number }, 0));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// On a cursor adapter, getItemAtPosition returns the shared cursor moved to that
				// row, so the column read just below is the tapped number.
				Cursor c = (Cursor) parent.getItemAtPosition(position);
				invite(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
			}
		});
	}

	private void invite(final String phone) {
		new AsyncFormAction(me) {
			@Override
			public boolean start() {
				// The URL and fixed params must be set before super.start(), which sends the
				// request with whatever has been added by then.
				setUrl("http://203.0.113.10:8080/pxs/base/base/getSms.htm");
				addParam("type", "1");
				addParam("groupId", "0");
				return super.start();
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				// A reply whose data is not a map goes to failure, and no SMS is composed.
				// Otherwise the content field of data becomes the message body.
				if (!(result.get("data") instanceof HashMap)) {
					failure(result);
					return;
				}
				PhoneUtils.sms(me, StringUtils.chagneToString(((HashMap<String, Object>) result.get("data")).get("content")), phone);
			}
		}.start();
	}
}
