/*
 * Implements a ListView that lets one row be dragged by its item id. startDrag hides the row,
 * snapshots it into a blue-bordered bitmap, and dispatchDraw paints that bitmap at dragRect above
 * the children. While dragging, onTouchEvent consumes every touch, moves dragRect by the pointer
 * delta, reports the position under the rect's centre to the HoverOperation, and scrolls one step
 * when the rect reaches the top or bottom edge. The scroll listener and layoutChildren find the
 * hidden row again after rows are recycled, so the right child stays invisible and originalRect
 * matches it. On finger up the row is animated from the drop point into its slot, the DropListener
 * is told, and endDrag clears all drag state.
 */
package abs.la.activity.adapters.draganddrop;

import abs.la.R;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;

public class DynamicRecyclingView extends ListView {

    private HoverOperation hoverOperation;
    /**
     * Used to draw the drag bitmap; created by startDrag and null until then.
     */
    private Paint paint;

    /**
     * Once startDrag has set dragging, every event is consumed so the list neither scrolls nor
     * clicks by itself. The drag ends when the tracked pointer lifts, on the last finger up, or on
     * cancel, and cancel skips drop so the DropListener is not told.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        //  If dragging we will not allow outside touch events
        if (!dragging) {
            return super.onTouchEvent(ev);
        }

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Pulls the lifted pointer's index out of the action bits; e.g. action 0x0106
                // masks to 0x0100, shifted right by 8 gives index 1.
                if (ev.getPointerId((ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) == activePointerId) {
                    drop();
                    endDrag();
                }
                break;
            case MotionEvent.ACTION_UP:
                drop();
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
            case MotionEvent.ACTION_MOVE:
                //  Make sure we have valid start values
                if (Float.isNaN(downX) || Float.isNaN(downY)) {
                    // downX and downY are NaN before the first move after startDrag and after each
                    // endDrag, so that move only seeds the anchor from the first pointer and gives
                    // a zero delta.
                    activePointerId = ev.getPointerId(0);
                    final int activePointerIndex = ev.findPointerIndex(activePointerId);
                    downX = ev.getX(activePointerIndex);
                    downY = ev.getY(activePointerIndex);
                }

                invalidate();

                //  Has pointer already tracked down?
                if (activePointerId != INVALID_POINTER_ID) {
                    final int activePointerIndex = ev.findPointerIndex(activePointerId);
                    final float x = ev.getX(activePointerIndex);
                    final float y = ev.getY(activePointerIndex);

                    // Deltas are measured from the previous move, because downX and downY are
                    // reset below; e.g. previous y 300 and current y 312 move dragRect.top from
                    // 200 to 212.
                    final float deltaX = x - downX;
                    final float deltaY = y - downY;

                    //  Handle scrolling of view here only if view is being dragged
                    if (dragging) {
                        //  Create modified rect of dragged object
                        dragRect.offsetTo((int) (dragRect.left + deltaX),
                                (int) (dragRect.top + deltaY));

                        notifyHoverOperation();

                        //	Room for optimization here. Does it really need to run autoscroll every time?
                        autoScrolling = false;
                        // autoScrolling is cleared first so it is true only if this call actually
                        // scrolled, which the scroll listener checks when the list goes idle.
                        autoScroll();

                        // Truncated to whole pixels, matching the int offsets applied to dragRect.
                        downX = (int) x;
                        downY = (int) y;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
        }
        return true;
    }

    /**
     * Draws the view into a new bitmap and strokes a 15px border in textColorBlue around it; the
     * stroke is centred on the bitmap's edges, so only its inner half shows.
     */
    private Bitmap createHighlightedBitmap(View v) {

        final Bitmap bitmap = createViewBitmap(v);
        final Canvas canvas = new Canvas(bitmap);
        final Rect targetRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        final Paint borderPaint = new Paint();
        borderPaint.setStyle(android.graphics.Paint.Style.STROKE);
        borderPaint.setStrokeWidth(15.0F);
        final int borderColor = ContextCompat.getColor(getContext(), R.color.textColorBlue);
        borderPaint.setColor(borderColor);

        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawRect(targetRect, borderPaint);

        return bitmap;

    }

