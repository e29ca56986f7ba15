/*
 * Feeds an expandable list of pending invitations, split into up to two headed sections: custom
 * groups first, then individual users. updateData stores both lists and builds the section titles
 * that the count and lookup methods read. It must run before the list asks for counts or views,
 * because the child lists start null. Group rows show the section title with its child count and
 * an arrow for the expanded state. Child rows switch between a group layout and a user layout,
 * start an asynchronous avatar load, and send add-button taps to the registered listener with the
 * item's kind.
 */
package index.chat.activity.chat.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import index.chat.R;
import index.chat.base.ResourceCenter;
import index.chat.data.chat.Gender;
import index.chat.data.chat.Group;
import index.chat.data.chat.User;
import index.chat.service.DataService;
import index.chat.widget.CircularImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class InvitationNotifyAdapter extends BaseExpandableListAdapter 
{
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	/**
	 * Section titles, one per non-empty list, in the order groups then users, so its size is the
	 * number of sections.
	 */
	private ArrayList<String> mGroups = new ArrayList<String>();
	/**
	 * Null until updateData runs; getChildrenCount, getChild and getChildView dereference these
	 * lists directly.
	 */
	private List<Group> mChildGroup = null;
	private List<User> mChildUser = null;
	private static final int ROW_GROUP  = R.layout.widget_invitation_notify_list_row_group;
	private static final int ROW_CHILD  = R.layout.widget_invitation_notify_list_row_child;
	private static final int ID_GROUP_EXPAND_TEXT = R.id.id_widget_invitation_notify_list_group_expand_text;
	private static final int ID_GROUP_EXPAND_ARROW = R.id.id_widget_invitation_notify_list_group_expand_arrow;
	private static final int ID_CHILD_ROOTVIEW = R.id.id_widget_invitation_notify_list_child_rootview;
	private static final int ID_AVATAR = R.id.id_row_invitation_notify_list_child_avatar;
	private static final int ID_GENDER = R.id.id_row_invitation_notify_list_child_gender;
	private static final int ID_USER_MODE_DOCk = R.id.id_row_invitation_notify_list_user_mode_dock;
	private static final int ID_GROUP_MODE_DOCk = R.id.id_row_invitation_notify_list_group_mode_dock;
	private static final int ID_ADD = R.id.id_row_invitation_notify_list_child_add;
	private static final int ID_GROUP_NAME = R.id.id_row_invitation_notify_list_group_name;
	private static final int ID_GROUP_DESC = R.id.id_row_invitation_notify_list_group_description;
	private static final int ID_USER_NAME = R.id.id_row_invitation_notify_list_child_user_name;
	private OnInvitationItemClickListener mListener = null;
	
	/**
	 * Kind reported to the listener together with the tapped item.
	 */
	public enum ItemType
	{
		OFFICIALGROUP,		//广场组
		USERGROUP,			//自定义组
		USER				//用户
	}
	
	private static class GroupViewHolder
	{
		public TextView  groupName   = null;//组名
		public ImageView expandArrow = null;//展开箭头
	}
	
	//邀请列表项
	private class ChildViewHolder
	{
		public RelativeLayout rootView    = null;//rootview 项目
		public CircularImageView avatar   = null;//头像
		public ImageView gender  		  = null;//性别
		public LinearLayout groupModeDock = null;//自定义组的模式停靠渲染模式
		public LinearLayout  userModeDock = null;//普通人员的停靠渲染模式
		public TextView     groupName     = null;//自定义组名
		public TextView     groupDesc     = null;//组描述
		public TextView     userName      = null;//用户名
		public ImageView    addInvite     = null;//添加邀请
		/**
		 * URL this holder was last bound to; the image callbacks compare against it so a recycled
		 * row ignores results for an item it no longer shows.
		 */
		private String boundUrl = null;
		
		/**
		 * Requests the avatar through DataService and only touches the view if the row is still
		 * bound to the same URL when the callback fires; a null URL or the literal text "null"
		 * skips the request and leaves the current placeholder.
		 */
		private void loadAvatar(final String avatarUrl,final boolean isGroup)
		{
			boundUrl = avatarUrl;
			Log.d("Invitation notify","load invite avatar= "+avatarUrl);
			/**
			 * 主动请求服务器,进行头像资源的加载
			 */
			if(avatarUrl!=null&&!avatarUrl.equals("null"))
			{
				// Requested size is a fifth of each screen dimension, e.g. a 1080x1920 screen asks
				// for 216x384.
				int avatarSize_h = ResourceCenter.getInstance().getScreenHeight()/5;//头像高度
				int avatarSize_w = ResourceCenter.getInstance().getScreenWidth()/5;//头像宽度
				
				DataService.getInstance(mContext)
				           .loadImage(avatarUrl, avatarSize_w, avatarSize_h, new ImageLoader.ImageListener(){
				        	   public void onErrorResponse(VolleyError error)
				        	   {
				        		   // A recycled row may have been rebound to another URL while
				        		   // this request was pending; its result must not overwrite the
				        		   // newer item.
				        		   if(!avatarUrl.equals(boundUrl))
				        		   {
				        			   return;
				        		   }
				        		   // On failure, show the section's fallback icon instead of
				        		   // leaving the generic avatar.
				        		   if(isGroup)
				        		   {
				        			   avatar.setImageDrawable(mContext.getResources()
				        					   		.getDrawable(R.drawable.icon_group));
				        		   }
				        		   else
				        		   {
				        			   avatar.setImageDrawable(mContext.getResources()
				        					   		.getDrawable(R.drawable.icon_friends));
				        		   }
				        	   }
				        	   
				        	   public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate)
				        	   {
				        		   // Volley's ImageLoader calls onResponse immediately with a null
				        		   // bitmap when the image is not cached, so a null bitmap keeps
				        		   // the placeholder until a later call delivers it.
				        		   if(container.getBitmap()!=null && avatarUrl.equals(boundUrl))
				        		   {
				        			   WeakReference<Bitmap> avatarReference = new WeakReference<Bitmap>(container.getBitmap());
						        	   avatar.setImageBitmap(avatarReference.get());
				        		   }
				        	   }
				           });
			}
		}
	}
	/**
	 * Receives the tapped child as obj, which is the Group or User instance from the bound list.
	 */
	public interface OnInvitationItemClickListener
	{
		public void onInvitationAddClick(ItemType type,Object obj);
	}
	
	public InvitationNotifyAdapter(Context context)
	{
		this.mContext = context;
		this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setOnInvitationItemClickListener(OnInvitationItemClickListener  listener)
	{
		this.mListener = listener;
	}
	
	/**
	 * Rebuilds titles only for non-empty lists, e.g. 2 groups and 0 users gives one title, and the
	 * groups become section 0. Null arguments throw. It does not notify the view itself, so the
	 * caller must trigger a refresh after calling it.
	 */
	public void updateData(List<User> users, List<Group> groups)
	{
		this.mGroups.clear();
		if(groups.size()>0)//自定义类型组
		{
			this.mGroups.add(mContext.getResources().getString(R.string.invitation_notify_group_invitation));
		}
		
		if(users.size()>0)//个人用户
		{
			this.mGroups.add(mContext.getResources().getString(R.string.invitation_notify_friend_invitation));
		}
		
		this.mChildGroup = groups;
		this.mChildUser  = users;
	}
	
	@Override
	public int getGroupCount()
	{
		return this.mGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		// Maps section position to list by which lists are non-empty: with both present, 0 is
		// groups and 1 is users; with only one present, 0 is that list. For example, 0 groups and
		// 3 users returns 3 for position 0.
		if(mChildGroup.size()>0&&mChildUser.size()>0)
		{
			if(groupPosition==0)
			{
				return mChildGroup.size();
			}
			else if(groupPosition==1)
			{
				return mChildUser.size();
			}
		}
		else if(mChildGroup.size()<=0&&mChildUser.size()>0)
		{
			if(groupPosition==0)
			{
				return mChildUser.size();
			}
		}
		else if(mChildGroup.size()>0&&mChildUser.size()<=0)
		{
			if(groupPosition==0)
			{
				return mChildGroup.size();
			}
		}
		// Reached when both lists are empty or the position matches no section.
		return 0;
	}

	@Override
	public String getGroup(int groupPosition)
	{
		return this.mGroups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		// Uses the same position-to-list mapping as getChildrenCount; the two must stay in step or
		// rows and counts will disagree.
		if(mChildGroup.size()>0&&mChildUser.size()>0)
		{
			if(groupPosition==0)
			{
				return mChildGroup.get(childPosition);
			}
			else if(groupPosition==1)
			{
				return mChildUser.get(childPosition);
			}
		}
		else if(mChildGroup.size()<=0&&mChildUser.size()>0)
		{
			if(groupPosition==0)
			{
				return mChildUser.get(childPosition);
			}
		}
		else if(mChildGroup.size()>0&&mChildUser.size()<=0)
		{
			if(groupPosition==0)
			{
				return mChildGroup.get(childPosition);
			}
		}
		return 0;
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		// Ids are positional and hasStableIds returns false, so ids change whenever updateData
		// reorders sections.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent)
	{
		GroupViewHolder viewHolder = null;
		
		// Inflates and caches child views only for a new row; a recycled row reuses the holder
		// stored in its tag.
		if(convertView==null)
		{
			viewHolder = new GroupViewHolder();
			convertView = mInflater.inflate(ROW_GROUP,null);
			
			viewHolder.groupName   = ((TextView)convertView.findViewById(ID_GROUP_EXPAND_TEXT));
			viewHolder.expandArrow = ((ImageView)convertView.findViewById(ID_GROUP_EXPAND_ARROW));
			
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (GroupViewHolder) convertView.getTag();
		}
		
		String groupName = getGroup(groupPosition);
		
		//展开状态变化的显示,是否展开参数
		if(isExpanded)
		{
			viewHolder.expandArrow.setImageResource(R.drawable.icon_group_expand);
		}
		else
		{
			viewHolder.expandArrow.setImageResource(R.drawable.icon_group_expand_right);
		}
		//设置组名
		if(groupName!=null)
		{
			// Title followed by a space and the section's child count, e.g. a section with 3
			// entries shows its title then " 3".
			viewHolder.groupName.setText(groupName+" "+getChildrenCount(groupPosition));
		}
		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent)
	{
		ChildViewHolder viewHolder = null;
		
		if(convertView ==null)
		{
			viewHolder       = new ChildViewHolder();
			convertView 	 = mInflater.inflate(ROW_CHILD,null);
			
			viewHolder.rootView         = (RelativeLayout)convertView.findViewById(ID_CHILD_ROOTVIEW);
			viewHolder.avatar           = (CircularImageView)convertView.findViewById(ID_AVATAR);
			viewHolder.groupModeDock 	= (LinearLayout)convertView.findViewById(ID_GROUP_MODE_DOCk);
			viewHolder.userModeDock 	= (LinearLayout)convertView.findViewById(ID_USER_MODE_DOCk);
			viewHolder.groupName        = (TextView)convertView.findViewById(ID_GROUP_NAME);
			viewHolder.groupDesc        = (TextView)convertView.findViewById(ID_GROUP_DESC);
			viewHolder.userName         = (TextView)convertView.findViewById(ID_USER_NAME);
			viewHolder.gender           = (ImageView)convertView.findViewById(ID_GENDER);
			viewHolder.addInvite        = (ImageView)convertView.findViewById(ID_ADD);
			
			//动态调整高度
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,ResourceCenter.getInstance().getScreenHeight()/8);
			// Row height is an eighth of the screen height, e.g. 240 px on a 1920 px tall screen,
			// set once when the row is created.
			viewHolder.rootView.setLayoutParams(param);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ChildViewHolder)convertView.getTag();
		}
		
		// Recycled rows still show the previous item's image, so reset to the generic avatar
		// before rebinding.
		viewHolder.avatar.setImageDrawable(mContext.getResources()
		   					.getDrawable(R.drawable.icon_avatar));
		
		// Resolved before the click listener is built so the listener captures this row's current
		// item.
		final Object child = getChild(groupPosition, childPosition);

		/**
		 * 对添加邀请的按钮点击事件设置
		 */
		if(child!=null)
		{
			// Rebound on every bind so a recycled row reports its current item, not the one it was
			// created for.
			viewHolder.addInvite.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(mListener!=null)
					{
						// Groups shown here are reported as USERGROUP; users are reported as USER.
						if(child instanceof Group)//自定义组
						{
							mListener.onInvitationAddClick(ItemType.USERGROUP, child);
						}
						else if(child instanceof User)//私人用户
						{
							mListener.onInvitationAddClick(ItemType.USER, child);
						}
					}
				}
			});
		}
		//邀请列表
		if(mChildGroup.size()>0&&mChildUser.size()>0)//展示有自定义组邀请和个人用户邀请
		{
			if(child!=null)
			{
				// With both lists present, section 0 holds Group items and section 1 holds User
				// items.
				if(groupPosition==0)
				{
					// Section placeholder shown until loadAvatar's callback replaces it or sets
					// the fallback icon.
					viewHolder.avatar.setImageDrawable(mContext.getResources()
		   					.getDrawable(R.drawable.icon_group));
					Group groupChild   = (Group)child;
					viewHolder.loadAvatar(groupChild.avatar,true);
					//展示自定义组
					viewHolder.groupModeDock.setVisibility(View.VISIBLE);
					//隐藏个人用户
					viewHolder.userModeDock.setVisibility(View.GONE);
					//设置组信息
					viewHolder.groupName.setText(groupChild.name+"("+groupChild.users.size()+")");
					viewHolder.groupDesc.setText(groupChild.des);
				}
				else if(groupPosition==1)
				{
					viewHolder.avatar.setImageDrawable(mContext.getResources()
		   					.getDrawable(R.drawable.icon_friends));
					User  userChild    = (User)child;
					viewHolder.loadAvatar(userChild.avatar,false);
					//隐藏自定义组
					viewHolder.groupModeDock.setVisibility(View.GONE);
					//展示个人用户
					viewHolder.userModeDock.setVisibility(View.VISIBLE);
					//设置用户信息
					viewHolder.userName.setText(userChild.name); 
					// Any gender other than Gender.Male gets the female icon.
					if(userChild.gender.equals(Gender.Male))
					{
						viewHolder.gender.setImageResource(R.drawable.icon_male);
					}
					else
					{
						viewHolder.gender.setImageResource(R.drawable.icon_female);
					}

				}
			}
		}
		else if(mChildGroup.size()<=0&&mChildUser.size()>0)//只有个人用户邀请
		{
			// Only users exist here, so every child in section 0 is a User.
			if(child!=null)
			{
				viewHolder.avatar.setImageDrawable(mContext.getResources()
	   					.getDrawable(R.drawable.icon_friends));
				User  userChild    = (User)child;
				Log.d("Invitation notify","user avatar= "+userChild.avatar);
				Log.d("Invitation notify","user name= "+userChild.name);
				Log.d("Invitation notify","userid = "+userChild.id);
				
				// Only the user layout is shown; both docks are set explicitly because a recycled
				// row may have last shown a group.
				viewHolder.loadAvatar(userChild.avatar,false);
				//隐藏自定义组
				viewHolder.groupModeDock.setVisibility(View.GONE);
				//展示个人用户
				viewHolder.userModeDock.setVisibility(View.VISIBLE);
				//设置用户信息
				viewHolder.userName.setText(userChild.name); 
				if(userChild.gender.equals(Gender.Male))
				{
					viewHolder.gender.setImageResource(R.drawable.icon_male);
				}
				else
				{
					viewHolder.gender.setImageResource(R.drawable.icon_female);
				}
			}
		}
		else if(mChildGroup.size()>0&&mChildUser.size()<=0)//只有自定义组邀请
		{
			// Only groups exist here, so every child in section 0 is a Group and is bound exactly
			// as in the mixed case.
			if(child!=null)
			{
				viewHolder.avatar.setImageDrawable(mContext.getResources()
	   					.getDrawable(R.drawable.icon_group));
				Group groupChild   = (Group)child;
				viewHolder.loadAvatar(groupChild.avatar,true);
				//展示自定义组
				viewHolder.groupModeDock.setVisibility(View.VISIBLE);
				//隐藏个人用户
				viewHolder.userModeDock.setVisibility(View.GONE);
				//设置组信息
				viewHolder.groupName.setText(groupChild.name+"("+groupChild.users.size()+")");
				viewHolder.groupDesc.setText(groupChild.des); 
			}
		}
		
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		// Every child row reports itself selectable, so row taps reach the list in addition to the
		// add button.
		return true;
	}
}
