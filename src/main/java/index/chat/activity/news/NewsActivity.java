/*
 * Shows news pages as tabs. On each resume until the first success, it fetches the news link list.
 * updateViewWithData then builds a FragmentTabHost with one NewsWebViewFragment per link and adds
 * it to the empty container returned from getContentView. Each tab's address and title come from
 * the Taiwan or the English fields, depending on the app's current language, and the bundle keys
 * written here are the ones the fragment reads.
 */
package index.chat.activity.news;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import index.chat.R;
import index.chat.base.EECFullScreenActivity;
import index.chat.base.ResourceCenter;
import index.chat.data.LanguageType;
import index.chat.data.weblink.NewsWebLink;
import index.chat.dataAgent.WebLinkDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.service.DataService;

import java.util.List;

public class NewsActivity extends EECFullScreenActivity implements View.OnClickListener {


    private View mContentRootView = null;
    private ViewGroup mDockView = null;

    /**
     * Set only after a successful fetch, so a failed fetch is retried on the next onResume.
     */
    private boolean hasData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!hasData) requestNewsLink();
    }

    private void requestNewsLink() {
        DataService.getInstance(null).getNewsLink(new WebLinkDataAgent.GetNewsLinkCallback() {
            @Override
            public void onGetNewsLinkOK(List<NewsWebLink> linkList) {
                updateViewWithData(linkList);
                hasData = true;
            }

            @Override
            public void onGetNewsLinkError(EECError error) {
                // Errors are only logged; the content area stays empty until a later resume
                // succeeds.
                Log.d("test", "onGetNewsLinkError err = " + error.errMsg);
            }
        });
    }

    /**
     * A null list leaves the screen unchanged. Each call inflates a new tab layout and appends it
     * to mDockView.
     */
    private void updateViewWithData(List<NewsWebLink> linkList) {
        if (linkList == null) {
            return;
        }
        LanguageType type = ResourceCenter.getInstance().getAppCurrentLanguage();
        mContentRootView = getLayoutInflater().inflate(R.layout.layout_news, null);
        FragmentTabHost classTabHost = mContentRootView.findViewById(android.R.id.tabhost);
        classTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        for (NewsWebLink newsWebLinks : linkList) {
            String tag = "";
            Bundle data = new Bundle();
            // Every tab carries the same detail title, which DetailWebViewActivity later shows for
            // links opened from that tab.
            data.putSerializable("com.index.title", getResources().getString(R.string.news_detail_title));
            // ZH selects the Taiwan address and title, and any other language uses the English
            // pair; the title also serves as the tab tag.
            if (type.equals(LanguageType.ZH)) {
                data.putString("com.index.ser.newsurl", newsWebLinks.twWebside);
                tag = newsWebLinks.twtitle;
            } else {
                data.putString("com.index.ser.newsurl", newsWebLinks.enWebside);
                tag = newsWebLinks.entitle;
            }

            TabHost.TabSpec spec = classTabHost.newTabSpec(tag).setIndicator(createTabView(tag));


            classTabHost.addTab(spec, NewsWebViewFragment.class, data);
        }
        mDockView.addView(mContentRootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected View getContentView() {
        // Starts empty; tabs are added only once link data arrives.
        mDockView = new LinearLayout(mContext);
        return mDockView;
    }

    @Override
    protected String getEECTitle() {
        return mContext.getResources().getString(R.string.news_title);
    }


    private View createTabView(final String text) {
        View view = getLayoutInflater().inflate(R.layout.widget_tab, null);
        TextView tv = view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }
}
