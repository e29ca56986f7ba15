/*
 * Has no constructor, so callers create it empty and then set each field directly.
 */
package index.chat.dataAgent.core.requestParam;

public class GetChatRoomMsgRequestParam {

	public String chatRoomId = null;
	public String messageId = null;
	public boolean isMore = false;
	public int count = 0;
}
