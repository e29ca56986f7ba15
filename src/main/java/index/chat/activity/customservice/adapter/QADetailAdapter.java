/*
 * Supplies rows for a list of question-and-answer entries, each showing a date, a time, a title, a
 * question or answer icon and the message text. A caller passes the entries and a title to
 * updateData. getCount and getItem read that list, and getView fills each row through a ViewHolder
 * kept as the row's tag. The title is held once for the whole adapter, so every row shows the same
 * title.
 */
package index.chat.activity.customservice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import index.chat.R;
import index.chat.data.customservice.QAInfo;
import index.chat.data.customservice.QAType;

import java.util.ArrayList;

public class QADetailAdapter extends BaseAdapter
{
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private ArrayList<QAInfo> mDataList = null;
	private String mQaTitle = null;
	
	public QADetailAdapter(Context context)
	{
		mContext = context;
		mInflater = (LayoutInflater)mContext.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * The list is kept by reference, not copied. A null or empty qaType falls back to "---" as the
	 * shared row title.
	 */
	public void updateData(ArrayList<QAInfo> dataList, String qaType)
	{
		mDataList = dataList;
		if(qaType == null || qaType.isEmpty())
			mQaTitle = "---";
		else
			mQaTitle = qaType;
	}
	
	@Override
	public int getCount()
	{
		// Before updateData is first called the list is null, so the adapter reports 0 rows and
		// getView is not asked for any.
		if(mDataList == null)
			return 0;
		return mDataList.size();
	}

	@Override
	public QAInfo getItem(int position)
	{
		if(mDataList == null)
			return null;
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View cv, ViewGroup parent)
	{
		ViewHolder holder = null;
		QAInfo info = null;
		// A null cv means there is no recycled row, so a new one is inflated and its holder is
		// stored as the tag. Reused rows then skip the findViewById lookups.
		if(cv == null)
		{
			cv = mInflater.inflate(R.layout.row_custom_service_qa_detail, null);
			holder = new ViewHolder(cv);
			cv.setTag(holder);
		}
		else
			holder = (ViewHolder)cv.getTag();
		
		info = getItem(position);
		if(info != null)
			holder.updateView(info);
		return cv;
	}
	
	private class ViewHolder
	{
		private TextView date = null;
		private TextView time = null;
		private TextView title = null;
		private ImageView typeIcon = null;
		private TextView content = null;
		
		public ViewHolder(View cv)
		{
			date = (TextView)cv.
					findViewById(R.id.id_row_custom_service_qa_detail_qa_date);
			time = (TextView)cv.
					findViewById(R.id.id_row_custom_service_qa_detail_qa_time);
			title = (TextView)cv.
					findViewById(R.id.id_row_custom_service_qa_detail_qa_title);
			typeIcon = (ImageView)cv.
					findViewById(R.id.id_row_custom_service_qa_detail_qa_icon);
			content = (TextView)cv.
					findViewById(R.id.id_row_custom_service_qa_detail_qa_content);
		}
		
		public void updateView(QAInfo info)
		{
			date.setText(info.createDate);
			time.setText(info.createTime);
			title.setText(mQaTitle);
			// Every type other than Question gets the answer icon.
			if (info.type.equals(QAType.Question)) 
			{
				typeIcon.setImageResource(R.drawable.icon_custom_service_q);
			}
			else
			{
				typeIcon.setImageResource(R.drawable.icon_custom_service_a);
			}
			content.setText(info.msg);
		}
	}
}
