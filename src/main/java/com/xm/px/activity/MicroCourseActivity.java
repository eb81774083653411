/*
 * Shows one micro course, loaded from the server by the id extra, and displays its price from the
 * coursePrice extra. Buying requires assertUser and then checks whether the course is already paid
 * for. A paid course opens CourseContentActivity; otherwise an order is created and
 * PaymentActivity opens. The data field is filled by the info request and read by buy for bcinId
 * and the title.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.util.PXUtils;
import com.xm.px.util.StringUtils;

import java.util.HashMap;

/**
 * 微课介绍：已购买的课程直接学习，否则下单去付款。extras "id"（微课）、"coursePrice"（课程价格）
 */
public class MicroCourseActivity extends BaseActivity {
	MicroCourseActivity me = this;
	private String id;
	/**
	 * This starts as an empty map rather than null, so buy can read it before the info response
	 * arrives.
	 */
	private HashMap<String, Object> data = new HashMap<String, Object>();

	public static void showActivity(Activity context, Intent intent) {
		intent.setClass(context, MicroCourseActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.micro_course);
		id = getIntent().getStringExtra("id");
		((TextView) findViewById(R.id.price)).setText("￥" + StringUtils.chagneToString(getIntent().getStringExtra("coursePrice")));
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		findViewById(R.id.buy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (PXUtils.assertUser(me))
					buy();
			}
		});
		new AsyncFormAction(me) {
			@Override
			public boolean start() {
				setUrl("http://203.0.113.10:8080/pxs/microlecture/findHtmlCourseInfo.htm");
				addParam("id", id);
				return super.start();
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				// When data is not a map, failure is called and the title, teacher and description
				// stay unset.
				if (!(result.get("data") instanceof HashMap)) {
					failure(result);
					return;
				}
				data = (HashMap<String, Object>) result.get("data");
				((TextView) findViewById(R.id.title)).setText(StringUtils.chagneToString(data.get("title")));
				((TextView) findViewById(R.id.teacher)).setText(StringUtils.chagneToString(data.get("nickname")));
				((TextView) findViewById(R.id.content)).setText(StringUtils.chagneToString(data.get("describe")));
			}
		}.start();
	}

	/** 买过了就去学，没买就下单后打开付款页 */
	private void buy() {
		// The purchase and the order use bcinId from the course info, while the id extra is used
		// only to load and open the micro course.
		final String courseId = StringUtils.chagneToString(data.get("bcinId"));
		new AsyncFormAction(me, R.id.buy) {
			@Override
			public boolean start() {
				setUrl("http://203.0.113.10:8080/pxs/microlecture/isBuyCourse.htm");
				addParam("bcinId", courseId);
				addParam("buinId", PXUtils.getUid(me));
				return super.start();
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				// A payStatus of "1" means the course is already bought, so it opens directly
				// instead of creating an order.
				if ("1".equals(StringUtils.chagneToString(result.get("payStatus")))) {
					CourseContentActivity.showActivity(me, id, R.id.buy);
					return;
				}
				new AsyncFormAction(me, R.id.buy) {
					@Override
					public boolean start() {
						setUrl("http://203.0.113.10:8080/pxs/eback/IndentController/addCourseIndentInfo.htm");
						addParam("bcinId", courseId);
						// The order price is the coursePrice extra.
						addParam("price", getIntent().getStringExtra("coursePrice"));
						return super.start();
					}

					@Override
					public void handle(HashMap<String, Object> result) {
						if (!Boolean.TRUE.equals(result.get("success"))) {
							failure(result);
							return;
						}
						Intent intent = new Intent();
						// Payment extras are one-element arrays: the title, the order id biinId
						// under the key bideId, and tranPrice. bcinId is passed as a plain string.
						intent.putExtra("name", new String[] { StringUtils.chagneToString(data.get("title")) });
						intent.putExtra("bideId", new String[] { StringUtils.chagneToString(result.get("biinId")) });
						intent.putExtra("price", new String[] { StringUtils.chagneToString(result.get("tranPrice")) });
						intent.putExtra("bcinId", courseId);
						PaymentActivity.showActivity(me, intent);
					}
				}.start();
			}
		}.start();
	}
}
