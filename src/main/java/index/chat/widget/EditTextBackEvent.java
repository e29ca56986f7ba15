package index.chat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that tells its listener when the soft keyboard is closed with the Back key, which a
 * plain EditText does not report.
 */
public class EditTextBackEvent extends EditText {

	public interface EditTextImeBackListener {
		public void onImeBack(EditTextBackEvent ctrl, String text);
	}

	private EditTextImeBackListener mOnImeBack = null;

	public EditTextBackEvent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Back reaches the view before the IME closes; the listener is told once, on key up.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (mOnImeBack != null) {
				mOnImeBack.onImeBack(this, this.getText().toString());
			}
		}
		// The superclass still gets the event, so the keyboard still closes; the listener only
		// observes Back.
		return super.onKeyPreIme(keyCode, event);
	}

	public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
		mOnImeBack = listener;
	}
}
