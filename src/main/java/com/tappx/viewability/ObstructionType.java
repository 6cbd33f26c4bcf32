/*
 * Kinds of view that may cover an ad, given to ViewabilityTracker.addObstruction.
 */
package com.tappx.viewability;

public enum ObstructionType {
    CLOSE_AD,
    VIDEO_CONTROLS,
    NOT_VISIBLE,
    OTHER
}
