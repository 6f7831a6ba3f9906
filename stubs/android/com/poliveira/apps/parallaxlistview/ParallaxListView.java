// Stand-in for ParallaxListView (com.poliveira.apps:parallaxlistview, not served here): a ListView
// whose parallax view is its first header, moved as the list scrolls so that it scrolls at part
// of the list's speed.
package com.poliveira.apps.parallaxlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class ParallaxListView extends ListView {

    /** The share of the list's scroll by which the parallax view moves. */
    private static final float PARALLAX_FACTOR = 0.5f;

    private View parallaxView;

    public ParallaxListView(Context context) {
        this(context, null);
    }

    public ParallaxListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (parallaxView != null && firstVisibleItem == 0 && parallaxView.getParent() == ParallaxListView.this) {
                    // The header's top goes negative as the list scrolls up; moving it back down
                    // by part of that leaves it scrolling slower than the rows drawn over it.
                    parallaxView.setTranslationY(-parallaxView.getTop() * PARALLAX_FACTOR);
                }
            }
        });
    }

    /** Adds the view as the list's header; call it before setAdapter. */
    public void setParallaxView(View view) {
        parallaxView = view;
        addHeaderView(view, null, false);
    }
}
