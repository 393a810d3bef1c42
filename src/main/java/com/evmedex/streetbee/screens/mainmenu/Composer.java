/*
 * Holds one side-menu row: its display name, the MenuSection that identifies it, and drawable
 * resource ids for its normal and selected icons.
 */
package com.evmedex.streetbee.screens.mainmenu;

public class Composer {
  public static final String TAG = Composer.class.getSimpleName();

  public static enum MenuSection {
    TASK, ACTIVE, FAVORITE, COMPLETED, PROFILE, STATISTIC, SCORE, ABOUT, RESOLUTION, FEEDBACK, AGREEMENT, TOUR, EXIT, LOGIN, NOT_LOGINED
  }

  public String name;
  public MenuSection id;
  public int icon;
  public int selectedIcon;

  public Composer(String name, MenuSection id, int icon, int selectedIcon) {
    this.name = name;
    this.id = id;
    this.icon = icon;
    this.selectedIcon = selectedIcon;
  }

  /**
   * Rows with a single icon use it for both states, so selectedIcon never stays 0.
   */
  public Composer(String name, MenuSection id, int icon) {
    this.name = name;
    this.id = id;
    this.icon = icon;
    this.selectedIcon = icon;
  }
}
