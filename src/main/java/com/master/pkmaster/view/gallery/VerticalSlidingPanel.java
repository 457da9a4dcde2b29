/*
 * Lays the content child above the collapsed header and moves the second child, the panel, between
 * two tops with ViewDragHelper. onMeasure and onLayout derive collapsedHeight from where the drag
 * view sits inside the panel, expandedTop from the panel height and slideRange between them, then
 * place the panel by slideOffset. Touches pass through onInterceptTouchEvent and onTouchEvent,
 * which note the down point; only startDragIfPastSlop captures the panel. DragCallback turns each
 * new top into slideOffset, picks a stop on release and reports rest through updateState, while
 * computeScroll keeps the settle running and slideTo moves the panel from code.
 */
package com.master.pkmaster.view.gallery;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A layout of two children: the main content (first) and a panel (second) that slides up over it
 * from the bottom. Collapsed, only the top of the panel shows, down to the bottom of its drag view
 * (the header); the header is dragged to move the panel. When released, the panel settles at the
 * next stop in the direction of the fling, or at the nearest stop: expanded or collapsed.
 * The slide offset runs from 0 (expanded) to 1 (collapsed); listeners get it on every move and
 * are told when the panel comes to rest expanded or collapsed. The panel starts collapsed.
 */
public class VerticalSlidingPanel extends ViewGroup {

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelAnchored(View panel);
    }

    private enum SlideState { EXPANDED, COLLAPSED, SLIDING }

    private final ViewDragHelper dragHelper;
    private PanelSlideListener listener;
    private View dragView;
    private View slideableView;
    /**
     * Becomes SLIDING while the helper drags or settles, and a resting state only through
     * updateState.
     */
    private SlideState slideState = SlideState.COLLAPSED;
    /**
     * Kept across layouts: onLayout places the panel by it, so a relayout leaves the panel at the
     * same fraction.
     */
    private float slideOffset = 1f;
    /**
     * The drag view's bottom within the panel, capped at the panel height.
     */
    private int collapsedHeight;
    /**
     * The panel's top when fully open, with its bottom on the inner bottom edge.
     */
    private int expandedTop;
    /**
     * Pixels between the open and collapsed tops; offset 1 lies this far below expandedTop.
     */
    private int slideRange;
    private float downX;
    private float downY;
    /**
     * Set on ACTION_DOWN; only a gesture that began on the drag view may move the panel.
     */
    private boolean downOnDragView;

    public VerticalSlidingPanel(Context context) {
        this(context, null);
    }

    public VerticalSlidingPanel(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // A sensitivity of 0.5 makes the helper's touch slop twice the default.
        dragHelper = ViewDragHelper.create(this, 0.5f, new DragCallback());
        // Flings slower than 400 dp per second count as no fling, so the release goes to the
        // nearest stop.
        dragHelper.setMinVelocity(400 * getResources().getDisplayMetrics().density);
    }

    /**
     * Not read: taps and sideways moves on the drag view always reach its own children (buttons in
     * the header); only a vertical drag moves the panel.
     */
    public void setEnableDragViewTouchEvents(boolean enabled) {
    }

    public void setDragView(View dragView) {
        this.dragView = dragView;
        // The collapsed height depends on the drag view, so layout must run again.
        requestLayout();
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        this.listener = listener;
    }

    public boolean isExpanded() {
        return slideState == SlideState.EXPANDED;
    }

    public void collapsePanel() {
        // Already collapsed: nothing to do.
        if (slideState != SlideState.COLLAPSED) {
            slideTo(1f);
        }
    }

    private void slideTo(float offset) {
        if (slideableView == null) {
            return;
        }
        // Before the first layout there are no tops to animate between; the offset is stored for
        // onLayout and the state is reported at once.
        if (!ViewCompat.isLaidOut(this)) {
            slideOffset = offset;
            requestLayout();
            updateState();
            return;
        }
        // Example: expandedTop 400 and slideRange 536 give a target top of 936 for offset 1.
        int top = expandedTop + Math.round(offset * slideRange);
        // smoothSlideViewTo returns true while there is distance to cover; the invalidate starts
        // the computeScroll loop.
        if (dragHelper.smoothSlideViewTo(slideableView, slideableView.getLeft(), top)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // With fewer than two children, slideableView stays null and the layout does no sliding.
        if (getChildCount() > 1) {
            slideableView = getChildAt(1);
            // Touches on the panel must not fall through to the content beneath it.
            slideableView.setClickable(true);
        }
    }

    /** Bottom of the drag view measured from the panel's top: the height left showing when collapsed. */
    private int headerBottom() {
        if (dragView == null || slideableView == null) {
            return 0;
        }
        int bottom = dragView.getMeasuredHeight();
        View v = dragView;
        // Adds the top of each view from the drag view up to the panel. Example: a 56 px header at
        // top 0 in a container at top 8 of the panel gives 64. The tops come from the last layout,
        // hence the second check in onLayout.
        while (v != slideableView && v.getParent() instanceof View) {
            bottom += v.getTop();
            v = (View) v.getParent();
        }
        // A drag view outside the panel gives 0, so nothing shows when collapsed.
        return v == slideableView ? bottom : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        int exactWidth = MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY);
        if (slideableView != null) {
            LayoutParams lp = slideableView.getLayoutParams();
            // A fixed height is capped at the inner height; WRAP_CONTENT may use up to the inner
            // height, and MATCH_PARENT fills it.
            int panelHeightSpec = lp.height >= 0
                    ? MeasureSpec.makeMeasureSpec(Math.min(lp.height, innerHeight), MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(innerHeight,
                    lp.height == LayoutParams.WRAP_CONTENT ? MeasureSpec.AT_MOST : MeasureSpec.EXACTLY);
            slideableView.measure(exactWidth, panelHeightSpec);
            collapsedHeight = Math.min(headerBottom(), slideableView.getMeasuredHeight());
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != slideableView && child.getVisibility() != GONE) {
                // The content ends where the collapsed header starts. Example: an inner height of
                // 1000 and a collapsedHeight of 64 make the content 936 px tall.
                child.measure(exactWidth, MeasureSpec.makeMeasureSpec(
                        Math.max(0, innerHeight - collapsedHeight), MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int bottom = b - t - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != slideableView && child.getVisibility() != GONE) {
                child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
                        getPaddingTop() + child.getMeasuredHeight());
            }
        }
        if (slideableView == null) {
            return;
        }
        int panelHeight = slideableView.getMeasuredHeight();
        // Example: a bottom of 1000 and a 600 px panel give an expandedTop of 400.
        expandedTop = bottom - panelHeight;
        slideableView.layout(left, expandedTop, left + slideableView.getMeasuredWidth(), bottom);
        // The header's place inside the panel is known only now; measure again if it moved.
        int header = Math.min(headerBottom(), panelHeight);
        // Posted so the new measure runs after this layout pass; the next pass finds the same
        // height and does not post again.
        if (header != collapsedHeight) {
            collapsedHeight = header;
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
        // Example: a 600 px panel with a 64 px header gives slideRange 536, and a collapsed panel
        // is moved down 536 to top 936, leaving 64 px showing.
        slideRange = panelHeight - collapsedHeight;
        slideableView.offsetTopAndBottom(Math.round(slideOffset * slideRange));
    }

    private boolean isDragViewUnder(float x, float y) {
        // Without a drag view, the whole panel acts as the handle.
        View view = dragView != null ? dragView : slideableView;
        if (view == null || !view.isShown()) {
            return false;
        }
        int[] viewLocation = new int[2];
        int[] parentLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        // Both places are compared on screen because the drag view may sit deep inside the panel,
        // while x and y are in this layout's coordinates.
        getLocationOnScreen(parentLocation);
        float screenX = parentLocation[0] + x;
        float screenY = parentLocation[1] + y;
        return screenX >= viewLocation[0] && screenX < viewLocation[0] + view.getWidth()
                && screenY >= viewLocation[1] && screenY < viewLocation[1] + view.getHeight();
    }

    /**
     * Captures the panel once a touch that began on the drag view has moved past the touch slop,
     * mostly vertically. ViewDragHelper alone would look for the child under the finger's current
     * place, which a quick move may already have left.
     */
    private boolean startDragIfPastSlop(MotionEvent ev) {
        // Captures at most once per drag; a gesture that began off the drag view never captures.
        if (!downOnDragView || dragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING) {
            return false;
        }
        float adx = Math.abs(ev.getX() - downX);
        float ady = Math.abs(ev.getY() - downY);
        // Example: with a 16 px slop, 20 px down and 5 px sideways captures; 20 px sideways and 10
        // px down does not.
        if (ady > dragHelper.getTouchSlop() && ady > adx) {
            // captureChildView skips tryCaptureView, which refuses every view.
            dragHelper.captureChildView(slideableView, ev.getPointerId(0));
            return true;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || slideableView == null) {
            // Drops any drag in progress, so the next gesture starts clean.
            dragHelper.cancel();
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downOnDragView = isDragViewUnder(downX, downY);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Returning false lets the child get the up, so taps on header buttons still
                // click.
                dragHelper.cancel();
                return false;
            default:
                break;
        }
        // The helper sees every event first, so it knows the last place of the finger.
        boolean intercept = dragHelper.shouldInterceptTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Once the panel is captured, true takes the rest of the gesture from the child under
            // the finger.
            intercept |= startDragIfPastSlop(ev);
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || slideableView == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downOnDragView = isDragViewUnder(downX, downY);
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfPastSlop(ev);
                break;
            default:
                break;
        }
        // The helper moves the captured panel with each event and calls onViewReleased on the up.
        dragHelper.processTouchEvent(ev);
        // The gesture is kept only when it began on the drag view; otherwise later events go to
        // the views above.
        return downOnDragView;
    }

    @Override
    public void computeScroll() {
        // Each frame moves the settling panel one step; true means it has not arrived yet.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /** Names the resting state from the panel's place and tells the listener when it changed. */
    private void updateState() {
        SlideState state;
        if (slideOffset <= 0f) {
            state = SlideState.EXPANDED;
        } else if (slideOffset >= 1f) {
            state = SlideState.COLLAPSED;
        } else {
            // Offsets between the stops keep slideState as SLIDING and report nothing.
            return;
        }
        // Each resting state is reported once per arrival.
        if (state == slideState) {
            return;
        }
        slideState = state;
        if (listener == null) {
            return;
        }
        if (state == SlideState.EXPANDED) {
            listener.onPanelExpanded(slideableView);
        } else {
            listener.onPanelCollapsed(slideableView);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // The panel is captured only by startDragIfPastSlop.
            return false;
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_IDLE) {
                updateState();
            } else {
                // Dragging and settling both count as SLIDING, so isExpanded is false until the
                // panel rests open.
                slideState = SlideState.SLIDING;
            }
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // Example: top 668 with expandedTop 400 and slideRange 536 gives 0.5. A zero range
            // counts as collapsed and avoids dividing by zero.
            slideOffset = slideRange > 0 ? (float) (top - expandedTop) / slideRange : 1f;
            if (listener != null) {
                listener.onPanelSlide(slideableView, slideOffset);
            }
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // Offsets the panel may rest at; target starts at the open stop.
            float[] stops = {0f, 1f};
            float target = stops[0];
            // Example of a downward fling from 0.3: stop 1 is at or past 0.3 and stop 0 is not, so
            // the panel collapses.
            if (yvel > 0) {
                // moving down: the first stop at or below the panel
                for (int i = stops.length - 1; i >= 0 && stops[i] >= slideOffset; i--) {
                    target = stops[i];
                }
            } else if (yvel < 0) {
                // Upward fling: the largest stop not past the offset; from 0.3 that is 0, open.
                target = stops[stops.length - 1];
                for (int i = 0; i < stops.length && stops[i] <= slideOffset; i++) {
                    target = stops[i];
                }
            } else {
                // No fling: the nearest stop wins; 0.6 goes to 1, and a tie at 0.5 stays at 0
                // because the test is strict.
                for (float stop : stops) {
                    if (Math.abs(stop - slideOffset) < Math.abs(target - slideOffset)) {
                        target = stop;
                    }
                }
            }
            // The invalidate starts computeScroll, which drives the settle.
            dragHelper.settleCapturedViewAt(releasedChild.getLeft(), expandedTop + Math.round(target * slideRange));
            invalidate();
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            // A nonzero range lets the helper treat vertical drags as possible and scale the
            // settle time; it is 0 when the header fills the panel.
            return slideRange;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // The panel never moves sideways.
            return child.getLeft();
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Keeps the top between the open and collapsed places.
            return Math.max(expandedTop, Math.min(top, expandedTop + slideRange));
        }
    }
}
