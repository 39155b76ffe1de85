/*
 * Robolectric tests for the profile, album, favourites, view history, call log and black list
 * screens reached from the "more" tab, run against the stub backend in server. Most tests first
 * call login, which clones a server user under a new id and stores it as the local user. They then
 * drive real activities by clicks. Robolectric does not pass a finished activity's result to its
 * caller, so the tests feed each result back by hand. Helpers read rows and list cells by building
 * fresh adapter views, and pickers runs before every test so camera and gallery intents resolve to
 * an activity.
 */
package com.pelbevio.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelbevio.AppTest;
import com.pelbevio.R;
import com.pelbevio.db.DBHelper;
import com.pelbevio.house.EstateDetailInfoActivity;
import com.pelbevio.main.MainActivity;
import com.pelbevio.model.CallsHistory;
import com.pelbevio.model.OtherUsersModel;
import com.pelbevio.model.User;
import com.pelbevio.stub.BackendServer;
import com.pelbevio.user.UserDetailActivity;
import com.pelbevio.widget.PullToRefreshView;

public class MineTest extends AppTest {

	/** The device's media scanner, called on a camera's file:// output (targetSdk < 30): it hands the file's URI back. */
	public static class Scanner extends android.content.ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public android.database.Cursor query(Uri u, String[] c, String w, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, android.content.ContentValues v) {
			return null;
		}

		public int delete(Uri u, String w, String[] a) {
			return 0;
		}

