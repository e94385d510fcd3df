/*
 * Drives the watch list and the screens it opens, and checks rows, popups, dialogs, platform
 * requests, content-provider rows, SMS and notifications. row and tap pick the adapter view by
 * screen type: the list screen's listView, or the avatar picker's images grid. tap clicks an item
 * and returns the content of the app's latest popup window. Tests chain openList, tap and a popup
 * action, then wait on phone.top() for the next screen. The avatar tests write JPEG files where
 * the camera, crop and gallery apps would, and answer the phone's queued outside intents.
 */
package com.dorroro.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dorroro.baby.activity.ChangeTerminalActivity;
import com.dorroro.baby.activity.CustomImageActivity;
import com.dorroro.baby.activity.Map2Activity;
import com.dorroro.baby.activity.ReActiveActivity;
import com.dorroro.baby.activity.SelectIconActivity;
import com.dorroro.baby.activity.TerminalEditActivity;
import com.dorroro.baby.activity.TerminalsListActivity;
import com.dorroro.baby.image.utils.ImageLoader;
import com.dorroro.baby.provider.LocationDB;

/** The watch list from the map title: list, switch, delete, nickname and avatar. */
public class TerminalTest extends AppTestBase {

	private TerminalsListActivity openList(Activity map) {
		// The map's title icon opens the list, so the argument must be the map that is currently
		// shown.
		map.findViewById(R.id.image_icon).performClick();
		assertTrue(phone.waitFor(() -> phone.top() instanceof TerminalsListActivity));
		return (TerminalsListActivity) phone.top();
	}

