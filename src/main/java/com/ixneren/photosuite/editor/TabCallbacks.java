/*
 * Callbacks a tab container shares with its tabs: selection and visibility changes, badge and
 * pending-item queries, reset, refresh and an unsaved-items check.
 */
package com.ixneren.photosuite.editor;

import java.util.List;

public interface TabCallbacks {

    void setTabsSelected(boolean selected);

    void onTabsShown();
    void onTabsHidden();

    int getBadgeCount();
    List<String> getPendingItems();
    void resetTabs();

    void onRefresh();
    boolean hasUnsavedItems();
}
