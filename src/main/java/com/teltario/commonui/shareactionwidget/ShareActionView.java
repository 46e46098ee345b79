/*
 * Compound view with a default-activity button and an expand button that opens a list popup backed
 * by an ActivityListAdapter, which holds the DataModel. ModelUpdateObserver adjusts the buttons
 * when the adapter changes, and ShareDataSetObserver, registered with the model only while the
 * view is attached, pushes model changes into the adapter. showPopup needs the view attached, and
 * setDataModel must come first or showPopupWithLimit throws. The popup is created lazily; while it
 * shows, a global layout listener keeps it in step with the view.
 */
package com.teltario.commonui.shareactionwidget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;

import com.teltario.commonui.CommonUiIds;

public final class ShareActionView extends ViewGroup {

	public ShareActionView(Context context) {
		this(context, null);

		this.mContext = context;
	}

	private ShareActionView(Context context, AttributeSet attrs) {
		this(context, null, 0);

		this.mContext = context;
	}

	private ShareActionView(Context context, AttributeSet attrs, int style) {
		super(context, attrs, 0);

		this.mContext = context;
		TypedArray a = context.obtainStyledAttributes(attrs,
				CommonUiIds.shareActionViewAttrs, 0, 0);
		// Falls back to four entries when the attribute is absent.
		this.maxActivityCount = a.getInt(
				CommonUiIds.shareActionViewInitialActivityCount, 4); // DEFAULT_ACTIVITY_COUNT
		Drawable expandActivityOverflowButtonDrawable = a
				.getDrawable(CommonUiIds.shareActionViewExpandActivityOverflowButtonDrawable);
		// The TypedArray must be recycled once read, so every value is read before this line.
		a.recycle();

		LayoutInflater inflater = LayoutInflater.from(this.mContext);
		inflater.inflate(
				com.teltario.commonui.R.layout.calendar_season_text, this, true);

		this.clickHandler = new ClickHandler(this, (byte) 0);

		this.container = ((LinearLayout) findViewById(com.teltario.commonui.R.id.trigger_weather));
		// Kept so ModelUpdateObserver can restore it while the default-activity button is visible
		// and clear it otherwise.
		this.defaultBackground = this.container.getBackground();

		this.defaultActivityButton = ((FrameLayout) findViewById(com.teltario.commonui.R.id.time_line));
		this.defaultActivityButton.setOnClickListener(this.clickHandler);
		this.defaultActivityButton.setOnLongClickListener(this.clickHandler);
		this.defaultActivityIcon = ((ImageView) this.defaultActivityButton
				.findViewById(com.teltario.commonui.R.id.trigger_alarm));

		FrameLayout expandActivityOverflowButton = (FrameLayout) findViewById(com.teltario.commonui.R.id.trigger_bt);
		expandActivityOverflowButton.setOnClickListener(this.clickHandler);
		expandActivityOverflowButton
				.setOnTouchListener(new PopupForwardingListener(this,
						expandActivityOverflowButton));
		this.expandButton = expandActivityOverflowButton;
		
		this.expandIcon = ((ImageView) this.expandButton
				.findViewById(com.teltario.commonui.R.id.season_text));
		this.expandIcon.setImageDrawable(expandActivityOverflowButtonDrawable);
		this.adapter = new ActivityListAdapter(this, (byte) 0);
		// From here on, every adapter change refreshes the buttons through ModelUpdateObserver.
		this.adapter.registerDataSetObserver(new ModelUpdateObserver(this));

		Resources localResources = context.getResources();
		// Popup width cap: half the screen width or the dimension resource, whichever is larger;
		// on a 1080-pixel-wide screen with a smaller dimension, that is 540.
		this.maxWidth = Math.max(
				localResources.getDisplayMetrics().widthPixels / 2,
				localResources
						.getDimensionPixelSize(com.teltario.commonui.R.dimen.day_view_alldayevent_text_size));
	}

	final void showPopupWithLimit(int maxActivityCount) {
		if (this.adapter.getDataModel() == null)
			throw new IllegalStateException(
					"No data model. Did you call #setDataModel?");
		// Registered before showing so later layout passes can re-show or dismiss the popup;
		// dismissPopup and onDetachedFromWindow remove it.
		getViewTreeObserver().addOnGlobalLayoutListener(
				this.globalLayoutListener);
		boolean hasDefaultActivity = this.defaultActivityButton.getVisibility() == 0;
		int count = this.adapter.getActivityCount();
		// the default activity button takes one of the slots
		int kLimit = hasDefaultActivity ? 1 : 0;

		// 2147483647 (Integer.MAX_VALUE) means no limit. Otherwise, with a limit of 4 and the
		// default button visible, five activities get no footer and a maximum of 4, while six get
		// setShowFooterView(true) and setMaxActivityCount(3), so the footer takes one slot.
		if ((maxActivityCount == 2147483647)
				|| (count <= maxActivityCount + kLimit)) {
			adapter.setShowFooterView(false);
			this.adapter.setMaxActivityCount(maxActivityCount);
		} else {
			adapter.setShowFooterView(true);
			this.adapter.setMaxActivityCount(maxActivityCount - 1);
		}

		ListPopupWindow popupWindow = getListPopupWindow();
		if (!popupWindow.isShowing()) {
			// Unless defaultOverride is set, a visible default button makes the adapter get
			// setShowDefaultActivity(false, false); otherwise it gets true plus that button's
			// visibility.
			if (!this.defaultOverride && hasDefaultActivity) {
				this.adapter.setShowDefaultActivity(false, false);
			} else {
				this.adapter.setShowDefaultActivity(true, hasDefaultActivity);
			}
			popupWindow.setContentWidth(Math.min(
					this.adapter.measureContentWidth(), this.maxWidth));
			popupWindow.show();
			popupWindow
					.getListView()
					.setContentDescription(
							mContext.getString(
									com.teltario.commonui.R.string.popup_time_line_description));
		}
	}

