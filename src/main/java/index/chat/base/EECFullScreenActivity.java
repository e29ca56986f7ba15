/*
 * Base activity for full-screen screens that puts a subclass-supplied content view under a title
 * bar from one shared layout. onCreate first forces the resource locale to the app's chosen
 * language, then inflates the layout, binds the title widgets, asks the subclass for its title and
 * content, and sizes the title bar from the screen height. Both abstract hooks run inside
 * super.onCreate, so a subclass cannot rely on state it sets later in its own onCreate. Extra
 * title-bar buttons go into a right-hand dock that is emptied when the activity is destroyed.
 */
package index.chat.base;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import index.chat.R;
import index.chat.data.LanguageType;

import java.util.ArrayList;
import java.util.Locale;

public abstract class EECFullScreenActivity extends BaseActivity {
	
	protected RelativeLayout mTitlebar;
	protected TextView mTitleTextView;
	protected LinearLayout mTitleRightDock;
	protected FrameLayout mContentDock;
	private View mRootView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The locale is applied before inflating so the layout and any strings it loads resolve in
		// the app's language rather than the device's.
		Locale current = getCurrentLocale();
		fixupLocale(this, current);
		
		mRootView = getLayoutInflater().inflate(
				R.layout.layout_base_full_screen, null);
		
		// Must run before initContentView, because it assigns mContentDock, which initContentView
		// adds into.
		initTitleView();
		initContentView();
		setContentView(mRootView);
		resizeTitleBar();
	}
	
	/**
	 * Maps the stored app language to a Locale: IN gives Indonesian (in_ID), and ZH or any other
	 * value gives zh_TW.
	 */
	static Locale getCurrentLocale() {
		// Pick up app language type
		LanguageType currentType = ResourceCenter.getInstance()
				.getAppCurrentLanguage();

		// Get corresponding locale object
		if (currentType.equals(LanguageType.IN)) {
			return new Locale("in", "ID");
		} else if (currentType.equals(LanguageType.ZH)) {
			return new Locale("zh", "TW");
		} else {
			return new Locale("zh", "TW");
		}
	}
	
	/**
	 * Changes the process default locale and the resources' configuration only when the current
	 * first locale differs, so repeated calls with the same locale do nothing.
	 */
	static void fixupLocale(Context context, Locale locale) {
		Resources resources = context.getResources();
		Configuration conf = resources.getConfiguration();
		Locale configLocale = getLocale(conf);
		if (!configLocale.equals(locale)) {
			Locale.setDefault(locale);
			Configuration newConfiguration = new Configuration(conf);
			newConfiguration.locale = locale;
			resources.updateConfiguration(newConfiguration, resources.getDisplayMetrics());
		}
	}

	private static Locale getLocale(Configuration conf) {
		// From API 24 the configuration holds a locale list, and its first entry is the active
		// one; older versions expose a single locale field.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return conf.getLocales().get(0);
		} else {
			return conf.locale;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Detaches any views that subclasses put in the right dock through addTitlebarRightView.
		mTitleRightDock.removeAllViews();
		super.onDestroy();
	}
	
	/**
	 * Sends a back key down and up pair, so closing goes through the same back handling as a
	 * hardware back press.
	 */
	protected void goToCloseThis() {
		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private void initTitleView() {
		mTitlebar = (RelativeLayout) mRootView.findViewById(R.id.id_title_bar);
		mTitleTextView = (TextView) mRootView.findViewById(R.id.id_title_bar_text);
		mContentDock = (FrameLayout) mRootView.findViewById(R.id.id_content_dock);
		mTitleRightDock = (LinearLayout) mRootView.findViewById(R.id.id_title_bar_right_dock);
		
		setEECTitle(getEECTitle());
	}
	
	private void resizeTitleBar() {
		RelativeLayout.LayoutParams titleLP = (RelativeLayout.LayoutParams) mTitlebar.getLayoutParams();
		// The bar is one twelfth of the screen height, for example 1920 / 12 = 160 pixels.
		titleLP.height = ResourceCenter.getInstance().getScreenHeight() / 12;
	}
	
	private void initContentView() {
		View contentView = getContentView();
		FrameLayout.LayoutParams contentViewLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// The subclass view is stretched to fill the dock in both directions.
		mContentDock.addView(contentView, contentViewLP);
	}
	
	public void setEECTitle(String title) {
		mTitleTextView.setText(title);
	}
	
	/**
	 * A null list adds nothing. Each view gets one eighth of the screen width (1080 / 8 = 135
	 * pixels) and is centred vertically.
	 */
	public void addTitlebarRightView(ArrayList<View> viewArrayList) {
		if (viewArrayList != null) {
			int rightViewWidth = ResourceCenter.getInstance().getScreenWidth() / 8;
			for (View item : viewArrayList) {
				// Adding first lets the LinearLayout give the view layout params of its own type,
				// so the cast on the next line is valid even for a view that had none.
				mTitleRightDock.addView(item);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) item.getLayoutParams();
				lp.gravity = Gravity.CENTER_VERTICAL;
				lp.width = rightViewWidth;
			}
		}
	}
	
	protected abstract View getContentView();
	protected abstract String getEECTitle();

}
