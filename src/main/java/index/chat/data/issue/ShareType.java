/*
 * Lists the share targets, each with an icon drawable id and a label string id, which
 * getmImageResource and getStringResource return.
 */
package index.chat.data.issue;

import index.chat.R;

public enum ShareType
{
	FACEBOOK(R.drawable.icon_facebook_share, R.string.share_facebook), 
	GOOGLE(R.drawable.icon_googleplus, R.string.share_google), 
	LINE(R.drawable.icon_line, R.string.share_line);
	
	int mImageResource;
	int mStringResource;
	
	ShareType(int imageResource, int stringResource)
	{
		mImageResource = imageResource;
		mStringResource = stringResource;
	}

	public int getmImageResource() {
		return mImageResource;
	}

	public int getStringResource() {
		return mStringResource;
	}
}
