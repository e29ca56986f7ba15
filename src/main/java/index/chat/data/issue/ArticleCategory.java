/*
 * Lists the article categories with the exact strings used by the server; toString returns that
 * string, and equalsName matches against it, giving false for null.
 */
package index.chat.data.issue;

/** 文章類別 - Dropdown 列表 */
public enum ArticleCategory {
		ALL("ALL"),
		QA("QA"),
		WORK("WORK"),
		EMOTION("EMOTION"),
		GAME("GAME"),
		SHOPPING("SHOPPING");
	
		private final String category;

	    ArticleCategory(String category) {
	        this.category = category;
	    }

	    public boolean equalsName(String controlType) {
	        if (controlType == null) 
	        	return false;
	        else 
	        	return category.equals(controlType);
	    }

	    @Override
	    public String toString() {
	        return category;
	    }

}
