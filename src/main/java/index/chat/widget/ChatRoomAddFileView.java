package index.chat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import index.chat.R;

/**
 * The chat room's add-file dock: one choice to pick a picture from the album and one to take a
 * photo with the camera. The choices are reported to the OnAddFileItemClickListener.
 */
public class ChatRoomAddFileView extends LinearLayout implements View.OnClickListener {

	public interface OnAddFileItemClickListener {
		public void onAddFileFromAlbum();
		public void onAddFileFromCamera();
	}

	private static final int LAYOUT_ADD_FILE       = R.layout.widget_chat_room_add_file;
	private static final int ID_ALBUM              = R.id.id_widget_add_file_album;
	private static final int ID_CAMERA             = R.id.id_widget_add_file_camera;

	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private View mAlbumItem = null;
	private View mCameraItem = null;
	private OnAddFileItemClickListener mListener = null;

	public ChatRoomAddFileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		init();
	}

	private void init() {
		// Inflating with attachToRoot false returns the layout's own root, which is added below;
		// with true, inflate would return this view instead.
		ViewGroup root = (ViewGroup) mInflater.inflate(LAYOUT_ADD_FILE, this, false);
		mAlbumItem = root.findViewById(ID_ALBUM);
		mCameraItem = root.findViewById(ID_CAMERA);
		mAlbumItem.setOnClickListener(this);
		mCameraItem.setOnClickListener(this);
		this.addView(root);
		// Lets requestFocus from the chat room move focus off the message box.
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
	}

	public void setOnAddFileItemClickListener(OnAddFileItemClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		// Clicks that arrive before a listener is set are dropped.
		if (mListener == null) {
			return;
		}
		// Compared by identity, so clicks from any other view are ignored.
		if (v == mAlbumItem) {
			mListener.onAddFileFromAlbum();
		} else if (v == mCameraItem) {
			mListener.onAddFileFromCamera();
		}
	}
}
