// Stand-in for SmartRefreshLayout's RefreshLayout interface.
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public interface RefreshLayout {
    void setOnRefreshListener(OnRefreshListener listener);

    /** Pulling up past the content's end starts this listener; without one there is no load-more. */
    void setOnLoadMoreListener(OnLoadMoreListener listener);

    void autoRefresh();

    void finishRefresh();

    void finishLoadMore();

    /** While set, a pull-up shows REFRESH_FOOTER_ALLLOADED and loads nothing. */
    void setNoMoreData(boolean noMoreData);
}
