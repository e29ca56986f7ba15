/*
 * Reads a list of drawable resource ids from the launching intent and stacks one full-width image
 * per id, in list order, in a LinearLayout.
 */
package index.chat.activity.remit.faq;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import index.chat.R;
import index.chat.base.BaseActivity;

import java.util.ArrayList;

public class RemitFAQMarketDetailActivity extends BaseActivity{

    protected LinearLayout mImageDock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_remit_faq_market_detail);

        mImageDock = (LinearLayout) findViewById(R.id.id_image_dock);

        ArrayList<Integer> intIds = getIntent().getIntegerArrayListExtra("com.index.ser.remit.faq.market.detail");

        for(int resId : intIds){
            addImageView(resId);
        }
    }

    private void addImageView(int resId){
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(resId);
        // Adjusting view bounds with MATCH_PARENT width and WRAP_CONTENT height lets each image
        // scale to the dock width while keeping its aspect ratio.
        imageView.setAdjustViewBounds(true);
        mImageDock.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
