/*
 * Pairs a resolved activity with a float weight for sorting. Equality and hash code depend on the
 * weight alone, while ordering falls back to the package name when weights tie.
 */
package com.teltario.commonui.shareactionwidget;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

public final class WeightedActivity implements Comparable {
	@Override
	public final boolean equals(Object obj) {
		boolean equal = true;
		if (this != obj) {
			if (obj == null) {
				equal = false;
			} else if (getClass() != obj.getClass()) {
				equal = false;
			} else {
				WeightedActivity activity = (WeightedActivity) obj;
				if (Float.floatToIntBits(this.weight) != Float
						.floatToIntBits(activity.weight)) {
					equal = false;
				}
			}
		}
		return equal;
	}

	@Override
	public final int hashCode() {
		int weightInt = 31 + Float.floatToIntBits(weight);
		return weightInt;
	}

	@Override
	public final int compareTo(Object o) {
		WeightedActivity activity = (WeightedActivity) o;

		// Subtracting the raw float bits, other minus this, puts heavier items first for
		// non-negative weights: this 2.0 against other 1.0 gives a negative result. Equal weights
		// fall back to a case-insensitive package-name order.
		int weightInt = Float.floatToIntBits(activity.weight)
				- Float.floatToIntBits(weight);
		if (weightInt == 0)
			weightInt = resolveInfo.activityInfo.packageName
					.compareToIgnoreCase(activity.resolveInfo.activityInfo.packageName);
		return weightInt;
	}

	@Override
	public final String toString() {
		StringBuilder localStringBuilder = new StringBuilder();
		localStringBuilder.append("[");
		localStringBuilder.append("resolveInfo:").append(resolveInfo.toString());
		// BigDecimal prints the float's exact binary value rather than its shortest decimal form.
		localStringBuilder.append("; weight:").append(new BigDecimal(this.weight));
		localStringBuilder.append("]");
		return localStringBuilder.toString();
	}

	public ResolveInfo resolveInfo;
	public float weight;
}
