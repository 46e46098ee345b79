/*
 * While the owner's popup is showing, each global layout pass either dismisses it, when the owner
 * view is no longer shown, or calls show again so it follows the new layout.
 */
package com.teltario.commonui.shareactionwidget;

final class PopupLayoutListener implements
		android.view.ViewTreeObserver.OnGlobalLayoutListener {
	PopupLayoutListener(ShareActionView paramShareActionView) {
		this.owner = paramShareActionView;
	}

	public final void onGlobalLayout() {
		if (this.owner.isShowingPopup()) {
			if (!this.owner.isShown()) {
				this.owner.getListPopupWindow().dismiss();
			} else {
				this.owner.getListPopupWindow().show();
				if (this.owner.provider != null) {
					ShareActionProvider provider = this.owner.provider;
				}
			}
		}
	}

	private ShareActionView owner;
}
