/*
 * Declares the reading and updating of a Configuration, either of which may throw RemoteException.
 */
package index.chat.base;

import android.content.res.Configuration;
import android.os.RemoteException;

public interface IActivityManager {

	public void updateConfiguration(Configuration configuration) throws RemoteException;
	public Configuration getConfiguration() throws RemoteException;
}