	final ListPopupWindow getListPopupWindow() {
		// Created once on first use and then reused; clickHandler receives both item clicks and
		// dismissal.
		if (this.popupWindow == null) {
			this.popupWindow = new ListPopupWindow(getContext());
			this.popupWindow.setAdapter(this.adapter);
			this.popupWindow.setAnchorView(this);
			this.popupWindow.setModal(true);
			this.popupWindow.setOnItemClickListener(this.clickHandler);
			this.popupWindow.setOnDismissListener(this.clickHandler);
		}

		return this.popupWindow;
	}

	public final void setDataModel(DataModel dataModel) {
		adapter.setDataModel(dataModel);

		// A showing popup is dismissed and shown again so it rebuilds against the new model; a
		// hidden one is left as it is.
		ListPopupWindow popup = getListPopupWindow();
		if (!popup.isShowing()) {
			return;
		} else {
			this.dismissPopup();
			this.showPopup();
		}
	}

	public final boolean dismissPopup() {
		// Does nothing when the popup is hidden and always returns true; the layout listener is
		// removed only while the tree observer is still alive.
		if (getListPopupWindow().isShowing()) {
			getListPopupWindow().dismiss();
			ViewTreeObserver localViewTreeObserver = getViewTreeObserver();
			if (localViewTreeObserver.isAlive())
				localViewTreeObserver
						.removeOnGlobalLayoutListener(this.globalLayoutListener);
		}
		return true;
	}

	public final boolean isShowingPopup() {
		return getListPopupWindow().isShowing();
	}

	@Override
	protected final void onAttachedToWindow() {
		super.onAttachedToWindow();

		DataModel dataModel = this.adapter.getDataModel();
		// A model set before attachment starts reporting to the adapter only from this point.
		if (dataModel != null) {
			dataModel.registerObserver(this.dataSetObserver);
		}
		this.attached = true;
	}

	@Override
	protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		DataModel dataModel = this.adapter.getDataModel();

		if (dataModel != null) {
			// Mirrors onAttachedToWindow so the model keeps no observer for a detached view, then
			// tears down the layout listener and the popup.
			dataModel.unregisterObserver(this.dataSetObserver);
		}
		ViewTreeObserver viewTreeObserver = getViewTreeObserver();
		if (viewTreeObserver.isAlive())
			viewTreeObserver
					.removeOnGlobalLayoutListener(this.globalLayoutListener);
		if (getListPopupWindow().isShowing()) {
			dismissPopup();
		}

		this.attached = false;
	}

	@Override
	protected final void onLayout(boolean changed, int l, int t, int right,
			int bottom) {
		// The container fills this view's whole bounds.
		this.container.layout(0, 0, right - l, bottom - t);
		if (isShowingPopup()) {
			return;
		} else {
			this.dismissPopup();
		}
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		LinearLayout container = this.container;
		// When the default button is not visible, the height is forced to exactly the parent's
		// offered size (1073741824 is MeasureSpec.EXACTLY); otherwise the parent's spec is passed
		// through unchanged.
		measureChild(container, widthMeasureSpec,
				this.defaultActivityButton.getVisibility() != 0 ?
						MeasureSpec
								.makeMeasureSpec(
										MeasureSpec.getSize(heightMeasureSpec),
										1073741824) : heightMeasureSpec);
		setMeasuredDimension(container.getMeasuredWidth(),
				container.getMeasuredHeight());
	}

	public final void setDefaultActionButtonContentDescription(
			int description) {
		this.defaultContentDescriptionResId = description;
	}

	public final boolean showPopup() {
		// Returns true only when it actually opens the popup, and false when the popup is already
		// showing or the view is not attached; opening resets defaultOverride before applying
		// maxActivityCount.
		if (!isShowingPopup()) {
			if (this.attached) {
				this.defaultOverride = false;
				showPopupWithLimit(this.maxActivityCount);
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	public final void setExpandActivityOverflowButtonContentDescription(
			int id) {
		String text = this.mContext.getString(id);
		this.expandIcon.setContentDescription(text);
	}

	public final void setExpandActivityOverflowButtonDrawable(Drawable drawable) {
		this.expandIcon.setImageDrawable(drawable);
	}

	final DataSetObserver dataSetObserver = new ShareDataSetObserver(
			this);

	private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new PopupLayoutListener(
			this);
	Context mContext;
	final FrameLayout defaultActivityButton;
	final FrameLayout expandButton;
	final Drawable defaultBackground;
	final LinearLayout container;
	final ImageView defaultActivityIcon;
	private final ImageView expandIcon;
	final ActivityListAdapter adapter;
	private final ClickHandler clickHandler;
	ShareActionProvider provider;
	private ListPopupWindow popupWindow;
	/**
	 * String resource formatted with the default activity's label; 0 leaves the description
	 * untouched.
	 */
	int defaultContentDescriptionResId;

	int maxActivityCount = 4; // DEFAULT_ACTIVITY_COUNT

	private final int maxWidth;

	private boolean attached;
	/**
	 * Selects which setShowDefaultActivity arguments showPopupWithLimit uses; showPopup resets it
	 * to false.
	 */
	boolean defaultOverride;
}
