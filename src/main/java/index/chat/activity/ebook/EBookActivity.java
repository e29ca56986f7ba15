/*
 * Shows a full-screen activity with two tabs, a bookcase tab and a download tab, each backed by a
 * fragment placed in realtabcontent. initView searches mContentRootView, so it depends on
 * getContentView having inflated that root first. Each tab's ID is a localized string, and
 * onTabChanged copies the selected ID into the title bar.
 */
package index.chat.activity.ebook;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import index.chat.R;
import index.chat.base.EECFullScreenActivity;
import index.chat.base.ResourceCenter;
import index.chat.fragment.ebook.BookDownloadFragment;
import index.chat.fragment.ebook.BookcaseFragment;

public class EBookActivity extends EECFullScreenActivity implements
		TabHost.OnTabChangeListener
{
	private View mContentRootView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		initView();
	}

	@Override
	protected View getContentView()
	{
		mContentRootView = getLayoutInflater().inflate(
				R.layout.layout_more_ebook, null);

		return mContentRootView;
	}

	@Override
	protected String getEECTitle()
	{
		return mContext.getResources().getString(R.string.ebook_title);
	}

	@SuppressWarnings("deprecation")
	private void initView()
	{
		// The tab host must be set up with the fragment manager and its content container before
		// any addTab call.
		FragmentTabHost tabHost = (FragmentTabHost) mContentRootView
				.findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(),
				R.id.realtabcontent);

		String tabTitle = mContext.getResources().getString(
				R.string.ebook_title);
		// This tab's ID is the screen title, not the bookcase label. Selecting the bookcase tab
		// therefore puts the e-book title, not "bookcase", into the title bar.
		TabHost.TabSpec tmpSpec = tabHost.newTabSpec(tabTitle);
		tmpSpec.setIndicator(createTabView(R.drawable.icon_book, R.string.ebook_bookcase_title));
		Bundle paramsBundle = new Bundle();
		tabHost.addTab(tmpSpec, BookcaseFragment.class, paramsBundle);

		paramsBundle = new Bundle();
		tabTitle = mContext.getResources().getString(
				R.string.ebook_download_title);
		tmpSpec = tabHost.newTabSpec(tabTitle);
		tmpSpec.setIndicator(createTabView(R.drawable.icon_download, R.string.ebook_download_title));
		tabHost.addTab(tmpSpec, BookDownloadFragment.class, paramsBundle);

		tabHost.setOnTabChangedListener(this);
	}

	private View createTabView(int drawableId, int wordId)
	{
		View tabView = getLayoutInflater().inflate(R.layout.widget_ebook_tab,
				null);
		((TextView) tabView.findViewById(R.id.id_ebook_tab_word)).setText(wordId);

		ImageView imageitem = (ImageView) tabView
				.findViewById(R.id.id_ebook_tab_icon);
		imageitem.setImageDrawable(mContext.getResources().getDrawable(
				drawableId));
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageitem
				.getLayoutParams();
		// The icon is one twentieth of the screen height, truncated by integer division. For
		// example, a 1920-pixel screen gives a 96-pixel icon.
		int imageHeight = (ResourceCenter.getInstance().getScreenHeight() / 20);
		lp.height = imageHeight;

		return tabView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState,PersistableBundle outPersistentState) 
	{
		super.onSaveInstanceState(outState,outPersistentState);
	}

	@Override
	public void onTabChanged(String tabId)
	{
		// tabId is the tag given to newTabSpec, so the title shows that string.
		mTitleTextView.setText(tabId);
	}
}
