/*
 * Relays change and invalidation events from the data model to the owner's adapter, so the popup
 * list refreshes whenever the model changes.
 */
package com.teltario.commonui.shareactionwidget;

import android.database.DataSetObserver;

final class ShareDataSetObserver extends DataSetObserver {
	ShareDataSetObserver(ShareActionView paramShareActionView) {
		this.owner = paramShareActionView;
	}

	public final void onChanged() {
		super.onChanged();
		this.owner.adapter.notifyDataSetChanged();
	}

	public final void onInvalidated() {
		super.onInvalidated();
		this.owner.adapter.notifyDataSetInvalidated();
	}

	private ShareActionView owner;
}
