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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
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

/**
 * Configures a new folder widget. When launched with the "edit" extra, it edits an existing one
 * instead. Saving writes the preferences, redraws the widget and returns RESULT_OK with the id.
 */
public class FolderWidgetConfiguration extends Activity implements View.OnClickListener { 

	private final int FOLDER_PICKER_ID = 1;
	private final int GALLERY_PICKER_ID = 2;
	private final int APP_ICON_PICKER_ID = 3;
	/**
	 * Relative to the app cache directory, via IconStorage.
	 */
	private final String ICON_SAVE_PATH = "Icons/FolderWidget";
	
	private FolderShortcutPreferences prefs;
	private IconStorage iconStorage;
	
	private FolderShortcut folderShortcut;
	private IconState iconState;
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	private Button pickBtn;
	private Button pickIconBtn;
	private Button saveBtn;
	private CheckBox displayEditIconChkBox;
	private LinearLayout previewEditIconLayout;
	private EditText labelText;
	private EditText folderPathText;
	private ImageView previewWidgetIcon;
	private TextView previewWidgetLabel;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);			
		setContentView(R.layout.folder_widget_configuration);

		folderShortcut = new FolderShortcut();
		prefs = new FolderShortcutPreferences(this);
		iconStorage = new IconStorage(this, ICON_SAVE_PATH);
		// Starts at DEFAULT_ICON, so saving without picking an icon leaves the stored icon path
		// and its file untouched.
		iconState = IconState.DEFAULT_ICON;

		buildViews();
		
		final Intent launchIntent = getIntent();
		final Bundle extras = launchIntent.getExtras();
		
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			
			// Only the presence of "edit" matters.
			if (extras.getString("edit") != null) 
				setEditMode(extras);
		} else {
			// Without extras there is no widget id to configure, so the activity closes at once.
			finish();
		}
	}  

	/**
	 * Adds the view elements and its functionalities.
	 * 
	 */
	private void buildViews() {

		// Mirrors the label into the preview as it is typed.
		TextWatcher textWatcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {
				previewWidgetLabel.setText(s);
			}
		};

		folderPathText = (EditText) findViewById(R.id.folderPathText);
		folderPathText.setOnClickListener(this);
		labelText = (EditText) findViewById(R.id.folderLabelText);	
		// Caps the label at 28 characters.
		labelText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(28) });
		labelText.addTextChangedListener(textWatcher);
		
		pickBtn = (Button) findViewById(R.id.pickFileBtn); 
		pickBtn.setOnClickListener(this);
		pickIconBtn = (Button) findViewById(R.id.pickIconBtn);
		pickIconBtn.setOnClickListener(this);
		saveBtn = (Button) findViewById(R.id.saveBtn);
		saveBtn.setOnClickListener(this);

		previewWidgetIcon = (ImageView) findViewById(R.id.previewShortcutIcon);
		previewWidgetLabel = (TextView) findViewById(R.id.previewFileLabel);
		previewEditIconLayout = (LinearLayout) findViewById(R.id.previewEditIconLayout);

		displayEditIconChkBox = (CheckBox) findViewById(R.id.displayEditChkBox);
		displayEditIconChkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) 
					previewEditIconLayout.setVisibility(View.VISIBLE);
				else
					previewEditIconLayout.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	/**
	 * When using the configuration activity from 
	 * a widget, it gets the associated data
	 * of the widget and sets it as the current 
	 * values for configuration.
	 * 
	 * @param extras	data from the FolderWidget
	 */
	private void setEditMode(Bundle extras) {
		
		// The path is copied into the shortcut only for a custom icon. Later icon choices compare
		// against it to decide between a replace and a first change.
		if (!extras.getString("iconPath").equals("default")) { 
			folderShortcut.setIconPath(extras.getString("iconPath"));
			previewWidgetIcon.setImageBitmap(BitmapFactory.decodeFile(extras.getString("iconPath")));
		}
				
		labelText.setText(extras.getString("label"));	
		folderPathText.setText(extras.getString("path"));
		displayEditIconChkBox.setChecked(extras.getBoolean("editIcon"));
		saveBtn.setText("Save");		
		// The shortcut's path is what gets saved, not the text field. It is set here so an edit
		// keeps the folder when no new one is picked.
		folderShortcut.setPath(extras.getString("path"));	
	}

	/**
	 * Saves the folder shortcut data of the 
	 * folder shortcut identified by the appWidgetId. 
	 * 
	 * If there are empty fields it prompts an error Toast 
	 */
	private void save() {
		
		// Only the text fields are checked. The saved path comes from folderShortcut, which the
		// folder picker or edit mode sets.
		if(labelText.getText().toString().equals("") || folderPathText.getText().toString().equals("")) {
			Toast.makeText(this, getResources().getString(R.string.error_fields_empty), Toast.LENGTH_SHORT).show();		
			return;
		}

		// Icon files are written or deleted only here, so closing without saving leaves them as
		// they were. A replaced custom file is deleted once its replacement is written; a removed
		// one before its path is overwritten.
		switch(iconState) {

		case CHANGED_DEFAULT_TO_CUSTOM_ICON:
			saveIcon();
			break;

		case REPLACED_CUSTOM_ICON:
			final String oldIconPath = folderShortcut.getIconPath();
			saveIcon();
			if (!oldIconPath.equals(folderShortcut.getIconPath()))
				new File(oldIconPath).delete();
			break;

		case CHANGED_CUSTOM_TO_DEFAULT_ICON: 
			new File(folderShortcut.getIconPath()).delete();
			folderShortcut.setIconPath("default");
			break;

		default:
			break;
		}

		folderShortcut.setLabel(labelText.getText().toString());
		folderShortcut.setEditIconVisibility(displayEditIconChkBox.isChecked());

		// Preferences must be written first because updateWidget reloads the shortcut from them.
		prefs.saveFolderShortcut(appWidgetId, folderShortcut);
		FolderWidget.updateWidget(this, appWidgetId);

		final Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(RESULT_OK, resultValue);

		finish();
	}
	
	/**
	 * Saves the previewed icon in the icon cache directory.
	 */
	private void saveIcon() {
		
		try {
			// The timestamp name makes every save a new file. This is why a replaced icon's old
			// file is deleted afterwards.
			final String iconName = Long.toString(System.currentTimeMillis()) + ".png";
			// Expects the preview to hold a BitmapDrawable. On any failure a toast says so, and the
			// save continues with the icon path as it was.
			BitmapDrawable drawable = (BitmapDrawable) previewWidgetIcon.getDrawable();
			iconStorage.saveBitmap(iconName, drawable.getBitmap());
			folderShortcut.setIconPath(iconStorage.buildPath(iconName).toString());
		} catch (Exception e) {
			Toast.makeText(this, "Saving the icon failed!", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Returns the Uri of the temporary file, 
	 * used to save the image picked by the user 
	 * to then create a thumbnail of desired size.
	 * 
	 * @return the Uri of the temporary file, or null when it cannot be created
	 */
	private Uri getTempFileUri() {
		final File tempFile = getTempFile();
		return tempFile == null ? null : Uri.fromFile(tempFile);
	}

	private File getTempFile() {
		// Returns null when the file cannot be created.
		File tempFile = null;
		
		try {
			tempFile = iconStorage.getTempFilePath();
			tempFile.createNewFile();		
		} catch (IOException e) {
			tempFile = null;
		}	
		
		return tempFile;
	}
	
	private boolean isSDCARDMounted(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public void onClick(View v) {

		// Every click first requires external storage to be mounted. The folder picker starts
		// there, and the picked image goes through a temp file there.
		if(!isSDCARDMounted()) {
			Dialogs.showSDcardNotMountedDialog(this, false); 
			
		} else if (v == pickBtn || v == folderPathText) {
			final Intent intent = new Intent();
			intent.setClass(this, FileBrowserActivity.class);
			intent.putExtra("path", Environment.getExternalStorageDirectory().getAbsolutePath());
			intent.putExtra("mode", FileBrowserActivity.SELECT_MODE_FOLDER);
			startActivityForResult(intent, FOLDER_PICKER_ID);
                	
		} else if (v == pickIconBtn) {	
			showPickIconDialog();	
			
		} else if (v == saveBtn)
			save();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == FOLDER_PICKER_ID) {
			
			if (resultCode == RESULT_OK) {
				// The picked folder is read from FileBrowserActivity's static path field, not from
				// the result intent.
				File folder = new File(FileBrowserActivity.path);
				folderShortcut.setPath(folder.toString());
				folderPathText.setText(folder.toString());
			}
		} else if (requestCode == GALLERY_PICKER_ID) {
			
			if (resultCode == RESULT_OK) {	
				// The gallery wrote its output into the temp file passed as EXTRA_OUTPUT. Once
				// decoded, that file is no longer needed and is deleted.
				final Bitmap icon = BitmapFactory.decodeFile(iconStorage.getTempFilePath().toString());
				previewWidgetIcon.setImageBitmap(icon);

				// Replace versus first change depends on the icon path loaded or saved, not on
				// earlier picks in this session.
				if(folderShortcut.getIconPath().equals("default"))
					iconState = IconState.CHANGED_DEFAULT_TO_CUSTOM_ICON;
				else 
					iconState = IconState.REPLACED_CUSTOM_ICON;

				iconStorage.deleteTempFile();
			}		
		} else if (requestCode == APP_ICON_PICKER_ID) {
			
			if (resultCode == RESULT_OK) {
				// The app icon picker returns the bitmap itself in the result extras.
				final Bitmap icon = data.getParcelableExtra(AppIconPickerActivity.INTENT_EXTRA_ICON);			
				previewWidgetIcon.setImageBitmap(icon);

				if(folderShortcut.getIconPath().equals("default"))
					iconState = IconState.CHANGED_DEFAULT_TO_CUSTOM_ICON;
				else 
					iconState = IconState.REPLACED_CUSTOM_ICON;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.about:
			Dialogs.showAboutDialog(this);
			break;
		}
		
		// Reports every item as handled.
		return true;
	}
	
	/**
	 * Shows a dialog to pick the icon image for the folder widget.
	 */
	private void showPickIconDialog() {
		
		final Resources res = getResources();
		final CharSequence[] items = { 	res.getString(R.string.icon_dialog_gallery), 
				res.getString(R.string.icon_dialog_app_icons), 
				res.getString(R.string.icon_dialog_default_icon) };
			
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(res.getString(R.string.icon_dialog_title));
		builder.setItems(items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {
				final Intent intent;
				// Cases follow the order of the items array above.
				switch(item) {
				case 0: // Selected gallery
					final Intent imgPickerIntent = new Intent(Intent.ACTION_PICK);	
					imgPickerIntent.setType("image/*");
					// Requests a square (1:1) crop, written as PNG to the temp file.
					imgPickerIntent.putExtra("crop", "true");
					imgPickerIntent.putExtra("aspectX", 1);
					imgPickerIntent.putExtra("aspectY", 1);
					imgPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, getTempFileUri());
					imgPickerIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());			
					startActivityForResult(imgPickerIntent, GALLERY_PICKER_ID);
					break;
				case 1: // Selected app icons
					intent = new Intent(FolderWidgetConfiguration.this, AppIconPickerActivity.class);				
					startActivityForResult(intent, APP_ICON_PICKER_ID);
					break;
				case 2: // Selected default icon
					previewWidgetIcon.setImageDrawable(res.getDrawable(R.drawable.folder_widget_icon));

					// Going back to default only needs a file deletion when the stored icon was
					// custom.
					if(!folderShortcut.getIconPath().equals("default"))  				
						iconState = IconState.CHANGED_CUSTOM_TO_DEFAULT_ICON;
					else
						iconState = IconState.DEFAULT_ICON;

					break;
				}
			}      
		});
		
		final AlertDialog alert = builder.create();
		alert.show();
	}
}
