/*
 * Runs WidgetConfiguration, Widget and FileBrowserActivity through Host the way a home screen
 * would. A widget id is bound and the set-up screen is started with it. Report.pdf is picked
 * through a real FileBrowserActivity run whose result is handed back, then a label is typed, an
 * icon chosen and the widget saved. Saved values are read back through FileShortcutPreferences and
 * the drawn views through Host.widgetView. The checks cover validation, icon files under the cache
 * folder and their deletion, update broadcasts, the open and edit tap intents, and edit mode
 * restoring the fields.
 */
package pato.filewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The file widget as the home screen runs it: set-up screen, drawn widget, taps, edit mode and
 * removal.
 */
@RunWith(RobolectricTestRunner.class)
public class FileWidgetTest {

	private File root;
	private File report;

	@Before
	public void setUp() throws Exception {
		root = Host.mountSdCard();
		report = Host.file(new File(root, "docs"), "Report.pdf");
		// The pdf viewer lets the chosen file resolve to the MIME type "application/pdf", which
		// the saved shortcut and the open intent are expected to carry.
		Host.installViewer("pdf", "application/pdf");
	}

	private WidgetConfiguration setUpScreen(int id) {
		return Host.start(WidgetConfiguration.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
	}

	/** Picks the file through FileBrowserActivity and hands its result back to the screen. */
	private void pickReport(WidgetConfiguration screen) {
		screen.findViewById(R.id.pickFileBtn).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		// The set-up screen must ask for file mode, so that tapping a file returns it.
		assertEquals(FileBrowserActivity.SELECT_MODE_FILE, picker.intent.getIntExtra("mode", -1));
		// The browser is started with the very intent the screen asked for, so it opens on the
		// path the screen put in the extras.
		FileBrowserActivity browser = Host.start(FileBrowserActivity.class, picker.intent);
		Host.tapRow(browser, R.id.lstDirectoryContent, R.id.litTvItemCaption, "docs");
		Host.tapRow(browser, R.id.lstDirectoryContent, R.id.litTvItemCaption, "Report.pdf");
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		// No data Intent comes back with the result, so the chosen path has to reach the screen by
		// some other route than the result's extras.
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, null);
	}

	private void type(Activity screen, String label) {
		((EditText) screen.findViewById(R.id.fileLabelText)).setText(label);
	}

	private FileShortcut saved(int id) {
		// A fresh FileShortcutPreferences is made on each call, so every read sees whatever is
		// stored at that moment.
		return new FileShortcutPreferences(Host.context()).loadFileShortcut(id);
	}

	private String text(int id, int viewId) {
		return ((TextView) Host.widgetView(id).findViewById(viewId)).getText().toString();
	}

	private int visibility(int id, int viewId) {
		return Host.widgetView(id).findViewById(viewId).getVisibility();
	}

	private int configure(String label, boolean customIcon) {
		// Runs the full set-up for a new widget id. With customIcon set it also picks an app icon,
		// a 48x48 bitmap delivered by Host.pickAppIcon.
		int id = Host.bind(Widget.class);
		WidgetConfiguration screen = setUpScreen(id);
		pickReport(screen);
		type(screen, label);
		if (customIcon)
			Host.pickAppIcon(screen);
		screen.findViewById(R.id.saveBtn).performClick();
		return id;
	}

	private WidgetConfiguration editFromWidget(int id) {
		// Starts the set-up screen with the intent fired by tapping the widget's edit area, as the
		// launcher would.
		return Host.start(WidgetConfiguration.class, Host.tap(id, R.id.editLayout));
	}

	@Test
	public void setUpSavesDrawsTheWidgetAndReturnsItsId() {
		int id = Host.bind(Widget.class);
		WidgetConfiguration screen = setUpScreen(id);
		pickReport(screen);
		assertEquals("Report.pdf", ((EditText) screen.findViewById(R.id.fileNameText)).getText().toString());
		type(screen, "Quarterly report for the board meeting");
		TextView preview = (TextView) screen.findViewById(R.id.previewFileLabel);
		// The 38-character label is cut to its first 28 characters, "Quarterly report for the
		// boa", in the preview and also on the drawn widget.
		assertEquals("Quarterly report for the boa", preview.getText().toString());
		screen.findViewById(R.id.saveBtn).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The result has to carry the widget id so the home screen knows which widget was
		// configured.
		assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(screen.isFinishing());
		assertEquals(report.getAbsolutePath(), saved(id).getFilePath());
		assertEquals("application/pdf", saved(id).getMimeType());
		assertEquals("Quarterly report for the boa", text(id, R.id.fileName));
		assertEquals(".pdf", text(id, R.id.fileExtension));
		assertEquals(View.VISIBLE, visibility(id, R.id.editLayout));
	}

