// Stand-in for AMap's AMapNavi: a per-process navigation engine handle that only keeps its listeners; runs no navigation.
package com.amap.api.navi;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AMapNavi {
    private static AMapNavi instance;

    private final List<AMapNaviListener> listeners = new ArrayList<>();
    private boolean useInnerVoice;

    private AMapNavi() {
    }

    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) {
            instance = new AMapNavi();
        }
        return instance;
    }

    public void addAMapNaviListener(AMapNaviListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public List<AMapNaviListener> getListeners() {
        return Collections.unmodifiableList(listeners);
    }

    public void setUseInnerVoice(boolean useInnerVoice) {
        // The flag is only stored; unlike AMap's engine, this stub plays no voice guidance
        // whichever way it is set.
        this.useInnerVoice = useInnerVoice;
    }

    public void destroy() {
        synchronized (AMapNavi.class) {
            if (instance == this) {
                instance = null;
            }
        }
        listeners.clear();
    }
}
