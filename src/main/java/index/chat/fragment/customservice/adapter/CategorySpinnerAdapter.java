/*
 * Feeds a list of question categories to a spinner, showing each category's name according to the
 * app's current language. updateData swaps in the caller's list, and getView inflates a row only
 * when no recycled view is given, reusing it through a ViewHolder kept in the view's tag.
 */
package index.chat.fragment.customservice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import index.chat.R;
import index.chat.base.ResourceCenter;
import index.chat.data.LanguageType;
import index.chat.data.customservice.QuestionCategory;

import java.util.ArrayList;

public class CategorySpinnerAdapter extends BaseAdapter{
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private ArrayList<QuestionCategory> mDataList = null;

	public CategorySpinnerAdapter(Context context){
		this.mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * The list is held as given, not copied; it starts null, so updateData must run before
	 * getCount or getItem is called.
	 */
	public void updateData(ArrayList<QuestionCategory> categories){
		this.mDataList = categories;
	}

	@Override
	public int getCount(){
		return mDataList.size();
	}

	@Override
	public QuestionCategory getItem(int position){
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position){
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		ViewHolder holder = null;
		
		if( convertView == null ){
			convertView = mInflater.inflate(R.layout.layout_spinner_item_white, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		QuestionCategory category = getItem(position);
		// IN picks enName and ZH picks twName; for any other language setText is not called.
		LanguageType type = ResourceCenter.getInstance().getAppCurrentLanguage();
		if( type.equals(LanguageType.IN) ){
			holder.updateView(category.enName);
		}else if( type.equals(LanguageType.ZH) ){
			holder.updateView(category.twName);
		}
		return convertView;
	}

	private class ViewHolder{
		TextView name = null;
		public ViewHolder(View rootView){
			name = (TextView)rootView.findViewById(R.id.id_widget_spinner_item_text);
		}

		public void updateView(String categoryName){
			name.setText(categoryName.toString());
		}
	}
}
