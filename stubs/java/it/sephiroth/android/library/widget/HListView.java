// A small stand-in for it.sephiroth.android.library.widget (HListView), which Maven Central does not serve; not the library itself.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListAdapter;

/**
 * A horizontal row of the adapter's views, scrolled by dragging. Every item stays attached, so
 * child i is item i: the first visible position is 0 and the last is the item count - 1. The row
 * is rebuilt, reusing each child as the convert view, whenever the adapter's data changes.
 */
public class HListView extends AbsHListView {

    private ListAdapter mAdapter;
    private int mDividerWidth;
    private int mChoiceMode;
    private int mCheckedPosition = -1;
    private Drawable mSelector;
    private int mContentWidth;
    private float mLastX;
    private boolean mDragging;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            reload();
        }

        @Override
        public void onInvalidated() {
            reload();
        }
    };

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        mCheckedPosition = -1;
        removeAllViews();
        reload();
    }

    private void reload() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            View old = getChildAt(i);
            View view = mAdapter.getView(i, old, this);
            if (view != old) {
                if (old != null) {
                    removeViewAt(i);
                }
                addView(view, i);
            }
            final int position = i;
            view.setOnClickListener(v -> onItemClicked(v, position));
        }
        while (getChildCount() > count) {
            removeViewAt(count);
        }
        requestLayout();
        invalidate();
    }

    private void onItemClicked(View view, int position) {
        if (mChoiceMode == AbsListView.CHOICE_MODE_SINGLE) {
            mCheckedPosition = position;
            invalidate();
        }
        performItemClick(view, position, mAdapter.getItemId(position));
    }

    public void setDividerWidth(int width) {
        mDividerWidth = width;
        requestLayout();
    }

    public void setChoiceMode(int choiceMode) {
        mChoiceMode = choiceMode;
    }

    /** Drawn behind the checked item. */
    public void setSelector(int resID) {
        mSelector = getContext().getDrawable(resID);
        invalidate();
    }

    public int getFirstVisiblePosition() {
        return 0;
    }

    public int getLastVisiblePosition() {
        return getChildCount() - 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight();
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
            width += child.getMeasuredWidth() + (i > 0 ? mDividerWidth : 0);
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + mDividerWidth;
        }
        mContentWidth = x - (getChildCount() > 0 ? mDividerWidth : 0) + getPaddingRight();
        scrollToX(getScrollX());
    }

    private void scrollToX(int x) {
        scrollTo(Math.max(0, Math.min(x, mContentWidth - getWidth())), 0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        View checked = getChildAt(mCheckedPosition);
        if (mSelector != null && checked != null) {
            mSelector.setBounds(checked.getLeft(), checked.getTop(), checked.getRight(), checked.getBottom());
            mSelector.draw(canvas);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mLastX = event.getX();
            mDragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getX() - mLastX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            mDragging = true;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            scrollToX(getScrollX() + (int) (mLastX - event.getX()));
        }
        mLastX = event.getX();
        return true;
    }
}
