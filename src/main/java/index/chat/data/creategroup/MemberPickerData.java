/*
 * Pairs a user with a selection flag that starts false.
 */
package index.chat.data.creategroup;

import index.chat.data.chat.User;

public class MemberPickerData {
	public boolean select = false;
	public User user;
}
