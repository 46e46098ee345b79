/*
 * Forwards touch gestures on the expand button to the owner's popup: starting a forward opens the
 * popup, stopping dismisses it, and both report the event as handled.
 */
package com.teltario.commonui.shareactionwidget;

import android.view.View;
import android.widget.ListPopupWindow;

final class PopupForwardingListener extends ForwardingListener {
	PopupForwardingListener(ShareActionView paramShareActionView, View paramView) {
		super(paramView);
		this.owner = paramShareActionView;
	}

	protected final boolean onForwardingStarted() {
		this.owner.showPopup();
		return true;
	}

	public final ListPopupWindow getPopup() {
		return this.owner.getListPopupWindow();
	}

	protected final boolean onForwardingStopped() {
		this.owner.dismissPopup();
		return true;
	}

	private ShareActionView owner;
}
