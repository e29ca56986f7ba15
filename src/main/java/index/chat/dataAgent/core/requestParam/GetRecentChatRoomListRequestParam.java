/*
 * Holds only the number of recent chat rooms to request.
 */
package index.chat.dataAgent.core.requestParam;

public class GetRecentChatRoomListRequestParam {

	public int count = 0;

    public GetRecentChatRoomListRequestParam(int count) {
        this.count = count;
    }
}
