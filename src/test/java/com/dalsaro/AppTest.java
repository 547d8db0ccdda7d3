/*
 * Robolectric tests that enter the app through MainActivity and step into PlayActivity,
 * DeleteFiles and SettingPage, checking what each screen shows, stores or deletes. Helpers make
 * empty recordings under CarVideo/loop and CarVideo/save and register their durations with
 * ShadowMediaPlayer, so the player can play files that hold no data. idle advances the main looper
 * so that timed playback, completion and posted work actually run. next takes the intent the
 * previous activity started, asserts its target class and builds that activity with the same
 * intent, so the screens chain in the order the app opens them.
 */
package com.dalsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of shared/JOBS.md, driven from the launcher as the app joins its screens. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * Returns CarVideo/<name> under external storage, creating it and its parents if needed;
	 * mkdirs just returns false when the folder already exists, so calling this again changes
	 * nothing.
	 */
	private static File folder(String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), "CarVideo/" + name);
		dir.mkdirs();
		return dir;
	}

	/** A recording the shadow player knows, as the device's decoder would. */
	private static File recording(String folder, String name, int durationMs) throws Exception {
		File f = new File(folder(folder), name);
		f.createNewFile();
		// addMediaInfo keys the duration by the absolute path, and the second argument 0 is the
		// preparation delay, so the player only sees durationMs when it opens the file by that
		// same path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		return f;
	}

	private static void idle(long ms) {
		// idleFor moves the main looper's clock forward by ms and runs every task that falls due,
		// as if that much time had passed on the device.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Starts the activity that the last one started, and checks which it is. */
	private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		// This pops the oldest unread started intent; if nothing was started it is null, and the
		// next line then fails the test.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup runs create, start, postCreate and resume, so the controller holds a resumed,
		// visible activity.
		return Robolectric.buildActivity(type, intent).setup();
	}

	private static ActivityController<PlayActivity> startPlayer() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The player is opened through the launcher button rather than built directly, so it
		// always gets exactly the intent MainActivity sends.
		main.findViewById(R.id.bt_play).performClick();
		return next(main, PlayActivity.class);
	}

	private static String shown(Activity play) {
		// Per the tests, dvfilenm shows the name of the file being played, or msg_nofiles when
		// there is none.
		return ((TextView) play.findViewById(R.id.dvfilenm)).getText().toString();
	}

	private static void touch(Activity a, float x, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		// One gesture at x: DOWN at fromY, a single MOVE at the midpoint only when the finger
		// moves, then UP at toY. With equal Ys it is a tap; touch(a, 100, 400, 200) goes 400, 300,
		// 200, an upward swipe.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		if (fromY != toY) {
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, (fromY + toY) / 2, 0));
		}
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, toY, 0));
	}

	private static SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences("VDNO_PREF", 0);
	}

	@Test
	public void job1_mainScreenOpensPlayerAndSettings() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.dalsaro");
		assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(launcher, 0).activityInfo.name);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.bt_play).performClick();
		next(main, PlayActivity.class);
		main.findViewById(R.id.bt_setting).performClick();
		next(main, SettingPage.class);
	}

	@Test
	public void job2_playsTheFirstLoopRecording() throws Exception {
		recording("loop", "loop_a.mp4", 3000);
		recording("loop", "loop_b.mp4", 3000);
		recording("save", "save_a.mp4", 3000);
		// listFiles gives no guaranteed order, so the expected first file comes from the same
		// listing rather than being assumed to be loop_a.
		String first = folder("loop").listFiles()[0].getName();
		PlayActivity play = startPlayer().get();
		assertEquals(first, shown(play));
		SurfaceView view = play.findViewById(R.id.surfaceView1);
		// Every registered surface callback gets surfaceCreated, as when the surface appears after
		// creation; the repeated assertion checks that this does not change the file.
		for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(view.getHolder());
		}
		assertEquals(first, shown(play));
	}

	@Test
	public void job2_emptyOrMissingFoldersAndOtherNames() throws Exception {
		String none = RuntimeEnvironment.getApplication().getString(R.string.msg_nofiles);
		// With neither folder present, the player shows msg_nofiles.
		assertEquals(none, shown(startPlayer().get()));
		// A file that is not an mp4 does not count as a recording.
		new File(folder("loop"), "notes.txt").createNewFile();
		assertEquals(none, shown(startPlayer().get()));
		recording("save", "save_a.mp4", 3000);
		// commit writes synchronously, so the next player reads noloop and opens the save
		// recording; once that is deleted, it falls back to loop.
		prefs().edit().putString("PREF_LOOPMD", "noloop").commit();
		new File(folder("loop"), "notes.txt").delete();
		recording("loop", "loop_a.mp4", 3000);
		assertEquals("save_a.mp4", shown(startPlayer().get()));
		new File(folder("save"), "save_a.mp4").delete();
		assertEquals("loop_a.mp4", shown(startPlayer().get()));
	}

	@Test
	public void job3_swipesWrapAndTheNextStartsAtTheEnd() throws Exception {
		for (String n : new String[] {"loop_a.mp4", "loop_b.mp4", "loop_c.mp4"}) {
			recording("loop", n, 3000);
		}
		File[] order = folder("loop").listFiles();
		PlayActivity play = startPlayer().get();
		int at = 0;
		// Finds where the shown file sits in the listing. Upward swipes then step forward with
		// wraparound and downward swipes step back; with at = 2, the ups give 0, 1, 2 and the
		// downs give (2+3-1)%3 = 1, then 0, then 2.
		while (!order[at].getName().equals(shown(play))) {
			at++;
		}
		for (int i = 1; i <= 3; i++) {
			touch(play, 100, 400, 200);
			assertEquals(order[(at + i) % 3].getName(), shown(play));
		}
		for (int i = 1; i <= 3; i++) {
			touch(play, 100, 200, 400);
			assertEquals(order[(at + 3 - i) % 3].getName(), shown(play));
		}
		// 3500 ms outlasts the 3000 ms recording, so playback completes and the player is expected
		// to move on to the next file.
		idle(3500);
		assertEquals(order[(at + 1) % 3].getName(), shown(play));
	}

	@Test
	public void job4_tapPausesAndResumesAndTheSeekBarFollowsAndSeeks() throws Exception {
		recording("loop", "loop_a.mp4", 60000);
		PlayActivity play = startPlayer().get();
		SeekBar skb = play.findViewById(R.id.seekBar1);
		// A 60000 ms recording gives a max of 60000, so progress is measured in milliseconds.
		assertEquals(60000, skb.getMax());
		idle(1000);
		int at = skb.getProgress();
		// The bound is 800, not 1000, to leave room for progress updates that lag playback.
		assertTrue(at >= 800);
		// A tap at x = 100 pauses; the two readings one second apart must then be equal.
		touch(play, 100, 400, 400);
		idle(1000);
		int paused = skb.getProgress();
		idle(1000);
		assertEquals(paused, skb.getProgress());
		// A tap at x = 5, near the left edge, must not resume playback.
		touch(play, 5, 400, 400);
		idle(1000);
		assertEquals(paused, skb.getProgress());
		touch(play, 100, 400, 400);
		idle(1000);
		assertTrue(skb.getProgress() > paused);
		skb.setProgress(30000);
		// setProgress alone does not seek; calling onStopTrackingTouch, as releasing the thumb
		// would, makes the player continue from 30000.
		shadowOf(skb).getOnSeekBarChangeListener().onStopTrackingTouch(skb);
		idle(400);
		assertTrue(skb.getProgress() >= 30000);
	}

	@Test
	public void job5_snapshotSavesThePausedFrame() throws Exception {
		// Forty minutes is 2400000 ms, so the seek to 2200000 stays within the bar's max.
		File f = recording("loop", "loop_a.mp4", 40 * 60000);
		PlayActivity play = startPlayer().get();
		SeekBar skb = play.findViewById(R.id.seekBar1);
		skb.setProgress(2200000);
		shadowOf(skb).getOnSeekBarChangeListener().onStopTrackingTouch(skb);
		idle(400);
		touch(play, 100, 400, 400);
		idle(400);
		// The retriever's frame is keyed by path and a time in microseconds (progress ms × 1000),
		// so it matches the paused position.
		ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(f.getAbsolutePath()),
				skb.getProgress() * 1000L, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		shadowOf(play).clickMenuItem(R.id.menu_print);
		File[] shots = folder("Bitmap").listFiles();
		assertEquals(1, shots.length);
		// Expected name: imgl_, eight digits, an underscore, six digits, .png.
		assertTrue(shots[0].getName().matches("imgl_\\d{8}_\\d{6}\\.png"));
		assertTrue(shots[0].length() > 0);
		assertEquals(play.getString(R.string.show_saved), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void job6_menusSwitchToTheFirstFileOfEachList() throws Exception {
		recording("loop", "loop_a.mp4", 3000);
		recording("loop", "loop_b.mp4", 3000);
		recording("save", "save_a.mp4", 3000);
		recording("save", "save_b.mp4", 3000);
		PlayActivity play = startPlayer().get();
		shadowOf(play).clickMenuItem(R.id.menu_savefiles);
		assertEquals(folder("save").listFiles()[0].getName(), shown(play));
		shadowOf(play).clickMenuItem(R.id.menu_loopfiles);
		assertEquals(folder("loop").listFiles()[0].getName(), shown(play));

		// Emptying save makes that list empty; both the menu and a later swipe must leave
		// msg_nofiles on screen.
		for (File f : folder("save").listFiles()) {
			f.delete();
		}
		play = startPlayer().get();
		shadowOf(play).clickMenuItem(R.id.menu_savefiles);
		assertEquals(play.getString(R.string.msg_nofiles), shown(play));
		touch(play, 100, 400, 200);
		assertEquals(play.getString(R.string.msg_nofiles), shown(play));
	}

	@Test
	public void job7_helpShowsTheOperations() {
		PlayActivity play = startPlayer().get();
		shadowOf(play).clickMenuItem(R.id.menu_help);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The help dialog shows help_operation as its message and has a d_ok positive button.
		assertEquals(play.getString(R.string.help_operation), shadowOf(dialog).getMessage().toString());
		assertEquals(play.getString(R.string.d_ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void job8_backAndLeavingReturnToMain() throws Exception {
		recording("loop", "loop_a.mp4", 3000);
		PlayActivity play = startPlayer().get();
		shadowOf(play).clickMenuItem(R.id.menu_back);
		// Both the back menu and leaving the player (pause) must finish it and start MainActivity.
		assertTrue(play.isFinishing());
		next(play, MainActivity.class);
		ActivityController<PlayActivity> left = startPlayer();
		left.pause();
		assertTrue(left.get().isFinishing());
		next(left.get(), MainActivity.class);
	}

	@Test
	public void job9_deleteCheckedFilesAfterAsking() throws Exception {
		File loop = recording("loop", "loop_a.mp4", 3000);
		File save = recording("save", "save_a.mp4", 3000);
		// notes.txt must be left out: the list holds only the two mp4 names, loop first.
		new File(folder("save"), "notes.txt").createNewFile();
		ActivityController<PlayActivity> play = startPlayer();
		shadowOf(play.get()).clickMenuItem(R.id.menu_deletefiles);
		// Pausing and stopping the player mimics DeleteFiles covering it; restart, start and
		// resume later bring it back.
		play.pause().stop();
		DeleteFiles del = next(play.get(), DeleteFiles.class).get();
		ListView list = del.findViewById(R.id.filelist);
		assertEquals(2, list.getCount());
		assertEquals("loop_a.mp4", list.getItemAtPosition(0));
		assertEquals("save_a.mp4", list.getItemAtPosition(1));

		del.findViewById(R.id.bt_delete).performClick();
		// Delete with nothing checked only shows msg_nosel.
		assertEquals(del.getString(R.string.msg_nosel), ShadowToast.getTextOfLatestToast());

		shadowOf(list).performItemClick(0);
		del.findViewById(R.id.bt_delete).performClick();
		// Nothing is deleted until the dialog is confirmed; idle(0) then runs the work posted for
		// now, so the deletion and list refresh finish before the checks.
		assertTrue(loop.exists());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertFalse(loop.exists());
		assertTrue(save.exists());
		assertEquals(1, list.getCount());

		del.findViewById(R.id.bt_cancel).performClick();
		assertTrue(del.isFinishing());
		new File(folder("save"), "notes.txt").delete();
		play.restart().start().resume();
		// With loop_a deleted and notes.txt removed, the resumed player shows the only recording
		// left.
		assertEquals("save_a.mp4", shown(play.get()));
	}

	@Test
	public void job10_settingsShowAndStoreTheModes() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.bt_setting).performClick();
		SettingPage page = next(main, SettingPage.class).get();
		// Defaults on a fresh install: radio0 and radio20 are checked.
		assertChecked(page, R.id.radio0, R.id.radio20);
		page.findViewById(R.id.radio1).performClick();
		page.findViewById(R.id.radio21).performClick();
		page.findViewById(R.id.bt_cancel).performClick();
		// Cancel stores nothing, so PREF_LOOPMD is absent.
		assertFalse(prefs().contains("PREF_LOOPMD"));
		next(page, MainActivity.class);

		page = Robolectric.buildActivity(SettingPage.class).setup().get();
		page.findViewById(R.id.radio1).performClick();
		page.findViewById(R.id.radio21).performClick();
		page.findViewById(R.id.bt_confirm).performClick();
		assertTrue(page.isFinishing());
		next(page, MainActivity.class);
		// A new page reads the stored choice back into radio1 and radio21.
		assertChecked(Robolectric.buildActivity(SettingPage.class).setup().get(), R.id.radio1, R.id.radio21);

		recording("loop", "loop_a.mp4", 3000);
		recording("save", "save_a.mp4", 3000);
		// The stored radio1 choice makes the player open the save recording first.
		assertEquals("save_a.mp4", shown(startPlayer().get()));
	}

	private static void assertChecked(Activity page, int... ids) {
		// Every id given must be checked.
		for (int id : ids) {
			assertTrue(((RadioButton) page.findViewById(id)).isChecked());
		}
	}
}
