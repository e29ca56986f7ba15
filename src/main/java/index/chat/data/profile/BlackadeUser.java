/*
 * Holds one entry of a user's block list as a flag, a user id, a name and an avatar, filled by
 * UserProfileInfo from each BLOCKADE element.
 */
package index.chat.data.profile;

import java.io.Serializable;

public class BlackadeUser implements Serializable {
	
	public boolean isBackade;
	public int userId;
	public String name;
	public String avatar;
	
	public BlackadeUser(boolean isBacked,int userId,String name,String avatar)
	{
		this.isBackade = isBacked;
		this.userId = userId;
		this.name = name;
		this.avatar = avatar;
	}
}
