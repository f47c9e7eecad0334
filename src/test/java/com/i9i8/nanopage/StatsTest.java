package com.i9i8.nanopage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.dorterix.nanopage.watch.WatchDog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.Comparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Usage statistics: recorded to data.db, uploaded by NanopageApplication's submit thread. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences config = app.getSharedPreferences("nanopage_config", Context.MODE_PRIVATE);
	private static final long DAY = 24 * 3600 * 1000L;
	private final File data = new File(app.getFilesDir(), "data.db");

	@Test
	public void recordedUsageReachesTheStatsHost() throws Exception {
		NanopageSitesActivity home = TestSupport.startWithCard();
		NanopageApplication.SubmitWatchDataThread submitter = submitter();
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(data.length() > 0);

		check(submitter, Duration.ofMinutes(1));
		String device = config.getString(Constants.IMEI, null);
		String upload = null;
		for (String s : TestSupport.stub("stats").split("\n# ")) {
			upload = s.contains("device_id=" + device) ? s : upload;
		}
		assertTrue(upload.contains("\tclose\tclose"));
		assertFalse(data.exists());
		assertTrue(config.getLong("data_submited_size", 0) > 0);
		assertTrue(config.getLong("last_submit_time", -1) > 0);
	}

	@Test
	public void sizeDayAndFailureRulesDecideTheUpload() throws Exception {
		TestSupport.startWithCard();
		NanopageApplication.SubmitWatchDataThread submitter = submitter();
		// The day rule reads the host's clock, which starts at 1970-01-01 00:00 UTC: it is moved to
		// a noon, so that the checks below stay within one day in any time zone.
		Calendar noon = Calendar.getInstance();
		noon.setTimeInMillis(10 * DAY);
		noon.set(Calendar.HOUR_OF_DAY, 12);
		SystemClock.setCurrentTimeMillis(noon.getTimeInMillis());
		shadowOf(submitter.mHandler.getLooper()).idle();

		// 20 KB already sent today: a small file waits, 5 KB or more goes.
		config.edit().putLong("last_submit_time", noon.getTimeInMillis()).putLong("data_submited_size", 20000).commit();
		pending(3000);
		check(submitter, Duration.ofMinutes(1));
		assertTrue(data.exists());
		pending(6000);
		check(submitter, Duration.ofHours(1));
		assertFalse(data.exists());
		assertEquals(26000, config.getLong("data_submited_size", 0));
		// The last upload was the day before: any file goes.
		config.edit().putLong("last_submit_time", noon.getTimeInMillis() - DAY).commit();
		pending(500);
		check(submitter, Duration.ofHours(1));
		assertFalse(data.exists());

		TestSupport.stub("down");
		try {
			// A failed upload counts; 10 KB or more is dropped, 5 KB or more stops the recording.
			pending(12000);
			check(submitter, Duration.ofMinutes(1));
			assertFalse(data.exists());
			assertEquals(1, config.getInt("submit_data_failed_count", 0));
			pending(6000);
			check(submitter, Duration.ofMinutes(1));
			assertTrue(data.exists());
			assertEquals(2, config.getInt("submit_data_failed_count", 0));
			assertTrue(WatchDog.getInstance().disableSaveFlag);
		} finally {
			TestSupport.stub("up");
			WatchDog.getInstance().enableSave();
		}
	}

	/** This application's submit thread (the newest), once its first check is done. */
	private static NanopageApplication.SubmitWatchDataThread submitter() {
		NanopageApplication.SubmitWatchDataThread t = Thread.getAllStackTraces().keySet().stream()
				.filter(s -> s instanceof NanopageApplication.SubmitWatchDataThread)
				.map(s -> (NanopageApplication.SubmitWatchDataThread) s).max(Comparator.comparingLong(Thread::getId)).get();
		TestSupport.waitFor(() -> t.mHandler != null);
		shadowOf(t.mHandler.getLooper()).idle();
		return t;
	}

	/** Lets the time to the next check pass (the interval the last check set) and waits for it. */
	private static void check(NanopageApplication.SubmitWatchDataThread t, Duration wait) {
		shadowOf(Looper.getMainLooper()).idleFor(wait);
		shadowOf(t.mHandler.getLooper()).idle();
	}

	private void pending(int size) throws Exception {
		try (FileOutputStream out = app.openFileOutput("data.db", Context.MODE_PRIVATE)) {
			out.write(new byte[size]);
		}
	}
}
