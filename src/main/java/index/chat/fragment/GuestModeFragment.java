/*
 * Child tab whose view is a fixed layout inflated fresh on each onCreateView call; it puts nothing
 * in the right toolbar dock and returns false from onBackPressed, keeping the left logo view it
 * inherits from MainChildFragment.
 */
package index.chat.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import index.chat.R;

public class GuestModeFragment extends MainChildFragment {

    private ViewGroup mRootView = null;

    private static final int LAYOUT_NON_LOGIN = R.layout.fragment_guest_mode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = (ViewGroup) inflater.inflate(LAYOUT_NON_LOGIN, null);
        return mRootView;
    }

    @Override
    public View getToolbarRightItemView() {
        // A null result leaves the right dock empty after MainFragment clears it on tab selection.
        return null;
    }

    @Override
    protected boolean onBackPressed() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
