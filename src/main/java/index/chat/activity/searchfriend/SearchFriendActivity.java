/*
 * Shows the friends whose names match a keyword passed in the launch intent and returns the tapped
 * friend to the caller. The search info is read once in onCreate. Each onResume asks DataService
 * for the friend list, and the callback filters the users and pushes the result into the adapter.
 * Tapping a row puts that User in the result and finishes.
 */
package index.chat.activity.searchfriend;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import index.chat.R;
import index.chat.base.EECFullScreenActivity;
import index.chat.data.chat.Group;
import index.chat.data.chat.User;
import index.chat.data.invitation.SearchUserInfo;
import index.chat.data.invitation.SearchUserKeywordType;
import index.chat.dataAgent.LoginDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.service.DataService;

import java.util.ArrayList;
import java.util.List;

public class SearchFriendActivity extends EECFullScreenActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    SearchFriendAdapter mSearchFriendAdapter;

    private View mContentRootView;
    private SearchUserInfo mSearchInfo;
    private ListView mFriendListView;

    @Override
    protected View getContentView() {
        mContentRootView = getLayoutInflater().inflate(R.layout.layout_friend_search, null);
        return mContentRootView;
    }

    @Override
    protected String getEECTitle() {
        return getResources().getString(R.string.issue_search_result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without extras mSearchInfo stays null, and the filter then yields an empty list.
        if (getIntent().getExtras() != null) {
            mSearchInfo = (SearchUserInfo) getIntent().getSerializableExtra("com.index.ser.searchfriend");
            Log.d("SearchFriendActivity", "SearchInfo: " + mSearchInfo);
        }
        initView();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requested on every resume, so the list is fetched again each time the screen comes back.
        requestData();
    }

    private void requestData() {
        DataService service = DataService.getInstance(SearchFriendActivity.this);
        service.getFriends(new LoginDataAgent.GetFriendCallback() {
            @Override
            public void onGetFriendCallback(List<User> users, List<Group> groups) {
                filterFriendsByKeyWord(users, groups);
            }

            @Override
            public void onGetFriendError(EECError err) {

            }
        });
    }

    private void filterFriendsByKeyWord(List<User> users, List<Group> groups) {

        List<User> filteredUsers = new ArrayList<User>();

        // Only nickname searches produce rows; any other keyword type leaves the list empty, and
        // groups are never searched.
        if (mSearchInfo != null && mSearchInfo.keywordType.equals(SearchUserKeywordType.NICKNAME)) {
            for (int i = 0 ; i < users.size() ; i++) {
                User user = users.get(i);
                // Case-insensitive substring match: keyword "an" matches a user named "Anna",
                // since "anna".indexOf("an") is 0.
                if (user.name.toLowerCase().indexOf(mSearchInfo.keyword
                        .toLowerCase()) > -1) {
                    filteredUsers.add(user);
                }
            }
        }

        // updateData only swaps the list, so notifyDataSetChanged is needed to redraw the rows.
        mSearchFriendAdapter.updateData(filteredUsers);
        mSearchFriendAdapter.notifyDataSetChanged();
	}

    private void initView() {
        mFriendListView = (ListView) mContentRootView.findViewById(R.id.id_friend_list);
        mSearchFriendAdapter = new SearchFriendAdapter(this);
        mFriendListView.setAdapter(mSearchFriendAdapter);
        mFriendListView.setOnItemClickListener(this);
    }

    /**
     * Returns the clicked user to the caller
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The position indexes straight into the filtered list the adapter holds.
        bundle.putSerializable("com.index.ser.user",
                (User) mSearchFriendAdapter.getItem(position));
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {

        default:
            break;
        }
    }
}
