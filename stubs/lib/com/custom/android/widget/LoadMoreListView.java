// Stand-in for the outside LoadMoreListView widget library (com.custom.android.widget), which no registry serves: a ListView that asks for more rows when its last row comes into view.
package com.custom.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Calls its OnLoadMoreListener once when the last row comes into view, and not again until
 * onLoadMoreComplete() is called and the last row of a changed list comes into view.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener mOnLoadMoreListener;
    private OnScrollListener mOnScrollListener;
    private boolean mIsLoadingMore;
    /**
     * Row count when more rows were last asked for; the same count does not ask again.
     */
    private int mLoadedAtCount = -1;

    public LoadMoreListView(Context context) {
        super(context);
        super.setOnScrollListener(this);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        mOnLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    public void onLoadMoreComplete() {
        mIsLoadingMore = false;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mOnScrollListener != null)
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

        // A list that was emptied or shortened starts over.
        if (totalItemCount < mLoadedAtCount)
            mLoadedAtCount = -1;

        if (mOnLoadMoreListener != null && !mIsLoadingMore && totalItemCount > 0 && visibleItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount != mLoadedAtCount) {
            mIsLoadingMore = true;
            mLoadedAtCount = totalItemCount;
            mOnLoadMoreListener.onLoadMore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mOnScrollListener != null)
            mOnScrollListener.onScrollStateChanged(view, scrollState);
    }
}
