/*
 * Holds a category's display title, icon bitmap and ArticleCate value in public fields.
 */
package index.chat.activity.issue.adapter;

import android.graphics.Bitmap;

import index.chat.data.issue.ArticleCate;

public class IssueCategoryItem {

    public String title;
    public Bitmap icon;
    public ArticleCate category;

    public IssueCategoryItem(String text, Bitmap icon, ArticleCate category) {
        this.title = text;
        this.icon = icon;
        this.category = category;
    }

    /**
     * ArrayAdapter renders items through toString, so rows show the title.
     */
    @Override
    public String toString() {
        return title;
    }
}
