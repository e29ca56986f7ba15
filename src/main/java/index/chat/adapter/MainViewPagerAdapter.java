/*
 * Serves pager pages from a caller-supplied list of PageItem, one page per entry. Each page's
 * fragment, title and tab icon are read from that entry by position.
 */
package index.chat.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import index.chat.data.PageItem;
import index.chat.widget.PagerSlidingTab;

import java.util.ArrayList;

public class MainViewPagerAdapter extends FragmentStatePagerAdapter implements
		PagerSlidingTab.IconTabProvider {
	protected Context mContext;
	protected ArrayList<PageItem> mFragmentList = null;

	public MainViewPagerAdapter(Context context, FragmentManager fm,
			ArrayList<PageItem> fragList) {
		super(fm);
		mContext = context;
		// The list is kept by reference, so changes to it need notifyDataSetChanged.
		mFragmentList = fragList;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mFragmentList.get(position).mTitle;
	}

	@Override
	public Fragment getItem(int position) {

		return mFragmentList.get(position).mFragment;
	}

	@Override
	public int getCount() {

		return mFragmentList.size();
	}

	@Override
	public int getPageIconResId(int position) {
		return mFragmentList.get(position).mIcon;
	}
	
	@Override
	public int getItemPosition(Object object) {
		// Returning POSITION_NONE makes the pager treat every existing page as removed on
		// notifyDataSetChanged, so all pages are rebuilt from the list.
		return POSITION_NONE;
	}

}
