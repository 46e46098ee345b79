/*
 * Event names used by the widget, covering the general-record actions and a dummy value.
 */
package com.teltario.soundrecorder.widget

enum class WidgetEvent {
    WIDGET_GENERAL_RECORD_INITIATED,
    WIDGET_GENERAL_RECORD_RECORD,
    WIDGET_GENERAL_RECORD_MAIN_BTN,
    WIDGET_GENERAL_RECORD_CANCEL,
    WIDGET_GENERAL_RECORD_STOP,
    WIDGET_GENERAL_RECORD_TAG,
    WIDGET_DUMMY
}
