/*
 * Shows one group, chosen by an int id from the launching intent, and lets the user edit its name,
 * description and avatar, invite users, and remove members or pending invites. onCreate binds the
 * views and sets up the invite grid. onResume, and each successful edit, calls getGroupInfo. Its
 * callback, onGetGroupInfoOK, rebuilds the member and invite lists and refreshes both grids and
 * their counts. Each place that builds mInviteUsers puts a null at index 0 as the add entry;
 * tapping it opens the member picker. The camera, gallery and remove options each send a
 * ChangeGroupAvatarRequestParam with this activity as the callback, and share mAvatarPath and
 * mProgressDialog with those callbacks.
 */
package index.chat.activity.chat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import index.chat.R;
import index.chat.activity.chat.adapter.GroupAddMemberAdapter;
import index.chat.activity.chat.adapter.GroupMemberAdapter;
import index.chat.base.EECFullScreenActivity;
import index.chat.base.ImageUtil;
import index.chat.base.IntentPathUtil;
import index.chat.base.ResourceCenter;
import index.chat.data.chat.User;
import index.chat.data.creategroup.SelectedGroupMember;
import index.chat.data.group.GroupInfo;
import index.chat.dataAgent.GroupDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.AddGroupMemberRequestParam;
import index.chat.dataAgent.core.requestParam.ChangeGroupAvatarRequestParam;
import index.chat.dataAgent.core.requestParam.EditGroupDescRequestParam;
import index.chat.dataAgent.core.requestParam.EditGroupNameRequestParam;
import index.chat.dataAgent.core.requestParam.RemoveGroupMemberRequestParam;
import index.chat.service.DataService;
import index.chat.widget.CircularImageView;
import index.chat.widget.dialog.EECDialog;
import index.chat.widget.dialog.EECDialogFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity is itself the member-grid removal listener, the click handler for the name,
 * description and avatar views, and the callback for group-info and avatar requests, so several
 * requests pass this instead of an anonymous callback.
 */
