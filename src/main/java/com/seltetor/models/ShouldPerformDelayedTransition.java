/*
 * A yes-or-no answer for whether a delayed transition should run.
 */
package com.seltetor.models;

public enum ShouldPerformDelayedTransition {
	YES, NO
}
