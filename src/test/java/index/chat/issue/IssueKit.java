package index.chat.issue;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import javax.imageio.ImageIO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.issue.adapter.IssueCategoryAdapter;
import index.chat.activity.issue.adapter.IssueCategoryItem;
import index.chat.base.ResourceCenter;
import index.chat.data.LanguageType;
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
 * Plumbing the issue tests share: a signed-in user with the article categories loaded (as StartActivity's
 * preload leaves them), bounded waits on the main looper, and the article calls used to set up or check
 * the server's state.
 */
final class IssueKit {

    private IssueKit() {
    }

    /** Server up, a new account signed in (zh-TW), categories in ResourceCenter. */
    static void signIn() throws Exception {
        TestServer.setUp();
        TestServer.signUp(TestServer.newAccount(), "pw1234");
        ResourceCenter.getInstance().setLanguageType(LanguageType.ZH);
        final AtomicReference<Object> result = new AtomicReference<Object>();
        service().getArticleCate(new ArticleDataAgent.GetArticleCateCallback() {
            @Override
            public void onGetArticleCateOK(ArrayList<ArticleCate> cates) {
                result.set(cates);
            }

            @Override
            public void onGetArticleCateError(EECError error) {
                result.set(error);
            }
        });
        Object answer = TestServer.await(result);
        assertTrue("categories: " + answer, answer instanceof ArrayList);
        @SuppressWarnings("unchecked")
        ArrayList<ArticleCate> cates = (ArrayList<ArticleCate>) answer;
        ResourceCenter.getInstance().setArticleCategory(cates);
    }

    static DataService service() {
        return DataService.getInstance(RuntimeEnvironment.getApplication());
    }

    static ArticleCate category(String key) {
        for (ArticleCate cate : ResourceCenter.getInstance().getArticleCategory()) {
            if (cate.category.equals(key)) {
                return cate;
            }
        }
        throw new AssertionError("no category " + key);
    }

    /** A title no other test uses. */
    static String unique(String prefix) {
        return prefix + " " + TestServer.newAccount();
    }

    /**
     * Runs the main looper until the condition holds (at most 10 s); fails otherwise. The looper's clock moves
     * on with the wait, so posted delays (Volley's ImageLoader hands its bitmaps on 100 ms late) come due.
     */
    static void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Taps a list screen's category dock and, in the dialog it opens, the row of that category; returns the dialog. */
    static Dialog pickCategory(View dock, String key) {
        dock.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("category dialog", dialog != null && dialog.isShowing());
        ListView rows = (ListView) dialog.findViewById(R.id.listView);
        IssueCategoryAdapter adapter = (IssueCategoryAdapter) rows.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((IssueCategoryItem) adapter.getItem(i)).category.category.equals(key)) {
                adapter.getView(i, null, rows).performClick();
                return dialog;
            }
        }
        throw new AssertionError("no category row " + key);
    }

    /** Selects a category in a post or edit screen's spinner. */
    static void select(Spinner spinner, String key) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (((IssueCategoryItem) spinner.getAdapter().getItem(i)).category.category.equals(key)) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no spinner item " + key);
    }

    /** A real PNG of one colour in the app's cache folder (written by the JDK, whatever Robolectric's graphics mode). */
    static File png(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, 0xC83C3C);
            }
        }
        File file = File.createTempFile("attach", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        ImageIO.write(image, "png", file);
        return file;
    }

    /** CreateIssueInfo on success, EECError on failure. */
    static Object post(String title, String content, String category, ArrayList<ArticleAttachData> attachs) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        service().createArticle(new CreateArticleRequestParam(title, content, category(category), attachs),
                new ArticleDataAgent.CreateArticleCallback() {
                    @Override
                    public void onCreateArticleOK(CreateArticleRequestParam requestParam, CreateIssueInfo info) {
                        result.set(info);
                    }

                    @Override
                    public void onCreateArticleError(CreateArticleRequestParam requestParam, EECError error) {
                        result.set(error);
                    }
                });
        return TestServer.await(result);
    }

    /** The first page (20) of a category, newest first. */
    static ArrayList<IssueItem> list(String category) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        service().getArticleList(new GetArticleListRequestParam(category, 0, 20), new ArticleDataAgent.GetArticleListCallback() {
            @Override
            public void onGetArticleListOK(GetArticleListRequestParam requestParam, ArrayList<IssueItem> issues) {
                result.set(issues);
            }

            @Override
            public void onGetArticleListError(GetArticleListRequestParam requestParam, EECError error) {
                result.set(error);
            }
        });
        Object answer = TestServer.await(result);
        assertTrue("list: " + answer, answer instanceof ArrayList);
        @SuppressWarnings("unchecked")
        ArrayList<IssueItem> issues = (ArrayList<IssueItem>) answer;
        return issues;
    }

    static IssueItem find(String category, String title) throws Exception {
        for (IssueItem item : list(category)) {
            if (item.title.equals(title)) {
                return item;
            }
        }
        throw new AssertionError("no issue titled " + title + " in " + category);
    }
}
