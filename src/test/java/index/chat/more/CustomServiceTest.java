/*
 * Robolectric tests of the custom service screen and of the question flow, run signed in against
 * the test server. The first test follows the More grid to the custom service activity and checks
 * the intents its three buttons start. The second drives FAQService directly: it creates a
 * question, lists it, sends a follow-up and reads the thread, then switches to a new account to
 * see reading and sending refused. Each service call goes through TestServer.answer, which returns
 * whatever the callback stored, the result or an EECError.
 */
package index.chat.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import index.chat.TestServer;
import index.chat.activity.MainActivity;
import index.chat.activity.customservice.CustomServiceActivity;
import index.chat.data.customservice.OrderSortType;
import index.chat.data.customservice.QAInfo;
import index.chat.data.customservice.QAType;
import index.chat.data.customservice.QuestionCategory;
import index.chat.data.customservice.QuestionInfo;
import index.chat.data.customservice.QuestionStatus;
import index.chat.dataAgent.FAQDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.CreateQuestionRequestParam;
import index.chat.dataAgent.core.requestParam.GetQAListRequestParam;
import index.chat.dataAgent.core.requestParam.GetQuestionListRequestParam;
import index.chat.service.FAQService;

/**
 * Job 46: More → Custom service offers LINE, Messenger and the phone; the question forms (fragments nothing hosts)
 * through FAQService.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomServiceTest {

    /**
     * The FAQService every call in a test goes through, fetched afresh in setUp after sign-in.
     */
    private FAQService mFaq;

    @Before
    public void setUp() throws Exception {
        TestServer.signedIn();
        mFaq = FAQService.getInstance(null);
    }

    @Test
    public void moreCustomServiceOpensLineMessengerAndTheDialer() throws Exception {
        MainActivity main = MoreKit.mainActivity(null);
        TestServer.view(main, "id_more_item_custom_service").performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CustomServiceActivity.class.getName(), started.getComponent().getClassName());
        // a phone starts only the screens its manifest declares
        assertNotNull(main.getPackageManager().resolveActivity(started, 0));

        CustomServiceActivity service = TestServer.open(CustomServiceActivity.class, started);
        TestServer.view(service, "id_line_btn").performClick();
        // Each button's intent is recorded by the shadow: the two chat buttons start ACTION_VIEW
        // links, and the phone button an ACTION_DIAL with a tel: URI, which opens the dialer
        // without placing a call.
        Intent line = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, line.getAction());
        assertEquals("https://line.me/ti/p/@example", line.getDataString());
        TestServer.view(service, "id_fb_btn").performClick();
        assertEquals("https://m.me/example", shadowOf(service).getNextStartedActivity().getDataString());
        TestServer.view(service, "id_tel_btn").performClick();
        Intent dial = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02-5550-0100", dial.getDataString());
    }

    @Test
    public void questionIsAskedListedFollowedUpAndKeptFromOthers() throws Exception {
        ArrayList<QuestionCategory> categories = (ArrayList<QuestionCategory>) TestServer.answer(h -> mFaq.getQuestionCategory(
                new FAQDataAgent.GetQuestionCategoryCallback() {
                    @Override
                    public void onGetQuestionCategoryOK(ArrayList<QuestionCategory> list) {
                        h.set(list);
                    }

                    @Override
                    public void onGetQuestionCategoryError(EECError err) {
                        h.set(err);
                    }
                }));
        // Index 1 is checked by its Chinese name, and its category value is what the question
        // below is filed under.
        QuestionCategory remit = categories.get(1);
        assertEquals("匯款問題", remit.twName);

        // Success passes the new question id, boxed into an Integer by h.set; an EECError here
        // would make the cast fail.
        final int id = (Integer) TestServer.answer(h -> mFaq.createCustomServiceQuestion(
                new CreateQuestionRequestParam("王小明", "0912345678", remit.category, "匯款何時到帳？"), new FAQDataAgent.CreateQuestionCallback() {
                    @Override
                    public void onCreateCustomServiceQuestionOK(int questionId) {
                        h.set(questionId);
                    }

                    @Override
                    public void onCreateCustomServiceQuestionError(EECError err) {
                        h.set(err);
                    }
                }));

        // Lists questions with 0 and 20 as the paging arguments, sorted by creation date; exactly
        // one is expected, the one just made.
        ArrayList<QuestionInfo> questions = (ArrayList<QuestionInfo>) TestServer.answer(h -> mFaq.getQuestionList(
                new GetQuestionListRequestParam(0, 20, OrderSortType.SortByCreateDate), new FAQDataAgent.GetQuestionListCallback() {
                    @Override
                    public void onGetQuestionListOK(ArrayList<QuestionInfo> list) {
                        h.set(list);
                    }

                    @Override
                    public void onGetQuestionListError(EECError err) {
                        h.set(err);
                    }
                }));
        assertEquals(1, questions.size());
        QuestionInfo question = questions.get(0);
        assertEquals(id, question.questionId);
        assertEquals("匯款問題", question.twTitle);
        // A new question is unreplied, and its title is the category's name.
        assertSame(QuestionStatus.UnReply, question.status);
        // the server's Taipei time, shifted back 8 h, is the moment the question was asked
        assertTrue(Math.abs(question.questionUpdateDate.getTime() - System.currentTimeMillis()) < 60000);

        // send returns TRUE on success; the thread then holds two entries, with the follow-up
        // second and typed Question.
        assertEquals(Boolean.TRUE, send(id, "補充：金額 5000 元"));
        ArrayList<QAInfo> thread = (ArrayList<QAInfo>) thread(id);
        assertEquals(2, thread.size());
        assertSame(QAType.Question, thread.get(1).type);
        assertEquals("補充：金額 5000 元", thread.get(1).msg);

        // After switching to a new account, both reading and sending on the first user's question
        // give 404.
        TestServer.signUp(TestServer.newAccount(), TestServer.PASSWORD);
        assertEquals(404, ((EECError) thread(id)).errCode);
        assertEquals(404, ((EECError) send(id, "not mine")).errCode);
    }

    /**
     * Reads the question's thread with 0 and 30 as the paging arguments; returns the list or the
     * EECError.
     */
    private Object thread(int id) throws Exception {
        return TestServer.answer(h -> mFaq.getQAList(new GetQAListRequestParam(id, 0, 30), new FAQDataAgent.GetQAListCallback() {
            @Override
            public void onGetQAListOK(ArrayList<QAInfo> list) {
                h.set(list);
            }

            @Override
            public void onGetQAListError(EECError err) {
                h.set(err);
            }
        }));
    }

    /**
     * Sends a follow-up on the question; returns Boolean.TRUE on success or the EECError.
     */
    private Object send(int id, String text) throws Exception {
        return TestServer.answer(h -> mFaq.sendQuestion(id, text, new FAQDataAgent.SendQuestionCallback() {
            @Override
            public void onSendCustomServiceQuestionOK() {
                h.set(Boolean.TRUE);
            }

            @Override
            public void onSendCustomServiceQuestionError(EECError err) {
                h.set(err);
            }
        }));
    }
}
