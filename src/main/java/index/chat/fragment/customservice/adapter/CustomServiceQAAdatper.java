/*
 * Backs the question list with rows showing a title picked by app language, the question's update
 * date, a dot for unread questions, and either a waiting hint or a reply count and date. Pages are
 * appended with updateData and removed only by cleanData, so callers clear before loading a fresh
 * first page. Row views are recycled through a ViewHolder held in each view's tag.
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
import index.chat.data.customservice.QAReadStatus;
import index.chat.data.customservice.QuestionInfo;
import index.chat.data.customservice.QuestionStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 *   客服适配器
 */
public class CustomServiceQAAdatper extends BaseAdapter{
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private ArrayList<QuestionInfo> mDataList = null;

	public CustomServiceQAAdatper(Context context){
		this.mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDataList = new ArrayList<QuestionInfo>();
	}
	/**
	 * 添加数据
	 * @param data  QuestionInfo 类型
	 */
	public void updateData(ArrayList<QuestionInfo> data){
		for(int i=0;i<data.size();i++){
			mDataList.add(data.get(i));
		}
	}
	/**
	 * 清空数据
	 */
	public void cleanData(){
		mDataList.clear();		
	}
	@Override
	public int getCount(){
		if( mDataList != null ){
			return mDataList.size();
		}
		return 0;
	}

	@Override
	public QuestionInfo getItem(int position){
		if( mDataList != null ){
			return mDataList.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position){
		return position;
	}

	/**
	 *  生成每一行的视图
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		ViewHolder holder = null;
		// Inflating only when no recycled view is given keeps the findViewById lookups to once per
		// row view.
		if( convertView == null ){
			convertView = mInflater.inflate(R.layout.row_custom_service_qa_list, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		QuestionInfo question = this.getItem(position);
		if( question != null ){
			holder.updateView(question);
		}
		return convertView;
	}
	
	/**
	 * item的子控件（问题名称、日期、回复数量、回复时间、红点）
	 */
	private class ViewHolder{
		TextView questionTitle = null;   // 问题名称 
		TextView questionDate = null;   // 提问日期
		TextView replyCount = null;    // 回复数量
		TextView replyDate = null;    // 回复日期
		TextView replyDot = null;    // 回复红点
		TextView waitForReplyHint = null;// 等待回复
		public ViewHolder(View view){
			questionTitle = (TextView)view.findViewById(R.id.id_row_custom_service_qa_list_question_title);
			questionDate = (TextView)view.findViewById(R.id.id_row_custom_service_qa_list_question_date);
			replyCount = (TextView)view.findViewById(R.id.id_row_custom_service_qa_list_reply_count);
			replyDate = (TextView)view.findViewById(R.id.id_row_custom_service_qa_list_reply_date);
			replyDot = (TextView)view.findViewById(R.id.id_row_custom_service_qa_list_a_dot);
			waitForReplyHint = (TextView)view.findViewById(R.id.id_row_custom_service_qa_list_no_reply_hint);
		}

		public void updateView(QuestionInfo question){
			// The pattern uses HH, the 24-hour clock, so 14:05 shows as 14:05.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// Each row builds its own formatter; a null date skips setText.
			if( question.questionUpdateDate != null ) {
				questionDate.setText(formatter.format(question.questionUpdateDate));		
			}
			//根据不同语言改变
			LanguageType type = ResourceCenter.getInstance().getAppCurrentLanguage();
			// IN picks enTitle and ZH picks twTitle; other languages leave the title untouched.
			if( type.equals(LanguageType.IN) ){
				questionTitle.setText(question.enTitle);
			}else if( type.equals(LanguageType.ZH) ){
				questionTitle.setText(question.twTitle);
			}
			
			// The dot is hidden with INVISIBLE so it keeps its space, while the reply views below
			// use GONE and collapse for an unreplied question.
			if( question.isRead.equals(QAReadStatus.Read)){  // 是否已读状态
				replyDot.setVisibility(View.INVISIBLE);
			}else{
				replyDot.setVisibility(View.VISIBLE);
			}
			
			if( question.status.equals(QuestionStatus.UnReply)){ // 未回复时显示等待回复提示
				waitForReplyHint.setVisibility(View.VISIBLE);
				replyCount.setVisibility(View.GONE);
				replyDate.setVisibility(View.GONE);
			}else{
				waitForReplyHint.setVisibility(View.GONE);
				replyCount.setVisibility(View.VISIBLE);
				replyDate.setVisibility(View.VISIBLE);
				if( question.replyUpdateDate!=null){
					replyDate.setText(formatter.format(question.replyUpdateDate));
				}
				// The label is the replied string resource followed by the total in parentheses,
				// so a replyTotal of 3 ends in "(3)".
				replyCount.setText(mContext.getResources().getString(R.string.custom_service_replied)+"("+question.replyTotal+")");	
			}
		}
	}
}
