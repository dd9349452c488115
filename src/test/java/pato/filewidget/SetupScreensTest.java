/*
 * Checks the About item and the no-SD-card error on both set-up screens through Robolectric
 * shadows. Each test starts a screen via `Host.start`, then reads the most recent `AlertDialog`
 * recorded by `ShadowAlertDialog` and compares its message with string resources.
 */
package pato.filewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The About menu item and the SD card error path of both set-up screens. Robolectric's external
 * storage starts as "removed".
 */
@RunWith(RobolectricTestRunner.class)
public class SetupScreensTest {

	private static <T extends Activity> T start(Class<T> screen) {
		// Both screens get the same intent, carrying widget id 7 under the app widget id extra.
		return Host.start(screen, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
	}

	private static String message(AlertDialog dialog) {
		// The shadow's message is a `CharSequence`, so it is converted to compare equal with the
		// `String` from `getString`.
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void aboutItemShowsAboutDialogInBothScreens() {
		for (Class<? extends Activity> screen : new Class[] { WidgetConfiguration.class, FolderWidgetConfiguration.class }) {
			Activity activity = start(screen);
			// Clears dialogs recorded earlier, such as the SD card error the file screen shows at
			// start, so the latest dialog is the About one.
			ShadowAlertDialog.reset();
			shadowOf(activity).clickMenuItem(R.id.about);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals(activity.getString(R.string.copyright_text), message(dialog));
		}
	}

	@Test
	public void fileSetupWithoutSdCardShowsDialogAndClosesAfterIt() {
		Activity activity = start(WidgetConfiguration.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.error_sdcard_not_mounted), message(dialog));
		assertFalse(activity.isFinishing());
		dialog.dismiss();
		// Lets queued work from the dismissal run before finishing is checked.
		Host.idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void folderSetupClickWithoutSdCardShowsDialogAndStays() {
		Activity activity = start(FolderWidgetConfiguration.class);
		// Unlike the file screen, this one shows no dialog at start; only the click below raises
		// it.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		activity.findViewById(R.id.pickFileBtn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.error_sdcard_not_mounted), message(dialog));
		dialog.dismiss();
		Host.idle();
		assertFalse(activity.isFinishing());
		// No activity was launched after the error.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
