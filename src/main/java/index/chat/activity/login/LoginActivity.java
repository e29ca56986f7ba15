/*
 * Sign-in screen that logs a user in either with an account and password or through the Facebook
 * SDK login button. Both paths build a LoginRequestParam and hand it to DataService, which reports
 * back through onLoginOK or onLoginError. A successful login then asks DataService for the friend
 * list, and only when that arrives does the activity move to MainActivity. The fields isFBLogin,
 * isLockEnterKeyClick and mPwdTemp carry state between the request and those callbacks, so they
 * must be reset on every result path.
 */
package index.chat.activity.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import index.chat.R;
import index.chat.activity.MainActivity;
import index.chat.base.EECFullScreenActivity;
import index.chat.base.ResourceCenter;
import index.chat.data.LoginInfo;
import index.chat.data.chat.Group;
import index.chat.data.chat.User;
import index.chat.dataAgent.LoginDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.LoginRequestParam;
import index.chat.service.DataService;
import index.chat.service.EventService;
import index.chat.widget.PasswordEventHandler;
import index.chat.widget.dialog.EECDialog;
import index.chat.widget.dialog.EECDialogFactory;

import java.util.Arrays;
import java.util.List;

/**
 * Acts as its own listener for clicks, for the password field's Enter key and for both DataService
 * callback interfaces, so every asynchronous result comes back into this one instance.
 */
public class LoginActivity extends EECFullScreenActivity implements  View.OnClickListener, LoginDataAgent.LoginCallback, View.OnKeyListener, LoginDataAgent.GetFriendCallback
{
	/**
	 * Created in onCreate before initView, because the Facebook button registers its callback
	 * against it and onActivityResult forwards results to it.
	 */
	private CallbackManager mCallbackManager;
	private static final int ID_ARC_NO_ICON = R.id.id_login_account_icon;
	private static final int ID_ACCOUNT_EDIT = R.id.id_login_account_edittext;
	private static final int ID_PASSWORD_EDIT = R.id.id_login_password_edittext;
	private static final int ID_SIGIN = R.id.id_login_member_sign_in;
	private static final int ID_PROGRESSBAR = R.id.di_login_progressbar;
	private static final int ID_REGISTER = R.id.id_login_register;
	private static final int ID_FORGOT_PASSWORD = R.id.id_login_forgot_password;
	private static final int ID_PWD_ICON = R.id.id_login_password_icon;
	private static final int ID_FB_LOGIN_BTN = R.id.id_fb_login_button;
	
	private EditText mAccount;
	private EditText mPassword = null;
	/**
	 * Holds the trimmed password of the request in flight; onLoginError clears it on the password
	 * path.
	 */
	private String mPwdTemp = null;
	private ImageView mARCIcon; 
	private ImageView mPWDIcon = null;
	private Button mSignIn = null;
	private Button mRegister = null;
	private TextView mForgotPassword = null;
	private View mContentRootView = null;
	private ProgressBar mProgressbar = null;
	
