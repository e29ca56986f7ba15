/*
 * Collects the string constants that callers use as keys when storing a value and reading it back.
 * Keeping them in one place means both sides use the same spelling.
 */
package index.chat.base;

public class SerializableKeys {
	/**
	 * Each value is the literal key that gets stored, so changing one breaks the link between code
	 * that writes under the old string and code that reads under the new one.
	 */
	public static final String KEY_REMIT_HISTORY_INFO				= "com.index.title" ;
	public static final String KEY_TITLE							= "com.index.title" ;
	public static final String KEY_URL								= "com.index.ser.url" ;
	public static final String KEY_ISSUE_ITEM						= "com.index.ser.issue.item" ;
	public static final String KEY_ISSUE_REPLAY_ITEM 				= "com.index.ser.issue.issuereply"; 
	public static final String KEY_ISSUE_SEARCH_INFO				= "com.index.ser.issue.searchinfo"; 
	public static final String KEY_PRE_REGISTER_INFO				= "com.index.ser.issue.preregister"; 
	public static final String KEY_REMIT_MONEY_INFO                 = "com.index.ser.remit.money.info" ;
	public static final String KEY_REMIT_MONEY_PAYEE_INFO			= "com.index.ser.remit.money.payee.info";
	public static final String KEY_REMIT_ORDER_INFO					= "com.index.ser.remit.order.info";	
	public static final String KEY_CUSTOM_SERVICE_QUESTION_ID 		= "com.index.ser.customservice.questionid" ;
	public static final String KEY_CARGO_SHIPPING_ID				= "com.index.ser.cargo.shippingid" ;
	public static final String KEY_SER_USER							= "com.index.ser.user";
	public static final String KEY_OPEN_USER_INFO_FORM_CHATROOM		= "com.index.ser.openuserinfofromchatroom";
	public static final String KEY_SER_CHAT_ROOM					= "com.index.ser.chatroom";
	public static final String KEY_SER_CHAT_ROOM_ID 				= "com.index.ser.chatroomid"; 
	public static final String KEY_CHANGE_LOCALE					= "com.index.ser.change.locale";
	public static final String KEY_NEWS_URL							= "com.index.ser.newsurl";
	/**
	 * Most keys share the "com.index.ser." prefix; this one and KEY_STORE_INFO use other prefixes,
	 * and callers must use them exactly as written here.
	 */
	public static final String KEY_BLACKADE_USERS					= "com.index.user.blacklist";
	public static final String KEY_SEARCH_USER_INFO					= "com.index.ser.searchuserinfo";
	public static final String KEY_SER_SEARCH_FRIEND				= "com.index.ser.searchfriend";	
	public static final String KEY_OFFICIAL_GROUP_AVATAR			= "com.index.ser.group.avatar";	
	public static final String KEY_GROUP_MEMBER						= "com.index.ser.group.member";
	public static final String KEY_SEARCH_STORE_INFO				= "com.index.ser.searchstoreinfo";
	public static final String KEY_STORE_INFO						= "com.index.store.storeinfo";
	public static final String KEY_GROUP_INFO						= "com.index.ser.group.info";
	public static final String KEY_GROUP_TYPE						= "com.index.ser.group.type";
	public static final String KEY_REMIT_PAYEE_MGR_ITEM				= "com.index.ser.remit.payee.mgr.item";
	public static final String KEY_REMIT_PAYEE_OPTION				= "com.index.ser.remit.payee.option";
	public static final String KEY_REMIT_FAQ_MARKET_DETAIL			= "com.index.ser.remit.faq.market.detail";
}
