package pato.filewidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;

/**
 * The static fields are shared by all widget ids. updateWidget overwrites them for each id before
 * the build helpers read them.
 */
public class FolderWidget extends AppWidgetProvider {

	private static FolderShortcutPreferences prefs;
	
	private static FolderShortcut folderShortcut;
	
	private static RemoteViews remoteViews;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Recreated on every broadcast for deleteWidget. updateWidget reads the preferences of
		// the context it is given.
		prefs = new FolderShortcutPreferences(context);
		
	    final String action = intent.getAction();
	    
		// A delete broadcast handles only the id in its extras. Any other action redraws every
		// instance of this provider.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) { 
			deleteWidget(context, intent);
	    } else {
	    	final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
	    	final int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(context, FolderWidget.class));
 	    
	    	for (int i=0; i < appWidgetIds.length; i++)
	    		updateWidget(context, appWidgetIds[i]);	        	   
	    }
			
	}
	
	/**
	 * When the appWidgetId is sent in the extras of the intent, 
	 * it will delete the widget of the the appWidgetId, 
	 * and all its associated data. 
	 * 
	 * @param context
	 * @param intent
	 */
	private void deleteWidget(Context context, Intent intent) {
		
		// A missing id falls back to INVALID_APPWIDGET_ID, and deletion is then skipped.
		int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID); 
            
		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			prefs.deleteFolderShortcut(appWidgetId);
			this.onDeleted(context, new int[]{ appWidgetId });
		}
	}
	
	/**
	 * Updates the widget of the appWidgetId.
	 * 
	 * @param context
	 * @param appWidgetId
	 */
	static void updateWidget(final Context context, int appWidgetId) {
		
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.folder_widget_layout);	
		folderShortcut = new FolderShortcutPreferences(context).loadFolderShortcut(appWidgetId);

		// Falls back to the bundled icon when the saved icon file no longer exists.
		if (!folderShortcut.getIconPath().equals("default")) {
			File iconFile = new File(folderShortcut.getIconPath());
			
			if (iconFile.exists())	
				remoteViews.setImageViewBitmap(R.id.icon, BitmapFactory.decodeFile(folderShortcut.getIconPath()));	
			else	
				remoteViews.setImageViewResource(R.id.icon, R.drawable.folder_widget_icon);
		} else  {
			remoteViews.setImageViewResource(R.id.icon, R.drawable.folder_widget_icon);
		}
		
		remoteViews.setTextViewText(R.id.folderName, folderShortcut.getLabel());
		
		// INVISIBLE hides the edit button but keeps its space in the layout.
		if (!folderShortcut.getEditIconVisibility()) 
			remoteViews.setViewVisibility(R.id.editLayout, View.INVISIBLE);			
		else
			remoteViews.setViewVisibility(R.id.editLayout, View.VISIBLE);
		
		// Both helpers read the static folderShortcut and remoteViews set above. They must
		// therefore run after the load and before updateAppWidget.
		buildFolderIntent(context, appWidgetId);
		buildEditIntent(context, appWidgetId);
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);	
		mgr.updateAppWidget(appWidgetId, remoteViews);
	}

	/**
	 * Sets the onClickIntent of the widget to open 
	 * FileBrowserDialog, with the folder as path.
	 *  
	 * @param context
	 * @param appWidgetId
	 */
	private static void buildFolderIntent(Context context, int appWidgetId) {
		
		Intent intent = new Intent(context, FileBrowserDialog.class);
		intent.putExtra("path", folderShortcut.getPath());
		// Using appWidgetId as the request code keeps each widget's PendingIntent distinct.
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId , intent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.widget, pendingIntent);
	}
	
	/**
	 * Sets the onClickIntent of the Edit button in the edit view.
	 *  
	 * @param context
	 * @param appWidgetId
	 */
	private static void buildEditIntent(Context context, int appWidgetId) {
		
		final Intent intent = new Intent(context, FolderWidgetConfiguration.class);
		
		// The configuration activity only checks that "edit" is non-null, so the value itself is
		// never read.
		intent.putExtra("edit", "true");
		// Same key as AppWidgetManager.EXTRA_APPWIDGET_ID, which the configuration activity reads.
		intent.putExtra("appWidgetId", appWidgetId);
		intent.putExtra("iconPath", folderShortcut.getIconPath());
		intent.putExtra("path", folderShortcut.getPath());
		intent.putExtra("label", folderShortcut.getLabel());
		intent.putExtra("editIcon", folderShortcut.getEditIconVisibility());
		
		final PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.editLayout, pendingIntent);
	}	

}
