package pato.filewidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;

/**
 * Static fields are shared by every widget instance. updateWidget assigns remoteViews and
 * fileShortcut before buildEditIntent and buildFileIntent read them, so those builders only work
 * when called from inside updateWidget.
 */
public class Widget extends AppWidgetProvider {
	private static RemoteViews remoteViews;
	private static FileShortcutPreferences prefs;
	private static FileShortcut fileShortcut;

	/**
	 * Receives broadcast messages. Deletes widget preferences when a widget is
	 * deleted, otherwise updates every instance of the widget.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Reassigned on every broadcast for deleteWidget. updateWidget reads the preferences of
		// the context it is given, so a configuration screen can call it in any process.
		prefs = new FileShortcutPreferences(context);
		final String action = intent.getAction();
		// Only deletion is handled separately. Every other action, including update and enable,
		// refreshes all instances, not just the ids carried by the intent.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			deleteWidget(context, intent);
		} else {
			// Update every instance of the widget
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// The ids come from the manager for this provider, so every placed instance is
			// refreshed whatever the broadcast said.
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, Widget.class));
			for (int i = 0; i < appWidgetIds.length; i++) {
				updateWidget(context, appWidgetIds[i]);
			}
		}
	}

	/**
	 * Deletes widget shared preferences.
	 * 
	 * @param context
	 *            Current context.
	 * @param intent
	 *            Intent from Receiver.
	 */
	private void deleteWidget(Context context, Intent intent) {
		// A missing id yields INVALID_APPWIDGET_ID, and then nothing is deleted.
		int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			prefs.deleteFileShortcut(appWidgetId);
			// Called by hand because this onReceive override never calls the superclass dispatch
			// that would invoke onDeleted.
			onDeleted(context, new int[] { appWidgetId });
		}
	}

	/**
	 * Updates widget state. Loads widget preferences, applies them to new
	 * remote views and passes those views to AppWidgetManager.
	 * 
	 * @param context
	 *            Current context.
	 * @param appWidgetId
	 *            Widget id.
	 */
	static void updateWidget(Context context, int appWidgetId) {
		// A fresh RemoteViews per widget, so no settings or click targets from the previous id
		// carry over.
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		fileShortcut = new FileShortcutPreferences(context).loadFileShortcut(appWidgetId);
		// Set icon. When the custom icon file no longer exists the widget
		// is set to default icon.
		if (fileShortcut.getIconPath().equals("default") || !(new File(fileShortcut.getIconPath())).exists()) {
			remoteViews.setImageViewResource(R.id.icon, R.drawable.file);
		} else {
			remoteViews.setImageViewBitmap(R.id.icon, BitmapFactory.decodeFile(fileShortcut.getIconPath()));
		}
		remoteViews.setTextViewText(R.id.fileName, fileShortcut.getLabel());
		// Sets visibility of edit button.
		if (fileShortcut.getEditIconVisibility() == true) {
			remoteViews.setViewVisibility(R.id.editLayout, View.VISIBLE);
			// The edit click target is only attached while the edit button is visible.
			buildEditIntent(context, appWidgetId);
		} else {
			remoteViews.setViewVisibility(R.id.editLayout, View.INVISIBLE);
		}
		// Sets visibility of file extension.
		if (fileShortcut.getFileExtensionVisibility() == true) {
			// Reads the file name of the path, e.g. "/sdcard/docs/report.pdf" gives ".pdf".
			remoteViews.setTextViewText(R.id.fileExtension, "." + getFileExtension(fileShortcut.getFilePath()));
			remoteViews.setViewVisibility(R.id.fileExtension, View.VISIBLE);
		} else {
			remoteViews.setViewVisibility(R.id.fileExtension, View.INVISIBLE);
		}
		buildFileIntent(context, appWidgetId);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	}

	/**
	 * Returns shortcut file extension.
	 * 
	 * @param filename
	 *            Full path to file.
	 * @return File extension.
	 */
	private static String getFileExtension(String filename) {
		// Takes the text after the last dot of the file name, so a dot in a folder name is not
		// read. With no dot the whole name is returned, as the configuration preview shows it.
		String filenameArray[] = new File(filename).getName().split("\\.");
		return filenameArray[filenameArray.length - 1];
	}

	/**
	 * Sets the widget click to open the shortcut file.
	 * 
	 * @param context
	 *            Current context.
	 * @param appWidgetId
	 *            Widget id.
	 */
	private static void buildFileIntent(Context context, int appWidgetId) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(fileShortcut.getFilePath())), fileShortcut.getMimeType());
		// The request code is the widget id, so each widget gets its own PendingIntent.
		// FLAG_UPDATE_CURRENT replaces the stored extras with the current settings.
		PendingIntent pIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.widget, pIntent);
	}

	/**
	 * Sets the edit button click to open the widget configuration in edit mode.
	 * 
	 * @param context
	 *            Current context.
	 * @param appWidgetId
	 *            Widget id.
	 */
	private static void buildEditIntent(Context context, int appWidgetId) {
		Intent intent = new Intent(context, WidgetConfiguration.class);
		// WidgetConfiguration only checks that "edit" is present; its value is never read.
		intent.putExtra("edit", "true");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// These keys must match the ones setEditMode reads.
		intent.putExtra("iconPath", fileShortcut.getIconPath());
		intent.putExtra("filepath", fileShortcut.getFilePath());
		intent.putExtra("mimetype", fileShortcut.getMimeType());
		intent.putExtra("label", fileShortcut.getLabel());
		intent.putExtra("editIcon", fileShortcut.getEditIconVisibility());
		intent.putExtra("fileExtension", fileShortcut.getFileExtensionVisibility());
		PendingIntent pIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.editLayout, pIntent);
	}
}
