/*
 * Holds one file shortcut's settings: icon location, label, target file path, its MIME type, and
 * whether the edit icon and the file extension are shown.
 */
package pato.filewidget;

public class FileShortcut {
	
	/**
	 * Sentinel iconPath meaning no custom icon file; FileShortcutPreferences checks for it before
	 * deleting an icon.
	 */
	public static final String DEFAULT_ICON = "default";
	
	private String iconPath = null;
	private Boolean editIconVisible = null;
	private String label = null;
	private String filePath = null;
	private String mimeType = null;
	private Boolean fileExtensionVisible = null;
	
	/**
	 * A new shortcut uses the default icon, shows the edit icon and extension, and has empty
	 * strings rather than null.
	 */
	public FileShortcut() {
		iconPath = DEFAULT_ICON;
		editIconVisible = true;
		fileExtensionVisible = true;
		label = "";
		filePath = "";
		mimeType = "";
	}
	
	public void setIconPath(String iconPath){
		this.iconPath = iconPath;
	}
	
	public void setEditIconVisibility(Boolean visible){
		editIconVisible = visible;
	}
	
	public void setFileExtensionVisibility(Boolean visible){
		fileExtensionVisible = visible;
	}
	
	public void setLabel(String label){
		this.label = label;
	}
	
	public void setFilePath(String path){
		this.filePath = path;
	}
	
	public void setMimeType(String mimeType){
		this.mimeType = mimeType;
	}
	
	public String getIconPath(){
		return iconPath;
	}
	
	public Boolean getEditIconVisibility(){
		return editIconVisible;
	}
	
	public Boolean getFileExtensionVisibility(){
		return fileExtensionVisible;
	}
	
	public String getLabel(){
		return label;
	}
	
	public String getFilePath(){
		return filePath;
	}
	
	public String getMimeType(){
		return mimeType;
	}
}
