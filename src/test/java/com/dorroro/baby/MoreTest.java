/*
 * Tests the more screen reached from the map after a login: sync, feedback and its history, the
 * update check, about and help, clearing the cache and exit. Tests that need the screen go through
 * openMore, which also keeps the map activity in a field for the exit check; the others open their
 * screen directly with an intent. Dialogs are read through dialogViews, dialogText and
 * clickInDialog, which see only the latest dialog and only while it is still showing.
 */
package com.dorroro.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorroro.baby.activity.HelpActivity;
import com.dorroro.baby.activity.Map2Activity;
import com.dorroro.baby.activity.setting.AboutActivity;
import com.dorroro.baby.activity.setting.AboutWeixinActivity;
import com.dorroro.baby.activity.setting.SettingMoreActivity;
import com.dorroro.baby.activity.setting.UserFeedListActivity;
import com.dorroro.baby.activity.setting.UserFeedback;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.model.ReplyFeedbackDto;
import com.dorroro.baby.service.NetworkMonitor;
import com.dorroro.baby.utils.AudioFileFunc;
import com.google.gson.Gson;

/** The jobs of the "more" screen against the stand-in platform. */
public class MoreTest extends AppTestBase {

	/**
	 * Set by openMore, so the exit test can check that the map was finished too.
	 */
	private Map2Activity map;

	/**
	 * Logs in, clicks btn_more and waits until the more screen is on top.
	 */
	private SettingMoreActivity openMore() {
		map = loginThroughApp();
		map.findViewById(R.id.btn_more).performClick();
		assertTrue(phone.waitFor(() -> phone.top() instanceof SettingMoreActivity));
		return (SettingMoreActivity) phone.top();
	}