	/**
	 * Set when Enter starts a sign-in so repeated Enter presses are ignored until a login error or
	 * the friend-list callback clears it again.
	 */
	private boolean isLockEnterKeyClick = false;
	private LoginInfo mLoginInfo = null;
	/**
	 * Tells onLoginError which login path failed, so a Facebook failure can offer registration
	 * instead of only a toast.
	 */
	private boolean isFBLogin = false;
	private AccessToken mFBAccessToken ;
	PasswordEventHandler mPassEventHandler ;
	private LoginButton mFBLoginBtn;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Logging out first means the Facebook button never reuses a session left from an earlier
		// visit, so each sign-in goes through the SDK flow again.
		LoginManager.getInstance().logOut();
		FacebookSdk.sdkInitialize(getApplicationContext());
		mCallbackManager = CallbackManager.Factory.create();	
		initView();
		resizeViews();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the result of the Facebook login screen would never reach the
        // callback registered on mFBLoginBtn.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
	private void initView()
	{
		mAccount = (EditText) this.findViewById(ID_ACCOUNT_EDIT);
		// The existing filters are copied into an array one slot longer and AllCaps is appended,
		// so earlier filters keep working; with one existing filter the new array has two entries.
		InputFilter[] inputFilter = mAccount.getFilters();
		InputFilter[] nowInputFilter = new InputFilter[ inputFilter.length + 1 ];
		System.arraycopy(inputFilter, 0, nowInputFilter, 0, inputFilter.length);
		nowInputFilter[ inputFilter.length  ] = new InputFilter.AllCaps();
		mAccount.setFilters(nowInputFilter);
		
		mPassword = (EditText) this.findViewById(ID_PASSWORD_EDIT);
		mSignIn = (Button) this.findViewById(ID_SIGIN);
		mProgressbar = (ProgressBar) this.findViewById(ID_PROGRESSBAR);
		mRegister = (Button) this.findViewById(ID_REGISTER);
		mForgotPassword = (TextView) this.findViewById(ID_FORGOT_PASSWORD);
		mARCIcon = (ImageView) this.findViewById(ID_ARC_NO_ICON);
		mPWDIcon = (ImageView) this.findViewById(ID_PWD_ICON);
		mFBLoginBtn = (LoginButton) findViewById(ID_FB_LOGIN_BTN);
		mPassword.setOnKeyListener(this);
		mSignIn.setOnClickListener(this);
		mRegister.setOnClickListener(this);
		mForgotPassword.setOnClickListener(this);
		CheckBox checkBox = (CheckBox) findViewById(R.id.id_pass_check_box);
		mPassEventHandler  = new PasswordEventHandler(mPassword,checkBox );
		mFBLoginBtn.setPermissions(Arrays.asList("public_profile"));
		// On success the access token is stored and fbLogin runs once a current Profile exists;
		// cancel and error are only logged.
		mFBLoginBtn.registerCallback(mCallbackManager,new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                    	Profile profile = Profile.getCurrentProfile();
                    	mFBAccessToken = loginResult.getAccessToken();
                    	// fbLogin reads the profile id, so when the SDK has not loaded the profile
                    	// yet the login is deferred until the tracker reports one.
                    	if(profile == null){
                    		// Profile not loaded yet: wait for it before logging in
                    		ProfileTracker mProfileTracker = new ProfileTracker() {
    							@Override
    							protected void onCurrentProfileChanged(Profile oldProfile,Profile currentProfile) {
    								// Tracking stops on the first change, so fbLogin is triggered
    								// only once per tracker.
    								this.stopTracking();
                                	Profile.setCurrentProfile(currentProfile);
    								Profile profile = Profile.getCurrentProfile();
    								Log.d("test", "url = " + profile.getLinkUri() + ", id =" + profile.getId() + ", name = "
                                            + profile.getName());
    								fbLogin();							}
                        	};
                        	mProfileTracker.startTracking();
                        	return ;

                    	}
                    	fbLogin();

                    }

                    @Override
                    public void onCancel() {
                        Log.d("test", "onCancel");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Log.d("test", "onError " + e);
                    }
                }
        );
		
		
	}
	
	@Override
	protected View getContentView()
	{
    	// The inflated root is kept in mContentRootView in addition to being returned to the base
    	// class.
    	mContentRootView = this.getLayoutInflater().inflate(R.layout.layout_login, null);

		return mContentRootView;
	}

	
	/**
	 * @Description   当前界面Title文字
	 * @return    Title文字
	 */
	@Override
	protected String getEECTitle() 
	{
		return mContext.getResources().getString(R.string.gen_login);
	} 
	/**
	 * @Description 结合手机的分辨率设定各个组件的界面大小
	 */
	private void resizeViews()
	{
		int screenWidth = ResourceCenter.getInstance().getScreenWidth();
		int screenHight = ResourceCenter.getInstance().getScreenHeight();
		
		// Icons are sized from screen width; a 1080 pixel wide screen gives 135 pixel square
		// icons.
		int iconSize = screenWidth / 8;
		
		RelativeLayout.LayoutParams layoutParams = null;
		layoutParams = (RelativeLayout.LayoutParams)mSignIn.getLayoutParams();
		// Buttons get a fourteenth of the screen height, for example 1920 / 14 = 137 pixels.
		layoutParams.height = screenHight / 14;
		
		layoutParams = (RelativeLayout.LayoutParams)mRegister.getLayoutParams();
		layoutParams.height = screenHight / 14;
		
		layoutParams = (RelativeLayout.LayoutParams)mARCIcon.getLayoutParams();
		layoutParams.height = iconSize;
		layoutParams.width = iconSize;
		
		layoutParams = (RelativeLayout.LayoutParams)mPWDIcon.getLayoutParams();
		layoutParams.height = iconSize;
		layoutParams.width = iconSize;
		
	}
	
	private void doSignIn()
	{
		// Both fields must be non-empty after trimming; otherwise only a toast is shown and no
		// request is sent.
		if( mAccount.getText().toString().trim().length() > 0 && mPassword.getText().toString().trim().length() > 0 )
		{
			String account = mAccount.getText().toString().trim();
			mPwdTemp = mPassword.getText().toString().trim();
			int appCompanyID = ResourceCenter.getInstance().getAppCompanyID();
			LoginRequestParam mLoginRequestParam = new LoginRequestParam(account , mPwdTemp, appCompanyID );
			// The request is asynchronous; the outcome arrives in onLoginOK or onLoginError, and
			// the progress bar stays visible until one of the later callbacks hides it.
			DataService.getInstance(mContext).login(mLoginRequestParam, this);
			mProgressbar.setVisibility(View.VISIBLE);

		}
		else
		{
			Toast.makeText( mContext ,mContext.getResources().getString(R.string.hint_login_info_empty), Toast.LENGTH_LONG).show();
		}
		
	}
	
	private void fbLogin() {
        	// Set before the request so onLoginError can tell this failure apart from a password
        	// login failure.
        	isFBLogin = true;

        Profile profile = Profile.getCurrentProfile();

		// The Facebook id serves as both account and password
		String account = profile.getId();
		int appCompanyID = ResourceCenter.getInstance().getAppCompanyID();
		LoginRequestParam mLoginRequestParam = new LoginRequestParam(account , account, appCompanyID );
		DataService.getInstance(mContext).loginFB(mLoginRequestParam, this);
		mProgressbar.setVisibility(View.VISIBLE);
    }
	
	private void doRegister()
	{
		Intent mIntent = new Intent();
		mIntent.setClass(this, PreRegisterActivity.class);
		startActivity(mIntent) ;
		// The login screen is closed, so backing out of registration does not return here.
		this.finish();
	}
	
	private void doForgotPassword()
	{
		Intent mIntent = new Intent();
		mIntent.setClass(this, ForgotPasswordActivity.class);
		// Unlike registration, this screen stays open and Back returns to it.
		startActivity(mIntent) ;
	}

	private void doFbRegister(){
		Intent intent = new Intent();
		intent.setClass(this,FBRegisterActivity.class);
		startActivity(intent);
		finish();
	}
	private void handleLoginSuccessful( LoginInfo mLoginInfo )
	{
  	    if(mLoginInfo != null)
  	    {
  	    	// The intent that launched this activity is reused, so any extras it carried are
  	    	// passed on to MainActivity.
  	    	Intent intent = getIntent();
			intent.setClass(this, MainActivity.class);
			startActivity(intent) ;
			this.finish();
  	    }

	}
	
	private void handleBackButtonClick()
	{
		finish();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
	}

	/**
	 *         监听Back键按下事件
	 */
	@Override
	public void onBackPressed()
	{
		handleBackButtonClick();
	}

	@Override
	public void onClick(View v)
	{
		switch( v.getId() )
		{
			case ID_SIGIN:
			{				
				doSignIn();
				break;
			}	
			case ID_REGISTER:
			{				
				doRegister();
				break;
			}
			case ID_FORGOT_PASSWORD:
			{				
				doForgotPassword();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Login success is not the end of sign-in: the friend list is fetched and event polling
	 * started, and navigation happens in onGetFriendCallback.
	 */
	@Override
	public void onLoginOK(LoginInfo loginInfo)
	{
		Log.d("LoginActivity", "LoginInfo:" + loginInfo.toString());
		Log.d("LoginActivity", "LoginInfo avatar:" + loginInfo.avatar);
		if(loginInfo != null)
		{
			mLoginInfo = loginInfo;
			DataService.getInstance(mContext).getFriends(this);
			EventService.getInstance(mContext).startGetEvent();
		}
		isFBLogin=false;
	}

	@Override
	public void onLoginError(LoginRequestParam mLoginRequestParam, EECError error)
	{
		// The progress bar is hidden for every error, whichever login path sent the request.
		mProgressbar.setVisibility(View.INVISIBLE);
		if(isFBLogin){
			// For a Facebook login, a wrong-login or not-registered error opens a dialog whose
			// button leads to the registration screen; any other error shows the server message.
			if( (error.errCode == EECError.LOGIN_INFO_ERROR.errCode) || (error.errCode == EECError.USER_NOT_REGISTER.errCode) )
			{
				ViewGroup noRegister = (ViewGroup) getLayoutInflater().inflate(R.layout.widget_fb_no_register_error_dialog, null);
				final EECDialog dialog = EECDialogFactory.createDialog(this, noRegister);
				Button mBtn =(Button) noRegister.findViewById(R.id.id_is_ok);
				mBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						dialog.dismiss();
						doRegister();
					}
				});
				dialog.show();
			}else
				Toast.makeText( mContext ,  error.errMsg, Toast.LENGTH_LONG).show();
			isFBLogin=false;
		}else{
			// Wrong-login and not-registered errors share one generic hint here, while any other
			// error shows the server message as is.
			if( (error.errCode == EECError.LOGIN_INFO_ERROR.errCode) || (error.errCode == EECError.USER_NOT_REGISTER.errCode) )
			{
				Toast.makeText( mContext ,mContext.getResources().getString(R.string.hint_login_error), Toast.LENGTH_LONG).show(); 
			}else 
				Toast.makeText( mContext ,  error.errMsg, Toast.LENGTH_LONG).show();
			// Reopens Enter-key sign-in and drops the kept password so a new attempt can start.
			isLockEnterKeyClick = false;
			mPwdTemp = null;
		}

	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// Only the key-down event is handled, so the matching key-up does not trigger a second
		// sign-in.
		if( event.getAction() == KeyEvent.ACTION_DOWN )
		{
			if( keyCode == KeyEvent.KEYCODE_ENTER )
			{
				if( isLockEnterKeyClick == false )
				{
					isLockEnterKeyClick = true;
					InputMethodManager inputMethodManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden before the request so the progress bar and any toast
					// are visible.
					inputMethodManager.hideSoftInputFromWindow( mPassword.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
					doSignIn();
					// Returning true consumes Enter so the EditText does not also act on it; while
					// locked, false lets the event pass through.
					return true ;
				}
			}
		}
		return false;
	}

	@Override
	public void onGetFriendCallback(List<User> users, List<Group> groups)
	{
		// Final step of a successful sign-in: hides progress, opens MainActivity with the stored
		// login info, then releases the Enter lock.
		mProgressbar.setVisibility(View.INVISIBLE);
		handleLoginSuccessful( mLoginInfo);
		isLockEnterKeyClick = false;
	}

	@Override
	public void onGetFriendError(EECError paramEECError)
	{
		// A friend-list failure leaves the user on this screen with the server message even though
		// login itself succeeded.
		mProgressbar.setVisibility(View.INVISIBLE);
		isLockEnterKeyClick = false;
		Toast.makeText( mContext ,  paramEECError.errMsg, Toast.LENGTH_LONG).show();
	}

}
