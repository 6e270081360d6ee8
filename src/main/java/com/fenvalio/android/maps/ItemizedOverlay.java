/*
 * Draws a set of markers on a MapView, hit-tests them and tracks which one has focus. A subclass
 * supplies size() and createItem(). populate() then builds the SortedItems snapshot that the
 * drawing, span, focus and tap methods all read, so it must run before them. SortedItems keeps the
 * items in createItem order, which focus indices refer to, plus a copy of those indices sorted
 * north to south that sets the drawing order. A tap walks that order backwards, picks the marker
 * it hit, calls onTap(int) and moves focus, which notifies the registered listener.
 */
package com.fenvalio.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public abstract class ItemizedOverlay<Item extends OverlayItem>
extends Overlay
implements Overlay.Snappable 
{

   /**
    * Finds the first item, in createItem order rather than drawing order, whose marker bounds
    * (widened by hitTest) contain the point taken relative to that item's pixel position. On a hit
    * it copies that pixel position into snapPoint and returns true; otherwise it leaves snapPoint
    * untouched and returns false.
    */
   @Override
   public boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView) {
      boolean snapped = false;
    	
      Point itemPoint = new Point();
      int i = 0;
      for(i = 0; i < itemSet.count(); i++) {
         OverlayItem item = itemSet.getItemAt(i);
         itemPoint = mapView.getProjection().toPixels(item.getPoint(), null);
         // Items without their own marker are tested against the default marker's bounds.
         if (hitTest(item, item.marker == null ? defaultMarker : item.marker, (x - itemPoint.x), (y - itemPoint.y))) {
            break;
         }
      }
      // No item was hit
      if (i == itemSet.count()) {
         i = -1;
      }
      
      if (i != -1) {
         snapPoint.x = itemPoint.x;
         snapPoint.y = itemPoint.y;
         
         snapped = true;
      }
      
      return snapped;
   }

    /**
     * Null until populate() runs; of the methods that read it, only onTap(GeoPoint) checks for
     * null.
     */
    private ItemizedOverlay<Item>.SortedItems itemSet = null;
    private Drawable defaultMarker = null;
    /**
     * The constructor builds these two from the default marker in states 0 and 4, and drawItem
     * uses them for the shadow pass.
     */
    private Drawable normalMarker = null;
    private Drawable focusedMarker = null;
    /**
     * Indexes the createItem-ordered list, not the drawing order.
     */
    private int focusIndex = -1; // -1 means no focus
    /**
     * Kept when focus is cleared, so nextFocus can resume from the last focused item.
     */
    private int lastFocusedIndex = -1; // -1 means no focus remembered
    private boolean drawFocusedItem = true;
	private OnFocusChangeListener focusChangeListener = null;
	
    /**
     * BOUND_TYPE_INIT makes applyBoundType return null; the other two choose where the marker's
     * anchor sits.
     */
    enum BoundType {
        BOUND_TYPE_INIT,
        BOUND_TYPE_CENTER,
        BOUND_TYPE_BOTTOM_CENTER
    };
    
    /**
     * Saves the marker's state, renders it in states 0 and 4 to build the two shadow drawables,
     * then restores the saved state. With a null marker all three stay null, so only items that
     * carry their own markers get drawn.
     */
    public ItemizedOverlay(Drawable defaultMarker) 
    {
    	if (defaultMarker != null) {
            this.defaultMarker = defaultMarker;
            
            int[] states = this.defaultMarker.getState();
            OverlayItem.setState(this.defaultMarker, 0);
            this.normalMarker = (new ReflectionDrawable(this.defaultMarker.getCurrent())).getDrawable();
            ReflectionDrawable.positionReflection(this.normalMarker, this.defaultMarker.getCurrent());
            OverlayItem.setState(this.defaultMarker, 4);
            this.focusedMarker = (new ReflectionDrawable(this.defaultMarker.getCurrent())).getDrawable();
            ReflectionDrawable.positionReflection(this.focusedMarker, this.defaultMarker.getCurrent());
            
            this.defaultMarker.setState(states);
        }
    }
    
    
    protected static Drawable boundCenter(Drawable marker)
    {
        return marker == null ?
            null : applyBoundType(marker, BoundType.BOUND_TYPE_CENTER);
    }
    
    protected static Drawable boundCenterBottom(Drawable marker) {
        return marker == null ?
            null : applyBoundType(marker, BoundType.BOUND_TYPE_BOTTOM_CENTER);
    }
    
    /**
     * Changes the given drawable's bounds in place and returns that same object, replacing empty
     * bounds with the intrinsic size first. For a 20x30 marker, bottom-center gives
     * (-10,-30,10,0), which puts the anchor at the bottom middle; center gives (-10,-15,10,15).
     */
    private static Drawable applyBoundType(Drawable defaultMarker, BoundType type) {
        Drawable marker = defaultMarker;
        
        if (marker == null || type == BoundType.BOUND_TYPE_INIT) {
            marker = null;
        } else {
            Rect bounds = marker.getBounds();
            
            if (bounds.height() == 0 || bounds.width() == 0) {
                marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
            }
            
            bounds = marker.getBounds();
            int dx = bounds.width() / 2;
            int left = -dx;
            int top = -bounds.height();
            int right = dx;
            int bottom = 0;
            
            if (type == BoundType.BOUND_TYPE_CENTER) {
                top = top / 2;
                bottom = bounds.height() / 2;
            }
            
            marker.setBounds(left, top, right, bottom);
        }
        
        return marker;
    }
    
    public abstract int size();
    protected abstract Item createItem(int index);
    
    // Widens the bounds by 5 pixels for the test and restores them afterwards
    protected boolean hitTest(OverlayItem item, Drawable d,
            int hitX, int hitY) {
        // hitX and hitY are offsets from the item's anchor pixel, in the same space as the bounds
        // set by applyBoundType. Example: bounds (-10,-30,10,0) are tested as (-15,-35,15,5), so
        // an offset of (12,3) counts as a hit.
        Rect o = d.getBounds();
        o.left -= 5;
        o.top = o.top - 5;
        o.right += 5;
        o.bottom += 5;
        boolean hit = o.contains(hitX, hitY);
        o.left += 5;
        o.top += 5;
        o.right -= 5;
        o.bottom -= 5;
        return hit;
    }
    
    /**
     * Maps a drawing position to an index in createItem order; position 0 is the northernmost
     * item.
     */
    protected int getIndexToDraw(int drawingOrder) {
        return itemSet.getItemIndex(drawingOrder);
    }
    
    /**
     * Draws the unfocused items in sorted order, north first, so southern markers overlap northern
     * ones. It then draws the focused item last in state 4, which puts it on top, but only when
     * drawFocusedItem allows it.
     */
    public void draw(Canvas canvas, MapView mv, boolean shadow) {
        for (int i = 0; i < size(); i++) {
            if (getIndexToDraw(i) != focusIndex) {
                Item item = itemSet.getItemAt(itemSet.getItemIndex(i));
                Point point = mv.getProjection().toPixels(item.getPoint(), null);
                int topLeftX = mv.getLeft();
                int topLeftY = mv.getTop();
                int bottomRightX = mv.getRight();
                // Shifts the projected point by the view's position before comparing it with
                // getRight(). Only the right edge is checked, and drawItem projects the point
                // again for the actual drawing.
                point.x = topLeftX + point.x;
                point.y = point.y + topLeftY;
                
                if (point.x <= bottomRightX) {
                	drawItem(canvas, mv, item, shadow, 0);
                }
            }
        }
        
        if (drawFocusedItem && focusIndex != -1) {
            drawItem(canvas, mv, itemSet.getItemAt(focusIndex), shadow, 4);
        }
    }
    
    /**
     * Uses the item's marker for markerState, falling back to the default marker, and draws
     * nothing if neither exists. The shadow pass uses normalMarker, or focusedMarker when bit 4 of
     * markerState is set and that drawable exists.
     */
    private void drawItem(Canvas canvas, MapView mv, OverlayItem item,
            boolean shadow, int markerState) {
        Drawable marker = item.getMarker(markerState);
        if (marker != null || this.defaultMarker != null) {
            if (marker == null) {
                marker = this.defaultMarker;
            }
            
            Drawable shadowMarker = normalMarker;
            if ((markerState & 4) != 0) {
                if (focusedMarker != null) {
                	shadowMarker = focusedMarker;
                }
            }
            
            Point point = mv.getProjection().toPixels(item.getPoint(), null);
            if (shadow) {
            	Overlay.drawAt(canvas, shadowMarker, point.x, point.y, false);
            } else {
            	Overlay.drawAt(canvas, marker, point.x, point.y, false);
            }
        }
    }

    /**
     * Returns the position of drawing-order item 0, i.e. the item with the highest latitude (the
     * smallest longitude on ties), not an average of the items.
     */
    public GeoPoint getCenter() {
        int indexToDraw = getIndexToDraw(0);
        OverlayItem item = itemSet.items.get(indexToDraw);
        return item.getPoint();
    }
    
    public Item getFocus() {
        return (focusIndex < 0) ? null : itemSet.items.get(focusIndex);
    }
    
    public final Item getItem(final int position) {
        return itemSet.items.get(position);
    }
    
    public final int getLastFocusedIndex() {
        return lastFocusedIndex;
    }
    
    /**
     * Each span is the maximum minus the minimum of one coordinate over all items, or 0 when there
     * are none; e.g. latitudes 10,000,000 and 12,500,000 give 2,500,000.
     */
    public int getLatSpanE6() {
        return itemSet.computeSpan(true);
    }
    
    public int getLonSpanE6() {
        return itemSet.computeSpan(false);
    }
    
    /**
     * Only returns a candidate; it never changes focus. It starts from the current focus, or else
     * the last focused index, and steps one place in createItem order, so with 3 items and a start
     * of 2, forward yields null. With no focus history it returns item 0, and with no items it
     * returns null.
     */
    public final Item nextFocus(boolean forward) {
        OverlayItem newFocus = null;
        
        if (itemSet.count() != 0) {
            if (focusIndex == -1 && lastFocusedIndex == -1) {
                newFocus = itemSet.getItemAt(0);
            } else {
                int start = (focusIndex != -1) ? focusIndex : lastFocusedIndex;
                if (forward) {
                    if (start != itemSet.count() - 1) {
                        newFocus = itemSet.getItemAt(start + 1);
                    }
                } else {
                    if (start != 0) {
                        newFocus = itemSet.getItemAt(start - 1);
                    }
                }
            }
            
        }
        
        return (Item) newFocus;
    }
    
    public boolean onKeyUp(int keyCode, KeyEvent event, MapView mapView) {
        return false;
    }
    
    /**
     * Returns false without hit-testing if populate() has not yet run.
     */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return (itemSet != null) ? itemSet.handleTap(p, mapView) : false;
    }
    
    /**
     * Default handler for a tapped index: moves focus when the index differs and returns false,
     * which handleTap passes back as the tap result.
     */
    protected boolean onTap(int i) {
        if (i != focusIndex) {
            setFocus(getItem(i));
        }
        
        return false;
    }
    
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        return false;
    }
    
    public boolean onTrackballEvent(MotionEvent event, MapView mapView) {
        return false;
    }
    
    /**
     * Rebuilds the snapshot from size() and createItem(); call it after the underlying data
     * changes. focusIndex and lastFocusedIndex are not reset here.
     */
    protected void populate() {
        itemSet = null;
        itemSet = new SortedItems();
    }
    
    public void setDrawFocusedItem(boolean drawFocusedItem) {
        this.drawFocusedItem = drawFocusedItem;
    }
    
    /**
     * Looks the item up by equals() in createItem order. Clearing an existing focus notifies the
     * listener with null before resetting the index. Setting a found item updates focus and the
     * last-focused index, then notifies. An item that is not found sets focus to -1 without
     * notifying, and repeating the current focus does nothing.
     */
    public void setFocus(Item item) {
        int focus = -1;
        
        if (item != null) {
            focus = itemSet.indexOfItem(item);
        }
        
        if (focusIndex != focus) {
            if (item == null && focusIndex != -1) {
                if (focusChangeListener != null) {
                    focusChangeListener.onFocusChanged(this, item);
                }
                focusIndex = -1;
            } else if (item != null) {
                focusIndex = focus;
                if (focus != -1) {
                    setLastFocusedIndex(focus);
                    if (focusChangeListener != null) {
                        focusChangeListener.onFocusChanged(this, item);
                    }
                }
            }
        }
    }
    
    protected void setLastFocusedIndex(int index) {
        lastFocusedIndex = index;
    }
    
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        focusChangeListener = l;
    }
    
    public static interface OnFocusChangeListener {
        void onFocusChanged(ItemizedOverlay<?> overlay, OverlayItem newFocus);
    }
    
    /**
     * Snapshot taken at construction: items holds createItem(i) at index i, and sortedIndices
     * holds the same indices reordered by compare, which gives the drawing order.
     */
    final class SortedItems implements Comparator {
        private ArrayList<Integer> sortedIndices = null;
        private ArrayList<Item> items = null;
        private ItemizedOverlay owner = ItemizedOverlay.this;
        
        public SortedItems() {
            int size = size();
            sortedIndices = new ArrayList<Integer>(size);
            items = new ArrayList<Item>(size);
            
            for (int i = 0; i < size; i++) {
                sortedIndices.add(i);
                items.add(createItem(i));
            }
            
            // The comparator reads items, so both lists must be filled before sorting.
            Collections.sort(sortedIndices, this);
        }
        
        public final int computeSpan(boolean isLat) {
            int span;
            
            if (items.size() != 0) {
                int min = Integer.MAX_VALUE;
                int max = Integer.MIN_VALUE;
                final Iterator<Item> it = items.iterator();
                
                while (it.hasNext()) {
                    GeoPoint p = it.next().getPoint();
                    int nPt = (isLat ? p.getLatitudeE6() : p.getLongitudeE6());
                    if (nPt < min) {
                        min = nPt;
                    }
                    
                    if (nPt > max) {
                        max = nPt;
                    }
                }
                    
                span = max - min;
            } else {
                span = 0;
            }
            
            return span;
        }
            
        /**
         * Orders by latitude descending, then longitude ascending. For example, (lat 5,000,000,
         * lon 1) sorts before (lat 3,000,000, lon 0), equal latitudes put the smaller longitude
         * first, and identical points compare as 0.
         */
        public final int compare(Object object1, Object object2) {
            int result = -1;
            Integer index1 = (Integer)object1;
            Integer index2 = (Integer)object2;
            GeoPoint p1 = items.get(index1).getPoint();
            GeoPoint p2 = items.get(index2).getPoint();
            if (p1.getLatitudeE6() > p2.getLatitudeE6()) {
                result = -1;
            } else if (p1.getLatitudeE6() < p2.getLatitudeE6()) {
                result = 1;
            } else if (p1.getLongitudeE6() < p2.getLongitudeE6()) {
                result = -1;
            } else if (p1.getLongitudeE6() == p2.getLongitudeE6()) {
                result = 0;
            } else {
                result = 1;
            }
            
            return result;
        }
        
        public final int getItemIndex(int drawingOrder) {
            return sortedIndices.get(drawingOrder);
        }
                
        public final Item getItemAt(int i) {
            return items.get(i);
        }
        
        /**
         * Linear search by equals(); returns -1 for a null item, an empty set or no match.
         */
        public final int indexOfItem(Item item) {
            int count;
            
            if (item != null && items.size() != 0) {
                for (int i = 0; i < items.size(); i++) {
                    count = i;
                    if (item.equals(items.get(i))) {
                        return count;
                    }
                }
                
                count = -1;
            } else {
                count = -1;
            }
            
            return count;
        }
        
        /**
         * Tests items from the end of the drawing order backwards, so where markers overlap, the
         * one drawn last (on top) wins. Each offset is the tap pixel minus the item pixel, as
         * hitTest expects.
         */
        public final boolean handleTap(GeoPoint p, MapView mapView) {
            boolean handleTap;
            Item selectedItem = null;
            Point nearest;
            
            int i = 0;
            Projection projection = mapView.getProjection();
            Point tapPoint = projection.toPixels(p, null);
            Point hitTestPoint;
            for (i = sortedIndices.size() - 1; i >= 0; i--) {
                selectedItem = items.get(sortedIndices.get(i));
                Drawable d = selectedItem.marker;
                d = (d == null ? owner.defaultMarker : d);
                nearest = projection.toPixels(selectedItem.getPoint(), null);
                hitTestPoint = new Point(tapPoint.x - nearest.x, tapPoint.y - nearest.y);
                if (owner.hitTest(selectedItem, d, hitTestPoint.x, hitTestPoint.y)) {
                    break;
                }
            }
            
            // The loop leaves i at -1 only when no item was hit. On a hit, onTap(index) runs
            // before setFocus and its return value becomes the tap result; on a miss, focus is
            // cleared and the tap is reported as unhandled.
            if (i != -1) {
                int index = items.indexOf(selectedItem);
                boolean handled = owner.onTap(index);
                owner.setFocus(selectedItem);
                handleTap = handled;
            } else {
                owner.setFocus(null);
                handleTap = false;
            }
            
            return handleTap;
        }
        
        protected final int count() {
            return items.size();
        }
    }
    
}
