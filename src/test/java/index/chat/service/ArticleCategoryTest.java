/*
 * Signs up a fresh account on the test server and fetches the article categories through
 * TestServer. It then requires the list to be non-empty and to hold one whose category is exactly
 * "ALL".
 */
package index.chat.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import index.chat.TestServer;
import index.chat.data.issue.ArticleCate;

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

        ArrayList<ArticleCate> cates = TestServer.articleCategories();
        assertFalse(cates.isEmpty());
        boolean hasAll = false;
        for (ArticleCate cate : cates) {
            // The |= keeps hasAll true once a match is found; the comparison is case-sensitive,
            // and a null category simply fails it.
            hasAll |= "ALL".equals(cate.category);
        }
        assertTrue("no ALL category", hasAll);
    }
}
