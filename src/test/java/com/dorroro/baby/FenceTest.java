/*
 * Drives the fence screens through the map's guard popup and checks both what the screens show and
 * the fence list the platform keeps for the first watch. guardMenu opens the guard popup and picks
 * an item, fenceMenu builds on it to reach the option menu of the first row, and save fills in and
 * submits the latest dialog. Each test logs in first, and the asserts rely on the account starting
 * with one 500-metre fence named 学校.
 */
package com.dorroro.baby;

import static com.dorroro.baby.MapTest.dialog;
import static com.dorroro.baby.MapTest.tap;
import static com.dorroro.baby.MapTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps2d.model.LatLng;
import com.dorroro.baby.activity.FenceActivity;
import com.dorroro.baby.activity.Map2Activity;
import com.dorroro.baby.activity.SetFenceActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** Fences, from the map's guard menu against the stand-in platform. */
public class FenceTest extends AppTestBase {

	/**
	 * Content of the popup window opened most recently; after a row click this is the row's menu,
	 * not the guard menu.
	 */
	private View popup() {
		return shadowOf(app).getLatestPopupWindow().getContentView();
	}

	/**
	 * Opens the guard popup with btn_jianhu, clicks the given item inside it, then steps the phone
	 * so that whatever the item opens is in place before the caller reads phone.top() or the
	 * latest dialog.
	 */
	private void guardMenu(Map2Activity map, int item) {
		map.findViewById(R.id.btn_jianhu).performClick();
		popup().findViewById(item).performClick();
		phone.step();
	}

	/** Opens the fence list and the menu of its first row, and picks the option. */
	private void fenceMenu(Map2Activity map, int option) {
		guardMenu(map, R.id.btn_weilan);
		// The cast expects the list screen on top; the end of the first test shows that with no
		// fences the same item shows a dialog instead.
		FenceActivity list = (FenceActivity) phone.top();
		ListView rows = (ListView) list.findViewById(R.id.listView);
		// Clicking row 0 opens a second popup, so popup() on the next line returns this row menu.
		shadowOf(rows).performItemClick(0);
		popup().findViewById(option).performClick();
		phone.step();
	}

	/**
	 * Reads the platform's own record, so the tests check what was stored, not only what the map
	 * draws.
	 */
	private JsonArray fences() {
		return platform.watchState(platform.watch(0)).getAsJsonArray("fences");
	}

	/**
	 * Substring test over every shown text under the map view, each ending in a newline, so a
	 * two-line expectation matches one overlay.
	 */
	private boolean mapShows(Map2Activity map, String text) {
		return texts(map.findViewById(R.id.bmapsView)).contains(text);
	}

