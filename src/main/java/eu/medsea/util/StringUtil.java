/*
 * Static string helpers: lowercase hex encoding of byte arrays, a substring test, and rendering a
 * String array as a bracketed list.
 */
package eu.medsea.util;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Vector;

public class StringUtil {
	
	static final byte[] HEX_CHAR_TABLE = {
	    (byte)'0', (byte)'1', (byte)'2', (byte)'3',
	    (byte)'4', (byte)'5', (byte)'6', (byte)'7',
	    (byte)'8', (byte)'9', (byte)'a', (byte)'b',
	    (byte)'c', (byte)'d', (byte)'e', (byte)'f'    
	  };

	public static String getHexString(byte[] raw)
	                  throws UnsupportedEncodingException {
		if (raw==null) {
			return "";
		}
	    byte[] hex = new byte[2 * raw.length];
	    int index = 0;

	    for (int i=0; i<raw.length; i++) {
	      byte v = raw[i];
	      // Masking widens the signed byte to 0..255, so -1 becomes 255, whose nibbles 15 and 15
	      // give "ff".
	      int vTmp = v & 0xFF;

	      hex[index++] = HEX_CHAR_TABLE[vTmp >>> 4];
	      hex[index++] = HEX_CHAR_TABLE[vTmp & 0xF];
	    }

	    return new String(hex, "ASCII");
	  }
	
	public static boolean contains(String str1, String str2) {
		return (str1.indexOf(str2)!=-1) ? true : false;
	}
	
	public static String toStringArrayToString(String[] tos) {
		Collection container = new Vector();
		for (int i=0; i<tos.length; i++) {
			container.add(tos[i]);
		}
		
		// Vector.toString lists elements in order, as "[a, b]"; an empty array gives "[]".
		return container.toString();
	}
}
