/*
 * Applies the saved app language to the resources at startup, registers this object as the
 * token-expiry listener of the chat, event and data services and as a multi-login listener, and
 * watches the activity lifecycle to pause and resume event polling. Every activity pause starts a
 * 2-second timer, and the next resume cancels it; this decides whether the app has really gone to
 * the background. Token expiry is checked with the server before acting. An expired token sends
 * the user to the start screen. A login elsewhere, like a multi-login event carrying the stored
 * token, clears login data and broadcasts a logout.
 */
package index.chat.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import com.facebook.FacebookSdk;

import index.chat.R;
import index.chat.activity.login.StartActivity;
import index.chat.base.ActionCode;
import index.chat.base.BaseService;
import index.chat.base.PreferenceMgr;
import index.chat.base.ResourceCenter;
import index.chat.data.LanguageType;
import index.chat.data.OtherLoginType;
import index.chat.data.event.MultiLoginEvent;
import index.chat.dataAgent.LoginDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.service.ChatService;
import index.chat.service.DataService;
import index.chat.service.EventService;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class EECApplication extends Application implements EventService.IEventServiceMultiLoginEventListener, BaseService.IServiceTokenExpireListener {
    /**
     * Grace period between an activity pausing and the app being treated as backgrounded. Moving
     * from one activity to the next normally resumes the new one well within this window, so no
     * background work is triggered.
     */
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
    private TimerTask mActivityTransitionTimerTask;
    public boolean wasInBackground;
    private Timer mActivityTransitionTimer;

    /**
     * Holds whichever activity reported the latest lifecycle callback, including
     * onActivityDestroyed. It serves as the Context for PreferenceMgr and DataService in the login
     * checks below.
     */
    private Activity mActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Constructing and discarding a WebView here makes the first WebView creation, which can
        // reset the resource locale, happen before the language is applied below rather than after
        // it.
        new WebView(this).destroy();
        FacebookSdk.sdkInitialize(getApplicationContext());

        ResourceCenter.getInstance().setApplicationContext(getApplicationContext());
        LanguageType type = ResourceCenter.getInstance().getAppCurrentLanguage();
        // Only LanguageType.IN selects Indonesian ("in", "ID"); ZH and every other value end up
        // with Traditional Chinese for Taiwan.
        if(type.equals(LanguageType.IN)) {
            handleChangeLanguage("in","ID", type);
        }  else if(type.equals(LanguageType.ZH)) {
            handleChangeLanguage("zh","TW", type);
        } else {
            handleChangeLanguage("zh","TW", type);
        }
        // Each BaseService keeps a single listener, so these calls replace any listener set
        // earlier on the three services.
        ChatService.getInstance(getApplicationContext()).setServiceTokenExpireListener(this);
        EventService.getInstance(getApplicationContext()).setServiceTokenExpireListener(this);
        DataService.getInstance(getApplicationContext()).setServiceTokenExpireListener(this);
        EventService.getInstance(getApplicationContext()).addMultiLoginEventListener(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                mActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                mActivity = activity;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                //App enters foreground
                Log.d("123",  "onActivityResumed " + activity);
                mActivity = activity;
                if (wasInBackground) {
                    //Events on foreground ...
                    if(DataService.isLogined)  {
                        Log.d("123",  "app  startGetEvent");
                        EventService.getInstance(getApplicationContext()).startGetEvent();
                    }
                }
                // Cancelling on every resume is what stops a normal activity-to-activity switch
                // (pause, then resume within 2 s) from counting as going to the background. It
                // also clears wasInBackground.
                stopActivityTransitionTimer();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                mActivity = activity;
                startActivityTransitionTimer();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                mActivity = activity;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                mActivity = activity;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.d("123",  "onActivityDestroyed " + activity);
                mActivity = activity;
            }
        });
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed in attachBaseContext, before onCreate runs and before any
        // class from a secondary dex file is loaded.
        MultiDex.install(this);
    }


    public void handleChangeLanguage(String language, String country, LanguageType type) {
        Locale locale = new Locale(language, country);
        Configuration config = getApplicationContext().getResources().getConfiguration();
        config.locale = locale;
        getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Clears stored login, stops polling and stops listening for multi-login events. It then
     * broadcasts ACTION_LOGOUT, limited by setPackage to receivers in this app.
     */
    public void doLogout() {
        DataService.getInstance(getApplicationContext()).clearLoginData();
        EventService.getInstance(getApplicationContext()).stopGetEvent();
        EventService.getInstance(getApplicationContext()).removeMultiLoginEventListener(this);
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.setAction(ActionCode.ACTION_LOGOUT);
        sendBroadcast(intent);
    }


    /**
     * Each pause creates a new Timer and schedules one task after MAX_ACTIVITY_TRANSITION_TIME_MS.
     * The task runs on the Timer's background thread, so wasInBackground is written off the main
     * thread.
     */
    private void startActivityTransitionTimer() {
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                EECApplication.this.wasInBackground = true;
                //Events on background ...
                if(DataService.isLogined) {
                    EventService.getInstance(getApplicationContext()).stopGetEvent();
                }
            }
        };

        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    private void stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }

        this.wasInBackground = false;
    }

    /**
     * Stops polling and multi-login listening, then opens StartActivity. FLAG_ACTIVITY_NEW_TASK is
     * required because the activity is started from the Application context rather than from an
     * Activity.
     */
    private void handleTokenExpire() {
        EventService.getInstance(getApplicationContext()).stopGetEvent();
        EventService.getInstance(getApplicationContext()).removeMultiLoginEventListener(this);
        //go to login screen
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), StartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle=new Bundle();
        intent.putExtras(bundle);
        startActivity(intent);
        Toast.makeText(this, getResources().getString(R.string.hint_token_expire), Toast.LENGTH_LONG).show();
    }


    @Override
    public void onMultiLoginEvent(MultiLoginEvent event) {
        if(event!= null) {
            // Only an event whose token equals the locally stored token logs this device out;
            // events carrying any other token are ignored.
            if(event.loginToken.equals(PreferenceMgr.getInstance(mActivity).getToken())) {
                doLogout();
                Toast.makeText(this, getResources().getString(R.string.hint_multi_login), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onTokenExpire() {
        if(PreferenceMgr.getInstance(this).getToken() != null) {
            Log.d("test", "call isOtherLogin  onTokenExpire");
            // The server decides what the expiry means. EXPIRE leads to the login screen, and
            // CURRENTSESSION means this session is still the active one, so nothing is done.
            // OTHERLOGIN logs out and shows the multi-login hint, and an error result changes
            // nothing.
            DataService.getInstance(mActivity).isOtherLogin(PreferenceMgr.getInstance(mActivity).getToken(), new LoginDataAgent.IsOtherLoginCallback() {
                @Override
                public void onIsOtherLoginResult(OtherLoginType otherloginType) {
                    if(otherloginType.equals(OtherLoginType.EXPIRE)) {
                        handleTokenExpire();
                    } else if(otherloginType.equals(OtherLoginType.CURRENTSESSION)) {
                        //online
                    } else if(otherloginType.equals(OtherLoginType.OTHERLOGIN)) {
                        doLogout();
                        Toast.makeText(EECApplication.this, getResources().getString(R.string.hint_multi_login), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onIsOtherLoginError(EECError errorType) {

                }
            });
        }
    }
}
