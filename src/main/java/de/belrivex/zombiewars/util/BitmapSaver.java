/*
 * Writes the first BitmapString's Bitmap to a PNG file on the AsyncTask background thread and
 * returns whether the write succeeded. The file is chosen by the application from the front
 * string; any further arguments are ignored.
 */
package de.belrivex.zombiewars.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import de.belrivex.zombiewars.ZombieWarsApplication;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapSaver extends AsyncTask<BitmapString, Integer, Boolean> {
	@Override
	protected Boolean doInBackground(BitmapString... params) {
		File file = ZombieWarsApplication.getInstance().getFile(params[0].getFront());

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			params[0].getBitmap().compress(Bitmap.CompressFormat.PNG, 85, fos);
			fos.flush();
			fos.close();
			return true;
		} catch (Exception e) {
			Log.w("ZombieWars", e.getMessage(), e);
			try {
				file.delete();
				if (fos != null) fos.close();
			} catch (Exception ex) {

			}
			// On failure the partial file is deleted first, then the same front key is handed to
			// cacheImage.
			ZombieWarsApplication.getInstance().cacheImage(params[0].front);
			return false;
		}
	}
}
