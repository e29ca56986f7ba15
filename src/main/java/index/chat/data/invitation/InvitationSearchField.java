/*
 * Lists the search fields offered when inviting friends, each tied to an Android string resource
 * id; toString turns that id into the localized label, so anything that prints a constant shows
 * translated text.
 */
package index.chat.data.invitation;

import android.content.Context;

import index.chat.R;
import index.chat.base.ResourceCenter;

/** 邀請好友 - 搜尋欄位選單 - Dropdown 列表 */
public enum InvitationSearchField {
    NICKNAME(R.string.invitation_search_field_nickname),
    HOMETOWN(R.string.invitation_search_field_home_town),
    WORKAREA(R.string.invitation_search_field_work_area),
    COMPANY(R.string.invitation_search_field_company),
    MOBILE(R.string.invitation_search_field_mobile);

    int mStringResource;

    InvitationSearchField(int stringResource) {
        mStringResource = stringResource;
    }

    public int getStringResource() {
        return mStringResource;
    }

    @Override
    public String toString() {
        // ResourceCenter must already hold the application context when this runs.
        Context context = ResourceCenter.getInstance().getApplicationContext();
        return context.getResources().getString(mStringResource);
    }
}
