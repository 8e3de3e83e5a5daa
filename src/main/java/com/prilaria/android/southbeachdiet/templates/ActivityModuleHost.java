/*
 * Lets code reach an activity's module preference-set name, its module and activity
 * SharedPreferences, and its tab button scroller.
 */
package com.prilaria.android.southbeachdiet.templates;

import android.content.SharedPreferences;
import android.widget.HorizontalScrollView;

public interface ActivityModuleHost {
    String getModulePrefSetName();
    
    SharedPreferences getModulePrefSet();
    SharedPreferences getActivityPrefSet();

    HorizontalScrollView getTabButtonScrollView();
}
