// Stand-in for LitePal's Application class (org.litepal.LitePalApplication), written from the
// app's use only: it initializes the LitePal stand-in.
package org.litepal;

import android.app.Application;

public class LitePalApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        LitePal.initialize(this);
    }
}
