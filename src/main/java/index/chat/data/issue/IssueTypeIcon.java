/*
 * Maps each article category to its icon drawable id; the constants carry the same names as
 * ArticleCategory, and getmImageResource returns the id.
 */
package index.chat.data.issue;

import index.chat.R;

public enum IssueTypeIcon
{
	ALL(R.drawable.icon_issue_category_all),
	QA(R.drawable.icon_issue_category_qa),
	WORK(R.drawable.icon_issue_category_work),
	EMOTION(R.drawable.icon_issue_category_emotion),
	GAME(R.drawable.icon_issue_category_game),
	SHOPPING(R.drawable.icon_issue_category_shopping);
	
	int mImageResource;
	
	IssueTypeIcon(int imageResource)
	{
		mImageResource = imageResource;
	}

	public int getmImageResource() {
		return mImageResource;
	}
}
