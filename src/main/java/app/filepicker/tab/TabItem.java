/*
 * Describes one tab: its title, icon resource, the fragment it shows and an order number. All four
 * are fixed in the constructor and read through getters.
 */
package app.filepicker.tab;

import androidx.fragment.app.Fragment;

public class TabItem {

    private String title;

    private Fragment fragment;

    //图标
    private int iconResId;

    //顺序编号
    private int order;


    public TabItem(String title, Fragment fragment, int iconResId, int selectedIndex,int order) {
        this.title = title;
        this.fragment = fragment;
        this.iconResId = iconResId;
        this.order = order;
    }

    public Fragment getFragment() {
        return this.fragment;
    }

    public int getIconResId() {
        return iconResId;
    }


    /**
     * Returns the order number given in the constructor.
     */
    public int getOrder() {
        return order;
    }

    public String getTitle() {
        return title;
    }


    public void onTabSelected(int selectedIndex) {
    }
}
