/*
 * Shows a full-screen remit profile page with two tabs, base data and chat remit data, each
 * hosting its own fragment class inside a FragmentTabHost. getContentView inflates the page and
 * keeps it in mRootView. initView runs right after super.onCreate and looks up the tab host inside
 * that stored view, so getContentView must already have run by then.
 */
package index.chat.activity.remit.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import index.chat.R;
import index.chat.base.EECFullScreenActivity;

public class RemitProfileActivity extends EECFullScreenActivity
        implements TabHost.OnTabChangeListener {
    /**
     * Set only in getContentView and null until then; initView dereferences it without a check.
     */
    private View mRootView=null;

    private static final int LAYOUT_CUSTOM_SERVICE = R.layout.layout_remit_profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        FragmentTabHost tabHost = (FragmentTabHost) mRootView.findViewById(android.R.id.tabhost);
        // setup ties the host to this activity's fragment manager and the standard tabcontent
        // container, and it has to come before any addTab call.
        tabHost.setup(this, getSupportFragmentManager(),android.R.id.tabcontent);
      //基本資料
        Bundle baseBundle = new Bundle();
        // The same string serves as the tab tag and the indicator text; the empty Bundle is handed
        // to the fragment as its arguments.
        tabHost.addTab(tabHost.newTabSpec(mContext.getResources().getString(R.string.remit_profile_base_data_title)).setIndicator(createTabView(mContext.getResources().getString(R.string.remit_profile_base_data_title))), RemitUserBaseProfileFragment.class,baseBundle);

        //聊天匯款檔案
        Bundle chatBundle = new Bundle();
        tabHost.addTab(tabHost.newTabSpec(mContext.getResources().getString(R.string.remit_profile_chat_data_title)).setIndicator(createTabView(mContext.getResources().getString(R.string.remit_profile_chat_data_title))), RemitChatProfileFragment.class,chatBundle);

        tabHost.setOnTabChangedListener(this);
    }

    /**
     * Inflated without a parent, so the tab host decides its layout; only the tabsText view gets
     * the label.
     */
    private View createTabView(String text) {
        View view = getLayoutInflater().inflate(R.layout.widget_tab, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;

    }


    @Override
    protected View getContentView() {
        mRootView=getLayoutInflater().inflate(LAYOUT_CUSTOM_SERVICE, null);
        return mRootView;
    }

    @Override
    protected String getEECTitle() {
        return mContext.getResources().getString(R.string.remit_profile_title);
    }

    @Override
    public void onTabChanged(String tabId) {

    }

}
