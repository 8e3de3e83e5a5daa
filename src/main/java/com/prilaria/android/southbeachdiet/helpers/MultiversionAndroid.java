package com.prilaria.android.southbeachdiet.helpers;

import android.app.Activity;
import android.os.Build;

abstract public class MultiversionAndroid {

  /** these are combined together because this class is an initializer
   *  to get all of the differing code that we need for support of 
   *  multiple platforms */
  
  public abstract void activityOverridePendingTransition(Activity act, int layin, int layout);
  
  static private class MultiversionAndroid4 extends MultiversionAndroid {
    /**
     * The holder class is loaded only when first used, so only the subclass chosen for this device
     * is created, and the JVM makes that creation thread-safe.
     */
    private static class Holder {
      private static final MultiversionAndroid4 sInstance = new MultiversionAndroid4();
    }
    /**
     * Older platforms can't override activity transitions, so the default animation is kept.
     */
    public void activityOverridePendingTransition(Activity act, int layin, int layout) {
      // noop
    }
  }

  static private class MultiversionAndroid8 extends MultiversionAndroid {
    private static class Holder {
      private static final MultiversionAndroid8 sInstance = new MultiversionAndroid8();
    }
    public void activityOverridePendingTransition(Activity act, int layin, int layout) {
      act.overridePendingTransition(layin, layout);
    }
  }

  static public MultiversionAndroid getInstance() {
    // Build.VERSION.SDK is the string form of the API level. Level 4 and below get the no-op
    // version, since overridePendingTransition is missing there.
    if (Integer.parseInt(Build.VERSION.SDK) <= Build.VERSION_CODES.DONUT) {
      return MultiversionAndroid4.Holder.sInstance;
    } else {
      return MultiversionAndroid8.Holder.sInstance;
    }
  }

}
