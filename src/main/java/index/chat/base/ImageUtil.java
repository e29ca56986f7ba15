package index.chat.base;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Picture helpers: turning a photo upright from its EXIF orientation, scaling and recompressing it
 * as JPEG into a new file, sniffing an image file's MIME type, centre crop, sampled decode and
 * rounded corners.
 */
public class ImageUtil {

	private static final String TAG = "ImageUtil";
	private static final float ROUND_CORNER_DP = 8.0f;
	private static final String MIME_UNKNOWN = "application/octet-stream";

	private static ImageUtil mInstance = null;

	private ImageUtil() {

	}

	/**
	 * Created lazily under the class lock. It has no instance state, so every caller shares one
	 * instance.
	 */
	public static synchronized ImageUtil getInstace() {
		if (mInstance == null) {
			mInstance = new ImageUtil();
		}
		return mInstance;
	}

	/**
	 * Turns the picture at path upright, scales it down to fit maxWidth x maxHeight (a value of 0
	 * or less leaves that side free), and writes it as a JPEG at quality into a new file in the
	 * temp picture folder. The source file is left as it is.
	 * A file that is no picture (its bounds cannot be decoded) is given back as it is, so that callers
	 * can tell it by its type and send it as a file.
	 * @param isRecycle recycle the decoded bitmaps once the file is written
	 * @return the new file's path, the given path for a file that is no picture, or null when the
	 *         path names no file or the picture could not be read or written
	 */
	public String rotatImage2(String path, int maxWidth, int maxHeight, int quality, boolean isRecycle) {
		// A missing path, or one that names a directory, returns null before any decoding.
		if (path == null || !new File(path).isFile()) {
			return null;
		}

		// The turn comes from EXIF, because decodeFile ignores that tag and gives the pixels as
		// they are stored.
		int degree = readPictureDegree(path);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return path;
		}

		// Limits are given for the upright picture; a quarter turn swaps the stored sides.
		boolean isQuarterTurn = (degree == 90 || degree == 270);
		int uprightWidth = isQuarterTurn ? options.outHeight : options.outWidth;
		int uprightHeight = isQuarterTurn ? options.outWidth : options.outHeight;

		options.inJustDecodeBounds = false;
		// Example: a picture stored as 4000x3000 with a 90 degree turn is 3000x4000 upright.
		// Limits of 1000x1000 give a sample size of 2, because 3000/4 = 750 is below 1000. It
		// decodes to 2000x1500, which is 1500x2000 upright, and the scale is min(1000/1500,
		// 1000/2000) = 0.5, giving 750x1000.
		options.inSampleSize = calculateInSampleSize(uprightWidth, uprightHeight, maxWidth, maxHeight);