public class EditGroupActivity extends EECFullScreenActivity
        implements GroupMemberAdapter.OnMemerRemoveListener,
        View.OnClickListener,
        GroupDataAgent.GetGroupInfoCallback,
        GroupDataAgent.ChangeGroupAvatarCallback
{
    /**
     * Inflated in getContentView; every findViewById in initViews searches inside the resulting
     * root view.
     */
    private static final int LAYOUT_EDIT_GROUP = R.layout.layout_edit_group;

    private static final int ID_INVITE_NOW_GRIDVIEW = R.id.id_edit_group_invite_now_gridview;
    private static final int ID_GROUP_MEMBER_GRIDVIEW = R.id.id_edit_group_member_gridview;
    private static final int ID_GROUP_MEMBER_COUNT = R.id.id_edit_group_member_count;
    private static final int ID_GROUP_INVITE_COUNT = R.id.id_edit_group_invite_count;
    private static final int ID_GROUP_NAME = R.id.id_edit_group_group_name;
    private static final int ID_GROUP_DESCRIPTION = R.id.id_edit_group_group_description;
    private static final int ID_CHANGE_GROUP_NAME = R.id.id_edit_group_edit_group_name;
    private static final int ID_CHANGE_GROUP_DESCRIPTION = R.id.id_edit_group_edit_group_description;

    /**
     * Tapping the avatar opens the change-avatar options dialog; it shows the server avatar once
     * loadAvatar gets a bitmap.
     */
    private static final int ID_GROUP_AVATAR = R.id.id_edit_group_avatar;

    /**
     * Assigned in getContentView; initViews, the soft-keyboard hiding and the Runnable posts all
     * depend on it being set first.
     */
    private View mContentRootView = null;

    private GridView mInviteGridView = null;
    private GridView mGroupMemberGridView = null;

    private TextView mGroupMemberCount = null;
    private TextView mGroupInviteCount = null;

    private TextView mGroupName = null;
    private TextView mGroupDescription = null;

    private ImageView mChangeGroupName = null;
    private ImageView mChangeGroupDescription = null;

    private GroupMemberAdapter mMemberAdapter = null;
    private GroupAddMemberAdapter mInviteAdapter = null;

    private CircularImageView mGroupAvatar = null;

    /**
     * Holds a null add entry at index 0, followed by the pending invitees; the adapter and the
     * invite count both depend on that leading slot.
     */
    private List<User> mInviteUsers = null;
    /**
     * Current group members as returned by the last successful group-info request; also used to
     * filter picker results so existing members are not invited again.
     */
    private List<User> mGroupMembers = null;

    /**
     * Shared by the name dialog and the description dialog; each open replaces it with a new
     * dialog.
     */
    private EECDialog mEditGroupDialog = null;
    /**
     * Holds the change-avatar options dialog so the option listener can dismiss it before acting.
     */
    private EECDialog mAlertDialog = null;

    private LinearLayout mEditGroupDialogContentView = null;
    private LinearLayout mChangeAvatarDialogContentView = null;

    /**
     * Path of the avatar image being uploaded: the camera target file before capture, then the
     * processed image; deleted and cleared after a successful upload.
     */
    private String mAvatarPath = null;

    /**
     * Shown while an avatar is processed or uploaded; the avatar callbacks dismiss it only if it
     * is non-null and showing, since removeAvatar sends a request without one.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Stays -1 until onCreate reads the extra; every request built in this class sends this id.
     */
    private int mGroupId = -1;

    /**
     * Trimmed text captured when a dialog opens; the dialog's OK handler compares the trimmed
     * input against it to skip requests that change nothing.
     */
    private String mOriGroupName = null;
    private String mOriGroupDesc = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getInt returns 0 when the key is absent, so only an explicit -1 in the extras
        // reaches the error toast branch.
        mGroupId = getIntent().getExtras().getInt("com.index.ser.group.info");
        if(mGroupId != -1)
        {
            // initViews must run before initAddGroupMemberGrid, because the latter sets an adapter
            // on the invite grid that initViews looked up.
            initViews();
            resizeViews();
            initAddGroupMemberGrid();

        }else{

            Toast.makeText(mContext, mContext.getResources().getString(R.string.edit_group_loading_group_info_error),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void initViews()
    {
        // Each lookup searches mContentRootView, so getContentView must already have run and
        // stored the inflated layout.
        mInviteGridView = (GridView)mContentRootView.findViewById(ID_INVITE_NOW_GRIDVIEW);
        mGroupMemberGridView = (GridView)mContentRootView.findViewById(ID_GROUP_MEMBER_GRIDVIEW);

        mGroupMemberCount = (TextView) mContentRootView.findViewById(ID_GROUP_MEMBER_COUNT);
        mGroupInviteCount = (TextView) mContentRootView.findViewById(ID_GROUP_INVITE_COUNT);

        mGroupName = (TextView)mContentRootView.findViewById(ID_GROUP_NAME);
        mGroupDescription = (TextView)mContentRootView.findViewById(ID_GROUP_DESCRIPTION);

        mChangeGroupName = (ImageView) mContentRootView.findViewById(ID_CHANGE_GROUP_NAME);
        mChangeGroupDescription = (ImageView) mContentRootView.findViewById(ID_CHANGE_GROUP_DESCRIPTION);

        mGroupAvatar = (CircularImageView)mContentRootView.findViewById(ID_GROUP_AVATAR);
        mGroupAvatar.setOnClickListener(this);

        mChangeGroupName.setOnClickListener(this);
        mChangeGroupDescription.setOnClickListener(this);

        // Both labels show a count of zero until the first group-info response replaces them.
        updateGroupMemberCount(0);
        updateGroupInviteCount(0);

        mInviteGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the null add entry; taps on real invitees do nothing here, since
                // their removal goes through the adapter's own remove listener.
                if(position == 0)
                {
                    startAddGroupMemeberPicker();
                }
            }
        });
    }

    /**
     * Sets the invite grid to a quarter of the screen height by changing its existing
     * RelativeLayout params in place; for example, a 1920-pixel screen gives a 480-pixel grid.
     */
    private void resizeViews()
    {
        int height = ResourceCenter.getInstance().getScreenHeight();
        int gridViewHeight = height / 4;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mInviteGridView.getLayoutParams();
        layoutParams.height = gridViewHeight;
    }

    /**
     * Passes the picker every current member plus every real invitee, so they appear preselected.
     * The null add entry is skipped by the null check. The result returns to onActivityResult
     * under request code 1006.
     */
    private void startAddGroupMemeberPicker()
    {
        Intent groupMemberPickIntent = new Intent();
        groupMemberPickIntent.setClass(this, EditGroupMemberPickerActivity.class);
        List<User> selectedUsers = new ArrayList<User>();
        for(User user :  mGroupMembers)
        {
            selectedUsers.add(user);
        }

        for(User user : mInviteUsers)
        {
            if(user != null)
                selectedUsers.add(user);
        }

        // The selection extra is only attached once the invite adapter exists;
        // initAddGroupMemberGrid creates it during onCreate.
        if(mInviteAdapter != null)
        {
            SelectedGroupMember member = new SelectedGroupMember();
            member.users = selectedUsers;
            groupMemberPickIntent.putExtra("com.index.ser.group.member", member);
        }

        startActivityForResult(groupMemberPickIntent, 1006);
    }

    /**
     * Starts both lists empty apart from the add slot, so the grid shows just the add entry until
     * group info arrives. The remove listener is attached here, and only to an adapter created
     * here.
     */
    private void initAddGroupMemberGrid()
    {
        mInviteUsers = new ArrayList<User>();
        mGroupMembers = new ArrayList<User>();
        // The first invite slot is the "add member" entry
        mInviteUsers.add(null);

        if(mInviteAdapter == null)
        {
            mInviteAdapter = new GroupAddMemberAdapter(mContext);
            mInviteAdapter.setOnAddMemberRemoveListener(new GroupAddMemberAdapter.OnAddMemerRemoveListener() {
                @Override
                public void OnAddMemberRemove(int userId, int position) {

                    // A pending invite is withdrawn with the same remove-member request used for
                    // members, keyed by group id and user id.
                    RemoveGroupMemberRequestParam requestParam = new RemoveGroupMemberRequestParam(mGroupId, userId);
                    DataService.getInstance(mContext).removeGroupMember(requestParam, new GroupDataAgent.RemoveGroupMemberCallback() {
                        @Override
                        public void onRemoveGroupMemberOK() {

                            Toast.makeText(mContext, mContext.getResources().getString(R.string.edit_group_remove_member_success),
                                    Toast.LENGTH_SHORT).show();
                            // Refetching the group, rather than editing the local list, lets the
                            // server's member and invite lists become the single source for the
                            // grids.
                            getGroupInfo();
                        }

                        @Override
                        public void onRemoveGroupMemberError(RemoveGroupMemberRequestParam requestParam, EECError error) {

                            // Every error, permission denied included, shows the same
                            // removal-failed toast here.
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.edit_group_remove_member_error),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });

            mInviteAdapter.updateData(mInviteUsers);
            mInviteGridView.setAdapter(mInviteAdapter);
        }
    }

    private void getGroupInfo()
    {
        DataService.getInstance(mContext).getGroupInfo(mGroupId, this);
    }

    /**
     * Inflates new dialog content on each open, fills it with the current trimmed name and keeps
     * that as mOriGroupName. OK sends an edit only when the trimmed input differs. For example, "
     * Team " against "Team" counts as unchanged and just dismisses. On success the keyboard is
     * hidden, the dialog is dismissed and cleared, and the group is refetched; on error the dialog
     * stays open.
     */
    private void showChangeGroupNameDialog()
    {
        this.mEditGroupDialogContentView = (LinearLayout) getLayoutInflater().inflate(R.layout.widget_edit_group_dialog, null);

        final EditText editText = (EditText)this.mEditGroupDialogContentView.findViewById(R.id.id_widget_edit_group_dialog_edittext);
        ImageButton buttonOK = (ImageButton)mEditGroupDialogContentView.findViewById(R.id.id_widget_edit_group_dialog_ok);
        ImageButton buttonCancel = (ImageButton)this.mEditGroupDialogContentView.findViewById(R.id.id_widget_edit_group_dialog_cancel);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(v.getId() == R.id.id_widget_edit_group_dialog_ok)
                {
                    String groupName = editText.getText().toString().trim();
                    if(groupName.equals(mOriGroupName))
                    {
                        mEditGroupDialog.dismiss();

                    }else{

                        EditGroupNameRequestParam requestParam = new EditGroupNameRequestParam(mGroupId, groupName);
                        DataService.getInstance(mContext).editGroupName(requestParam, new GroupDataAgent.EditGroupNameCallback() {
                            @Override
                            public void onEditGroupNameOK() {

                                // Queued on the root view so the keyboard is hidden from the UI
                                // thread's message queue, whatever thread delivers this callback.
                                mContentRootView.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        InputMethodManager imm = (InputMethodManager)mContext.getSystemService(INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(mContentRootView.getWindowToken(), 2);
                                    }
                                });

                                Toast.makeText(mContext, mContext.getResources().getString(R.string.edit_group_change_group_name_successful),
                                        Toast.LENGTH_SHORT).show();

                                mEditGroupDialog.dismiss();
                                mEditGroupDialog = null;
                                getGroupInfo();
                            }

                            @Override
                            public void onEditGroupNameError(EditGroupNameRequestParam requestParam, EECError error) {

                                // Permission denied gets its own toast and returns early so the
                                // generic failure toast is not shown as well.
                                if(error.errCode == EECError.PERMISSION_DENIED.errCode)
                                {
                                    Toast.makeText(mContext, mContext.getResources().getString(R.string.gen_permission_denied),
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                Toast.makeText(mContext, mContext.getResources().getString(R.string.edit_group_change_group_name_error),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

                    }

                }else if(v.getId() == R.id.id_widget_edit_group_dialog_cancel)
                {
                    // Cancel drops the dialog reference, so the next open starts from a new
                    // dialog.
                    mEditGroupDialog.dismiss();
                    mEditGroupDialog = null;
                }
            }
        };

        buttonOK.setOnClickListener(listener);
        buttonCancel.setOnClickListener(listener);

        // Captured at open time, so the OK handler compares against the name as displayed when the
        // dialog appeared, not against later refreshes.
        this.mOriGroupName = mGroupName.getText().toString().trim();
        editText.setText(mGroupName.getText().toString().trim());
        mEditGroupDialog = EECDialogFactory.createDialog(this, this.mEditGroupDialogContentView,
                getResources().getString(R.string.edit_group_change_group_name_dialog_title));
        mEditGroupDialog.setCloseBtnVisible(View.GONE);
        mEditGroupDialog.show();
    }

    /**
     * Works like the name dialog, but the listener dismisses the dialog before checking which
     * button was pressed. Both OK and cancel therefore close it at once, and an edit error leaves
     * no dialog open to retry from.
     */
    private void showChangeGroupDescriptionDialog()
    {
        this.mEditGroupDialogContentView = (LinearLayout) getLayoutInflater().inflate(R.layout.widget_edit_group_dialog, null);

        final EditText editText = (EditText)this.mEditGroupDialogContentView.findViewById(R.id.id_widget_edit_group_dialog_edittext);
        ImageButton buttonOK = (ImageButton)mEditGroupDialogContentView.findViewById(R.id.id_widget_edit_group_dialog_ok);
        ImageButton buttonCancel = (ImageButton)this.mEditGroupDialogContentView.findViewById(R.id.id_widget_edit_group_dialog_cancel);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Runs for both buttons, so the dialog is already closed before any request is
                // sent.
                mEditGroupDialog.dismiss();

                if(v.getId() == R.id.id_widget_edit_group_dialog_ok)
                {
                    String groupDesc = editText.getText().toString().trim();
                    if(groupDesc.equals(mOriGroupDesc))
                    {
                        mEditGroupDialog.dismiss();

                    }else{

                        EditGroupDescRequestParam requestParam = new EditGroupDescRequestParam(mGroupId, groupDesc);
                        DataService.getInstance(mContext).editGroupDesc(requestParam, new GroupDataAgent.EditGroupDescCallback() {
                            @Override
                            public void onEditGroupDescOK() {

                                mContentRootView.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        InputMethodManager imm = (InputMethodManager)mContext.getSystemService(INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(mContentRootView.getWindowToken(), 2);
                                    }
                                });

                                Toast.makeText(mContext, mContext.getResources().getString(R.string.edit_group_change_group_desc_successful),
                                        Toast.LENGTH_SHORT).show();

                                mEditGroupDialog.dismiss();
                                getGroupInfo();
                            }

                            @Override
                            public void onEditGroupDescError(EditGroupDescRequestParam requestParam, EECError error) {

                                if(error.errCode == EECError.PERMISSION_DENIED.errCode)
                                {
                                    Toast.makeText(mContext, mContext.getResources().getString(R.string.gen_permission_denied),
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                Toast.makeText(mContext, mContext.getResources().getString(R.string.edit_group_change_group_desc_error),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        };

        buttonOK.setOnClickListener(listener);
        buttonCancel.setOnClickListener(listener);

        // Stored for the unchanged check in the OK handler, using the same trim as the input, so
        // whitespace-only edits send nothing.
        this.mOriGroupDesc = mGroupDescription.getText().toString().trim();
        editText.setText(mGroupDescription.getText().toString().trim());
        mEditGroupDialog = EECDialogFactory.createDialog(this, this.mEditGroupDialogContentView,
                getResources().getString(R.string.edit_group_change_group_description_dialog_title));

        mEditGroupDialog.setCloseBtnVisible(View.GONE);
        mEditGroupDialog.show();
    }

    private void updateGroupMemberCount(int count)
    {
        // Builds the label as the localized text followed by the count in parentheses; a count of
        // 5 appends "(5)".
        mGroupMemberCount.setText(mContext.getResources().getString(R.string.edit_group_member) +"(" + count + ")");
    }

    private void updateGroupInviteCount(int count)
    {
        // The caller passes the invite count without the add slot; onGetGroupInfoOK subtracts one
        // from the list size.
        mGroupInviteCount.setText(mContext.getResources().getString(R.string.edit_group_invite_now) +"(" + count + ")");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs each time the activity returns to the foreground, including after the picker,
        // camera or gallery closes, so the grids reload even when no change was made.
        getGroupInfo();
    }

    @Override
    protected View getContentView() {

        // Inflated with no parent; the stored root is what initViews and the Runnable posts use.
        mContentRootView = getLayoutInflater().inflate(LAYOUT_EDIT_GROUP, null);
        return  mContentRootView;
    }

    @Override
    protected String getEECTitle() {
        return mContext.getResources().getString(R.string.edit_group_title);
    }

    /**
     * Three request codes are checked independently, each only with RESULT_OK; a cancelled picker,
     * camera or gallery changes nothing. super is called for every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode == 1006 && resultCode == RESULT_OK)
        {
            // The picker returns the full selection, including members who were already in the
            // group, so the nested loop keeps only ids not found in mGroupMembers. For example,
            // members {1, 2} and selection {1, 2, 5, 7} give inviteList [5, 7].
            SelectedGroupMember member = (SelectedGroupMember)data.getSerializableExtra("com.index.ser.group.member");
            List<User> result = member.users;
            mInviteUsers = new ArrayList<User>();
            List<Integer> inviteList = new ArrayList<Integer>();
            mInviteUsers.add(null);

            for(User r : result)
            {
                boolean inGroup = false;
                for(User act : mGroupMembers)
                {
                    if(r.id == act.id)
                    {
                        inGroup = true;
                    }
                }

                if(!inGroup)
                {
                    inviteList.add(r.id);
                }
            }

            // An empty invite list sends no request, for example when the user only kept existing
            // members selected.
            if(inviteList.size() > 0)
            {
                AddGroupMemberRequestParam requestParam = new AddGroupMemberRequestParam(mGroupId, inviteList);
                DataService.getInstance(mContext).addGroupMember(requestParam, new GroupDataAgent.AddGroupMemberCallback() {
                    @Override
                    public void onAddGroupMemberOK() {

                        Toast.makeText(mContext, mContext.getResources().getString(R.string.edit_group_invite_member_success),
                                Toast.LENGTH_SHORT).show();

                        // The refetch also replaces mInviteUsers and the grid data with the
                        // server's invite list.
                        getGroupInfo();
                    }

                    @Override
                    public void onAddGroupMemberError(AddGroupMemberRequestParam requestParam, EECError error) {

                        if(error.errCode == EECError.PERMISSION_DENIED.errCode)
                        {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.gen_permission_denied),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(mContext, mContext.getResources().getString(R.string.edit_group_invite_member_error),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        if(requestCode == 1003 && resultCode == RESULT_OK)
        {
            // The camera wrote its photo to the mAvatarPath chosen in startCameraIntent; the
            // progress dialog is shown before that image is processed.
            mProgressDialog = ProgressDialog.show(this, "",
                    mContext.getResources().getString(R.string.edit_group_update_now), true);

            // Scales against a fifth of the screen size; on a 1080x1920 screen the limits passed
            // are 216 and 384.
            mAvatarPath = ImageUtil.getInstace().rotatImage2(mAvatarPath, ResourceCenter.getInstance().getScreenWidth()/5,
                    ResourceCenter.getInstance().getScreenHeight()/5, 40, true);

            // If processing returns null, no request is sent. The progress dialog shown just above
            // is closed.
            if(mAvatarPath == null)
            {
                mProgressDialog.dismiss();
                mProgressDialog = null;
                return;
            }

            ChangeGroupAvatarRequestParam changeGroupAvatarRequestParam = new ChangeGroupAvatarRequestParam(mGroupId,mAvatarPath);
            DataService.getInstance(mContext).changeGroupAvatar(changeGroupAvatarRequestParam, this);
        }

        // Gallery picks are resolved to a file path first and scaled against the full screen size;
        // unlike the camera branch, the progress dialog appears only after processing returns a
        // path.
        if(requestCode == 1004 && resultCode == RESULT_OK ) {

            Uri imageUri = data.getData();
            String path = IntentPathUtil.getPath(this, imageUri);
            mAvatarPath = ImageUtil.getInstace().rotatImage2(path, ResourceCenter.getInstance().getScreenWidth(),
                    ResourceCenter.getInstance().getScreenHeight(), 40, true);

            if(mAvatarPath == null)
                return;

            File avatarFile = new File(mAvatarPath);
            // Debug log of the processed file's type; it does not affect the upload.
            Log.d("test", "fileType = " + ImageUtil.getInstace().getImageFileType(avatarFile));

            if(mAvatarPath == null) return;
            mProgressDialog = ProgressDialog.show(this, "",
                    mContext.getResources().getString(R.string.edit_profile_now), true);

            ChangeGroupAvatarRequestParam changeGroupAvatarRequestParam = new ChangeGroupAvatarRequestParam(mGroupId, mAvatarPath);
            DataService.getInstance(mContext).changeGroupAvatar(changeGroupAvatarRequestParam, this);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called by the member grid's adapter, registered in onGetGroupInfoOK. Only the user id goes
     * into the request; a successful removal refetches the group instead of dropping the row
     * locally.
     */
    @Override
    public void OnMemberRemove(int userId, int position) {

        RemoveGroupMemberRequestParam requestParam = new RemoveGroupMemberRequestParam(mGroupId,
                userId);

        DataService.getInstance(mContext).removeGroupMember(requestParam, new GroupDataAgent.RemoveGroupMemberCallback() {
            @Override
            public void onRemoveGroupMemberOK() {

                Toast.makeText(mContext, mContext.getResources().getString(R.string.edit_group_remove_member_success),
                        Toast.LENGTH_SHORT).show();
                getGroupInfo();
            }

            @Override
            public void onRemoveGroupMemberError(RemoveGroupMemberRequestParam requestParam, EECError error) {

                // Permission denied gets its own toast and returns before the generic removal
                // error.
                if(error.errCode == EECError.PERMISSION_DENIED.errCode)
                {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.gen_permission_denied),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                Toast.makeText(mContext, mContext.getResources().getString(R.string.edit_group_remove_member_error),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Lets any app that handles ACTION_PICK for images supply the picture; its Uri is handled
     * under request code 1004.
     */
    private void startGalleryIntent()
    {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setType("image/*");
        startActivityForResult(galleryIntent, 1004);
    }

    /**
     * These ids serve as case labels in the option listener of handleChangeAvatarClick.
     */
    private static final int ID_CHANGE_AVATAR_TAKE_PICTURE = R.id.id_widget_edit_group_change_avatar_take_picture;
    private static final int ID_CHANGE_AVATAR_SELECT_FROM_GALLERY = R.id.id_widget_edit_group_change_avatar_select_from_gallery;
    private static final int ID_CHANGE_AVATAR_DELETE_PICTURE = R.id.id_widget_edit_group_change_avatar_delete_picture;
    /**
     * Builds the avatar options dialog from new content on each open. Every option first dismisses
     * the dialog, then starts the camera, starts the gallery or removes the avatar; a tap on any
     * other view only dismisses it.
     */
    private void handleChangeAvatarClick()
    {
        mChangeAvatarDialogContentView = (LinearLayout) getLayoutInflater().inflate(R.layout.widget_edit_group_change_avatar_dialog, null);
        TextView takePictureButton = (TextView) mChangeAvatarDialogContentView.findViewById(ID_CHANGE_AVATAR_TAKE_PICTURE);
        TextView selectFromGalleryButton = (TextView) mChangeAvatarDialogContentView.findViewById(ID_CHANGE_AVATAR_SELECT_FROM_GALLERY);
        TextView deletePictureButton = (TextView) mChangeAvatarDialogContentView.findViewById(ID_CHANGE_AVATAR_DELETE_PICTURE);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mAlertDialog.dismiss();

                switch (v.getId())
                {
                    case ID_CHANGE_AVATAR_TAKE_PICTURE:

                        startCameraIntent();
                        break;

                    case ID_CHANGE_AVATAR_SELECT_FROM_GALLERY:

                        startGalleryIntent();
                        break;

                    case ID_CHANGE_AVATAR_DELETE_PICTURE:
                        removeAvatar();
                        break;
                }
            }
        };

        takePictureButton.setOnClickListener(listener);
        selectFromGalleryButton.setOnClickListener(listener);
        deletePictureButton.setOnClickListener(listener);
        mAlertDialog = EECDialogFactory.createDialog(this, mChangeAvatarDialogContentView,
                getResources().getString(R.string.edit_profile_change_avatar_title));
        mAlertDialog.setCloseBtnVisible(View.INVISIBLE);
        mAlertDialog.show();
    }

    /**
     * A null path asks for removal; onChangeGroupAvatarOK then receives a null or "null" url and
     * shows the default group icon. No progress dialog is shown for this request.
     */
    private void removeAvatar()
    {
        ChangeGroupAvatarRequestParam changeGroupAvatarRequestParam = new ChangeGroupAvatarRequestParam(mGroupId,null);
        DataService.getInstance(mContext).changeGroupAvatar(changeGroupAvatarRequestParam, this);
    }

    /**
     * Chooses a file name from a timestamp down to the second under the avatar save path and
     * stores it in mAvatarPath before launching. The 1003 result then reads that same path, so it
     * must not change while the camera is open.
     */
    private void startCameraIntent()
    {
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String fn = dateFormat.format(date);
        mAvatarPath = ResourceCenter.getInstance().getAvatarSavePath() + "/IMG"+fn + ".jpg";

        File avatarFile = new File(mAvatarPath);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority string must match a FileProvider the app declares, or getUriForFile
        // throws; the read grant flag is added to the intent before it is sent.
        Uri imageUri = FileProvider.getUriForFile(mContext, "index.chat.fileprovider", avatarFile);

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, 1003);
    }

    /**
     * Asks for the image at most screen size. Only a non-null bitmap replaces the avatar; Volley
     * may first call onResponse with a null bitmap while loading. Errors are ignored, so the
     * previous image stays.
     */
    private void loadAvatar(String url)
    {
        int heightPixels = ResourceCenter.getInstance().getScreenHeight();
        int widthPixels = ResourceCenter.getInstance().getScreenWidth();

        DataService.getInstance(mContext).loadImage(url, widthPixels, heightPixels, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null) {
                    mGroupAvatar.setImageBitmap(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /**
     * Handles the three views registered in initViews; any other id falls through and does
     * nothing.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case ID_CHANGE_GROUP_NAME:

                showChangeGroupNameDialog();
                break;

            case ID_CHANGE_GROUP_DESCRIPTION:

                showChangeGroupDescriptionDialog();
                break;

            case ID_GROUP_AVATAR:

                handleChangeAvatarClick();
                break;
        }
    }

    /**
     * A null result is ignored and leaves the screen as it was. Otherwise both lists are rebuilt
     * from the server, with the add slot put back at index 0 before the invitees. For two invitees
     * the list has three entries and the label shows 2. Each adapter is created on the first call
     * and updated and notified after that. The member adapter gets this activity as its remove
     * listener only when it is created.
     */
    @Override
    public void onGetGroupInfoOK(GroupInfo groupInfo) {

        if(groupInfo != null)
        {
            this.mGroupMembers = new ArrayList<User>();
            this.mInviteUsers = new ArrayList<User>();

            loadAvatar(groupInfo.avatar);
            mGroupName.setText(groupInfo.name);
            mGroupDescription.setText(groupInfo.des);

            if(groupInfo.members != null)
            {
                for(User user : groupInfo.members)
                {
                    mGroupMembers.add(user);
                }
            }

            mInviteUsers.add(null);
            if(groupInfo.invites != null)
            {
                for(User user : groupInfo.invites)
                {
                    mInviteUsers.add(user);
                }
            }

            if(mInviteUsers != null)
                updateGroupInviteCount(mInviteUsers.size() - 1);

            if(mInviteAdapter == null)
            {
                mInviteAdapter = new GroupAddMemberAdapter(mContext);
                mInviteAdapter.updateData(mInviteUsers);
                mInviteGridView.setAdapter(mInviteAdapter);

            }else{

                mInviteAdapter.updateData(mInviteUsers);
                mInviteAdapter.notifyDataSetChanged();
            }

            if(mMemberAdapter == null)
            {
                mMemberAdapter = new GroupMemberAdapter(mContext);
                mMemberAdapter.updateData(mGroupMembers);
                mMemberAdapter.setOnMemberRemoveListener(this);
                mGroupMemberGridView.setAdapter(mMemberAdapter);

            }else{

                mMemberAdapter.updateData(mGroupMembers);
                mMemberAdapter.notifyDataSetChanged();
            }
            updateGroupMemberCount(mGroupMembers.size());
        }
    }

    /**
     * Failures are ignored; the grids and labels keep whatever they last showed.
     */
    @Override
    public void onGetGroupInfoError(int errorCode, EECError error) {
    }

    /**
     * The progress dialog is closed first whichever path follows. A null or literal "null" url
     * means the avatar was removed, so the default icon is shown. Otherwise the local upload file
     * is deleted, mAvatarPath is cleared, and the new url is loaded.
     */
    @Override
    public void onChangeGroupAvatarOK(String url) {

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if(url == null || url.equals("null")) {

            Toast.makeText(mContext, mContext.getResources().getString(R.string.edit_profile_remove_avatar_success),
                    Toast.LENGTH_SHORT).show();
            mGroupAvatar.setImageResource(R.drawable.icon_group);

        }else{

            Toast.makeText(mContext, mContext.getResources().getString(R.string.edit_profile_change_avatar_success),
                    Toast.LENGTH_SHORT).show();

            if (mAvatarPath != null) {
                File file = new File(mAvatarPath);
                if (file.exists()) {
                    file.delete();
                }
            }
            mAvatarPath = null;

            loadAvatar(url);
        }
    }

    /**
     * Only the dialog and a toast are handled; mAvatarPath and any local image file are left as
     * they are, and the previous avatar stays on screen.
     */
    @Override
    public void onChangeGroupAvatarError(ChangeGroupAvatarRequestParam requestParam, EECError error) {

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        Toast.makeText(mContext, mContext.getResources().getString(R.string.edit_profile_change_avatar_error), Toast.LENGTH_SHORT).show();
    }
}
