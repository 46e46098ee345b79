/*
 * Callbacks an implementer provides for switching layouts, showing the list, refreshing and
 * lock-screen mode.
 */
package com.teltario.soundrecorder;

public interface OnRecorderListener {
	public void onControlLayout(AsusRecorder.LayoutEnum controlLayout);
	public void showManagerList();
	public void onLeavePlayerPanel();
	public void updatePlayerLayout();
	public void onRefreshAdapter();
	public void setLockScreenMode();
}
