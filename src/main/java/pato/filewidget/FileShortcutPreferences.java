/*
 * Stores each widget's FileShortcut in one private SharedPreferences file, each field under its
 * own key built from a field name, an underscore and the widget ID, such as "label_7", so
 * shortcuts of different widgets never share keys.
 */
package pato.filewidget;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class FileShortcutPreferences {
	
	private SharedPreferences prefs; 
	/**
	 * One editor serves every call; each save or delete ends with commit(), which writes
	 * synchronously.
	 */
	private SharedPreferences.Editor editor;
	
	public FileShortcutPreferences(Context ctx){
		prefs = ctx.getSharedPreferences("com.pato.filewidget", Context.MODE_PRIVATE);
		editor = prefs.edit();
	}
	
	public void saveFileShortcut(int appWidgetId, FileShortcut fileShortcut){
		editor.putString("iconPath_" + appWidgetId, fileShortcut.getIconPath());
		// The Boolean getters are unboxed here, so a null flag throws a NullPointerException.
		editor.putBoolean("editIcon_" + appWidgetId, fileShortcut.getEditIconVisibility());
		editor.putBoolean("fileExtension_" + appWidgetId, fileShortcut.getFileExtensionVisibility());
		editor.putString("label_" + appWidgetId, fileShortcut.getLabel());
		editor.putString("filePath_" + appWidgetId, fileShortcut.getFilePath());
		editor.putString("mimeType_" + appWidgetId, fileShortcut.getMimeType());
		editor.commit();
	}
	
	/**
	 * Missing keys fall back to the FileShortcut constructor's defaults, so an unknown widget ID
	 * yields a default shortcut.
	 */
	public FileShortcut loadFileShortcut(int appWidgetId){
		FileShortcut fileShortcut = new FileShortcut();
		
		fileShortcut.setIconPath(prefs.getString("iconPath_" + appWidgetId, FileShortcut.DEFAULT_ICON));
		fileShortcut.setEditIconVisibility(prefs.getBoolean("editIcon_" + appWidgetId, true));
		fileShortcut.setFileExtensionVisibility(prefs.getBoolean("fileExtension_" + appWidgetId, true));
		fileShortcut.setLabel(prefs.getString("label_" + appWidgetId, ""));
		fileShortcut.setFilePath(prefs.getString("filePath_" + appWidgetId, ""));
		fileShortcut.setMimeType(prefs.getString("mimeType_" + appWidgetId, ""));
		return fileShortcut;
	}
	
	public void deleteFileShortcut(int appWidgetId){
		String iconPath = prefs.getString("iconPath_" + appWidgetId, FileShortcut.DEFAULT_ICON);
		// A custom icon file is deleted from storage before its keys are removed; a failed delete
		// is ignored.
		if (!iconPath.equals(FileShortcut.DEFAULT_ICON)){
			File iconFile = new File(iconPath);
			iconFile.delete();
		}

		editor.remove("iconPath_" + appWidgetId);
		editor.remove("editIcon_" + appWidgetId);
		editor.remove("fileExtension_" + appWidgetId);
		editor.remove("label_" + appWidgetId);
		editor.remove("filePath_" + appWidgetId);
		editor.remove("mimeType_" + appWidgetId);	
		editor.commit();
	}
}
