/*
 * Holds typed, non-null references to the views of the activity_main layout. Either inflate
 * overload inflates that layout and passes its root to bind. bind finds each required view by id,
 * casts the root to a NestedScrollView and builds the holder; a missing view ends the lookup with
 * a NullPointerException naming it. getRoot returns that root for use as the content view.
 */
package com.pelrorio.adman.test.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

import com.pelrorio.adman.test.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot; every child view below lives somewhere
   * beneath it.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final EditText ageA;

  @NonNull
  public final EditText ageB;

  @NonNull
  public final Button audioRecordButton;

  @NonNull
  public final EditText campaign;

  @NonNull
  public final Spinner gender;

  @NonNull
  public final EditText preview;

  @NonNull
  public final Spinner region;

  @NonNull
  public final EditText site;

  @NonNull
  public final Spinner slot;

  @NonNull
  public final Spinner type;

  private ActivityMainBinding(@NonNull NestedScrollView rootView, @NonNull EditText ageA,
      @NonNull EditText ageB, @NonNull Button audioRecordButton, @NonNull EditText campaign,
      @NonNull Spinner gender, @NonNull EditText preview, @NonNull Spinner region,
      @NonNull EditText site, @NonNull Spinner slot, @NonNull Spinner type) {
    this.rootView = rootView;
    this.ageA = ageA;
    this.ageB = ageB;
    this.audioRecordButton = audioRecordButton;
    this.campaign = campaign;
    this.gender = gender;
    this.preview = preview;
    this.region = region;
    this.site = site;
    this.slot = slot;
    this.type = type;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is not attached and gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attach false, so the returned view is the layout's own
    // root rather than the parent, which bind needs. Passing the parent still lets it supply
    // layout params.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first missing one is reported by its id.
    int id;
    missingId: {
      id = R.id.age_a;
      EditText ageA = rootView.findViewById(id);
      if (ageA == null) {
        break missingId;
      }

      id = R.id.age_b;
      EditText ageB = rootView.findViewById(id);
      if (ageB == null) {
        // Example: if age_a is found but age_b is not, id still holds R.id.age_b at this break.
        // The message then carries the resource name ending in id/age_b, and the later views are
        // never looked up.
        break missingId;
      }

      id = R.id.audioRecordButton;
      Button audioRecordButton = rootView.findViewById(id);
      if (audioRecordButton == null) {
        break missingId;
      }

      id = R.id.campaign;
      EditText campaign = rootView.findViewById(id);
      if (campaign == null) {
        break missingId;
      }

      id = R.id.gender;
      Spinner gender = rootView.findViewById(id);
      if (gender == null) {
        break missingId;
      }

      id = R.id.preview;
      EditText preview = rootView.findViewById(id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.region;
      Spinner region = rootView.findViewById(id);
      if (region == null) {
        break missingId;
      }

      id = R.id.site;
      EditText site = rootView.findViewById(id);
      if (site == null) {
        break missingId;
      }

      id = R.id.slot;
      Spinner slot = rootView.findViewById(id);
      if (slot == null) {
        break missingId;
      }

      id = R.id.type;
      Spinner type = rootView.findViewById(id);
      if (type == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the bound root is not a NestedScrollView.
      return new ActivityMainBinding((NestedScrollView) rootView, ageA, ageB, audioRecordButton,
          campaign, gender, preview, region, site, slot, type);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
