/*
 * One shared entry point to RemitDataAgent for the ER query, fee queries, the bank list, creating
 * and querying orders, and bank-account verification. Each method passes its arguments and the
 * caller's callback straight to the agent, so results and errors arrive exactly as the agent
 * reports them. Token expiry is forwarded to the BaseService listener when one is set.
 */
package index.chat.service;

import android.content.Context;

import index.chat.base.BaseService;
import index.chat.base.ResourceCenter;
import index.chat.dataAgent.BaseDataAgent;
import index.chat.dataAgent.RemitDataAgent;
import index.chat.dataAgent.core.requestParam.remit.CreateRemitOrderRequestParam;
import index.chat.dataAgent.core.requestParam.remit.QueryFeeRequestParam;

/**
 * 汇款服务的代理类
 */
public class RemitService extends BaseService implements BaseDataAgent.ITokenExpireListener {
  protected RemitDataAgent m_remitAgent = null;
  private Context mContext = null;
  private static RemitService m_instance = null;
  
  /**
   * The agent receives the context passed in and this service as its
   * BaseDataAgent.ITokenExpireListener.
   */
  private RemitService(Context context) {
    mContext = ResourceCenter.getInstance().getApplicationContext();
    m_remitAgent = new RemitDataAgent(context, this);
  }

  /**
   * Creates the instance lazily. The context argument is ignored; the application context is used
   * instead.
   */
  public static final RemitService getInstance(Context context) {
    if(m_instance == null) {
      m_instance = new RemitService(ResourceCenter.getInstance().getApplicationContext());
    }
    return m_instance;
  }
  
  @Override
  public void onTokenExpire() {
    if (mTokenExpireListener != null) {
      mTokenExpireListener.onTokenExpire();
    }
  }

  public void queryER(RemitDataAgent.QueryERCallback callback) {
    m_remitAgent.queryER(callback);
  }

  public void queryFee(QueryFeeRequestParam param, final RemitDataAgent.QueryFeeCallback callback) {
    m_remitAgent.queryFee(param, callback);
  }

  public void queryBankList(RemitDataAgent.QueryBankListCallback callback) {
    m_remitAgent.queryBankList(callback);
  }

  public void createRemitOrder(CreateRemitOrderRequestParam param,
                               final RemitDataAgent.CreateRemitOrderCallback callback) {
    m_remitAgent.createRemitOrder(param, callback);
  }

  /**
   * page is passed through unchanged; the agent decides how pages are numbered.
   */
  public void queryRemitOrder(int page, RemitDataAgent.QueryRemitOrderCallback callback) {
    m_remitAgent.queryRemitOrder(page, callback);
  }

  public void querySingleRemitOrder(String orderId, RemitDataAgent.QuerySingleRemitOrderCallback callback) {
    m_remitAgent.querySingleRemitOrder(orderId, callback);
  }

  /**
   * accountNumber and branchCode are forwarded unchanged, and the outcome arrives on callback.
   */
  public void verifyBankAccount(String accountNumber, String branchCode,
                                RemitDataAgent.VerifyBankAccountCallback callback) {
    m_remitAgent.verifyBankAccount(accountNumber, branchCode, callback);
  }
}
