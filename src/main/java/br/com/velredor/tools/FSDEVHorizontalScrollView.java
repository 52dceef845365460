/*
 * A horizontal pager. Each item of the single LinearLayout child is stretched to this view's
 * width, so every item fills one page, and touches snap the scroll to whole pages. onMeasure sizes
 * the items, records how many there are, and installs the gesture detector and this view as its
 * own touch listener, so touch paging only works after the first measure. onTouch lets the
 * platform scroll follow the finger during a drag and, on release, picks the next, previous or
 * same page from the drag distance, while setPosition moves to a page from code. Both update
 * activeItem and report it to the listener.
 */
package br.com.velredor.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class FSDEVHorizontalScrollView extends HorizontalScrollView implements View.OnTouchListener, GestureDetector.OnGestureListener {

    public interface FSDEVHorizontalScrollViewListener {
        public void onSelectedItem(int position);
    }

    private GestureDetector gestureDetector;
    // scroll
    private int scrollTo = 0;
    /**
     * Page count taken from the last measure; touch paging keeps activeItem between 0 and maxItem
     * - 1, but setPosition does not check it.
     */
    private int maxItem = 0;
    /**
     * Index of the current page; the pixel offset of page n is n times the measured width.
     */
    private int activeItem = 0;
    private float currentScrollX;
    /**
     * Raw screen X where the current drag started, captured on its first ACTION_MOVE.
     */
    private float prevScrollX = 0;
    /**
     * True until the first move of a gesture is seen; reset on release so the next drag records a
     * fresh start point.
     */
    private boolean start = true;
    // eventos
    private FSDEVHorizontalScrollViewListener listener;
    // geste
    private static final int SWIPE_MIN_DISTANCE = 300;
    /**
     * The swipe thresholds are read only by onFling.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 300;
    private static final int SWIPE_PAGE_ON_FACTOR = 10;
    // opcoes
    private boolean flingDisable = true;
    /**
     * When true, onTouch swallows every touch so the user cannot scroll; setPosition still moves
     * the view.
     */
    private boolean mLockHuman = false;

    /**
     * When built in code, the view fills its parent on both sides. The XML
     * constructor leaves layout params to the inflater.
     */
    public FSDEVHorizontalScrollView(Context context) {
        super(context);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public FSDEVHorizontalScrollView(Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Requires exactly one child and that it is a LinearLayout, or the cast fails.
        final LinearLayout v = (LinearLayout) getChildAt(0);
        int numItens = v.getChildCount();
        for (int i = 0; i < numItens; i++) {
            // Only the layout params are changed here; the items take the new width when they are
            // next measured.
            v.getChildAt(i).getLayoutParams().width = getMeasuredWidth();
        }
        // config
        maxItem = numItens;
        // Installed on every measure, so touches are handled only once the view has been measured
        // at least once.
        gestureDetector = new GestureDetector(this);
        setOnTouchListener(this);
    }

    public void setPosition(int activeItem) {
        setPosition(activeItem, false);
    }

    public void setPosition(final int activeItem, final boolean smooth) {
        // The index is stored at once, even when the scroll itself has to wait.
        this.activeItem = activeItem;
        scrollTo = getMeasuredWidth() * activeItem;
        // A width of 0 means the view is not measured yet; the call reposts itself every 300 ms
        // until it is, and only then scrolls and notifies the listener.
        if (getMeasuredWidth() == 0) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    setPosition(activeItem, smooth);
                }
            }, 300);
        } else {
            if (smooth) {
                smoothScrollTo(scrollTo, 0);
            } else {
                scrollTo(scrollTo, 0);
            }
            if (listener != null) {
                listener.onSelectedItem(activeItem);
            }
        }
    }

    public int getPosition() {
        return activeItem;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning true consumes the event, so neither the platform scroll nor the paging below
        // runs while locked.
        if (mLockHuman) {
            return true;
        }
        // The detector's result comes from the callbacks below, which return false here while
        // flingDisable is true, so events normally fall through to the manual handling.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        } else {
            Boolean returnValue = false; // the detector has seen this event and not consumed it
            final int x = (int) event.getRawX();
            switch (event.getAction()) {
                // Move events return false so HorizontalScrollView still drags the content under
                // the finger; only the first move of each gesture is recorded.
                case MotionEvent.ACTION_MOVE:
                    if (start) {
                        prevScrollX = x;
                        start = false;
                    }
                    break;
                case MotionEvent.ACTION_HOVER_EXIT:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    start = true;
                    currentScrollX = x;
                    // A drag must exceed a tenth of the width to change page. For example, width
                    // 1080 gives 108, so a drag from x=600 to x=450 (150 px left) moves from page
                    // 1 to page 2, and the scroll target becomes 2 × 1080 = 2160.
                    final int minFactor = getMeasuredWidth() / 10;
                    if (prevScrollX - currentScrollX > minFactor) {
                        // At the last or first page the index stays put and the view just snaps
                        // back.
                        if (activeItem < maxItem - 1) {
                            activeItem++;
                        }
                    } else {
                        if (currentScrollX - prevScrollX > minFactor) {
                            if (activeItem > 0) {
                                activeItem--;
                            }
                        }
                    }
                    // A short drag leaves activeItem unchanged, so this snaps back to the page the
                    // drag started on.
                    scrollTo = activeItem * getMeasuredWidth();
                    smoothScrollTo(scrollTo, 0);
                    // The listener is called on every release, even when the page did not change.
                    if (listener != null) {
                        listener.onSelectedItem(activeItem);
                    }
                    // Consuming the release stops HorizontalScrollView from applying its own
                    // fling, so this snap is the only motion after the finger lifts.
                    returnValue = true;
                    break;
            }
            return returnValue;
        }
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        boolean result = false;
        // While flingDisable is true the detector never consumes a fling, which leaves paging to
        // onTouch.
        if (flingDisable) {
            return result;
        }
        if (event1 == null || event2 == null) {
            return false;
        }
        final float ptx1 = event1.getX();
        final float ptx2 = event2.getX();
        if (ptx1 - ptx2 > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            if (activeItem < maxItem - 1) {
                activeItem++;
            }
            result = true;
        } else {
            if (ptx2 - ptx1 > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                if (activeItem > 0) {
                    activeItem--;
                }
                result = true;
            }
        }
        scrollTo = activeItem * getMeasuredWidth();
        smoothScrollTo(0, scrollTo);
        return result;
    }

    @Override
    public void onLongPress(MotionEvent arg0) {
    }

    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent arg0) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent arg0) {
        return false;
    }

    public boolean isLockHuman() {
        return mLockHuman;
    }

    public void setLockHuman(boolean mLockHuman) {
        this.mLockHuman = mLockHuman;
    }

    /**
     * Only one listener is kept; a later call replaces it, and null turns notifications off.
     */
    public void setOnScrollListener(FSDEVHorizontalScrollViewListener listener) {
        this.listener = listener;
    }

}
