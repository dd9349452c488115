/*
 * Records how the previewed icon differs from the saved icon, so saving knows whether to write or
 * delete icon files.
 */
package pato.filewidget;

public enum IconState {
	DEFAULT_ICON,
	CHANGED_DEFAULT_TO_CUSTOM_ICON,
	REPLACED_CUSTOM_ICON,
	CHANGED_CUSTOM_TO_DEFAULT_ICON;
}
