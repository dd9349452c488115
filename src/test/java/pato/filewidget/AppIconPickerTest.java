/*
 * Drives AppIconPickerActivity against a package manager seeded by install, which gives each app a
 * 32x32 bitmap icon (kept in icons under its label) and gives launchable apps a MAIN/LAUNCHER
 * activity. setUp installs four apps, one of them not launchable, and then calls open. open builds
 * the activity and pumps the main looper until the list adapter appears. The checks tap rows
 * through Host and compare the result code and the returned icon extra with the installed bitmap.
 * They also type into the search field and compare the listed labels.
 */
package pato.filewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import pato.filewidget.appiconpicker.AppIconPickerActivity;

/**
 * The app icon picker over the apps installed on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class AppIconPickerTest {

	/**
	 * Keyed by label so that assertSame can check that the picker returns the exact Bitmap
	 * instance that was installed for an app.
	 */
	private final Map<String, Bitmap> icons = new HashMap<String, Bitmap>();
	private AppIconPickerActivity picker;

	/** Installs an app with a bitmap icon, with a launcher entry when launchable. */
	private void install(String label, boolean launchable) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// The package name is the lowercased label, so "Maps" becomes "org.example.maps", the name
		// the adaptive-icon case uses to replace that app's drawable.
		String packageName = "org.example." + label.toLowerCase();
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		// Resource id 1 is paired by addDrawableResolution below with this package, so loading the
		// app's icon resolves to the bitmap drawable built here.
		info.applicationInfo.icon = 1;
		pm.installPackage(info);
		Bitmap icon = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		icons.put(label, icon);
		pm.addDrawableResolution(packageName, 1, new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), icon));
		// Only launchable apps get an activity with a MAIN filter in the LAUNCHER category, which
		// is why "Settings provider" never shows in the list.
		if (launchable) {
			ComponentName main = new ComponentName(packageName, packageName + ".Main");
			pm.addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			pm.addIntentFilterForActivity(main, filter);
		}
	}

	@Before
	public void setUp() throws Exception {
		// The install order (Notes, Camera, Settings provider, Browser) is not alphabetical, so
		// the Browser, Camera, Notes order expected later comes from the picker sorting by label.
		install("Notes", true);
		install("Camera", true);
		install("Settings provider", false);
		install("Browser", true);
		open();
	}

	private void open() throws InterruptedException {
		// setup() takes the activity through create, start and resume, which starts the background
		// load.
		picker = Robolectric.buildActivity(AppIconPickerActivity.class).setup().get();
		// The apps load on a thread of their own, then the UI thread shows them.
		for (int i = 0; i < 500 && picker.getListAdapter() == null; i++) {
			// The sleep gives the loading thread time to work, and idle runs whatever it posted to
			// the UI thread. The loop gives up after 500 rounds of 10 ms (about five seconds),
			// after which the assertions fail instead of hanging.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private List<String> labels() {
		return Host.captions(picker, android.R.id.list, R.id.tvLabel);
	}

	@Test
	public void tappingAnAppReturnsItsIcon() {
		Host.tapRow(picker, android.R.id.list, R.id.tvLabel, "Camera");
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertSame(icons.get("Camera"), shadowOf(picker).getResultIntent().getParcelableExtra(AppIconPickerActivity.INTENT_EXTRA_ICON));
	}

	@Test
	public void tappingAnAppWithAnAdaptiveIconReturnsItDrawnAsABitmap() throws Exception {
		// Maps is installed first and its drawable is then replaced by an AdaptiveIconDrawable
		// whose two layers are the Maps bitmap. open is called again so that the picker reloads
		// with it.
		install("Maps", true);
		BitmapDrawable layer = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), icons.get("Maps"));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addDrawableResolution("org.example.maps", 1, new AdaptiveIconDrawable(layer, layer));
		open();
		Host.tapRow(picker, android.R.id.list, R.id.tvLabel, "Maps");
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Bitmap icon = shadowOf(picker).getResultIntent().getParcelableExtra(AppIconPickerActivity.INTENT_EXTRA_ICON);
		// Only a positive width is checked here, not identity, because an adaptive icon has to be
		// drawn into a new bitmap.
		assertTrue(icon.getWidth() > 0);
	}

	@Test
	public void listsLaunchableAppsByLabelFiltersIgnoringCaseAndClearShowsAll() {
		assertEquals(Arrays.asList("Browser", "Camera", "Notes"), labels());
		((EditText) picker.findViewById(R.id.etSearch)).setText("CAM");
		// "CAM" matches Camera only when case is ignored.
		assertEquals(Arrays.asList("Camera"), labels());
		picker.findViewById(R.id.btnClear).performClick();
		assertEquals("", ((EditText) picker.findViewById(R.id.etSearch)).getText().toString());
		assertEquals(Arrays.asList("Browser", "Camera", "Notes"), labels());
		((EditText) picker.findViewById(R.id.etSearch)).setText("o");
		// "o" matches Browser and Notes but not Camera. Notes is row 1 of this filtered list but
		// row 2 of the full list, so getting Notes' icon back shows that the tap position is
		// resolved in the filtered list.
		assertEquals(Arrays.asList("Browser", "Notes"), labels());
		// The tapped position counts in the filtered list.
		Host.tapRow(picker, android.R.id.list, R.id.tvLabel, "Notes");
		assertSame(icons.get("Notes"), shadowOf(picker).getResultIntent().getParcelableExtra(AppIconPickerActivity.INTENT_EXTRA_ICON));
	}
}
