/*
 * Thin ArrayAdapter over FriendSearchField items that hands the context, row layout resource and
 * backing list straight to the platform adapter.
 */
package index.chat.fragment.friend;

import android.content.Context;
import android.widget.ArrayAdapter;

import index.chat.data.friend.FriendSearchField;

import java.util.List;

public class FriendSearchAdapter extends ArrayAdapter<FriendSearchField>{

	public FriendSearchAdapter(Context context, int resource,
			List<FriendSearchField> objects) {
		super(context, resource, objects);
	}
}
