/*
 * A single-child FrameLayout that pans its content on both axes under touch and ends each gesture
 * with a fling, a snap to whole view-sized panes, or a plain stop. onInterceptTouchEvent takes a
 * gesture from the children once movement passes the touch slop along an axis that can still
 * scroll. onTouchEvent then feeds a VelocityTracker and sends each event to the down, move, up or
 * cancel handler. The overridden scrollTo keeps every offset inside the child's bounds, and
 * computeScroll steps the Scroller on each frame. Every change of phase goes through
 * stateTransitionToScrollPhase, which sends begin and end callbacks to an optional delegate.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class ScrollView2D extends FrameLayout {

	/**
	 * The phase changes only in stateTransitionToScrollPhase. isDragging and isTracking are true
	 * in both USER_DRAGS and FINISHING_WITH_ANIMATION.
	 */
	protected enum ScrollPhase {
		NOT_SCROLLING,
		USER_DRAGS,
		FINISHING_WITH_ANIMATION,
	}

	/**
	 * handleActionUpEvent switches on this value. setPagingEnabled maps true to SNAP_TO_PANE and
	 * false to FLING, and FLING is the default set in initScrollView2D.
	 */
	protected enum ScrollViewBehaviourAfterUserInteraction {
        /**
         * No motion is generated after user interactions end.
         */
        NONE,

        /**
         * Touch interactions end with a fling motion.
         */
        FLING,

        /**
         * Touch interactions end by snapping to a whole pane.
         */
        SNAP_TO_PANE
    }


	/**
	 * Set once per gesture by computeCurrentScrollDirection and reset to NONE on entering
	 * NOT_SCROLLING. While locking is on, VERTICAL freezes horizontal motion and HORIZONTAL
	 * freezes vertical motion.
	 */
	private enum ScrollDirection {
        NONE,
        VERTICAL,
        HORIZONTAL,
    }

	/**
	 * smoothScrollBy animates only when its previous call was more than this many milliseconds
	 * ago; otherwise it jumps straight to the target.
	 */
	private static final int ANIMATED_SCROLL_GAP_MILLIS = 250;

	private static float baseScrollerDeceleration;
	/**
	 * Both rates are Scroller friction values for setDecelerationRate. The fast rate has four
	 * times the platform friction, so a fling slows and stops sooner.
	 */
	public static final float DecelerationRateNormal = ViewConfiguration.getScrollFriction();
    public static final float DecelerationRateFast = DecelerationRateNormal * 4.0F;

	/**
     * Properties
     */

    private ScrollViewBehaviourAfterUserInteraction mScrollViewBehaviourAfterUserInteraction;

    /**
     * Scrolling states
     */

	private ScrollDirection mCurrentScrollDirection;
	private ScrollPhase mCurrentScrollPhase;
	/**
	 * Turned on in initScrollView2D, so by default a gesture moves the content along a single
	 * axis.
	 */
	private boolean mScrollDirectionLockingEnabled;

    /**
     * Scrolling state
     */
	protected Scroller mScroller;
	/**
	 * Last touch point in view coordinates. Each move handler reads it to get a per-event delta
	 * and then overwrites it.
	 */
	private int mLastMotionX;
    private int mLastMotionY;
    /**
     * Where the current drag began. finishWithSnapToPane measures the drag length against this
     * point and compares it with the touch slop.
     */
    private int mDragStartX;
    private int mDragStartY;

    /**
     * Velocity tracking
     */

    private long mLastScrollTimeMillis;
	/**
	 * Created lazily by both touch paths and recycled to null by trackDragEnd, so code that reads
	 * it after a gesture ends has to check for null.
	 */
	private VelocityTracker mVelocityTracker;

	/**
	 * Platform
	 */

	private int mMinimumVelocity;
	/**
	 * Distance in scaled pixels a finger must move before the motion counts as a scroll rather
	 * than a tap.
	 */
	private int mTouchSlop;

	/**
	 * Delegate
	 */
	public boolean interceptTouches = true;

	/**
	 * Optional receiver of scroll and phase callbacks; when null, no callbacks are sent.
	 */
	private ScrollViewDelegate delegate;

	/**
	 * Constructors
	 */

	public ScrollView2D(Context context) {
		super(context);
		// Every constructor ends here, so the metrics, the Scroller and the default behaviours
		// exist before the first layout or touch.
		initScrollView2D();
	}

	public ScrollView2D(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollView2D();
    }

    public ScrollView2D(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrollView2D();
    }

    /**
     * Init
     */

    private void initScrollView2D() {

    	// Platform metrics
    	ViewConfiguration viewConfiguration = ViewConfiguration.get(getContext());

    	mTouchSlop = viewConfiguration.getScaledTouchSlop();
    	mMinimumVelocity = viewConfiguration.getScaledMinimumFlingVelocity();

    	// Instantiate motors
    	mScroller = new Scroller(getContext());

    	// Start idle with no axis chosen, matching the state after any gesture has fully ended.
    	mCurrentScrollDirection = ScrollDirection.NONE;
        mCurrentScrollPhase = ScrollPhase.NOT_SCROLLING;

        setFocusable(true);

        // Descendants are offered focus before this view.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        // Clears the will-not-draw flag so this view takes part in drawing.
        setWillNotDraw(false);

        /*
         * Configure state controllers
         */
        setScrollDirectionLockingEnabled(true);
        // Defaults: one axis per gesture, and a fling when the finger lifts.
        setScrollViewBehaviourAfterUserInteraction(ScrollViewBehaviourAfterUserInteraction.FLING);
    }

	/**
	 * View and scroller management
	 */

    @Override
	public void addView(View child) {
		// Each addView overload throws once a child exists. The rest of the class reads only
		// getChildAt(0) as the content.
		if(getChildCount() > 0) {
			throw new IllegalStateException("ScrollView2D can host only one direct child");
		}
		super.addView(child);
	}

	@Override
	public void addView(View child, int index) {
		if(getChildCount() > 0) {
			throw new IllegalStateException("ScrollView2D can host only one direct child");
		}
		super.addView(child, index);
	}

	@Override
	public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
		if(getChildCount() > 0) {
			throw new IllegalStateException("ScrollView2D can host only one direct child");
		}
		super.addView(child, index, params);
	}

	@Override
	public void addView(View child, android.view.ViewGroup.LayoutParams params) {
		if(getChildCount() > 0) {
			throw new IllegalStateException("ScrollView2D can host only one direct child");
		}
		super.addView(child, params);
	}

    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec,
            int parentHeightMeasureSpec) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();

        int childWidthMeasureSpec;
        int childHeightMeasureSpec;

        // The width spec comes from the parent spec minus horizontal padding, following the
        // child's layout width.
        childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec, getPaddingLeft()
                + getPaddingRight(), lp.width);

        // The height is left UNSPECIFIED, so the child may measure taller than this view and
        // scroll vertically.
        childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
            int parentHeightMeasureSpec, int heightUsed) {
        // Both axes are UNSPECIFIED and sized by the margin sums. For example, margins of 10 and
        // 10 give size 20, which the child may exceed, so it takes its wanted size in both
        // directions.
        final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

        final int childWidthMeasureSpec =
                MeasureSpec.makeMeasureSpec(lp.leftMargin + lp.rightMargin,
                        MeasureSpec.UNSPECIFIED);
        final int childHeightMeasureSpec =
                MeasureSpec.makeMeasureSpec(lp.topMargin + lp.bottomMargin,
                        MeasureSpec.UNSPECIFIED);

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

	/**
	 * Returns null while no child has been added.
	 */
	public View getContentView() {
		return getChildAt(0);
	}


	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {

		super.onSizeChanged(xNew, yNew, xOld, yOld);

		if(getScrollViewBehaviourAfterUserInteraction() == ScrollViewBehaviourAfterUserInteraction.SNAP_TO_PANE) {

			// Skipped while either old dimension is zero, such as on the first layout, so the pane
			// index never divides by zero.
			if(xOld != 0 && yOld != 0) {

				// Reposition the view to the current "pane" index as per the same behaviour
				// which iOS pager-style UIScrollView has when it's programmatically resized.

				scrollTo((getScrollX() / xOld) * xNew, (getScrollY() / yOld) * yNew);

			}
		} else {

			// Regular moving
			scrollTo(getScrollX(), getScrollY());
		}
	}


	/**
     * Fade edge strengths
     */

	@Override
	protected float getLeftFadingEdgeStrength() {
		// Each edge strength is 0 without a child. It ramps from 0 to 1 over the fading-edge
		// length. For example, with a length of 20 and scrollX 5 the left edge is 0.25.
		if(getChildCount() == 0) {
			return 0.0f;
		}
		int outerBound = getHorizontalFadingEdgeLength();

		int length = getScrollX();
		if(length < outerBound) {
			return length / (float)outerBound;
		}

		return 1.0f;
	}

	@Override
	protected float getRightFadingEdgeStrength() {
		if(getChildCount() == 0) {
			return 0.0f;
		}

		int outerBound = getHorizontalFadingEdgeLength();
		int lastChildX = getChildAt(0).getRight();

		// Measures how far the child's right edge reaches past the visible right edge. For
		// example, a right edge of 1200, scrollX 100, width 1000 and no padding give 100, so the
		// strength is 1 for any fade length up to 100.
		int length = lastChildX - getScrollX() - (getWidth() - getPaddingRight());
		if(length < outerBound) {
			return length / (float)outerBound;
		}

		return 1.0f;
	}

	@Override
	protected float getTopFadingEdgeStrength() {
		if(getChildCount() == 0) {
			return 0.0f;
		}

		int outerBound = getVerticalFadingEdgeLength();

		int length = getScrollY();
		if(length < outerBound) {
			return length / (float)outerBound;
		}

		return 1.0f;
	}

	@Override
	protected float getBottomFadingEdgeStrength() {
		if(getChildCount() == 0) {
			return 0.0f;
		}

		int outerBound = getVerticalFadingEdgeLength();
		int lastChildY = getChildAt(0).getBottom();

		// Same as the right edge, using the child's bottom and the visible bottom.
		int length = lastChildY - getScrollY() - (getHeight() - getPaddingBottom());
		if(length < outerBound) {
			return length / (float)outerBound;
		}

		return 1.0f;
	}

	/**
	 * Helper methods
	 */

    @Override
    protected boolean onRequestFocusInDescendants(int direction,
                                                  android.graphics.Rect previouslyFocusedRect) {
        // Reports focus as handled without passing it to any descendant.
        return true;
    }

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!interceptTouches) {
			return false;
		}

		// Once a drag or animation is in progress, every move goes to onTouchEvent instead of the
		// children.
		if (ev.getAction() == MotionEvent.ACTION_MOVE && isDragging()) {
			return true; // Intercept
		}

		// Nothing to scroll in any direction
		if (getScrollY() == 0 && !canScrollVertically(1) &&
                getScrollX() == 0 && !canScrollHorizontally(1)) {
			return false; // Let the event fall through the hierarchy
		}

		//
		// Check whether:
		// - One of the fingers has activated the scrolling mode (the state has been toggled to USER_DRAGS)
		// - There are no more fingers touching the screen (ACTION_UP)
		//

		final int action = ev.getAction();
		// Masking removes the pointer index, so multi-touch pointer codes land in the default
		// branch.
		final int actionCode = action & MotionEvent.ACTION_MASK;

		switch(actionCode) {
			case MotionEvent.ACTION_DOWN: {

				final int x = (int)ev.getX();
				final int y = (int)ev.getY();

				// A down outside the child ends any current state as a cancel would. It then
				// breaks out, so the tracker is recycled below.
				if(!inChild(x, y)) {
					handleActionCancelledEvent(ev);
					break;
				}

				mLastMotionX = x;
				mLastMotionY = y;

				initOrResetVelocityTracker();
				mVelocityTracker.addMovement(ev);

				// A down while the Scroller is still running catches the animation: the gesture is
				// taken at once, and handleActionDownEvent later aborts the motion.
				if(!mScroller.isFinished()) {
					stateTransitionToScrollPhase(ScrollPhase.USER_DRAGS);
					return true;
				}
				return false;
			}
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				// Uses the raw action, which equals ACTION_UP because that code carries no pointer
				// bits.
				if(ev.getAction() == MotionEvent.ACTION_UP) {
					handleActionUpEvent(ev);
				} else {
					handleActionCancelledEvent(ev);
				}
			} break;

			case MotionEvent.ACTION_MOVE: {

				// Start dragging once the motion along its dominant axis exceeds
				// the touch slop and the content can scroll that way.

				int x = (int)ev.getX();
				int dx = Math.abs(mLastMotionX - x);

				int y = (int)ev.getY();
				int dy = Math.abs(mLastMotionY - y);

				// For example, with slop 16, moving from (100,100) to (70,105) gives dx 30 and dy
				// 5. The horizontal trigger fires only if the content can scroll in the positive
				// direction, since the finger moved left.
				boolean xTrigger = dx > dy && (dx > mTouchSlop) && (canScrollHorizontally(mLastMotionX - x));
				boolean yTrigger = dy > dx && (dy > mTouchSlop) && (canScrollVertically(mLastMotionY - y));

				if(xTrigger || yTrigger) {

					stateTransitionToScrollPhase(ScrollPhase.USER_DRAGS);

					// Reset both points to here so the first scrollBy in handleActionMoveEvent
					// starts from this point, not from the down point, and the content does not
					// jump by the slop distance.
					mDragStartX = mLastMotionX = x;
					mDragStartY = mLastMotionY = y;

					initVelocityTrackerIfNotExists();
					mVelocityTracker.addMovement(ev);

					ViewParent parent = getParent();
					if(parent != null) {
						// Stops an enclosing scrolling parent from stealing the rest of this
						// gesture.
						parent.requestDisallowInterceptTouchEvent(true);
					}
				}
				return isDragging(); // Whatever happened in the branch..
			}
			default:
				return isDragging();
		}

		// Reached after an outside down, an up or a cancel. The tracker is dropped, since the
		// gesture is over or ignored.
		recycleVelocityTracker();
		return isDragging();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		initVelocityTrackerIfNotExists();
		// Every event is recorded before it is handled, so the up handler's velocity includes the
		// final movement.
		mVelocityTracker.addMovement(ev);
	    return handleInterceptedMotionEvent(ev);
	}

	public boolean handleInterceptedMotionEvent(MotionEvent ev) {

		final int action = ev.getAction();
		boolean consumeEvent = true;

		// Switches on the raw action, so pointer down and up codes with index bits match no case
		// and return the initial true.
		switch(action) {
			case MotionEvent.ACTION_DOWN: {
			    consumeEvent = handleActionDownEvent(ev);
			} break;

			case MotionEvent.ACTION_MOVE: {
				consumeEvent = handleActionMoveEvent(ev);
			} break;

			case MotionEvent.ACTION_CANCEL: {
				consumeEvent = handleActionCancelledEvent(ev);

			} break;

			case MotionEvent.ACTION_UP: {
				consumeEvent = handleActionUpEvent(ev);
			} break;
		}
		return consumeEvent;
	}

	private boolean handleActionCancelledEvent(MotionEvent ev) {

		// A cancel runs the same release logic as an up, such as a fling, snap or stop, but
		// reports the event as not consumed.
		handleActionUpEvent(ev);

		return false;
	}

	private boolean handleActionUpEvent(MotionEvent ev) {

		switch(getScrollViewBehaviourAfterUserInteraction()) {

		// Snapping runs even without a drag, so a tap that leaves the content between panes also
		// settles it on a pane.
		case SNAP_TO_PANE: {
			boolean willScroll = finishWithSnapToPane();

			// Passing through FINISHING_WITH_ANIMATION gives the delegate end-dragging and
			// will-begin-decelerating. If nothing will move, the step to NOT_SCROLLING follows at
			// once and sends end-decelerating.
			if(willScroll || (mCurrentScrollPhase == ScrollPhase.USER_DRAGS)) {
				stateTransitionToScrollPhase(ScrollPhase.FINISHING_WITH_ANIMATION);
				if(!willScroll) {
					stateTransitionToScrollPhase(ScrollPhase.NOT_SCROLLING);
				}
			}
		} break;
		case FLING: {
			// A fling is considered only after a real drag. The fling is read from the tracker, so
			// this must run before trackDragEnd recycles it.
			if(mCurrentScrollPhase == ScrollPhase.USER_DRAGS) {
				boolean willFling = finishWithFling();

				if(willFling || (mCurrentScrollPhase == ScrollPhase.USER_DRAGS)) {
					stateTransitionToScrollPhase(ScrollPhase.FINISHING_WITH_ANIMATION);
					if(!willFling) {
						stateTransitionToScrollPhase(ScrollPhase.NOT_SCROLLING);
					}
				}
			}
		} break;
		default: {
			if(mCurrentScrollPhase == ScrollPhase.USER_DRAGS) {
				stateTransitionToScrollPhase(ScrollPhase.NOT_SCROLLING);
			}
		} break;
		}

		// Runs last because finishWithSnapToPane and finishWithFling read the tracker that this
		// recycles.
		trackDragEnd(ev);
		return false;
	}

	private boolean handleActionMoveEvent(MotionEvent ev) {


		int x = (int)ev.getX();
		int y = (int)ev.getY();

		int xFullDelta;
		int xDelta;

		int yFullDelta;
		int yDelta;

		xFullDelta = mLastMotionX - x;
		yFullDelta = mLastMotionY - y;

		boolean didStartScrolling = mCurrentScrollPhase == ScrollPhase.NOT_SCROLLING;

		// While idle, moves inside the slop on both axes are ignored. mLastMotion is not updated,
		// so the distance keeps adding up from the down point until it passes the slop.
		if(didStartScrolling && Math.abs(xFullDelta) < mTouchSlop && Math.abs(yFullDelta) < mTouchSlop) {
			return false;
		}

    	// The axis is fixed on the first move past the slop. A tie, such as dx 30 and dy 30, picks
    	// VERTICAL.
    	computeCurrentScrollDirection(xFullDelta, yFullDelta);

    	if (!isHorizontalScrollDirectionLocked()) {
    	    // Moves toward the start pass through unless the offset is already negative. The
    	    // clamping scrollTo stops them at 0; for example, scrollX 10 with a delta of -30 ends
    	    // at 0.
    	    if (xFullDelta < 0) {
    	        if (getScrollX() < 0) {
    	            xDelta = 0;
    	        } else {
    	            xDelta = xFullDelta;
    	        }
    	    } else if (xFullDelta > 0) {
    	        int rightEdge = getWidth() - getPaddingRight();
    	        // Moves toward the end are capped at the room left. For example, with child right
    	        // 3000, width 1000 and scrollX 1800, 200 is left, so a delta of 50 moves 50 and a
    	        // delta of 300 moves 200.
    	        int availableToScroll = getChildAt(0).getRight() - getScrollX() - rightEdge;
    	        if (availableToScroll > 0) {
    	            xDelta = Math.min(availableToScroll, xFullDelta);
    	        } else {
    	            xDelta = 0;
    	        }
    	    } else {
    	        xDelta = 0;
    	    }
    	} else {
    	    xDelta = 0;
    	}

    	if (!isVerticalScrollDirectionLocked()) {
    	    if (yFullDelta < 0) {
    	        if (getScrollY() < 0) {
    	            yDelta = 0;
    	        } else {
    	            yDelta = yFullDelta;
    	        }
    	    } else if (yFullDelta > 0) {
    	        int bottomEdge = getHeight() - getPaddingBottom();
    	        // Same cap as the horizontal case, using the child's bottom and the visible
    	        // bottom.
    	        int availableToScroll = getChildAt(0).getBottom() - getScrollY() - bottomEdge;
    	        if (availableToScroll > 0) {
    	            yDelta = Math.min(availableToScroll, yFullDelta);
    	        } else {
    	            yDelta = 0;
    	        }
    	    } else {
    	        yDelta = 0;
    	    }
    	} else {
    	    yDelta = 0;
    	}

		if (yDelta != 0 || xDelta != 0) {
			// USER_DRAGS is entered only once the content actually moves. scrollBy routes through
			// the clamping scrollTo.
			stateTransitionToScrollPhase(ScrollPhase.USER_DRAGS);
    		scrollBy(xDelta, yDelta);
    	}


		// Updated after each handled move so the next delta is counted from this event.
		mLastMotionX = (int)ev.getX();
		mLastMotionY = (int)ev.getY();

		return false;
	}

	private boolean handleActionDownEvent(MotionEvent ev) {

		// Without a child, the gesture is declined, so no further events of it arrive here.
		if(getChildCount() == 0) {
			return false;
		}

		// Touching during an animation turns it into a drag. The delegate hears end-decelerating,
		// when coming from that phase, followed by will-begin-dragging.
		if(!mScroller.isFinished()) {
			stateTransitionToScrollPhase(ScrollPhase.USER_DRAGS);
		}

		// Not the first down?
		if(isDragging()) {
			ViewParent parent = getParent();
			if(parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}

		if(!mScroller.isFinished()) {
			// Stops the motion where it is so the finger takes over from the current offset.
			mScroller.abortAnimation();
		}

		mLastMotionX = mDragStartX = (int)ev.getX();
		mLastMotionY = mDragStartY = (int)ev.getY();

		// Claims the gesture so the following move and up events are delivered here.
		return true;
	}

	private void trackDragEnd(MotionEvent ev) {
		recycleVelocityTracker();
	}


	private boolean inChild(int x, int y) {
		if(getChildCount() > 0) {

			final int scrollY = getScrollY();
			final View child = getChildAt(0);

			// Hit test in view coordinates. The vertical bounds are shifted by scrollY and the
			// horizontal bounds use the child's left and right as laid out. For example, a child
			// from 0 to 3000 tall at scrollY 1000 accepts y from -1000 up to 1999.
			return !(y < child.getTop() - scrollY ||
					 y >= child.getBottom() - scrollY ||
					 x < child.getLeft() ||
					 x >= child.getRight());
		}
		return false;
	}

    public boolean canScroll() {
        View child = getChildAt(0);
        if (child != null) {
            int childHeight = child.getHeight();
            int childWidth = child.getWidth();
            // True when the child plus padding is larger than this view on either axis.
            return getHeight() < childHeight + getPaddingTop() + getPaddingBottom() ||
                    getWidth() < childWidth + getPaddingLeft() + getPaddingRight();
        }
        return false;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        final int offset = computeHorizontalScrollOffset();
        // Range is the scroll range minus the visible extent. For example, a child right edge of
        // 3000 and width 1000 give 2000, so a positive direction is allowed while the offset is
        // below 1999. A direction of 0 counts as positive.
        final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (range == 0) {
            return false;
        }
        if (direction < 0) {
            return offset > 0;
        } else {
            return offset < range - 1;
        }
    }

    @Override
    public boolean canScrollVertically(int direction) {
        final int offset = computeVerticalScrollOffset();
        // Same rule as the horizontal check, applied to the vertical offset, range and extent.
        final int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        if (range == 0) {
            return false;
        }
        if (direction < 0) {
            return offset > 0;
        } else {
            return offset < range - 1;
        }
	}

	private boolean canScrollVertically() {
        View child = getChildAt(0);
        if (child != null) {
            int childWidth = child.getWidth();
            return getWidth() < childWidth + getPaddingLeft() + getPaddingRight();
        }
        return false;
    }

	private void recycleVelocityTracker() {
		if(mVelocityTracker != null) {
			// Returns the tracker to the platform pool and drops the reference, so the next
			// gesture obtains a new one.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private void initVelocityTrackerIfNotExists() {
		if(mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
	}

    private void initOrResetVelocityTracker() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else {
            // Clears samples left from an earlier gesture so they do not skew this gesture's
            // velocity.
            mVelocityTracker.clear();
        }
    }

	/**
	 * Scrolls to a target position using a soft animated motion.
	 */

	public final void smoothScrollTo(int horizontalValue, int verticalValue) {
		// Converts an absolute target into a delta from the current offset. The clamping happens
		// per frame in scrollTo.
		smoothScrollBy(horizontalValue - getScrollX(), verticalValue - getScrollY());
	}

	/**
	 * Scrolls by the given offsets, animated unless the previous scroll
	 * started less than ANIMATED_SCROLL_GAP_MILLIS ago.
	 */

	public final void smoothScrollBy(int horizontalValue, int verticalValue) {

		// For example, calls 100 ms apart make the second one abort any animation and jump. The
		// timestamp is updated either way, so a steady stream of calls less than 250 ms apart
		// keeps jumping.
		long duration = AnimationUtils.currentAnimationTimeMillis() - mLastScrollTimeMillis;
		if(duration > ANIMATED_SCROLL_GAP_MILLIS) {

			mScroller.startScroll(getScrollX(), getScrollY(), horizontalValue, verticalValue);
			// Invalidating schedules a draw, which drives computeScroll to step the Scroller.
			invalidate();

		} else {

			if(!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			scrollBy(horizontalValue, verticalValue);
		}

		mLastScrollTimeMillis = AnimationUtils.currentAnimationTimeMillis();
	}


	/* (non-Javadoc)
	 * @see android.view.View#onScrollChanged(int, int, int, int)
	 *
	 * Getting called within scrollTo
	 */

	@Override
	protected void onScrollChanged(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {

		if(delegate != null) {
			// Called on every offset change, from user drags and animation steps alike.
			delegate.scrollViewDidScroll((ScrollView) this);
		}
		super.onScrollChanged(paramInt1, paramInt2, paramInt3, paramInt4);
	}

	/**
	 * View management
	 */

	@Override
	protected int computeHorizontalScrollRange() {
		// Uses the child's right edge, or this view's own width when empty, so range minus extent
		// is zero and no scrolling is reported.
		return getChildCount() == 0 ? getWidth() : getChildAt(0).getRight();
	}
	@Override
	protected int computeVerticalScrollRange() {
		return getChildCount() == 0 ? getHeight() : getChildAt(0).getBottom();
	}

	@Override
	public void scrollTo(int x, int y) {

		if(getChildCount() > 0) {
			View child = getChildAt(0);
			// The viewport is the size minus padding. For example, with width 1040, padding 20 and
			// 20, and a child 3000 wide, x 2500 becomes 2000 and x -5 becomes 0. A child of 800
			// always gives 0.
			x = clamp(x, getWidth() - getPaddingRight() - getPaddingLeft(), child.getWidth());
			y = clamp(y, getHeight() - getPaddingBottom() - getPaddingTop(), child.getHeight());
			if(x != getScrollX() || y != getScrollY()) {
				super.scrollTo(x, y);

				// With a delegate, an offset change while idle, such as a programmatic jump or a
				// resize, enters FINISHING_WITH_ANIMATION. The next computeScroll that finds the
				// Scroller finished moves on to NOT_SCROLLING, so the delegate gets a full end
				// sequence.
				if(mCurrentScrollPhase == ScrollPhase.NOT_SCROLLING) {
					if(delegate != null) {
						stateTransitionToScrollPhase(ScrollPhase.FINISHING_WITH_ANIMATION);
					}
				}
			}
		}
	}

	private int clamp(int n, int appV, int contentV) {

		// n is the position, appV the viewport size and contentV the content size. The result is 0
		// when the content fits or n is negative, otherwise n capped at contentV - appV.
		if((appV >= contentV) || (n < 0)) {
            return 0;
		}

        if((appV + n) > contentV) {
            return contentV - appV;
        }
        return n;
	}

	/**
	 * Flinging motors
	 */

	private boolean finishWithSnapToPane() {

		// The drag length runs from the drag start to the last processed move, not to the finger's
		// current point.
		final int xDelta = mDragStartX - mLastMotionX;
		final int yDelta = mDragStartY - mLastMotionY;
		final int currentX = getScrollX();
		final int currentY = getScrollY();

		int xVelocity = 0;
		int yVelocity = 0;

		// Velocity is in pixels per second. Without a tracker both components stay 0, so each axis
		// rounds to its nearest pane.
		if (mVelocityTracker != null) {
		    mVelocityTracker.computeCurrentVelocity(1000);
            xVelocity = (int) mVelocityTracker.getXVelocity();
            yVelocity = (int) mVelocityTracker.getYVelocity();
        }

		final int width = getWidth();
		final int height = getHeight();

		int xTarget;
		int yTarget;

		if(!isHorizontalScrollDirectionLocked() && Math.abs(xDelta) > mTouchSlop
				&& Math.abs(xVelocity) > mMinimumVelocity) {

			// With tail velocity: go from the current pane to the next
			// pane in the direction of the touch velocity.

			xTarget = currentX / width;
			// For example, with width 1000 and currentX 1300, the floor is 1000. A fast swipe with
			// negative velocity, finger moving left, adds a pane to give 2000. A fast swipe the
			// other way stays at 1000.
			xTarget *= width;

			if(canScrollHorizontally(1) && xVelocity < 0) {
				xTarget += width;
			}
		} else {
			// Without tail velocity: round to the nearest pane in X,
			// i.e. ((currentX + width / 2) / width) * width.

			xTarget = (width / 2 + currentX) / width;
			// Rounds to the nearest pane. With width 1000, currentX 1300 gives 1 and so 1000,
			// while 1600 gives 2 and so 2000.
			xTarget *= width;
		}

		if(!isVerticalScrollDirectionLocked() && Math.abs(yDelta) > mTouchSlop
				&& Math.abs(yVelocity) > mMinimumVelocity) {
			yTarget = currentY / height;
			yTarget *= height;

			if(canScrollVertically(1) && yVelocity < 0) {
				yTarget += height;
			}
		} else {
			// Same choice as the horizontal axis, using the height and the vertical velocity.
			yTarget = (height / 2 + currentY) / height;
			yTarget *= height;
		}

		if((xTarget == currentX) && (yTarget == currentY)) {
			// Already on a pane boundary on both axes, so the caller goes straight to
			// NOT_SCROLLING.
			return false;
		}

		// Goes through the 250 ms rule, so a release soon after an earlier smooth scroll jumps
		// instead of animating.
		smoothScrollTo(xTarget, yTarget);
		return true;
	}

	private boolean finishWithFling() {
		mVelocityTracker.computeCurrentVelocity(1000); // pixels per second

		int initialXVelocity = (int)mVelocityTracker.getXVelocity();
		int initialYVelocity = (int)mVelocityTracker.getYVelocity();

		// The absolute components are added before the minimum check, so a diagonal fling can pass
		// even when neither axis alone would.
		int velocity = Math.abs(initialXVelocity) + Math.abs(initialYVelocity);

		if((velocity > mMinimumVelocity) && getChildCount() > 0) {

			// At most one axis is zeroed, the one the gesture's locked direction blocks.
			if (isHorizontalScrollDirectionLocked()) {
                initialXVelocity = 0;
            } else if (isVerticalScrollDirectionLocked()) {
                initialYVelocity = 0;
            }

			// Negated because the offset moves opposite to the finger: a leftward finger velocity
			// of -1200 increases scrollX. For example, vx -1200 and vy 40 on a HORIZONTAL gesture
			// become fling(1200, 0).
			fling(-initialXVelocity, -initialYVelocity);
			return initialXVelocity != 0 || initialYVelocity != 0;
		}

		return false;
	}

	public void fling(int velocityX, int velocityY) {
		if(getChildCount() > 0) {

			int height = getHeight() - getPaddingBottom() - getPaddingTop();
			int bottom = getChildAt(0).getHeight();

			int width = getWidth() - getPaddingRight() - getPaddingLeft();
			int right = getChildAt(0).getWidth();

			// The fling is bounded to 0 through the child size minus the padded viewport, the same
			// limits that clamp applies.
			mScroller.fling(getScrollX(), getScrollY(), velocityX, velocityY, 0, right - width, 0, bottom - height);

			// Triggers the computeScroll loop that plays the fling.
			invalidate();
		}
	}

	/**
	 * Each axis jumps to its start or end edge for the matching FOCUS constant, and any other
	 * value leaves that axis still. Returns true only when a scroll was started.
	 */
	public boolean fullScroll(int direction_v, int direction_h) {

        int xDelta;
        int yDelta;

	    if(direction_v == FOCUS_UP) {
			yDelta = -getScrollY();
		} else if(direction_v == FOCUS_DOWN) {
			int count = getChildCount();
			if (count > 0) {
                View view = getChildAt(count - 1);
                // The end target is the child's bottom minus this view's height, with no padding
                // taken off.
                yDelta = view.getBottom() - getHeight() - getScrollY();
            } else {
                yDelta = 0;
            }
		} else {
		    yDelta = 0; // Unset direction
		}

        if(direction_h == FOCUS_LEFT) {
            xDelta = -getScrollX();
        } else if(direction_h == FOCUS_RIGHT) {
            int count = getChildCount();
            if (count > 0) {
                View view = getChildAt(count - 1);
                xDelta = view.getRight() - getWidth() - getScrollX();
            } else {
                xDelta = 0;
            }
        } else {
            xDelta = 0; // Unset direction
        }

		boolean noScroll = xDelta == 0 && yDelta == 0;
		if(!noScroll) {
			doScroll(xDelta, yDelta);
		}

		return !noScroll;
	}

	private void doScroll(int dx, int dy) {
        if (dx != 0 || dy != 0) {
            smoothScrollBy(dx, dy);
        }
    }

    @Override
    public void computeScroll() {
        // Saved so the check below can tell whether this frame moved the content.
        int oldX = getScrollX();
        int oldY = getScrollY();

        // Runs on each draw. While the Scroller is running, its position is applied and another
        // frame is requested.
        if (mScroller.computeScrollOffset()) {
            int x = mScroller.getCurrX();
            int y = mScroller.getCurrY();

            if(getChildCount() > 0) {

                View child = getChildAt(0);

                x = clamp(x, getWidth() - getPaddingRight() - getPaddingLeft(), child.getWidth());
                y = clamp(y, getHeight() - getPaddingBottom() - getPaddingTop(), child.getHeight());
            }

            scrollTo(x, y);

            postInvalidate();  // So we draw again
        } else {
            // Once the Scroller is done, a decelerating view becomes idle, and the delegate
            // receives end-decelerating.
            if(mCurrentScrollPhase == ScrollPhase.FINISHING_WITH_ANIMATION) {
                if(mScroller.isFinished()) {
                    stateTransitionToScrollPhase(ScrollPhase.NOT_SCROLLING);
                }
            }
        }

        // Abort a scroller that is stuck at its final position without finishing
        if (oldX == getScrollX() && oldY == getScrollY()
                && !mScroller.isFinished() && oldX == mScroller.getFinalX()
                && oldY == mScroller.getFinalY()) {
            // When the offset did not move this frame and already equals the Scroller's final
            // point, the Scroller is aborted so it reports finished and a later pass can leave
            // FINISHING_WITH_ANIMATION.
            mScroller.abortAnimation();
        }
    }

    private void stateTransitionToScrollPhase(ScrollPhase phase) {
        // Moving to the current phase does nothing, so the delegate never receives duplicate
        // callbacks.
        if (mCurrentScrollPhase != phase) {
            switch (phase) {
                case USER_DRAGS: {
                    if (delegate != null) {
                        if (mCurrentScrollPhase == ScrollPhase.FINISHING_WITH_ANIMATION) {
                            // An animation cut off by a new drag still closes its deceleration
                            // callback before dragging begins.
                            delegate.scrollViewDidEndDecelerating((ScrollView) this);
                        }
                        delegate.scrollViewWillBeginDragging((ScrollView) this);
                    }
                } break;
                case NOT_SCROLLING: {
                    // Any move to idle clears the chosen axis and stops the Scroller. The delegate
                    // then receives the end callback of whichever phase was active.
                    mCurrentScrollDirection = ScrollDirection.NONE;

                    if(!mScroller.isFinished()) {
                        mScroller.abortAnimation();
                    }

                    if (mCurrentScrollPhase == ScrollPhase.USER_DRAGS) {
                        if (delegate != null) {
                            delegate.scrollViewDidEndDragging((ScrollView) this, true);
                        }
                    }

                    if (mCurrentScrollPhase == ScrollPhase.FINISHING_WITH_ANIMATION) {
                        if(delegate != null) {
                            delegate.scrollViewDidEndDecelerating((ScrollView) this);
                        }
                    }
                } break;
                case FINISHING_WITH_ANIMATION: {
                    if(delegate != null) {
                        // Entering deceleration always reports the drag as ended first, including
                        // for idle offset changes made from scrollTo.
                        delegate.scrollViewDidEndDragging((ScrollView) this, true);
                        delegate.scrollViewWillBeginDecelerating((ScrollView) this);
                    }
                } break;
            }

            // Assigned after the callbacks, so the delegate still sees the old phase through
            // getCurrentScrollPhase during them.
            mCurrentScrollPhase = phase;
        }
    }

    public ScrollPhase getCurrentScrollPhase() {
        return mCurrentScrollPhase;
    }

    private void computeCurrentScrollDirection(int dx, int dy) {
        ScrollDirection currentScrollDirection = mCurrentScrollDirection;
        if (currentScrollDirection == ScrollDirection.NONE) {
            if (Math.abs(dx) > Math.abs(dy)) {
                currentScrollDirection = ScrollDirection.HORIZONTAL;
            } else {
                currentScrollDirection = ScrollDirection.VERTICAL;
            }
            mCurrentScrollDirection = currentScrollDirection;
        }
    }

    public boolean isScrollDirectionLockingEnabled() {
        return mScrollDirectionLockingEnabled;
    }

    public void setScrollDirectionLockingEnabled(
            boolean scrollDirectionLockingEnabled) {
        mScrollDirectionLockingEnabled = scrollDirectionLockingEnabled;
    }

    private boolean isHorizontalScrollDirectionLocked() {
        // With locking off, neither axis is ever locked.
        return isScrollDirectionLockingEnabled() && mCurrentScrollDirection == ScrollDirection.VERTICAL;
    }

    private boolean isVerticalScrollDirectionLocked() {
        return isScrollDirectionLockingEnabled() && mCurrentScrollDirection == ScrollDirection.HORIZONTAL;
    }

    public void setScrollViewBehaviourAfterUserInteraction(
            ScrollViewBehaviourAfterUserInteraction mScrollViewBehaviourAfterUserInteraction) {
        this.mScrollViewBehaviourAfterUserInteraction = mScrollViewBehaviourAfterUserInteraction;
    }

    public ScrollViewBehaviourAfterUserInteraction getScrollViewBehaviourAfterUserInteraction() {
        return mScrollViewBehaviourAfterUserInteraction;
    }

    // Delegate handling
	public void setDelegate(ScrollViewDelegate delegate) {
		this.delegate = delegate;
	}


	/**
	 * Paging support
	 */

	void setPagingEnabled(boolean structureActive) {

		if(structureActive) {
			setScrollViewBehaviourAfterUserInteraction(ScrollViewBehaviourAfterUserInteraction.SNAP_TO_PANE);
		} else {
			setScrollViewBehaviourAfterUserInteraction(ScrollViewBehaviourAfterUserInteraction.FLING);
		}
	}

	boolean isPagingEnabled() {

		return getScrollViewBehaviourAfterUserInteraction() == ScrollViewBehaviourAfterUserInteraction.SNAP_TO_PANE;
	}

	public boolean isDecelerating() {
		return mCurrentScrollPhase == ScrollPhase.FINISHING_WITH_ANIMATION;
	}

	public boolean isDragging() {
		return mCurrentScrollPhase != ScrollPhase.NOT_SCROLLING;
	}

	public boolean isTracking() {
		return mCurrentScrollPhase != ScrollPhase.NOT_SCROLLING;
	}

	public void setContentOffset(Point contentOffset) {
		// Jumps without animation; the offset is still clamped by scrollTo.
		scrollTo(contentOffset, false);
	}

	public void setContentOffset(Point contentOffset, Boolean animated) {
		// animated is unboxed, so it must not be null.
		scrollTo(contentOffset, animated.booleanValue());
	}

	void scrollTo(Point contentOffset, boolean animated) {
		if (animated) {
			// The animated path follows the 250 ms rule in smoothScrollBy.
			smoothScrollTo((int) contentOffset.x, (int) contentOffset.y);
		} else {
			final int x = (int)contentOffset.x;
			final int y = (int) contentOffset.y;
			scrollTo(x, y);
		}
	}

	public Point contentOffset() {
		// Builds a new Point from the current offset on each call.
		return new Point(getScrollX(), getScrollY());
	}

	public void setDecelerationRate(float decelerationRate) {
		// Sets the Scroller friction used by later flings; DecelerationRateFast stops them sooner
		// than DecelerationRateNormal.
		mScroller.setFriction(decelerationRate);
	}

	public int getCurrentPaneIndexX() {
		// Integer pane index. For example, scrollX 2500 and width 1000 give 2. A width of 0, as
		// before layout, throws an ArithmeticException.
		return getScrollX() / getWidth();
	}

	public int getCurrentPaneIndexY() {
		return getScrollY() / getHeight();
	}

	public int getCurrentPaneOffsetX() {
		// The pane's start offset, for example index 2 times width 1000 gives 2000.
		return getCurrentPaneIndexX() * getWidth();
	}

	public int getCurrentPaneOffsetY() {
		return getCurrentPaneIndexY() * getHeight();
	}

}
