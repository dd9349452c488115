package pato.filewidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Dialogs shared by the configuration screens and the file browsers.
 */
public class Dialogs {

	/**
	 * Tells that the SD card is not mounted. When finishActivity is true the activity closes once
	 * the dialog is dismissed.
	 */
	public static void showSDcardNotMountedDialog(final Activity activity, final boolean finishActivity) {
		new AlertDialog.Builder(activity)
			.setMessage(R.string.error_sdcard_not_mounted)
			.setNeutralButton("Ok", null)
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if (finishActivity)
						activity.finish();
				}
			}).show();
	}

	public static void showAboutDialog(Activity activity) {
		new AlertDialog.Builder(activity)
			.setTitle(R.string.app_name)
			.setMessage(R.string.copyright_text)
			.setNeutralButton("Ok", null)
			.show();
	}
}
