/*
 * Builds EECDialog instances whose window has a transparent background, spans the screen width and
 * wraps the height of its content. One form keeps a title and the other hides the title dock.
 * showAlertDialog builds on the untitled form to show a text message with one close button.
 */
package index.chat.widget.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import index.chat.R;

public class EECDialogFactory {

    /**
     * Needs an Activity context, because the display is read through the Activity's WindowManager;
     * any other Context type fails the cast.
     */
    public static EECDialog createDialog(Context context, View view, String title){
        EECDialog dialog = new EECDialog(context);

        dialog.setCustomView(view);
        dialog.setTitle(title);

        // Colour 0 is fully transparent, so only the backgrounds in the dialog's own layout are
        // drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        // Starting from a copy of the current attributes keeps the window's other settings while
        // only width and height are replaced.
        params.copyFrom(window.getAttributes());
        Display display = ((Activity)(context)).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Width and height first take the full display size, for example 1080 by 1920 pixels. The
        // setLayout call below then replaces them with full parent width and wrapped content
        // height.
        params.width = size.x;
        params.height = size.y;
        window.setAttributes(params);
        window.setGravity(Gravity.CENTER);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        return dialog;
    }

    /**
     * Unlike the titled form, this one reads the display from the WINDOW_SERVICE system service,
     * so it does not cast the context to Activity.
     */
    public static EECDialog createDialog(Context context, View view){
        EECDialog dialog = new EECDialog(context);

        dialog.setCustomView(view);
        dialog.setTitleVisible(false);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        params.copyFrom(window.getAttributes());
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        params.width = size.x;
        params.height = size.y;
        window.setAttributes(params);
        window.setGravity(Gravity.CENTER);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        return dialog;
    }

    /**
     * 简单普通的提示窗口
     * @param context
     * @param content
     */
    public static void showAlertDialog(Context context, String content){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.widget_remit_alert_dialog, null);
        Button closeBtn = (Button) layout.findViewById(R.id.id_close_btn);
        TextView tv = (TextView) layout.findViewById(R.id.id_content_text_view);
        tv.setText(content);
        // The dialog is final because the close button's listener captures it. The dialog is shown
        // at once and is not returned, so the caller cannot keep a handle to it.
        final EECDialog dialog = createDialog(context, layout);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
