/*
 * Backs a list of FAQ rows, each showing a question and its answer. A button on each row toggles
 * the answer's visibility and switches the row background between the normal and pressed shapes.
 * Rows are recycled through a ViewHolder kept in the view's tag.
 */
package index.chat.activity.remit.faq;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import index.chat.R;
import index.chat.data.LanguageType;
import index.chat.data.faq.FAQListData;

import java.util.ArrayList;
import java.util.List;

public class RemitFQAAdapter extends BaseAdapter {

    protected List<FAQListData> mDataList;

    protected LayoutInflater mInflater;
    private LanguageType mLanguangeType = null;

    public RemitFQAAdapter(Context context, LanguageType type){
        mInflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        mLanguangeType = type;
    }

    /**
     * Replaces the list reference without notifying; callers must call notifyDataSetChanged for
     * the rows to refresh.
     */
    public void updateData(ArrayList<FAQListData> data){
        mDataList = data;
    }

    @Override
    public int getCount() {
        // A list that was never set counts as empty.
        if (mDataList == null){
            return 0;
        }else {
            return mDataList.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder = null;
        // A new row gets a ViewHolder stored in its tag, and recycled rows reuse it, so view
        // lookups and the button listener are set up once per view.
        if (convertView == null) {
            v = mInflater.inflate(R.layout.row_remit_faq, null);
            holder = new ViewHolder(v);
            v.setTag(holder);
        }else{
            holder = (ViewHolder)v.getTag();
        }
        FAQListData itemData = mDataList.get(position);
        if(itemData != null){
            holder.updateView(itemData);
        }
        return v;
    }

    private class  ViewHolder implements View.OnClickListener{
        protected TextView mQTextView;
        protected View mAViewDock;
        protected TextView mATextView;
        protected Button mShowHideBtn;
        protected View mBgDock;

        public ViewHolder(View convertView){
            this.mBgDock = convertView.findViewById(R.id.id_bg_dock);
            this.mAViewDock = convertView.findViewById(R.id.id_answer_dock);
            this.mShowHideBtn = (Button)convertView.findViewById(R.id.id_show_hide_btn);
            this.mQTextView = (TextView)convertView.findViewById(R.id.id_question_text_view);
            this.mATextView = (TextView)convertView.findViewById(R.id.id_answer_text_view);

            this.mShowHideBtn.setOnClickListener(this);
        }

        public void updateView(FAQListData itemData){
            this.mQTextView.setText(itemData.question);
            this.mATextView.setText(itemData.answer);
        }

        @Override
        public void onClick(View v) {
            // The expanded state lives in the row view, not in FAQListData, so a recycled row
            // keeps its visibility and background when it is rebound to another item.
            if(this.mAViewDock.getVisibility() == View.GONE){
                this.mAViewDock.setVisibility(View.VISIBLE);
                this.mBgDock.setBackgroundResource(R.drawable.shape_remit_row_faq_press);
            }else {
                this.mAViewDock.setVisibility(View.GONE);
                this.mBgDock.setBackgroundResource(R.drawable.shape_remit_row_faq);
            }
        }
    }

}
