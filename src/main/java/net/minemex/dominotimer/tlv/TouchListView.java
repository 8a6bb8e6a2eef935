package net.minemex.dominotimer.tlv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import net.minemex.dominotimer.R;

/**
 * The timer list: a row is dragged by its grabber and dropped on another row, a tap or double tap
 * on a row is reported with its position, and a click on a row's image reaches the list's
 * OnItemClickListener with that image and the row position it carries as its tag.
 */
public class TouchListView extends ListView implements View.OnClickListener {

	/**
	 * drop gets the adapter position of the dragged row and of the row it was lifted over. The two
	 * may be equal.
	 */
	public interface DropListener {
		void drop(int from, int to);
	}

	public interface DoubleTapListener {
		void doubletap(int which);
	}

	public interface SingleTapListener {
		void singletap(int which);
	}

	private DropListener mDropListener;
	private DoubleTapListener mDoubleTapListener;
	private SingleTapListener mSingleTapListener;

	private int mGrabberId;
	// Row the drag started on, or INVALID_POSITION while no row is dragged.
	private int mDragFrom = INVALID_POSITION;
	private GestureDetector mGestureDetector;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView);
		// Without the grabber attribute the id is -1, View.NO_ID, so findViewById finds no grabber
		// and no row can be dragged.
		mGrabberId = a.getResourceId(R.styleable.TouchListView_grabber, -1);
		a.recycle();

		// onSingleTapConfirmed waits out the double-tap timeout, so a double tap never reports a
		// single tap as well.
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				int position = positionOf(e);
				if (position != INVALID_POSITION) {
					// Both tap listeners must be set before the first touch. They are called
					// without a null check.
					mSingleTapListener.singletap(position);
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				int position = positionOf(e);
				if (position != INVALID_POSITION) {
					mDoubleTapListener.doubletap(position);
				}
				return true;
			}
		});
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setDoubleTapListener(DoubleTapListener l) {
		mDoubleTapListener = l;
	}

	public void setSingleTapListener(SingleTapListener l) {
		mSingleTapListener = l;
	}

	@Override
	public void onClick(View view) {
		// The clicked view's tag must hold the row position as an Integer. A missing tag fails on
		// unboxing.
		int position = (Integer) view.getTag();
		performItemClick(view, position, getItemIdAtPosition(position));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int position = positionOf(ev);
			// Intercepting ACTION_DOWN over a grabber takes the whole gesture from the row's
			// children, and the rest of it comes to onTouchEvent.
			if (position != INVALID_POSITION && isOnGrabber(position, (int) ev.getX(), (int) ev.getY())) {
				mDragFrom = position;
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Outside a drag, taps go to the gesture detector and the list still scrolls and clicks as
		// usual.
		if (mDragFrom == INVALID_POSITION) {
			mGestureDetector.onTouchEvent(ev);
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			int to = positionOf(ev);
			int from = mDragFrom;
			mDragFrom = INVALID_POSITION;
			// Lifting over no row drops nothing.
			if (to != INVALID_POSITION) {
				mDropListener.drop(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mDragFrom = INVALID_POSITION;
			break;
		default:
			break;
		}
		// During a drag every event is consumed, so the list neither scrolls nor clicks until the
		// finger lifts.
		return true;
	}

	private int positionOf(MotionEvent ev) {
		return pointToPosition((int) ev.getX(), (int) ev.getY());
	}

	private boolean isOnGrabber(int position, int x, int y) {
		// getChildAt counts visible children only, so a row that is off screen gives null.
		View row = getChildAt(position - getFirstVisiblePosition());
		View grabber = (row == null) ? null : row.findViewById(mGrabberId);
		if (grabber == null) {
			return false;
		}
		Rect rect = new Rect(0, 0, grabber.getWidth(), grabber.getHeight());
		// This moves the grabber's bounds into the list's coordinates, where the event's x and y
		// are.
		offsetDescendantRectToMyCoords(grabber, rect);
		return rect.contains(x, y);
	}
}