		Bitmap source = null;
		try {
			source = BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "decode out of memory: " + path);
		}
		if (source == null) {
			return null;
		}

		// The decoded size is read from the bitmap, not computed from outWidth/inSampleSize,
		// because the decoder may round the sides.
		int sourceUprightWidth = isQuarterTurn ? source.getHeight() : source.getWidth();
		int sourceUprightHeight = isQuarterTurn ? source.getWidth() : source.getHeight();
		float scale = 1.0f;
		if (maxWidth > 0 && sourceUprightWidth > maxWidth) {
			scale = Math.min(scale, (float) maxWidth / sourceUprightWidth);
		}
		if (maxHeight > 0 && sourceUprightHeight > maxHeight) {
			scale = Math.min(scale, (float) maxHeight / sourceUprightHeight);
		}

		Bitmap result = source;
		// An upright picture that needs no scaling skips the matrix but is still written as a new
		// JPEG, so a readable picture never returns its own path.
		if (degree != 0 || scale < 1.0f) {
			Matrix matrix = new Matrix();
			if (scale < 1.0f) {
				// The scale is uniform, so applying it before the turn gives the same output size
				// as after.
				matrix.postScale(scale, scale);
			}
			if (degree != 0) {
				matrix.postRotate(degree);
			}
			try {
				result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "rotate out of memory: " + path);
				result = null;
			}
			if (result == null) {
				// On failure the source is recycled whatever isRecycle says, because nothing is
				// returned that could still use it.
				source.recycle();
				return null;
			}
		}

		String outPath = saveJpeg(result, quality);

		if (isRecycle) {
			// result is the source itself when no turn or scale was applied; the check keeps it
			// from being recycled twice.
			if (result != source) {
				result.recycle();
			}
			source.recycle();
		}
		return outPath;
	}

	/**
	 * As rotatImage2, without scaling.
	 */
	public String rotatImage(String path, int quality, boolean isRecycle) {
		return rotatImage2(path, 0, 0, quality, isRecycle);
	}

	/**
	 * The MIME type read from the file's first bytes ("image/jpeg", "image/png", "image/gif", ...),
	 * else from its name's extension. Never null: "application/octet-stream" when unknown.
	 */
	public String getImageFileType(File file) {
		if (file == null) {
			return MIME_UNKNOWN;
		}
		// 12 bytes covers the longest signature checked: WEBP sits at bytes 8 to 11.
		byte[] head = new byte[12];
		int length = 0;
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			int read;
			// read may return fewer bytes than asked, so it loops until 12 bytes or end of file. A
			// shorter file leaves length smaller, and each check below requires its own minimum
			// length.
			while (length < head.length && (read = in.read(head, length, head.length - length)) > 0) {
				length += read;
			}
		} catch (IOException e) {
			// On a read error no bytes count, and the type falls back to the name's extension.
			length = 0;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}

		// Java bytes are signed, so they are masked with 0xFF before comparing with values above
		// 0x7F.
		if (length >= 3 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8 && (head[2] & 0xFF) == 0xFF) {
			return "image/jpeg";
		}
		if (length >= 8 && (head[0] & 0xFF) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
			return "image/png";
		}
		if (length >= 4 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8') {
			return "image/gif";
		}
		if (length >= 2 && head[0] == 'B' && head[1] == 'M') {
			return "image/bmp";
		}
		if (length >= 12 && head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F'
				&& head[8] == 'W' && head[9] == 'E' && head[10] == 'B' && head[11] == 'P') {
			return "image/webp";
		}

		// Locale.US keeps the lowercasing the same on every device. Under some locales "I" would
		// not become "i" and ".JPG" would not match.
		String name = file.getName().toLowerCase(Locale.US);
		if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (name.endsWith(".png")) {
			return "image/png";
		} else if (name.endsWith(".gif")) {
			return "image/gif";
		} else if (name.endsWith(".bmp")) {
			return "image/bmp";
		} else if (name.endsWith(".webp")) {
			return "image/webp";
		}
		return MIME_UNKNOWN;
	}

	/**
	 * The largest centred square of bitmap; null stays null.
	 */
	public Bitmap cropImage(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width == height) {
			// A square input comes back as the same bitmap, not a copy, so recycling the input
			// also recycles the result.
			return bitmap;
		}
		int size = Math.min(width, height);
		// Example: 400x300 gives a 300 square at x 50, y 0.
		int x = (width - size) / 2;
		int y = (height - size) / 2;
		return Bitmap.createBitmap(bitmap, x, y, size, size);
	}

	/**
	 * Decodes the file at the largest power-of-two sampling that still leaves it at least
	 * reqWidth x reqHeight; null when it cannot be decoded.
	 */
	public Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		// Here the sizes are minimums for the decoded picture. A value of 0 or less leaves that
		// side free, and both at 0 or less decode at full size.
		options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * A copy of bitmap with rounded corners (transparent outside them); null stays null.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		// Example: 8 dp at density 2.0 gives a 16 px radius. The density comes from the system
		// display metrics, not from an activity.
		final float roundPx = ROUND_CORNER_DP * Resources.getSystem().getDisplayMetrics().density;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.BLACK);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps the bitmap's pixels only where the black rounded rectangle was drawn, which
		// leaves the corners transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	private int readPictureDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			// Mirrored and transposed orientations fall to the default and are treated as upright.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (Throwable e) {
			// No EXIF (PNG, GIF) or unreadable: taken as upright.
			return 0;
		}
	}

	/**
	 * Example: 4000x3000 with limits 1000 and 0 gives 2, then 4 (4000/4 = 1000 is still at the
	 * limit), and stops before 8 (500 is below it), returning 4.
	 */
	private int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (reqWidth <= 0 && reqHeight <= 0) {
			return inSampleSize;
		}
		// Halves while both sides stay at or above their limits, so the final scaling only shrinks.
		while ((reqWidth <= 0 || width / (inSampleSize * 2) >= reqWidth)
				&& (reqHeight <= 0 || height / (inSampleSize * 2) >= reqHeight)) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	private String saveJpeg(Bitmap bitmap, int quality) {
		OutputStream out = null;
		try {
			File dir = new File(ResourceCenter.getInstance().getTempPictureSavePath());
			if (!dir.isDirectory() && !dir.mkdirs()) {
				return null;
			}
			// createTempFile picks a unique name, so outputs never overwrite each other. Nothing
			// here deletes them afterwards.
			File outFile = File.createTempFile("IMG_", ".jpg", dir);
			out = new FileOutputStream(outFile);
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
				// The stream is closed before the delete and set to null so finally does not close
				// it again.
				out.close();
				out = null;
				outFile.delete();
				return null;
			}
			out.flush();
			return outFile.getAbsolutePath();
		} catch (IOException e) {
			Log.e(TAG, "save jpeg failed", e);
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}
}
