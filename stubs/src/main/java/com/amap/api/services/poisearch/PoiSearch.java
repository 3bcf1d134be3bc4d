// Stand-in for AMap's PoiSearch: keyword search over the local place table (PlaceTable) instead
// of AMap's server.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceTable;
import com.amap.api.services.core.PoiItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class PoiSearch {
    public static final int CODE_SUCCESS = 1000;
    public static final int CODE_UNREADABLE = 1900;

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);
    }

    public static class Query {
        final String query;
        final String ctgr;
        final String city;
        int pageSize = 20;
        int pageNum = 1;

        public Query(String query, String ctgr, String city) {
            this.query = query;
            this.ctgr = ctgr;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    private final Query query;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<PoiItem> pois = new ArrayList<>();
                int code = CODE_SUCCESS;
                try {
                    pois = search();
                } catch (IOException e) {
                    code = CODE_UNREADABLE;
                }
                final PoiResult result = new PoiResult(pois);
                final int rCode = code;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        OnPoiSearchListener l = listener;
                        if (l != null) {
                            l.onPoiSearched(result, rCode);
                        }
                    }
                });
            }
        }, "PoiSearch").start();
    }

    private ArrayList<PoiItem> search() throws IOException {
        String keyword = query.query.toLowerCase(Locale.ROOT);
        String city = query.city == null ? "" : query.city;
        int first = (query.pageNum - 1) * query.pageSize;
        ArrayList<PoiItem> page = new ArrayList<>();
        int matched = 0;
        // id, name, latitude, longitude, province, city, city code, district, address
        for (String[] f : PlaceTable.rows()) {
            // Only a case-insensitive substring of the place name counts as a match, and the
            // query's category is never used, whereas AMap's server search also filters by that
            // category.
            if (!f[1].toLowerCase(Locale.ROOT).contains(keyword)
                    || (!city.isEmpty() && !city.equals(f[6]) && !city.equals(f[5]))) {
                continue;
            }
            if (matched++ < first || page.size() >= query.pageSize) {
                continue;
            }
            LatLonPoint point = new LatLonPoint(Double.parseDouble(f[2]), Double.parseDouble(f[3]));
            PoiItem item = new PoiItem(f[0], point, f[1], f[8]);
            item.setProvinceName(f[4]);
            item.setCityName(f[5]);
            item.setAdName(f[7]);
            page.add(item);
        }
        return page;
    }
}
