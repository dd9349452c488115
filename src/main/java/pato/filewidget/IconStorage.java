package pato.filewidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The picker's temp image lives on external storage. Saved icons go into a subfolder of the app
 * cache directory.
 */
public class IconStorage {
	
	private final String TEMP_FILE_NAME = "temp.png";
	private final int ICON_WIDTH_DIP = 60;
	private final int ICON_HEIGHT_DIP = 60;
	
	private Context context;
	private File tempFile;
	private File cacheDir;
	
	public IconStorage(Context context, String path) {
		
		this.context = context;
		// Its Uri is handed to the gallery picker as the crop output.
		tempFile = new File(Environment.getExternalStorageDirectory(), TEMP_FILE_NAME);
		cacheDir = new File(this.context.getCacheDir(), path); 
		
		if (cacheDir.exists() == false)
			cacheDir.mkdirs();
	}
	
	public File buildPath(String name) {
		return new File(cacheDir, name);
	}
	
	public File getTempFilePath() {
		return tempFile;
	}
	
	public void deleteTempFile() {
		tempFile.delete();
	}
	
	/**
	 * Scales the bitmap to the icon size and saves it as PNG in the cache directory.
	 * 
	 * @param name
	 * @param bmp
	 * @throws IOException
	 */
	public void saveBitmap(String name, Bitmap bmp) throws IOException {
		
		// dip is converted to pixels and truncated. At density 1.5, 60 dip gives 90 px.
		final Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, dipToPix(ICON_WIDTH_DIP), dipToPix(ICON_HEIGHT_DIP), true);
		// The file is opened only once there is a bitmap to write, and closed when it is written.
		try (final FileOutputStream out =  new FileOutputStream(new File(cacheDir, name))) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			scaledBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
	

	public Bitmap loadBitmap(String filePath) {
		return BitmapFactory.decodeFile(filePath);
	}
	
	private int dipToPix(float dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density);	
	}
}
