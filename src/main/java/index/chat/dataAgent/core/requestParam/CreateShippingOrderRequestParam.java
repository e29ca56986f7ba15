/*
 * Holds the contact, destination, box and timing details plus an image path for a shipping order
 * request. All values are stored as given, and boxCount is the only numeric field.
 */
package index.chat.dataAgent.core.requestParam;

public class CreateShippingOrderRequestParam {
	public String userPhone = null;
	public String userId = null;
	public String country = null;
	public String boxSize = null;
	public String userAddress = null;
	public String contactTime = null;
	public String receiveTime = null;
	public String imagePath = null;
	public int boxCount = 0;
	public String userName = null;
	public String message = null;

    /**
     * The parameter order differs from the field order: userName comes first and boxCount sits
     * between boxSize and userAddress. Callers must follow this signature, not the field list.
     */
    public CreateShippingOrderRequestParam(String userName, String userPhone, String userId, String country, String boxSize, int boxCount, String userAddress, String contactTime, String receiveTime, String message, String imagePath) {
        this.userPhone = userPhone;
        this.userId = userId;
        this.country = country;
        this.boxSize = boxSize;
        this.userAddress = userAddress;
        this.contactTime = contactTime;
        this.receiveTime = receiveTime;
        this.imagePath = imagePath;
        this.boxCount = boxCount;
        this.userName = userName;
        this.message = message;
    }
}
