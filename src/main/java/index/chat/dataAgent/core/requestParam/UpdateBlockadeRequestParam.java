/*
 * Carries a user id and whether that user's blockade flag should be on or off.
 */
package index.chat.dataAgent.core.requestParam;

public class UpdateBlockadeRequestParam {
    public int userId;
    public boolean isBlockade;

    public UpdateBlockadeRequestParam(int userId, boolean isBlockade) {
        this.userId = userId;
        this.isBlockade = isBlockade;
    }
}
