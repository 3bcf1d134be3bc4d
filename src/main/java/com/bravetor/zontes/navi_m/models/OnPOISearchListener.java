package com.bravetor.zontes.navi_m.models;

import com.amap.api.services.core.PoiItem;

import java.util.List;

public interface OnPOISearchListener {

    /**
     * @param list the items of the requested page
     */
    void onPoiSearchSuccess(List<PoiItem> list);

    /**
     * @param code the AMap result code (anything but 1000)
     */
    void onPoiSearchFail(int code);
}
