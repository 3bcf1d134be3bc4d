// Stand-in for AMap's NaviInfo: one navigation progress update (turn icon, distance of the step).
package com.amap.api.navi.model;

public class NaviInfo {
    private int iconType;
    private int curStepRetainDistance;

    public int getIconType() {
        return iconType;
    }

    public void setIconType(int iconType) {
        this.iconType = iconType;
    }

    public int getCurStepRetainDistance() {
        return curStepRetainDistance;
    }

    public void setCurStepRetainDistance(int curStepRetainDistance) {
        this.curStepRetainDistance = curStepRetainDistance;
    }
}
