/*
 * Lets the user choose a file, a label, an icon and two display options for one widget id, shows
 * them in a live preview, and on save stores them through FileShortcutPreferences and redraws the
 * widget with Widget.updateWidget. It is opened either with only a widget id, for a new widget, or
 * by the widget's edit button with extras holding the stored shortcut, which setEditMode copies
 * into the fields. File and icon choices come back through onActivityResult. An icon choice
 * changes only the preview and iconState; icon files are written or deleted only when save runs.
 */
package pato.filewidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import pato.filewidget.appiconpicker.AppIconPickerActivity;

public class WidgetConfiguration extends Activity implements View.OnClickListener {

	/**
	 * Request codes for startActivityForResult; onActivityResult compares them to tell which
	 * picker has returned.
	 */
	private final int FILE_PICKER_ID = 1;
	private final int GALLERY_PICKER_ID = 2;
	private final int APP_ICON_PICKER_ID = 3;
	/**
	 * Folder name handed to IconStorage, which holds both saved icons and the temp file the
	 * gallery crop is written to.
	 */
	private final String ICON_SAVE_PATH = "Icons/FileWidget";
	/**
	 * Stays INVALID_APPWIDGET_ID when the extras carry no id, and save then stores and updates
	 * under that value.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private FileShortcutPreferences prefs;
	private FileShortcut fileShortcut;
	/**
	 * Records how the preview icon differs from the stored iconPath, so save knows whether to
	 * write, replace or delete an icon file; DEFAULT_ICON means no file work.
	 */
	private IconState iconState;
	private Button pickFileBtn;
	private Button pickIconBtn;
	private Button saveBtn;
	private EditText fileText;
	private EditText labelText;
	private ImageView previewWidgetIcon;
	private TextView previewWidgetLabel;
	private TextView previewFileExtension;
	private LinearLayout previewEditIconLayout;
	private CheckBox displayEditIconChkBox;
	private CheckBox displayFileExtChkBox;
	private IconStorage iconStorage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_configuration);
		if (!isSDCARDMounted())
			Dialogs.showSDcardNotMountedDialog(this, true);

		fileShortcut = new FileShortcut();
		prefs = new FileShortcutPreferences(this);
		iconStorage = new IconStorage(this, ICON_SAVE_PATH);
		iconState = IconState.DEFAULT_ICON;

		// Must run before setEditMode, which writes into the views looked up here.
		buildViews();

		// If widget preferences configuration.
		Intent launchIntent = getIntent();
		Bundle extras = launchIntent.getExtras();
		// With no extras there is no widget id to configure, so the activity finishes without
		// setting a result.
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// If is edit mode or new preferences mode.
			if (extras.getString("edit") != null) {
				// Only the edit button's intent carries "edit"; when it is absent the fields stay
				// empty for a new shortcut.
				setEditMode(extras);
			}
		} else {
			finish();
		}
	}

	/**
	 * Loads views id and creates adequate listeners.
	 */
	private void buildViews() {
		TextWatcher textWatcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// Copies the label into the preview after every change.
			public void afterTextChanged(Editable text) {
				previewWidgetLabel.setText(text);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

		};

		fileText = (EditText) findViewById(R.id.fileNameText);
		fileText.setOnClickListener(this);

		labelText = (EditText) findViewById(R.id.fileLabelText);
		// Caps the label at 28 characters, and so the preview text too.
		labelText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(28) });
		labelText.addTextChangedListener(textWatcher);

		pickFileBtn = (Button) findViewById(R.id.pickFileBtn);
		pickFileBtn.setOnClickListener(this);

		pickIconBtn = (Button) findViewById(R.id.pickIconBtn);
		pickIconBtn.setOnClickListener(this);

		saveBtn = (Button) findViewById(R.id.saveBtn);
		saveBtn.setOnClickListener(this);

		previewWidgetIcon = (ImageView) findViewById(R.id.previewShortcutIcon);
		previewWidgetLabel = (TextView) findViewById(R.id.previewFileLabel);
		previewEditIconLayout = (LinearLayout) findViewById(R.id.previewEditIconLayout);
		previewFileExtension = (TextView) findViewById(R.id.previewFileExtension);

		displayEditIconChkBox = (CheckBox) findViewById(R.id.displayEditChkBox);
		displayEditIconChkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					previewEditIconLayout.setVisibility(View.VISIBLE);
				else
					previewEditIconLayout.setVisibility(View.INVISIBLE);
			}
		});

		displayFileExtChkBox = (CheckBox) findViewById(R.id.displayFileExtChkBox);
		displayFileExtChkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					previewFileExtension.setVisibility(View.VISIBLE);
				else
					previewFileExtension.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Edit mode is executed, when user clicks the edit button of an existing file widget.
	 * Sets widget configuration from existing shared preferences.
	 * 
	 * @param extras
	 *            - extras from intent.
	 */
	private void setEditMode(Bundle extras) {
		// "default" marks the built-in icon, so only a custom path is copied; decodeFile returns
		// null for a missing file, leaving the preview without an image.
		if (!extras.getString("iconPath").equals("default")) {
			fileShortcut.setIconPath(extras.getString("iconPath"));
			previewWidgetIcon.setImageBitmap(BitmapFactory.decodeFile(extras.getString("iconPath")));
		}
		labelText.setText(extras.getString("label"));
		fileText.setText(new File(extras.getString("filepath")).getName());
		// setChecked fires the listeners above when the state changes, so the preview follows the
		// stored flags.
		displayFileExtChkBox.setChecked(extras.getBoolean("fileExtension"));
		// Derives the extension from the name, e.g. "report.pdf" shows ".pdf".
		previewFileExtension.setText("." + getFileExtension(new File(extras.getString("filepath")).getName()));
		displayEditIconChkBox.setChecked(extras.getBoolean("editIcon"));
		saveBtn.setText("Save");
		fileShortcut.setFilePath(extras.getString("filepath"));
		fileShortcut.setMimeType(extras.getString("mimetype"));
	}

	/**
	 * Invoked, when user presses save button. Saves or deletes icon depending
	 * on iconState variable.
	 */
	private void save() {
		// Both fields are required; the file field is filled only by the file picker or by edit
		// mode.
		if (labelText.getText().toString().equals("") || fileText.getText().toString().equals("")) {
			Toast.makeText(this, getResources().getString(R.string.error_fields_empty), Toast.LENGTH_SHORT).show();
			return;
		}
		// Replacing a custom icon deletes the old file once saveIcon has written the new one.
		// Reverting to default deletes it and restores the "default" sentinel.
		switch (iconState) {
		case CHANGED_DEFAULT_TO_CUSTOM_ICON:
			saveIcon();
			break;
		// Keeps the old path, saves the new icon, and deletes the old file only if iconPath
		// changed; when saveIcon fails the path is unchanged and the old file is kept.
		case REPLACED_CUSTOM_ICON:
			String oldIconPath = fileShortcut.getIconPath();
			saveIcon();
			if (!oldIconPath.equals(fileShortcut.getIconPath()))
				new File(oldIconPath).delete();
			break;
		case CHANGED_CUSTOM_TO_DEFAULT_ICON:
			// Deletes the custom icon file and restores the "default" sentinel that
			// Widget.updateWidget checks.
			new File(fileShortcut.getIconPath()).delete();
			fileShortcut.setIconPath("default");
			break;
		}
		fileShortcut.setLabel(labelText.getText().toString());
		fileShortcut.setEditIconVisibility(displayEditIconChkBox.isChecked());
		fileShortcut.setFileExtensionVisibility(displayFileExtChkBox.isChecked());

		// Preferences must be written first, because updateWidget reloads the shortcut from them
		// rather than using this object.
		prefs.saveFileShortcut(appWidgetId, fileShortcut);
		Widget.updateWidget(this, appWidgetId);

		// Returning RESULT_OK with the widget id tells the widget host the configuration finished.
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}

	/**
	 * Saves icon from preview view and sets fileShortcut iconPath.
	 */
	private void saveIcon() {
		try {
			// Names the file after the current time in milliseconds, e.g. 1234567 gives
			// "1234567.png".
			String iconName = Long.toString(System.currentTimeMillis()) + ".png";
			// Expects the preview to hold a BitmapDrawable. On any failure a toast says so and
			// iconPath keeps its previous value.
			BitmapDrawable bitmapDrawable = (BitmapDrawable) previewWidgetIcon.getDrawable();
			iconStorage.saveBitmap(iconName, bitmapDrawable.getBitmap());
			// iconPath is set only after saveBitmap returned without an exception.
			fileShortcut.setIconPath(iconStorage.buildPath(iconName).toString());
		} catch (Exception e) {
			Toast.makeText(this, "Saving the icon failed!", Toast.LENGTH_LONG).show();
		}
	}

	private Uri getTempFileUri() {
		// Null when the temp file cannot be created; the gallery then gets no output file.
		File temp = getTempFile();
		// Null when the temp file cannot be created; the gallery then gets no output file.
		return temp == null ? null : Uri.fromFile(temp);
	}

	private File getTempFile() {
		File temp;
		try {
			temp = iconStorage.getTempFilePath();
			// createNewFile returns false for an existing file, which is ignored, so a leftover
			// temp file is reused.
			temp.createNewFile();
		} catch (IOException e) {
			temp = null;
		}
		return temp;
	}

	private String getFileExtension(String filename) {
		// Text after the last dot: "archive.tar.gz" gives "gz"; with no dot lastIndexOf is -1 and
		// substring(0) returns the whole name.
		int dotPos = filename.lastIndexOf(".");
		return filename.substring(dotPos + 1);
	}

	private boolean isSDCARDMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	@Override
	public void onClick(View v) {
		// Tapping the file field opens the browser too, as it is only filled by picking.
		if (v == pickFileBtn || v == fileText) {
			Intent intent = new Intent();
			intent.setClass(this, FileBrowserActivity.class);
			intent.putExtra("path", Environment.getExternalStorageDirectory().getAbsolutePath());
			intent.putExtra("mode", FileBrowserActivity.SELECT_MODE_FILE);
			startActivityForResult(intent, FILE_PICKER_ID);
		} else if (v == pickIconBtn) {
			showPickIconDialog();
		} else if (v == saveBtn) {
			save();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FILE_PICKER_ID) {
			if (resultCode == RESULT_OK) {
				// The chosen path is read from FileBrowserActivity's static field, not from the
				// result intent.
				File selectedFile = new File(FileBrowserActivity.path);
				fileShortcut.setFilePath(selectedFile.toString());
				MimeTypeMap map = MimeTypeMap.getSingleton();
				// Lower-cases the extension for the lookup, e.g. "PDF" becomes "pdf"; MimeTypeMap
				// returns null for an unknown extension, and that null is stored as the MIME type.
				fileShortcut.setMimeType(map.getMimeTypeFromExtension(getFileExtension(selectedFile.getName()).toLowerCase()));
				previewFileExtension.setText("." + getFileExtension(selectedFile.getName()));
				fileText.setText(selectedFile.getName());
			}
		} else if (requestCode == GALLERY_PICKER_ID) {
			if (resultCode == RESULT_OK) {
				// The gallery wrote the cropped image into the temp file passed as EXTRA_OUTPUT;
				// it is decoded into the preview and the temp file is deleted, so until save the
				// icon exists only in the preview.
				Bitmap bitmap = BitmapFactory.decodeFile(iconStorage.getTempFilePath().toString());
				previewWidgetIcon.setImageBitmap(bitmap);
				// The state is derived from the stored path, not the previous state, so picking
				// several times before saving still gives the right action.
				if (fileShortcut.getIconPath().equals("default")) {
					iconState = IconState.CHANGED_DEFAULT_TO_CUSTOM_ICON;
				} else {
					iconState = IconState.REPLACED_CUSTOM_ICON;
				}
				iconStorage.deleteTempFile();
			}
		} else if (requestCode == APP_ICON_PICKER_ID) {
			if (resultCode == RESULT_OK) {
				// AppIconPickerActivity returns the icon as a Bitmap extra, not as a file.
				Bitmap bmp = data.getParcelableExtra(AppIconPickerActivity.INTENT_EXTRA_ICON);
				previewWidgetIcon.setImageBitmap(bmp);
				if (fileShortcut.getIconPath().equals("default")) {
					iconState = IconState.CHANGED_DEFAULT_TO_CUSTOM_ICON;
				} else {
					iconState = IconState.REPLACED_CUSTOM_ICON;
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.about:
			Dialogs.showAboutDialog(this);
			return true;
		default:
			// Unknown items are also reported as handled.
			return true;
		}
	}

	/**
	 * When user clicks on choose icon button, asks which icon source should be used:
	 * gallery, app icons or the default icon.
	 */
	private void showPickIconDialog() {
		final Resources res = this.getResources();
		// String array for alert dialog
		String items[] = { res.getString(R.string.icon_dialog_gallery), res.getString(R.string.icon_dialog_app_icons), res.getString(R.string.icon_dialog_default_icon) };

		AlertDialog.Builder chooseIconAlertDialog = new AlertDialog.Builder(this);
		chooseIconAlertDialog.setTitle(res.getString(R.string.icon_dialog_title));
		chooseIconAlertDialog.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int pos) {
				switch (pos) {
				case 0:
					// Asks the gallery for a square crop saved as PNG into the temp file that
					// onActivityResult decodes.
					Intent shortcutIconPicker = new Intent(Intent.ACTION_PICK);
					shortcutIconPicker.setType("image/*");
					shortcutIconPicker.putExtra("crop", "true");
					shortcutIconPicker.putExtra("aspectX", 1);
					shortcutIconPicker.putExtra("aspectY", 1);
					shortcutIconPicker.putExtra(MediaStore.EXTRA_OUTPUT, getTempFileUri());
					shortcutIconPicker.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
					startActivityForResult(shortcutIconPicker, GALLERY_PICKER_ID);
					break;
				case 1:
					startActivityForResult(new Intent(WidgetConfiguration.this, AppIconPickerActivity.class), APP_ICON_PICKER_ID);
					break;
				case 2:
					// Only the preview changes here; save deletes the custom file later if one was
					// stored.
					previewWidgetIcon.setImageDrawable(res.getDrawable(R.drawable.file));
					// With no custom icon stored, choosing the default needs no file work.
					if (!fileShortcut.getIconPath().equals("default")) {
						iconState = IconState.CHANGED_CUSTOM_TO_DEFAULT_ICON;
					} else {
						iconState = IconState.DEFAULT_ICON;
					}
					break;
				}
			}
		});
		AlertDialog alert = chooseIconAlertDialog.create();
		alert.show();
	}
}
