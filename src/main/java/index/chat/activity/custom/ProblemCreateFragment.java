/*
 * A fragment that inflates the problem-creation layout and returns it as its view, keeping it in
 * rootView; it binds no child views and sets no listeners. The layout is inflated with a null
 * parent, so its root layout parameters are not resolved against the container.
 */
package index.chat.activity.custom;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import index.chat.R;

public class ProblemCreateFragment extends Fragment{
    View rootView;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_custom_service_create_problem,null);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