    /**
     * Runs from the scroll listener when the visible window changes. The range is half-open, since
     * newLastVisible is first plus count; e.g. first 4 and count 6 cover positions 4 to 9.
     */
    private void updateHoverPosition(int newFirstVisible, int newLastVisible, int oldFirstVisible, int oldLastVisible) {

        //	If this is called but dragging isn't active we don't really care
        if (!dragging) {
            return;
        }

        //	Is the currently dragged item in the visible window?
        final boolean dragItemIsVisible = dragPosition >= newFirstVisible
                && dragPosition < newLastVisible;

        //	Is the currently dragged item already animated out?
        if (draggedView != null) {
            //	Item is no longer visible.
            if (!dragItemIsVisible) {
                // Made visible before the reference is dropped, since that child may be rebound to
                // another item.
                draggedView.setVisibility(View.VISIBLE);
                draggedView = null;
            }
            //	Item is still visible (but may have been moved)
            updateDraggedViewRect();
        } else {
            //	Item is visible and needs to be animated out
            if (dragItemIsVisible) {
                // Hides the child that now holds the dragged id; if no child matches, it returns
                // without notifying.
                draggedView = getViewForId(dragItemId);
                if (draggedView == null) {
                    return;
                }
                draggedView.setVisibility(View.INVISIBLE);
            }
            //	Item isn't visible anymore so just update rect
            updateDraggedViewRect();
        }

        // Reports the hover again because scrolling changed which row lies under the drag rect.
        notifyHoverOperation();

    }

