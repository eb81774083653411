/*
 * Tests the friend list and the adding of members: adding by scanned code, remarks, the chat and
 * space links, deletion, paging, and invitations by QQ, WeChat and SMS. It also covers group chats
 * and adding family or group members from codes, friends or contacts. Its static helpers are
 * shared with ChatTest. rows and row read a ListView through its adapter, confirm presses a
 * dialog's positive button, and scanned answers the scanner's request as if a code had been read.
 */
package com.xm.px;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.xm.px.activity.AddMemberActivity;
import com.xm.px.activity.BeginGroupChatActivity;
import com.xm.px.activity.ChatActivity;
import com.xm.px.activity.EditRemarkActivity;
import com.xm.px.activity.FriendsActivity;
import com.xm.px.activity.HomeActivity;
import com.xm.px.activity.HomeOtherActivity;
import com.xm.px.activity.LoginActivity;
import com.xm.px.activity.Scan2DCodeActivity;
import com.xm.px.activity.WelcomeActivity;
import com.xm.px.widget.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Issue 10, jobs 1 and 2: the friend list, its rows and menus; adding members. */
public class FriendsTest extends AppTest {

	/** The next intent the given activity starts for the class or action named, waited for. */
	static Intent next(Activity a, String what) throws Exception {
		// A one-slot array lets the lambda keep the intent it took off the queue.
		Intent[] next = new Intent[1];
		// Each poll takes the next started intent off the queue. An intent whose action and
		// component class both differ from what is dropped while waiting.
		waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null && (what.equals(next[0].getAction())
				|| next[0].getComponent() != null && what.equals(next[0].getComponent().getClassName())));
		return next[0];
	}

	static int rows(ListView lv) {
		// With headers or footers added, getAdapter returns the wrapping adapter, whose count
		// includes them, so they are subtracted. The adapter must be set already, which is why
		// callers check getAdapter() != null first while a list may still be loading.
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	static View row(ListView lv, int i) {
		// Builds a new, unattached view from the adapter with nothing to reuse. Listeners the
		// adapter sets on it still fire, but the view does not follow later data changes, so it is
		// fetched again after each update.
		return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void toastIs(String text) throws Exception {
		waitFor(() -> text.equals(toast()));
		// Clearing the shown toasts makes the next toastIs wait for a new toast, even one with the
		// same text.
		ShadowToast.reset();
	}

	/**
	 * Acts on the latest AlertDialog Robolectric recorded, so the dialog must already be showing.
	 */
	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Picks item i of the "请选择" menu under R.id.textView. */
	static void invite(Activity friends, int i) {
		// In this menu, item 0 shares to QQ, 1 to WeChat, 2 starts an SMS and 3 scans a code.
		click(friends, R.id.textView);
		Dialog d = ShadowDialog.getLatestDialog();
		((LinearLayout) d.findViewById(R.id.setting_openup_item)).getChildAt(i).performClick();
	}

	static void scanned(Activity a, String code) {
		// The scanner must be the next activity started for a result, with request code 3013. The
		// reply goes back as RESULT_OK with the code text under resultValue.
		ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Scan2DCodeActivity.class.getName(), scan.intent.getComponent().getClassName());
		assertEquals(3013, scan.requestCode);
		shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("resultValue", code));
	}

	static String qr(String json) {
		// The friend list reads a scanned code as Base64 of the profile JSON. The DEFAULT flag
		// ends the encoding with a line break.
		return Base64.encodeToString(json.getBytes(), Base64.DEFAULT);
	}

	@Test
	public void addByCodeRemarkChatSpaceDelete() throws Exception {
		loginFromLauncher("xiaoming", "123456");
		Activity friends = open(FriendsActivity.class, new Intent());
		TextView title = friends.findViewById(R.id.title);
		ListView lv = friends.findViewById(R.id.listView);
		waitFor(() -> "好友(0)".equals(title.getText().toString()));

		invite(friends, 3);
		// Text that is not an encoded profile only gets the invalid-code toast.
		scanned(friends, "http://example.com/");
		toastIs("无效的二维码");
		invite(friends, 3);
		// Here userId is a JSON number. groupChatWithTheChosenFriends passes it as a string, and
		// both are accepted.
		scanned(friends, qr("{\"nickname\":\"小红\",\"userId\":30002}"));
		confirm();
		toastIs("添加好友成功");
		waitFor(() -> rows(lv) == 1 && "好友(1)".equals(title.getText().toString()));
		assertEquals("小红", text(row(lv, 0), R.id.name));

		row(lv, 0).findViewById(R.id.btn_edit).performClick();
		Activity edit = follow(friends);
		assertTrue(edit instanceof EditRemarkActivity);
		type(edit, R.id.remark, "同桌");
		click(edit, R.id.submit);
		waitFor(() -> edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// Robolectric does not hand the editor's result back by itself. The test therefore
		// delivers RESULT_OK to the list's pending request, and the list then shows the remark as
		// the name.
		shadowOf(friends).receiveResult(shadowOf(friends).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		waitFor(() -> rows(lv) == 1 && "同桌".equals(text(row(lv, 0), R.id.name)));

		row(lv, 0).findViewById(R.id.btn_send_message).performClick();
		Intent chat = next(friends, ChatActivity.class.getName());
		assertEquals("30002", chat.getStringExtra("toUid"));
		// A plain row click opens the friend's space, passing the friend's id as uid.
		lv.performItemClick(row(lv, 0), lv.getHeaderViewsCount(), 0);
		Intent space = next(friends, HomeOtherActivity.class.getName());
		assertEquals("30002", space.getStringExtra("uid"));

		// The long press opens a popup whose first entry deletes the friend.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, 0), lv.getHeaderViewsCount(), 0);
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) menu.getContentView().findViewById(R.id.client)).getChildAt(0).performClick();
		toastIs("删除成功");
		waitFor(() -> rows(lv) == 0);
		assertTrue(backend.table("friends").isEmpty());
	}

	@Test
	public void pagesAndInvitesByQqWeChatAndSms() throws Exception {
		loginFromLauncher("xiaoming", "123456");
		// Eleven friends, 40010 to 40020 at seconds 10 to 20. The title counts all 11 while the
		// first page shows ten, newest first.
		for (int i = 10; i < 21; i++) {
			backend.table("users").add(new HashMap<>(Map.of("userId", "400" + i, "nickname", "同学" + i)));
			backend.table("friends").add(new HashMap<>(Map.of("id", "60" + i, "userId", "30001", "friendId", "400" + i,
					"createtime", "2014-05-01 10:00:" + i + ".000")));
		}
		Activity friends = open(FriendsActivity.class, new Intent());
		PullToRefreshListView lv = friends.findViewById(R.id.listView);
		waitFor(() -> rows(lv) == 10);
		assertEquals("好友(11)", ((TextView) friends.findViewById(R.id.title)).getText().toString());
		assertEquals("同学20", text(row(lv, 0), R.id.name));
		lv.onSlideUp();
		waitFor(() -> rows(lv) == 11);
		assertEquals("同学10", text(row(lv, 10), R.id.name));

		// The share libraries keep what was sent in static lists. Clearing them makes index 0 this
		// test's invitation.
		QQShare.SHARED.clear();
		WXAPIFactory.SENT.clear();
		invite(friends, 0);
		waitFor(() -> QQShare.SHARED.size() == 1);
		assertTrue(QQShare.SHARED.get(0).getString("targetUrl").contains("/pxs/front/invite.htm?uid=30001"));
		assertTrue(QQShare.SHARED.get(0).getString("summary").startsWith("小明邀请你加入云课堂"));
		invite(friends, 1);
		waitFor(() -> WXAPIFactory.SENT.size() == 1);
		invite(friends, 2);
		// The SMS invitation is an ACTION_SENDTO intent whose body names the inviter and carries
		// the invite address with uid 30001.
		Intent sms = next(friends, Intent.ACTION_SENDTO);
		assertTrue(sms.getStringExtra("sms_body").matches("小明邀请你加入云课堂.*接受邀请:http.*uid=30001.*"));
	}

	@Test
	public void groupChatWithTheChosenFriends() throws Exception {
		loginFromLauncher("xiaoming", "123456");
		Activity friends = open(FriendsActivity.class, new Intent());
		invite(friends, 3);
		scanned(friends, qr("{\"nickname\":\"小红\",\"userId\":\"30002\"}"));
		confirm();
		toastIs("添加好友成功");

		click(friends, R.id.textView1);
		Activity begin = follow(friends);
		assertTrue(begin instanceof BeginGroupChatActivity);
		ListView lv = begin.findViewById(R.id.listView);
		// Submitting before choosing anyone, even before the list has arrived, only shows a toast.
		click(begin, R.id.submit);
		toastIs("请选择好友");
		waitFor(() -> lv.getAdapter() != null && rows(lv) == 1);
		row(lv, 0).performClick();
		click(begin, R.id.submit);
		waitFor(() -> begin.isFinishing());
		Map<String, Object> group = backend.table("groups").get(0);
		// The group name joins the creator's and the chosen friend's nicknames with 、, and both
		// become members.
		assertEquals("小明、小红", group.get("groupName"));
		assertEquals(2, backend.table("groupMembers").size());
		Intent chat = next(begin, ChatActivity.class.getName());
		assertEquals(group.get("groupId"), chat.getStringExtra("groupId"));
		assertEquals("小明、小红", chat.getStringExtra("name"));
	}

	static Activity addMember(int type, String groupId) {
		// The type is passed as a string extra. groupId may be null for a screen not tied to a
		// group.
		return open(AddMemberActivity.class, new Intent().putExtra("type", "" + type).putExtra("groupId", groupId));
	}

	@Test
	public void addMembersByCodeFriendListAndContacts() throws Exception {
		loginFromLauncher("xiaoming", "123456");
		Activity add = addMember(1, null);
		// With type 1 the friend-list entry menu_1 is hidden.
		assertEquals(View.GONE, add.findViewById(R.id.menu_1).getVisibility());
		click(add, R.id.menu_3);
		scanned(add, "http://example.com/");
		toastIs("无效的二维码");
		click(add, R.id.menu_3);
		// This screen takes the scanned JSON as plain text, without the Base64 the friend list
		// needs.
		scanned(add, "{\"nickname\":\"小红\",\"userId\":\"30002\"}");
		confirm();
		waitFor(() -> backend.table("friends").size() == 2);

		Activity home = open(HomeActivity.class, new Intent()); // 我的空间: 家人
		waitFor(() -> rows((ListView) home.findViewById(R.id.listView)) == 1);
		// The family button on the space screen opens the add-member screen, and the friend it
		// picks lands in the family table.
		click(home, R.id.btn_family);
		add = follow(home);
		click(add, R.id.menu_1);
		Activity pick = follow(add);
		ListView lv = pick.findViewById(R.id.listView);
		click(pick, R.id.submit); // before the list has come, or with no one chosen
		toastIs("请选择好友");
		waitFor(() -> lv.getAdapter() != null && rows(lv) == 1);
		row(lv, 0).performClick();
		click(pick, R.id.submit);
		waitFor(() -> pick.isFinishing());
		assertEquals("30002", backend.table("family").get(0).get("familyId"));

		// Group 900, created by and holding user 30001, makes ChatActivity a group chat with an
		// add button.
		backend.table("groups").add(new HashMap<>(Map.of("groupId", "900", "groupName", "学习组", "createUser", "30001")));
		backend.table("groupMembers").add(new HashMap<>(Map.of("id", "901", "groupId", "900", "userId", "30001")));
		Activity group = open(ChatActivity.class, new Intent().putExtra("groupId", "900").putExtra("name", "学习组"));
		click(group, R.id.btn_add); // a group chat adds its members
		add = follow(group);
		click(add, R.id.menu_3);
		scanned(add, "{\"nickname\":\"李老师\",\"userId\":\"20002\"}");
		confirm();
		// Scanning adds 20002 as the second member, and choosing from the friend list then adds
		// 30002 as the third.
		waitFor(() -> backend.table("groupMembers").size() == 2);
		assertEquals("20002", backend.table("groupMembers").get(1).get("userId"));
		click(add, R.id.menu_1); // and friends chosen from the list
		Activity chosen = follow(add);
		ListView friendList = chosen.findViewById(R.id.listView);
		waitFor(() -> friendList.getAdapter() != null && rows(friendList) == 1);
		row(friendList, 0).performClick();
		click(chosen, R.id.submit);
		waitFor(() -> chosen.isFinishing());
		assertEquals("30002", backend.table("groupMembers").get(2).get("userId"));

		// One contact row, served by a provider registered for the contacts authority that returns
		// it for every query, so the contacts screen lists it.
		MatrixCursor contacts = new MatrixCursor(new String[] {Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER});
		contacts.addRow(new Object[] {1, "王阿姨", "13912345678"});
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return contacts; }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		click(add, R.id.menu_2);
		Activity book = follow(add);
		ListView contactList = book.findViewById(R.id.listView);
		assertEquals("王阿姨", text(row(contactList, 0), R.id.name));
		// Picking a contact starts an SMS to its number, carrying the invitation text.
		contactList.performItemClick(row(contactList, 0), 0, 1);
		Intent sms = next(book, Intent.ACTION_SENDTO);
		assertEquals("smsto:13912345678", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("接受邀请:http"));
	}
}
