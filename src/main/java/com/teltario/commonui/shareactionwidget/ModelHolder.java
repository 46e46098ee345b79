/*
 * Pairs a DataModel, readable within the package as activityModel, with a private map that starts
 * empty; the byte constructor only delegates.
 */
package com.teltario.commonui.shareactionwidget;

import java.util.HashMap;
import java.util.Map;

class ModelHolder implements ModelHolderBase {
	private ModelHolder(DataModel paramDataModel) {
		this.activityModel = paramDataModel;
		this.cache = new HashMap();
	}

	ModelHolder(DataModel paramDataModel, byte unused) {
		this(paramDataModel);
	}

	final DataModel activityModel;
	private final Map cache;
}