    /**
     * Needs a laid-out view, since Bitmap.createBitmap rejects a zero width or height.
     */
    private Bitmap createViewBitmap(View v) {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);
        return bitmap;
    }

    /**
     * Dragged view's location is cached to manage comparisons between states.
     */
    private void updateDraggedViewRect() {
        // Null while the dragged row is off screen; otherwise the existing Rect is reused and
        // updated in place.
        if (draggedView == null) {
            originalRect = null;
        } else if (originalRect == null) {
            originalRect = new Rect(draggedView.getLeft(), draggedView.getTop(),
                    draggedView.getRight(), draggedView.getBottom());
        } else {
            originalRect.set(draggedView.getLeft(), draggedView.getTop(),
                    draggedView.getRight(), draggedView.getBottom());
        }
    }

    /**
     * Will animate all children back to their natural location. In case the
     * view has moved to a new position.
     */
    private void animateChildrenToOrigin() {

        // A running set is cancelled first so its animators do not fight the new ones over the
        // same translations.
        if (settleAnimators.isRunning()) {
            settleAnimators.cancel();
        }

        settleAnimators = new AnimatorSet();

        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            // Children already at zero translation get no animator.
            if (child.getTranslationX() != 0) {
                final ObjectAnimator oa = ObjectAnimator.ofFloat(child,
                        View.TRANSLATION_X, 0);

                settleAnimators.play(oa);
            }
            if (child.getTranslationY() != 0) {
                final ObjectAnimator oa = ObjectAnimator.ofFloat(child,
                        View.TRANSLATION_Y, 0);

                settleAnimators.play(oa);
            }
        }

        // One 150 ms duration applies to every animator in the set.
        settleAnimators.setDuration(150);

        settleAnimators.start();

    }

    /**
     * Called only from finger-up paths and before endDrag, because it reads dragItemId and
     * dragRect, which endDrag clears; the animation itself waits for the next pre-draw.
     */
    private void drop() {
        //	Animate the view back home.
        animateViewTo(dragItemId, dragRect.left, dragRect.top);

        notifyDrop();
    }

    private void notifyDrop() {
        if (dropListener != null) {
            dropListener.onDrop();
        }
    }

    /**
     * Resets every drag field and shows the hidden row again; the NaN anchors make the next drag
     * seed fresh start coordinates.
     */
    private void endDrag() {

        dragging = false;

        dragRect = null;

        if (draggedView != null) {
            draggedView.setVisibility(View.VISIBLE);
        }

        draggedView = null;

        dragItemId = -1;

        dragBitmap = null;

        autoScrolling = false;

        downX = Float.NaN;
        downY = Float.NaN;

        invalidate();
    }

    /**
     * The bitmap is painted after the children, so it floats above them with its top-left at
     * dragRect.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragBitmap != null) {
            canvas.drawBitmap(dragBitmap, dragRect.left, dragRect.top, paint);
        }
    }

    /**
     * Passes both the position now under the rect's centre and the stored dragPosition.
     * layoutChildren refreshes dragPosition after the adapter reorders, so the next hover compares
     * against the row's new position.
     */
    private void notifyHoverOperation() {

        if (hoverOperation != null) {
            final int dragPosition = getPositionAt(dragRect.centerX(), dragRect.centerY());
            hoverOperation.onItemHovered(this, dragItemId, dragPosition, this.dragPosition, dragRect, originalRect);
        }
    }

    /**
     * Scrolls up when the rect touches the top and content lies above (scrollY > 0). It scrolls
     * down when the rect's bottom reaches the view height and scrollY + extent < range, meaning
     * content lies below.
     */
    private void autoScroll() {
        if (dragRect == null) {
            return;
        }

        final int scrollY = computeVerticalScrollOffset();

        final int height = getHeight();

        final int extent = computeVerticalScrollExtent();
        final int range = computeVerticalScrollRange();

        final int dragTop = dragRect.top;
        final int dragHeight = dragRect.height();

        if (dragTop <= 0 && scrollY > 0) {
            // The second argument is a 0 ms duration, so each call jumps one scrollMargin step.
            smoothScrollBy(-scrollMargin, 0);
            autoScrolling = true;
        } else if (dragTop + dragHeight >= height
                && scrollY + extent < range) {
            smoothScrollBy(scrollMargin, 0);
            autoScrolling = true;
        }

    }

    /**
     * Get the position described by the specified coordinates
     */
    public int getPositionAt(int x, int y) {

        // Children are checked from last to first, and the child index is offset by the first
        // visible position; e.g. first visible 10 and a hit on child 3 give 13. A point over no
        // child gives INVALID_POSITION.
        final Rect rect = new Rect();

        for (int i = getChildCount() - 1; i >= 0; i--) {
            final View child = getChildAt(i);

            rect.set(child.getLeft(), child.getTop(), child.getRight(),
                    child.getBottom());

            if (rect.contains(x, y)) {

                int position = i + getFirstVisiblePosition();
                return position;

            }

        }

        return INVALID_POSITION;
    }

    /**
     * Get the view containing the specified id if it is currently visible.
     */
    public View getViewForId(long id) {

        //	We'll work based on first visible here and iterate upwards
        View v;
        final int firstVisiblePosition = getFirstVisiblePosition();
        final Adapter adapter = getAdapter();

        // Child i is taken to show adapter position firstVisible + i; the result is null when no
        // visible child carries the id.
        for (int i = 0; i < getChildCount(); i++) {

            //	Get view at position
            v = getChildAt(i);
            //	Get corresponding ID from adapter
            final long itemId = adapter.getItemId(firstVisiblePosition + i);

            if (itemId == id) {
                return v;
            }
            //	Not it? On to the next
        }

        //	Bummer. Nothing here was found
        return null;

    }

    /**
     * Animate a view corresponding to the provided id to the specified
     * position on the screen.
     */
    public void animateViewTo(long id, float x, float y) {

        // Deferred to the next pre-draw so layout reflects the adapter change made just before;
        // the listener removes itself, so it fires once.
        final ViewTreeObserver observer = getViewTreeObserver();

        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                observer.removeOnPreDrawListener(this);

                //	Extract view corresponding to the provided ID
                //	We need to iterate all children in case view isn't visible (we'll get null then)
                final View view = getViewForId(id);
                if (view != null) {

                    // Offsets the view by the drop point minus its layout position, keeping any
                    // current translation; e.g. top 100, y 160 and translation 0 give 60, which
                    // animateChildrenToOrigin then eases back to 0.
                    view.setTranslationX(x - view.getLeft() + view.getTranslationX());
                    view.setTranslationY(y - view.getTop() + view.getTranslationY());

                    animateChildrenToOrigin();

                }
                // Returning true lets the frame draw.
                return true;
            }
        });

    }

    //  Default constructors

    public DynamicRecyclingView(Context context) {
        super(context);
        initialize(context);
    }

    public DynamicRecyclingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public DynamicRecyclingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    //  End Default Constructors

    ////////// PROPERTIES //////////

    private boolean dragAllowed;
    /**
     * Package-private; true after a move triggered a scroll step, and read when the list stops.
     */
    boolean autoScrolling = false;

    final private int invalidPosition = INVALID_POSITION;

    /**
     * Sets if we're currently allowed to drag items.
     */
    public void setDragAllowed(boolean dragAllowed){
		this.dragAllowed = dragAllowed;
	}

    /**
     * Indicates if we're currently allowed to drag items.
     */
    public boolean isDragAllowed() { return dragAllowed; }

    private Rect originalRect;

    private Rect dragRect;
    private Bitmap dragBitmap;

    private View draggedView;
    /**
     * -1 means no drag is active; dragPosition holds the dragged row's adapter position.
     */
    private long dragItemId = -1;
    private int dragPosition = -1;

    private boolean dragging = false;
    private int scrollMargin = 0;

    public void initialize(Context context) {

        // Converts 15dp to pixels; e.g. density 2 gives 30px per auto-scroll step.
        scrollMargin = (int) (15 * context.getResources().getDisplayMetrics().density);
        // Registers the listener that keeps the hidden row in sync while the list scrolls.
        setOnScrollListener(scrollListener);

    }

    // Dragging
    private float downX = Float.NaN;
    private float downY = Float.NaN;

    final private int INVALID_POINTER_ID = -1;
    private int activePointerId = INVALID_POINTER_ID;

    private AnimatorSet settleAnimators = new AnimatorSet();

    private AbsListView.OnScrollListener scrollListener = new OnScrollListener() {

        int firstVisibleItem;
        int visibleItemCount;

        int previousFirstItem = -1;
        int previousItemCount = -1;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

            this.firstVisibleItem = firstVisibleItem;
            this.visibleItemCount = visibleItemCount;

            // Seeded from the first callback, so that call compares equal and triggers nothing.
            previousFirstItem = previousFirstItem == -1 ? this.firstVisibleItem : previousFirstItem;
            previousItemCount = previousItemCount == -1 ? this.visibleItemCount : previousItemCount;

            final int lastVisibleItem = this.firstVisibleItem + this.visibleItemCount;
            final int previousLastItem = previousFirstItem + previousItemCount;

            // Only a change in the visible window triggers updateHoverPosition.
            if (this.firstVisibleItem != previousFirstItem || lastVisibleItem != previousLastItem) {
                updateHoverPosition(this.firstVisibleItem, lastVisibleItem,
                        previousFirstItem, previousLastItem);
            }

            previousFirstItem = this.firstVisibleItem;
            previousItemCount = this.visibleItemCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            //	Only do this when the listview comes to a complete stop
            if (scrollState != 0 || visibleItemCount <= 0) {
                return;
            }

            //	Are we supposed to be in dragging mode?
            if (dragging && autoScrolling) {
                autoScroll();
            }

        }
    };

    ////////// ATTRIBUTES //////////
    DropListener dropListener;

    ////////// SETTERS & GETTERS //////////

    /**
     * Register a callback to be invoked when a view is dropped to a new
     * position.
     */
    public void setDropListener(DropListener listener) {
        this.dropListener = listener;
    }

    /**
     * Returns false if a drag is already active or no visible child has the id; otherwise it hides
     * the row and starts dragging.
     */
    public boolean startDrag(long id) {

        if (dragging) {
            return false;
        }

        dragItemId = id;
        draggedView = getViewForId(dragItemId);

        if (draggedView != null) {

            // Read before the row is hidden, while the view is still bound to its position.
            dragPosition = getPositionForView(draggedView);

            draggedView.setVisibility(View.INVISIBLE);
            dragBitmap = createHighlightedBitmap(draggedView);
            // Must run before the copy below, since dragRect starts as a copy of originalRect.
            updateDraggedViewRect();
            dragRect = new Rect(originalRect);

            paint = new Paint();

        } else {
            return false;
        }

        invalidate();

        // Sets dragging and returns true.
        return (dragging = true);
    }

    @Override
    protected void layoutChildren() {

        // After each layout, rows may be rebound to other items. So the previously hidden child is
        // shown, the child now holding dragItemId is hidden, and its position and rect are
        // refreshed.
        super.layoutChildren();

        if (draggedView != null) {
            draggedView.setVisibility(View.VISIBLE);
        }

        draggedView = getViewForId(dragItemId);

        if (draggedView != null) {
            dragPosition = getPositionForView(draggedView);
            draggedView.setVisibility(View.INVISIBLE);
        }

        updateDraggedViewRect();
    }

    /*
     Hover
    */

    public void animatePositions(final int... positions) {

        // positions is read as (from, to) pairs. On the next pre-draw, the child at from is offset
        // to where the child at to sits, then all children ease back, so it appears to slide from
        // the to slot into the from slot.
        final ViewTreeObserver observer = getViewTreeObserver();

        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {

                observer.removeOnPreDrawListener(this);

                final int firstVisiblePosition = getFirstVisiblePosition();

                for (int i = 0, len = positions.length; i < len; i += 2) {
                    final int pos1 = positions[i];
                    final int pos2 = positions[i + 1];

                    final View view = getChildAt(pos1 - firstVisiblePosition);
                    // Pairs with either position outside the visible children are skipped.
                    if (view == null) {
                        continue;
                    }

                    final View view1 = getChildAt(pos2 - firstVisiblePosition);
                    if (view1 == null) {
                        continue;
                    }

                    view.setTranslationX(view1.getLeft() - view.getLeft() + view.getTranslationX());
                    view.setTranslationY(view1.getTop() - view.getTop() + view.getTranslationY());
                }

                // Runs even when no pair applied, which also settles any leftover translations.
                animateChildrenToOrigin();

                return true;
            }
        });

    }

    public HoverOperation getHoverOperation() {
        return hoverOperation;
    }

    public void setHoverOperation(HoverOperation hoverOperation) {
        this.hoverOperation = hoverOperation;
    }

}
