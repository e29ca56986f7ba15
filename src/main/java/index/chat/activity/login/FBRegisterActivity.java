/*
 * Finishes sign-up for a user with a current Facebook profile. On each resume the profile name
 * fills an editable field, and the 200x200 profile picture is downloaded on a background thread
 * and then posted to the image view. Tapping the sign-in button sends the company ID, profile ID,
 * edited name and picture URI as a register request. Success opens StartActivity and finishes this
 * screen; failure shows a toast.
 */
package index.chat.activity.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.Profile;

import index.chat.R;
import index.chat.base.EECFullScreenActivity;
import index.chat.base.ResourceCenter;
import index.chat.data.LoginInfo;
import index.chat.dataAgent.RegisterDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.RegisterFBRequestParam;
import index.chat.service.DataService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class FBRegisterActivity extends EECFullScreenActivity implements View.OnClickListener,
        RegisterDataAgent.RegisterFBCallback {
    protected View mContentRootView;
    protected ImageView mImageView;
    protected EditText mAccountNameView;
    protected Button mLoginBtn;

    @Override
    protected void onResume() {
        super.onResume();

        Profile.getCurrentProfile().getId();

        // This runs on every resume, so any edit to the name is overwritten when the screen
        // returns to the foreground.
        mAccountNameView.setText(Profile.getCurrentProfile().getName());

        try {
            String urlString = Profile.getCurrentProfile().getProfilePictureUri(200, 200).toString();
            final URL imageValue = new URL(urlString);

            // Android forbids network reads on the main thread, so the download and decode run on
            // a new thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bitmap mIcon = BitmapFactory.decodeStream(imageValue
                                .openConnection().getInputStream());
                        // The view can only be touched on the UI thread, so the decoded bitmap is
                        // posted back to it.
                        mImageView.post(new Runnable() {
                            @Override
                            public void run() {
                                mImageView.setImageBitmap(mIcon);
                            }
                        });
                    } catch (IOException e) {
                    }
                }
            }).start();
        } catch (MalformedURLException e2) {
        }
    }

    private void handleRegisterFB() {
        int comanyId = ResourceCenter.getInstance().getAppCompanyID();
        String fbId = Profile.getCurrentProfile().getId();
        String fbPhoto = Profile.getCurrentProfile().getProfilePictureUri(200, 200).toString();
        // The name is read from the edit field rather than the profile, so the user's edits are
        // what get registered.
        String fbName = mAccountNameView.getText().toString();
        RegisterFBRequestParam param = new RegisterFBRequestParam(comanyId, fbId, fbName, fbPhoto);
        DataService.getInstance(mContext).registerFB(param, this);
    }

    @Override
    protected View getContentView() {
        mContentRootView = getLayoutInflater().inflate(
                R.layout.layout_fb_register, null);

        // The views are found here, inside getContentView, so they exist before onResume writes to
        // them.
        initView();

        return mContentRootView;
    }

    private void initView() {
        mImageView = (ImageView) mContentRootView.findViewById(R.id.id_login_image_view);
        mAccountNameView = (EditText) mContentRootView.findViewById(R.id.id_login_account_edittext);
        mLoginBtn = (Button) mContentRootView.findViewById(R.id.id_login_member_sign_in);
        mLoginBtn.setOnClickListener(this);
    }

    @Override
    protected String getEECTitle() {
        return mContext.getResources().getString(R.string.gen_login);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_login_member_sign_in:
                handleRegisterFB();
                break;

            default:
                break;
        }
    }

    @Override
    public void onRegisterFBOK(RegisterFBRequestParam param, LoginInfo loginInfo) {
        Intent intent = new Intent();
        intent.setClass(FBRegisterActivity.this, StartActivity.class);

        startActivity(intent);
        // Finishing removes this screen, so pressing back from StartActivity does not return here.
        finish();
    }

    @Override
    public void onRegisterFBError(RegisterFBRequestParam param, EECError error) {
        Toast.makeText(mContext, mContext.getResources().getString(R.string.register_register_error),
                Toast.LENGTH_SHORT).show();
    }
}
