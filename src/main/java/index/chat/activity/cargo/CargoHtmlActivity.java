/*
 * Shows a full-screen web page: getContentView inflates the layout, then initView finds the
 * WebView, loads a fixed address and turns on JavaScript, and getEECTitle supplies the title
 * string.
 */
package index.chat.activity.cargo;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import index.chat.R;
import index.chat.base.EECFullScreenActivity;

public class CargoHtmlActivity extends EECFullScreenActivity{

	private View mContextView = null;
	
	
	private WebView mWebview = null;
	
	@Override
	protected View getContentView() {
		// The layout is inflated with no parent, and initView must run after this line because it
		// looks up the WebView inside mContextView.
		mContextView = getLayoutInflater().inflate(R.layout.layout_cargo_html, null);
		initView();
		return mContextView;
	}


	private void initView() {
		mWebview = (WebView) mContextView.findViewById(R.id.id_web_view);
		mWebview.loadUrl("http://www.shop-portal.example/kargo.php");
		
		WebSettings settings = mWebview.getSettings();
		settings.setJavaScriptEnabled(true);
	}
	
	@Override
	protected String getEECTitle() {
		return mContext.getResources().getString(R.string.cargo_order_html_title);
	}
}
