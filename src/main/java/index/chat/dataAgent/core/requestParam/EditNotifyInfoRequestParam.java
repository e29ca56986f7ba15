/*
 * Holds five on or off notification switches: an overall one plus chat, article, shipping and
 * service.
 */
package index.chat.dataAgent.core.requestParam;

import index.chat.data.profile.NotifyStatus;

public class EditNotifyInfoRequestParam {
	public NotifyStatus isNotify = NotifyStatus.TurnOn;
	public NotifyStatus isChatNotify = NotifyStatus.TurnOn;
	public NotifyStatus isArticleNotify = NotifyStatus.TurnOn;
	public NotifyStatus isShippingNotify = NotifyStatus.TurnOn;
	public NotifyStatus isServiceNotify = NotifyStatus.TurnOn;

    /**
     * The TurnOn initializers are always replaced here by the arguments, null included, because
     * this is the only constructor.
     */
    public EditNotifyInfoRequestParam(NotifyStatus isNotify, NotifyStatus isChatNotify, NotifyStatus isArticleNotify, NotifyStatus isShippingNotify, NotifyStatus isServiceNotify) {
        this.isNotify = isNotify;
        this.isChatNotify = isChatNotify;
        this.isArticleNotify = isArticleNotify;
        this.isShippingNotify = isShippingNotify;
        this.isServiceNotify = isServiceNotify;
    }
}
