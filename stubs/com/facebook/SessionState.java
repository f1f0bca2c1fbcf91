/* Stand-in for Facebook SDK 3's SessionState (not served here). */
package com.facebook;

public enum SessionState {
	CREATED, OPENED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}
}
