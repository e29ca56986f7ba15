package index.chat.base;

import android.net.Uri;

/**
 * Makes a server URL fetchable: backslashes become slashes, and the characters a URL cannot
 * carry (spaces, CJK, ...) after the host are percent-encoded as UTF-8. The scheme, the host,
 * every "/" and escapes already present stay as they are.
 */
public class UrlUtil {

	// Kept as written after the host: RFC 3986 reserved characters and "%" of existing escapes.
	private static final String ALLOWED = "/:?#[]@!$&'()*+,;=%";

	private static UrlUtil mInstance = null;

	private UrlUtil() {

	}

	public static synchronized UrlUtil getInstance() {
		if (mInstance == null) {
			mInstance = new UrlUtil();
		}
		return mInstance;
	}

	/**
	 * @return the fixed and encoded URL; null stays null
	 */
	public String refactorAndEncode(String url) {
		if (url == null) {
			return null;
		}
		String fixed = url.trim().replace('\\', '/');
		int schemeEnd = fixed.indexOf("://");
		int pathStart = fixed.indexOf('/', schemeEnd < 0 ? 0 : schemeEnd + 3);
		if (pathStart < 0) {
			return fixed;
		}
		return fixed.substring(0, pathStart) + Uri.encode(fixed.substring(pathStart), ALLOWED);
	}
}
