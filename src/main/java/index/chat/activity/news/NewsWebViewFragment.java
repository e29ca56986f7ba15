/*
 * Tab page that loads one news address from its arguments into a WebView with JavaScript on. Links
 * the user follows inside it do not move the tab; they open DetailWebViewActivity with the link
 * and the title from the arguments, while server redirects of the page load in place.
 */
package index.chat.activity.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class NewsWebViewFragment extends Fragment {
    protected WebView webView;
    protected String url;
    protected String detailTitle;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        webView = new WebView(requireContext());
        Bundle bundle = requireArguments();
        url = bundle.getString("com.index.ser.newsurl");
        detailTitle = bundle.getString("com.index.title");
        // A missing or empty address shows a toast and returns a blank WebView with no client and
        // no load.
        if (url == null || url.isEmpty()) {
            Toast.makeText(requireContext(), "無效的網址", Toast.LENGTH_SHORT).show();
            return webView;
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            // Used on systems that pass a request object; only non-redirect navigations are
            // forwarded to the string form below.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A server redirect of the tab's own page stays in the tab.
                if (request.isRedirect()) {
                    return false;
                }
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            // Opens the link in DetailWebViewActivity and returns true, so this tab keeps its
            // current page. Systems that call only this form send redirects here too.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(requireContext(), DetailWebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("com.index.ser.url", url);
                bundle.putSerializable("com.index.title", detailTitle);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1014);
                return true;
            }
        });
        return webView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
