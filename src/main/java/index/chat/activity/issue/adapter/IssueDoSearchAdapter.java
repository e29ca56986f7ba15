/*
 * Shows IssueCategoryItem objects through ArrayAdapter, which writes each item's toString, the
 * title, into the given TextView layout.
 */
package index.chat.activity.issue.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class IssueDoSearchAdapter extends ArrayAdapter<IssueCategoryItem> {

    public IssueDoSearchAdapter(Context context, int textViewResourceId, List<IssueCategoryItem> list) {
        super(context, textViewResourceId, list);
    }
}