	@Test
	public void emptyLabelOrNoFileShowsToastAndSavesNothing() {
		int id = Host.bind(Widget.class);
		WidgetConfiguration screen = setUpScreen(id);
		// First a label with no file is saved, then a file with an empty label. Each raises the
		// same toast. Afterwards the file path is "", the value loaded for an id that was never
		// saved.
		type(screen, "Report");
		screen.findViewById(R.id.saveBtn).performClick();
		assertEquals(screen.getString(R.string.error_fields_empty), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		pickReport(screen);
		type(screen, "");
		screen.findViewById(R.id.saveBtn).performClick();
		assertEquals(screen.getString(R.string.error_fields_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		assertEquals("", saved(id).getFilePath());
	}

	@Test
	public void galleryIconIsSavedAsSixtyDipPngAndDrawn() throws Exception {
		int id = Host.bind(Widget.class);
		WidgetConfiguration screen = setUpScreen(id);
		pickReport(screen);
		type(screen, "Report");
		screen.findViewById(R.id.pickIconBtn).performClick();
		// Item 0 of the icon dialog is the gallery. Its ACTION_PICK intent names an output Uri,
		// and a 200x200 PNG is written there, as a gallery would do, before the OK result comes
		// back.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		Uri output = gallery.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Host.savePng(new File(output.getPath()), 200);
		shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, null);
		screen.findViewById(R.id.saveBtn).performClick();

		File icon = new File(saved(id).getIconPath());
		assertEquals(new File(screen.getCacheDir(), "Icons/FileWidget"), icon.getParentFile());
		// The stored icon is scaled to 60 dp in pixels, for example 60 px at density 1 or 90 px at
		// density 1.5.
		int pixels = (int) (60 * screen.getResources().getDisplayMetrics().density);
		assertEquals(pixels, BitmapFactory.decodeFile(icon.getPath()).getWidth());
		assertNotNull(((ImageView) Host.widgetView(id).findViewById(R.id.icon)).getDrawable());
	}

	@Test
	public void galleryPickDoesNotCrashWhenTheTempFileCannotBeMade() {
		// Pointing external storage at a folder that does not exist keeps the temporary file from
		// being made. The pick still launches, and its result must leave the screen open.
		ShadowEnvironment.setExternalStorageDirectory(new File(root, "missing").toPath());
		WidgetConfiguration screen = setUpScreen(Host.bind(Widget.class));
		screen.findViewById(R.id.pickIconBtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, null);
		assertFalse(screen.isFinishing());
	}

	@Test
	public void broadcastRedrawsEveryWidgetAndTapsOpenFileAndEditMode() {
		int first = configure("First", false);
		int second = configure("Second", false);
		// The update broadcast names only the first id, and each widget's view is then checked for
		// its own label.
		Host.broadcast(Widget.class, AppWidgetManager.ACTION_APPWIDGET_UPDATE, first);
		assertEquals("First", text(first, R.id.fileName));
		assertEquals("Second", text(second, R.id.fileName));

		// A tap on the widget body is expected to fire ACTION_VIEW with the file Uri and the saved
		// MIME type.
		Intent open = Host.tap(second, R.id.widget);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(report), open.getData());
		assertEquals("application/pdf", open.getType());

		// The edit tap opens WidgetConfiguration with the widget id and the current label in its
		// extras.
		Intent edit = Host.tap(second, R.id.editLayout);
		assertEquals(WidgetConfiguration.class.getName(), edit.getComponent().getClassName());
		assertEquals(second, edit.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals("Second", edit.getStringExtra("label"));
	}

	@Test
	public void editModeRestoresFieldsAndKeepsTheFile() {
		int id = configure("Report", true);
		WidgetConfiguration screen = editFromWidget(id);
		assertEquals("Report", ((EditText) screen.findViewById(R.id.fileLabelText)).getText().toString());
		assertEquals("Report.pdf", ((EditText) screen.findViewById(R.id.fileNameText)).getText().toString());
		// configure never touches the checkboxes, so both being checked here reflects their
		// default, saved and then restored.
		assertTrue(((CheckBox) screen.findViewById(R.id.displayEditChkBox)).isChecked());
		assertTrue(((CheckBox) screen.findViewById(R.id.displayFileExtChkBox)).isChecked());
		// In edit mode the button reads "Save".
		assertEquals("Save", ((Button) screen.findViewById(R.id.saveBtn)).getText().toString());
		assertNotNull(((ImageView) screen.findViewById(R.id.previewShortcutIcon)).getDrawable());
		type(screen, "Renamed");
		((CheckBox) screen.findViewById(R.id.displayFileExtChkBox)).setChecked(false);
		screen.findViewById(R.id.saveBtn).performClick();

		// No file was picked in this edit, yet the path and MIME type stay as they were.
		assertEquals(report.getAbsolutePath(), saved(id).getFilePath());
		assertEquals("application/pdf", saved(id).getMimeType());
		assertEquals("Renamed", saved(id).getLabel());
		assertFalse(saved(id).getFileExtensionVisibility());
	}

	@Test
	public void replacedCustomIconIsDeletedAndDefaultIconDeletesTheFile() {
		int id = configure("Report", true);
		// Each icon change is traced through its file. Picking a second app icon makes a new file
		// and deletes the first. Choosing the default deletes the second, stores "default" and
		// draws R.drawable.file.
		File first = new File(saved(id).getIconPath());
		assertTrue(first.exists());

		WidgetConfiguration screen = editFromWidget(id);
		Host.pickAppIcon(screen);
		screen.findViewById(R.id.saveBtn).performClick();
		File second = new File(saved(id).getIconPath());
		assertFalse(first.exists());
		assertTrue(second.exists());

		screen = editFromWidget(id);
		Host.pickDefaultIcon(screen);
		screen.findViewById(R.id.saveBtn).performClick();
		assertFalse(second.exists());
		assertEquals("default", saved(id).getIconPath());
		assertEquals(R.drawable.file, Host.drawnResource(id));
	}

	@Test
	public void widgetFollowsCheckboxesAndFallsBackToDefaultIcon() {
		int id = Host.bind(Widget.class);
		WidgetConfiguration screen = setUpScreen(id);
		pickReport(screen);
		type(screen, "Report");
		Host.pickAppIcon(screen);
		((CheckBox) screen.findViewById(R.id.displayEditChkBox)).setChecked(false);
		((CheckBox) screen.findViewById(R.id.displayFileExtChkBox)).setChecked(false);
		// Unchecked options hide the preview parts as INVISIBLE rather than GONE, and the saved
		// widget does the same.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.previewEditIconLayout).getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.previewFileExtension).getVisibility());
		screen.findViewById(R.id.saveBtn).performClick();
		assertEquals(View.INVISIBLE, visibility(id, R.id.editLayout));
		assertEquals(View.INVISIBLE, visibility(id, R.id.fileExtension));

		// Once the custom icon file has been deleted, the next redraw falls back to
		// R.drawable.file.
		new File(saved(id).getIconPath()).delete();
		Host.broadcast(Widget.class, AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
		assertEquals(R.drawable.file, Host.drawnResource(id));
	}

	@Test
	public void deletedBroadcastRemovesPreferencesAndIconFile() {
		int id = configure("Report", true);
		File icon = new File(saved(id).getIconPath());
		// After the deleted broadcast the icon file is gone, and loading the id yields "" and
		// "default", the same as for an id never saved.
		Host.broadcast(Widget.class, AppWidgetManager.ACTION_APPWIDGET_DELETED, id);
		assertFalse(icon.exists());
		assertEquals("", saved(id).getLabel());
		assertEquals("default", saved(id).getIconPath());
	}
}
