/*
 * Drives the small home-screen news widget: it renders the widget with RemoteViews and leaves all
 * fetching and paging to AppWidgetService, reached through service intents. onUpdate shows a blank
 * loading card, starts the service and schedules two repeating alarms, one for news updates and
 * one for auto-rotation. onReceive re-arms either alarm when its period changes, and onDisabled
 * cancels both and clears cached state. The service then calls performUpdate or showError on the
 * shared instance from getInstance, and every rendering reads skin, alpha and periods from
 * PreferencesStore at call time.
 */
package com.i9i8.nanopage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

public class NanopageAppWidgetProvider extends AppWidgetProvider {

	/**
	 * Created on the first getInstance call; the class has no instance fields, so any instance
	 * renders the same.
	 */
	private static NanopageAppWidgetProvider sInstance;
	static final ComponentName THIS_APPWIDGET =
		new ComponentName("com.i9i8.nanopage", "com.i9i8.nanopage.NanopageAppWidgetProvider");

	static synchronized NanopageAppWidgetProvider getInstance() {
		if (sInstance == null) {
			sInstance = new NanopageAppWidgetProvider();
		}
		return sInstance;
	}
	
	@Override
	public void onDisabled(Context context) {
		// Last widget instance is removed from home screen.
		// Stop appwidget service.
		context.stopService(new Intent(context, AppWidgetService.class));
		
		// Clear cached widget state.
		SharedPreferences settings = context.getSharedPreferences("nanopage_cache", 0);
		SharedPreferences.Editor editor = settings.edit();
		
		// Clears the cached page to null and the index to 0 in the nanopage_cache preferences;
		// commit writes both synchronously.
		editor.putString("widget_site_page", null);
		editor.putInt("widget_small_index", 0);
		
		editor.commit();
		
		// Stop update alarm.
		Intent intent = new Intent(context, AppWidgetService.class);
		intent.setAction("com.i9i8.nanopage.news_update");
		// Cancel only matches if this PendingIntent equals the one scheduled in onUpdate: same
		// service component, action and request code 0. Extras play no part in that comparison, so
		// the action string alone tells the two alarms apart.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		
		// Stop auto-rotate alarm.
		intent = new Intent(context, AppWidgetService.class);
		intent.setAction("com.i9i8.nanopage.auto_rotate");
		pendingIntent = PendingIntent.getService(context, 0, intent, 0);
		alarmManager.cancel(pendingIntent);
		
		super.onDisabled(context);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// AppWidget initial update.
		// Start service to fetch news in background.
		Intent intent = new Intent(context, AppWidgetService.class);
		intent.setAction("com.i9i8.nanopage.appwidget_update");
		// Type 0 marks the small widget for the service, which the medium widget uses too.
		intent.putExtra("widget_type", 0);			// small widget
		context.startService(intent);
		
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.nanopage_appwidget);
		// Each skin name picks its own background drawable, and any other value keeps the plain
		// one; widgetSkin must be non-null, as equals is called on it.
		int drawNo = R.drawable.appwidget_small_bg;
		
		if (PreferencesStore.widgetSkin.equals("pink")) {
			drawNo = R.drawable.appwidget_small_bg_pink;
		}
		else if (PreferencesStore.widgetSkin.equals("black")) {
			drawNo = R.drawable.appwidget_small_bg_black;
		}
		else if (PreferencesStore.widgetSkin.equals("red")) {
			drawNo = R.drawable.appwidget_small_bg_red;
		}
		
