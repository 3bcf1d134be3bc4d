/*
 * Lets the user search points of interest while typing and return one to the calling screen. Each
 * change of the input text starts a first-page search through AMapPOISearch, and the load more
 * button asks for the next page. currentPoiPage and currentCity are the state these requests
 * share, and the callbacks replace or extend the result adapter. When the text is blank, the
 * result area is hidden and the history list, read from POISearchHistoryDAO, is shown instead.
 * Picking a result or history row, or pressing enter or the go button for the first result, stores
 * that item in the history before the activity finishes.
 */
package com.bravetor.zontes.navi_m.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.amap.api.services.core.PoiItem;
import com.bravetor.zontes.navi_m.R;
import com.bravetor.zontes.navi_m.adapter.POISearchHistoryAdapter;
import com.bravetor.zontes.navi_m.adapter.POISearchResultAdapter;
import com.bravetor.zontes.navi_m.base.BaseActivity;
import com.bravetor.zontes.navi_m.bean.PoiSearchHistory;
import com.bravetor.zontes.navi_m.config.ActionConstants;
import com.bravetor.zontes.navi_m.dao.POISearchHistoryDAO;
import com.bravetor.zontes.navi_m.models.AMapPOISearch;
import com.bravetor.zontes.navi_m.models.OnPOISearchListener;
import com.bravetor.zontes.navi_m.utils.LogUtils;
import com.bravetor.zontes.navi_m.widgets.ScrollListView;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.List;

/**
 * Searches POIs by text within the city from the "city" extra and shows paged results or the
 * search history. The chosen PoiItem goes back under "poiItem" with result code
 * SHOW_SEARCH_RESULT; back returns EXIT_SEARCH_PAGE.
 */
public class POISearchActivity extends BaseActivity implements View.OnKeyListener, AdapterView.OnItemClickListener {
    /**
     * Flags for toSearchPOI: RELOAD starts again at page 1 and replaces the list; MORE asks for
     * the next page and appends it.
     */
    public static final int POI_SEARCH_RELOAD = 0;
    public static final int POI_SEARCH_MORE = 1;
    /**
     * Used both as the page size of every search and as the number of history entries loaded at
     * start.
     */
    private final int POI_SEARCH_PAGE_SIZE = 10;
    private ImageButton backBtn;
    private Button searchBtn;
    private EditText searchInputEditView;
    private ImageButton searchClearBtn;

    private ScrollView searchResultScrollView;
    private POISearchResultAdapter searchResultAdapter;
    private ScrollListView searchResultListView;
    private Button searchLoadMoreBtn;
    private TextView searchNoMoreTextView;

    private AVLoadingIndicatorView searchLoadingView;
    private AMapPOISearch mAMapPOISearch;

    private ScrollView searchHistoryScrollView;
    private POISearchHistoryDAO searchHistoryDAO;
    private Button searchHistoryClearBtn;
    private POISearchHistoryAdapter searchHistoryAdapter;
    private ScrollListView searchHistoryListView;

    /**
     * Page number of the latest request; it changes before each request is sent and is lowered
     * again by a failed load more.
     */
    private int currentPoiPage = 1;
    /**
     * Taken from the "city" extra in initData and passed to every search; it is null when the
     * extra is absent.
     */
    private String currentCity = null;

    @Override
    public int setViewId() {
        return R.layout.activity_poi_search;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        searchInputEditView = findViewById(R.id.search_input_et);
        backBtn = findViewById(R.id.back_btn);
        searchClearBtn = findViewById(R.id.search_clear_btn);

        // search go
        searchBtn = findViewById(R.id.search_go_btn);
        searchLoadingView = findViewById(R.id.loading_lv);

        searchResultScrollView = findViewById(R.id.search_result_sv);
        searchResultListView = findViewById(R.id.search_result_lv);
        searchLoadMoreBtn = findViewById(R.id.search_load_more_button);
        searchNoMoreTextView = findViewById(R.id.no_more_tv);

        searchHistoryScrollView = findViewById(R.id.search_history_sv);
        searchHistoryListView = findViewById(R.id.search_history_lv);
        searchHistoryClearBtn = findViewById(R.id.clear_history_button);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Intent intent = getIntent();
        currentCity = intent.getStringExtra("city");

        searchResultAdapter = new POISearchResultAdapter(this);
        searchResultListView.setAdapter(searchResultAdapter);

        searchHistoryAdapter = new POISearchHistoryAdapter(this);
        // Routed into onItemClick with the history list as parent, so the adapter check there
        // takes the history branch; the position doubles as the id argument.
        searchHistoryAdapter.setInnerViewOnClickListener(new POISearchHistoryAdapter.InnerViewOnClickListener() {
            @Override
            public void click(int position, View item, View view) {
                // 导航图标与点击该行相同
                onItemClick(searchHistoryListView, item, position, position);
            }
        });
        searchHistoryListView.setAdapter(searchHistoryAdapter);
        searchHistoryDAO = new POISearchHistoryDAO();
        // Only the newest POI_SEARCH_PAGE_SIZE entries, ten, are loaded, and the clear button's
        // visibility follows from this list.
        List<PoiSearchHistory> searchHistoryList = searchHistoryDAO.getLatest(POI_SEARCH_PAGE_SIZE);
        updatePoiSearchHistoryList(searchHistoryList);

        mAMapPOISearch = new AMapPOISearch();
    }

