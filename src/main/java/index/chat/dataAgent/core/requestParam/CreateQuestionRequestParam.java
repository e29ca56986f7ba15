/*
 * Holds a requester's name and phone, a category string and the message text for a new question.
 */
package index.chat.dataAgent.core.requestParam;

public class CreateQuestionRequestParam {
	public String userName = null;
	public String userPhone = null;
	public String category = null;
	public String msg = null;

    public CreateQuestionRequestParam(String userName, String userPhone, String category, String msg) {
    	this.userName = userName;
        this.userPhone = userPhone;
        this.category = category;
        this.msg = msg;
    }
}
