/*
 * Measures one ad: start it, record an impression, register covering views, then stop.
 */
package com.tappx.viewability;

import android.view.View;

public interface ViewabilityTracker {

    void start();

    void recordImpression();

    void stop();

    void addObstruction(View view, ObstructionType type);
}
