/*
 * Small working replacement for DuoNavigationDrawer's DuoDrawerLayout (not served here), handing
 * on to the support library's DrawerLayout: the DuoMenuView child is the drawer.
 */
package nl.psdcompany.duonavigationdrawer.views;

import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * The menu opens over the content as a plain drawer, whereas the library's layout scales and
 * slides the content aside instead.
 */
public class DuoDrawerLayout extends DrawerLayout {

    public DuoDrawerLayout(Context context) {
        super(context);
    }

    public DuoDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** How much the content behind the open menu is dimmed, 0 (not at all) to 1. */
    public void setMenuAlphaOpen(float alpha) {
        setScrimColor(Math.round(alpha * 255) << 24);
    }

    public View getMenuView() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof DuoMenuView) {
                return getChildAt(i);
            }
        }
        return null;
    }

    public void closeDrawer() {
        closeDrawer(GravityCompat.START);
    }
}
