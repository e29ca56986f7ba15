/*
 * Pairs a page title and icon resource id with the MainChildFragment it shows, as plain public
 * fields.
 */
package index.chat.data;

import index.chat.fragment.MainChildFragment;

public class PageItem {

    public String mTitle ;
    public int mIcon;
    public MainChildFragment mFragment;

    public PageItem(String title , int icon , MainChildFragment fragment)
    {
        this.mTitle = title;
        this.mFragment = fragment;
        this.mIcon = icon;
    }
}
