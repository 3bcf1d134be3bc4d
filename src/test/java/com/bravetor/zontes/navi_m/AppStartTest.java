package com.bravetor.zontes.navi_m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.VideoView;

import org.robolectric.RuntimeEnvironment;

import com.bravetor.zontes.navi_m.widgets.BottomTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host would: the launcher activity from the manifest, the welcome video
 * played to its end, then each activity the app starts in turn, printed as it is reached.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Runs the main looper until the app starts its next own activity, for at most ten seconds.
     * System screens it asks for on the way (permissions, Bluetooth) are printed and passed over.
     */
    static Intent nextStartedActivity() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            } else if (next != null) {
                System.out.println("asked " + next.getAction());
            } else {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("no activity started");
    }

    static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("reached " + type.getSimpleName() + " (server " + System.getProperty("navi.server") + ")");
        return activity;
    }

    @Test
    public void launcherReachesMainActivityWithNavigationTab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(app, info.activityInfo.name);

        Activity welcome = launch(launcher);
        VideoView video = welcome.findViewById(R.id.videoView);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        Activity check = launch(nextStartedActivity());
        Activity main = launch(nextStartedActivity());

        assertEquals("CheckVersionActivity", check.getClass().getSimpleName());
        assertEquals("MainActivity", main.getClass().getSimpleName());
        BottomTab navigationTab = main.findViewById(R.id.navigation_bt);
        for (int i = 0; i < 100 && !navigationTab.isSelect(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(navigationTab.isSelect());
        assertTrue(navigationTab.getFragment().isVisible());
    }
}