	/**
	 * Both lookups take the latest dialog, so this works only while the dialog opened by fence_ok
	 * is the newest; a refused name leaves it open and the test calls save again.
	 */
	private void save(String name) {
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.fence_name)).setText(name);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_save).performClick();
	}

	@Test
	public void theFenceListViewsEditsAndDeletesAFence() {
		Map2Activity map = loginThroughApp();
		phone.idle(500);
		fenceMenu(map, R.id.chakan);
		assertTrue(phone.top() == map);
		assertTrue(mapShows(map, "名称：学校\n半径：500.0米"));

		// Counted before the edit and compared after it, so an edit that leaves an extra bound
		// service connection fails the test.
		int bound = shadowOf(app).getBoundServiceConnections().size();
		fenceMenu(map, R.id.xiugai);
		SetFenceActivity edit = (SetFenceActivity) phone.top();
		SeekBar radius = (SeekBar) edit.findViewById(R.id.radiusBar);
		// The bar shows the radius minus 100: the 500-metre fence sits at 400, and 900 gives the
		// 1000 metres the next line expects.
		assertEquals(400, radius.getProgress());
		radius.setProgress(900);
		assertEquals("安全半径: 1000米", ((TextView) edit.findViewById(R.id.tv_radius)).getText().toString());
		edit.findViewById(R.id.fence_ok).performClick();
		// The save dialog starts with the fence's name, the new radius and its open status.
		assertEquals("学校", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.fence_name)).getText().toString());
		assertEquals("1000", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_radius)).getText().toString());
		assertTrue(((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.status_open)).isChecked());
		// A blank name is refused with one toast and a name with a space and "!" with another; the
		// dialog stays open for the next try.
		save(" ");
		assertEquals(app.getString(R.string.input_correct_fenceName), ShadowToast.getTextOfLatestToast());
		save("小 学!");
		assertEquals(app.getString(R.string.input_fenceName_err), ShadowToast.getTextOfLatestToast());
		((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.status_close)).setChecked(true);
		save("小学");
		assertTrue(phone.waitFor(() -> phone.top() == map));
		assertTrue(mapShows(map, "名称：小学\n半径：1000.0米"));
		assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
		JsonObject fence = fences().get(0).getAsJsonObject();
		assertEquals("小学", fence.get("name").getAsString());
		// The platform keeps the radius under "ratio".
		assertEquals(1000, fence.get("ratio").getAsInt());
		assertEquals("0", fence.get("status").getAsString());

		// Deleting asks first; the 确定 button of that dialog confirms.
		fenceMenu(map, R.id.shanchu);
		tap(dialog(), "确定");
		assertTrue(phone.waitFor(() -> phone.top() == map));
		assertEquals(app.getString(R.string.fence_del_success), ShadowToast.getTextOfLatestToast());
		assertEquals(0, fences().size());
		// With no fence left, the guard item shows the no_fence_data dialog.
		guardMenu(map, R.id.btn_weilan);
		assertTrue(texts(dialog()).contains(app.getString(R.string.no_fence_data)));
	}

	/**
	 * Holds a touch at the middle of the map view for 1500 ms so it counts as a long press, then
	 * steps so an opened add screen is on top.
	 */
	private void longPressMap(Map2Activity map) {
		View view = map.findViewById(R.id.bmapsView);
		MapTest.touch(view, view.getWidth() / 2f, view.getHeight() / 2f, 1500, this);
		phone.step();
	}

	@Test
	public void aLongPressAfterAddFenceAddsOneUpToTheLimit() {
		Map2Activity map = loginThroughApp();
		phone.idle(500);
		// The account starts with one fence, so each round brings the count to n and the loop ends
		// at three, where the menu reports the list full.
		for (int n = 2; n <= 3; n++) {
			guardMenu(map, R.id.btn_addweilan);
			// Add fence only shows a toast asking for the centre; the long press then opens the
			// add screen.
			assertEquals(app.getString(R.string.fence_center), ShadowToast.getTextOfLatestToast());
			longPressMap(map);
			SetFenceActivity add = (SetFenceActivity) phone.top();
			assertEquals("安全半径: 500米", ((TextView) add.findViewById(R.id.tv_radius)).getText().toString());
			add.findViewById(R.id.fence_ok).performClick();
			save("家" + n);
			assertTrue(phone.waitFor(() -> phone.top() == map));
			assertEquals(n, fences().size());
			assertTrue(mapShows(map, "名称：家" + n + "\n半径：500.0米"));
		}
		// The press was at the view's middle, so the third fence's latitude should match the
		// camera target within 0.01 degrees.
		LatLng centre = MapTest.centre(map);
		JsonObject fence = fences().get(2).getAsJsonObject();
		assertEquals(centre.latitude, fence.get("lat").getAsDouble(), 0.01);
		assertEquals("3", fence.get("alarmtype").getAsString());

		// At three fences the add item shows fence_err_full instead of waiting for a press.
		guardMenu(map, R.id.btn_addweilan);
		assertTrue(texts(dialog()).contains(app.getString(R.string.fence_err_full)));
		// the long press only adds after "add fence"
		longPressMap(map);
		assertTrue(phone.top() == map);
	}

	@Test
	public void addingAFenceNeedsTimedReports() {
		// Another phone clears the timed reports before login, so the app refuses to add a fence
		// and shows fence_add_msg.
		platform.otherPhoneChangesSetting(platform.watch(0), "reports", new JsonArray());
		Map2Activity map = loginThroughApp();
		guardMenu(map, R.id.btn_addweilan);
		assertTrue(texts(dialog()).contains(app.getString(R.string.fence_add_msg)));
	}
}
