/*
 * Callback for item clicks that reports either a chosen period number or an app-based graph
 * filter.
 */
package com.quavitec.privacy.abstracts;

import com.quavitec.privacy.models.containers.RMAppBasedGraphFilter;

public interface OnGraphViewItemClickListener {

    void onItemClick(int period);

    void onItemClick(RMAppBasedGraphFilter rmAppBasedGraphFilter);

}
