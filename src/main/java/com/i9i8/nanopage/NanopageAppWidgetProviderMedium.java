/*
 * Drives the medium news widget through AppWidgetService and a shared getInstance instance. It
 * picks a whole per-skin layout from currentSkin instead of tinting a background bitmap. onUpdate
 * shows the loading card and starts the service with the medium type but sets no alarms, and
 * onDisabled only stops the service. The service calls performUpdate to show a headline and
 * showError for the loading and error states.
 */
package com.i9i8.nanopage;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

public class NanopageAppWidgetProviderMedium extends AppWidgetProvider {

	private static NanopageAppWidgetProviderMedium sInstance;
	static final ComponentName THIS_APPWIDGET =
		new ComponentName("com.i9i8.nanopage", "com.i9i8.nanopage.NanopageAppWidgetProviderMedium");

	static synchronized NanopageAppWidgetProviderMedium getInstance() {
		if (sInstance == null) {
			sInstance = new NanopageAppWidgetProviderMedium();
		}

		return sInstance;
	}

	@Override
	public void onDisabled(Context context) {
		// Last widget instance is removed from home screen.
		// Stop appwidget service.
		context.stopService(new Intent(context, AppWidgetService.class));
		super.onDisabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// AppWidget initial update.
		// Start service to fetch news in background.
		context.startService(new Intent(context, AppWidgetService.class).setAction(AppWidgetService.APPWIDGET_UPDATE)
				.putExtra(AppWidgetService.APPWIDGET_TYPE, AppWidgetService.MEDIUM_APPWIDGET));

		RemoteViews views;

		// Any skin other than pink, black or red falls back to the default layout; currentSkin
		// must be non-null.
		if (PreferencesStore.currentSkin.equals("pink")) {
			views = new RemoteViews(context.getPackageName(), R.layout.nanopage_appwidget_medium_pink);
		}
		else if (PreferencesStore.currentSkin.equals("black")) {
			views = new RemoteViews(context.getPackageName(), R.layout.nanopage_appwidget_medium_black);
		}
		else if (PreferencesStore.currentSkin.equals("red")) {
			views = new RemoteViews(context.getPackageName(), R.layout.nanopage_appwidget_medium_red);
		}
		else {
			views = new RemoteViews(context.getPackageName(), R.layout.nanopage_appwidget_medium);
		}

		// Same loading state as the small widget: news and errors gone, paging buttons invisible.
		views.setViewVisibility(R.id.news_layout, View.GONE);
		views.setViewVisibility(R.id.errors_layout, View.GONE);
		views.setViewVisibility(R.id.prev_button, View.INVISIBLE);
		views.setViewVisibility(R.id.next_button, View.INVISIBLE);
		pushUpdate(context, appWidgetIds, views);
	}

