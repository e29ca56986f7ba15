/*
 * Supplies a grid of fifteen fixed emoji code points, each shown in a square TextView cell.
 * getView sizes each new cell to an equal share of the parent width and hands that width to a
 * ViewHolder. On every bind the holder sets the text from ResourceCenter and then calls
 * correctWidth, which shrinks the font until the glyph fits inside the cell.
 */
package index.chat.activity.issue.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import index.chat.R;
import index.chat.base.ResourceCenter;

import java.util.ArrayList;

public class EmojiGridAdapter extends BaseAdapter {

    /**
     * Caches the cell's TextView and the cell width fixed when the row was inflated, so rebinding
     * a recycled row skips findViewById and reuses the same size limit.
     */
    private class ViewHolder {

        TextView textView;
        int width;

        public ViewHolder(View rootView, int width) {
            this.width = width;
            textView = (TextView)rootView.findViewById(R.id.textview);
            // setTextSize(float) takes scaled pixels, so a 90 px cell starts at 30 sp;
            // correctWidth later reads the size back in pixels and lowers it as needed.
            textView.setTextSize(width / 3);
        }

        public void update(int codePoint) {
            textView.setText(ResourceCenter
                    .getInstance().getEmijoByUnicode(codePoint));
            // Must follow setText, because correctWidth measures the text currently in the view.
            correctWidth(textView, width);
        }
    }

    Context mContext;
    ArrayList<Integer> emojiDataList;
    int mRowCount;

    /**
     * rowCount divides the parent width into the cell size in getView, so it must be above zero.
     */
    public EmojiGridAdapter(Context context, int rowCount) {

        mContext = context;
        mRowCount = rowCount;

        emojiDataList = new ArrayList<>();
        emojiDataList.add(0x1f601);
        emojiDataList.add(0x1f602);
        emojiDataList.add(0x1f603);
        emojiDataList.add(0x1f604);
        emojiDataList.add(0x1f605);
        emojiDataList.add(0x1f606);
        emojiDataList.add(0x1f609);
        emojiDataList.add(0x1f60a);
        emojiDataList.add(0x1f60b);
        emojiDataList.add(0x1f60c);
        emojiDataList.add(0x1f60d);
        emojiDataList.add(0x1f60f);
        emojiDataList.add(0x1f612);
        emojiDataList.add(0x1f613);
        emojiDataList.add(0x1f614);
    }

    public int getCount() {
        return emojiDataList.size();
    }

    public Object getItem(int position) {
        return emojiDataList.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View rootView, ViewGroup parent) {
        View row = rootView;
        // Computed on every call but used only when a new row is inflated; a recycled row keeps
        // the size and holder width it got at inflation.
        int width = parent.getWidth() / mRowCount;
        ViewHolder holder;

        if ( row == null) {
            Activity activity = (Activity) mContext;
            row = activity.getLayoutInflater().inflate(R.layout.row_emoji, null);
            AbsListView.LayoutParams param = new AbsListView.LayoutParams(width, width);
            row.setLayoutParams(param);
            holder = new ViewHolder(row, width);
            row.setTag(holder);
        } else {
            holder = (ViewHolder)row.getTag();
        }

        holder.update(emojiDataList.get(position));
        return row;
    }

    // Shrinks the text size until the rendered text fits inside maxSize
    private void correctWidth(TextView vi,int maxSize)
    {
        Paint myPaint=new Paint();
        Rect bounds=new Rect();

        myPaint.setTypeface(vi.getTypeface());

        float textSize = vi.getTextSize();
        myPaint.setTextSize(textSize);
        String text = vi.getText().toString();
        myPaint.getTextBounds(text, 0, text.length(),bounds);

        if (maxSize > 0)
        {
            // Lowers the size by 2 px and measures again until both sides are strictly below
            // maxSize; for example, a 40 px size measuring 92 px tall in a 90 px cell drops to 38
            // px and is checked again. A maxSize of zero or less skips shrinking.
            while(bounds.width()>=maxSize || bounds.height() >= maxSize)
            {
                textSize -= 2;
                myPaint.setTextSize(textSize);
                myPaint.getTextBounds(text, 0, text.length(),bounds);
            }
        }
        vi.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
}
