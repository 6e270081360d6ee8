/*
 * Holds one map marker's position, title, snippet and optional Drawable, copying the position and
 * strings at construction. statesFor turns the ITEM_STATE bit flags into Android drawable state
 * attributes. setState applies those to a drawable, and getMarker uses them to pick the marker's
 * image for a state without leaving that state on the marker.
 */
package com.fenvalio.android.maps;

import android.graphics.drawable.Drawable;

/**
 * Overlay物项，封装了经纬度、图标、标题、描述等属性
 */
public class OverlayItem {

    /**
     * The flags are distinct bits and may be OR-ed together; 3 means pressed and selected.
     */
    public static final int ITEM_STATE_NORMAL_MASK = 0;
    public static final int ITEM_STATE_PRESSED_MASK = 1;
    public static final int ITEM_STATE_SELECTED_MASK = 2;
    public static final int ITEM_STATE_FOCUSED_MASK = 4;

    private String snippet;
    private String title;
    protected Drawable marker = null;
    private GeoPoint point;

    /**
     * OverlayItem构造函数
     *
     * @param point   经纬度
     * @param title   标题
     * @param snippet 描述
     */
    public OverlayItem(GeoPoint point, String title, String snippet) {
        // The item keeps its own GeoPoint and String instances, and a null title or snippet throws
        // here.
        this.point = new GeoPoint(point.getLatitudeE6(), point.getLongitudeE6());
        this.title = new String(title);
        this.snippet = new String(snippet);
    }

    private static int[] statesFor(int itemState) {
        // Three slots fit every flag at once; the result is trimmed to the set bits in the order
        // pressed, selected, focused, so 6 gives {state_selected, state_focused} and 0 gives an
        // empty array.
        int[] states = new int[3];
        int count = 0;
        if ((itemState & ITEM_STATE_PRESSED_MASK) != 0) {
            states[count] = android.R.attr.state_pressed;
            count++;
        }
        if ((itemState & ITEM_STATE_SELECTED_MASK) != 0) {
            states[count] = android.R.attr.state_selected;
            count++;
        }
        if ((itemState & ITEM_STATE_FOCUSED_MASK) != 0) {
            states[count] = android.R.attr.state_focused;
            count++;
        }
        int[] states2 = new int[count];
        for (int i = 0; i < states2.length; i++) {
            states2[i] = states[i];
        }
        return states2;
    }

    /**
     * 设置指定状态的图标
     *
     * @param drawable  图标
     * @param itemState 指定状态
     */
    public static void setState(Drawable drawable, int itemState) {
        int[] stateSet = statesFor(itemState);
        // statesFor never returns null, so the drawable always receives a state set.
        if (stateSet != null) {
            drawable.setState(stateSet);
        }
    }

    /**
     * 获取指定状态的图标
     *
     * @param itemState 指定状态
     * @return 图标
     */
    public Drawable getMarker(int itemState) {
        if (this.marker == null) {
            return null;
        }
        // Saves the current state, switches to the requested one to read getCurrent, then restores
        // it, leaving the marker as it was; for a StateListDrawable, getCurrent is the matching
        // child.
        int[] state = this.marker.getState();
        int[] stateSet = statesFor(itemState);
        this.marker.setState(stateSet);
        Drawable drawable = this.marker.getCurrent();
        this.marker.setState(state);
        return drawable;
    }

    /**
     * 设置自定义图标，指定使用OverlayItem中绘制图标时使用
     *
     * @param drawable
     */
    public void setMarker(Drawable drawable) {
        this.marker = drawable;

        if (this.marker != null) {
            // State 0 gives an empty state set, putting a new marker in its normal state.
            setState(drawable, 0);
        }
    }


    /**
     * 获取OverlayItem对应的地理经纬度
     *
     * @return 经纬度点
     */
    public GeoPoint getPoint() {
        return this.point;
    }

    /**
     * 获取OverlayItem的描述
     *
     * @return 描述
     */
    public String getSnippet() {
        return this.snippet;
    }

    /**
     * 获取OverlayItem可路由的一个地址
     *
     * @return 地址
     */
    public String routableAddress() {
        // Converts microdegrees back to decimal degrees as "lat,lon"; 12500000 and -3000000 give
        // "12.5,-3.0".
        return this.point.getLatitudeE6() / 1.0E6 + "," + this.point.getLongitudeE6() / 1.0E6;
    }

    /**
     * 获取OverlayItem的标题
     *
     * @return 标题
     */
    public String getTitle() {
        return this.title;
    }

}
