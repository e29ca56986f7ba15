/*
 * Base for the tabs hosted by MainFragment, which asks each selected tab for its right and left
 * toolbar views and docks them in its title bar. Subclasses must supply the right view; the left
 * view is a logo bar built on first request and reused after that.
 */
package index.chat.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import index.chat.R;
import index.chat.base.BaseFragment;
import index.chat.base.ResourceCenter;

public abstract class MainChildFragment extends BaseFragment {
    private View mLeftTitleBarView;
    private ImageView mTitlebarLogo;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public abstract View getToolbarRightItemView();

    public View getToolbarLeftItemView() {
        // Built once through the application context and cached, so every later call returns the
        // same view, which MainFragment detaches before docking again. Logo size on a 1080x1920
        // screen: 1920/24 = 80 px high, 1080/4 = 270 px wide.
        if (mLeftTitleBarView == null) {
            LayoutInflater inflater = (LayoutInflater)ResourceCenter.getInstance().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mLeftTitleBarView = inflater.inflate(R.layout.layout_fragment_default_left_toolbar, null);
            mTitlebarLogo = (ImageView)mLeftTitleBarView.findViewById(R.id.id_main_title_bar_icon);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mTitlebarLogo.getLayoutParams();
            params.height = ResourceCenter.getInstance().getScreenHeight() / 24;
            params.width = ResourceCenter.getInstance().getScreenWidth() / 4;
        }

        return mLeftTitleBarView;
    }


}
