/*
 * Reacts to changes in a ShareActionView's activity adapter by refreshing the view's buttons. It
 * enables the expand button only when the adapter has items. It then decides whether the
 * default-activity button is shown, fills in its icon and description, and picks the container
 * background from that visibility.
 */
package com.teltario.commonui.shareactionwidget;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;

final class ModelUpdateObserver extends DataSetObserver {
	ModelUpdateObserver(ShareActionView paramShareActionView) {
		this.owner = paramShareActionView;
	}

	public final void onChanged() {
		super.onChanged();
		if (this.owner.adapter.getCount() > 0)
			this.owner.expandButton.setEnabled(true);
		else
			this.owner.expandButton.setEnabled(false);
		int activityCount = this.owner.adapter.getActivityCount();
		int historySize = this.owner.adapter.getHistorySize();

		// Hides the button (GONE) unless there is exactly one activity, or several with a
		// non-empty history; for example, three activities and a history size of zero hide it.
		if ((activityCount != 1) && ((activityCount <= 1) || (historySize <= 0))) {
			this.owner.defaultActivityButton.setVisibility(8);
		} else {
			this.owner.defaultActivityButton.setVisibility(0);
			ResolveInfo localResolveInfo = this.owner.adapter.getDefaultActivity();
			PackageManager localPackageManager = this.owner.mContext
					.getPackageManager();
			this.owner.defaultActivityIcon.setImageDrawable(localResolveInfo
					.loadIcon(localPackageManager));
			// Zero means no description resource was set, so the label is not formatted into one.
			if (this.owner.defaultContentDescriptionResId != 0) {
				CharSequence localCharSequence = localResolveInfo
						.loadLabel(localPackageManager);
				String str = this.owner.mContext.getString(
						this.owner.defaultContentDescriptionResId,
						new Object[] { localCharSequence });
				this.owner.defaultActivityButton.setContentDescription(str);
			}
		}
		if (this.owner.defaultActivityButton.getVisibility() == 0)
			this.owner.container.setBackground(this.owner.defaultBackground);
		else
			this.owner.container.setBackground(null);
	}

	private ShareActionView owner;
}
