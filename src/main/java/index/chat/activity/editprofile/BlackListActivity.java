/*
 * Lists the blocked users passed in through the intent, shows their count, and lets the user
 * unblock one after confirming in a dialog. The adapter reports a row's removal request through
 * onRemoveUserFromBlackList, which builds the confirmation dialog. The OK button sends an unblock
 * request through DataService. On success the row is removed, the count is refreshed and the
 * dialog closes; on error the dialog stays open for a retry. The list is read once in onCreate,
 * and onResume builds a new adapter from it each time.
 */
package index.chat.activity.editprofile;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import index.chat.R;
import index.chat.adapter.BlackListAdapter;
import index.chat.base.EECFullScreenActivity;
import index.chat.data.profile.BlackadeUser;
import index.chat.dataAgent.UserDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.UpdateBlockadeRequestParam;
import index.chat.service.DataService;
import index.chat.widget.dialog.EECDialog;
import index.chat.widget.dialog.EECDialogFactory;

import java.util.ArrayList;

public class BlackListActivity extends EECFullScreenActivity implements
		View.OnClickListener, BlackListAdapter.OnRemoveUserFromBlackListListener
{
	private static final int ID_LIST_VIEW = R.id.id_black_list;
	private static final int ID_BLACK_LIST_COUNT = R.id.id_black_list_count;

	private static final int LAYOUT_BLACK_LIST = R.layout.layout_black_list;

	private ListView mListView = null;
	private TextView mBlackListCount = null;

	private BlackListAdapter mAdapter = null;

	private View mContentRootView = null;
	
	private EECDialog mAlertDialog = null;
	
	private LinearLayout mRemoveUserDialogContentView = null;
	
	private ArrayList<BlackadeUser> mBalckListData = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Bundle data = this.getIntent().getExtras();
		// The intent must carry extras. If nothing is stored under this key, mBalckListData is
		// null and no list or count is shown.
		mBalckListData = (ArrayList<BlackadeUser>) data.getSerializable("com.index.user.blacklist");

		initView();
	}

	private void initView()
	{
		mListView = (ListView) findViewById(ID_LIST_VIEW);
		mBlackListCount = (TextView) findViewById(ID_BLACK_LIST_COUNT);		
	}
	
	private void updateBlackListCount(int count)
	{
		// The count is appended in parentheses, so three users give the label followed by "(3)".
		String tmpString = mContext.getResources().getString(R.string.edit_profile_black_list_count)
				 + "(" + String.valueOf(count) + ")";
		mBlackListCount.setText(tmpString);
	}
	private void intBlockList()
	{
		// With null data, no adapter is set and the count text is left as it is in the layout.
		if(mBalckListData != null)
		{
			updateBlackListCount(mBalckListData.size());
			// This runs on every resume, so each resume replaces the adapter with a new one built
			// from the same list received in onCreate.
			mAdapter = new BlackListAdapter(mContext);
			mAdapter.setOnRemoveUserFromBlackListListener(this);
			mAdapter.updateData(mBalckListData);
			
			mListView.setAdapter(mAdapter);
		}
	}
	
	@Override
	protected View getContentView()
	{
		mContentRootView = getLayoutInflater().inflate(LAYOUT_BLACK_LIST, null);
		return mContentRootView;
	}

	@Override
	protected String getEECTitle()
	{
		return mContext.getResources().getString(R.string.edit_profile_black_list);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	
		// This runs after onCreate's initView, so mListView and mBlackListCount are already found.
		intBlockList();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private void handleRemoveUserFromBlackList(BlackadeUser user, final int position)
	{
		// Each request inflates a new dialog layout with new listeners. position is final so the
		// success callback removes the row that was tapped.
		mRemoveUserDialogContentView = (LinearLayout) getLayoutInflater().inflate(
				R.layout.widget_remove_black_list_dialog, null);
		
		ImageButton cancel = (ImageButton) mRemoveUserDialogContentView.findViewById(R.id.id_widget_black_list_cancel);
		final ImageButton ok = (ImageButton) mRemoveUserDialogContentView.findViewById(R.id.id_widget_black_list_ok);
		
		// A final copy is needed for the anonymous listener to capture the user.
		final BlackadeUser blackUser = user;
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mAlertDialog.dismiss();
			}
		});
		
		ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(blackUser != null)
				{
					// Disabled until the request returns so a second tap sends no second request.
					ok.setEnabled(false);
					// The request carries the user's ID and the value false.
					UpdateBlockadeRequestParam param = new UpdateBlockadeRequestParam(blackUser.userId, false);

					DataService.getInstance(mContext).updateBlockade(param, new UserDataAgent.UpdateBlockadeCallback() {
						@Override
						public void onUpdateBlockadeSuccess() 
						{
							// The row is removed at the position captured when the dialog opened,
							// and then the count is read back from the adapter. For example, five
							// users become "(4)".
							mAdapter.removeUser(position);
							updateBlackListCount(mAdapter.getCount());
							mAlertDialog.dismiss();
							
					        Toast.makeText(mContext, mContext.getResources().getString(R.string.edit_profile_unblock_user_success),
					                Toast.LENGTH_SHORT).show();
						}
						
						@Override
						public void onUpdateBlockadeError(UpdateBlockadeRequestParam param,EECError error)
						{
							// Re-enabling the button lets the user retry from the still-open
							// dialog.
							ok.setEnabled(true);
							Toast.makeText(mContext, mContext.getResources().getString(R.string.edit_profile_unblock_user_error),
									Toast.LENGTH_SHORT).show();
						}
					});	
				}
				
				
			}
		});
		
		
		// This string is passed to the factory along with the dialog content.
		String carID = getResources().getString(R.string.edit_profile_black_list_remove);
		mAlertDialog = EECDialogFactory.createDialog(this, mRemoveUserDialogContentView,carID);
		// With the close button hidden, only the cancel and OK buttons in the content dismiss the
		// dialog through these listeners.
		mAlertDialog.setCloseBtnVisible(View.INVISIBLE);
		mAlertDialog.show();
	}
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
	}

	@Override
	public void onRemoveUserFromBlackList(BlackadeUser user, int position)
	{
		// The adapter calls this when a row asks to be removed, passing the user and the row
		// index.
		handleRemoveUserFromBlackList(user, position);
	}
}
