/*
 * Robolectric tests for client recommendation and the commission list, run against the stub
 * BackendServer. Its `data` tables are edited directly, and its `apis` handler map is wrapped to
 * record the requested pages or to fail calls. `loggedInMore` clones server user 1003 under a new
 * id, saves it as the local user and opens the "more" tab. Each test uses its own id (3001 to
 * 3004), so the client rows of one test never show up in another. Tests that replace a handler put
 * the real one back in finally, because the map is shared with later tests.
 */
package com.pelbevio.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevio.AppTest;
import com.pelbevio.R;
import com.pelbevio.db.DBHelper;
import com.pelbevio.house.DistrictListActivity;
import com.pelbevio.house.EstateDetailInfoActivity;
import com.pelbevio.main.MainActivity;
import com.pelbevio.model.User;
import com.pelbevio.stub.BackendServer;

public class ClientTest extends AppTest {

	/** A server user under a new id, stored as the logged-in user; returns the "more" tab. */
	private static Activity loggedInMore(int id) throws Exception {
		// Copies user 1003's server record under the new id, so the server knows the id that is
		// saved locally.
		server.data.getJSONArray("users").put(new JSONObject(server.find("users", "u_id", "1003").toString()).put("u_id", id));
		User u = new User();
		u.setUserID(id);
		u.setUserName("王强");
		DBHelper.getInstance(RuntimeEnvironment.getApplication()).SaveUser(u);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// radio_button5 is the tab StartTest pairs with MyMoreActivity.
		main.findViewById(R.id.radio_button5).performClick();
		return main.getCurrentActivity();
	}

