/*
 * Maps each searchable user attribute to the string the server expects, which can differ from the
 * constant name.
 */
package index.chat.data.invitation;

/**
 * 邀請好友 - Data Model - 搜尋好友類別型態
 */
public enum SearchUserKeywordType {
    	NICKNAME("NAME"), //姓名
    	HOMETOWN("HOMETOWN"), //故鄉
    	WORKAREA("WORKPLACE"), //工作
    	COMPANY("JOB"), //職務
    	MOBILE("MOBILE"); //手機
    	
    	private final String type;

    	SearchUserKeywordType(String type) {
    		this.type = type;
    	}

    	/**
    	 * Compares against that server string, so WORKAREA matches "WORKPLACE" but not "WORKAREA";
    	 * null gives false.
    	 */
    	public boolean equalsName(String controlType) {
    		if (controlType == null)
    			return false;
    		else
    			return type.equals(controlType);
    	}

    	@Override
    	public String toString() {
    		return type;
    	}
}
