/*
 * Full-screen page that shows one web address in a WebView, taking the address and title from the
 * intent extras that NewsWebViewFragment fills; links tapped inside it also open in the same view.
 */
package index.chat.activity.news;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import index.chat.base.EECFullScreenActivity;

public class DetailWebViewActivity extends EECFullScreenActivity {
    WebView webView;
    String url;
    String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // Without extras nothing loads and the title stays null. webView must already exist here,
        // created by getContentView.
        if (bundle != null) {
            url = getIntent().getStringExtra("com.index.ser.url");
            title = getIntent().getStringExtra("com.index.title");
            setEECTitle(title);
            webView.loadUrl(url);
        }
    }

    @Override
    protected View getContentView() {
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Every link navigation is loaded into this same WebView and reported as handled, so the
        // page never leaves this screen.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                webView.loadUrl(url);
                return true;
            }
        });
        return webView;
    }

    @Override
    protected String getEECTitle() {
        return this.title;
    }
}
