/*
 * Checks the chat screens against the AppTest backend. One test sends and deletes messages in a
 * one-to-one chat and then reads the conversation list. The other pages through three message
 * lists and deletes from each. Rows are counted and read with the FriendsTest helpers, which skip
 * header and footer views.
 */
package com.xm.px;

import static com.xm.px.FriendsTest.confirm;
import static com.xm.px.FriendsTest.next;
import static com.xm.px.FriendsTest.row;
import static com.xm.px.FriendsTest.rows;
import static com.xm.px.FriendsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.xm.px.activity.ChatActivity;
import com.xm.px.activity.ChatGroupActivity;
import com.xm.px.activity.HomeActivity;
import com.xm.px.activity.ReplyActivity;
import com.xm.px.activity.SpeakActivity;
import com.xm.px.util.ReceiverUtils;
import com.xm.px.widget.PullToRefreshListView;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** Issue 10, jobs 3-5: conversations (tab 4), a chat, and the message lists. */
public class ChatTest extends AppTest {

	/**
	 * Calls the list's long-click listener directly, with the position shifted past the header
	 * views and the row index as id. It then presses the positive button of the latest dialog, so
	 * one call deletes a row.
	 */
	static void longPress(ListView lv, int i) {
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, i), i + lv.getHeaderViewsCount(), i);
		confirm();
	}

	@Test
	public void chatSendDeleteAndConversations() throws Exception {
		loginFromLauncher("xiaoming", "123456");
		Activity chat = open(ChatActivity.class, new Intent().putExtra("toUid", "30002").putExtra("name", "小红"));
		ListView msgs = chat.findViewById(R.id.listView);
		for (String text : new String[] {"你好", "在吗"}) {
			type(chat, R.id.edit, text);
			click(chat, R.id.send);
			// Waiting for the sent text in row 0 shows that the newest message comes first, so the
			// second wait cannot pass on the first message.
			waitFor(() -> rows(msgs) > 0 && text.equals(text(row(msgs, 0), R.id.content)));
		}
		assertEquals(2, rows(msgs));
		assertEquals("", ((TextView) chat.findViewById(R.id.edit)).getText().toString());
		// Row 0 is the second message, so deleting it leaves the first one.
		longPress(msgs, 0);
		waitFor(() -> rows(msgs) == 1);
		assertEquals("你好", backend.table("chats").get(0).get("content"));

		Activity tab = open(ChatGroupActivity.class, new Intent());
		ListView lv = tab.findViewById(R.id.listView);
		waitFor(() -> rows(lv) == 1);
		assertEquals("小红", text(row(lv, 0), R.id.name));
		assertEquals("你好", text(row(lv, 0), R.id.content));
		// Dated far ahead, so this conversation sorts above the existing one.
		backend.table("chats").add(new HashMap<>(Map.of("id", "800", "fromUid", "20002", "toUid", "30001", "groupId", "",
				"content", "明天上课", "type", "0", "createtime", "2099-01-01 08:00:00.000")));
		ReceiverUtils.sendChatUpdate(tab);
		waitFor(() -> rows(lv) == 2);
		assertEquals("李老师", text(row(lv, 0), R.id.name));
		// The conversation opens a chat with the other party, here the sender 20002 rather than
		// the logged-in receiver.
		lv.performItemClick(row(lv, 0), lv.getHeaderViewsCount(), 0);
		assertEquals("20002", next(tab, ChatActivity.class.getName()).getStringExtra("toUid"));
	}

	@Test
	public void messageListsPageAndDelete() throws Exception {
		loginFromLauncher("xiaoming", "123456");
		Activity space = open(HomeActivity.class, new Intent());
		Object[][] screens = {{R.id.notice, "informs"}, {R.id.reply, "replyWarns"}, {R.id.call_me, "warns"}};
		for (Object[] s : screens) {
			// Ids 50 to 511 with seconds 00 to 11 make two pages of ten, and 511 is the newest
			// row.
			for (int i = 0; i < 12; i++)
				backend.table((String) s[1]).add(new HashMap<>(Map.of("id", "5" + i, "userId", "30001", "fromUid", "30002",
						"topicId", "70001", "content", "通知" + i, "createtime", String.format("2014-05-01 10:00:%02d.000", i))));
			click(space, (Integer) s[0]);
			Activity a = follow(space);
			PullToRefreshListView lv = a.findViewById(R.id.listView);
			waitFor(() -> rows(lv) == 10);
			if (a instanceof ReplyActivity) // each reply notice says what was said
				assertEquals("通知11", text(row(lv, 0), R.id.content));
			// The next page brings 10 + 2 = 12 rows.
			lv.onSlideUp();
			waitFor(() -> rows(lv) == 12);
			// Deletes row 0, id 511, so the table drops from 12 to 11 entries.
			longPress(lv, 0);
			waitFor(() -> rows(lv) == 11);
			assertEquals(11, backend.table((String) s[1]).size());
			assertFalse(backend.table((String) s[1]).stream().anyMatch(m -> "511".equals(m.get("id"))));
		}
		assertFalse(open(SpeakActivity.class, new Intent()).isFinishing());
	}
}