		// The background is redrawn through a Paint with the user's alpha onto a fresh transparent
		// ARGB_8888 bitmap. For example, alpha 128 draws every pixel at about half its own
		// opacity, and 255 leaves it unchanged.
		final Bitmap backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), drawNo);
		final Bitmap bitmap = Bitmap.createBitmap(backgroundBitmap.getWidth(),
				backgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		
		final Canvas canvas = new Canvas(bitmap);
		final Paint paint = new Paint();
		
		paint.setAlpha(PreferencesStore.widgetAlpha);
		canvas.drawBitmap(backgroundBitmap, 0, 0, paint);
		views.setImageViewBitmap(R.id.widget_background, bitmap);
		
		// Loading state before any news arrives: news and error panels are gone, paging buttons
		// invisible but still taking space, and progress_layout is left as the layout defines it.
		views.setViewVisibility(R.id.news_layout, View.GONE);
		views.setViewVisibility(R.id.errors_layout, View.GONE);
		views.setViewVisibility(R.id.prev_button, View.INVISIBLE);
		views.setViewVisibility(R.id.next_button, View.INVISIBLE);
		pushUpdate(context, appWidgetIds, views);
		
		// Set up periodic news update alarm (period in hours).
		intent = new Intent(context, AppWidgetService.class);
		intent.setAction("com.i9i8.nanopage.news_update");
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
		
		// The period is in hours, and 60L makes the product long: 3 hours gives 3 * 60 * 60 * 1000
		// = 10,800,000 ms. The first alarm waits one full period, since the service was just
		// started above.
		long firstTime = SystemClock.elapsedRealtime() +
			PreferencesStore.widgetUpdatePeriod * 60L * 60 * 1000;
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, firstTime,
			PreferencesStore.widgetUpdatePeriod * 60L * 60 * 1000, pendingIntent);
		
		// Set up auto-rotate alarm.
		intent = new Intent(context, AppWidgetService.class);
		intent.setAction("com.i9i8.nanopage.auto_rotate");
		pendingIntent = PendingIntent.getService(context, 0, intent, 0);
		
		// Auto-rotate is in seconds, so 30 gives a 30,000 ms repeat. A value of 0 or less turns
		// rotation off by cancelling any alarm left from an earlier setting.
		if (PreferencesStore.widgetAutoRotate > 0) {
			firstTime = SystemClock.elapsedRealtime() + PreferencesStore.widgetAutoRotate * 1000;
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, firstTime,
				PreferencesStore.widgetAutoRotate * 1000, pendingIntent);
		}
		else {
			alarmManager.cancel(pendingIntent);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		Log.d("debug","NanopageAppWidgetProvider.onReceive(): " + action);

		// setRepeating replaces an alarm that has a matching PendingIntent. Because firstTime is
		// now, an update runs at once instead of one period later.
		if (action.equals("com.i9i8.nanopage.NEWS_UPDATE_PERIOD_CHANGED")) {
			Intent intent2 = new Intent(context, AppWidgetService.class);
			intent2.setAction("com.i9i8.nanopage.news_update");
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent2, 0);
			
			long firstTime = SystemClock.elapsedRealtime();
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, firstTime,
				PreferencesStore.widgetUpdatePeriod * 60L * 60 * 1000, pendingIntent);
		}
		else if (action.equals("com.i9i8.nanopage.AUTO_ROTATE_PERIOD_CHANGED")) {
			// Same rule as onUpdate: a positive seconds value restarts rotation one period from
			// now, and anything else cancels it.
			Intent intent2 = new Intent(context, AppWidgetService.class);
			intent2.setAction("com.i9i8.nanopage.auto_rotate");
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent2, 0);
			
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			
			if (PreferencesStore.widgetAutoRotate > 0) {
				long firstTime = SystemClock.elapsedRealtime() +
					PreferencesStore.widgetAutoRotate * 1000;
				alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, firstTime,
					PreferencesStore.widgetAutoRotate * 1000, pendingIntent);
			}
			else {
				alarmManager.cancel(pendingIntent);
			}
		}
		
		// Both custom actions reach this call too; the base class dispatches the standard widget
		// broadcasts to onUpdate, onDisabled and the other callbacks.
		super.onReceive(context, intent);
	}
	
	/**
	 * Builds a headline card from the service's current state: title, source and time, paging
	 * buttons and click targets. The RemoteViews is new on each call, so nothing carries over from
	 * the last one, and unlike onUpdate it also swaps the button images to match the skin.
	 */
	public void performUpdate(AppWidgetService service, int[] widgetIds) {
		// Small widget.
		RemoteViews views = new RemoteViews(service.getPackageName(),
					R.layout.nanopage_appwidget);
		int drawNo = R.drawable.appwidget_small_bg;
		
		if (PreferencesStore.widgetSkin.equals("pink")) {
			drawNo = R.drawable.appwidget_small_bg_pink;
			views.setImageViewResource(R.id.prev_button, R.drawable.widget_btn_prev_pink_selector);
			views.setImageViewResource(R.id.next_button, R.drawable.widget_btn_next_pink_selector);
		}
		else if (PreferencesStore.widgetSkin.equals("black")) {
			drawNo = R.drawable.appwidget_small_bg_black;
			views.setImageViewResource(R.id.prev_button, R.drawable.widget_btn_prev_black_selector);
			views.setImageViewResource(R.id.next_button, R.drawable.widget_btn_next_black_selector);
		}
		else if (PreferencesStore.widgetSkin.equals("red")) {
			drawNo = R.drawable.appwidget_small_bg_red;
			views.setImageViewResource(R.id.prev_button, R.drawable.widget_btn_prev_red_selector);
			views.setImageViewResource(R.id.next_button, R.drawable.widget_btn_next_red_selector);
		} else {
			views.setImageViewResource(R.id.prev_button, R.drawable.widget_btn_prev_selector);
			views.setImageViewResource(R.id.next_button, R.drawable.widget_btn_next_selector);
		}
		
		final Bitmap backgroundBitmap = BitmapFactory.decodeResource(service.getResources(), drawNo);
		final Bitmap bitmap = Bitmap.createBitmap(backgroundBitmap.getWidth(),
				backgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		final Paint paint = new Paint();
		
		paint.setAlpha(PreferencesStore.widgetAlpha);
		canvas.drawBitmap(backgroundBitmap, 0, 0, paint);
		views.setImageViewBitmap(R.id.widget_background, bitmap);

		views.setViewVisibility(R.id.progress_layout, View.GONE);
		views.setViewVisibility(R.id.news_layout, View.VISIBLE);
		views.setViewVisibility(R.id.errors_layout, View.GONE);
		
		String title = service.getSmallTitle();
		
		views.setTextViewText(R.id.title, title);
		views.setTextViewText(R.id.source, service.getSmallSourceAndTime());
		
		// Buttons show only where a move is possible. With 5 headlines, index 0 hides prev, index
		// 4 hides next, and index 2 shows both; with no headlines the bound is -1, so next is
		// hidden for any index.
		int currentIndex = AppWidgetService.getSmallCurrentIndex();
		
		if (currentIndex <= 0) {
			views.setViewVisibility(R.id.prev_button, View.INVISIBLE);
		}
		else {
			views.setViewVisibility(R.id.prev_button, View.VISIBLE);
			
			// "Previous" button handler.
			Intent intent = new Intent(service, AppWidgetService.class);
			intent.setAction("com.i9i8.nanopage.appwidget_prev");
			intent.putExtra("widget_type", 0);
			
			// Prev, next and open share request code 0 but differ in action, so each gets its own
			// PendingIntent.
			PendingIntent pendingIntent = PendingIntent.getService(service, 0, intent, 0);
			
			views.setOnClickPendingIntent(R.id.prev_button, pendingIntent);
		}
		
		if (currentIndex >= AppWidgetService.mHeadlines.size() - 1) {
			views.setViewVisibility(R.id.next_button, View.INVISIBLE);
		}
		else {
			views.setViewVisibility(R.id.next_button, View.VISIBLE);

			// "Next" button handler.
			Intent intent = new Intent(service, AppWidgetService.class);
			intent.setAction("com.i9i8.nanopage.appwidget_next");
			intent.putExtra("widget_type", 0);
			
			PendingIntent pendingIntent = PendingIntent.getService(service, 0, intent, 0);
			
			views.setOnClickPendingIntent(R.id.next_button, pendingIntent);
		}
		
		// Card click handler.
		Intent intent = new Intent(service, AppWidgetService.class);
		intent.setAction("com.i9i8.nanopage.appwidget_open");
		intent.putExtra("widget_type", 0);
		
		PendingIntent pendingIntent = PendingIntent.getService(service, 0, intent, 0);
		
		// A tap on the news panel goes to the service, not straight to an activity.
		views.setOnClickPendingIntent(R.id.news_layout, pendingIntent);

		pushUpdate(service, widgetIds, views);
	}

	/**
	 * Draws one of two non-news states on every small widget instance: the error panel with its
	 * retry button when showErrorDialog is true, otherwise the progress panel. The paging buttons
	 * are hidden in both.
	 */
	public void showError(AppWidgetService service, boolean showErrorDialog) {
		try {
			RemoteViews views = new RemoteViews(service.getPackageName(),
						R.layout.nanopage_appwidget);
			int drawNo = R.drawable.appwidget_small_bg;
			
			if (PreferencesStore.widgetSkin.equals("pink")) {
				drawNo = R.drawable.appwidget_small_bg_pink;
			}
			else if (PreferencesStore.widgetSkin.equals("black")) {
				drawNo = R.drawable.appwidget_small_bg_black;
			}
			else if (PreferencesStore.widgetSkin.equals("red")) {
				drawNo = R.drawable.appwidget_small_bg_red;
			}
			
			final Bitmap backgroundBitmap = BitmapFactory.decodeResource(service.getResources(), drawNo);
			final Bitmap bitmap = Bitmap.createBitmap(backgroundBitmap.getWidth(),
					backgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			
			final Canvas canvas = new Canvas(bitmap);
			final Paint paint = new Paint();
			
			paint.setAlpha(PreferencesStore.widgetAlpha);
			canvas.drawBitmap(backgroundBitmap, 0, 0, paint);
			views.setImageViewBitmap(R.id.widget_background, bitmap);
			
			views.setViewVisibility(R.id.prev_button, View.INVISIBLE);
			views.setViewVisibility(R.id.next_button, View.INVISIBLE);
			
			if (showErrorDialog) {
				views.setViewVisibility(R.id.progress_layout, View.GONE);
				views.setViewVisibility(R.id.news_layout, View.GONE);
				views.setViewVisibility(R.id.errors_layout, View.VISIBLE);
				
				views.setTextViewText(R.id.tip, service.getString(R.string.appwidget_error_tip));
				
				// "Retry" button handler.
				Intent intent = new Intent(service, AppWidgetService.class);
				// Retry sends the same action the periodic alarm uses, so it runs a normal news
				// update.
				intent.setAction("com.i9i8.nanopage.news_update");
				intent.putExtra("widget_type", 0);
				
				PendingIntent pendingIntent = PendingIntent.getService(service, 0, intent, 0);
				
				views.setOnClickPendingIntent(R.id.retry_button, pendingIntent);
			}
			else {
				views.setViewVisibility(R.id.progress_layout, View.VISIBLE);
				views.setViewVisibility(R.id.news_layout, View.GONE);
				views.setViewVisibility(R.id.errors_layout, View.GONE);
			}
		
			pushUpdate(service, null, views);
		}
		catch (Exception e) {
			e.printStackTrace();
			Utils.logException(e);
		}
	}

	/**
	 * Targets the given ids, or every instance of this provider by component name when ids is
	 * null; onUpdate and performUpdate pass ids, and showError passes null.
	 */
	private void pushUpdate(Context context, int[] appWidgetId, RemoteViews views) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		
		if (appWidgetId != null) {
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		else {
			appWidgetManager.updateAppWidget(THIS_APPWIDGET, views);
		}
	}
}