	/** The text views of the dialog shown last. */
	private static List<TextView> dialogViews(View view, List<TextView> found) {
		// Checks the view's own visibility only, not its parents', so a visible TextView inside a
		// gone layout is still collected; children are visited in order and added to found.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			found.add((TextView) view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			dialogViews(((ViewGroup) view).getChildAt(i), found);
		}
		return found;
	}

	private static List<TextView> dialogViews() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// With no dialog, or the latest one dismissed, the list is empty: dialogText gives "" and
		// clickInDialog fails.
		return dialog == null || !dialog.isShowing() ? new ArrayList<TextView>()
				: dialogViews(dialog.getWindow().getDecorView(), new ArrayList<TextView>());
	}

	/** The texts of the dialog shown last, each followed by "|". */
	static String dialogText() {
		StringBuilder text = new StringBuilder();
		for (TextView view : dialogViews()) {
			// The "|" after each text keeps a contains check on one text from running into the
			// next.
			text.append(view.getText()).append('|');
		}
		return text.toString();
	}

	/** Clicks the button with this label in the dialog shown last. */
	static void clickInDialog(String label) {
		for (TextView view : dialogViews()) {
			// Exact match of the whole label; the first match in view order is clicked.
			if (label.equals(view.getText().toString())) {
				view.performClick();
				return;
			}
		}
		// The failure lists what the dialog did show.
		throw new AssertionError("no " + label + " in " + dialogText());
	}

	@Test
	public void syncEndsByPushOrPollAndUpdatesTheLastSyncedLine() {
		SettingMoreActivity more = openMore();
		TextView line = (TextView) more.findViewById(R.id.tv_sync_time);
		// The last-synced line stays hidden until a sync has run.
		assertEquals(View.GONE, line.getVisibility());
		more.findViewById(R.id.layout_tongbu).performClick();
		assertTrue(phone.waitFor(() -> line.getVisibility() == View.VISIBLE));
		assertEquals("几分钟前更新", line.getText().toString());
		assertTrue(phone.waitFor(() -> dialogText().contains("数据同步成功")));
		clickInDialog("确定");

		// an offline watch gets the command by SMS, and the GetSync poll ends the wait
		platform.setWatchOnline(platform.watch(0), false);
		more.findViewById(R.id.layout_tongbu).performClick();
		// Offline, the sync command goes by SMS to the watch's number.
		assertTrue(phone.waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null));
		assertEquals(platform.watch(0), shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("#Sync#" + platform.watch(0) + "#", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertTrue(phone.waitFor(() -> !more.isShowingProgressDialog() && dialogText().contains("数据同步成功")));
		// The app polled GetSync to learn the result.
		assertTrue(platform.lastRequest("GetSync") != null);

		// in power-saving mode the hint shows and nothing is sent
		app.getLoginData().getConfigs().getCustomsms().setEnergysaving(1);
		more.findViewById(R.id.layout_tongbu).performClick();
		assertTrue(dialogText().contains(app.getString(R.string.setting_shengdian_hint)));
		assertFalse(more.isShowingProgressDialog());
	}

	@Test
	public void feedbackRefusesEmptyAndEmojiTextsThenSendsAndListsTheHistory() {
		SettingMoreActivity more = openMore();
		more.findViewById(R.id.layout_yijian).performClick();
		assertTrue(phone.waitFor(() -> phone.top() instanceof UserFeedback));
		UserFeedback feedback = (UserFeedback) phone.top();
		EditText content = (EditText) feedback.findViewById(R.id.content);
		// Spaces alone count as empty and are refused with a toast.
		content.setText("  ");
		feedback.findViewById(R.id.btn_update).performClick();
		assertEquals(app.getString(R.string.content_empty), ShadowToast.getTextOfLatestToast());
		// Text ending in a surrogate pair is refused with a dialog and, as the next check shows,
		// never reaches the platform.
		content.setText("手表很好\uD83D\uDE00");
		feedback.findViewById(R.id.btn_update).performClick();
		assertTrue(dialogText().contains(app.getString(R.string.content_err)));
		assertNull(platform.lastRequest("Feedback"));

		content.setText("希望续航更长");
		feedback.findViewById(R.id.btn_update).performClick();
		assertTrue(phone.waitFor(() -> app.getString(R.string.user_feedback_success).equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(phone.waitFor(() -> phone.top() == more));
		// The platform got the text exactly as typed.
		assertEquals("希望续航更长", platform.lastRequest("Feedback").get("content").getAsString());

		// the history: the text sent, then the platform's answer after a refresh
		more.findViewById(R.id.layout_yijian).performClick();
		assertTrue(phone.waitFor(() -> phone.top() instanceof UserFeedback));
		shadowOf(phone.top()).clickMenuItem(R.id.menu_feeback);
		assertTrue(phone.waitFor(() -> phone.top() instanceof UserFeedListActivity));
		UserFeedListActivity list = (UserFeedListActivity) phone.top();
		ListView rows = (ListView) list.findViewById(R.id.listView);
		// The history starts with the one text sent above.
		assertEquals(1, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("希望续航更长", ((TextView) row.findViewById(R.id.tvClient)).getText().toString());
		platform.answerFeedback("下一版会改进续航");
		shadowOf(list).clickMenuItem(R.id.menu_refesh);
		assertTrue(phone.waitFor(() -> rows.getAdapter().getCount() == 2));
		// After the answer and a refresh, row 1 carries the platform's reply in tvServer.
		row = rows.getAdapter().getView(1, null, rows);
		assertEquals(View.VISIBLE, row.findViewById(R.id.tvServer).getVisibility());
		assertEquals("下一版会改进续航", ((TextView) row.findViewById(R.id.tvServer)).getText().toString());
		// drawn again, as when the list scrolls back up, the first row keeps its time
		rows.getAdapter().getView(0, null, rows);
		row = rows.getAdapter().getView(0, null, rows);
		assertEquals(View.VISIBLE, row.findViewById(R.id.tvTime).getVisibility());
	}

	@Test
	public void anEmptyFeedbackHistoryEmptiesTheShownList() {
		loggedIn();
		ArrayList<ReplyFeedbackDto> shown = new ArrayList<ReplyFeedbackDto>();
		// A one-item history goes in the intent's "data" extra, so the list has a row before any
		// request.
		shown.add(new Gson().fromJson("{\"time\":\"2026-01-05 10:00:00\",\"flag\":0,\"content\":\"旧的反馈\"}",
				ReplyFeedbackDto.class));
		UserFeedListActivity list = phone.open(new Intent(app, UserFeedListActivity.class).putExtra("data", shown), null);
		ListView rows = (ListView) list.findViewById(R.id.listView);
		assertEquals(1, rows.getCount());
		shadowOf(list).clickMenuItem(R.id.menu_refesh);
		// The platform has no history for this account, so a refresh shows a dialog and empties
		// the list.
		assertTrue(phone.waitFor(() -> dialogText().contains("暂时无反馈信息")));
		assertEquals(0, rows.getCount());
	}

	@Test
	public void updateCheckAsksThePlatformAndSaysTheVersionIsTheNewest() {
		SettingMoreActivity more = openMore();
		more.findViewById(R.id.layout_gengxin).performClick();
		// Until the platform serves the appinfo file, the check ends with version_check_error.
		assertTrue(phone.waitFor(() -> app.getString(R.string.version_check_error).equals(ShadowToast.getTextOfLatestToast())));
		// the app is V1.0 (its manifest)
		platform.putFile("/filefactory/info/appinfo.xml", "<apk_huluwa>V1.0</apk_huluwa>".getBytes());
		// The served version equals the app's, so the answer is version_is_newest and the progress
		// dialog is closed.
		more.findViewById(R.id.layout_gengxin).performClick();
		assertTrue(phone.waitFor(() -> app.getString(R.string.version_is_newest).equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(more.isShowingProgressDialog());
	}

	@Test
	public void aboutShowsTheVersionAndHelpListsThePlatformsQuestions() {
		SettingMoreActivity more = openMore();
		// help and the WeChat page are brand features this package does not show
		assertEquals(View.GONE, more.findViewById(R.id.layout_bangzhu).getVisibility());
		more.findViewById(R.id.layout_about).performClick();
		assertTrue(phone.waitFor(() -> phone.top() instanceof AboutActivity));
		AboutActivity about = (AboutActivity) phone.top();
		assertEquals("V1.0", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
		assertEquals(View.GONE, about.findViewById(R.id.weixin).getVisibility());

		// Help is opened directly because its entry is hidden; the platform serves three
		// questions.
		HelpActivity help = phone.open(new Intent(app, HelpActivity.class), null);
		ListView questions = (ListView) help.findViewById(R.id.help_listView);
		assertTrue(phone.waitFor(() -> questions.getAdapter().getCount() == 3));
		assertEquals("手表定位不准怎么办？", questions.getAdapter().getItem(0));
		questions.performItemClick(questions.getAdapter().getView(0, null, questions), 0, 0);
		// Clicking a question shows its answer in a dialog.
		assertTrue(dialogText().contains("室内多为基站或wifi定位，误差较大；到室外空旷处再点击手表定位，可得到GPS定位。"));

		AboutWeixinActivity weixin = phone.open(new Intent(app, AboutWeixinActivity.class), null);
		assertTrue(((TextView) weixin.findViewById(R.id.tv_weixin)).getText().toString()
				.contains(app.getString(R.string.app_name)));
	}

	@Test
	public void helpKeepsTextGivenInPiecesAndShowsABrokenFileAsAnError() {
		// The question text has an escaped ampersand in it; the list must show the whole text with
		// the entity turned into "&".
		platform.putFile("/filefactory/issue/babyissue.xml", "<QA><q>SOS &amp; calls</q><a>Hold the key</a></QA>".getBytes());
		HelpActivity help = phone.open(new Intent(app, HelpActivity.class), null);
		ListView questions = (ListView) help.findViewById(R.id.help_listView);
		assertTrue(phone.waitFor(() -> questions.getAdapter().getCount() == 1));
		assertEquals("SOS & calls", questions.getAdapter().getItem(0));

		// A file cut off inside a tag cannot be parsed, so the empty view shows help_error once
		// loading ends.
		platform.putFile("/filefactory/issue/babyissue.xml", "<QA><q>SOS".getBytes());
		HelpActivity broken = phone.open(new Intent(app, HelpActivity.class), null);
		assertTrue(phone.waitFor(() -> !broken.isShowingProgressDialog()));
		assertEquals(app.getString(R.string.help_error), ((TextView) broken.findViewById(R.id.emptyView)).getText().toString());
	}

	@Test
	public void clearCacheDeletesTheVoiceFolderAndExitStopsEverything() throws Exception {
		// Mounted storage gives the voice folder a usable path; the file in a subfolder shows that
		// clearing deletes recursively.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File folder = new File(AudioFileFunc.getAMRDirectoryPath());
		new File(folder, "ppt").mkdirs();
		assertTrue(new File(folder, "ppt/a.amr").createNewFile());
		SettingMoreActivity more = openMore();
		more.findViewById(R.id.layout_del).performClick();
		assertTrue(dialogText().contains("删除应用缓存文件？"));
		// Cancel keeps the folder.
		clickInDialog("取消");
		assertTrue(folder.exists());
		more.findViewById(R.id.layout_del).performClick();
		clickInDialog("确定");
		phone.idle(100);
		assertFalse(folder.exists());
		assertEquals("清理成功", ShadowToast.getTextOfLatestToast());

		// The application's static client is set while logged in and must be null after exit.
		assertTrue(BabyMainApplication.client != null);
		more.findViewById(R.id.layout_exit).performClick();
		assertTrue(dialogText().contains(app.getString(R.string.exit_info)));
		SecurityManager before = System.getSecurityManager();
		final int[] exit = { -1 };
		// Allows every permission but turns System.exit into a recorded status and a
		// SecurityException, so the test JVM keeps running.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				exit[0] = status;
				throw new SecurityException("exit");
			}
		});
		try {
			// The exception ends the click handler at the exit call, so everything the app does
			// before exiting has already happened.
			clickInDialog("确定");
		} catch (SecurityException e) {
			// the app ended its process here
		} finally {
			// Restored in finally so later tests run under the previous manager.
			System.setSecurityManager(before);
		}
		assertEquals(0, exit[0]);
		// Exit stops the NetworkMonitor service.
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(NetworkMonitor.class.getName(), stopped.getComponent().getClassName());
		assertNull(BabyMainApplication.client);
		assertTrue(more.isFinishing());
		assertTrue(map.isFinishing());
	}
}
