/*
 * Callback that tells its host which BaseFragment is currently selected.
 */
package index.chat.base;

public interface IBackHandler {
	
	void setSelectedFragment(BaseFragment fragment);

}
