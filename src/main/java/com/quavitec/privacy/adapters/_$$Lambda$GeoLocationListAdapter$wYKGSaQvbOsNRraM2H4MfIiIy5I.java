/*
 * Click listener that holds two strings, two positions and a location data object taken at
 * creation. On each click it passes them, with the clicked view, to the adapter's
 * _lambda$getChildView$2$GeoLocationListAdapter method, keeping no other state.
 */
package com.quavitec.privacy.adapters;

import android.view.View;

import com.quavitec.privacy.models.containers.GeoLocationListData;

/**
 * Click listener that forwards to the child-view click handler of GeoLocationListAdapter.
 */
public final class _$$Lambda$GeoLocationListAdapter$wYKGSaQvbOsNRraM2H4MfIiIy5I implements View.OnClickListener {
    /**
     * Every field is final, so each click forwards the values captured when the listener was
     * built.
     */
    private final GeoLocationListAdapter adapter;
    private final String firstText;
    private final String secondText;
    private final int firstPosition;
    private final int secondPosition;
    private final GeoLocationListData locationData;

    public _$$Lambda$GeoLocationListAdapter$wYKGSaQvbOsNRraM2H4MfIiIy5I(GeoLocationListAdapter adapter, String firstText, String secondText, int firstPosition, int secondPosition, GeoLocationListData locationData) {
        this.adapter = adapter;
        this.firstText = firstText;
        this.secondText = secondText;
        this.firstPosition = firstPosition;
        this.secondPosition = secondPosition;
        this.locationData = locationData;
    }

    public final void onClick(View view) {
        this.adapter._lambda$getChildView$2$GeoLocationListAdapter(this.firstText, this.secondText, this.firstPosition, this.secondPosition, this.locationData, view);
    }
}
