/*
 * A dialog shell with a title dock, a content dock and a close icon, all inflated from one base
 * layout. Callers place their own view in the content dock, then set or hide the title and show or
 * hide the close icon.
 */
package index.chat.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import index.chat.R;

public class EECDialog extends Dialog{

    ViewGroup mTitleDock = null;
    ViewGroup mContentDock = null;
    TextView mTitleView = null;
    ImageView mCloseImage = null;

    public EECDialog(Context context){
        super(context);
        // The window feature must be requested before setContentView, or the platform throws. It
        // removes the system title, so the layout's own title dock is the only title shown.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.setContentView(inflater.inflate(R.layout.layout_dialog_base, null));
        // Each later setter works through these handles, so they are fetched once, right after the
        // content view is set.
        mTitleDock = (ViewGroup) this.findViewById(R.id.title_dock);
        mContentDock = (ViewGroup) this.findViewById(R.id.content_dock);
        mTitleView = (TextView) this.findViewById(R.id.title);
        mCloseImage = (ImageView) this.findViewById(R.id.icon_close);
        initListener();
    }

    private void initListener() {
        mCloseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EECDialog.this.dismiss();
            }
        });
    }

    /**
     * A view can have only one parent, so it is first detached from any current parent. The
     * content dock is then emptied, so it holds at most the one given view and a second call
     * replaces the first.
     */
    public void setCustomView(View view){
        if(view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);

        if(this.mContentDock.getChildCount() != 0)
            this.mContentDock.removeAllViews();

        this.mContentDock.addView(view);
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE, View.INVISIBLE or View.GONE and
     * passes it straight through.
     */
    public void setCloseBtnVisible(int visible){
        this.mCloseImage.setVisibility(visible);
    }

    /**
     * Hiding uses GONE rather than INVISIBLE, so the title dock gives up its space and the content
     * moves up.
     */
    public void setTitleVisible(boolean isVisibile){
        if(isVisibile)
            mTitleDock.setVisibility(View.VISIBLE);
        else
            mTitleDock.setVisibility(View.GONE);
    }

    public void setTitle(String title){
        this.mTitleView.setText(title);
    }

}
