/*
 * Backs an expandable FAQ list in which each group row shows one question and its single child row
 * shows that question's answer. Text is chosen by the LanguageType given at construction: ZH picks
 * the tw fields, and IN or any other value picks the en fields. updateData must be called with a
 * list before the list view asks for counts or rows, because every accessor reads mDataList
 * directly. Group and child rows are recycled through view holders kept in each row's tag.
 */
package index.chat.activity.setting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import index.chat.R;
import index.chat.data.LanguageType;
import index.chat.data.faq.FAQListData;

import java.util.ArrayList;

public class FAQAdapter extends BaseExpandableListAdapter {
	
	private static final int ROW_CHILD = R.layout.row_faq_child;
	private static final int ID_CHILD_TEXT = R.id.id_row_faq_child_text;
	private static final int ROW_GROUP = R.layout.row_fag_group;
	private static final int ID_GROUP_TEXT = R.id.id_row_faq_group_text;
	
	private LayoutInflater mInflater = null;
	private ArrayList<FAQListData> mDataList = null;
	/**
	 * No method here changes it after construction, so showing a different language needs a new
	 * adapter.
	 */
	private LanguageType mLanguangeType = null;
	private Context mContext = null;
    
    public FAQAdapter(Context context, LanguageType languageType) {
    	super();
    	mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        mLanguangeType = languageType;
    }
    
    /**
     * Keeps the caller's list by reference and does not call notifyDataSetChanged itself. When the
     * list is already shown, the caller must notify after replacing the data.
     */
    public void updateData(ArrayList<FAQListData> dataList) {
    	mDataList = dataList;
    }
    
	@Override
	public int getGroupCount() {
		return mDataList.size();
	}

	@Override
	public String getGroup(int groupPosition) {
		// Any language other than ZH gets the English question, so the IN branch and the final
		// return yield the same field.
		if (mLanguangeType.equals(LanguageType.IN)) {
    		return mDataList.get(groupPosition).enQuestion;
    	} else if (mLanguangeType.equals(LanguageType.ZH)) {
    		return mDataList.get(groupPosition).twQuestion;
    	}
    	return mDataList.get(groupPosition).enQuestion;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public String getChild(int groupPosition, int childPosition) {
		if (mLanguangeType.equals(LanguageType.IN)) {
    		return mDataList.get(groupPosition).enAnswer;
    	} else if (mLanguangeType.equals(LanguageType.ZH)) {
    		return mDataList.get(groupPosition).twAnswer;
    	}
    	return mDataList.get(groupPosition).enAnswer;
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// With one child per group this is always 0, so child ids repeat across groups;
		// hasStableIds reports false.
		return childPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupViewHolder groupViewHolder;
		// A new group row is inflated only when there is none to recycle; a recycled row already
		// carries its holder in the tag.
		if (convertView == null) {
            convertView = mInflater.inflate(ROW_GROUP, null);  
            groupViewHolder = new GroupViewHolder(convertView);               
            convertView.setTag(groupViewHolder);
        } else {  
        	groupViewHolder = (GroupViewHolder) convertView.getTag();  
        }
		
		// Expanded rows show the down arrow and hide the divider above the answer row that
		// follows. Collapsed rows show the right arrow and the divider.
		if (isExpanded) {
			groupViewHolder.arrow.setImageResource(R.drawable.icon_group_expand);
			groupViewHolder.divider.setVisibility(View.INVISIBLE);
		} else {
			groupViewHolder.arrow.setImageResource(R.drawable.icon_group_expand_right);
			groupViewHolder.divider.setVisibility(View.VISIBLE);
		}
		
		groupViewHolder.updateData(getGroup(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder childViewHolder;
		if (convertView == null) {
            convertView = mInflater.inflate(ROW_CHILD, null);  
            childViewHolder = new ChildViewHolder(convertView);               
            convertView.setTag(childViewHolder);
        } else {  
        	childViewHolder = (ChildViewHolder) convertView.getTag();  
        }
		
		// getChild resolves the answer in the adapter's language.
		childViewHolder.updateData(getChild(groupPosition, childPosition));
		return convertView;
	}
	

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Answer rows do not respond to selection.
		return false;
	}

	private static class ChildViewHolder {
		
		private static final int ID_CHILD_TEXT = R.id.id_row_faq_child_text;
		
		public TextView childText = null;
		
		public ChildViewHolder(View view) {
			childText = (TextView) view.findViewById(ID_CHILD_TEXT);
		}
		
		public void updateData(String data) {
			childText.setText(data);
		}
	}

	/**
	 * Caches the three views of a group row so they are looked up once per inflation instead of on
	 * every bind.
	 */
	private static class GroupViewHolder {
		private static final int ID_ARROW = R.id.id_row_group_arrow;
		private static final int ID_GROUP_DIVIDER = R.id.id_row_faq_group_divider;
		private static final int ID_GROUP_TEXT = R.id.id_row_faq_group_text;
	
		public TextView groupText = null;
		public ImageView arrow = null;
		public View divider = null;
		
		public GroupViewHolder(View view) {
			groupText = (TextView) view.findViewById(ID_GROUP_TEXT);
			divider = view.findViewById(ID_GROUP_DIVIDER);
			arrow = (ImageView) view.findViewById(ID_ARROW);
		}
		
		public void updateData(String data) {
			groupText.setText(data);
		}
	}
}
