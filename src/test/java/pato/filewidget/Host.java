package pato.filewidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What the home screen and the device do around the app in the tests: storage, viewer apps,
 * widget binding, broadcasts and taps.
 */
class Host {

	private static int lastId = 0;

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static File mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = Environment.getExternalStorageDirectory();
		root.mkdirs();
		return root;
	}

	static File file(File dir, String name) throws IOException {
		dir.mkdirs();
		File file = new File(dir, name);
		file.createNewFile();
		return file;
	}

	/** Installs an app that views files of the given extension's MIME type. */
	static void installViewer(String extension, String mimeType) throws Exception {
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(extension, mimeType);
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer." + extension);
		shadowOf(context().getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType(mimeType);
		shadowOf(context().getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	static void savePng(File file, int size) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Binds a widget of the provider, as adding it to the home screen does. */
	static int bind(Class<?> provider) {
		int id = ++lastId;
		shadowOf(AppWidgetManager.getInstance(context())).bindAppWidgetId(id, new ComponentName(context(), provider));
		return id;
	}

	static View widgetView(int id) {
		return shadowOf(AppWidgetManager.getInstance(context())).getViewFor(id);
	}

	static void broadcast(Class<?> provider, String action, int id) {
		Intent intent = new Intent(action).setComponent(new ComponentName(context(), provider));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		context().sendBroadcast(intent);
		idle();
	}

	/** Taps a view of a drawn widget and returns the activity intent that the tap started. */
	static Intent tap(int widgetId, int viewId) {
		widgetView(widgetId).findViewById(viewId).performClick();
		idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent.setClass(context(), screen)).setup().get();
	}

	/** The text that each row of a list shows in its caption view. */
	static List<String> captions(Activity activity, int listId, int captionId) {
		AdapterView<?> list = (AdapterView<?>) activity.findViewById(listId);
		List<String> captions = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			captions.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(captionId)).getText().toString());
		return captions;
	}

	/** Taps the row of a list whose caption view shows the caption. */
	static void tapRow(Activity activity, int listId, int captionId, String caption) {
		AdapterView<?> list = (AdapterView<?>) activity.findViewById(listId);
		int row = captions(activity, listId, captionId).indexOf(caption);
		if (row < 0)
			throw new AssertionError("no row " + caption);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks an icon from the app icon picker, as its result comes back. */
	static void pickAppIcon(Activity screen) {
		screen.findViewById(R.id.pickIconBtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("icon", icon));
	}

	static void pickDefaultIcon(Activity screen) {
		screen.findViewById(R.id.pickIconBtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
	}

	static int drawnResource(int id) {
		ImageView icon = (ImageView) widgetView(id).findViewById(R.id.icon);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}
}
