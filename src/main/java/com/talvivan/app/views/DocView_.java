package com.talvivan.app.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import talvivan.mobile.R;

/**
 * Adds view binding to DocView when it is created in code; DocView inflates its own layout.
 */
public final class DocView_
    extends DocView
    implements HasViews, OnViewChangedListener
{

    // The base constructor has already inflated item_layout and bound text1.
    private boolean alreadyInflated_ = true;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public DocView_(Context context) {
        super(context);
        init_();
    }

    public static DocView build(Context context) {
        DocView_ instance = new DocView_(context);
        // Created in code rather than inflated from XML, so onFinishInflate is called by hand; the
        // layout is already there from the base constructor.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The guard keeps item_layout, which the base constructor inflated, from being inflated
        // a second time.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.item_layout, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The own notifier is swapped in only long enough to register this view as its listener.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        text1 = hasViews.internalFindViewById(R.id.text1);
    }

}
