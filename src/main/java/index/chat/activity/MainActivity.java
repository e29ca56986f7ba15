/*
 * Hosts the main screen, putting a fresh MainFragment in the container on creation and on each new
 * intent and passing along the intent's extras. A receiver for the "action.logout" broadcast
 * closes the screen and opens StartActivity. On the first resume with a stored user id other than
 * -1, it asks for location access if needed, subscribes to location updates and registers the
 * device token. Event fetching restarts on every such resume, and each location fix goes to
 * DataService with this activity as the callback.
 */
package index.chat.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import index.chat.R;
import index.chat.activity.login.StartActivity;
import index.chat.base.BaseActivity;
import index.chat.base.GCMHandler;
import index.chat.base.PreferenceMgr;
import index.chat.dataAgent.UserDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.fragment.MainFragment;
import index.chat.service.DataService;
import index.chat.service.EventService;

public class MainActivity extends BaseActivity implements LocationListener, UserDataAgent.UpdateLocationCallback {

    private BroadcastReceiver mReceiver = null;

    /**
     * Set in onCreate and onNewIntent and read by initMainFragment, which clears it once it has
     * handed the extras to a fragment.
     */
    private Intent mNewIntent = null;
    LocationManager mLocationManager;

    private boolean isFirst = true;
    private static final int REQUEST_PERMISSION = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("MainActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main);

        mLocationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
        mNewIntent = getIntent();
        
        initMainFragment();

    	initLogoutActionReceive();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	Log.d("MainActivity", "onNewIntent");
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that first
        // launched the activity.
        setIntent(intent);
        mNewIntent = intent;
        
        this.initMainFragment();
        
    	this.initLogoutActionReceive();
    }

    private void initLogoutActionReceive() {
		// onNewIntent calls this again, so the null check keeps a single receiver even after
		// repeated intents.
		if (mReceiver != null) {
			return;
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.logout");
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("onReceive", "Logout in progress");
				// Finishes this screen, then opens StartActivity in a new task with an empty
				// extras bundle.
				MainActivity.this.finish();
				Intent startIntent = new Intent(MainActivity.this.getBaseContext(),
						StartActivity.class);
				startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle bundle = new Bundle();
				startIntent.putExtras(bundle);
				MainActivity.this.startActivity(startIntent);

				Runtime.getRuntime().gc();
			}
		};
		// The receiver is registered only on API 26 and above, not exported. The platform honours
		// that flag from API 33, so from then on only broadcasts from this app reach it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ApiCompat.registerReceiver(this,mReceiver,intentFilter,RECEIVER_NOT_EXPORTED);
		}
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	if (PreferenceMgr.getInstance(mContext).getUserId()!=-1) {
    		EventService.getInstance(this).startGetEvent();
    		// Event fetching restarts on every resume, but location listening and token
    		// registration run once per activity instance, on the first resume with a stored user.
    		if (isFirst) {
    			this.startListenLocation();
    			registerDeviceToken();
    			isFirst=false;
    		}
    	}
    }

	@Override
	protected void onPause() {
		super.onPause();
    }
	
    @Override
    protected void onDestroy() {
		Log.d("MainActivity", "onDestroy");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Mirrors the API 26 guard at registration; unregistering a receiver that was never
			// registered would throw.
			unregisterReceiver(mReceiver);
		}
		mReceiver = null;
		mLocationManager.removeUpdates(this);
		super.onDestroy();
    }

	private void initMainFragment() {
		FragmentManager fm = super.getSupportFragmentManager();
		
		MainFragment mainFragment = new MainFragment();
		
		// Extras are passed only when the intent has a non-null bundle; otherwise the fragment
		// gets no arguments and mNewIntent stays set.
		if(null != mNewIntent){
			Bundle bundle = mNewIntent.getExtras(); 
	        if (bundle != null) {
	        	mainFragment.setArguments(bundle);
	        	mNewIntent = null;
	        }
		}

		// 添加 main fragment
		fm.beginTransaction().replace(R.id.container, mainFragment).commit();
	}
    
    private void  startListenLocation() {
    	// Permission is requested only when neither fine nor coarse location is granted; either
    	// one alone is enough to subscribe.
    	if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Below API 23 nothing is requested and the method simply returns, so no updates
			// start.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				ApiCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},REQUEST_PERMISSION);
			}
        return;
    	}
    	this._listenLocationUpdate();

    }

    private void registerDeviceToken(){
    	 GCMHandler.getInstance(this).registerGCM();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	if (requestCode == REQUEST_PERMISSION) {
    		// Any single granted entry starts updates once and returns; an empty grantResults
    		// array, as after a cancelled request, does nothing.
    		for (int result : grantResults) {
    			if (result == PackageManager.PERMISSION_GRANTED) {
    				this._listenLocationUpdate();
    				return;
    			}
    		}
    	}
    }

    private void _listenLocationUpdate(){
	 Criteria c = new Criteria();
	 c.setAccuracy(Criteria.ACCURACY_FINE);
	 c.setAltitudeRequired(false);
	 c.setBearingRequired(false);
	 c.setCostAllowed(true);
	 c.setPowerRequirement(Criteria.POWER_LOW);
	 try {
		 // With enabledOnly true this may return null; requestLocationUpdates then throws and the
		 // catch only logs it, leaving no updates.
		 String provider = mLocationManager.getBestProvider(c, true);
	     // 10*60*1000 is 600000 ms, ten minutes, as the minimum interval; 1000 is the minimum
	     // distance in metres between updates.
	     mLocationManager.requestLocationUpdates(provider,10*60*1000,1000,this);
	 } catch(Exception e){
	 	Log.d("test","requestLocationUpdates " +e.getMessage());
	 }


 }
    @Override
	public void onLocationChanged(Location location) {
		Log.d("test","====  Xfirst lat = " + location.getLatitude() + ", lng = " + location.getLongitude());
		// The result is reported through this activity as UpdateLocationCallback, and both
		// handlers below only log it.
		DataService.getInstance(this).updateLocation(location.getLatitude(),location.getLongitude(),this);
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onUpdateLocationOK() {
		Log.d("test","onUpdateLocationOK");
	}

	@Override
	public void onUpdateLocationError(EECError err) {
		Log.d("test","onUpdateLocationError " + err.errMsg);
	}
	
}
