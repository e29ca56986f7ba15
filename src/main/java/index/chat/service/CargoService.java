package index.chat.service;

import android.content.Context;

import index.chat.base.BaseService;
import index.chat.base.ResourceCenter;
import index.chat.dataAgent.BaseDataAgent;
import index.chat.dataAgent.CargoDataAgent;
import index.chat.dataAgent.core.requestParam.CreateShippingOrderRequestParam;

/**
 * Thin facade over CargoDataAgent (the shipping orders). Like RemitService, each method hands the
 * caller's callback straight to the agent.
 */
public class CargoService extends BaseService implements BaseDataAgent.ITokenExpireListener {
  protected CargoDataAgent m_cargoAgent = null;
  private Context mContext = null;
  private static CargoService m_instance = null;
  
  private CargoService(Context context) {
    mContext = context;
    // The service passes itself as the agent's token listener, so expiry reaches onTokenExpire
    // below.
    m_cargoAgent = new CargoDataAgent(context, this);
  }
  
  /**
   * Takes no context, like EmojiService: the single instance is built on ResourceCenter's
   * application context.
   */
  public static final CargoService getInstance() {
    // The instance is built on the first call and kept; every later call returns the same one.
    if (m_instance == null) {
      m_instance = new CargoService(ResourceCenter.getInstance().getApplicationContext());
    }
    return m_instance;
  }
  
  /**
   * Forwards token expiry to the BaseService listener, if one is set.
   */
  @Override
  public void onTokenExpire() {
    // With no listener set, the expiry is dropped.
    if (mTokenExpireListener != null) {
      mTokenExpireListener.onTokenExpire();
    }
  }
  
  public void createShippingOrder(CreateShippingOrderRequestParam param,
                                  CargoDataAgent.OnCreateShippingOrderCallback callback) {
    m_cargoAgent.createShippingOrder(param, callback);
  }
  
  public void getCargoCountryInfo(CargoDataAgent.OnGetBoxSizeCallback callback) {
    m_cargoAgent.getCargoCountryInfo(callback);
  }
  
  /**
   * Offset and count go to the agent unchanged, and paging is left to it.
   */
  public void getShippingOrder(int offset, int count, CargoDataAgent.OnGetShippingOrderCallback callback) {
    m_cargoAgent.getShippingOrder(offset, count, callback);
  }
  
  public void markShippingOrderRead(int orderId, CargoDataAgent.OnMarkShippingOrderReadCallback callback) {
    m_cargoAgent.markShippingOrderRead(orderId, callback);
  }
  
  public void getOrderDetail(int orderId, CargoDataAgent.OnGetCargoOrderDetailCallback callback) {
    m_cargoAgent.getOrderDetail(orderId, callback);
  }
  
  public void getShippingOrderUnreadCount(CargoDataAgent.GetShippingOrderUnReadCountCallback callback) {
    m_cargoAgent.getShippingOrderUnreadCount(callback);
  }
}
