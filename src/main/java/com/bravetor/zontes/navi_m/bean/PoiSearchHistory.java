package com.bravetor.zontes.navi_m.bean;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import org.litepal.crud.LitePalSupport;

import java.util.Date;

/**
 * A chosen place kept in the search history, saved through LitePal. Each field maps to a table
 * column; POISearchHistoryDAO matches rows by poiId and orders them by searchDatetime.
 */
public class PoiSearchHistory extends LitePalSupport {
    private String poiId;
    private String title;
    private String snippet;
    private String provinceName;
    private String cityName;
    private String adName;
    private double latitude;
    private double longitude;
    private Date searchDatetime;//搜索时间

    public PoiSearchHistory() {
    }

    public PoiSearchHistory(PoiItem poiItem) {
        this.poiId = poiItem.getPoiId();
        this.title = poiItem.getTitle();
        this.snippet = poiItem.getSnippet();
        this.provinceName = poiItem.getProvinceName();
        this.cityName = poiItem.getCityName();
        this.adName = poiItem.getAdName();
        this.latitude = poiItem.getLatLonPoint().getLatitude();
        this.longitude = poiItem.getLatLonPoint().getLongitude();
    }

    /**
     * Builds a PoiItem back from this record, so history entries reach the map as search results do.
     */
    public PoiItem transToPoiItem() {
        PoiItem poiItem = new PoiItem(poiId, new LatLonPoint(latitude, longitude), title, snippet);
        poiItem.setProvinceName(provinceName);
        poiItem.setCityName(cityName);
        poiItem.setAdName(adName);
        return poiItem;
    }

    public String getPoiId() {
        return poiId;
    }
    public String getTitle() {
        return title;
    }
    public String getSnippet() {
        return snippet;
    }
    public String getProvinceName() {
        return provinceName;
    }
    public String getCityName() {
        return cityName;
    }
    public String getAdName() {
        return adName;
    }
    public void setSearchDatetime(Date searchDatetime) {
        this.searchDatetime = searchDatetime;
    }
}
