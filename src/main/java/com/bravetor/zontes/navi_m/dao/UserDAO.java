/*
 * Looks up the locally stored User through LitePal and returns null when that row is absent.
 */
package com.bravetor.zontes.navi_m.dao;

import com.bravetor.zontes.navi_m.bean.User;

import org.litepal.LitePal;

public class UserDAO {
    
    // 本地只保存一个用户，id为1
    public User getUser(){
        return LitePal.find(User.class, 1);
    }
    
}
