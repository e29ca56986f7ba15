package index.chat.base;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a Uri picked through ACTION_GET_CONTENT or ACTION_PICK into a readable file path.
 */
public class IntentPathUtil {

	private static final String TAG = "IntentPathUtil";

	/**
	 * A file Uri gives its own path; a content Uri gives the MediaStore file when it can be read,
	 * else a copy of its stream, under the name the picker gives, in the temp picture folder.
	 * @return the path, or null when the Uri cannot be read
	 */
	public static String getPath(Context context, Uri uri) {
		// A null context or Uri gives null rather than an exception.
		if (context == null || uri == null) {
			return null;
		}
		String scheme = uri.getScheme();

		// A Uri without a scheme is taken as a bare path, like a file Uri. The path is returned
		// only if this process can read it.
		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
			String path = uri.getPath();
			if (path != null && new File(path).canRead()) {
				return path;
			}
			return null;
		}

		if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			String dataPath = queryDataColumn(context, uri);
			// A DATA path can be present yet unreadable to this app. In that case the stream is
			// copied instead.
			if (dataPath != null && new File(dataPath).canRead()) {
				return dataPath;
			}
			return copyToTempFile(context, uri);
		}
		return null;
	}

	/**
	 * Gives the DATA column of the first row. Gives null when there is no row, no such column, or
	 * the query throws.
	 */
	private static String queryDataColumn(Context context, Uri uri) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (index >= 0) {
					return cursor.getString(index);
				}
			}
		} catch (Exception e) {
			// Providers other than MediaStore need not know the column.
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Gives the display name of the first row, or null in the same cases as queryDataColumn.
	 */
	private static String queryDisplayName(Context context, Uri uri) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if (index >= 0) {
					return cursor.getString(index);
				}
			}
		} catch (Exception e) {
			// Without a name the copy takes the Uri's last segment.
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	private static String copyToTempFile(Context context, Uri uri) {
		// The copy keeps the name the picker gives, in a folder of its own.
		String name = queryDisplayName(context, uri);
		// getName keeps only what follows the last "/", so "a/b.jpg" becomes "b.jpg" and the copy
		// stays inside its folder.
		name = name != null ? new File(name).getName() : uri.getLastPathSegment();
		if (name == null || name.isEmpty()) {
			name = "PICK";
		}

		InputStream in = null;
		OutputStream out = null;
		File outFile = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			File dir = new File(ResourceCenter.getInstance().getTempPictureSavePath());
			if (!dir.isDirectory() && !dir.mkdirs()) {
				return null;
			}
			// createTempFile reserves a unique name, and a directory of that name then replaces
			// the file. Each pick gets its own folder, so two picks with the same name do not
			// overwrite each other.
			File folder = File.createTempFile("PICK_", "", dir);
			if (!folder.delete() || !folder.mkdir()) {
				return null;
			}
			outFile = new File(folder, name);
			out = new FileOutputStream(outFile);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
			return outFile.getAbsolutePath();
		} catch (Exception e) {
			Log.e(TAG, "copy failed: " + uri, e);
			// Only the partly written file is removed; its folder stays.
			if (outFile != null) {
				outFile.delete();
			}
			return null;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}
}
