/*
 * Drives the voice-message screen end to end: each test logs in through the app, opens
 * VoiceActivity from the map's popup, and checks its list, recording, upload, playback and
 * notifications against what the platform object records. ShadowMediaPlayer listeners are
 * installed before each test. They log every player and every source the app plays, and they
 * report clip lengths, so a recording's length comes from the recordedMs field rather than from
 * audio. The helpers fake touches on the record button and the list, write the recorder's file by
 * hand between press and release, and read rows and dialog views back.
 */
package com.dorroro.baby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorroro.baby.activity.Map2Activity;
import com.dorroro.baby.activity.VoiceActivity;
import com.dorroro.baby.refresh.widget.PullToRefreshListView;
import com.dorroro.baby.utils.AudioFileFunc;
import com.google.gson.JsonArray;

/** Voice messages, from the map's interaction menu, against the stand-in platform. */
public class VoiceTest extends AppTestBase {
	/**
	 * A clip body made of the AMR file header and a few bytes after it; the header alone is the
	 * empty recording in shortCancelledOrEmptyRecordingsAreNotSent.
	 */
	private static final byte[] AMR = "#!AMR\nclip".getBytes(StandardCharsets.ISO_8859_1);
	/**
	 * The length in milliseconds reported for the recorder's upload file: 3000 becomes a 3-second
	 * clip (msglen 3, shown as 3"), and 500 brings up the too-short warning.
	 */
	private int recordedMs = 3000;
	/**
	 * Each source the app gives a player, in order. It is written from the app's threads and read
	 * by the test's waits, so a copy-on-write list lets both iterate without a lock.
	 */
	private final List<DataSource> played = new CopyOnWriteArrayList<DataSource>();
	/**
	 * One shadow per MediaPlayer the app creates, in creation order; hold finds the beep's player
	 * here by its index.
	 */
	private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();