	private static <T extends Activity> T row(Activity more, int id, Class<T> type) {
		more.findViewById(id).performClick();
		return next(more, type);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String dialogAfterSubmit(Activity r) {
		// Clears earlier dialogs so the wait only sees what this submit produces. Progress dialogs
		// are skipped by class name, so the message returned is the one from the result dialog.
		ShadowAlertDialog.reset();
		r.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !ShadowAlertDialog.getLatestAlertDialog().getClass().getName().contains("Progress"));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Rows of the list (without a header), as "cell|cell|..." of the given views. */
	private static String rows(Activity a, int... views) {
		ListView v = (ListView) a.findViewById(R.id.listView);
		String s = "";
		// Skips header rows, as `count` does. For views (name, tel, status), each row comes out as
		// "a|b|c\n".
		for (int i = v.getHeaderViewsCount(); i < v.getAdapter().getCount(); i++) {
			View item = v.getAdapter().getView(i, null, v);
			for (int id : views) {
				s += ((TextView) item.findViewById(id)).getText() + (id == views[views.length - 1] ? "\n" : "|");
			}
		}
		return s;
	}

	private static int count(Activity a) {
		ListView v = (ListView) a.findViewById(R.id.listView);
		return v.getAdapter() == null ? 0 : v.getAdapter().getCount() - v.getHeaderViewsCount();
	}

	@Test
	public void recommendAClientThenSeeItInMyClients() throws Exception {
		Activity more = loggedInMore(3001);
		RecmdClientActivity r = row(more, R.id.recommandclient, RecmdClientActivity.class);
		r.findViewById(R.id.btn_submit).performClick();
		// Empty fields are checked on the device, the name before the phone, and each failure is
		// reported by toast.
		assertEquals("请输入客户姓名", ShadowToast.getTextOfLatestToast());
		type(r, R.id.txtClientName, "陈晨");
		r.findViewById(R.id.btn_submit).performClick();
		assertEquals("请输入客户电话", ShadowToast.getTextOfLatestToast());
		type(r, R.id.txtClientTel, "not a phone");
		// A malformed phone passes the device checks; the server refuses it, and the refusal comes
		// back as a dialog.
		assertEquals("保存错误", dialogAfterSubmit(r));

		type(r, R.id.txtClientTel, "13912345678");
		r.findViewById(R.id.txtClientArea).performClick();
		DistrictListActivity d = next(r, DistrictListActivity.class);
		ListView districts = (ListView) d.findViewById(R.id.listView);
		// Picks the third district; `btn_next` then sets the result.
		districts.performItemClick(null, 2, 2);
		d.findViewById(R.id.btn_next).performClick();
		// Robolectric does not deliver activity results by itself, so the district screen's result
		// is handed to the form here.
		shadowOf(r).receiveResult(d.getIntent(), shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		String area = ((TextView) r.findViewById(R.id.txtClientArea)).getText().toString();
		type(r, R.id.txtClientEstate, "翠湖花园");
		type(r, R.id.txtClientRemark, "周末看房");
		assertEquals("推荐客户成功", dialogAfterSubmit(r));
		JSONArray all = server.data.getJSONArray("recommend_consumers");
		JSONObject c = all.getJSONObject(all.length() - 1);
		// The newest server row must carry every field of the form, with progress status "0".
		assertEquals("3001|陈晨|13912345678|" + area + "|翠湖花园|周末看房|0", c.getString("u_id") + "|" + c.getString("rc_name") + "|"
				+ c.getString("rc_phone") + "|" + c.getString("rc_area") + "|" + c.getString("rc_house_name") + "|"
				+ c.getString("rc_comment") + "|" + c.getString("rc_progress_status"));

		final MyClientsActivity mine = row(more, R.id.myclients, MyClientsActivity.class);
		waitFor(() -> count(mine) == 1);
		// Progress status 0 is shown as "待确认".
		assertEquals("陈晨|13912345678|待确认\n", rows(mine, R.id.rc_Name, R.id.rc_Tel, R.id.rc_status));
	}

	@Test
	public void myClientsPageShowStatusesAndToggleClosedOnes() throws Exception {
		JSONArray all = server.data.getJSONArray("recommend_consumers");
		// Twelve rows whose status is i % 5 and whose phone ends in i % 10.
		for (int i = 0; i < 12; i++) {
			all.put(new JSONObject().put("u_id", "3002").put("rc_name", "客户" + i).put("rc_phone", "1390000000" + i % 10)
					.put("rc_progress_status", String.valueOf(i % 5)));
		}
		final MyClientsActivity mine = row(loggedInMore(3002), R.id.myclients, MyClientsActivity.class);
		waitFor(() -> count(mine) == 10);
		// Newest first, 10 per page. Row 11 has status 1, row 10 has 0, row 9 has 4, row 8 has 3
		// and row 7 has 2; this pins how each status code maps to its label.
		assertTrue(rows(mine, R.id.rc_Name, R.id.rc_status).startsWith("客户11|带看中\n客户10|待确认\n客户9|未知错误\n客户8|无效客户\n客户7|已成交\n"));
		mine.onFooterRefresh(null);
		waitFor(() -> count(mine) == 12);
		ShadowAlertDialog.reset();
		mine.onFooterRefresh(null);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(mine.getString(R.string.msg_no_more_data), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		TextView toggle = (TextView) mine.findViewById(R.id.btn_next);
		toggle.performClick();
		// The toggle keeps only status 2, which for i < 12 means rows 7 and 2, and changes its
		// label.
		assertEquals("客户7|已成交\n客户2|已成交\n", rows(mine, R.id.rc_Name, R.id.rc_status));
		assertEquals("全部客户", toggle.getText().toString());
		toggle.performClick();
		assertEquals(12, count(mine));
	}

	@Test
	public void myClientsAskAgainForAPageThatFailedToLoad() throws Exception {
		JSONArray all = server.data.getJSONArray("recommend_consumers");
		for (int i = 0; i < 12; i++) {
			all.put(new JSONObject().put("u_id", "3004").put("rc_name", "客户" + i).put("rc_phone", "13900000000").put("rc_progress_status", "0"));
		}
		// The wrapper logs the page of every request and fails the second one with 500. The
		// expected log [1, 2, 2] shows that the failed page 2 is requested again instead of the
		// list moving on to page 3.
		final List<String> pages = new ArrayList<String>();
		final BackendServer.Api real = server.apis.get("recommend_consumer/list_all");
		server.apis.put("recommend_consumer/list_all", r -> {
			pages.add(r.p("page"));
			return pages.size() == 2 ? BackendServer.fail(500, "down") : real.handle(r);
		});
		try {
			final MyClientsActivity mine = row(loggedInMore(3004), R.id.myclients, MyClientsActivity.class);
			waitFor(() -> count(mine) == 10);
			ShadowAlertDialog.reset();
			mine.onFooterRefresh(null);
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			mine.onFooterRefresh(null);
			waitFor(() -> pages.size() == 3);
			assertEquals("[1, 2, 2]", pages.toString());
			waitFor(() -> count(mine) == 12);
		} finally {
			server.apis.put("recommend_consumer/list_all", real);
		}
	}

	@Test
	public void commissionEstatesOpenDetailAndRecommendFormForTheirRow() throws Exception {
		final EstatePayActivity pay = row(loggedInMore(3003), R.id.estatespay, EstatePayActivity.class);
		waitFor(() -> count(pay) == 4);
		// The lookbehind split cuts after each newline and keeps it, so [0] is the whole first row
		// including its "\n".
		assertEquals("翠湖花园|平均佣金:￥10000元|10000元\n", rows(pay, R.id.estateName, R.id.currentPrice, R.id.payAmount).split("(?<=\n)")[0]);
		ListView list = (ListView) pay.findViewById(R.id.listView);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, first.findViewById(R.id.h_has_yong).getVisibility());

		// Position 1 maps straight to `houses[1]`, because this list has no header.
		list.performItemClick(null, 1, 1);
		assertEquals(server.data.getJSONArray("houses").getJSONObject(1).getString("h_id"),
				next(pay, EstateDetailInfoActivity.class).getIntent().getStringExtra("EstateID"));

		// row 0's view recycled for row 2 recommends row 2's estate
		list.getAdapter().getView(2, first, list).findViewById(R.id.recommandClient).performClick();
		final RecmdClientActivity r = next(pay, RecmdClientActivity.class);
		assertEquals(server.data.getJSONArray("houses").getJSONObject(3).getString("h_name"),
				((TextView) r.findViewById(R.id.txtClientEstate)).getText().toString());
		// A form opened from the commission list shows the commission section.
		assertEquals(View.VISIBLE, r.findViewById(R.id.lin_fanyong).getVisibility());
		type(r, R.id.txtClientName, "林峰");
		type(r, R.id.txtClientTel, "13700000000");
		dialogAfterSubmit(r);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> r.isFinishing());
	}

	@Test
	public void commissionListAsksAgainForAPageThatFailedToLoad() {
		final List<String> pages = new ArrayList<String>();
		final BackendServer.Api real = server.apis.get("money_house/list_all");
		server.apis.put("money_house/list_all", r -> {
			pages.add(r.p("page"));
			return pages.size() == 2 ? BackendServer.fail(500, "down") : real.handle(r);
		});
		try {
			final EstatePayActivity pay = Robolectric.buildActivity(EstatePayActivity.class).setup().get();
			waitFor(() -> count(pay) == 4);
			pay.onFooterRefresh(null);
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			pay.onFooterRefresh(null);
			waitFor(() -> pages.size() == 3);
			assertEquals("[1, 2, 2]", pages.toString());
		} finally {
			server.apis.put("money_house/list_all", real);
		}
	}

	@Test
	public void loggedOutTabsAskForLoginAndEmptyListReloadsOnTap() throws Exception {
		BackendServer.Api real = server.apis.get("money_house/list_all");
		// Every list call fails, so the first load shows the no-more-data alert and the empty-list
		// view.
		server.apis.put("money_house/list_all", q -> BackendServer.fail(500, "down"));
		try {
			final EstatePayActivity pay = Robolectric.buildActivity(EstatePayActivity.class).setup().get();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals(pay.getString(R.string.msg_no_more_data), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			assertEquals(View.VISIBLE, pay.findViewById(R.id.list_no_result).getVisibility());
			server.apis.put("money_house/list_all", real);
			// The handler is restored first, so tapping the empty view reloads all four rows.
			pay.findViewById(R.id.list_no_result).performClick();
			waitFor(() -> count(pay) == 4);
			ListView list = (ListView) pay.findViewById(R.id.listView);
			// Recommending from a row with no saved user starts LoginActivity for a result.
			list.getAdapter().getView(0, null, list).findViewById(R.id.recommandClient).performClick();
			assertEquals(LoginActivity.class.getName(), shadowOf(pay).getNextStartedActivityForResult().intent.getComponent().getClassName());
		} finally {
			server.apis.put("money_house/list_all", real);
		}

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The radio_button4 tab holds a recommend form; submitting it without a user starts login
		// and leaves the form open.
		main.findViewById(R.id.radio_button4).performClick();
		Activity r = main.getCurrentActivity();
		type(r, R.id.txtClientName, "陈晨");
		type(r, R.id.txtClientTel, "13912345678");
		r.findViewById(R.id.btn_submit).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(r).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertFalse(r.isFinishing());
	}
}
