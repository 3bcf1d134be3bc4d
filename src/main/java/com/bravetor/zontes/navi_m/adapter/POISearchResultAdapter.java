/*
 * Lists AMap PoiItem search results for a list view, each row showing the item title and a
 * hyphen-joined location line. Callers replace, append to or clear the held list, and each call
 * refreshes the view. Rows are recycled through a ViewHolder stored in each row's tag. The
 * navigation area is looked up but gets no click handling here.
 */
package com.bravetor.zontes.navi_m.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.bravetor.zontes.navi_m.R;

import java.util.ArrayList;
import java.util.List;

public class POISearchResultAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * The context-only constructor uses this empty list; the other constructor stores the caller's
     * list itself, which later calls then change.
     */
    private List<PoiItem> mPoiItemList = new ArrayList<>();

    public POISearchResultAdapter(Context context) {
        this.mContext = context;
    }

    public POISearchResultAdapter(Context context, List<PoiItem> poiItemList) {
        this.mContext = context;
        this.mPoiItemList = poiItemList;
    }

    /**
     * Clears before adding, so the list holds exactly the new results afterwards.
     */
    public void updatePoiSearchResultList(List<PoiItem> list) {
        this.mPoiItemList.clear();
        this.mPoiItemList.addAll(list);
        this.notifyDataSetChanged();
    }
    /**
     * Appends a further batch of results after the existing rows without clearing them.
     */
    public void loadMorePoiSearchResultList(List<PoiItem> list) {
        this.mPoiItemList.addAll(list);
        this.notifyDataSetChanged();
    }

    public void clearPoiSearchResultList() {
        this.mPoiItemList.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPoiItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return mPoiItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, not something taken from the PoiItem.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflates only when no recycled row is offered; otherwise it takes the holder saved in
        // that row's tag.
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_view_search_result, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.poiSearchTypeIv = convertView.findViewById(R.id.poi_search_type_iv);
            viewHolder.poiSearchTitleTv = convertView.findViewById(R.id.poi_search_title_tv);
            viewHolder.poiSearchContentTv = convertView.findViewById(R.id.poi_search_content_tv);
            viewHolder.poiSearchToNavigationLl = convertView.findViewById(R.id.poi_search_to_navigation_ll);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        PoiItem item = mPoiItemList.get(position);
        // Joins the non-empty parts with hyphens, for example province "Guangdong", city
        // "Shenzhen", district "Nanshan" and an empty snippet give "Guangdong-Shenzhen-Nanshan".
        // If the province is empty, the text begins with "-".
        String content = "";
        if(!TextUtils.isEmpty(item.getProvinceName())) {
            content = content + item.getProvinceName();
        }
        if(!TextUtils.isEmpty(item.getCityName())) {
            content = content + "-" + item.getCityName();
        }
        if(!TextUtils.isEmpty(item.getAdName())) {
            content = content + "-" + item.getAdName();
        }
        if (!TextUtils.isEmpty(item.getSnippet())) {
            content = content + "-" + item.getSnippet();
        }

        viewHolder.poiSearchTitleTv.setText(item.getTitle());
        viewHolder.poiSearchContentTv.setText(content);

        return convertView;
    }

    /**
     * Holds the row's child views so rebinding a recycled row skips the lookups.
     */
    class ViewHolder {
        ImageView poiSearchTypeIv;
        TextView poiSearchTitleTv;
        TextView poiSearchContentTv;
        LinearLayout poiSearchToNavigationLl;
    }
}
