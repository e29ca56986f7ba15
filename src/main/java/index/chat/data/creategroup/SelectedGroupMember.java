/*
 * Serializable holder for a list of picked users; the list starts null, not empty.
 */
package index.chat.data.creategroup;

import index.chat.data.chat.User;

import java.io.Serializable;
import java.util.List;

public class SelectedGroupMember implements Serializable {
	public List<User> users;

	public SelectedGroupMember() {
		users = null;
	}
}
