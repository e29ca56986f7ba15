/*
 * Holds one emoji's drawable, lookup key and owning group id.
 */
package index.chat.data.chat;

import android.graphics.drawable.Drawable;

public class EmojiData {
	public Drawable drawable;
	public String key;
	public int groupId;
}
