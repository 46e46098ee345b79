/*
 * Collects typed references to the recorder screen's fifteen child views and its root; bind fills
 * them once and they are never reassigned. The usual path is inflate: it inflates
 * activity_recorder without attaching it, adds it to the parent on request, and calls bind. bind
 * can also be called on a view tree inflated elsewhere. Lookups run in a fixed order and stop at
 * the first absent id, which the NullPointerException reports by name.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.recorder_page.RecordWaveformView;

/**
 * Binds activity_recorder, the recorder screen: toolbar, waveform, timer and message, the tag and
 * transcript tabs over their pager, and the button row. The root must be a LinearLayout, and every
 * view below must be present.
 */
public final class ActivityRecorderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imgChooseBtnList;

  @NonNull
  public final ViewPager2 pager;

  @NonNull
  public final ImageView recorderCancelBtn;

  @NonNull
  public final LinearLayout recorderCancelGroup;

  @NonNull
  public final ImageView recorderDoneBtn;

  @NonNull
  public final LinearLayout recorderDoneGroup;

  @NonNull
  public final ImageView recorderMainBtn;

  @NonNull
  public final TextView recorderMainText;

  @NonNull
  public final ImageView recorderTagBtn;

  @NonNull
  public final LinearLayout recorderTagGroup;

  @NonNull
  public final TextView stateMessage;

  @NonNull
  public final TextView timerView;

  @NonNull
  public final TabLayout tlTranscription;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final RecordWaveformView waveMainView;

  private ActivityRecorderBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView imgChooseBtnList,
      @NonNull ViewPager2 pager,
      @NonNull ImageView recorderCancelBtn,
      @NonNull LinearLayout recorderCancelGroup,
      @NonNull ImageView recorderDoneBtn,
      @NonNull LinearLayout recorderDoneGroup,
      @NonNull ImageView recorderMainBtn,
      @NonNull TextView recorderMainText,
      @NonNull ImageView recorderTagBtn,
      @NonNull LinearLayout recorderTagGroup,
      @NonNull TextView stateMessage,
      @NonNull TextView timerView,
      @NonNull TabLayout tlTranscription,
      @NonNull Toolbar toolbar,
      @NonNull RecordWaveformView waveMainView) {
    this.rootView = rootView;
    this.imgChooseBtnList = imgChooseBtnList;
    this.pager = pager;
    this.recorderCancelBtn = recorderCancelBtn;
    this.recorderCancelGroup = recorderCancelGroup;
    this.recorderDoneBtn = recorderDoneBtn;
    this.recorderDoneGroup = recorderDoneGroup;
    this.recorderMainBtn = recorderMainBtn;
    this.recorderMainText = recorderMainText;
    this.recorderTagBtn = recorderTagBtn;
    this.recorderTagGroup = recorderTagGroup;
    this.stateMessage = stateMessage;
    this.timerView = timerView;
    this.tlTranscription = tlTranscription;
    this.toolbar = toolbar;
    this.waveMainView = waveMainView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Typed as LinearLayout, narrower than the View the interface returns, so callers can use
    // layout methods without a cast.
    return rootView;
  }

  @NonNull
  public static ActivityRecorderBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is left unattached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRecorderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params here. Attaching is left to the addView
    // call below, so it happens once and only on request.
    View root = inflater.inflate(R.layout.activity_recorder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRecorderBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be named in the exception.
    int id;
    // Every null check breaks to the throw after this block, so the constructor runs only when all
    // fifteen lookups succeed. Example: if the layout had no state_message, the first ten views
    // would be found, id would hold R.id.state_message, and the message would end with
    // id/state_message.
    missingId: {
      id = R.id.img_choose_btn_list;
      ImageView imgChooseBtnList = ViewBindings.findChildViewById(rootView, id);
      if (imgChooseBtnList == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.recorder_cancel_btn;
      ImageView recorderCancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (recorderCancelBtn == null) {
        break missingId;
      }

      id = R.id.recorder_cancel_group;
      LinearLayout recorderCancelGroup = ViewBindings.findChildViewById(rootView, id);
      if (recorderCancelGroup == null) {
        break missingId;
      }

      id = R.id.recorder_done_btn;
      ImageView recorderDoneBtn = ViewBindings.findChildViewById(rootView, id);
      if (recorderDoneBtn == null) {
        break missingId;
      }

      id = R.id.recorder_done_group;
      LinearLayout recorderDoneGroup = ViewBindings.findChildViewById(rootView, id);
      if (recorderDoneGroup == null) {
        break missingId;
      }

      id = R.id.recorder_main_btn;
      ImageView recorderMainBtn = ViewBindings.findChildViewById(rootView, id);
      if (recorderMainBtn == null) {
        break missingId;
      }

      id = R.id.recorder_main_text;
      TextView recorderMainText = ViewBindings.findChildViewById(rootView, id);
      if (recorderMainText == null) {
        break missingId;
      }

      id = R.id.recorder_tag_btn;
      ImageView recorderTagBtn = ViewBindings.findChildViewById(rootView, id);
      if (recorderTagBtn == null) {
        break missingId;
      }

      id = R.id.recorder_tag_group;
      LinearLayout recorderTagGroup = ViewBindings.findChildViewById(rootView, id);
      if (recorderTagGroup == null) {
        break missingId;
      }

      id = R.id.state_message;
      TextView stateMessage = ViewBindings.findChildViewById(rootView, id);
      if (stateMessage == null) {
        break missingId;
      }

      id = R.id.timerView;
      TextView timerView = ViewBindings.findChildViewById(rootView, id);
      if (timerView == null) {
        break missingId;
      }

      id = R.id.tl_transcription;
      TabLayout tlTranscription = ViewBindings.findChildViewById(rootView, id);
      if (tlTranscription == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.wave_main_view;
      // findChildViewById is generic, so the cast happens on assignment. A view with this id that
      // is not a RecordWaveformView throws ClassCastException instead of reaching the null check.
      RecordWaveformView waveMainView = ViewBindings.findChildViewById(rootView, id);
      if (waveMainView == null) {
        break missingId;
      }

      // The root is cast last, so a root other than a LinearLayout fails here only after all
      // children were found.
      return new ActivityRecorderBinding((LinearLayout) rootView, imgChooseBtnList, pager, recorderCancelBtn, recorderCancelGroup, recorderDoneBtn, recorderDoneGroup, recorderMainBtn, recorderMainText, recorderTagBtn, recorderTagGroup, stateMessage, timerView, tlTranscription, toolbar, waveMainView);
    }
    // id still holds the lookup that failed; getResourceName turns it into the package:id/entry
    // form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
