/*
 * Shows a list of InvitationSearchField items in a list widget through ArrayAdapter's default row
 * binding with the given layout resource.
 */
package index.chat.activity.chat.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import index.chat.data.invitation.InvitationSearchField;

import java.util.List;

public class InvitationSearchAdapter extends ArrayAdapter<InvitationSearchField>
{
	public InvitationSearchAdapter(Context context, 
								   int resource,
								   List<InvitationSearchField> users)
	{
		super(context,resource,users);
	}
}
