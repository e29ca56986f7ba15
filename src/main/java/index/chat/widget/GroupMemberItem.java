/*
 * Shows a group member's cell: a round avatar, a delete mark and a name, inflated from one layout.
 * The owner sizes the cell with setAvatarSize, then fills it through setAvatar and setItemName,
 * and handles deletes through setDeleteClickListener.
 */
package index.chat.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import index.chat.R;

/**
 * One cell of a group's member grid: the round avatar with a delete mark on its corner, and the
 * member's name under it.
 */
public class GroupMemberItem extends LinearLayout {

	private static final int LAYOUT_MEMBER_ITEM    = R.layout.widget_group_member_item;
	private static final int ID_AVATAR_DOCK        = R.id.id_widget_group_member_avatar_dock;
	private static final int ID_AVATAR             = R.id.id_widget_group_member_avatar;
	private static final int ID_DELETE             = R.id.id_widget_group_member_delete;
	private static final int ID_NAME               = R.id.id_widget_group_member_name;
	private static final int DEFAULT_AVATAR        = R.drawable.icon_avatar;

	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private RelativeLayout mAvatarDock = null;
	private CircularImageView mAvatar = null;
	private ImageView mDeleteBtn = null;
	private TextView mName = null;

	public GroupMemberItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		init();
	}

	private void init() {
		// The layout is inflated without attaching and then added, so its root sits as the single
		// child of this LinearLayout.
		ViewGroup root = (ViewGroup) mInflater.inflate(LAYOUT_MEMBER_ITEM, this, false);
		mAvatarDock = (RelativeLayout) root.findViewById(ID_AVATAR_DOCK);
		mAvatar = (CircularImageView) root.findViewById(ID_AVATAR);
		mDeleteBtn = (ImageView) root.findViewById(ID_DELETE);
		mName = (TextView) root.findViewById(ID_NAME);
		// Until setAvatar is called, the cell shows the default avatar.
		mAvatar.setImageResource(DEFAULT_AVATAR);
		this.addView(root);
	}

	/**
	 * The cell is px wide; the avatar takes the cell's width less a margin for the delete mark.
	 */
	public void setAvatarSize(int px) {
		// These casts require the dock and the name to sit directly in a LinearLayout and the
		// avatar in a RelativeLayout in the inflated layout; any other parent type throws
		// ClassCastException.
		LinearLayout.LayoutParams dockParams = (LinearLayout.LayoutParams) mAvatarDock.getLayoutParams();
		dockParams.width = px;
		dockParams.height = px;
		mAvatarDock.setLayoutParams(dockParams);

		// Integer math rounds down: px 100 gives an 80px avatar, and px 99 gives 396 / 5 = 79.
		int avatarSize = px * 4 / 5;
		RelativeLayout.LayoutParams avatarParams = (RelativeLayout.LayoutParams) mAvatar.getLayoutParams();
		avatarParams.width = avatarSize;
		avatarParams.height = avatarSize;
		mAvatar.setLayoutParams(avatarParams);

		LinearLayout.LayoutParams nameParams = (LinearLayout.LayoutParams) mName.getLayoutParams();
		// The name gets the same width as the dock, so a long name cannot widen the cell past px.
		nameParams.width = px;
		mName.setLayoutParams(nameParams);
	}

	/**
	 * A null bitmap puts the default avatar back.
	 */
	public void setAvatar(Bitmap bitmap) {
		if (bitmap == null) {
			mAvatar.setImageResource(DEFAULT_AVATAR);
		} else {
			mAvatar.setImageBitmap(bitmap);
		}
	}

	public void setItemName(String name) {
		mName.setText(name);
	}

	public void setDeleteClickListener(View.OnClickListener listener) {
		// The listener is set on the delete mark only, so taps on the avatar or the name do not
		// reach it.
		mDeleteBtn.setOnClickListener(listener);
	}
}
