/*
 * Declares a marker interface with no methods, implemented by ModelHolder.
 */
package com.teltario.commonui.shareactionwidget;

public interface ModelHolderBase {
}
