/*
 * Stand-in for Play services' Google+ share builder (the service is gone): builds a plain
 * ACTION_SEND intent with the given type, text and link.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {
    public static class Builder {
        private final Intent mIntent = new Intent(Intent.ACTION_SEND);
        private String mText = "";
        private Uri mContentUrl;

        /**
         * The activity is ignored here, though Play services' builder uses it.
         */
        public Builder(Activity activity) {
        }

        public Builder setType(String type) {
            mIntent.setType(type);
            return this;
        }

        public Builder setText(String text) {
            mText = text;
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            mContentUrl = uri;
            return this;
        }

        public Intent getIntent() {
            mIntent.putExtra(Intent.EXTRA_TEXT, mContentUrl == null ? mText : mText + " " + mContentUrl);
            return mIntent;
        }
    }
}
