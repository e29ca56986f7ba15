/*
 * Holds a friend search field and key as a serializable pair, and toString prints both for
 * logging.
 */
package index.chat.activity.searchfriend;

import index.chat.data.friend.FriendSearchField;

import java.io.Serializable;

public class SearchFriendRequest implements Serializable {

    public FriendSearchField mSearchField;
    public String mKey;

    @Override
    public String toString() {
        return new String("FriendSearchField = " + mSearchField +
                ", key = " + mKey);
    }
}
