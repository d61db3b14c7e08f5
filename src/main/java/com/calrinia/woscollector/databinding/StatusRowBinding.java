/*
 * Gives typed access to the label and value text views of one status_row layout. It is used on its
 * own through inflate and also by ActivityMainBinding on a row already found inside a larger
 * layout. In both cases bind checks both text views before the private constructor runs.
 */
package com.calrinia.woscollector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.calrinia.woscollector.R;

/** Generated binding class for {@code status_row.xml}. */
public final class StatusRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView statusLabel;

  @NonNull
  public final TextView statusValue;

  private StatusRowBinding(@NonNull LinearLayout rootView, @NonNull TextView statusLabel,
      @NonNull TextView statusValue) {
    this.rootView = rootView;
    this.statusLabel = statusLabel;
    this.statusValue = statusValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StatusRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StatusRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // As in ActivityMainBinding, the inflater never attaches the row itself, and a true
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.status_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StatusRowBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id still in "id".
    int id;
    // statusLabel is checked before statusValue, so if both are missing only statusLabel is named.
    missingId: {
      id = R.id.statusLabel;
      TextView statusLabel = ViewBindings.findChildViewById(rootView, id);
      if (statusLabel == null) {
        break missingId;
      }

      id = R.id.statusValue;
      TextView statusValue = ViewBindings.findChildViewById(rootView, id);
      if (statusValue == null) {
        break missingId;
      }

      // The root of the row must be a LinearLayout, or this cast throws ClassCastException.
      return new StatusRowBinding((LinearLayout) rootView, statusLabel, statusValue);
    }
    // Gives the full resource name, e.g. "com.calrinia.woscollector:id/statusValue".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
