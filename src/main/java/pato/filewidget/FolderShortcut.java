/*
 * Holds one folder shortcut's icon location, label and folder path, plus whether the edit icon is
 * shown.
 */
package pato.filewidget;

public class FolderShortcut {
	
	public static final String DEFAULT_ICON = "default";
	
	private String iconPath = null;
	private Boolean editIconVisible = null;
	private String label = null;
	private String path = null;
	
	/**
	 * Unlike FileShortcut, the edit icon starts hidden; text fields start empty and the icon is
	 * the default sentinel.
	 */
	public FolderShortcut() {
		iconPath = DEFAULT_ICON;
		editIconVisible = false;
		label = "";
		path = "";
	}
	
	public void setIconPath(String iconPath){
		this.iconPath = iconPath;
	}
	
	public void setEditIconVisibility(Boolean visible){
		editIconVisible = visible;
	}
	
	public void setLabel(String label){
		this.label = label;
	}
	
	public void setPath(String path){
		this.path = path;
	}
	
	public String getIconPath(){
		return iconPath;
	}
	
	public Boolean getEditIconVisibility(){
		return editIconVisible;
	}
	
	public String getLabel(){
		return label;
	}
	
	public String getPath(){
		return path;
	}
}
