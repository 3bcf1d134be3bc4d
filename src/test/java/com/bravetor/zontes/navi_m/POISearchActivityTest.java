/*
 * Exercises POISearchActivity by opening it with flag 0 and city 010, typing into the search field
 * and waiting for the loading view to hide, then reading the result and history lists. Picking a
 * row ends the page with result code 1 and the place under poiItem. picked() reads that result and
 * destroys the page, so each later open() builds a new one. Search history is kept by
 * POISearchHistoryDAO beyond a single page, so later openings in the same test see the earlier
 * picks.
 */
package com.bravetor.zontes.navi_m;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.bravetor.zontes.navi_m.activity.POISearchActivity;
import com.bravetor.zontes.navi_m.bean.PoiSearchHistory;
import com.bravetor.zontes.navi_m.dao.POISearchHistoryDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The place search page over stubs/places.txt (12 places named 公园 in Beijing, city code 010). */
@RunWith(RobolectricTestRunner.class)
public class POISearchActivityTest {
    /**
     * Replaced by each open(); picked() and the tests destroy it before the next open.
     */
    private ActivityController<POISearchActivity> controller;
    private POISearchActivity page;

    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), POISearchActivity.class)
                .putExtra("flag", 0).putExtra("city", "010");
        controller = Robolectric.buildActivity(POISearchActivity.class, intent).setup();
        page = controller.get();
    }

    /** Types the text and waits for the search it starts. */
    private void type(String text) throws InterruptedException {
        ((EditText) page.findViewById(R.id.search_input_et)).setText(text);
        waitForSearch();
    }

    private void waitForSearch() throws InterruptedException {
        View loading = page.findViewById(R.id.loading_lv);
        // Polls at most 100 times, 20 ms apart, about 2 s in all, idling the main looper each time
        // so results posted by the search can hide the loading view; if the view never showed, the
        // loop ends at once.
        for (int i = 0; i < 100 && loading.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A search that is still loading after the loop fails the test here.
        assertEquals(View.GONE, loading.getVisibility());
    }

    private ListView list(int id) {
        return page.findViewById(id);
    }

    private String row(int listId, int position) {
        // getChildAt indexes the rows laid out on screen, so the position must be a visible row.
        View row = list(listId).getChildAt(position);
        return ((TextView) row.findViewById(R.id.poi_search_title_tv)).getText() + " "
                + ((TextView) row.findViewById(R.id.poi_search_content_tv)).getText();
    }

    /** Picks the row and returns the place handed back; the page ends. */
    private PoiItem pick(int listId, int position) {
        shadowOf(list(listId)).performItemClick(position);
        return picked();
    }

    private PoiItem picked() {
        assertEquals(1, shadowOf(page).getResultCode());
        PoiItem chosen = shadowOf(page).getResultIntent().getParcelableExtra("poiItem");
        // Destroying the page here means a test must call open() again before it touches the page.
        controller.destroy();
        return chosen;
    }

    /** Clicks the button of the dialog shown; its listener runs from the main looper. */
    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void typeLoadMorePickAndHistory() throws Exception {
        open();
        type("公园");
        // The first page of results holds 10 of the 12 matches.
        assertEquals(10, list(R.id.search_result_lv).getCount());
        assertEquals("景山公园 北京市-北京市-西城区-景山西街44号", row(R.id.search_result_lv, 0));
        page.findViewById(R.id.search_load_more_button).performClick();
        waitForSearch();
        // One more load brings in the remaining 2; a second load finds nothing, hides the button
        // and shows the no-more text.
        assertEquals(12, list(R.id.search_result_lv).getCount());
        page.findViewById(R.id.search_load_more_button).performClick();
        waitForSearch();
        assertEquals(12, list(R.id.search_result_lv).getCount());
        assertEquals(View.GONE, page.findViewById(R.id.search_load_more_button).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.no_more_tv).getVisibility());
        // Picking row 3, 天坛公园, also adds it to the history.
        assertEquals("天坛公园", pick(R.id.search_result_lv, 3).getTitle());

        open();
        type("故宫");
        pick(R.id.search_result_lv, 0);
        open();
        // History lists the newest pick first: the 故宫 pick sits above the earlier 天坛公园 pick.
        assertEquals("故宫博物院 北京市-北京市-东城区-景山前街4号", row(R.id.search_history_lv, 0));
        assertEquals("天坛公园 北京市-北京市-东城区-天坛东里甲1号", row(R.id.search_history_lv, 1));
        // the history row's navigation icon picks it as the row does
        list(R.id.search_history_lv).getChildAt(1).findViewById(R.id.poi_search_to_navigation_ll).performClick();
        // The id handed back is that of history row 1, 天坛公园.
        assertEquals("B000A81CB3", picked().getPoiId());
        // the same place again moves up, not in twice
        open();
        // Picking 天坛公园 again keeps two rows and moves it to the top.
        assertEquals(2, list(R.id.search_history_lv).getCount());
        assertEquals("天坛公园 北京市-北京市-东城区-天坛东里甲1号", row(R.id.search_history_lv, 0));
        controller.destroy();
    }

    @Test
    public void promptsAndClearHistory() throws Exception {
        PoiItem place = new PoiItem("B00140TBC2", new LatLonPoint(23.106414, 113.324553), "广州塔", "阅江西路222号");
        // History is seeded through the DAO before the page opens, so the page lists it from the
        // start.
        new POISearchHistoryDAO().save(new PoiSearchHistory(place));
        open();
        EditText input = page.findViewById(R.id.search_input_et);

        // the keyboard's search key reaches the field as Enter
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
        // An empty field gives a prompt toast instead of starting a search.
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        type("没有这个地方");
        // The go button on a query with no matches shows a not-found toast.
        page.findViewById(R.id.search_go_btn).performClick();
        assertEquals("未找到符合条件的结果", ShadowToast.getTextOfLatestToast());
        type(" ");
        // A field holding only a space brings the history view back.
        assertEquals(View.VISIBLE, page.findViewById(R.id.search_history_sv).getVisibility());

        View clear = page.findViewById(R.id.clear_history_button);
        clear.performClick();
        answer(AlertDialog.BUTTON_NEGATIVE);
        // Declining keeps both the listed row and the stored one, and the clear button stays
        // visible.
        assertEquals(1, list(R.id.search_history_lv).getCount());
        assertEquals(1, new POISearchHistoryDAO().getLatest(10).size());
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // Confirming empties both the list and the store, and hides the clear button.
        assertEquals(0, list(R.id.search_history_lv).getCount());
        assertEquals(0, new POISearchHistoryDAO().getLatest(10).size());
        assertEquals(View.GONE, clear.getVisibility());
        controller.destroy();
    }
}
