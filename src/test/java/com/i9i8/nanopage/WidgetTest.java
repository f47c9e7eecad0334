/*
 * Tests the home-screen widgets. Creating a widget through the AppWidgetManager shadow makes the
 * app request AppWidgetService, and runService builds and starts that service by hand with the
 * requested intent. Widget taps and fired alarms are delivered the same way: the intent they would
 * send is passed to the same service controller through startCommand. shown reads text from the
 * view Robolectric inflates for a widget id. start() resets AppWidgetService's static headlines
 * and site so each test starts from an empty list.
 */
package com.i9i8.nanopage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widgets with AppWidgetService against the stub backend. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.ShadowWidgets.class)
public class WidgetTest {
	/** The launcher's side: updates sent to the provider's name reach its widgets. */
	@Implements(AppWidgetManager.class)
	public static class ShadowWidgets extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Applies a provider-wide update to every widget id the provider owns, so getViewFor
			// shows the new views.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private Application app;
	private ShadowAppWidgetManager widgets;
	private ServiceController<AppWidgetService> service;

	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		// The shadow of the app's widget manager, used to create widgets and read their inflated
		// views.
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Forces the preferences to be read again, so values a test commits before creating a
		// widget take effect.
		PreferencesStore.isConfigLoaded = false;
		AppWidgetService.mHeadlines = new ArrayList<NanopageReaderActivity.HeadlineWithIndex>();
		AppWidgetService.mSiteId = null;
		AppWidgetService.mSiteName = null;
	}

	@Test
	public void smallWidgetShowsHeadlinesWithPrevNextAndOpen() {
		int id = widgets.createWidget(NanopageAppWidgetProvider.class, R.layout.nanopage_appwidget);
		// A new widget shows its progress layout until the service delivers headlines.
		assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.progress_layout).getVisibility());
		runService();
		TestSupport.waitFor(() -> shown(id, R.id.title).length() > 0);
		assertEquals("Tablet review: thin, light & fast", shown(id, R.id.title));
		assertTrue(shown(id, R.id.source).startsWith("Engadget "));
		// Prev is invisible while the first headline is shown.
		assertEquals(View.INVISIBLE, widgets.getViewFor(id).findViewById(R.id.prev_button).getVisibility());

		// Next moves to the second headline, and Prev returns to the first.
		tap(id, R.id.next_button);
		assertEquals("New phone launches next week", shown(id, R.id.title));
		tap(id, R.id.prev_button);
		assertEquals("Tablet review: thin, light & fast", shown(id, R.id.title));

		// Tapping the headline area starts the article screen with is_from_widget set.
		tap(id, R.id.news_layout);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(NanopageArticleActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("is_from_widget", false));
	}

	@Test
	public void alarmsUpdateAndRotateTheWidget() {
		// The string "5" sets the auto-rotate interval, which is checked below as 5000 ms.
		app.getSharedPreferences("nanopage_config", 0).edit().putString("widget_auto_rotate", "5").commit();
		int id = widgets.createWidget(NanopageAppWidgetProvider.class, R.layout.nanopage_appwidget);
		runService();
		TestSupport.waitFor(() -> shown(id, R.id.title).length() > 0);
		// News updates are scheduled hourly.
		assertEquals(AlarmManager.INTERVAL_HOUR, alarm(AppWidgetService.NEWS_UPDATE).interval);
		assertEquals(5000, alarm(AppWidgetService.AUTO_ROTATE).interval);

		// Two rotations reach the third headline, and a third rotation wraps back to the first.
		fire(AppWidgetService.AUTO_ROTATE);
		fire(AppWidgetService.AUTO_ROTATE);
		assertEquals("Photos from the show floor", shown(id, R.id.title));
		fire(AppWidgetService.AUTO_ROTATE);
		assertEquals("Tablet review: thin, light & fast", shown(id, R.id.title));
	}

	@Test
	public void backendDownShowsRetryThatReloads() {
		// Takes the backend down; the finally block brings it up again even if an assertion fails.
		TestSupport.stub("down");
		int id;
		try {
			id = widgets.createWidget(NanopageAppWidgetProvider.class, R.layout.nanopage_appwidget);
			runService();
			TestSupport.waitFor(() -> widgets.getViewFor(id).findViewById(R.id.errors_layout).getVisibility() == View.VISIBLE);
			// With the backend down, the error layout shows the error tip.
			assertEquals(app.getString(R.string.appwidget_error_tip), shown(id, R.id.tip));
			// an open from a card still showing an earlier process's headline finds none to open
			service.withIntent(new Intent(AppWidgetService.APPWIDGET_OPEN)).startCommand(0, 2);
			// The service starts no article because it holds no headline to open.
			assertNull(shadowOf(app).getNextStartedActivity());
			app.sendBroadcast(new Intent(AppWidgetService.HEADLINE_SORT_METHOD_CHANGED)); // the reader's sort choice
			// Idling the main looper delivers the sort broadcast before the backend comes back.
			shadowOf(android.os.Looper.getMainLooper()).idle();
		} finally {
			TestSupport.stub("up");
		}
		// The retry tap reloads now that the backend is up, and the error layout goes GONE.
		tap(id, R.id.retry_button);
		TestSupport.waitFor(() -> shown(id, R.id.title).length() > 0);
		assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.errors_layout).getVisibility());
	}

	@Test
	public void mediumWidgetRetriesThenStepsAndOpensItsHeadline() {
		// The red skin is stored and loaded before the medium widget is created.
		app.getSharedPreferences("nanopage_config", 0).edit().putString("skins", "red").commit();
		PreferencesStore.loadPreferences(app);
		TestSupport.stub("down");
		int id;
		try {
			id = widgets.createWidget(NanopageAppWidgetProviderMedium.class, R.layout.nanopage_appwidget_medium);
			assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.progress_layout).getVisibility());
			runService();
			TestSupport.waitFor(() -> widgets.getViewFor(id).findViewById(R.id.errors_layout).getVisibility() == View.VISIBLE);
		} finally {
			TestSupport.stub("up");
		}
		tap(id, R.id.retry_button);
		TestSupport.waitFor(() -> shown(id, R.id.title).length() > 0);
		assertEquals("Tablet review: thin, light & fast", shown(id, R.id.title));
		assertTrue(shown(id, R.id.source).startsWith("Engadget "));
		// Next, next, prev lands on the second headline, while the small widget's index stays 0.
		tap(id, R.id.next_button);
		tap(id, R.id.next_button);
		tap(id, R.id.prev_button);
		assertEquals("New phone launches next week", shown(id, R.id.title));
		assertEquals(0, AppWidgetService.getSmallCurrentIndex());

		widgets.getViewFor(id).findViewById(R.id.news_layout).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		// The article intent carries the medium widget type.
		assertEquals(AppWidgetService.MEDIUM_APPWIDGET, open.getIntExtra("widget_type", 0));
		NanopageArticleActivity a = Robolectric.buildActivity(NanopageArticleActivity.class, open).setup().get();
		// Waits for the article page to render its title markup before checking the headline.
		TestSupport.waitFor(() -> ArticleTest.shown(a).contains("articletitle"));
		assertTrue(ArticleTest.shown(a).contains("New phone launches next week"));
	}

	private void runService() {
		// Precondition: creating the widget started the service with APPWIDGET_UPDATE. The
		// controller is kept in service so later taps and alarms reach the same instance.
		Intent first = shadowOf(app).getNextStartedService();
		assertEquals(AppWidgetService.APPWIDGET_UPDATE, first.getAction());
		service = Robolectric.buildService(AppWidgetService.class, first).create().startCommand(0, 1);
	}

	private String shown(int id, int view) {
		CharSequence s = ((TextView) widgets.getViewFor(id).findViewById(view)).getText();
		// Null text is returned as "".
		return s == null ? "" : s.toString();
	}

	/** Taps a widget view; its pending intent reaches the service. */
	private void tap(int id, int view) {
		// Clicking runs the view's pending intent, which starts the service; that started intent
		// is then handed to the same service instance.
		widgets.getViewFor(id).findViewById(view).performClick();
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
	}

	private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		// Matches scheduled alarms by the action of each pending intent's saved intent, and
		// returns null when none matches.
		for (ShadowAlarmManager.ScheduledAlarm s : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			if (action.equals(shadowOf(s.operation).getSavedIntent().getAction())) {
				return s;
			}
		}
		return null;
	}

	private void fire(String action) {
		// Simulates an alarm by handing the alarm's saved intent straight to the service.
		service.withIntent(shadowOf(alarm(action).operation).getSavedIntent()).startCommand(0, 3);
	}
}
