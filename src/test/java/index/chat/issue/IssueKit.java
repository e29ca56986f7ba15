/*
 * Helpers the issue tests share: signIn creates a signed-in account and puts the article
 * categories into ResourceCenter, which every other helper reads. category, pickCategory and
 * select match by a category's key string and throw AssertionError when nothing matches, so a
 * missing category fails the test with its key. post and list wrap DataService article calls in
 * TestServer's callback-to-value helpers, and find searches list's result by title.
 */
package index.chat.issue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.issue.adapter.IssueCategoryAdapter;
import index.chat.activity.issue.adapter.IssueCategoryItem;
import index.chat.base.ResourceCenter;
import index.chat.data.issue.ArticleAttachData;
import index.chat.data.issue.ArticleCate;
import index.chat.data.issue.CreateIssueInfo;
import index.chat.data.issue.IssueItem;
import index.chat.dataAgent.ArticleDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.CreateArticleRequestParam;
import index.chat.dataAgent.core.requestParam.GetArticleListRequestParam;
import index.chat.service.DataService;

/**
 * Plumbing the issue tests share: a signed-in user with the article categories loaded (as StartActivity's preload
 * leaves them), the category pickers, and the article calls used to set up or check the server's state.
 */
final class IssueKit {

    /**
     * Only static helpers; no instances.
     */
    private IssueKit() {
    }

    /** A new account signed in, categories in ResourceCenter. */
    static void signIn() throws Exception {
        TestServer.signedIn();
        // Without this step category lookups and category pickers have nothing to search.
        ResourceCenter.getInstance().setArticleCategory(TestServer.articleCategories());
    }

    /**
     * Linear scan of ResourceCenter's categories, returning the first whose key equals the
     * argument.
     */
    static ArticleCate category(String key) {
        for (ArticleCate cate : ResourceCenter.getInstance().getArticleCategory()) {
            if (cate.category.equals(key)) {
                return cate;
            }
        }
        throw new AssertionError("no category " + key);
    }

    /** Taps a list screen's category dock and, in the dialog it opens, the row of that category; returns the dialog. */
    static Dialog pickCategory(View dock, String key) {
        // The click opens the category dialog; TestServer.dialog returns it.
        dock.performClick();
        Dialog dialog = TestServer.dialog();
        ListView rows = (ListView) dialog.findViewById(R.id.listView);
        IssueCategoryAdapter adapter = (IssueCategoryAdapter) rows.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The first row whose category key matches is clicked on a freshly built row view, and
            // the open dialog is returned to the caller.
            if (((IssueCategoryItem) adapter.getItem(i)).category.category.equals(key)) {
                adapter.getView(i, null, rows).performClick();
                return dialog;
            }
        }
        throw new AssertionError("no category row " + key);
    }

    /** Selects a category in a post or edit screen's spinner. */
    static void select(Spinner spinner, String key) {
        // Walks the spinner's items and selects the first whose category key matches.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (((IssueCategoryItem) spinner.getAdapter().getItem(i)).category.category.equals(key)) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no spinner item " + key);
    }

    /** CreateIssueInfo on success, EECError on failure. */
    static Object post(String title, String content, String category, ArrayList<ArticleAttachData> attachs) throws Exception {
        // The key is resolved to an ArticleCate first, so an unknown key throws before any
        // request; the callback sets either the CreateIssueInfo or the EECError, and callers tell
        // them apart by type.
        return TestServer.answer(holder -> DataService.getInstance(null).createArticle(new CreateArticleRequestParam(title, content,
                category(category), attachs), new ArticleDataAgent.CreateArticleCallback() {
                    @Override
                    public void onCreateArticleOK(CreateArticleRequestParam requestParam, CreateIssueInfo info) {
                        holder.set(info);
                    }

                    @Override
                    public void onCreateArticleError(CreateArticleRequestParam requestParam, EECError error) {
                        holder.set(error);
                    }
                }));
    }

    /** The first page (20) of a category, newest first. */
    static ArrayList<IssueItem> list(String category) throws Exception {
        // Requests offset 0 with 20 items in the given category.
        return TestServer.successfulAnswer(holder -> DataService.getInstance(null).getArticleList(new GetArticleListRequestParam(category,
                0, 20), new ArticleDataAgent.GetArticleListCallback() {
                    @Override
                    public void onGetArticleListOK(GetArticleListRequestParam requestParam, ArrayList<IssueItem> issues) {
                        holder.set(issues);
                    }

                    @Override
                    public void onGetArticleListError(GetArticleListRequestParam requestParam, EECError error) {
                        holder.set(error);
                    }
                }));
    }

    /**
     * Only the first page of 20 is searched, so an older issue further down the category is not
     * found and raises the AssertionError.
     */
    static IssueItem find(String category, String title) throws Exception {
        for (IssueItem item : list(category)) {
            if (item.title.equals(title)) {
                return item;
            }
        }
        throw new AssertionError("no issue titled " + title + " in " + category);
    }
}
