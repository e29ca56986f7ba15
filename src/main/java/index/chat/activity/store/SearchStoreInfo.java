/*
 * Carries the search keyword from StoreActivity to SearchStoreActivity as a Serializable extra.
 */
package index.chat.activity.store;

import java.io.Serializable;

public class SearchStoreInfo implements Serializable{
	public String keyword = null;

	@Override
	public String toString() {
		return "[SearchStoreInfo] keyword = " + keyword;
	}
}
