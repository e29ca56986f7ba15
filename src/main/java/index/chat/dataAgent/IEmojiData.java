/*
 * Contract for an emoji source organised in groups. It lists a group's emojis and returns a
 * drawable by group and name, taking an OnEmojiReady listener that receives a name and a drawable.
 */
package index.chat.dataAgent;

import android.graphics.drawable.Drawable;

import index.chat.data.chat.EmojiData;
import index.chat.data.chat.EmojiGroupData;

import java.util.List;

public interface IEmojiData {
    interface OnEmojiReady {
        void onEmojiReady(String name, Drawable drawable);
    }
    int getCurrentEmojiCount();

    List<EmojiData> getEmojiList(int position);
    Drawable getEmoji(int emojiGroupPosition, String emojiName, OnEmojiReady listener);
    EmojiGroupData getEmojiGroup(int position);
    List<EmojiGroupData> getEmojiGroupCoverList();
}
