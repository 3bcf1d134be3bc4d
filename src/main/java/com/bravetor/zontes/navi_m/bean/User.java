package com.bravetor.zontes.navi_m.bean;

import org.litepal.crud.LitePalSupport;

/**
 * The local user, saved through LitePal (the app keeps one, id 1). Each field maps to a table
 * column, so renaming a field changes the stored column name.
 */
public class User extends LitePalSupport {
    private String name;
    private String shortName;//短昵称
    private String mobile;
    private String pwd;
    private int vip;
    private String province;
    private String area;
    private int style;//选择的仪表盘页面
    private boolean slide;//是否可左右滑动
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getShortName() {
        return shortName;
    }
    public void setShortName(String shortName) {
        this.shortName = shortName;
    }
    public String getMobile() {
        return mobile;
    }
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
    public void setPwd(String pwd) {
        this.pwd = pwd;
    }
    public int getVip() {
        return vip;
    }
    public String getProvince() {
        return province;
    }
    public String getArea() {
        return area;
    }
    public int getStyle() {
        return style;
    }
    public void setStyle(int style) {
        this.style = style;
    }
    public void setSlide(boolean slide) {
        this.slide = slide;
    }
}
