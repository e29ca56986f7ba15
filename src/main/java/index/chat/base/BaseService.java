/*
 * Holds the single token-expiry listener of a service; each set call replaces the previous
 * listener.
 */
package index.chat.base;

/**
 * 所有 Service 的撰寫模型
 *
 */
public class BaseService {

    protected IServiceTokenExpireListener mTokenExpireListener = null;

    public void setServiceTokenExpireListener(IServiceTokenExpireListener listener) {
        mTokenExpireListener = listener;
    }

    public interface IServiceTokenExpireListener {
        void onTokenExpire();
    }
}
