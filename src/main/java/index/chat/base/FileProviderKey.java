/*
 * Holds the authority string for the app's file provider.
 */
package index.chat.base;

public class FileProviderKey {

	public static final String KEY_FILE_PROVIDER = "index.chat.fileprovider";
	
}
