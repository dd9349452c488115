package pato.filewidget;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Stores one folder shortcut per widget in a single preferences file. Each field is keyed by a
 * prefix plus the appWidgetId, so widget 42's label is stored under "label_42".
 */
public class FolderShortcutPreferences {	
	
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	
	
	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public FolderShortcutPreferences(Context context) {		
		
		prefs = context.getSharedPreferences("com.pato.filewidget_folders", Context.MODE_PRIVATE);
		editor = prefs.edit();
	}
	
	
	/**
	 * Saves the folder shortcut data, associating it to the appWidgetId.
	 * 
	 * @param appWidgetId	the appWidgetId of the folder shortcut
	 * @param shortcut		the folder shortcut 
	 */
	public void saveFolderShortcut(int appWidgetId, FolderShortcut shortcut) {
		
		editor.putString("iconPath_" + appWidgetId, shortcut.getIconPath());
		editor.putBoolean("editIcon_" + appWidgetId, shortcut.getEditIconVisibility());
		editor.putString("label_" + appWidgetId, shortcut.getLabel());
		editor.putString("path_" + appWidgetId, shortcut.getPath());	
		editor.commit();		
	}
	
	/**
	 * Loads the folder shortcut data for the appWidgetId.
	 * 
	 * @param appWidgetId	the appWidgetId of the folder shortcut
	 * @return shortcut
	 */
	public FolderShortcut loadFolderShortcut(int appWidgetId) {
		
		FolderShortcut shortcut = new FolderShortcut();
		
		// "default" marks the bundled icon rather than a file path. Every caller compares against
		// this exact string.
		shortcut.setIconPath(prefs.getString("iconPath_" + appWidgetId, "default"));
		shortcut.setEditIconVisibility(prefs.getBoolean("editIcon_" + appWidgetId, false));
		shortcut.setLabel(prefs.getString("label_" + appWidgetId, ""));
		shortcut.setPath(prefs.getString("path_" + appWidgetId, "")); 
				
		return shortcut;
	}
	
	/**
	 * Deletes the folder shortcut.
	 * 
	 * @param appWidgetId	the appWidgetId of the folder shortcut
	 */
	public void deleteFolderShortcut(int appWidgetId) {
		
		String iconPath = prefs.getString("iconPath_" + appWidgetId, "default");
		
		// Only a custom icon has a file of its own to remove, so the bundled icon is never
		// touched.
		if (!iconPath.equals("default")) 
			new File(iconPath).delete();
		
		editor.remove("iconPath_" + appWidgetId);
		editor.remove("editIcon_" + appWidgetId);
		editor.remove("label_" + appWidgetId);
		editor.remove("path_" + appWidgetId);
		editor.commit();
	}
}
