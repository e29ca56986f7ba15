/*
 * Base fragment that requires its host activity to implement IBackHandler. On each start, it
 * registers itself there as the fragment to receive back presses. Subclasses return true from
 * onBackPressed to consume the press.
 */
package index.chat.base;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * App basic Fragment
 *
 */
public abstract class BaseFragment extends Fragment {
    protected Context mContext = null;

    protected IBackHandler mIBackHandler;

    @Override
    public void onResume() {
        super.onResume();
        Runtime.getRuntime().gc();
        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Runtime.getRuntime().gc();
        System.gc();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Checked in onCreate, so a wrong host fails at once with ClassCastException rather than
        // later at onStart.
        if (!(getActivity() instanceof IBackHandler)) {
            throw new ClassCastException("Hosting Activity must implement BackHandledInterface");
        } else {
            this.mIBackHandler = (IBackHandler) getActivity();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mIBackHandler.setSelectedFragment(this);
    }


    protected abstract boolean onBackPressed();
}
