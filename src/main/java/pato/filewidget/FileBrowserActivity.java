/*
 * Lets the user walk the folder tree from the "path" extra and pick a file or a folder, depending
 * on the "mode" extra. loadDirectoryContent rebuilds the rows from the static path each time it
 * changes, and FileListAdapter draws them. Each move into a folder or up to a parent pushes the
 * old path and scroll position onto history lists that back() pops. A pick ends the activity with
 * RESULT_OK and no result intent, so the choice is left in the static path field.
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
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileBrowserActivity extends Activity {
	
	/**
	 * Values of the "mode" extra: in file mode a tapped file is returned if some app can view it;
	 * in folder mode tapped files do nothing and the select button returns the shown folder.
	 */
	public static int SELECT_MODE_FILE = 0;
	public static int SELECT_MODE_FOLDER = 1;
	
	private Context ctx;
	
	private TextView filePathDisplay;
	private ListView lvDirectoryContent;
	private Button selectFolderBtn;
	private int mode;
	
	/**
	 * Count of folder moves that can still be undone; visitedPaths holds navCount + 1 entries, the
	 * first being the start path, which is never read back, and scrollPositions holds navCount.
	 */
	private int navCount = 0;
	private ArrayList<String> visitedPaths = new ArrayList<String>();
	
	/**
	 * Static so the picked path outlives the activity, since setResult is called without an
	 * intent.
	 */
	public static String path;
	private ArrayList<File> directoryContent;
	private ArrayList<Integer> scrollPositions = new ArrayList<Integer>();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filebrowser);
        ctx = this;
        
        visitedPaths.add( (String)this.getIntent().getExtras().get("path"));
        
        filePathDisplay = (TextView)findViewById(R.id.filePathText);
        selectFolderBtn = (Button) findViewById(R.id.selectFolderBtn);
        lvDirectoryContent = (ListView) findViewById(R.id.lstDirectoryContent);
        
        lvDirectoryContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
        		try{
					// ArrayAdapter reports a row's position as its id, so id indexes
					// directoryContent directly; a null entry is the ".." row.
					File f = directoryContent.get((int)id);
					
					// Going up also pushes onto history, so back() returns to the child folder.
					if (f == null){
						visitedPaths.add(path);
						scrollPositions.add(lvDirectoryContent.getFirstVisiblePosition());
						
						File thisFile = new File(path);
						String parentName = thisFile.getParent();
						path = parentName;
						filePathDisplay.setText(path);
						loadDirectoryContent();
						
						navCount++;
						
					} else {
						if (f.isDirectory()){
							visitedPaths.add(path);
							scrollPositions.add(lvDirectoryContent.getFirstVisiblePosition());
							
							path = f.getAbsolutePath();
							loadDirectoryContent();
							filePathDisplay.setText(path);
							navCount++;
						} else {
							if (mode == SELECT_MODE_FILE){
								// If no app can view the file, an error dialog is shown and the
								// browser stays open.
								if (isOpenable(f)){
									path = f.getAbsolutePath();
									setResult(RESULT_OK, null);		
									finish();
								} else {
									showErrorMsg(f.getName());
								}
							}
						}
					}
				} catch(Exception e){
					Toast.makeText(ctx, "Failed to open! EX:" + e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
        
        // The "mode" extra must be present: a null Integer cannot be unboxed into setMode's int
        // parameter and throws.
        setMode((Integer)this.getIntent().getExtras().get("mode"));
        
		try {
			path = (String)this.getIntent().getExtras().get("path");
			filePathDisplay.setText(path);
		} catch (Exception e) {
			Toast.makeText(ctx, "Loading path failed!", Toast.LENGTH_LONG).show();
			finish();
		}
        
		// Listing is skipped when external storage is not mounted.
		if (isSDCARDMounted()){
			loadDirectoryContent();
		} else {
			Dialogs.showSDcardNotMountedDialog(this, true);
		}
    }
    
    private void setMode(int mode){
    	this.mode = mode;
    	if (mode == SELECT_MODE_FILE){
    		selectFolderBtn.setVisibility(View.GONE);
    	} else {
    		// Only folder mode wires this button; it returns whatever folder is shown when tapped.
    		selectFolderBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					setResult(RESULT_OK, null);		
					finish();
					
				}
			});
    	}
    }
    
    /**
     * Rebuilds directoryContent as an optional null ".." row, then folders, then files, each group
     * sorted by name ignoring case, and installs a new adapter. For example, /sdcard holding
     * b.txt, Music and a.jpg gives rows .., Music, a.jpg, b.txt.
     */
    private void loadDirectoryContent(){
    	File currentDir = new File(path);
		String[] thisDir = currentDir.list();
		// list() gives null for a folder that cannot be read, which then shows as empty.
		if (thisDir == null)
			thisDir = new String[0];
		ArrayList<File> files = new ArrayList<File>();
		ArrayList<File> dirs = new ArrayList<File>();
		for (int i = 0; i < thisDir.length; i++) {
			File thisFile = new File(path + "/" + thisDir[i]);
			
			// Anything that is not a regular file goes with the folders.
			if (thisFile.isFile()){
				files.add(thisFile);
			} else {
				dirs.add(thisFile);
			}
		}
		
		sortFileList(files);
		sortFileList(dirs);
		
		directoryContent = new ArrayList<File>();
		
		// The ".." row is left out only at the root, where getParent() returns null.
		if (new File(path).getParent() != null){
			directoryContent.add(null);
		}

		directoryContent.addAll(dirs);
		directoryContent.addAll(files);
		
		lvDirectoryContent.setAdapter(new FileListAdapter(this, R.layout.list_item, directoryContent));
    }
    
    /**
     * Bubble sort ascending on lowercased names; only strictly greater pairs swap, so equal names
     * keep their order. For example, [b, A, c] becomes [A, b, c] in the first pass.
     */
    private void sortFileList(ArrayList<File> list){
    	for (int i = 0; i < list.size(); i++) {
			for (int j = 0; j < list.size() - 1; j++) {
				if (list.get(j).getName().toLowerCase().compareTo(list.get(j+1).getName().toLowerCase()) > 0){
					swap(list, j, j+1);
				}
			}
		}
    }
    
    private void swap(ArrayList<File> list, int firstIndex, int secondIndex){
    	File tmp = list.get(secondIndex);
    	
    	list.set(secondIndex, list.get(firstIndex));
    	
    	list.set(firstIndex, tmp);
    }
    
	/**
	 * Reuses recycled row views when offered; a null item is drawn as ".." with the folder icon,
	 * others by name with a file or folder icon.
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
				TextView tvCaption = (TextView) v.findViewById(R.id.litTvItemCaption);
				if (tvCaption != null) {
					tvCaption.setText(o.getName());
				}
				
				ImageView ivIcon = (ImageView) v.findViewById(R.id.litIvItemIcon);
				if (ivIcon != null) {
					if (o.isFile()){
						ivIcon.setImageResource(R.drawable.file);
					} else {
						ivIcon.setImageResource(R.drawable.directory);
					}
				}
				
			} else {
				TextView tvCaption = (TextView) v.findViewById(R.id.litTvItemCaption);
				if (tvCaption != null) {
					tvCaption.setText("..");
				}
				
				ImageView ivIcon = (ImageView) v.findViewById(R.id.litIvItemIcon);
				if (ivIcon != null) {
					ivIcon.setImageResource(R.drawable.directory);
				}
			}
			return v;
		}
	}
	
	/**
	 * Asks the package manager whether any default-category activity handles ACTION_VIEW for this
	 * file with the MIME type guessed from its extension; an unknown extension gives a null type
	 * and counts as not openable.
	 */
	private Boolean isOpenable(File filePath){
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		String type = mime.getMimeTypeFromExtension(getFileExtension(filePath.getName()).toLowerCase());

		PackageManager pm = getPackageManager();
		Intent test = new Intent(); 
		test.setAction(Intent.ACTION_VIEW);
		test.setDataAndType(Uri.fromFile(filePath), type);

		List<ResolveInfo> list =  pm.queryIntentActivities(test, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() <= 0 || type == null) { 
        	return false;
        }else{
        	return true;
        }
	}
	
     @Override 
     public boolean onKeyDown(int keyCode, KeyEvent event) 
     { 
			boolean result = true;

            switch(keyCode) 
            {
            	case KeyEvent.KEYCODE_BACK:
            			// Back undoes one folder move while history remains and closes the browser
            			// at the start folder.
            			if (navCount > 0){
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
     
     @Override
     public void onBackPressed(){
    	 if (navCount > 0){
    		 back();
		} else {
			finish();
		}
     }
     
     private void back(){
    	 // visitedPaths[navCount] is the folder left by the latest move and
    	 // scrollPositions[navCount - 1] its first visible row. For example, start S, into A, into
    	 // B gives visitedPaths [S, S, A] and navCount 2, so back() shows A and drops it.
    	 path = visitedPaths.get(navCount);
    	 filePathDisplay.setText(path);
    	 loadDirectoryContent();
    	 
    	 lvDirectoryContent.setSelection(scrollPositions.get(navCount -1));
    	 
    	 visitedPaths.remove(navCount);
    	 scrollPositions.remove(navCount-1);
    	 
    	 navCount--;
     }
     
	 /**
	  * Returns the text after the last dot, or the whole name when lastIndexOf gives -1:
	  * "photo.JPG" gives "JPG", "README" gives "README".
	  */
	 private String getFileExtension(String filename){
			int dotPos = filename.lastIndexOf(".");
		    return filename.substring(dotPos + 1);
	 }
	 
	 private boolean isSDCARDMounted(){
     	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			return true;
		} else {
			return false;
		}
     }
	 
	 private void showErrorMsg(String filename){
		 new AlertDialog.Builder(this)
			.setTitle("Error")
			.setMessage(
					"None of your applications can open " + filename
							+ ".\nPlease choose another file or install an application which can open this file.")
			.setNeutralButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {

						}
					}).show();
	 }
}
