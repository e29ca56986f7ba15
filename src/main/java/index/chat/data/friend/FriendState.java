/*
 * Three possible friendship states, with no data attached.
 */
package index.chat.data.friend;

public enum FriendState {
	FRIEND, UNFRIEND, BLOCKADE;
}
