/*
 * Holds one motorcycle record for a user: purchase date, model, frame number and engine number,
 * all kept as plain strings with no format checks. Extending LitePalSupport lets LitePal map these
 * fields to a table and save or load instances.
 */
package com.bravetor.zontes.navi_m.bean;

import org.litepal.crud.LitePalSupport;

public class Motor extends LitePalSupport {
    private String user;
    private String Buydate;//购买日期
    private String Carsort;//车型
    private String CheJiaMa;//车架号
    private String FaDongJi;//发动机号
    public String getUser() {
        return user;
    }
    public void setUser(String user) {
        this.user = user;
    }
    public String getBuydate() {
        return Buydate;
    }
    public void setBuydate(String Buydate) {
        this.Buydate= Buydate;
    }
    public String getCarsort() {
        return Carsort;
    }
    public void setCarsort(String carsort) {
        Carsort = carsort;
    }
    public String getCheJiaMa() {
        return CheJiaMa;
    }
    public void setCheJiaMa(String CheJiaMa) {
        this.CheJiaMa= CheJiaMa;
    }
    public String getFaDongJi() {
        return FaDongJi;
    }
    public void setFaDongJi(String FaDongJi) {
        this.FaDongJi= FaDongJi;
    }
}
