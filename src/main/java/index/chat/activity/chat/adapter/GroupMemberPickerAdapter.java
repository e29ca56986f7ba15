/*
 * Binds a list of MemberPickerData entries to checkable rows showing a user's avatar, gender icon
 * and name. Each checkbox writes its state straight into its entry's select flag, and
 * getSelectedUsers later gathers the users whose flag is set, in list order. Avatars load through
 * DataService at a quarter of the screen size, with a per-row URL check that drops callbacks meant
 * for a row's earlier user.
 */
package index.chat.activity.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import index.chat.R;
import index.chat.base.ResourceCenter;
import index.chat.data.chat.Gender;
import index.chat.data.chat.User;
import index.chat.data.creategroup.MemberPickerData;
import index.chat.service.DataService;
import index.chat.widget.CircularImageView;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberPickerAdapter extends BaseAdapter{
    private static final int ROW_CREATE_GROUP_MEMBER_PICKER = R.layout.row_create_group_member_picker;
    private static final int ID_AVATAR = R.id.id_row_create_group_member_picker_avatar;
    private static final int ID_GENDER = R.id.id_row_create_group_member_picker_gender;
    private static final int ID_NAME = R.id.id_row_create_group_member_picker_name;
    private static final int ID_CHECKER = R.id.id_row_create_group_member_picker_checker;

    /**
     * Row views cached in the row's tag; boundAvatarUrl is the URL the row expects, or null after
     * a reset.
     */
    private class ViewHolder {
        public CircularImageView avatar = null;   // avatar previewer
        public ImageView gender = null;           // user gender
        public TextView name = null;              // user name
        public CheckBox checker = null;           // member checker
        private String boundAvatarUrl = null;

        private void loadAvatar(final String avatarUrl) {
            // Recording the URL before the early return makes a null or literal "null" URL still
            // cancel interest in an older request.
            boundAvatarUrl = avatarUrl;
            if (avatarUrl == null || avatarUrl.equals("null")) {
                return;
            }

            // A quarter of the screen, e.g. 1080 x 1920 gives 270 x 480.
            int thumbHeight = ResourceCenter.getInstance().getScreenHeight() / 4;
            int thumbWidth = ResourceCenter.getInstance().getScreenWidth() / 4;
            DataService.getInstance(mContext).loadImage(avatarUrl, thumbWidth,
                    thumbHeight, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (!avatarUrl.equals(boundAvatarUrl)) {
                        return;
                    }
                    // A null bitmap comes with an immediate response from Volley when the image
                    // isn't cached; the placeholder stays until the real one arrives.
                    if (response.getBitmap() != null) {
                        avatar.setImageBitmap(response.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!avatarUrl.equals(boundAvatarUrl)) {
                        return;
                    }
                    // On failure the row falls back to the same placeholder getView sets before
                    // loading.
                    avatar.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_friends));
                }
            });
        }

    }

    private LayoutInflater mInflater = null;
    private ArrayList<MemberPickerData> mDataList =  null;
    private Context mContext = null;

    public GroupMemberPickerAdapter(Context ctx) {
        mContext = ctx;
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Holds the caller's list, so checkbox changes are written into the caller's entries; it must
     * be set before getCount runs.
     */
    public void updateData(ArrayList<MemberPickerData> dataList) {
        mDataList = dataList;
    }

    /**
     * Returns an empty list, never null, when no data is set or nothing is selected.
     */
    public List<User> getSelectedUsers() {
        List<User> list = new ArrayList<User>();
        if (mDataList != null) {
            for (MemberPickerData data : mDataList) {
                if (data.select) {
                    list.add(data.user);
                }
            }
        }

        return list;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public MemberPickerData getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vholder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(ROW_CREATE_GROUP_MEMBER_PICKER, null);

            vholder = new ViewHolder();
            vholder.avatar = (CircularImageView) convertView.findViewById(ID_AVATAR);
            vholder.gender = (ImageView) convertView.findViewById(ID_GENDER);
            vholder.name = (TextView) convertView.findViewById(ID_NAME);
            vholder.checker = (CheckBox) convertView.findViewById(ID_CHECKER);
            convertView.setTag(vholder);
        } else {
            vholder = (ViewHolder) convertView.getTag();
        }
        // Resetting to the placeholder and clearing the bound URL keeps a recycled row from
        // showing, or later receiving, the previous user's avatar.
        vholder.avatar.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_friends));
        vholder.boundAvatarUrl = null;

        MemberPickerData data = getItem(position);
        if (data != null) {
            vholder.name.setText(data.user.name);
            // Any value other than Gender.Male gets the female icon.
            if (data.user.gender.equals(Gender.Male)) {
                vholder.gender.setImageResource(R.drawable.icon_male);
            } else {
                vholder.gender.setImageResource(R.drawable.icon_female);
            }
            vholder.loadAvatar(data.user.avatar);

            // The listener is replaced before setChecked, so restoring this row's state fires only
            // the new listener, which writes to this position; the recycled row's old listener
            // would otherwise copy the value into its earlier entry.
            vholder.checker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mDataList.get(position).select = isChecked;
                }
            });
            vholder.checker.setChecked(data.select);
        }

        return convertView;
    }
}
