/*
 * Base activity that pads the content view for system bars after every setContentView and tracks
 * the latest started fragment for back handling. It also restarts itself when the language
 * preference changes. The back key goes first to the selected fragment; only when that fragment
 * declines does the activity pop its own back stack or finish. A listener on the
 * "index_preference" file is registered in onCreate and removed in onDestroy. A change to
 * "key_language" recreates the activity from its launch intent.
 */
package index.chat.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * App basic Activity
 *
 */
public class BaseActivity extends AppCompatActivity implements IBackHandler, SharedPreferences.OnSharedPreferenceChangeListener {
    //Context
    protected Context mContext = null;

    protected LayoutInflater mInflater = null;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant runs this after the content is in place, because the
        // listener is attached to android.R.id.content.
        applySystemBarInsets();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        applySystemBarInsets();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        applySystemBarInsets();
    }

    private void applySystemBarInsets() {
        View contentView = findViewById(android.R.id.content);
        if (contentView == null) return;

        // Padding is captured once here, and each inset pass adds the insets to these values, so
        // repeated passes do not stack. For example, top padding 0 with a 63 px status bar stays
        // 63 on every pass, never 126.
        final int initialPaddingLeft = contentView.getPaddingLeft();
        final int initialPaddingTop = contentView.getPaddingTop();
        final int initialPaddingRight = contentView.getPaddingRight();
        final int initialPaddingBottom = contentView.getPaddingBottom();

        ViewCompat.setOnApplyWindowInsetsListener(contentView, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                v.setPadding(
                        initialPaddingLeft + insets.getSystemWindowInsetLeft(),
                        initialPaddingTop + insets.getSystemWindowInsetTop(),
                        initialPaddingRight + insets.getSystemWindowInsetRight(),
                        initialPaddingBottom + insets.getSystemWindowInsetBottom()
                );
                // Returning the insets unconsumed lets child views still receive them.
                return insets;
            }
        });

        // Asks the framework to dispatch insets now, so the padding applies without waiting for a
        // later layout change.
        ViewCompat.requestApplyInsets(contentView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mContext is the activity itself; it is used for the preference registration here and its
        // removal in onDestroy.
        mContext = this;
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //Register
        mContext.getSharedPreferences("index_preference", 0).registerOnSharedPreferenceChangeListener(this);
        System.gc();
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onDestroy() {
        mContext.getSharedPreferences("index_preference", 0).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
        Runtime.getRuntime().gc();
        System.gc();
    }

    @Override
    protected void onResume() {
        Runtime.getRuntime().gc();
        System.gc();
        super.onResume();
    }

    // Save the selected fragment
    private BaseFragment mBaseFragment;

    @Override
    public void setSelectedFragment(BaseFragment selectedFragment) {
        this.mBaseFragment = selectedFragment;
    }

    @Override
    public void onBackPressed() {
        //將 backHandler 交由 fragment 判斷是否要顯示 activity 的 backstack
        //如果 fragment backhandler return false(表示不需要處理），就將 currentFragment 傳給 backhandler
        //如果 current fragment 是 root fragment (那頁沒有 backstack 了)就 close the activity
        //否則就 popbackstack
        if (mBaseFragment == null || !mBaseFragment.onBackPressed()) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                finish();
            } else {
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * 重新啟動 activity
     */
    private void restartActivity() {
        // Finishing first and then starting the same intent recreates the activity, so its strings
        // are reloaded in the new language.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("key_language")) {
            restartActivity();
        }
    }
}
