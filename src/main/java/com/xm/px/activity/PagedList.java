/*
 * Adapter and pull-to-refresh listener in one. The constructor attaches it to the list view, load
 * empties the rows and starts a fetch, and each slide sends one page request whose answer is
 * merged into datas before a redraw. Screens add request fields through params and behaviour
 * through bind, loaded and deletable. Every outcome of a page request ends the widget's refresh
 * state.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.util.ListHelper;
import com.xm.px.util.PXUtils;
import com.xm.px.util.StringUtils;
import com.xm.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The paged list of the list screens, as ResolveListActivity pages: direction 2 asks for rows newer
 * than the first row's time, any other direction for rows older than the last one's (no time: the
 * first page; not logged in: nothing is sent). Rows are merged with ListHelper.fillData; each row shows its values in the item
 * layout's TextViews (keys[i] into ids[i]).
 */
class PagedList extends BaseAdapter implements PullToRefreshListView.OnSlideListener {
	final Activity me;
	final PullToRefreshListView listView;
	/**
	 * Extra form fields sent with every page request; a change takes effect on the next request,
	 * as TeacherListActivity does when it switches filters.
	 */
	final HashMap<String, String> params = new HashMap<String, String>();
	ArrayList<HashMap<String, Object>> datas = new ArrayList<HashMap<String, Object>>();
	private final String url, timeKey, idKey;
	private final int itemLayout;
	private final String[] keys;
	private final int[] ids;

	PagedList(Activity me, PullToRefreshListView listView, String url, String timeKey, String idKey,
			int itemLayout, String[] keys, int[] ids) {
		this.me = me;
		this.listView = listView;
		this.url = url;
		this.timeKey = timeKey;
		this.idKey = idKey;
		this.itemLayout = itemLayout;
		this.keys = keys;
		this.ids = ids;
		listView.setAdapter(this);
		listView.setOnSlideListener(this);
	}

	/** Empties the list and loads the first page. */
	void load() {
		// Clearing first means a slide that follows finds no rows, so it sends a null time.
		datas.clear();
		notifyDataSetChanged();
		listView.onSlideUp();
	}

	/** The row at a list position (header rows skipped); null for a header. */
	HashMap<String, Object> row(int position) {
		// Example: with one header view, list position 1 maps to datas[0], and position 0 maps to
		// -1, which gives null.
		position -= listView.getHeaderViewsCount();
		return position >= 0 && position < datas.size() ? datas.get(position) : null;
	}

	/** Called on the UI thread with each answer, after its rows are merged. */
	void loaded(HashMap<String, Object> result) {
	}

	/** Per-row extras beyond the texts. */
	void bind(View view, HashMap<String, Object> data) {
	}

	@Override
	public void onSlide(final int slide) {
		String t = null;
		// With rows timed A, B, C, direction 2 sends A and any other direction sends C.
		if (!datas.isEmpty())
			t = StringUtils.chagneToString(datas.get(slide == 2 ? 0 : datas.size() - 1).get(timeKey));
		final String time = t;
		new AsyncFormAction(me) {
			@Override
			public boolean start() {
				setUrl(url);
				for (String key : params.keySet())
					addParam(key, params.get(key));
				addParam("results", "10");
				addParam("direction", "" + slide);
				addParam("time", time);
				// If the action does not start, the refresh state is ended here, because no answer
				// will arrive to end it.
				if (!super.start())
					listView.onRefreshComplete();
				return true;
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				if (!Boolean.TRUE.equals(result.get("success"))) {
					failure(result);
					return;
				}
				// Rows are merged by idKey together with the slide direction; 30 is a fixed
				// argument passed to ListHelper.
				datas = ListHelper.fillData(datas, (ArrayList<HashMap<String, Object>>) result.get("data"),
						idKey, 30, slide);
				// loaded runs before notifyDataSetChanged, so anything a subclass changes there
				// appears in the same redraw.
				loaded(result);
				notifyDataSetChanged();
				listView.onRefreshComplete();
			}

			@Override
			protected void failure(HashMap<String, Object> result) {
				super.failure(result);
				listView.onRefreshComplete();
			}

			@Override
			protected void error(HashMap<String, Object> result) {
				listView.onRefreshComplete();
			}
		}.start();
	}

	/** A long press offers to delete the row: delUrl gets param = the row's idKey value. */
	void deletable(final String delUrl, final String param) {
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A header row yields null, and false is returned so the long press stays
				// unconsumed.
				final HashMap<String, Object> data = row(position);
				if (data == null)
					return false;
				new AlertDialog.Builder(me).setTitle("提示").setMessage("确定删除吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new AsyncFormAction(me) {
									@Override
									public boolean start() {
										setUrl(delUrl);
										addParam(param, StringUtils.chagneToString(data.get(idKey)));
										return super.start();
									}

									@Override
									public void handle(HashMap<String, Object> result) {
										if (!Boolean.TRUE.equals(result.get("success"))) {
											failure(result);
											return;
										}
										// Removes the row captured at the long press, compared by
										// content. If a reload has since replaced the rows and
										// none is equal, nothing changes.
										datas.remove(data);
										notifyDataSetChanged();
									}
								}.start();
							}
						}).setNegativeButton("取消", null).show();
				return true;
			}
		});
	}

	/** Shows text ("" for null) in the TextView id of view. */
	static void setText(View view, int id, Object text) {
		((TextView) view.findViewById(id)).setText(StringUtils.chagneToString(text));
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as is. Every id in ids is set again below, so no stale text
		// survives, and bind overrides must likewise set everything they touch.
		if (convertView == null)
			convertView = me.getLayoutInflater().inflate(itemLayout, parent, false);
		HashMap<String, Object> data = datas.get(position);
		// ids must have at least as many entries as keys, because both are indexed by i.
		for (int i = 0; i < keys.length; i++) {
			Object value = data.get(keys[i]);
			// Only the R.id.time field is formatted: a Long goes to the numeric parseTime, any
			// other non-null value goes through its string form, and null stays null and shows as
			// empty.
			if (ids[i] == R.id.time && value instanceof Long)
				value = PXUtils.parseTime((Long) value);
			else if (ids[i] == R.id.time && value != null)
				value = PXUtils.parseTime(value.toString());
			setText(convertView, ids[i], value);
		}
		bind(convertView, data);
		return convertView;
	}
}