    @Override
    public void initListener(Bundle savedInstanceState) {
        searchInputEditView.addTextChangedListener(new SearchTextViewWatcher());

        searchInputEditView.setOnKeyListener(this);
        // All these buttons share this activity's onClick, which tells them apart by view id.
        backBtn.setOnClickListener(this);
        searchClearBtn.setOnClickListener(this);
        searchBtn.setOnClickListener(this);

        // Both lists share one item listener; onItemClick tells them apart by their adapter.
        searchResultListView.setOnItemClickListener(this);

        searchLoadMoreBtn.setOnClickListener(this);

        searchHistoryListView.setOnItemClickListener(this);

        searchHistoryClearBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn: {
                exitSearchPage();
                break;
            }
            case R.id.search_clear_btn: {
                searchInputEditView.setText("");
                break;
            }
            case R.id.search_go_btn: {
                showFirstSearchResult();
                break;
            }
            case R.id.search_load_more_button: {
                // Load more does nothing on blank text; otherwise it requests the page after
                // currentPoiPage for the same text and city.
                String searchTip = searchInputEditView.getText().toString().trim();
                if (!"".equals(searchTip)) {
                    toSearchPOI(this, POI_SEARCH_MORE, searchTip, currentCity);
                }

                break;
            }
            case R.id.clear_history_button: {
                clearPoiSearchHistory();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // 按键抬起时才处理
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            // Returning true consumes enter and back so the edit text does not also handle them;
            // all other keys, and every ACTION_DOWN event, return false and reach the edit text as
            // usual.
            switch (v.getId()) {
                case R.id.search_input_et: {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER: {
                            showFirstSearchResult();
                            return true;
                        }
                        case KeyEvent.KEYCODE_BACK: {
                            exitSearchPage();
                            return true;
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Comparing adapters tells which list was clicked, since both lists and the history
        // inner-click path end up here.
        if (searchResultAdapter.equals(parent.getAdapter())) {
            PoiItem poiItem = (PoiItem) searchResultAdapter.getItem(position);
            showSearchResult(poiItem);
        } else if (searchHistoryAdapter.equals(parent.getAdapter())) {
            PoiSearchHistory poiSearchHistory = (PoiSearchHistory) searchHistoryAdapter.getItem(position);
            // History rows are turned back into a PoiItem so both branches hand the same type to
            // showSearchResult.
            PoiItem poiItem = poiSearchHistory.transToPoiItem();
            showSearchResult(poiItem);
        }
    }

    private class SearchTextViewWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every text change, including each typed character, fires a new page-1 search. Typing
            // "ab" sends one request for "a" and one for "ab", and toSearchPOI drops the response
            // for "a" if it comes back last.
            String searchTip = s.toString().trim();
            // Text made only of spaces counts as blank after trim; it swaps back to the history
            // view without searching and hides the go button.
            if (searchTip.isEmpty()) {
                searchBtn.setVisibility(View.GONE);

                searchResultScrollView.setVisibility(View.GONE);
                searchLoadMoreBtn.setVisibility(View.GONE);
                searchNoMoreTextView.setVisibility(View.GONE);

                searchHistoryScrollView.setVisibility(View.VISIBLE);
            } else {
                searchBtn.setVisibility(View.VISIBLE);

                searchResultScrollView.setVisibility(View.VISIBLE);
                searchHistoryScrollView.setVisibility(View.GONE);


                toSearchPOI(POISearchActivity.this,
                        POI_SEARCH_RELOAD, searchTip, currentCity);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    private void showFirstSearchResult() {
        String searchTip = searchInputEditView.getText().toString().trim();
        if ("".equals(searchTip)) {
            showShortToast("请输入搜索内容");
            return;
        }

        // Uses the adapter's current contents without starting a search; an empty adapter gives a
        // toast instead of a result.
        if (0 == searchResultAdapter.getCount()) {
            showShortToast("未找到符合条件的结果");
            return;
        }

        showSearchResult((PoiItem) searchResultAdapter.getItem(0));
    }

    private void showSearchResult(PoiItem poiItem) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("poiItem", poiItem);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtras(bundle);
        // The result is set and the item saved to history before finish, so the caller receives it
        // when this activity closes.
        setResult(ActionConstants.SHOW_SEARCH_RESULT, intent);

        searchHistoryDAO.save(new PoiSearchHistory(poiItem));

        finish();
    }

    private void exitSearchPage() {
        // No extras are attached; the result code alone tells the caller the page was left without
        // a choice.
        setResult(ActionConstants.EXIT_SEARCH_PAGE, new Intent(POISearchActivity.this, MainActivity.class));
        finish();
    }

    public void updatePoiSearchResultList(List<PoiItem> list) {
        searchResultAdapter.updatePoiSearchResultList(list);

        // An empty page hides load more and shows the no-more text. Any non-empty page, even one
        // with three items out of ten, keeps load more visible.
        if (0 == list.size()) {
            searchLoadMoreBtn.setVisibility(View.GONE);
            searchNoMoreTextView.setVisibility(View.VISIBLE);
        } else {
            searchLoadMoreBtn.setVisibility(View.VISIBLE);
            searchNoMoreTextView.setVisibility(View.GONE);
        }
    }

    public void loadMorePoiSearchResultList(List<PoiItem> list) {
        // Appends to the list already shown. An empty page leaves earlier results in place but
        // hides load more; for example, if page 3 returns nothing, pages 1 and 2 stay and the
        // no-more text appears.
        searchResultAdapter.loadMorePoiSearchResultList(list);

        if (0 == list.size()) {
            searchLoadMoreBtn.setVisibility(View.GONE);
            searchNoMoreTextView.setVisibility(View.VISIBLE);
        } else {
            searchLoadMoreBtn.setVisibility(View.VISIBLE);
            searchNoMoreTextView.setVisibility(View.GONE);
        }
    }

    public void updatePoiSearchHistoryList(List<PoiSearchHistory> list) {
        // The clear button is shown only while the given list has entries.
        searchHistoryAdapter.updatePoiSearchResultList(list);

        if (0 == list.size()) {
            searchHistoryClearBtn.setVisibility(View.GONE);
        } else {
            searchHistoryClearBtn.setVisibility(View.VISIBLE);
        }
    }

    public void loadMorePoiSearchHistoryList(List<PoiSearchHistory> list) {
        searchHistoryAdapter.loadMorePoiSearchResultList(list);

        // Visibility here follows the adapter's total count rather than the size of the appended
        // page, and this method only ever shows the button.
        if (0 < searchHistoryAdapter.getCount()) {
            searchHistoryClearBtn.setVisibility(View.VISIBLE);
        }
    }

    public void clearPoiSearchHistory() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(POISearchActivity.this);
        dialog.setMessage("是否清空历史记录");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // On confirm, the adapter, the clear button and the stored history are all
                // cleared. The dialog cannot be cancelled, so one of its two buttons must be
                // pressed.
                searchHistoryAdapter.clearPoiSearchResultList();
                searchHistoryClearBtn.setVisibility(View.GONE);
                searchHistoryDAO.deleteAll();
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    public void showSearchLoading() {
        // The spinner takes the clear button's place while a request runs; hideSearchLoading swaps
        // them back.
        searchClearBtn.setVisibility(View.GONE);
        searchLoadingView.setVisibility(View.VISIBLE);
    }

    public void hideSearchLoading() {
        searchClearBtn.setVisibility(View.VISIBLE);
        searchLoadingView.setVisibility(View.GONE);
    }

    /**
     * The loading spinner shown here is hidden in both the success and the failure callback. The
     * page number changes before the request is sent, and a failed load more takes it back.
     */
    public void toSearchPOI(Context context, int flag, String searchTip, String city) {
        showSearchLoading();

        // Example: a reload sets page 1, and a load more then asks for page 2. If that fails, the
        // page drops back to 1, so the next load more asks for 2 again. A flag other than the two
        // constants leaves the page unchanged.
        switch (flag) {
            case POI_SEARCH_RELOAD: {
                currentPoiPage = 1;
                break;
            }
            case POI_SEARCH_MORE: {
                currentPoiPage++;
                break;
            }
        }

        mAMapPOISearch.toSearchPOI(context, searchTip, city, "", currentPoiPage,
                POI_SEARCH_PAGE_SIZE, new OnPOISearchListener() {
                    @Override
                    public void onPoiSearchSuccess(List<PoiItem> list) {
                        // The flag is captured per call, so each response applies the replace or
                        // append mode of the request that produced it. A response to text that has
                        // changed since is dropped.
                        boolean current = searchTip.equals(searchInputEditView.getText().toString().trim());
                        if (current && flag == POI_SEARCH_RELOAD) {
                            updatePoiSearchResultList(list);
                        } else if (current) {
                            loadMorePoiSearchResultList(list);
                        }

                        // The spinner is hidden even when the response was dropped as out of date.
                        hideSearchLoading();
                    }

                    @Override
                    public void onPoiSearchFail(int code) {
                        // A failed page is asked for again by the next load more.
                        if (flag == POI_SEARCH_MORE) {
                            // Only a failed load more rolls the page back; a failed reload leaves
                            // it at 1 and the shown list unchanged.
                            currentPoiPage--;
                        }
                        hideSearchLoading();
                        LogUtils.e(TAG, "onPoiSearchFail: " + code);
                    }
                });
    }
}
