/*
 * Pairs a chat message with the id of its target chat room.
 */
package index.chat.dataAgent.core.requestParam;

import index.chat.data.MessageData.MessageData;

public class SendMsgDataRequestParam {
    public MessageData messageData;
    public String	chatRoomId;
}
