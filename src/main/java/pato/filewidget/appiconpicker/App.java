package pato.filewidget.appiconpicker;

import android.graphics.drawable.Drawable;

/**
 * An installed app as the icon picker lists it: its label and its launcher icon.
 */
class App {

	private String label;
	private Drawable icon;

	public void setLabel(String label) {
		this.label = label;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public String getLabel() {
		return label;
	}

	public Drawable getIcon() {
		return icon;
	}
}
