/*
 * Base for the status-specific middle areas of the receipt screen. The constructor stores the
 * context, the fixed order status and the holder. Subclasses build their view in getContentView
 * and reach the order and navigation only through the holder.
 */
package index.chat.activity.remit.receipt.receiptHandler;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import index.chat.data.remit.OrderType;
import index.chat.data.remit.RemitOrderItem;

/**
 * {@link BaseOrderTypeViewHandler}视图扩展类，实现付款状态的中间区域视图回调
 * {@link OrderTypeViewHolder} 主视图回调
 */
abstract public class BaseOrderTypeViewHandler {
    public BaseOrderTypeViewHandler(Context c, OrderType orderType,
            OrderTypeViewHolder holder) {
        mContext = c;
        mOrderType = orderType;
        mHolder = holder;
    }

    /** 获取实现中间区域的视图 */
    abstract public View getContentView();
    /**
     * Called by the host activity on each resume.
     */
    abstract public void onVisible();

    // 各实现子类，必实现的回调。用于获取数据或者调起页面
    public interface OrderTypeViewHolder {
        /** 关闭当前Activity回调，与制定者约定了中间区域内的关闭按钮。 即调用 关闭当前Activity */
        public void closeActivity();

        /** 获取当前显示的Order 实体 */
        public RemitOrderItem getOrderItem();

        /** 启动一个Activity Class */
        public void startActitity(Class<?> intentClass);
        
        /**
         * Same signature as Activity's method, so an Activity that implements this interface
         * satisfies it without extra code.
         */
        public void startActivityForResult(Intent intent,int requestCode);
    }

    protected Context mContext;
    protected OrderType mOrderType;
    protected OrderTypeViewHolder mHolder;
}
