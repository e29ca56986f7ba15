/*
 * Fields a friend search can target, each bound to an Android string resource. getStringResource
 * returns the raw ID, while toString resolves it through the application context, so the label
 * follows the current locale.
 */
package index.chat.data.friend;

import index.chat.R;
import index.chat.base.ResourceCenter;

public enum FriendSearchField {
	NICKNAME(R.string.invitation_search_field_nickname),
	HOMETOWN(R.string.invitation_search_field_home_town),
	WORKAREA(R.string.invitation_search_field_work_area),
	COMPANY(R.string.invitation_search_field_company),
	MOBILE(R.string.invitation_search_field_mobile);

	int mStringResource;

	private FriendSearchField(int resouce) {
		mStringResource = resouce;
	}

	public int getStringResource() {
		return mStringResource;
	}

	@Override
	public String toString() {
		return ResourceCenter.getInstance().getApplicationContext().getResources().getString(mStringResource);
	}

}
