/*
 * Holds a chat room name and the user ids to put in it, both stored exactly as given.
 */
package index.chat.dataAgent.core.requestParam;

import java.util.List;

public class CreateChatRoomRequestParam {

	public String chatRoomName = null;
	public List<Integer> users = null;
	
    public CreateChatRoomRequestParam(String chatRoomName, List<Integer> users) {
        this.chatRoomName = chatRoomName;
        this.users = users; 
    }
}
