package index.chat.widget;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

/**
 * Ties a "show password" check box to a password field: checked shows the text, unchecked hides
 * it again.
 */
public class PasswordEventHandler implements CompoundButton.OnCheckedChangeListener {

	private EditText mPasswordEdit = null;
	private CheckBox mShowPassword = null;

	public PasswordEventHandler(EditText password, CheckBox showPassword) {
		mPasswordEdit = password;
		mShowPassword = showPassword;
		if (mShowPassword != null) {
			mShowPassword.setOnCheckedChangeListener(this);
			// Applies the box's present state at once, so the field matches it before the first
			// toggle.
			onCheckedChanged(mShowPassword, mShowPassword.isChecked());
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// A null field makes toggling do nothing; a null box means no listener is attached at all.
		if (mPasswordEdit == null) {
			return;
		}
		if (isChecked) {
			mPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		} else {
			mPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		// Changing the transformation moves the cursor to the start; keep it after the text.
		mPasswordEdit.setSelection(mPasswordEdit.getText().length());
	}
}
