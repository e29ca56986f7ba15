/*
 * Wraps a list of book ids for an e-book info request, kept by reference.
 */
package index.chat.dataAgent.core.requestParam;

import java.util.ArrayList;

public class GetEBookInfoRequestParam {
	public ArrayList<Integer> books;
	
	public GetEBookInfoRequestParam(ArrayList<Integer> books) {
		this.books = books;
	}
}