	private View row(Activity screen, int position) {
		// The list screen uses listView and the avatar picker uses the images grid, so these
		// helpers serve both screens.
		AdapterView<?> list = (AdapterView<?>) screen.findViewById(screen instanceof TerminalsListActivity ? R.id.listView : R.id.images);
		// Idles first so that layout has created the children.
		phone.idle(50);
		// Child indexes count from the first visible row, so position minus that offset gives the
		// attached view; a row that is not laid out gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Taps a row of the list (or a tile of the grid) and returns the popup it opens, if any. */
	private View tap(Activity screen, int position) {
		AdapterView<?> list = (AdapterView<?>) screen.findViewById(screen instanceof TerminalsListActivity ? R.id.listView : R.id.images);
		// Uses the attached row, passing the position as the item id.
		list.performItemClick(row(screen, position), position, position);
		phone.idle(50);
		// This is the app's latest popup window, so a click that opens none returns an earlier
		// popup.
		return shadowOf(app).getLatestPopupWindow().getContentView();
	}

	private static View withText(View view, String text) {
		// Exact text match, depth-first, returning the first match in child order.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the button with that text in the dialog in front. */
	private void answerDialog(String button) {
		// Waits until a dialog that is showing has the button, because dialogs can appear only
		// after a network reply.
		assertTrue(phone.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button) != null));
		withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button).performClick();
		phone.idle(50);
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsEachWatchAndMarksTheCurrentOne() {
		TerminalsListActivity list = openList(loginThroughApp());
		// Row texts include their label prefixes, so the expected strings carry them too.
		assertEquals("昵称:小明", text(row(list, 0), R.id.tvName));
		assertEquals("号码:" + platform.watch(0), text(row(list, 0), R.id.tvNumber));
		assertEquals("昵称:小红", text(row(list, 1), R.id.tvName));
		// Only the current watch's row shows the selected mark.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.imageSelected).getVisibility());
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.imageSelected).getVisibility());
		View popup = tap(list, 0);
		// The current watch's popup offers edit but not switch; another watch's popup offers
		// switch and delete.
		assertEquals(View.VISIBLE, popup.findViewById(R.id.tv_edit).getVisibility());
		assertEquals(View.GONE, popup.findViewById(R.id.tv_switch).getVisibility());
		popup = tap(list, 1);
		assertEquals(View.GONE, popup.findViewById(R.id.tv_edit).getVisibility());
		assertEquals(View.VISIBLE, popup.findViewById(R.id.tv_switch).getVisibility());
		assertEquals(View.VISIBLE, popup.findViewById(R.id.tv_zhuxiao).getVisibility());
		// a row bound again frees the picture it showed before
		Bitmap shown = ((BitmapDrawable) row(list, 0).findViewById(R.id.imageView).getBackground()).getBitmap();
		tap(list, 0);
		// Tapping row 0 makes the list bind it again, and the bitmap it showed before must now be
		// recycled.
		assertTrue(shown.isRecycled());
	}

	private String title(Map2Activity map) {
		return ((TextView) map.findViewById(R.id.titleNumber)).getText().toString();
	}

	@Test
	public void switchLogsInWithTheOtherWatchAndOpensItsMapOrItsReactivation() {
		TerminalsListActivity list = openList(loginThroughApp());
		// the seed's second watch has to be reactivated first
		tap(list, 1).findViewById(R.id.tv_switch).performClick();
		assertTrue(phone.waitFor(() -> phone.top() instanceof ReActiveActivity));
		// Switching sends a Login request for the second watch; since that watch needs
		// reactivation, the reactivation screen opens with both numbers filled in.
		assertEquals(platform.watch(1), platform.lastRequest("Login").get("terminalphonenum").getAsString());
		assertEquals(platform.watch(1), ((EditText) phone.top().findViewById(R.id.et_terminal_number)).getText().toString());
		assertEquals(platform.account(), ((EditText) phone.top().findViewById(R.id.et_supervisor_number)).getText().toString());
		phone.top().findViewById(R.id.btn_update).performClick();
		// Waits until the map's title names the second watch, which shows that the reactivation
		// has finished.
		assertTrue(phone.waitFor(() -> phone.top() instanceof Map2Activity && title((Map2Activity) phone.top()).contains(platform.watch(1))));

		// back to the first watch, which is active: the map shows it at once
		list = openList(phone.top());
		tap(list, 0).findViewById(R.id.tv_switch).performClick();
		assertTrue(phone.waitFor(() -> phone.top() instanceof Map2Activity));
		// The title is the nickname, a newline, then the number in brackets, and the switched-to
		// watch becomes the default terminal in prefs.
		assertEquals("小明\n(" + platform.watch(0) + ")", title((Map2Activity) phone.top()));
		assertEquals(platform.watch(0), prefs().getString("terminal_number_default", ""));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.switch_success)));
	}

	private void history(String watch) {
		// One JT history row for the given watch.
		ContentValues values = new ContentValues();
		values.put(LocationDB.JTHistoryColumns.CURRENTNUM, watch);
		values.put(LocationDB.JTHistoryColumns.CURRENTNUM_JT_HISTORY, "13912345679");
		app.getContentResolver().insert(LocationDB.JTHistoryColumns.JTHistory_URI, values);
	}

	private int rows(Uri table, String watch) {
		// Counts rows whose current_num is that watch; both tables are queried by this column.
		Cursor cursor = app.getContentResolver().query(table, null, "current_num=?", new String[] { watch }, null);
		int n = cursor.getCount();
		cursor.close();
		return n;
	}

	@Test
	public void deleteAfterItsConfirmUnbindsTheWatchAndReturnsToLogin() {
		TerminalsListActivity list = openList(loginThroughApp());
		history(platform.watch(0));
		history(platform.watch(1));
		ContentValues image = new ContentValues();
		image.put(LocationDB.ImageUriColumns.CURRENT_BABY_NUM, platform.watch(1));
		image.put(LocationDB.ImageUriColumns.CUSTOM_IMAGE_URI, "file:///sdcard/DCIM/a.jpg");
		app.getContentResolver().insert(LocationDB.ImageUriColumns.BABY_IMAGE_URI, image);

		tap(list, 1).findViewById(R.id.tv_zhuxiao).performClick();
		// Deleting a watch that is not the last one asks with zx_check1.
		assertTrue(phone.waitFor(() -> withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				app.getString(R.string.zx_check1)) != null));
		answerDialog("取消");
		// Cancel sends no DeleteTerminal request.
		assertNull(platform.lastRequest("DeleteTerminal"));
		tap(list, 1).findViewById(R.id.tv_zhuxiao).performClick();
		answerDialog("确定");
		assertTrue(phone.waitFor(() -> phone.top() instanceof ChangeTerminalActivity));
		assertEquals(platform.watch(1), platform.lastRequest("DeleteTerminal").get("terminalphonenum").getAsString());
		// Only the deleted watch's image and history rows are removed; the other watch keeps its
		// history row.
		assertEquals(0, rows(LocationDB.ImageUriColumns.BABY_IMAGE_URI, platform.watch(1)));
		assertEquals(0, rows(LocationDB.JTHistoryColumns.JTHistory_URI, platform.watch(1)));
		assertEquals(1, rows(LocationDB.JTHistoryColumns.JTHistory_URI, platform.watch(0)));

		// the last watch left asks with the other text
		list = openList(loginThroughApp());
		// The second login lists only the one watch left, so the delete confirm uses zx_check
		// instead.
		assertEquals(1, ((AdapterView<?>) list.findViewById(R.id.listView)).getCount());
		tap(list, 0).findViewById(R.id.tv_zhuxiao).performClick();
		assertTrue(phone.waitFor(() -> withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				app.getString(R.string.zx_check)) != null));
	}

	private TerminalEditActivity openEdit(TerminalsListActivity list) {
		// Row 0 is the current watch, which is the only row whose popup offers edit.
		tap(list, 0).findViewById(R.id.tv_edit).performClick();
		assertTrue(phone.waitFor(() -> phone.top() instanceof TerminalEditActivity));
		return (TerminalEditActivity) phone.top();
	}

	@Test
	public void editNicknameChecksItThenSavesAndSyncsTheWatch() {
		TerminalsListActivity list = openList(loginThroughApp());
		TerminalEditActivity edit = openEdit(list);
		EditText name = (EditText) edit.findViewById(R.id.edName);
		assertEquals("小明", name.getText().toString());
		// An emoji, given as a surrogate pair, and a "#" are both refused. The toast is reset
		// before each try, so the check sees only that save's toast.
		for (String wrong : new String[] { "小明\uD83D\uDE00", "小明#" }) {
			name.setText(wrong);
			ShadowToast.reset();
			shadowOf(edit).clickMenuItem(R.id.menu_save);
			assertEquals(app.getString(R.string.input_name_err), ShadowToast.getTextOfLatestToast());
		}
		// Refused names send no nickname request.
		assertNull(platform.lastRequest("SetNickNamePreImage"));
		name.setText("明明");
		shadowOf(edit).clickMenuItem(R.id.menu_save);
		answerDialog("同步");
		// the watch is online: its "同步成功" push or the GetSync poll ends the sync
		assertTrue(phone.waitFor(() -> phone.top() == list));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.data_sync_success)));
		assertEquals("明明", platform.watchState(platform.watch(0)).get("nickName").getAsString());
		// After the sync, the list row shows the new name, read back from the adapter.
		assertEquals("昵称:明明", text(row(list, 0), R.id.tvName));

		// an offline watch gets the sync by SMS, and with no push the GetSync poll ends it
		platform.setWatchOnline(platform.watch(0), false);
		// The push count is taken before the offline save, so the check below proves that no push
		// was sent.
		int pushes = platform.pushesSent().size();
		edit = openEdit(list);
		shadowOf(edit).clickMenuItem(R.id.menu_save);
		answerDialog("同步");
		assertTrue(phone.waitFor(() -> phone.top() == list));
		assertEquals(platform.watch(0), shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(pushes, platform.pushesSent().size());
	}

	/** Writes a picture of that size where the camera, crop or gallery app would. */
	private static void picture(File file, int width, int height) throws Exception {
		// Creates the parent folders, then writes a black JPEG of the given size; later checks
		// tell the pictures apart by their width.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private static int width(View view) {
		// Uses the background drawable's intrinsic width, which is the pixel width of the picture
		// shown.
		return view.getBackground().getIntrinsicWidth();
	}

	private Activity chooseAvatar(TerminalEditActivity edit) {
		edit.findViewById(R.id.imageSelect).performClick();
		assertTrue(phone.waitFor(() -> phone.top() instanceof SelectIconActivity));
		return phone.top();
	}

	/** Saves the avatar screen, then the edit screen, and declines the sync. */
	private void saveBoth(Activity select, TerminalEditActivity edit, int width) {
		// Saves the picker, checks the edit screen's picture width, then saves the edit screen and
		// cancels the sync, which returns to the list without syncing.
		shadowOf(select).clickMenuItem(R.id.menu_save);
		assertTrue(phone.waitFor(() -> phone.top() == edit));
		assertEquals(width, width(edit.findViewById(R.id.imageView)));
		shadowOf(edit).clickMenuItem(R.id.menu_save);
		answerDialog("取消");
		assertTrue(phone.waitFor(() -> phone.top() instanceof TerminalsListActivity));
	}

	@Test
	public void avatarIsABuiltInOneOrAPhotoFromTheCameraOrTheAlbumKeptPerWatch() throws Exception {
		Map2Activity map = loginThroughApp();
		TerminalsListActivity list = openList(map);
		// a built-in one is sent to the platform as the watch's picture
		TerminalEditActivity edit = openEdit(list);
		Activity select = chooseAvatar(edit);
		// The picker marks tile 1, the watch's current built-in picture.
		assertEquals(View.VISIBLE, row(select, 1).findViewById(R.id.selected_icon).getVisibility());
		tap(select, 3);
		saveBoth(select, edit, 96);
		// A built-in tile is sent as its index, stored both on the platform and in the login data.
		assertEquals("3", platform.watchState(platform.watch(0)).get("picture").getAsString());
		assertEquals("3", app.getLoginData().getTerminals().get(0).getPicture());

		// the custom tile cannot be kept while it has no picture
		edit = openEdit(list);
		select = chooseAvatar(edit);
		tap(select, 11);
		// The popup that the custom tile opens is dismissed, so the picker is saved with an empty
		// custom tile and stays on top with a toast.
		shadowOf(app).getLatestPopupWindow().dismiss();
		shadowOf(select).clickMenuItem(R.id.menu_save);
		phone.idle(50);
		assertEquals("自定义图片为空哦~", ShadowToast.getTextOfLatestToast());
		assertEquals(select, phone.top());

		// a photo: the camera takes it, the crop app squares it
		tap(select, 11).findViewById(R.id.tv_capture).performClick();
		phone.idle(50);
		Intent camera = phone.nextOutsideIntentForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera intent names the file to write; the test writes a 640 by 480 picture there,
		// then answers with RESULT_OK.
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		picture(new File(photo.getPath()), 640, 480);
		phone.answerOutside(Activity.RESULT_OK, null);
		Intent crop = phone.nextOutsideIntentForResult();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop request takes the photo as its input; the test writes a 340 by 340 picture to
		// the crop output.
		assertEquals(photo.getPath(), crop.getData().getPath());
		picture(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 340, 340);
		phone.answerOutside(Activity.RESULT_OK, null);
		assertEquals(340, width(row(select, 11).findViewById(R.id.image)));
		saveBoth(select, edit, 340);
		// The custom URL kept for the watch is the crop intent's data URI.
		assertEquals(crop.getData().toString(), ImageLoader.getCustomUrl(app, platform.watch(0)));

		// a picture from the album
		File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "child.jpg");
		picture(album, 200, 200);
		edit = openEdit(list);
		select = chooseAvatar(edit);
		tap(select, 11).findViewById(R.id.tv_album).performClick();
		assertTrue(phone.waitFor(() -> phone.top() instanceof CustomImageActivity));
		GridView pictures = (GridView) phone.top().findViewById(R.id.grid_images);
		// Finds the album file among the gallery's paths; the index stays -1 if the file is not
		// listed.
		int index = -1;
		for (int i = 0; i < pictures.getCount(); i++) {
			if (album.getAbsolutePath().equals(pictures.getItemAtPosition(i))) {
				index = i;
			}
		}
		pictures.performItemClick(null, index, index);
		// select is reassigned later, so the lambda needs this effectively final copy.
		Activity albumCaller = select;
		assertTrue(phone.waitFor(() -> phone.top() == albumCaller));
		saveBoth(select, edit, 200);
		assertEquals("file://" + album.getAbsolutePath(), ImageLoader.getCustomUrl(app, platform.watch(0)));

		// a built-in one tapped, then the custom tile again: keeping it keeps the picture
		edit = openEdit(list);
		select = chooseAvatar(edit);
		tap(select, 3);
		tap(select, 11);
		shadowOf(app).getLatestPopupWindow().dismiss();
		// Tapping a built-in tile and then the custom tile again still saves the 200-wide album
		// picture.
		saveBoth(select, edit, 200);

		// shown for this watch only: on the list, the map title and the call-reminder screen
		assertEquals(200, width(row(list, 0).findViewById(R.id.imageView)));
		// The other watch's row keeps the 48-wide default icon.
		assertEquals(48, width(row(list, 1).findViewById(R.id.imageView)));
		phone.back();
		assertTrue(phone.waitFor(() -> phone.top() == map));
		assertEquals(200, width(map.findViewById(R.id.image_icon)));
		subscribed();
		// A call reminder posts notification 0; opening its saved intent shows the reminder screen
		// with the watch's picture.
		platform.watchCallReminder(platform.watch(0), false);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(phone.waitFor(() -> shadowOf(notifications).getNotification(0) != null));
		Activity reminder = phone.open(shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent(), null);
		assertEquals(200, width(reminder.findViewById(R.id.baby_image)));
	}

	@Test
	public void avatarTilesFreeOldPicturesAndAnUnreadablePictureLeavesTheIcon() {
		TerminalsListActivity list = openList(loginThroughApp());
		ContentValues image = new ContentValues();
		image.put(LocationDB.ImageUriColumns.CURRENT_BABY_NUM, platform.watch(0));
		// This path is stored as the custom picture, and no file is written there.
		image.put(LocationDB.ImageUriColumns.CUSTOM_IMAGE_URI, "file:///sdcard/DCIM/gone.jpg");
		app.getContentResolver().insert(LocationDB.ImageUriColumns.BABY_IMAGE_URI, image);
		TerminalEditActivity edit = openEdit(list);
		Activity select = chooseAvatar(edit);
		// a tile bound again frees the picture it showed before
		Bitmap shown = ((BitmapDrawable) row(select, 1).findViewById(R.id.image).getBackground()).getBitmap();
		tap(select, 2);
		assertTrue(shown.isRecycled());
		// the stored picture cannot be read: the edit screen shows an icon, not the one it freed
		tap(select, 11).findViewById(R.id.tv_use).performClick();
		assertTrue(phone.waitFor(() -> phone.top() == edit));
		// The edit screen's drawable holds a bitmap that is not recycled, so it is an icon and not
		// the bitmap the picker freed.
		assertFalse(((BitmapDrawable) edit.findViewById(R.id.imageView).getBackground()).getBitmap().isRecycled());
	}
}
