/*
 * Shows a contact screen with three tappable areas: two open web addresses in whatever app handles
 * them, and the third opens the phone dialer with a number filled in. getContentView inflates the
 * layout and keeps its root, and initView then finds the three areas in that root and routes their
 * clicks to onClick.
 */
package index.chat.activity.customservice;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import index.chat.R;
import index.chat.base.EECFullScreenActivity;

public class CustomServiceActivity 
	extends EECFullScreenActivity
	implements TabHost.OnTabChangeListener, View.OnClickListener
{
    private static final int LAYOUT_CUSTOM_SERVICE = R.layout.layout_custom_service;
    
    
    private View mRootView = null;
    private ViewGroup mLineView;
    private ViewGroup mTelView;
    private ViewGroup mFBView;
    
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        initView();
    }

    /**
     * Dereferences mRootView, so getContentView must already have run; mRootView is only assigned
     * there.
     */
    private void initView()
    {
    	mFBView = (ViewGroup)mRootView.findViewById(R.id.id_fb_btn);
    	mLineView = (ViewGroup)mRootView.findViewById(R.id.id_line_btn);
    	mTelView = (ViewGroup)mRootView.findViewById(R.id.id_tel_btn);
    	mFBView.setOnClickListener(this);
    	mLineView.setOnClickListener(this);
    	mTelView.setOnClickListener(this);
    }

    protected void onDestroy() 
    {
        super.onDestroy();
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
    }
 
    @Override
    protected String getEECTitle()
    {
        return this.mContext.getResources().getString(R.string.custom_service_title);
    }

    @Override
    protected View getContentView()
    {
        this.mRootView = this.getLayoutInflater().inflate(LAYOUT_CUSTOM_SERVICE, null);
        return mRootView;
    }

	@Override
	public void onTabChanged(String tabId) {
	    
	}

	/**
	 * Views are matched by identity against the three stored fields, so a click from any other
	 * view does nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v==mLineView)
		{
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://line.me/ti/p/@example"));
			startActivity(i);
		}
		else if (v==mFBView)
		{
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.me/example"));
			startActivity(i);
		}
		else if (v==mTelView)
		{

			// ACTION_DIAL only opens the dialer with the number entered and places no call, and
			// Uri.fromParts builds the "tel" URI with the number as its scheme-specific part.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "02-5550-0100", null));
			startActivity(intent);
		}
	}

}