	@Before
	public void phoneWithCardAndSpeaker() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// the player knows each clip's length: the recording's as the test sets it, 200 ms otherwise
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			// The second argument is a zero preparation delay. Only the recorder's upload path
			// gets recordedMs, so a downloaded watch clip always lasts 200 ms.
			return new ShadowMediaPlayer.MediaInfo(
					source.equals(DataSource.toDataSource(AudioFileFunc.getUploadAMRFilePath())) ? recordedMs : 200, 0);
		});
	}

	private VoiceActivity openFromMap() {
		Map2Activity map = loginThroughApp();
		map.findViewById(R.id.btn_hudong).performClick();
		// The record entry sits in the popup window that the btn_hudong tap opens, not in the
		// map's own layout.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_record).performClick();
		assertTrue(phone.waitFor(() -> phone.top() instanceof VoiceActivity));
		return (VoiceActivity) phone.top();
	}

	private static void touch(View view, int action, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same instant and x stays at 100, so calls differ only
		// in action and y. The event goes straight to the view.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100, y, 0));
	}

	/** Presses the record button and waits for the beep to end (its player released): the recorder runs. */
	private View hold(VoiceActivity voice) {
		View button = voice.findViewById(R.id.btn_record);
		// The beep is the first player created after the press, so its index is the list size
		// taken before the press.
		int before = players.size();
		touch(button, MotionEvent.ACTION_DOWN, 100);
		assertTrue(phone.waitFor(() -> players.size() > before
				&& players.get(before).getState() == ShadowMediaPlayer.State.END));
		return button;
	}

	/** Holds the button, speaks (the microphone writes the recorder's file), and lets go. */
	private void record(VoiceActivity voice, byte[] spoken) throws Exception {
		View button = hold(voice);
		// Written after the beep ends and before the release, so the file the app uploads holds
		// exactly the bytes in spoken.
		Files.write(new File(AudioFileFunc.getUploadAMRFilePath()).toPath(), spoken);
		touch(button, MotionEvent.ACTION_UP, 100);
	}

	private void pull(View list, float from, float to) {
		touch(list, MotionEvent.ACTION_DOWN, from);
		// The midway move makes the drag arrive in two steps. From 50 to 450 the list is dragged
		// down 400 pixels; from 450 to 50 it is dragged up.
		touch(list, MotionEvent.ACTION_MOVE, (from + to) / 2);
		touch(list, MotionEvent.ACTION_MOVE, to);
		touch(list, MotionEvent.ACTION_UP, to);
	}

	private View row(VoiceActivity voice, int index) {
		ListView list = ((PullToRefreshListView) voice.findViewById(R.id.voice_list)).getRefreshableView();
		// The index is an adapter position, but getChildAt counts only on-screen rows, so the
		// first visible position is subtracted; a row scrolled off screen gives null.
		return list.getChildAt(index - list.getFirstVisiblePosition());
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The views of the last dialog whose text holds this. */
	private static List<View> inDialog(String text) {
		ArrayList<View> found = new ArrayList<View>();
		if (ShadowDialog.getLatestDialog() != null) {
			// FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring
			// case, so a label can match both a message and a button.
			ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text,
					View.FIND_VIEWS_WITH_TEXT);
		}
		return found;
	}

	private void press(String button) {
		List<View> found = inDialog(button);
		// Clicks the last match, which is the button when the message above it holds the same
		// words; an empty list throws IndexOutOfBoundsException.
		found.get(found.size() - 1).performClick();
	}

	private JsonArray clips() {
		return platform.watchState(platform.watch(0)).getAsJsonArray("clips");
	}

	@Test
	public void listShowsTheClipsAndPullDownLoadsEarlierOnesUntilNoMore() throws Exception {
		platform.watchSendsVoice(platform.watch(0), AMR, 4);
		// Clip times are kept to the second. Sleeping just over a second makes the 4-second clip's
		// time strictly earlier than the ten that follow, so asking for clips older than the
		// oldest shown one finds exactly that clip.
		Thread.sleep(1100);
		for (int i = 0; i < 10; i++) {
			platform.watchSendsVoice(platform.watch(0), AMR, 2);
		}
		VoiceActivity voice = openFromMap();
		// Ten is one full page: the first load brings the ten 2-second clips and leaves the
		// 4-second one for the pull-down.
		assertTrue(phone.waitFor(() -> voice.datas.size() == 10));
		View row = row(voice, 0);
		assertEquals(voice.datas.get(0).getTime(), text(row, R.id.tv_time));
		// Row 0 is the oldest clip of the page. A watch clip fills the baby bubble and shows the
		// unread mark, while the app bubble stays hidden.
		assertEquals("2\"", text(row, R.id.tv_baby_len));
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_baby_read).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.record_app).getVisibility());

		View list = voice.findViewById(R.id.voice_list);
		// The first pull finds the single older clip and puts it on top (11 rows); the second pull
		// finds nothing, and the row count stays at 11.
		pull(list, 50, 450);
		assertTrue(phone.waitFor(() -> voice.datas.size() == 11));
		assertEquals("还有更早1条留言", ShadowToast.getTextOfLatestToast());
		assertEquals("4\"", text(row(voice, 0), R.id.tv_baby_len));
		pull(list, 50, 450);
		assertTrue(phone.waitFor(() -> app.getString(R.string.no_more_voice).equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(11, voice.datas.size());

		// pulling up at the end reloads the newest page, from which pulling down goes on
		((PullToRefreshListView) list).getRefreshableView().setSelection(10);
		// The idle lets the list settle on the new selection, so the drag starts from that end.
		phone.idle(100);
		pull(list, 450, 50);
		assertTrue(phone.waitFor(() -> voice.datas.size() == 10));
		((PullToRefreshListView) list).getRefreshableView().setSelection(0);
		phone.idle(100);
		pull(list, 50, 450);
		assertTrue(phone.waitFor(() -> voice.datas.size() == 11));
		// Half a second more shows that the pull-down loaded only once.
		phone.idle(500);
		assertEquals(11, voice.datas.size());

		// a pull-down fails offline, and the next reload is the newest page alone
		subscribed();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = cm.getActiveNetworkInfo();
		// With no active network the pull-down stops with exactly one network_err dialog.
		shadowOf(cm).setActiveNetworkInfo(null);
		((PullToRefreshListView) list).getRefreshableView().setSelection(0);
		phone.idle(100);
		pull(list, 50, 450);
		assertEquals(1, inDialog(app.getString(R.string.network_err)).size());
		shadowOf(cm).setActiveNetworkInfo(up);
		platform.watchSendsVoice(platform.watch(0), AMR, 2);
		// Twelve clips now exist, but the reload shows only the newest ten, dropping the earlier
		// pulled-in row.
		assertTrue(phone.waitFor(() -> voice.datas.size() == 10));
	}

	@Test
	public void holdingTheButtonRecordsAndReleasingSendsTheClip() throws Exception {
		VoiceActivity voice = openFromMap();
		record(voice, AMR);
		assertTrue(phone.waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("app", clips().get(0).getAsJsonObject().get("type").getAsString());
		// The 3000 ms the player reports gives msglen 3, and type app marks a clip sent from the
		// phone.
		assertEquals(3, clips().get(0).getAsJsonObject().get("msglen").getAsInt());
		assertTrue(phone.waitFor(() -> voice.datas.size() == 1));
		assertEquals("3\"", text(row(voice, 0), R.id.tv_app_len));
	}

	@Test
	public void shortCancelledOrEmptyRecordingsAreNotSent() throws Exception {
		VoiceActivity voice = openFromMap();
		// A 500 ms recording shows layout_warn and is not sent.
		recordedMs = 500;
		record(voice, AMR);
		assertEquals(View.VISIBLE, voice.findViewById(R.id.layout_warn).getVisibility());

		recordedMs = 3000;
		View button = hold(voice);
		// Sliding 60 pixels up, from y 100 to 40, shows the cancel layout, and releasing there
		// closes the popup without sending.
		touch(button, MotionEvent.ACTION_MOVE, 40);
		assertEquals(View.VISIBLE, voice.findViewById(R.id.layout_cancel).getVisibility());
		touch(button, MotionEvent.ACTION_UP, 40);
		assertEquals(View.GONE, voice.findViewById(R.id.rcChat_popup).getVisibility());

		// The header alone, with no audio after it, gets an error dialog. Half a second later the
		// platform still holds none of the three tries.
		record(voice, "#!AMR\n".getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(1, inDialog("录音数据出错，请重新录制哦~").size());
		phone.idle(500);
		assertEquals(0, clips().size());

		// a tap released while the beep's player is still being made leaves no beep playing
		CountDownLatch released = new CountDownLatch(1);
		// Players created on a thread without a Looper now wait up to one second, so the release
		// lands while the beep's player is still being made.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			players.add(shadow);
			try {
				if (Looper.myLooper() == null) {
					released.await(1, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
			}
		});
		int before = players.size();
		touch(button, MotionEvent.ACTION_DOWN, 100);
		touch(button, MotionEvent.ACTION_UP, 100);
		// Lets a waiting creation continue now that the release is done; otherwise the one-second
		// timeout ends the wait.
		released.countDown();
		phone.idle(1000);
		// Every player created since the tap, the beep's included, must end released.
		for (ShadowMediaPlayer player : players.subList(before, players.size())) {
			assertEquals(ShadowMediaPlayer.State.END, player.getState());
		}
	}

	@Test
	public void aRefusedUploadOffersARetryAndAnOfflineWatchTheSms() throws Exception {
		VoiceActivity voice = openFromMap();
		// A master number that does not own the watch makes the upload fail, and the app offers a
		// retry.
		prefs().edit().putString("login_number_default", "13900000000").commit();
		record(voice, AMR);
		assertTrue(phone.waitFor(() -> !inDialog("该手表不属于此账号,\n是否重试?").isEmpty()));
		prefs().edit().putString("login_number_default", platform.account()).commit();
		press(app.getString(R.string.ok));
		assertTrue(phone.waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(1, clips().size());

		// For an offline watch the upload reply asks for an SMS. Its text is the reply command
		// UploadRsp without its last three letters, between # signs: #Upload#, then the watch
		// number, then #.
		platform.setWatchOnline(platform.watch(0), false);
		record(voice, AMR);
		assertTrue(phone.waitFor(() -> !inDialog(app.getString(R.string.voice_upload_success_sms)).isEmpty()));
		press("发短信");
		assertTrue(phone.waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null));
		assertEquals(platform.watch(0), shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("#Upload#" + platform.watch(0) + "#", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertTrue(phone.waitFor(() -> voice.datas.size() == 2));
	}

	@Test
	public void tappingAWatchClipDownloadsAndPlaysItAndMarksItRead() throws Exception {
		platform.watchSendsVoice(platform.watch(0), AMR, 3);
		VoiceActivity voice = openFromMap();
		assertTrue(phone.waitFor(() -> voice.datas.size() == 1));
		String name = voice.datas.get(0).getFilename();
		// The downloaded clip is stored under the file name the platform lists.
		File card = new File(AudioFileFunc.getAMRDirectoryPath() + name);
		row(voice, 0).findViewById(R.id.record_baby).performClick();
		assertTrue(phone.waitFor(() -> played.contains(DataSource.toDataSource(card.getPath()))));
		assertArrayEquals(AMR, Files.readAllBytes(card.toPath()));
		// once played, the list reloads and the watch's clip is read
		assertTrue(phone.waitFor(() -> voice.datas.get(0).getReadflag() == 1));
		assertEquals(View.GONE, row(voice, 0).findViewById(R.id.iv_baby_read).getVisibility());

		played.clear();
		row(voice, 0).findViewById(R.id.record_baby).performClick();
		// There is no wait here: with the file already on the card, the tap plays it without
		// downloading again.
		assertTrue("a clip on the card plays at once", played.contains(DataSource.toDataSource(card.getPath())));
		phone.idle(500);

		// a clip the platform no longer serves: the download fails and the bubble stops
		platform.watchSendsVoice(platform.watch(0), AMR, 3);
		assertTrue(phone.waitFor(() -> voice.datas.size() == 2));
		// A null body makes the platform answer 404 for this path. Index 1 is the newest clip,
		// because rows come oldest first.
		platform.putFile("/ppt/baby/" + voice.datas.get(1).getFilename(), null);
		row(voice, 1).findViewById(R.id.record_baby).performClick();
		assertTrue(phone.waitFor(() -> !inDialog(app.getString(R.string.download_err)).isEmpty()));
		phone.idle(300);
		assertFalse(((AnimationDrawable) row(voice, 1).findViewById(R.id.iv_baby).getBackground()).isRunning());
	}

	@Test
	public void aClipFromTheWatchNotifiesOrReloadsTheVoiceScreen() throws Exception {
		Map2Activity map = loginThroughApp();
		subscribed();
		platform.watchSendsVoice(platform.watch(0), AMR, 3);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(phone.waitFor(() -> shadowOf(notifications).getNotification(0) != null));
		Notification notification = shadowOf(notifications).getNotification(0);
		assertEquals("小明", shadowOf(notification).getContentTitle());
		// The push also carries a comma and the clip time after this text, which the notification
		// leaves out.
		assertEquals(app.getString(R.string.receive_voice) + ":" + platform.watch(0) + ":小明的新留言(3秒)",
				shadowOf(notification).getContentText());
		assertTrue(phone.waitFor(() -> "1".equals(text(map.getWindow().getDecorView(), R.id.tvUnread))));

		notification.contentIntent.send();
		assertTrue(phone.waitFor(() -> phone.top() instanceof VoiceActivity));
		VoiceActivity voice = (VoiceActivity) phone.top();
		assertTrue(phone.waitFor(() -> voice.datas.size() == 1));
		platform.watchSendsVoice(platform.watch(0), AMR, 5);
		assertTrue(phone.waitFor(() -> voice.datas.size() == 2));
		platform.watchSendsVoice(platform.watch(1), AMR, 5);
		// A clip from the account's second watch does not join this list; a dialog asks the user
		// to switch watches first.
		assertTrue(phone.waitFor(() -> !inDialog("您的另一个手表(" + platform.watch(1) + ")收到一条新留言，请先切换再查看。").isEmpty()));
		phone.back();
		// Back on the map, the badge counts the current watch's two clips, neither of them played.
		assertTrue(phone.waitFor(() -> "2".equals(text(map.getWindow().getDecorView(), R.id.tvUnread))));
	}
}
