package index.chat.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import index.chat.TestServer;
import index.chat.data.issue.ArticleCate;
import index.chat.dataAgent.ArticleDataAgent;
import index.chat.dataAgent.core.EECError;

/** The article categories the start screen loads before it opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ArticleCategoryTest {

    @Before
    public void setUp() throws Exception {
        TestServer.setUp();
    }

    @Test
    public void categoriesArriveAfterSignUp() throws Exception {
        TestServer.signUp(TestServer.newAccount(), "pw1234");

        final AtomicReference<Object> result = new AtomicReference<Object>();
        DataService.getInstance(RuntimeEnvironment.getApplication()).getArticleCate(new ArticleDataAgent.GetArticleCateCallback() {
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
        assertTrue("error: " + answer, answer instanceof ArrayList);

        ArrayList<?> cates = (ArrayList<?>) answer;
        assertFalse(cates.isEmpty());
        boolean hasAll = false;
        for (Object cate : cates) {
            hasAll |= "ALL".equals(((ArticleCate) cate).category);
        }
        assertTrue("no ALL category", hasAll);
    }
}
