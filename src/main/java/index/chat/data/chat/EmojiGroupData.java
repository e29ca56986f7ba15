/*
 * Pairs an emoji group id with the resource id of its cover image.
 */
package index.chat.data.chat;

public class EmojiGroupData {
	public int mGroupId;
	public int mCoverResId;
}
