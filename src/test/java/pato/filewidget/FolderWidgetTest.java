/*
 * Runs the folder widget the way a home screen would. configure binds a FolderWidget id and starts
 * FolderWidgetConfiguration with it. It picks Music through FileBrowserActivity in folder mode by
 * tapping the row and pressing Select, then types a label, turns on the edit icon, optionally
 * picks an app icon and saves. The checks read FolderShortcutPreferences and the drawn views to
 * compare the folder path, the tap intents, icon files under Icons/FolderWidget in the cache and
 * their fallback, a gallery pick that wrote nothing, and removal.
 */
package pato.filewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

/**
 * The folder widget as the home screen runs it: set-up screen, drawn widget, taps, edit mode and
 * removal.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderWidgetTest {

	private File music;

	@Before
	public void setUp() {
		// Music is created directly under the storage root, so it shows as a row when the browser
		// opens there.
		music = new File(Host.mountSdCard(), "Music");
		music.mkdirs();
	}

	private FolderShortcut saved(int id) {
		return new FolderShortcutPreferences(Host.context()).loadFolderShortcut(id);
	}

	private EditText field(Activity screen, int id) {
		return (EditText) screen.findViewById(id);
	}

	/** Sets up a widget on the Music folder, picked through FileBrowserActivity's Select. */
	private int configure(boolean customIcon) {
		int id = Host.bind(FolderWidget.class);
		FolderWidgetConfiguration screen = Host.start(FolderWidgetConfiguration.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		screen.findViewById(R.id.pickFileBtn).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		// Folder mode is required so that Select, rather than a tap, returns the folder being
		// shown.
		assertEquals(FileBrowserActivity.SELECT_MODE_FOLDER, picker.intent.getIntExtra("mode", -1));
		FileBrowserActivity browser = Host.start(FileBrowserActivity.class, picker.intent);
		Host.tapRow(browser, R.id.lstDirectoryContent, R.id.litTvItemCaption, "Music");
		browser.findViewById(R.id.selectFolderBtn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, null);

		field(screen, R.id.folderLabelText).setText("Music");
		((CheckBox) screen.findViewById(R.id.displayEditChkBox)).setChecked(true);
		if (customIcon)
			Host.pickAppIcon(screen);
		screen.findViewById(R.id.saveBtn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		return id;
	}

	@Test
	public void setUpSavesTheFolderAndDrawsTheWidget() {
		int id = configure(false);
		assertEquals(music.getAbsolutePath(), saved(id).getPath());
		View widget = Host.widgetView(id);
		assertEquals("Music", ((TextView) widget.findViewById(R.id.folderName)).getText().toString());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.editLayout).getVisibility());
		// Without a custom icon, the widget draws the folder_widget_icon resource.
		assertEquals(R.drawable.folder_widget_icon, Host.drawnResource(id));
	}

	@Test
	public void tapOpensTheBrowserAndEditModeRestoresAndSaves() {
		int id = configure(true);
		Intent browse = Host.tap(id, R.id.widget);
		// A tap on the widget body opens FileBrowserDialog on the saved folder through its "path"
		// extra.
		assertEquals(FileBrowserDialog.class.getName(), browse.getComponent().getClassName());
		assertEquals(music.getAbsolutePath(), browse.getStringExtra("path"));

		FolderWidgetConfiguration screen = Host.start(FolderWidgetConfiguration.class, Host.tap(id, R.id.editLayout));
		assertEquals("Music", field(screen, R.id.folderLabelText).getText().toString());
		assertEquals(music.getAbsolutePath(), field(screen, R.id.folderPathText).getText().toString());
		assertTrue(((CheckBox) screen.findViewById(R.id.displayEditChkBox)).isChecked());
		assertEquals("Save", ((Button) screen.findViewById(R.id.saveBtn)).getText().toString());
		field(screen, R.id.folderLabelText).setText("Songs");
		((CheckBox) screen.findViewById(R.id.displayEditChkBox)).setChecked(false);
		screen.findViewById(R.id.saveBtn).performClick();

		// The edit changed only the label and the checkbox, so the stored path is still Music.
		// Unchecking the box leaves the edit area INVISIBLE.
		assertEquals(music.getAbsolutePath(), saved(id).getPath());
		assertEquals("Songs", saved(id).getLabel());
		assertEquals(View.INVISIBLE, Host.widgetView(id).findViewById(R.id.editLayout).getVisibility());
	}

	@Test
	public void customIconIsStoredDrawnAndFallsBackWhenGone() {
		int id = configure(true);
		File icon = new File(saved(id).getIconPath());
		// Folder icons go under Icons/FolderWidget in the cache folder, apart from the file
		// widget's Icons/FileWidget.
		assertEquals(new File(Host.context().getCacheDir(), "Icons/FolderWidget"), icon.getParentFile());
		assertTrue(icon.exists());
		// -1 means the drawn drawable was not created from a resource, so the stored bitmap is
		// being shown. After the file is deleted, a redraw falls back to folder_widget_icon.
		assertEquals(-1, Host.drawnResource(id));

		icon.delete();
		Host.broadcast(FolderWidget.class, AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
		assertEquals(R.drawable.folder_widget_icon, Host.drawnResource(id));
	}

	@Test
	public void galleryThatWroteNothingKeepsTheReplacedIconAndSaysSo() {
		int id = configure(true);
		File icon = new File(saved(id).getIconPath());
		// As on a device, an empty file decodes to no bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		FolderWidgetConfiguration screen = Host.start(FolderWidgetConfiguration.class, Host.tap(id, R.id.editLayout));
		screen.findViewById(R.id.pickIconBtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
		// The gallery result comes back OK, but nothing was written to its output file. On saving,
		// the earlier icon file and its stored path must stay, and a toast reports the failure.
		shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, null);
		screen.findViewById(R.id.saveBtn).performClick();
		assertTrue(icon.exists());
		assertEquals(icon.getPath(), saved(id).getIconPath());
		assertEquals("Saving the icon failed!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deletedBroadcastRemovesPreferencesAndIconFile() {
		int id = configure(true);
		File icon = new File(saved(id).getIconPath());
		// Deleting the widget removes its icon file. Its preferences then load as "" for the path
		// and "default" for the icon.
		Host.broadcast(FolderWidget.class, AppWidgetManager.ACTION_APPWIDGET_DELETED, id);
		assertFalse(icon.exists());
		assertEquals("", saved(id).getPath());
		assertEquals("default", saved(id).getIconPath());
	}
}
