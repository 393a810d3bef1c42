// Stand-in for the SlidingMenu library's SlidingFragmentActivity (the variant on the appcompat
// ActionBarActivity): the window's content is a SlidingMenu, setContentView fills the part above
// the menus and setBehindContentView the left menu.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends ActionBarActivity {

    private SlidingMenu mSlidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
        // Set up front so the menus' containers are in the window as soon as they are filled.
        super.setContentView(mSlidingMenu);
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    @Override
    public void setContentView(int layoutResID) {
        mSlidingMenu.setContent(layoutResID);
    }

    public void setBehindContentView(int layoutResID) {
        // This stub allows this call to be left out; the library throws IllegalStateException in
        // onPostCreate when no behind view was set in onCreate.
        mSlidingMenu.setMenu(layoutResID);
    }

    public void toggle() {
        mSlidingMenu.toggle();
    }

    public void toggleSecondary() {
        mSlidingMenu.toggleSecondary();
    }

    /** Back closes an open menu first. */
    @Override
    public void onBackPressed() {
        if (mSlidingMenu.isMenuShowing()) {
            mSlidingMenu.showContent();
        } else {
            super.onBackPressed();
        }
    }
}
