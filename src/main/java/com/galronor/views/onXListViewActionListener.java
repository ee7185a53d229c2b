/*
 * Callbacks XListView invokes for a released pull and for reaching the last row.
 */
package com.galronor.views;

import java.util.EventListener;

public interface onXListViewActionListener extends  EventListener{
    public void  onRefresh();
    public void onLoadmore();
}
