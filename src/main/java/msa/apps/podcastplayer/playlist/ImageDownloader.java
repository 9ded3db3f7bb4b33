/*
 * Each download call starts one AsyncTask; doInBackground fetches, decodes and scales the image on
 * a worker thread, and onPostExecute, back on the UI thread, sets the result on the view.
 */
package msa.apps.podcastplayer.playlist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads an image off the UI thread, scales it to fit a square of the given size and sets it on a
 * view. A null url or a failed load leaves the view as it is.
 */
public class ImageDownloader {

	public void download(String url, ImageView imageView, int size) {
		if (url == null) {
			return;
		}
		new ImageDownloadTask(url, imageView, size).execute();
	}

	private static class ImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {
		private final String url;
		private final ImageView imageView;
		private final int size;

		ImageDownloadTask(String url, ImageView imageView, int size) {
			this.url = url;
			this.imageView = imageView;
			this.size = size;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				InputStream is = new URL(url).openStream();
				Bitmap bitmap;
				try {
					bitmap = BitmapFactory.decodeStream(is);
				} finally {
					// The stream is closed whether or not decoding succeeded.
					is.close();
				}
				// decodeStream returns null for data it cannot decode.
				if (bitmap == null) {
					return null;
				}
				// The smaller ratio fits the image inside the square and keeps its aspect: a 400
				// by 200 image with size 100 gives scale 0.25 and becomes 100 by 50. Images
				// smaller than size are enlarged the same way.
				float scale = Math.min((float) size / bitmap.getWidth(), (float) size / bitmap.getHeight());
				// Math.max(1, ...) keeps a very thin image from rounding to a zero dimension,
				// which createScaledBitmap rejects.
				return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
						Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// null means the fetch, decode or scaling failed, so the view keeps its current image.
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