	public void performUpdate(AppWidgetService service, int[] widgetIds, boolean isImage) {
		RemoteViews views;

		if (PreferencesStore.currentSkin.equals("pink")) {
			views = new RemoteViews(service.getPackageName(), R.layout.nanopage_appwidget_medium_pink);
		}
		else if (PreferencesStore.currentSkin.equals("black")) {
			views = new RemoteViews(service.getPackageName(), R.layout.nanopage_appwidget_medium_black);
		}
		else if (PreferencesStore.currentSkin.equals("red")) {
			views = new RemoteViews(service.getPackageName(), R.layout.nanopage_appwidget_medium_red);
		}
		else {
			views = new RemoteViews(service.getPackageName(), R.layout.nanopage_appwidget_medium);
		}

		views.setViewVisibility(R.id.progress_layout, View.GONE);
		views.setViewVisibility(R.id.news_layout, View.VISIBLE);
		views.setViewVisibility(R.id.errors_layout, View.GONE);
		views.setTextViewText(R.id.title, service.getMediumTitle());
		views.setTextViewText(R.id.source, service.getMediumSourceAndTime());

		int currentIndex = AppWidgetService.getMediumCurrentIndex();
		if (currentIndex <= 0) {
			views.setViewVisibility(R.id.prev_button, View.INVISIBLE);
		}
		else {
			views.setViewVisibility(R.id.prev_button, View.VISIBLE);
			views.setOnClickPendingIntent(R.id.prev_button, getServiceIntent(service, AppWidgetService.APPWIDGET_PREV));
		}

		// Next is bounded by the service's snippet count: with 3 snippets, index 2 hides it; with
		// none, the bound is -1 and next is always hidden.
		if (currentIndex >= service.getSnippetCount() - 1) {
			views.setViewVisibility(R.id.next_button, View.INVISIBLE);
		}
		else {
			views.setViewVisibility(R.id.next_button, View.VISIBLE);
			views.setOnClickPendingIntent(R.id.next_button, getServiceIntent(service, AppWidgetService.APPWIDGET_NEXT));
		}

		// The card opens an activity directly. Image items go to ViewImageActivity when images are
		// loaded, otherwise to the reader for the current site, and text items go to the article
		// screen.
		Intent intent = new Intent();
		
		if (isImage) {
			if (PreferencesStore.loadImages) {
				intent.setClass(service, ViewImageActivity.class);
			}
			else {
				intent.setClass(service, NanopageReaderActivity.class);
				intent.putExtra("site_name", AppWidgetService.getSiteName());
				intent.putExtra("site_id", AppWidgetService.getSiteId());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
		}
		else {
			intent.setClass(service, NanopageArticleActivity.class);
		}
		
		// setFlags replaces rather than adds, so every branch ends with NEW_TASK plus CLEAR_TOP.
		// NEW_TASK is needed to start an activity from outside an activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("is_from_widget", true);
		intent.putExtra("widget_type", 1);

		// Component takes part in matching, so each target activity gets its own PendingIntent.
		// FLAG_UPDATE_CURRENT refreshes its extras on every update, so a tap carries the current
		// site values.
		PendingIntent pendingIntent = PendingIntent.getActivity(service, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.news_layout, pendingIntent);

		pushUpdate(service, widgetIds, views);
	}

	public void showError(AppWidgetService service, boolean showErrorDialog) {
		try {
			RemoteViews views;

			if (PreferencesStore.currentSkin.equals("pink")) {
				views = new RemoteViews(service.getPackageName(), R.layout.nanopage_appwidget_medium_pink);
			}
			else if (PreferencesStore.currentSkin.equals("black")) {
				views = new RemoteViews(service.getPackageName(), R.layout.nanopage_appwidget_medium_black);
			}
			else if (PreferencesStore.currentSkin.equals("red")) {
				views = new RemoteViews(service.getPackageName(), R.layout.nanopage_appwidget_medium_red);
			}
			else {
				views = new RemoteViews(service.getPackageName(), R.layout.nanopage_appwidget_medium);
			}

			views.setViewVisibility(R.id.prev_button, View.INVISIBLE);
			views.setViewVisibility(R.id.next_button, View.INVISIBLE);

			if (showErrorDialog) {
				views.setViewVisibility(R.id.progress_layout, View.GONE);
				views.setViewVisibility(R.id.news_layout, View.GONE);
				views.setViewVisibility(R.id.errors_layout, View.VISIBLE);
				views.setTextViewText(R.id.tip, service.getString(R.string.appwidget_error_tip));

				// "Retry" button handler: the update action, which fetches for both widgets.
				views.setOnClickPendingIntent(R.id.retry_button, getServiceIntent(service, AppWidgetService.NEWS_UPDATE));
			}
			else {
				views.setViewVisibility(R.id.progress_layout, View.VISIBLE);
				views.setViewVisibility(R.id.news_layout, View.GONE);
				views.setViewVisibility(R.id.errors_layout, View.GONE);
			}

			// Null ids update every medium instance by component name.
			pushUpdate(service, null, views);
		}
		catch (Exception e) {
			e.printStackTrace();
			Utils.logException(e);
		}
	}

	/**
	 * Starts the service with the given action for the medium widget. Request code 1 keeps these
	 * apart from the small widget's intents, which differ only in extras, and extras take no part
	 * in matching.
	 */
	private PendingIntent getServiceIntent(Context context, String action) {
		Intent intent = new Intent(context, AppWidgetService.class);
		intent.setAction(action);
		intent.putExtra(AppWidgetService.APPWIDGET_TYPE, AppWidgetService.MEDIUM_APPWIDGET);
		return PendingIntent.getService(context, 1, intent, 0);
	}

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
