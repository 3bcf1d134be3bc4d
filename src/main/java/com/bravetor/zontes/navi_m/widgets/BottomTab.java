/*
 * Keeps a selected flag and a Fragment reference on a clickable text view, and repaints text and
 * background each time the flag changes. Nothing here limits the selection to one tab; whatever
 * switches tabs has to unselect the others.
 */
package com.bravetor.zontes.navi_m.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

/**
 * A bottom tab button bound to the fragment it shows. Its word comes from android:text; the
 * selected tab is told apart by colour.
 */
public class BottomTab extends AppCompatTextView {

    private static final int SELECTED_TEXT_COLOR = Color.WHITE;
    private static final int SELECTED_BACKGROUND_COLOR = 0xFF1565C0;
    private static final int UNSELECTED_TEXT_COLOR = Color.DKGRAY;
    private static final int UNSELECTED_BACKGROUND_COLOR = 0xFFEEEEEE;

    /**
     * Only stored for the owner to read back; this view never attaches or shows the fragment.
     */
    private Fragment fragment;
    private boolean isSelect = false;

    public BottomTab(Context context) {
        super(context);
        init();
    }

    public BottomTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setClickable(true);
        // Both constructors end here, so every new tab starts clickable and unselected, with both
        // colours already set.
        unSelectTabButton();
    }

    public Fragment getFragment() {
        return fragment;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void selectTabButton() {
        // Flag and colours are always changed together, so isSelect matches what is on screen.
        isSelect = true;
        setTextColor(SELECTED_TEXT_COLOR);
        setBackgroundColor(SELECTED_BACKGROUND_COLOR);
    }

    public void unSelectTabButton() {
        isSelect = false;
        setTextColor(UNSELECTED_TEXT_COLOR);
        setBackgroundColor(UNSELECTED_BACKGROUND_COLOR);
    }
}
