/*
 * Holds typed references to the controls of the activity_test layout: spinners, buttons, a
 * checkbox, text views and a RelativeLayout container, all required. inflate builds the layout and
 * hands its root to bind. bind checks each view by id in a fixed order, casts the root to
 * LinearLayout and stores everything in final fields. The first id not found aborts with a
 * NullPointerException carrying its resource name.
 */
package com.pelrorio.adman.test.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pelrorio.adman.test.R;

public final class ActivityTestBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot as a LinearLayout, the type that bind casts the root
   * to.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Spinner audioTypeMF;

  @NonNull
  public final Spinner bitratesMF;

  @NonNull
  public final Button canShow;

  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final Button metaInfo;

  @NonNull
  public final Button pause;

  @NonNull
  public final Button play;

  @NonNull
  public final Button playOther;

  @NonNull
  public final Button prepare;

  @NonNull
  public final Button reset;

  @NonNull
  public final TextView state;

  @NonNull
  public final CheckBox strictMediaFormat;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final TextView volume;

  @NonNull
  public final Button volumeDown;

  @NonNull
  public final Button volumeUp;

  /**
   * The constructor is private, so instances come only from bind, which ensures every argument was
   * found.
   */
  private ActivityTestBinding(@NonNull LinearLayout rootView, @NonNull Spinner audioTypeMF,
      @NonNull Spinner bitratesMF, @NonNull Button canShow, @NonNull RelativeLayout container,
      @NonNull Button metaInfo, @NonNull Button pause, @NonNull Button play,
      @NonNull Button playOther, @NonNull Button prepare, @NonNull Button reset,
      @NonNull TextView state, @NonNull CheckBox strictMediaFormat, @NonNull TextView textView,
      @NonNull TextView textView2, @NonNull TextView volume, @NonNull Button volumeDown,
      @NonNull Button volumeUp) {
    this.rootView = rootView;
    this.audioTypeMF = audioTypeMF;
    this.bitratesMF = bitratesMF;
    this.canShow = canShow;
    this.container = container;
    this.metaInfo = metaInfo;
    this.pause = pause;
    this.play = play;
    this.playOther = playOther;
    this.prepare = prepare;
    this.reset = reset;
    this.state = state;
    this.strictMediaFormat = strictMediaFormat;
    this.textView = textView;
    this.textView2 = textView2;
    this.volume = volume;
    this.volumeDown = volumeDown;
    this.volumeUp = volumeUp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTestBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the view is neither attached nor given a parent's
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false keeps the return value as the layout root. With true,
    // LayoutInflater would return the parent instead, and bind would search and cast the wrong
    // view.
    View root = inflater.inflate(R.layout.activity_test, parent, false);
    if (attachToParent) {
      // Adding the view afterwards gives the same end result as attaching during inflation; a null
      // parent with attachToParent true fails on this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTestBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first missing one is reported by its id.
    int id;
    // Lookups run in alphabetical id order. When several views are missing, only the first in that
    // order is reported, such as audioTypeMF ahead of volumeUp.
    missingId: {
      id = R.id.audioTypeMF;
      Spinner audioTypeMF = rootView.findViewById(id);
      if (audioTypeMF == null) {
        break missingId;
      }

      id = R.id.bitratesMF;
      Spinner bitratesMF = rootView.findViewById(id);
      if (bitratesMF == null) {
        break missingId;
      }

      // findViewById searches rootView and all its descendants, so these views may sit at any
      // depth, including inside container.
      id = R.id.canShow;
      Button canShow = rootView.findViewById(id);
      if (canShow == null) {
        break missingId;
      }

      id = R.id.container;
      RelativeLayout container = rootView.findViewById(id);
      if (container == null) {
        break missingId;
      }

      id = R.id.metaInfo;
      Button metaInfo = rootView.findViewById(id);
      if (metaInfo == null) {
        break missingId;
      }

      id = R.id.pause;
      Button pause = rootView.findViewById(id);
      if (pause == null) {
        break missingId;
      }

      id = R.id.play;
      Button play = rootView.findViewById(id);
      if (play == null) {
        break missingId;
      }

      id = R.id.playOther;
      Button playOther = rootView.findViewById(id);
      if (playOther == null) {
        break missingId;
      }

      id = R.id.prepare;
      Button prepare = rootView.findViewById(id);
      if (prepare == null) {
        break missingId;
      }

      id = R.id.reset;
      Button reset = rootView.findViewById(id);
      if (reset == null) {
        break missingId;
      }

      id = R.id.state;
      TextView state = rootView.findViewById(id);
      if (state == null) {
        break missingId;
      }

      id = R.id.strictMediaFormat;
      CheckBox strictMediaFormat = rootView.findViewById(id);
      if (strictMediaFormat == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = rootView.findViewById(id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = rootView.findViewById(id);
      if (textView2 == null) {
        break missingId;
      }

      id = R.id.volume;
      TextView volume = rootView.findViewById(id);
      if (volume == null) {
        break missingId;
      }

      id = R.id.volumeDown;
      Button volumeDown = rootView.findViewById(id);
      if (volumeDown == null) {
        break missingId;
      }

      id = R.id.volumeUp;
      Button volumeUp = rootView.findViewById(id);
      if (volumeUp == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups succeed; the cast throws ClassCastException if the
      // root is not a LinearLayout.
      return new ActivityTestBinding((LinearLayout) rootView, audioTypeMF, bitratesMF, canShow,
          container, metaInfo, pause, play, playOther, prepare, reset, state, strictMediaFormat,
          textView, textView2, volume, volumeDown, volumeUp);
    }
    // id still holds the failing lookup's value, for example R.id.reset when reset is absent, so
    // getResourceName turns it into a name ending in id/reset.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