		public int update(Uri u, android.content.ContentValues v, String w, String[] a) {
			return 0;
		}
	}

	@Before
	public void pickers() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (String action : new String[] { MediaStore.ACTION_IMAGE_CAPTURE, Intent.ACTION_PICK }) {
			ResolveInfo ri = new ResolveInfo();
			ri.activityInfo = new ActivityInfo();
			ri.activityInfo.packageName = "com.example.gallery";
			ri.activityInfo.name = "Picker";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
					.addResolveInfoForIntent(new Intent(action).setType(Intent.ACTION_PICK.equals(action) ? "image/*" : null), ri);
		}
	}

	/** A server user copied from 1003 under a new id, stored as the logged-in user. */
	private static int login(int id) throws Exception {
		// The new server record is a JSON copy of user 1003 with only u_id changed. The local user
		// saved next carries the same id, so the app's reads and writes for it hit this row rather
		// than 1003's.
		server.data.getJSONArray("users").put(new JSONObject(server.find("users", "u_id", "1003").toString()).put("u_id", id));
		User u = new User();
		u.setUserID(id);
		u.setUserName("王强");
		u.setSignature("旧签名");
		DBHelper.getInstance(RuntimeEnvironment.getApplication()).SaveUser(u);
		// Returned so a caller can pass it straight on, as in seed("house_favs", login(2003),
		// ...).
		return id;
	}

	/** The "more" tab of the main screen. */
	private static Activity more() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Clicking radio_button5 switches the tab host, and getCurrentActivity then gives the
		// embedded activity of that tab, not MainActivity itself.
		main.findViewById(R.id.radio_button5).performClick();
		return main.getCurrentActivity();
	}

	private static <T extends Activity> T row(Activity more, int id, Class<T> type) {
		// Taps the view with this id on the given screen and returns the activity of the given
		// type that the tap started, as built by next.
		more.findViewById(id).performClick();
		return next(more, type);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String rowText(Activity a, int row) {
		// Profile rows are compound views, and the shown value sits in the row's right_txt_1
		// child.
		return ((TextView) a.findViewById(row).findViewById(R.id.right_txt_1)).getText().toString();
	}

	private static int count(Activity a) {
		AdapterView<?> v = (AdapterView<?>) a.findViewById(R.id.listView);
		// A list whose data has not arrived has no adapter yet; reporting 0 lets waitFor poll
		// count before the first load.
		return v.getAdapter() == null ? 0 : v.getAdapter().getCount();
	}

	private static TextView cell(Activity a, int id, int position, int view) {
		AdapterView<?> v = (AdapterView<?>) a.findViewById(id);
		// Builds a fresh item view with no convertView, so the text reflects the adapter's data
		// for that position whether or not the row is on screen.
		return (TextView) v.getAdapter().getView(position, null, v).findViewById(view);
	}

	private static void clickItem(Activity a, int id, int position) {
		AdapterView<?> v = (AdapterView<?>) a.findViewById(id);
		// Passes a freshly built row view and uses the position as both position and row id.
		v.performItemClick(v.getAdapter().getView(position, null, v), position, position);
	}

	private static void choose(int item) {
		// Taps an item of the newest dialog, then resets the shadow so a later
		// getLatestAlertDialog returns only a dialog shown after this choice, or null.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		ShadowAlertDialog.reset();
	}

	private static File image() throws Exception {
		// A real 400x600 JPEG in a temp file, so code that decodes the picked or captured file
		// gets a bitmap.
		File f = File.createTempFile("pick", ".jpg");
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	/** Returns RESULT_OK with data for the last activity a started for a result. */
	private static Intent answer(Activity a, Intent data) {
		// Pops the pending for-result intent, so successive calls answer requests in the order
		// they were made; the returned intent lets the caller check what was asked for.
		Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(started, Activity.RESULT_OK, data);
		return started;
	}

	@Test
	public void profileEditsEachFieldAvatarAndRefusedSave() throws Exception {
		// The profile screen fills its rows after opening, hence the wait on the nickname row
		// before any check.
		int id = login(2001);
		final UserProfileActivity p = row(more(), R.id.btnUserIcon, UserProfileActivity.class);
		waitFor(() -> rowText(p, R.id.btnNickName).equals("王强"));
		assertEquals("男", rowText(p, R.id.btnGender));
		assertEquals("旧签名", rowText(p, R.id.btnSigniture));

		p.findViewById(R.id.btnCareer).performClick();
		UserProfileInputActivity in = next(p, UserProfileInputActivity.class);
		assertEquals("职业", text(in, R.id.title));
		((EditText) in.findViewById(R.id.edittext)).setText("律师");
		in.findViewById(R.id.btn_next).performClick();
		// The input screen's result is delivered with its launching intent, so the profile screen
		// sees the answer to the request it made.
		shadowOf(p).receiveResult(in.getIntent(), shadowOf(in).getResultCode(), shadowOf(in).getResultIntent());
		assertEquals("律师", rowText(p, R.id.btnCareer));
		p.findViewById(R.id.btnGender).performClick();
		// Dialog items are zero-based while the stored values are not: the final server check
		// expects gender 2 for item 1 and age 30 for item 29.
		choose(1);
		p.findViewById(R.id.btnAge).performClick();
		choose(29);

		final MySignatureActivity sig = row(p, R.id.btnSigniture, MySignatureActivity.class);
		((EditText) sig.findViewById(R.id.editSignature)).setText("新签名");
		sig.findViewById(R.id.btn_next).performClick();
		// The local user already holds the new signature before the profile itself is saved, as
		// the check two lines below shows.
		waitFor(() -> sig.isFinishing());
		shadowOf(p).receiveResult(sig.getIntent(), shadowOf(sig).getResultCode(), shadowOf(sig).getResultIntent());
		assertEquals("新签名", rowText(p, R.id.btnSigniture));
		assertEquals("新签名", DBHelper.getInstance(p).GetUserInfo().getSignature());

		p.findViewById(R.id.btnNickName).performClick();
		in = next(p, UserProfileInputActivity.class);
		((EditText) in.findViewById(R.id.edittext)).setText("");
		in.findViewById(R.id.btn_next).performClick();
		shadowOf(p).receiveResult(in.getIntent(), shadowOf(in).getResultCode(), shadowOf(in).getResultIntent());
		// With the nickname now empty, saving must fail. A progress dialog shows first, so the
		// wait skips it and takes the next alert, whose message is checked, and the screen stays
		// open.
		p.findViewById(R.id.btn_next).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		assertEquals("保存错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(!p.isFinishing());
		// Cleared so the avatar choice below reads its own dialog.
		ShadowAlertDialog.reset();

		p.findViewById(R.id.btnUserIcon).performClick();
		// Item 1 picks from the gallery. Answering with the image file makes the screen start a
		// crop request, which is answered with a 150x150 bitmap under the data extra.
		choose(1);
		answer(p, new Intent().setData(Uri.fromFile(image())));
		Intent crop = answer(p, new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		p.findViewById(R.id.btnNickName).performClick();
		in = next(p, UserProfileInputActivity.class);
		((EditText) in.findViewById(R.id.edittext)).setText("强哥");
		in.findViewById(R.id.btn_next).performClick();
		shadowOf(p).receiveResult(in.getIntent(), shadowOf(in).getResultCode(), shadowOf(in).getResultIntent());
		// This save carries every edit above; the check joins the server fields as
		// name|gender|age|job|signature.
		p.findViewById(R.id.btn_next).performClick();
		waitFor(() -> p.isFinishing());
		JSONObject u = server.find("users", "u_id", String.valueOf(id));
		assertEquals("强哥|2|30|律师|新签名", u.getString("u_name") + "|" + u.getString("u_gender") + "|" + u.getString("u_age") + "|"
				+ u.getString("u_job") + "|" + u.getString("u_signature"));
		assertEquals("强哥", DBHelper.getInstance(p).GetUserInfo().getUserName());
		// The avatar is stored under the key avatar plus the user id, e.g. avatar2001.
		assertNotNull(server.image("avatar" + id));
		// the next login shows the new name
		u.put("u_mobile", "13900002001");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.account)).setText("13900002001");
		((EditText) login.findViewById(R.id.password)).setText("123456");
		login.findViewById(R.id.login).performClick();
		waitFor(login::isFinishing);
		assertEquals("强哥", DBHelper.getInstance(p).GetUserInfo().getUserName());
	}

	private static String keys(int uid) throws Exception {
		// Collects the up_key of each photo row owned by uid in array order, separated by spaces,
		// e.g. k1 and k2 give "k1 k2"; a user with no rows gives "".
		JSONArray a = server.data.getJSONArray("user_photos");
		String s = "";
		for (int i = 0; i < a.length(); i++) {
			s += a.getJSONObject(i).getInt("u_id") == uid ? a.getJSONObject(i).getString("up_key") + " " : "";
		}
		return s.trim();
	}

	@Test
	public void albumUploadsFromCameraAndGalleryAndDeletesTheShownPhoto() throws Exception {
		int id = login(2002);
		final UserProfileActivity p = row(more(), R.id.btnUserIcon, UserProfileActivity.class);
		waitFor(() -> rowText(p, R.id.btnNickName).length() > 0);
		final MyAlbumActivity a = row(p, R.id.btnGallery, MyAlbumActivity.class);
		// Registered after the album opens and before any camera result arrives, so the scan call
		// for a captured path returns its file URI.
		Robolectric.setupContentProvider(Scanner.class, MediaStore.AUTHORITY);
		// An empty album shows 1 / 0 in its index label.
		waitFor(() -> text(a, R.id.photoview_index).equals("1 / 0"));

		a.findViewById(R.id.btn_next).performClick();
		choose(0);
		Intent notImage = shadowOf(a).getNextStartedActivityForResult().intent;
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no image file, no bitmap
		shadowOf(a).receiveResult(notImage, Activity.RESULT_OK, null); // the camera wrote no image
		// No photo row exists for this user, so the failed capture uploaded nothing.
		assertEquals("", keys(id));

		a.findViewById(R.id.btn_next).performClick();
		choose(0);
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera intent names its output file in EXTRA_OUTPUT. Moving a real JPEG to that path
		// plays the camera's part, and the result again carries no data.
		assertTrue(image().renameTo(new File(out.getPath())));
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		waitFor(() -> text(a, R.id.title).equals("1 / 1"));
		a.findViewById(R.id.btn_next).performClick();
		choose(1);
		answer(a, new Intent().setData(Uri.fromFile(image())));
		waitFor(() -> text(a, R.id.photoview_index).equals("1 / 2"));
		// Keys follow upload order: index 0 is the camera photo, index 1 the gallery photo, whose
		// image the server holds.
		String[] uploaded = keys(id).split(" ");
		assertEquals(2, uploaded.length);
		assertNotNull(server.image(uploaded[1]));

		a.findViewById(R.id.photoview_next).performClick();
		assertEquals("2 / 2", text(a, R.id.title));
		a.findViewById(R.id.btn_next).performClick();
		// On the second photo, item 2 deletes the photo on show, so the key left is the camera
		// photo's, uploaded[0].
		choose(2);
		waitFor(() -> text(a, R.id.title).equals("1 / 1"));
		assertEquals(uploaded[0], keys(id));
		a.findViewById(R.id.btn_next).performClick();
		choose(2);
		waitFor(() -> text(a, R.id.title).equals("1 / 0"));
		// No dialog has appeared since the last choose, so deleting the final photo raised no
		// error.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("", keys(id));
	}

	@Test
	public void albumThumbCellOpensTheAlbumAtThatPhoto() {
		// User 1001's photos come from the stub server without a login. Tapping grid cell 3 opens
		// the album at that photo, shown one-based as 4 of 9.
		MyAlbumThumbActivity t = Robolectric.buildActivity(MyAlbumThumbActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				MyAlbumThumbActivity.class).putExtra("UserID", "1001").putExtra("UserName", "张伟")).setup().get();
		waitFor(() -> ((AdapterView<?>) t.findViewById(R.id.grid_user_photo)).getAdapter() != null);
		clickItem(t, R.id.grid_user_photo, 3);
		final MyAlbumActivity a = next(t, MyAlbumActivity.class);
		waitFor(() -> text(a, R.id.title).equals("4 / 9"));
	}

	private static void seed(String array, int uid, int... houses) throws Exception {
		for (int h : houses) {
			// Appends one row per house id, with both ids as strings; a repeated id gives a
			// repeated row, which the history test relies on.
			server.data.getJSONArray(array).put(new JSONObject().put("u_id", String.valueOf(uid)).put("h_id", String.valueOf(h)));
		}
	}

	@Test
	public void favouritesListTheSavedEstatesAndOpenTheDetail() throws Exception {
		seed("house_favs", login(2003), 1, 3, 5);
		final MyFavoriteActivity f = row(more(), R.id.myfavorite, MyFavoriteActivity.class);
		waitFor(() -> count(f) == 3);
		assertEquals("城南商铺|售罄", cell(f, R.id.listView, 0, R.id.estateName).getText() + "|" + cell(f, R.id.listView, 0, R.id.status).getText());
		assertEquals("待售", cell(f, R.id.listView, 1, R.id.status).getText().toString());
		assertEquals("在售", cell(f, R.id.listView, 2, R.id.status).getText().toString());
		ShadowAlertDialog.reset();
		// A pull-up after all three rows asks for more and gets a no-more-data dialog without
		// adding rows; the reset above makes the wait see only that dialog.
		f.onFooterRefresh(null);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(f.getString(R.string.msg_no_more_data), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(3, count(f));
		// The third row opens estate 1, the first one seeded.
		clickItem(f, R.id.listView, 2);
		assertEquals("1", shadowOf(f).getNextStartedActivity().getStringExtra("EstateID"));
	}

	@Test
	public void historyListsViewedEstatesAndClearsAll() throws Exception {
		int id = login(2004);
		// House 2 is seeded twice, yet the list shows two rows, so a repeated view appears once.
		seed("house_view_history", id, 2, 4, 2);
		final ViewHistoryActivity h = row(more(), R.id.viewhistory, ViewHistoryActivity.class);
		waitFor(() -> count(h) == 2);
		assertEquals("金地国际", cell(h, R.id.listView, 0, R.id.estateName).getText().toString());
		clickItem(h, R.id.listView, 1);
		assertEquals(EstateDetailInfoActivity.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
		// btn_next clears the history: the screen finishes with a toast and the server drops this
		// user's rows.
		h.findViewById(R.id.btn_next).performClick();
		waitFor(() -> h.isFinishing());
		assertEquals("浏览历史已经被清空", ShadowToast.getTextOfLatestToast());
		// u_id is stored as a string, so the quoted id appears in the JSON text only if some row
		// for this user remains.
		assertTrue(!server.data.getJSONArray("house_view_history").toString().contains("\"" + id + "\""));
	}

	@Test
	public void favouritesAndHistoryAskAgainForAPageThatFailedToLoad() throws Exception {
		int id = login(2007);
		seed("house_favs", id, 1, 3);
		seed("house_view_history", id, 2, 4);
		// [1, 2, 2] means the failed page 2 is requested again rather than skipped to page 3.
		assertEquals("[1, 2, 2]", pagesWhenPageTwoFailsOnce("house_fav/list_all", R.id.myfavorite, MyFavoriteActivity.class));
		assertEquals("[1, 2, 2]", pagesWhenPageTwoFailsOnce("house_view_history/list_all", R.id.viewhistory, ViewHistoryActivity.class));
	}

	/** The pages a list of the "more" tab asks for: opened, then pulled up twice, the first pull-up failing. */
	private static String pagesWhenPageTwoFailsOnce(String api, int row, Class<? extends Activity> type) throws Exception {
		final List<String> pages = new ArrayList<String>();
		final BackendServer.Api real = server.apis.get(api);
		// Records each request's page and fails only the second request with HTTP 500, passing
		// every other one to the real handler.
		server.apis.put(api, r -> {
			pages.add(r.p("page"));
			return pages.size() == 2 ? BackendServer.fail(500, "down") : real.handle(r);
		});
		try {
			final Activity a = row(more(), row, type);
			waitFor(() -> count(a) == 2);
			ShadowAlertDialog.reset();
			((PullToRefreshView.OnFooterRefreshListener) a).onFooterRefresh(null);
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			((PullToRefreshView.OnFooterRefreshListener) a).onFooterRefresh(null);
			waitFor(() -> pages.size() == 3);
			return pages.toString();
		} finally {
			// Restores the real handler even when a wait or assertion throws, so the failing
			// wrapper cannot affect later requests.
			server.apis.put(api, real);
		}
	}

	@Test
	public void callLogNewestFirstOpensAndDeletesRows() throws Exception {
		// Calls are written to the local database before the screen opens, and the list is checked
		// at once without a wait.
		login(2005);
		DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
		String[][] calls = { { "1", "翠湖花园", "estate", "2024-05-01 09:30:00" }, { "1002", "李娜", "user", "2024-05-01 13:05:00" } };
		for (String[] c : calls) {
			CallsHistory h = new CallsHistory();
			h.setCallId(c[0]);
			h.setCallTitle(c[1]);
			h.setCallType(c[2]);
			h.setCallDt(c[3]);
			h.setCallIcon("");
			db.SaveCall(h);
		}
		CallsHistoryActivity c = row(more(), R.id.mycall, CallsHistoryActivity.class);
		// The user call has the later timestamp and comes first, so the list runs newest first.
		assertEquals("李娜", cell(c, R.id.listView, 0, R.id.callTitle).getText().toString());
		clickItem(c, R.id.listView, 0);
		assertEquals("1002", next(c, UserDetailActivity.class).getIntent().getStringExtra("UserID"));
		clickItem(c, R.id.listView, 1);
		assertEquals("1", shadowOf(c).getNextStartedActivity().getStringExtra("EstateID"));
		AdapterView<?> list = (AdapterView<?>) c.findViewById(R.id.listView);
		// Long-clicking row 0, the user call, and choosing item 0 deletes it; the database then
		// holds only the estate call.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		choose(0);
		assertEquals(1, count(c));
		assertEquals("翠湖花园", db.getCallsList().get(0).getCallTitle());
	}

	@Test
	public void blackListShowsBlockedUsersAndOpensThem() throws Exception {
		login(2006);
		OtherUsersModel m = new OtherUsersModel();
		m.setuId("1002");
		m.setuName("李娜");
		m.setUserRole(OtherUsersModel.UserRole.BlackList);
		// One local user with role BlackList gives exactly one row in the black list.
		DBHelper.getInstance(RuntimeEnvironment.getApplication()).InsertOtherUsers(m);
		SettingActivity s = row(more(), R.id.setting, SettingActivity.class);
		BlackListActivity b = row(s, R.id.list_button_7, BlackListActivity.class);
		assertEquals(1, count(b));
		assertEquals("李娜", cell(b, R.id.listView, 0, R.id.userName).getText().toString());
		clickItem(b, R.id.listView, 0);
		assertEquals("1002", next(b, UserDetailActivity.class).getIntent().getStringExtra("UserID"));
	}
}
