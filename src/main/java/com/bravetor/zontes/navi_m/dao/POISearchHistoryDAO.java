/*
 * Wraps LitePal queries on the PoiSearchHistory table: reading the newest entries by search time,
 * saving an entry with a fresh timestamp so a repeated poiId updates its row instead of adding
 * another, deleting one entry or all of them, and checking whether any row matches a given where
 * clause.
 */
package com.bravetor.zontes.navi_m.dao;

import com.bravetor.zontes.navi_m.bean.PoiSearchHistory;
import com.bravetor.zontes.navi_m.utils.DeviceUtils;

import java.util.List;

import org.litepal.LitePal;

/**
 * 搜索历史记录 数据库操作类
 * 
 */
public class POISearchHistoryDAO{

	/**
	 * 查询最新的条数历史数据
	 * @param limit 需要查询的条数
	 * @return
	 */
	public List<PoiSearchHistory> getLatest(int limit){
		// Newest first by the timestamp that save writes, so a limit of 5 returns the five most
		// recently saved places.
		return LitePal.order("searchDatetime DESC").limit(limit).find(PoiSearchHistory.class);
	}

	/**
	 * 保存记录,已存在相同poiId的记录则更新
	 * @param record
	 */
	public void save(PoiSearchHistory record){
		// The timestamp is set before saving, so a place searched again moves back to the top of
		// getLatest.
		record.setSearchDatetime(DeviceUtils.getSystemtDate());
		record.saveOrUpdate("poiId = ?", record.getPoiId());
	}

	/**
	 * 删除某一条记录,根据poiId删除
	 * @param poiId
	 */
	public void deleteByPoiId(String poiId){
		LitePal.deleteAll(PoiSearchHistory.class, "poiId = ? ", poiId);
	}

	/**
	 * 删除全部数据
	 */
	public void deleteAll(){
		LitePal.deleteAll(PoiSearchHistory.class);
	}

	/**
	 * 执行判断语句,如果为true,则说明存在此记录,false则说明不存在记录.
	 * @return
	 */
	public  boolean isExist(String ... str){
		if(str == null){
			return false;
		}
		// The first argument is the where clause and any others fill its placeholders, in
		// LitePal's usual order; a null array returns false without a query.
		List<PoiSearchHistory>  poiSearchHistoryList = LitePal.where(str).find(PoiSearchHistory.class);
		if(poiSearchHistoryList.size() > 0){
			return true;
		}else{
			return false;
		}
	}

}
