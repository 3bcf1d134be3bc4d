/*
 * Drives MainActivity's map tab under Robolectric. setUp grants fine location, turns on the GPS
 * provider and builds the activity. Each test then feeds GPS fixes through the shadow
 * LocationManager, hands back a chosen place as if it came from the search page, and reads the
 * map's markers, camera and floating place panel. Within a test the helpers depend on order: the
 * navigation button only has a place to send after choosePlace has run. Started activities are
 * read back through AppStartTest.nextStartedActivity and checked for the end-point extra that
 * NavigationIndexActivity receives.
 */
package com.bravetor.zontes.navi_m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Poi;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.bravetor.zontes.navi_m.activity.MainActivity;
import com.bravetor.zontes.navi_m.activity.NavigationIndexActivity;
import com.bravetor.zontes.navi_m.activity.POISearchActivity;
import com.bravetor.zontes.navi_m.widgets.BottomTab;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

/** The map tab: GPS fixes from the host's LocationManager, a chosen place, starting navigation. */
@RunWith(RobolectricTestRunner.class)
public class NavigationFragmentTest {
    private Application app;
    private LocationManager locationManager;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Taken from the MapView after setup; viewMadeAgainIsBound reassigns it because the recreated
     * view holds a different map.
     */
    private AMap map;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The permission and the enabled GPS provider are set before the activity is built, so the
        // tab finds location available from its first lifecycle calls.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // a phone's screen is in touch mode
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // setup() runs create, start, resume and visible, so the map tab is showing when a test
        // body starts.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        map = ((MapView) main.findViewById(R.id.map_mv)).getMap();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** One GPS fix, 3 s after the last one (the app asks for a fix every 2 s). */
    private void fix(double latitude, double longitude) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Accuracy, wall time and elapsed real time are all set because Android treats a Location
        // that lacks any of them as incomplete.
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        // Idling runs whatever the fix posted to the main looper, so markers and camera are
        // updated by the time the helper returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertMarkersAt(double... latitudes) {
        // Both the count and the order are checked, and latitudes must match within 1e-9 degrees,
        // so each marker has to sit exactly where it was placed.
        assertEquals(latitudes.length, map.getMapScreenMarkers().size());
        for (int i = 0; i < latitudes.length; i++) {
            assertEquals(latitudes[i], map.getMapScreenMarkers().get(i).getPosition().latitude, 1e-9);
        }
    }

    /** A finger drag across the map, through the window as a touch screen gives it. */
    private void drag() {
        View mapView = main.findViewById(R.id.map_mv);
        int[] at = new int[2];
        mapView.getLocationInWindow(at);
        // The three events share one down time and are 50 ms apart: DOWN at the view's centre,
        // MOVE 40 px to the right, UP 80 px to the right, with y fixed at mid-height.
        long down = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(down, down + 50 * i, actions[i],
                    at[0] + mapView.getWidth() / 2f + 40 * i, at[1] + mapView.getHeight() / 2f, 0);
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            // Sending the event through the view root rather than to the view lets the window
            // handle it as real input, and idling after each event runs what it posts.
            mapView.getViewRootImpl().dispatchInputEvent(event);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Search page, a chosen place back from it: returns the search page's intent. */
    private Intent choosePlace() throws Exception {
        main.findViewById(R.id.search_temp_input_et).performClick();
        Intent search = AppStartTest.nextStartedActivity();
        // Latitude 39.92544 here is the value the marker, camera and end-point assertions later
        // compare against.
        PoiItem place = new PoiItem("B000A7BD6C", new LatLonPoint(39.92544, 116.39697), "景山公园", "景山西街44号");
        place.setProvinceName("北京市");
        place.setCityName("北京市");
        place.setAdName("西城区");
        // Result code 1 with the place under poiItem is what POISearchActivity hands back when a
        // row is picked.
        shadowOf(main).receiveResult(search, 1, new Intent().putExtra("poiItem", place));
        shadowOf(Looper.getMainLooper()).idle();
        return search;
    }

    private void assertNavigationToPlace(Intent started) {
        assertEquals(NavigationIndexActivity.class.getName(), started.getComponent().getClassName());
        // The end point travels as a Poi list under the_end_point; exactly one entry is expected,
        // carrying the place's name and coordinates.
        ArrayList<Poi> end = started.getParcelableArrayListExtra("the_end_point");
        assertEquals(1, end.size());
        assertEquals("景山公园", end.get(0).getName());
        assertEquals(39.92544, end.get(0).getCoordinate().latitude, 1e-9);
        assertEquals(116.39697, end.get(0).getCoordinate().longitude, 1e-9);
    }

    @Test
    public void fixThenChosenPlaceThenNavigation() throws Exception {
        // Dragging before the first fix is what keeps the camera from following it, as the next
        // assertion checks.
        drag();
        fix(39.9, 116.4);
        // the drag stopped the following: the camera stays where the map started
        assertEquals(39.904989, map.getCameraPosition().target.latitude, 1e-9);
        Intent search = choosePlace();

        assertEquals(POISearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("010", search.getStringExtra("city"));
        // the car marker at the fix, then the place's marker
        assertMarkersAt(39.9, 39.92544);
        assertEquals(39.92544, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(View.VISIBLE, main.findViewById(R.id.search_float_rl).getVisibility());
        assertEquals("景山公园", ((TextView) main.findViewById(R.id.search_float_title_tv)).getText().toString());
        // From the fix at 39.9, 116.4 to the place is about 0.0254 degrees of latitude, roughly
        // 2.83 km, which the panel shows as 2.8 km.
        assertEquals("距您2.8公里", ((TextView) main.findViewById(R.id.search_float_distance_tv)).getText().toString());
        // The summary joins province, city, district and address with no separator between them.
        assertEquals("北京市北京市西城区景山西街44号",
                ((TextView) main.findViewById(R.id.search_float_poi_summary_tv)).getText().toString());

        // The navigation button sends the chosen place, not the current fix, as the end point.
        main.findViewById(R.id.search_float_to_navigation_ib).performClick();
        assertNavigationToPlace(AppStartTest.nextStartedActivity());
    }

    @Test
    public void gpsOffDialogAndBackToSearch() throws Exception {
        fix(39.9, 116.4);
        choosePlace();
        // GPS is turned off only after the place is chosen, so the provider check happens at the
        // navigation click.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        main.findViewById(R.id.search_float_to_navigation_ib).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("未开启GPS定位，请先开启以保证导航准确度。",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        // The dialog's positive button opens the system location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // the user turns GPS on and comes back
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Coming back with result 0 and no data still starts navigation, because the provider is
        // on again by then.
        shadowOf(main).receiveResult(settings, 0, null);
        assertNavigationToPlace(AppStartTest.nextStartedActivity());

        // the back key after a touch (touch mode) clears the place as the back button does
        drag();
        // Android acts on the back key when it is released, so both the down and the up events are
        // sent.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back removes every marker, the car marker included, hides the panel and reopens the
        // search page.
        assertEquals(0, map.getMapScreenMarkers().size());
        assertEquals(View.GONE, main.findViewById(R.id.search_float_rl).getVisibility());
        assertEquals(POISearchActivity.class.getName(), AppStartTest.nextStartedActivity().getComponent().getClassName());
        // A later fix brings back only the car marker, so the cleared place does not reappear.
        fix(39.93, 116.43);
        assertMarkersAt(39.93);
    }

    @Test
    public void viewMadeAgainIsBound() throws Exception {
        // the map fragment's view is destroyed and made again, as when it comes back from the back stack
        Fragment navigation = ((BottomTab) main.findViewById(R.id.navigation_bt)).getFragment();
        // commitNow detaches and reattaches at once, destroying and recreating the fragment's view
        // and its MapView.
        main.getSupportFragmentManager().beginTransaction().detach(navigation).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(navigation).commitNow();
        // The old map belongs to the destroyed view, so it is fetched again.
        map = ((MapView) main.findViewById(R.id.map_mv)).getMap();
        fix(39.9, 116.4);
        // A marker at the fix shows that location updates reach the new view.
        assertMarkersAt(39.9);
        assertEquals(POISearchActivity.class.getName(), choosePlace().getComponent().getClassName());
    }
}
