/*
 * Shows the remittance disclaimer and customer declaration, both rendered from HTML string
 * resources, and collects a hand-drawn signature. The signature is drawn in a dialog; pressing its
 * OK button stores the bitmap and shows it in place of the sign image. Confirm forwards the
 * received payee info and the signature bitmap to AuthorLetterActivity with request code 1024.
 * When that screen returns RESULT_OK, this activity also returns RESULT_OK and finishes, so a
 * completed flow closes each screen in turn.
 */
package index.chat.activity.remit.money;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import index.chat.R;
import index.chat.activity.remit.money.data.PayeeMoneyInfo;
import index.chat.base.BaseActivity;
import index.chat.widget.SignatureView;
import index.chat.widget.dialog.EECDialog;
import index.chat.widget.dialog.EECDialogFactory;

public class DisclaimerActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Resource ids are copied into constants so that onClick can switch on them.
     */
    private static final int ID_CONFIRM_BTN = R.id.id_confirm_btn;
    private static final int ID_SIGN_IMG = R.id.id_sign_view;


    /**
     * Null until the signature dialog's OK button is pressed, and confirm does nothing while it is
     * null; a later OK replaces the earlier bitmap.
     */
    private Bitmap mSignBitmap;
    private ImageView mSignImageView;
    private Button mConfirmBtn;

    private PayeeMoneyInfo mPayeeMoneyInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_remit_disclaimer);

        // The payee info is read under the same key that handleConfirmBtnClick uses to pass it on,
        // so this key and that one must stay in step.
        mPayeeMoneyInfo = (PayeeMoneyInfo)getIntent().getExtras().getSerializable("com.index.ser.remit.money.payee.info");
        initView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1024 is the request code used by handleConfirmBtnClick; any result other than RESULT_OK
        // leaves this screen open so the user can sign again.
        if (requestCode == 1024) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    private void initView() {
        TextView disclaimerTextView = (TextView)findViewById(R.id.id_disclaimer_content_text_view);
        disclaimerTextView.setText(Html.fromHtml(getResources().getString(R.string.remit_disclaimer_content)));
        TextView contentTextView = (TextView)findViewById(R.id.id_customer_declare_content_text_view);
        contentTextView.setText(Html.fromHtml(getResources().getString(R.string.remit_customer_declare_content)));
        mConfirmBtn = (Button)findViewById(ID_CONFIRM_BTN);


        mSignImageView = (ImageView)findViewById(ID_SIGN_IMG);


        mSignImageView.setOnClickListener(this);
        mConfirmBtn.setOnClickListener(this);
    }

    /**
     * Builds a new signature dialog on every tap of the sign image. The drawing area is sized to
     * the sign image's current width and height, so the captured bitmap matches the preview it
     * replaces.
     */
    private void handleSignImageClick() {
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.widget_sign_dialog, null);


        final SignatureView signatureView = (SignatureView) layout.findViewById(R.id.id_widget_sign_view);
        signatureView.setLayoutParams(new LinearLayout.LayoutParams(mSignImageView.getWidth(),
                mSignImageView.getHeight()));
        final ImageButton cancelBtn = (ImageButton) layout.findViewById(R.id.id_cancel_btn);
        final ImageButton okBtn = (ImageButton) layout.findViewById(R.id.id_ok_btn);
        // OK stays disabled until the first touch on the drawing area, so an empty signature
        // cannot be accepted.
        okBtn.setEnabled(false);

        final EECDialog alertDialog = EECDialogFactory.createDialog(DisclaimerActivity.this, layout, getResources().getString(R.string.gen_upload_sign));

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons close the dialog first; cancel then does nothing more, so any
                // signature accepted earlier is kept.
                alertDialog.dismiss();
                switch (v.getId()) {
                    case R.id.id_cancel_btn:
                        break;
                    case R.id.id_ok_btn:
                        Bitmap bitmap = signatureView.getContentBitmap();
                        mSignBitmap = bitmap;
                        mSignImageView.setImageBitmap(bitmap);
                        break;
                }
            }
        };
        cancelBtn.setOnClickListener(onClickListener);
        okBtn.setOnClickListener(onClickListener);

        signatureView.setListener(new SignatureView.OnTouchChangeListener() {
            @Override
            public void onTouchChange() {
                okBtn.setEnabled(true);
            }
        });
        alertDialog.show();
    }







    /**
     * Without an accepted signature the click is ignored and no message is shown.
     */
    private void handleConfirmBtnClick() {
        if (mSignBitmap != null) {
            Intent intent = new Intent();

            intent.putExtra("com.index.ser.remit.money.payee.info", mPayeeMoneyInfo);
            // The signature bitmap travels as a Parcelable extra under the key "Image", next to
            // the payee info.
            intent.putExtra("Image", mSignBitmap);

            intent.setClass(this, AuthorLetterActivity.class);

            startActivityForResult(intent, 1024);
        }
    }

    /**
     * Builds a one-button dialog from a layout and shows the given message; the button only
     * dismisses it.
     */
    private void showCheckErrorDialog(String msg) {

        ViewGroup layout = (ViewGroup) ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.widget_remit_param_error_dialog, null);
        final EECDialog errDailog = EECDialogFactory.createDialog(DisclaimerActivity.this, layout);

        TextView msgView = (TextView) layout.findViewById(R.id.id_widget_remit_param_msg);
        Button btn = (Button) layout.findViewById(R.id.id_is_ok);

        msgView.setText(msg);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errDailog.dismiss();
            }
        });
        errDailog.show();
    }




    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case ID_CONFIRM_BTN:
                handleConfirmBtnClick();
                break;
            case ID_SIGN_IMG:
                handleSignImageClick();
                break;
            default:

                break;
        }
    }
}
