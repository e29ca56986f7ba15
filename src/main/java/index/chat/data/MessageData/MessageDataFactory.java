/*
 * Turns one JSON chat message into the MessageData subclass matching its CONTENT.TYPE, so callers
 * get a typed object from a single call.
 */
package index.chat.data.MessageData;

import index.chat.dataAgent.FileHelper;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDataFactory {
	public static MessageData createMessageData(JSONObject json) throws JSONException, ParseException {
		MessageData messageData = null;
		// The same TYPE field is read again inside the base constructor, so the chosen subclass
		// and its messageType always agree.
		MessageType type = MessageType.getFromValue(json.getJSONObject("CONTENT").getString("TYPE"));

		switch (type) {
		case TEXT:
			messageData = new TextMessageData(json);
			break;

		case ADDUSER:
			messageData = new AddUserMessageData(json);
			break;

		case REMOVEUSER:
			messageData = new RemoveUserMessageData(json);
			break;

		case EMOJI:
			messageData = new EmojiMessageData(json);
			break;

		case IMAGE:
			// Image and file messages also get a local path built from the chat room and message
			// ids; the base constructor has already set those ids by this point.
			messageData = new ImageMessageData(json);
			((ImageMessageData) messageData).filePath = FileHelper.getInstance().getChatRoomFilePath(messageData.chatRoomId,
					messageData.messageId);
			break;

		case FILE:
			messageData = new FileMessageData(json);
			((FileMessageData) messageData).filePath = FileHelper.getInstance().getChatRoomFilePath(messageData.chatRoomId,
					messageData.messageId);
			break;

		// UNKNOW and any type without a case fall back to the base class, keeping only the shared
		// fields.
		default:
			messageData = new MessageData(json);
		}
		return messageData;
	}
}
