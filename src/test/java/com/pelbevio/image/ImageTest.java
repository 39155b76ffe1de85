/*
 * Robolectric tests of how the chat picks, sends and browses images, run against a fake media
 * table. Media is a content provider registered under the MediaStore authority, with rows kept in
 * a static list; photo copies a placeholder file to the SD path and inserts a row through the
 * content resolver. Before each test, the setup clears those rows and the shared AppSingleton list
 * and then logs in through LoginActivity, so every test starts with a logged-in user and an empty
 * table. Cloud serves rows that have a display name but no file path.
 */
package com.pelbevio.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.fl.image.browse.ui.ImageDetailActivity;
import com.fl.image.browse.ui.ImageGridActivity;
import com.fl.image.browse.ui.SDCardMediaFolderCountActivity;
import com.pelbevio.AppTest;
import com.pelbevio.R;
import com.pelbevio.chat.ChatActivity;
import com.pelbevio.chat.ChatAlbumBrowseActivity;
import com.pelbevio.chat.ChatMessageDbAdapter;
import com.pelbevio.common.AppSingleton;
import com.pelbevio.common.FLFile;
import com.pelbevio.model.FileModel;
import com.pelbevio.setting.LoginActivity;
import com.privarel.chatapp.data.UserInfo;

public class ImageTest extends AppTest {

