/*
 * Backs a list view of saved POI search history entries, each row showing a title and a location
 * line joined from province, city, district name and snippet. The update, load-more and clear
 * methods change the held list and notify the view. The adapter is also the click listener for
 * each row's navigation area. getView tags that area with the row's position and row view, and
 * onClick passes both, with the clicked view, to the InnerViewOnClickListener if one is set.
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

import com.bravetor.zontes.navi_m.R;
import com.bravetor.zontes.navi_m.bean.PoiSearchHistory;

import java.util.ArrayList;
import java.util.List;

public class POISearchHistoryAdapter extends BaseAdapter implements View.OnClickListener {
    private Context mContext;
    /**
     * The constructors that take a list store that list itself, so later update, load-more and
     * clear calls also change the caller's list.
     */
    private List<PoiSearchHistory> mPoiList = new ArrayList<>();
    private InnerViewOnClickListener mInnerViewOnClickListener;

    /**
     * Receives the row position, the whole row view and the view that was clicked, in that order.
     */
    public interface InnerViewOnClickListener {
        //inner class 添加item被点击后触发的回调  这里也可以增加其它的回调
        void click(int position, View item, View view);
    }

    public POISearchHistoryAdapter(Context context) {
        this.mContext = context;
    }

    public POISearchHistoryAdapter(Context context, List<PoiSearchHistory> poiList) {
        this.mContext = context;
        this.mPoiList = poiList;
    }

    public POISearchHistoryAdapter(Context context, List<PoiSearchHistory> poiList, InnerViewOnClickListener innerListener) {
        this.mContext = context;
        this.mPoiList = poiList;
        this.mInnerViewOnClickListener = innerListener;
    }

    /**
     * Replaces all rows: clears first, then adds the new entries and refreshes the view once.
     */
    public void updatePoiSearchResultList(List<PoiSearchHistory> list) {
        this.mPoiList.clear();
        this.mPoiList.addAll(list);
        this.notifyDataSetChanged();
    }
    public void loadMorePoiSearchResultList(List<PoiSearchHistory> list) {
        this.mPoiList.addAll(list);
        this.notifyDataSetChanged();
    }

    public void clearPoiSearchResultList() {
        this.mPoiList.clear();
        this.notifyDataSetChanged();
    }

    public void setInnerViewOnClickListener(InnerViewOnClickListener mInnerViewOnClickListener) {
        this.mInnerViewOnClickListener = mInnerViewOnClickListener;
    }
    @Override
    public int getCount() {
        return mPoiList.size();
    }

    @Override
    public Object getItem(int position) {
        return mPoiList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an entry when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A view is inflated only when there is no recycled row; otherwise the holder saved in the
        // row's tag is reused, avoiding repeated findViewById calls.
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_view_search_history, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.poiSearchTypeIv = convertView.findViewById(R.id.poi_search_type_iv);
            viewHolder.poiSearchTitleTv = convertView.findViewById(R.id.poi_search_title_tv);
            viewHolder.poiSearchContentTv = convertView.findViewById(R.id.poi_search_content_tv);
            viewHolder.poiSearchToNavigationLl = convertView.findViewById(R.id.poi_search_to_navigation_ll);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        PoiSearchHistory item = mPoiList.get(position);
        // Non-empty parts are joined with hyphens, for example province "Zhejiang", city
        // "Hangzhou", an empty district and snippet "West Lake Rd" give "Zhejiang-Hangzhou-West
        // Lake Rd". An empty province with a city present makes the line start with "-".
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

        //导航按钮的点击事件
        viewHolder.poiSearchToNavigationLl.setTag(R.id.tag_01, position);
        // Both tags are rewritten on every bind because a recycled row may still carry the
        // position and row of the item it showed before.
        viewHolder.poiSearchToNavigationLl.setTag(R.id.tag_02, convertView);

        // One listener, the adapter itself, serves every row; the tags set above tell the rows
        // apart in onClick.
        viewHolder.poiSearchToNavigationLl.setOnClickListener(this);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until a listener is given through the constructor or
        // setInnerViewOnClickListener.
        if (mInnerViewOnClickListener == null) {
            return;
        }
        // The position tag was stored as a boxed int and is unboxed here; the row view comes from
        // the second tag.
        mInnerViewOnClickListener.click((Integer) v.getTag(R.id.tag_01), (View) v.getTag(R.id.tag_02), v);
    }

    /**
     * Caches the row's child views so that a recycled row can be rebound without looking them up
     * again.
     */
    class ViewHolder {
        ImageView poiSearchTypeIv;
        TextView poiSearchTitleTv;
        TextView poiSearchContentTv;
        LinearLayout poiSearchToNavigationLl;
    }
}
