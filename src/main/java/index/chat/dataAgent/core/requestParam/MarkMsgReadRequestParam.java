/*
 * Names a chat room and a message id for a mark-as-read request. It has no constructor, so callers
 * set the fields after creating it.
 */
package index.chat.dataAgent.core.requestParam;

public class MarkMsgReadRequestParam {

	public String chatRoomId = null;
	public String messageId = null;


}
