/*
 * Base for loading views: keeps the current and previous refresh state and turns each state change
 * into a call to one of the empty hook methods that subclasses override. Subclasses supply the
 * view through createLoadingView, which the constructor adds at full width and wrap-content
 * height.
 */
package com.unionpay.client.mpos.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class LoadingLayout extends FrameLayout implements RefreshStates {

    private RefreshStates.RefreshState currentState = RefreshStates.RefreshState.NONE;
    private RefreshStates.RefreshState previousState = RefreshStates.RefreshState.NONE;
    private View loadingView;

    public LoadingLayout(Context context) {
        this(context, null);
    }
    
    public LoadingLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public LoadingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Called during construction, before subclass field initializers run, so an override must
        // not rely on its own fields.
        loadingView = createLoadingView(context);
        if (loadingView == null) {
            throw new NullPointerException("Loading view can not be null.");
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, //
                ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(loadingView, params);
    }

    public abstract int getLoadingHeight();
    
    protected abstract View createLoadingView(Context context);
    
    public void onPull(float scale) {
    }
    
    /**
     * Setting the current state again is ignored; otherwise the old state is saved first so hooks
     * can read it through getPreviousState.
     */
    public final void setState(RefreshStates.RefreshState state) {
        if (this.currentState != state) {
            previousState = this.currentState;
            this.currentState = state;
            onStateChanged(state, previousState);
        }
    }
    
    protected void onStateChanged(RefreshStates.RefreshState newState, RefreshStates.RefreshState previousState) {
        // NONE and any other unmatched state call no hook.
        switch (newState) {
            case RESET:
                onReset();
                break;
            case RELEASE_TO_REFRESH:
                onReleaseToRefresh();
                break;
            case PULL_TO_REFRESH:
                onPullToRefresh();
                break;
            case REFRESHING:
                onRefreshing();
                break;
            case NO_MORE_DATA:
                onNoMoreData();
                break;
            default:
                break;
        }
    }
    
    public void setLastUpdateText(CharSequence label) {
    }
    
    /**
     * Hiding collapses the loading view to height 0 and makes this view INVISIBLE; showing
     * restores WRAP_CONTENT. A GONE view counts as not visible, so hiding it does nothing, and
     * nothing changes if the loading view has no layout params.
     */
    public final void setLoadingVisible(boolean visible) {
        boolean currentlyVisible = (getVisibility() == View.VISIBLE);
        if (visible != currentlyVisible) {
            ViewGroup.LayoutParams params = loadingView.getLayoutParams();
            if (params != null) {
                if (visible) {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    params.height = 0;
                }
                requestLayout();
                setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    protected void onReset() {
    }
    
    protected void onPullToRefresh() {
    }

    protected void onReleaseToRefresh() {
    }

    protected void onRefreshing() {
    }

    protected void onNoMoreData() {
    }

    public final RefreshStates.RefreshState getState() {
        return currentState;
    }
    
    protected final RefreshStates.RefreshState getPreviousState() {
        return previousState;
    }
    
}
