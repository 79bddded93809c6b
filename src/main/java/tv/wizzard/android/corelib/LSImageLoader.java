/*
 * Downloads one image through FileDownloadTask, shows a default resource in the meantime, then
 * decodes the saved file into a bitmap sized to the view. DisplayImage resets the loader's state,
 * tags the ImageView with this loader and starts the task. FileComplete builds mBitmap from the
 * saved file path. DownloadComplete shows whatever FileComplete stored in mBitmap, but only while
 * the view's tag still points to this loader, so a view reused for another image keeps the newer
 * one.
 */
package tv.wizzard.android.corelib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.util.ArrayList;

public class LSImageLoader implements DownloadCallback, FileDownloadCallback {

	private Bitmap mBitmap;
	private ImageView mImageView;
	private String mUrl;
	private Context mCtx;
	/**
	 * Counts failed decode attempts in FileComplete. DisplayImage resets it to 0, so each new
	 * image gets up to three tries.
	 */
	private int bitmapCreateAttempts;
	
	public LSImageLoader(Context ctx) {
		super();
		
        mCtx = ctx;
	}
	
	public void DisplayImage(String url, ImageView imageView, String saveFilename, String subDir, int defaultResource) {
		mUrl = url;
		mBitmap = null;
		mImageView = imageView;
		mImageView.setTag(this);
		
		ArrayList<FileDownloadItem> items = new ArrayList<FileDownloadItem>();
	
		FileDownloadItem item = new FileDownloadItem();
		item.appId = "";
		item.downloadUrl = url;
		item.saveFilename = saveFilename;
		item.subDir = subDir;
		item.callbackObject = this;
		
		imageView.setImageResource(defaultResource);
		
		items.add(item);
		
		bitmapCreateAttempts = 0;
		new FileDownloadTask(mCtx.getApplicationContext(), this).execute(items);
	}

	public void DownloadComplete() {
		try {
			if (mImageView.getTag() == this) {
				if (mBitmap != null) {
					mImageView.setImageBitmap(mBitmap);
				} else {
					LSLog.i("Bitmap was null!!!!");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void FileComplete(int tag, Object obj, String result) {
		try {
			DisplayMetrics dm = LSUtils.getMainDisplayMetrics(mCtx);
			// The target size is the measured size times density times two. For example, a 100x50
			// view at density 1.5 gives a 300x150 bitmap. An unmeasured view gives 0, which makes
			// createBitmap throw and leads into the retry path.
			float scaledHeight = dm.density * 2 * mImageView.getMeasuredHeight();
			float scaledWidth = dm.density * 2 * mImageView.getMeasuredWidth();
			Bitmap bitmap =  BitmapFactory.decodeFile(result);
			if (bitmap == null) {
				throw new Exception();
			}
			
			mBitmap = Bitmap.createBitmap((int)scaledWidth, (int)scaledHeight, Bitmap.Config.ARGB_8888);
			float scaleX = scaledWidth / (float) bitmap.getWidth();
			float scaleY = scaledHeight / (float) bitmap.getHeight();
			float pivotX = scaledWidth / 2;
			float pivotY = scaledHeight / 2;

			Matrix matrix = new Matrix();
			matrix.setScale(scaleX, scaleY, pivotX, pivotY);

			Canvas canvas = new Canvas(mBitmap);
			canvas.setMatrix(matrix);
			// This offset centres the source on the pivot, and the matrix scales around that same
			// pivot. The source therefore fills the whole target, and it stretches if the aspect
			// ratios differ.
			canvas.drawBitmap(bitmap, pivotX - (bitmap.getWidth() / 2), pivotY - (bitmap.getHeight() / 2), new Paint(Paint.FILTER_BITMAP_FLAG));

			
			
		} catch (Exception e) {
			bitmapCreateAttempts++;
			e.printStackTrace();
			mBitmap = null;
			
			// Tries at most three times in total, sleeping one second between tries, by calling
			// itself on the same thread. After the third failure mBitmap stays null.
			if (bitmapCreateAttempts < 3) {
				try {
					Thread.sleep(1000);
					FileComplete(tag, obj, result);
				} catch (Exception e1) {}
			}
		}
	}

}
