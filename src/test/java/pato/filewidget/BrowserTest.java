/*
 * Exercises FileBrowserActivity and FileBrowserDialog on a mounted storage root that setUp fills
 * with a folder "beta", a folder "Alpha" holding song.mp3, and the files b.txt, A.pdf and
 * notes.xyz, with a viewer installed only for pdf. Each screen is started through picker with
 * "path" and "mode" extras. The captions, tap and shownPath helpers read and click its list rows
 * and read its path label. Several checks loop over both classes to cover behaviour they share:
 * moving with a back stack, a start folder that cannot be listed, and the error dialog for a file
 * no app opens.
 */
package pato.filewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The file and folder picker (FileBrowserActivity) and the folder browser (FileBrowserDialog)
 * that a folder widget opens.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

	private File root;

	@Before
	public void setUp() throws Exception {
		// The mounted state keeps the picker from showing the SD-card-not-mounted dialog.
		root = Host.mountSdCard();
		new File(root, "beta").mkdirs();
		Host.file(new File(root, "Alpha"), "song.mp3");
		Host.file(root, "b.txt");
		Host.file(root, "A.pdf");
		Host.file(root, "notes.xyz");
		// Only pdf gets a viewer, so A.pdf can be opened and notes.xyz has no app to open it.
		Host.installViewer("pdf", "application/pdf");
	}

	private <T extends Activity> T picker(Class<T> screen, String path, int mode) {
		return Host.start(screen, new Intent().putExtra("path", path).putExtra("mode", mode));
	}

	private static List<String> captions(Activity browser) {
		return Host.captions(browser, R.id.lstDirectoryContent, R.id.litTvItemCaption);
	}

	private static void tap(Activity browser, String caption) {
		Host.tapRow(browser, R.id.lstDirectoryContent, R.id.litTvItemCaption, caption);
	}

	private static String shownPath(Activity browser) {
		return ((TextView) browser.findViewById(R.id.filePathText)).getText().toString();
	}

	@Test
	public void fileModeReturnsAnOpenableFile() {
		FileBrowserActivity browser = picker(FileBrowserActivity.class, root.getPath(), FileBrowserActivity.SELECT_MODE_FILE);
		tap(browser, "A.pdf");
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		assertTrue(browser.isFinishing());
		// FileBrowserActivity.path is a static field, so it can still be read after the activity
		// has finished.
		assertEquals(new File(root, "A.pdf").getAbsolutePath(), FileBrowserActivity.path);
	}

	@Test
	public void listsDotDotThenFoldersThenFilesIgnoringCaseAndNoDotDotAtRoot() {
		FileBrowserActivity browser = picker(FileBrowserActivity.class, root.getPath(), FileBrowserActivity.SELECT_MODE_FILE);
		// ".." comes first, then the folders by name, then the files by name.
		assertEquals(Arrays.asList("..", "Alpha", "beta", "A.pdf", "b.txt", "notes.xyz"), captions(browser));
		browser = picker(FileBrowserActivity.class, "/", FileBrowserActivity.SELECT_MODE_FILE);
		// At the filesystem root there is no parent, so no ".." row is listed.
		assertFalse(captions(browser).contains(".."));
	}

	@Test
	public void movesDownAndUpAndBackUndoesEachMoveBeforeClosing() {
		for (Class<? extends Activity> screen : new Class[] { FileBrowserActivity.class, FileBrowserDialog.class }) {
			Activity browser = picker(screen, root.getPath(), FileBrowserActivity.SELECT_MODE_FILE);
			// Three moves (into Alpha, up to root, up to root's parent) are then undone one per
			// back press: parent to root, root to Alpha, Alpha to root. Only the fourth press,
			// made at the start folder with nothing left to undo, closes the screen.
			tap(browser, "Alpha");
			assertEquals(new File(root, "Alpha").getPath(), shownPath(browser));
			assertEquals(Arrays.asList("..", "song.mp3"), captions(browser));
			tap(browser, "..");
			tap(browser, "..");
			assertEquals(root.getParent(), shownPath(browser));
			browser.onBackPressed();
			assertEquals(root.getPath(), shownPath(browser));
			browser.onBackPressed();
			assertEquals(new File(root, "Alpha").getPath(), shownPath(browser));
			browser.onBackPressed();
			assertEquals(root.getPath(), shownPath(browser));
			assertFalse(browser.isFinishing());
			browser.onBackPressed();
			assertTrue(browser.isFinishing());
		}
	}

	@Test
	public void unlistableStartFolderShowsOnlyDotDotAndBackStillWorksInBoth() {
		// "gone" is never created, so it cannot be listed. Only ".." is shown, and it leads to
		// root, the parent of "gone".
		String gone = new File(root, "gone").getPath();
		for (Class<? extends Activity> screen : new Class[] { FileBrowserActivity.class, FileBrowserDialog.class }) {
			Activity browser = picker(screen, gone, FileBrowserActivity.SELECT_MODE_FILE);
			assertEquals(Arrays.asList(".."), captions(browser));
			tap(browser, "..");
			assertEquals(root.getPath(), shownPath(browser));
			browser.onBackPressed();
			assertEquals(gone, shownPath(browser));
			assertFalse(browser.isFinishing());
		}
	}

	@Test
	public void fileThatNoAppOpensShowsTheErrorDialogInBoth() {
		for (Class<? extends Activity> screen : new Class[] { FileBrowserActivity.class, FileBrowserDialog.class }) {
			// Reset for each class so that getLatestAlertDialog sees only the dialog this pass
			// raises.
			ShadowAlertDialog.reset();
			Activity browser = picker(screen, root.getPath(), FileBrowserActivity.SELECT_MODE_FILE);
			tap(browser, "notes.xyz");
			assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("notes.xyz"));
			assertFalse(browser.isFinishing());
			// No activity is started and the screen stays open. Only the dialog naming the file is
			// expected.
			assertEquals(null, shadowOf(browser).getNextStartedActivity());
		}
	}

	@Test
	public void folderModeSelectReturnsTheFolderShown() {
		FileBrowserActivity browser = picker(FileBrowserActivity.class, root.getPath(), FileBrowserActivity.SELECT_MODE_FOLDER);
		tap(browser, "Alpha");
		// In folder mode, tapping a file neither returns it nor closes the screen. Only the select
		// button returns, and it returns the folder being shown, root/Alpha.
		tap(browser, "song.mp3");
		assertFalse(browser.isFinishing());
		browser.findViewById(R.id.selectFolderBtn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		assertEquals(new File(root, "Alpha").getAbsolutePath(), FileBrowserActivity.path);
	}

	@Test
	public void pickerWithoutSdCardShowsDialogAndCloses() {
		// Storage is marked removed after mounting. Dismissing the dialog and idling the looper
		// lets its dismiss handler run, and that is what closes the picker.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		FileBrowserActivity browser = picker(FileBrowserActivity.class, root.getPath(), FileBrowserActivity.SELECT_MODE_FILE);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		Host.idle();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void folderBrowserOpensAFileInItsViewerAndCloses() {
		FileBrowserDialog browser = picker(FileBrowserDialog.class, root.getPath(), 0);
		tap(browser, "A.pdf");
		// The viewer intent carries the file's Uri and the MIME type registered by installViewer.
		Intent view = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(root, "A.pdf")), view.getData());
		assertEquals("application/pdf", view.getType());
		browser.findViewById(R.id.lyClose).performClick();
		assertTrue(browser.isFinishing());
	}
}
