// Stand-in for SmartRefreshLayout 1.0's RefreshLayout interface: the layout handed to the refresh/load-more callbacks.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
}
