package index.chat.base;

import java.io.UnsupportedEncodingException;

/**
 * Makes a server URL fetchable: backslashes become slashes, doubled slashes in the path are
 * dropped, and the characters a URL cannot carry (spaces, CJK, ...) are percent-encoded as UTF-8.
 * The scheme, the host and every "/" stay as they are, and escapes already present are kept.
 */
public class UrlUtil {

	private static final String HEX = "0123456789ABCDEF";
	// Characters kept as written after the host: RFC 3986 unreserved, sub-delims, ":", "@", "/",
	// and "?", "#" for the query and fragment.
	private static final String ALLOWED = "-._~!$&'()*+,;=:@/?#";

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

		// Splits "scheme://host[:port]" from the rest, which starts at the next "/".
		String head = "";
		String rest = fixed;
		int schemeEnd = fixed.indexOf("://");
		if (schemeEnd > 0) {
			int pathStart = fixed.indexOf('/', schemeEnd + 3);
			if (pathStart < 0) {
				return fixed;
			}
			head = fixed.substring(0, pathStart);
			rest = fixed.substring(pathStart);
		}

		// Only the path part loses its doubled slashes; a query may carry them on purpose.
		int queryStart = indexOfAny(rest, "?#");
		String path = queryStart < 0 ? rest : rest.substring(0, queryStart);
		String tail = queryStart < 0 ? "" : rest.substring(queryStart);
		while (path.contains("//")) {
			path = path.replace("//", "/");
		}

		return head + encode(path + tail);
	}

	private int indexOfAny(String s, String chars) {
		for (int i = 0; i < s.length(); i++) {
			if (chars.indexOf(s.charAt(i)) >= 0) {
				return i;
			}
		}
		return -1;
	}

	private String encode(String s) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
				// An escape already present is kept, so an encoded URL is not encoded twice.
				sb.append(s, i, i + 3);
				i += 3;
				continue;
			}
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || ALLOWED.indexOf(c) >= 0) {
				sb.append(c);
				i++;
				continue;
			}
			// One code point (a surrogate pair counts as one) encoded as its UTF-8 bytes.
			int cp = s.codePointAt(i);
			int len = Character.charCount(cp);
			try {
				byte[] bytes = s.substring(i, i + len).getBytes("UTF-8");
				for (byte b : bytes) {
					sb.append('%');
					sb.append(HEX.charAt((b >> 4) & 0x0F));
					sb.append(HEX.charAt(b & 0x0F));
				}
			} catch (UnsupportedEncodingException e) {
				sb.append(c);
			}
			i += len;
		}
		return sb.toString();
	}

	private boolean isHex(char c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}
}
