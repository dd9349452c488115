/*
 * Browses folders like the picker activity but opens files instead of returning them: tapping a
 * file launches an ACTION_VIEW intent with a MIME type guessed from its extension, and the browser
 * stays open behind the viewer. loadDirectoryContent rebuilds the rows from the static path, and
 * each move pushes the previous path and scroll position onto history lists that back() pops. The
 * close strip, or back at the start folder, ends the activity.
 */
package pato.filewidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileBrowserDialog extends Activity {

	private Context ctx;

	private TextView filePathDisplay;
	private ListView lvDirectoryContent;
	private LinearLayout lyClose;

	/**
	 * Undoable folder moves; visitedPaths keeps navCount + 1 entries, index 0 being the start
	 * path, and scrollPositions keeps navCount.
	 */
	private int navCount = 0;
	private ArrayList<String> visitedPaths = new ArrayList<String>();

	public static String path;
	private ArrayList<File> directoryContent;
	private ArrayList<Integer> scrollPositions = new ArrayList<Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView installs the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.filebrowser_dialog);
		ctx = this;

		visitedPaths.add((String) this.getIntent().getExtras().get("path"));

		filePathDisplay = (TextView) findViewById(R.id.filePathText);
		lyClose = (LinearLayout) findViewById(R.id.lyClose);

		lyClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		lvDirectoryContent = (ListView) findViewById(R.id.lstDirectoryContent);

		lvDirectoryContent
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> av, View v, int pos,
							long id) {
						try {
							// The id equals the row position for an ArrayAdapter, so it indexes
							// directoryContent; null marks the ".." row.
							File f = directoryContent.get((int) id);

							// Moving up is recorded like moving down, so back() returns to the
							// folder just left.
							if (f == null) {
								visitedPaths.add(path);
								scrollPositions.add(lvDirectoryContent
										.getFirstVisiblePosition());

								File thisFile = new File(path);
								String parentName = thisFile.getParent();
								path = parentName;
								filePathDisplay.setText(path);
								loadDirectoryContent();

								navCount++;

							} else {
								if (f.isDirectory()) {
									visitedPaths.add(path);
									scrollPositions.add(lvDirectoryContent
											.getFirstVisiblePosition());

									path = f.getAbsolutePath();
									loadDirectoryContent();
									filePathDisplay.setText(path);
									navCount++;
								} else {
									// Regular files are handed to another app rather than
									// navigated into.
									openFile(f);
								}
							}
						} catch (Exception e) {
							Toast.makeText(ctx,
									"Failed to open! EX:" + e.getMessage(),
									Toast.LENGTH_LONG).show();
						}
					}
				});

		try {
			path = (String) this.getIntent().getExtras().get("path");
			filePathDisplay.setText(path);
		} catch (Exception e) {
			Toast.makeText(ctx, "Loading path failed!", Toast.LENGTH_LONG)
					.show();
			finish();
		}

		// With external storage not mounted, no listing is built.
		if (isSDCARDMounted()) {
			loadDirectoryContent();
		} else {
			Dialogs.showSDcardNotMountedDialog(this, true);
		}
	}

	/**
	 * Fills directoryContent with an optional null ".." row, then sorted folders, then sorted
	 * files, and installs a new adapter; a folder whose list() is null shows only "..".
	 */
	private void loadDirectoryContent() {
		File currentDir = new File(path);
		String[] thisDir = currentDir.list();
		// list() gives null for a folder that cannot be read, which then shows as empty.
		if (thisDir == null) {
			thisDir = new String[0];
		}
		ArrayList<File> files = new ArrayList<File>();
		ArrayList<File> dirs = new ArrayList<File>();
		for (int i = 0; i < thisDir.length; i++) {
			File thisFile = new File(path + "/" + thisDir[i]);

			// Entries that are not regular files are grouped with folders.
			if (thisFile.isFile()) {
				files.add(thisFile);
			} else {
				dirs.add(thisFile);
			}
		}

		sortFileList(files);
		sortFileList(dirs);

		directoryContent = new ArrayList<File>();

		// getParent() is null only at the root, so no ".." row appears there.
		if (new File(path).getParent() != null) {
			directoryContent.add(null);
		}

		directoryContent.addAll(dirs);
		directoryContent.addAll(files);

		lvDirectoryContent.setAdapter(new FileListAdapter(this,
				R.layout.list_item, directoryContent));
	}

	/**
	 * In-place bubble sort by lowercased name; equal names are never swapped. For example, [Zip,
	 * apk] becomes [apk, Zip].
	 */
	private void sortFileList(ArrayList<File> list) {
		for (int i = 0; i < list.size(); i++) {
			for (int j = 0; j < list.size() - 1; j++) {
				if (list.get(j).getName().toLowerCase()
						.compareTo(list.get(j + 1).getName().toLowerCase()) > 0) {
					swap(list, j, j + 1);
				}
			}
		}
	}

	private void swap(ArrayList<File> list, int firstIndex, int secondIndex) {
		File tmp = list.get(secondIndex);

		list.set(secondIndex, list.get(firstIndex));

		list.set(firstIndex, tmp);
	}

	/**
	 * Draws each entry by name with a file or folder icon, and the null ".." row with the folder
	 * icon, reusing convertView when given.
	 */
	private class FileListAdapter extends ArrayAdapter<File> {
		private ArrayList<File> items;

		public FileListAdapter(Context context, int textViewResourceId,
				ArrayList<File> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_item, null);
			}
			File o = items.get(position);
			if (o != null) {
				TextView tvCaption = (TextView) v
						.findViewById(R.id.litTvItemCaption);
				if (tvCaption != null) {
					tvCaption.setText(o.getName());
				}

				ImageView ivIcon = (ImageView) v
						.findViewById(R.id.litIvItemIcon);
				if (ivIcon != null) {
					if (o.isFile()) {
						ivIcon.setImageResource(R.drawable.file);
					} else {
						ivIcon.setImageResource(R.drawable.directory);
					}
				}

			} else {
				TextView tvCaption = (TextView) v
						.findViewById(R.id.litTvItemCaption);
				if (tvCaption != null) {
					tvCaption.setText("..");
				}

				ImageView ivIcon = (ImageView) v
						.findViewById(R.id.litIvItemIcon);
				if (ivIcon != null) {
					ivIcon.setImageResource(R.drawable.directory);
				}
			}
			return v;
		}
	}

	/**
	 * The MIME type comes from the lowercased extension; when it is null or no default-category
	 * activity accepts ACTION_VIEW for it, an error dialog is shown instead of launching.
	 */
	private void openFile(File file) {
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		String type = mime.getMimeTypeFromExtension(
				getFileExtension(file.getName()).toLowerCase());

		PackageManager pm = getPackageManager();
		Intent test = new Intent();
		test.setAction(Intent.ACTION_VIEW);
		test.setDataAndType(Uri.fromFile(file), type);

		List<ResolveInfo> list = pm.queryIntentActivities(test,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() <= 0 || type == null) {
			showErrorMsg(file.getName());
		} else {
			Intent fileIntent = new Intent();
			fileIntent.setAction(Intent.ACTION_VIEW);
			fileIntent.setDataAndType(Uri.fromFile(file), type);
			startActivity(fileIntent);
		}
	}

	@Override
	public void onBackPressed() {
		if (navCount > 0) {
			back();
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		switch (keyCode) {
		// Back steps out of one folder move while history remains, otherwise closes.
		case KeyEvent.KEYCODE_BACK:
			if (navCount > 0) {
				back();
			} else {
				finish();
			}
			break;

		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}

	private void back() {
		// The latest move's folder sits at visitedPaths[navCount] and its scroll row at
		// scrollPositions[navCount - 1]; both are read before removal and the count drops by one.
		path = visitedPaths.get(navCount);
		filePathDisplay.setText(path);
		loadDirectoryContent();

		lvDirectoryContent.setSelection(scrollPositions.get(navCount - 1));

		visitedPaths.remove(navCount);
		scrollPositions.remove(navCount - 1);

		navCount--;
	}

	private boolean isSDCARDMounted() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Yields the text after the last dot, or the whole name when there is no dot: "song.MP3" gives
	 * "MP3".
	 */
	private String getFileExtension(String filename) {
		int dotPos = filename.lastIndexOf(".");
		return filename.substring(dotPos + 1);
	}

	private void showErrorMsg(String filename) {
		new AlertDialog.Builder(this).setTitle("Error").setMessage(
				"None of your applications can open "
						+ filename
						+ ".\nPlease choose another file or install an application which can open this file.")
				.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}
}
