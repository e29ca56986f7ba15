/*
 * Shows the signed-in user's remittance profile and lets the user enter an invite code. Each
 * resume shows the progress bar and requests both the profile and the ARC address list. The
 * profile callback fills the text fields, loads three pictures and opens or closes the invite
 * entry. The address callback rebuilds one text row per address. The invite button sends the
 * trimmed code. Its callbacks either close the entry or re-enable the button with a message chosen
 * from the error code.
 */
package index.chat.activity.remit.profile;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;

import index.chat.R;
import index.chat.data.profile.AddrInfo;
import index.chat.data.profile.AddrInfoStatus;
import index.chat.data.profile.UserProfileInfo;
import index.chat.dataAgent.UserDataAgent.GetArcAddressInfoCallback;
import index.chat.dataAgent.UserDataAgent.GetProfileCallback;
import index.chat.dataAgent.UserDataAgent.InsertInviteCodeCallback;
import index.chat.dataAgent.core.EECError;
import index.chat.service.DataService;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * The "base data" tab of RemitProfileActivity: the ARC data and pictures the remittance uses
 * (edited in PayerInfoActivity), the ARC addresses, the points, my invite code and the invite
 * code I entered (it can be entered once).
 */
public class RemitUserBaseProfileFragment extends Fragment
		implements OnClickListener, GetProfileCallback, GetArcAddressInfoCallback, InsertInviteCodeCallback {

	private static final int LAYOUT_BASE_PROFILE = R.layout.layout_remit_user_base_profile;

	/**
	 * Kept as a constant so onClick's switch can match the button by its id.
	 */
	private static final int ID_INSERT_INVITE_BTN = R.id.id_base_profile_insert_invite_btn;

	private View mContentRootView = null;
	private TextView mArcNoText;
	private TextView mNameText;
	private TextView mBirthdayText;
	private TextView mArcDateText;
	private TextView mMobileText;
	private ImageView mArcImage;
	private ImageView mArcBackImage;
	private ImageView mUserImage;
	private LinearLayout mAddrDock;
	private TextView mPointText;
	private TextView mInviteCodeText;
	private EditText mInsertInviteEdit;
	private Button mInsertInviteBtn;
	private ProgressBar mProgressbar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initView looks up every view inside this root, so the root must be stored before
		// initView runs.
		mContentRootView = inflater.inflate(LAYOUT_BASE_PROFILE, null);
		initView();
		return mContentRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume rather than once, so the profile and addresses are fetched again
		// each time the fragment resumes.
		initData();
	}

	private void initView() {
		mArcNoText = (TextView) mContentRootView.findViewById(R.id.id_base_profile_arc_no);
		mNameText = (TextView) mContentRootView.findViewById(R.id.id_base_profile_name);
		mBirthdayText = (TextView) mContentRootView.findViewById(R.id.id_base_profile_birthday);
		mArcDateText = (TextView) mContentRootView.findViewById(R.id.id_base_profile_arc_date);
		mMobileText = (TextView) mContentRootView.findViewById(R.id.id_base_profile_mobile);
		mArcImage = (ImageView) mContentRootView.findViewById(R.id.id_base_profile_arc_image);
		mArcBackImage = (ImageView) mContentRootView.findViewById(R.id.id_base_profile_arc_back_image);
		mUserImage = (ImageView) mContentRootView.findViewById(R.id.id_base_profile_user_image);
		mAddrDock = (LinearLayout) mContentRootView.findViewById(R.id.id_base_profile_addr_dock);
		mPointText = (TextView) mContentRootView.findViewById(R.id.id_base_profile_point);
		mInviteCodeText = (TextView) mContentRootView.findViewById(R.id.id_base_profile_invite_code);
		mInsertInviteEdit = (EditText) mContentRootView.findViewById(R.id.id_base_profile_insert_invite_edit);
		mInsertInviteBtn = (Button) mContentRootView.findViewById(ID_INSERT_INVITE_BTN);
		mProgressbar = (ProgressBar) mContentRootView.findViewById(R.id.id_base_profile_progressbar);

		mInsertInviteBtn.setOnClickListener(this);
	}

	private void initData() {
		// Only the profile callbacks hide the bar again; the address callbacks leave it untouched.
		mProgressbar.setVisibility(View.VISIBLE);
		DataService.getInstance(getContext()).getUserProfile(this);
		DataService.getInstance(getContext()).getArcAddressInfo(this);
	}

	private void loadImage(String imagePath, final ImageView imageView) {
		// Skips null, empty and the literal text "null"; in those cases the view keeps whatever
		// picture it already had.
		if (imagePath == null || imagePath.length() == 0 || imagePath.equals("null")) {
			return;
		}
		DataService.getInstance(getContext()).loadImage(imagePath, -1, -1, new ImageListener() {
			@Override
			public void onResponse(ImageContainer imageContainer, boolean isImmediate) {
				if (imageContainer.getBitmap() != null) {
					WeakReference<Bitmap> bitmap = new WeakReference<Bitmap>(imageContainer.getBitmap());
					// On a failed load onErrorResponse does nothing, so the previous picture
					// stays.
					imageView.setImageBitmap(bitmap.get());
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
	}

	private void handleInsertInviteCode() {
		String code = mInsertInviteEdit.getText().toString().trim();
		// Blank or whitespace-only input sends nothing and leaves the button enabled.
		if (code.length() <= 0) {
			return;
		}
		// Disabled while the request is out, so a second tap cannot send again. The error callback
		// re-enables it; the success callback keeps it closed.
		mInsertInviteBtn.setEnabled(false);
		DataService.getInstance(getContext()).insertInviteCode(code, this);
	}

	/**
	 * An invite code can be entered only once, so the entry is closed once one is on the profile.
	 */
	private void updateInsertInviteView(boolean isInserted, String insertedCode) {
		// The text is replaced only when a code is stored; otherwise whatever the user typed stays
		// in the field.
		if (isInserted) {
			mInsertInviteEdit.setText(insertedCode);
		}
		mInsertInviteEdit.setEnabled(!isInserted);
		mInsertInviteBtn.setEnabled(!isInserted);
	}

	/**
	 * Any other status, null included, gives an empty string, so that address row starts with a
	 * bare space.
	 */
	private String getAddrStatusString(AddrInfoStatus status) {
		if (status == AddrInfoStatus.Success) {
			return getResources().getString(R.string.remit_base_profile_addr_success);
		} else if (status == AddrInfoStatus.Progress) {
			return getResources().getString(R.string.remit_base_profile_addr_progress);
		} else if (status == AddrInfoStatus.Fail) {
			return getResources().getString(R.string.remit_base_profile_addr_fail);
		}
		return "";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case ID_INSERT_INVITE_BTN:
				handleInsertInviteCode();
				break;
		}
	}

	@Override
	public void onGetProfileSuccess(UserProfileInfo profileInfo) {
		// The fragment may have been left before the answer came.
		if (!isAdded()) {
			return;
		}
		mProgressbar.setVisibility(View.INVISIBLE);

		// A new formatter on each call, using the default locale and time zone; a missing date
		// shows as empty text.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		mArcNoText.setText(profileInfo.arcNo);
		mNameText.setText(profileInfo.name);
		mBirthdayText.setText(profileInfo.birthday == null ? "" : sdf.format(profileInfo.birthday));
		mArcDateText.setText(profileInfo.arcDate == null ? "" : sdf.format(profileInfo.arcDate));
		mMobileText.setText(profileInfo.mobile);
		mPointText.setText("" + profileInfo.showPoint);
		mInviteCodeText.setText(profileInfo.inviteCode);
		// Reopens or closes the entry each time the profile arrives, so it always matches the
		// server's isInsertInvite flag.
		updateInsertInviteView(profileInfo.isInsertInvite, profileInfo.insertInviteCode);

		loadImage(profileInfo.arcPic, mArcImage);
		loadImage(profileInfo.arcBackPic, mArcBackImage);
		loadImage(profileInfo.userPic, mUserImage);
	}

	@Override
	public void onGetProfileError(EECError error) {
		if (!isAdded()) {
			return;
		}
		mProgressbar.setVisibility(View.INVISIBLE);
		Toast.makeText(getContext(), getResources().getString(R.string.remit_base_profile_get_error), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onGetArcAddrInfoOK(List<AddrInfo> addrInfoList) {
		if (!isAdded()) {
			return;
		}
		// Cleared first, so repeated resumes replace the rows instead of adding duplicates.
		mAddrDock.removeAllViews();
		for (AddrInfo item : addrInfoList) {
			TextView addrText = new TextView(getContext());
			// City, area, road and address are joined with no separators; only the status word is
			// followed by a space.
			addrText.setText(getAddrStatusString(item.status) + " " + item.city + item.area + item.road + item.address);
			addrText.setTextColor(getResources().getColor(R.color.remit_text_dark));
			mAddrDock.addView(addrText, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	public void onGetArcAddrInfoError(EECError error) {
	}

	@Override
	public void onInsertInviteCodeOK(String inviteCode) {
		if (!isAdded()) {
			return;
		}
		// Shows the code the server confirmed and closes the entry, as if the profile already held
		// it.
		updateInsertInviteView(true, inviteCode);
		Toast.makeText(getContext(), getResources().getString(R.string.remit_base_profile_insert_invite_ok), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onInsertInviteCodeError(String inviteCode, EECError error) {
		if (!isAdded()) {
			return;
		}
		// Re-enabled so the user can correct the code and try again.
		mInsertInviteBtn.setEnabled(true);
		int msgRes = R.string.remit_base_profile_insert_invite_error;
		// Errors are matched by code against two known EECError constants; any other code shows
		// the generic failure message.
		if (error.errCode == EECError.NO_THIS_INVITE_CODE.errCode) {
			msgRes = R.string.remit_base_profile_invite_code_not_exist;
		} else if (error.errCode == EECError.ALREADY_INSERT_INVITE_CODE.errCode) {
			msgRes = R.string.remit_base_profile_invite_code_already;
		}
		Toast.makeText(getContext(), getResources().getString(msgRes), Toast.LENGTH_SHORT).show();
	}
}