	/** The device's image table, as MediaStore keeps it: rows as inserted, newest first. */
	public static class Media extends ContentProvider {
		/**
		 * Static, so Media, Cloud and every test share it; the per-test setup clears it.
		 */
		static final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The ID is size + 1 taken before the add, and the returned URI uses the size after
			// it, so both match: the first photo gets _ID 1 and a URI ending in "/1".
			values.put(MediaStore.Images.Media._ID, rows.size() + 1);
			rows.add(0, values);
			return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// A null projection falls back to DATA and ORIENTATION. The URI, selection and order
			// are ignored, so every query returns every row, and columns a row lacks come back
			// null.
			columns = columns != null ? columns : new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION };
			MatrixCursor c = new MatrixCursor(columns);
			for (ContentValues v : rows) {
				Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					row[i] = v.get(columns[i]);
				}
				c.addRow(row);
			}
			return c;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) { // the scan of a file the camera is to write
			Bundle out = new Bundle();
			// Returns the file URI of arg under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	/** A cloud app's photos: names only, no file on the device. */
	public static class Cloud extends Media {
		/**
		 * Keeps the most recent cursor so the test can check afterwards that the caller closed it.
		 */
		static Cursor last;

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// The only column is DISPLAY_NAME, so no file path can be read from this row.
			MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			c.addRow(new Object[] { "c.png" });
			return last = c;
		}
	}

	@Before
	public void login() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo()); // the chat's send sound
		// With storage reported as mounted, the SD-card path used by photo is available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Media.rows.clear();
		AppSingleton.listFileImg = null;
		// Registering Media under MediaStore.AUTHORITY makes resolver calls for images reach this
		// provider.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.account)).setText("13800000001");
		((EditText) login.findViewById(R.id.password)).setText("123456");
		login.findViewById(R.id.login).performClick();
		waitFor(login::isFinishing);
	}

	/** A photo the device holds in folder, written to the SD card and listed in MediaStore. */
	private static String photo(String folder, String name) throws Exception {
		// Files.copy without a replace option fails if the target already exists, so each photo in
		// a test needs its own name.
		File f = new File(FLFile.getSDPath(), folder + "/" + name);
		f.getParentFile().mkdirs();
		Files.copy(new File("stubs/placeholder.png").toPath(), f.toPath());
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DATA, f.getPath());
		v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder);
		v.put(MediaStore.Images.Media.ORIENTATION, 0);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		return f.getPath();
	}

	private static ActivityController<ChatActivity> chat() {
		UserInfo user = new UserInfo();
		user.setUuid("1002");
		user.setUserName("李娜");
		return Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chat_to_user", user)).setup();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the clicked row so the caller can read its labels.
	 */
	private static View item(Activity a, int id, int position) {
		AdapterView<?> v = (AdapterView<?>) a.findViewById(id);
		View row = v.getAdapter().getView(position, null, v);
		v.performItemClick(row, position, position);
		return row;
	}

	private static int count(Activity a, int id) {
		AdapterView<?> v = (AdapterView<?>) a.findViewById(id);
		return v.getAdapter() == null ? 0 : v.getAdapter().getCount();
	}

	@Test
	public void picksPhotosOfAFolderAndSendsThemToTheChat() throws Exception {
		String a = photo("DCIM", "a.png"), b = photo("DCIM", "b.png");
		photo("Screenshots", "s.png");
		ActivityController<ChatActivity> c = chat();
		c.get().findViewById(R.id.chat_take_photo).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_album).performClick();
		final SDCardMediaFolderCountActivity folders = next(c.get(), SDCardMediaFolderCountActivity.class);
		waitFor(() -> count(folders, R.id.media_gv) == 2);
		// Two folders are listed; the assertions fix DCIM at position 1 with its 2 photos.
		View dcim = item(folders, R.id.media_gv, 1);
		assertEquals("DCIM", ((TextView) dcim.findViewById(R.id.folder_name)).getText().toString());
		assertEquals("2", ((TextView) dcim.findViewById(R.id.media_files_count)).getText().toString());

		ImageGridActivity grid = next(folders, ImageGridActivity.class);
		assertEquals(2, count(grid, R.id.media_in_folder_gv));
		grid.findViewById(R.id.media_send).performClick(); // nothing picked: nothing goes
		assertEquals(null, shadowOf(grid).getNextStartedActivity());
		// Pick position 0, pick position 1, then tap 1 again to unpick it, which leaves a count of
		// 1. Picking 1 once more makes two photos go.
		item(grid, R.id.media_in_folder_gv, 0);
		item(grid, R.id.media_in_folder_gv, 1);
		item(grid, R.id.media_in_folder_gv, 1); // a second tap unpicks it
		assertEquals("1", text(grid, R.id.mediaCount));
		item(grid, R.id.media_in_folder_gv, 1);
		grid.findViewById(R.id.media_send).performClick();
		Intent back = shadowOf(grid).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), back.getComponent().getClassName());
		// "from" = "4" marks the return as a set of picked album photos. b, inserted after a,
		// comes first in the list that is sent.
		assertEquals("4", back.getStringExtra("from"));
		assertEquals(b, AppSingleton.listFileImgSend.get(0).getfile_path());
		assertEquals(a, AppSingleton.listFileImgSend.get(1).getfile_path());
		assertTrue(grid.isFinishing());
		// Delivering the intent to the open chat sends both photos, which shows up as two rows.
		c.newIntent(back);
		AdapterView<?> rows = (AdapterView<?>) c.get().findViewById(R.id.chat_lv);
		waitFor(() -> rows.getAdapter().getCount() == 2);
	}

	@Test
	public void aPhotoFromTheCameraOrAPickerIsSentToTheChat() throws Exception {
		ChatActivity a = chat().get();
		String chat = "1002@im.example";
		// Gives the camera intent and the image-pick intent a handler in the package manager, so
		// both can be started for a result.
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), new ResolveInfo());
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), new ResolveInfo());
		a.takeCameraPhoto();
		Intent shot = shadowOf(a).getNextStartedActivityForResult().intent;
		// REPLACE_EXISTING lets the placeholder overwrite the file at the path the camera was
		// asked to write to.
		Files.copy(new File("stubs/placeholder.png").toPath(), new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null); // the camera wrote the photo where it was asked
		waitFor(() -> ChatMessageDbAdapter.getInstance().getChatMsgsOfAccountOnlyImage(chat).size() == 1);

		String p = photo("DCIM", "p.png");
		a.pickLocalPhoto();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		// The picker returns the row with _ID 1, which is p.png, the only row that photo has
		// inserted in this test.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
		waitFor(() -> ChatMessageDbAdapter.getInstance().getChatMsgsOfAccountOnlyImage(chat).size() == 2);
		// Index 1 is the picked photo, after the camera photo at index 0.
		assertEquals(p, ChatMessageDbAdapter.getInstance().getChatMsgsOfAccountOnlyImage(chat).get(1).getAttachment().getLocalFilePath());

		// a photo of a cloud app has no file path: the screen stays, and the cursor is closed
		Robolectric.setupContentProvider(Cloud.class, "com.example.cloud");
		a.pickLocalPhoto();
		pick = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.cloud/c.png")));
		assertTrue(Cloud.last.isClosed());
	}

	@Test
	public void aChatImageOpensTheChatsImagesFullScreen() throws Exception {
		ActivityController<ChatActivity> c = chat();
		// Filling listFileImgSend by hand and delivering "from" = "4" follows the same send path
		// as the album picker.
		AppSingleton.listFileImgSend = new ArrayList<FileModel>();
		for (String name : new String[] { "x.png", "y.png" }) {
			FileModel m = new FileModel();
			m.setfile_path(photo("DCIM", name));
			AppSingleton.listFileImgSend.add(m);
		}
		c.newIntent(new Intent(c.get(), ChatActivity.class).putExtra("from", "4"));
		AdapterView<?> rows = (AdapterView<?>) c.get().findViewById(R.id.chat_lv);
		waitFor(() -> ChatMessageDbAdapter.getInstance().getChatMsgsOfAccountOnlyImage("1002@im.example").size() == 2); // stored once uploaded
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.chat_img).performClick();
		ChatAlbumBrowseActivity album = next(c.get(), ChatAlbumBrowseActivity.class);
		assertEquals("1 / 2", text(album, R.id.title));
		// Two taps on next from 1 / 2 end on 2 / 2, so the browser stops at the last image.
		album.findViewById(R.id.photoview_next).performClick();
		album.findViewById(R.id.photoview_next).performClick();
		assertEquals("2 / 2", text(album, R.id.photoview_index));
		album.findViewById(R.id.photoview_prev).performClick();
		assertEquals("1 / 2", text(album, R.id.title));
	}

	@Test
	public void aUsersPhotosFullScreenStartAtTheTappedOne() {
		// Index 3 is zero-based and shows as "4 / 9" out of the 9 photos of user 1001.
		ActivityController<ImageDetailActivity> c = Robolectric.buildActivity(ImageDetailActivity.class, new Intent()
				.putExtra("UserID", "1001").putExtra("UserName", "张伟").putExtra("Index", 3)).setup();
		ImageDetailActivity photos = c.get();
		assertEquals("4 / 9", text(photos, R.id.title));
		photos.findViewById(R.id.photoview_next).performClick();
		assertEquals("5 / 9", text(photos, R.id.photoview_index));
		assertEquals(4, ((android.support.v4.view.ViewPager) photos.findViewById(R.id.pager)).getCurrentItem());
		photos.findViewById(R.id.btn_next).performClick();
		final ImageGridActivity all = next(photos, ImageGridActivity.class);
		waitFor(() -> count(all, R.id.gridView) == 9);
		item(all, R.id.gridView, 8);
		Intent back = shadowOf(all).getNextStartedActivity();
		assertEquals(ImageDetailActivity.class.getName(), back.getComponent().getClassName());
		// Tapping grid item 8 returns to ImageDetailActivity, and the new intent moves the open
		// pager to item 8.
		c.newIntent(back);
		assertEquals(8, ((android.support.v4.view.ViewPager) photos.findViewById(R.id.pager)).getCurrentItem());
	}
}
