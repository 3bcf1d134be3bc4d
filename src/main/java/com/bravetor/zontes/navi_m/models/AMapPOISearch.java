package com.bravetor.zontes.navi_m.models;

import android.content.Context;

import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

/**
 * Keyword POI search over AMap, one page per call.
 */
public class AMapPOISearch {

    private static final int SEARCH_SUCCESS = 1000;

    /**
     * @param type AMap POI type; an empty string searches all types
     * @param page page number, starting at 1
     */
    public void toSearchPOI(Context context, String keyword, String city, String type, int page,
                            int pageSize, final OnPOISearchListener listener) {
        PoiSearch.Query query = new PoiSearch.Query(keyword, type, city);
        query.setPageSize(pageSize);
        query.setPageNum(page);
        PoiSearch poiSearch = new PoiSearch(context, query);
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult result, int rCode) {
                if (rCode == SEARCH_SUCCESS) {
                    listener.onPoiSearchSuccess(result.getPois());
                } else {
                    listener.onPoiSearchFail(rCode);
                }
            }
        });
        poiSearch.searchPOIAsyn();
    }
}
