/*
 * Exposes FAQDataAgent's requests behind one shared instance: FAQ categories and lists,
 * customer-service questions, their Q&A lists and categories, marking read, and sending. Each
 * method passes its arguments to the agent with a new callback that forwards success and error
 * results unchanged to the caller's callback. No state is kept between calls, and results reach
 * the caller only through those callbacks. Token expiry reported to this service goes on to the
 * BaseService listener.
 */
package index.chat.service;

import android.content.Context;

import index.chat.base.BaseService;
import index.chat.base.ResourceCenter;
import index.chat.data.customservice.QAInfo;
import index.chat.data.customservice.QuestionCategory;
import index.chat.data.customservice.QuestionInfo;
import index.chat.data.faq.FAQCategoryInfo;
import index.chat.data.faq.FAQListData;
import index.chat.dataAgent.BaseDataAgent;
import index.chat.dataAgent.FAQDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.CreateQuestionRequestParam;
import index.chat.dataAgent.core.requestParam.GetFAQListRequestParam;
import index.chat.dataAgent.core.requestParam.GetQAListRequestParam;
import index.chat.dataAgent.core.requestParam.GetQuestionListRequestParam;

import java.util.ArrayList;

public class FAQService extends BaseService implements BaseDataAgent.ITokenExpireListener {
  protected FAQDataAgent m_faqAgent = null;
  private static FAQService m_instance = null;
  private Context mContext = null;
  
  /**
   * The agent receives the context passed in, which getInstance always makes the application
   * context. It also receives this service, which implements BaseDataAgent.ITokenExpireListener.
   */
  private FAQService(Context context) {
    mContext = ResourceCenter.getInstance().getApplicationContext();
    m_faqAgent = new FAQDataAgent(context, this);
    
  }
  
  /**
   * Creates the instance lazily on first use. The context argument is ignored in favour of the
   * application context.
   */
  public static final FAQService getInstance(Context context) {
    if (m_instance == null) {
      m_instance = new FAQService(ResourceCenter.getInstance().getApplicationContext());
    }
    return m_instance;
  }
  
  /**
   * The caller's callback is dereferenced only when the agent answers, so a null callback fails at
   * that point rather than at this call.
   */
  public void getFAQCategory(final FAQDataAgent.GetFAQCategoryCallback callback) {
    m_faqAgent.getFAQCategory(new FAQDataAgent.GetFAQCategoryCallback() {
      @Override
      public void onGetFAQCategoryOK(ArrayList<FAQCategoryInfo> categoryInfos) {
        callback.onGetFAQCategoryOK(categoryInfos);
      }
      
      @Override
      public void onGetFAQCategoryError(EECError error) {
        callback.onGetFAQCategoryError(error);
      }
      
    });
  }
  
  /**
   * The error callback gets the request parameters back, so a caller with several list requests in
   * flight can tell which one failed.
   */
  public void getFAQList(GetFAQListRequestParam param, final FAQDataAgent.GetFAQListCallback callback) {
    m_faqAgent.getFAQList(param, new FAQDataAgent.GetFAQListCallback() {
      @Override
      public void onGetFAQListOK(ArrayList<FAQListData> arrayList) {
        callback.onGetFAQListOK(arrayList);
      }
      
      @Override
      public void onGetFAQListError(GetFAQListRequestParam requestParam, EECError error) {
        callback.onGetFAQListError(requestParam, error);
      }
    });
  }
  
  /**
   * On success, the caller receives the int id the agent reports for the newly created question.
   */
  public void createCustomServiceQuestion(CreateQuestionRequestParam param,
                                          final FAQDataAgent.CreateQuestionCallback callback) {
    m_faqAgent.createCustomServiceQuestion(param, new FAQDataAgent.CreateQuestionCallback() {
      @Override
      public void onCreateCustomServiceQuestionOK(int id) {
        callback.onCreateCustomServiceQuestionOK(id);
      }
      
      @Override
      public void onCreateCustomServiceQuestionError(EECError error) {
        callback.onCreateCustomServiceQuestionError(error);
      }
    });
  }
  
  /**
   * The param object goes to the agent as given; the caller's callback gets either the question
   * list or an EECError.
   */
  public void getQuestionList(GetQuestionListRequestParam param, final FAQDataAgent.GetQuestionListCallback callback) {
    m_faqAgent.getQuestionList(param, new FAQDataAgent.GetQuestionListCallback() {
      @Override
      public void onGetQuestionListOK(ArrayList<QuestionInfo> arrayList) {
        callback.onGetQuestionListOK(arrayList);
      }
      
      @Override
      public void onGetQuestionListError(EECError error) {
        callback.onGetQuestionListError(error);
      }
    });
  }
  
  /**
   * Wrapping mirrors the other methods here; only the parameter and result types differ.
   */
  public void getQAList(GetQAListRequestParam param, final FAQDataAgent.GetQAListCallback callback) {
    m_faqAgent.getQAList(param, new FAQDataAgent.GetQAListCallback() {
      @Override
      public void onGetQAListOK(ArrayList<QAInfo> arrayList) {
        callback.onGetQAListOK(arrayList);
      }
      
      @Override
      public void onGetQAListError(EECError error) {
        callback.onGetQAListError(error);
      }
    });
  }
  
  /**
   * Delegates to the agent's getQuestionCategoryList; the public name differs from the agent's
   * method name.
   */
  public void getQuestionCategory(final FAQDataAgent.GetQuestionCategoryCallback callback) {
    m_faqAgent.getQuestionCategoryList(new FAQDataAgent.GetQuestionCategoryCallback() {
      @Override
      public void onGetQuestionCategoryOK(ArrayList<QuestionCategory> arrayList) {
        callback.onGetQuestionCategoryOK(arrayList);
      }
      
      @Override
      public void onGetQuestionCategoryError(EECError error) {
        callback.onGetQuestionCategoryError(error);
      }
    });
  }
  
  /**
   * QAId identifies the question to mark read. The success callback carries no data.
   */
  public void markQuestionRead(int QAId, final FAQDataAgent.MarkQuestionReadCallback callback) {
    m_faqAgent.markQuestionRead(QAId, new FAQDataAgent.MarkQuestionReadCallback() {
      @Override
      public void onMarkQuestionReadOK() {
        callback.onMarkQuestionReadOK();
      }
      
      @Override
      public void onMarkQuestionReadError(EECError error) {
        callback.onMarkQuestionReadError(error);
      }
    });
  }
  
  /**
   * Sends QAContent for question QAId. The arguments are forwarded without being checked.
   */
  public void sendQuestion(int QAId, String QAContent, final FAQDataAgent.SendQuestionCallback callback) {
    m_faqAgent.sendQuestion(QAId, QAContent, new FAQDataAgent.SendQuestionCallback() {
      @Override
      public void onSendCustomServiceQuestionOK() {
        callback.onSendCustomServiceQuestionOK();
      }
      
      @Override
      public void onSendCustomServiceQuestionError(EECError error) {
        callback.onSendCustomServiceQuestionError(error);
      }
    });
  }
  
  /**
   * Reached when the agent reports an expired token; does nothing unless BaseService holds a
   * listener.
   */
  @Override
  public void onTokenExpire() {
    if (mTokenExpireListener != null) {
      mTokenExpireListener.onTokenExpire();
    }
  }
}
