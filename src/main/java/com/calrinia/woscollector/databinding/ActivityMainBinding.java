/*
 * Wraps the views of the activity_main layout in typed final fields so callers reach them without
 * repeated lookups. Either inflate method inflates the layout and hands the root to bind. Bind
 * finds every required child by id, wraps each of the six status rows in its own StatusRowBinding,
 * and only then calls the private constructor. An instance therefore exists only when all fifteen
 * child views were found; a missing one ends in a NullPointerException naming its id, never in a
 * partly filled object.
 */
package com.calrinia.woscollector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.calrinia.woscollector.R;

/** Generated binding class for {@code activity_main.xml}. */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and typed as FrameLayout because bind casts the view it is given to that type;
   * getRoot is the only way to reach it.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each status row is held as a nested StatusRowBinding, so its label and value text views are
   * reached through this field rather than through separate fields here.
   */
  @NonNull
  public final StatusRowBinding allianceStatusRow;

  @NonNull
  public final StatusRowBinding captureStatusRow;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final MaterialButton installPcapdroidButton;

  @NonNull
  public final MaterialButton launchWosButton;

  @NonNull
  public final StatusRowBinding outputStatusRow;

  @NonNull
  public final StatusRowBinding pcapdroidStatusRow;

  @NonNull
  public final CircularProgressIndicator progress;

  @NonNull
  public final MaterialButton retryUploadButton;

  @NonNull
  public final StatusRowBinding serverStatusRow;

  @NonNull
  public final MaterialButton startCaptureButton;

  @NonNull
  public final MaterialButton stopCaptureButton;

  @NonNull
  public final MaterialButton uploadExistingButton;

  @NonNull
  public final StatusRowBinding uploadStatusRow;

  @NonNull
  public final TextView versionText;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null; all fields are final and assigned once here.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull StatusRowBinding allianceStatusRow, @NonNull StatusRowBinding captureStatusRow,
      @NonNull TextView errorText, @NonNull MaterialButton installPcapdroidButton,
      @NonNull MaterialButton launchWosButton, @NonNull StatusRowBinding outputStatusRow,
      @NonNull StatusRowBinding pcapdroidStatusRow, @NonNull CircularProgressIndicator progress,
      @NonNull MaterialButton retryUploadButton, @NonNull StatusRowBinding serverStatusRow,
      @NonNull MaterialButton startCaptureButton, @NonNull MaterialButton stopCaptureButton,
      @NonNull MaterialButton uploadExistingButton, @NonNull StatusRowBinding uploadStatusRow,
      @NonNull TextView versionText) {
    this.rootView = rootView;
    this.allianceStatusRow = allianceStatusRow;
    this.captureStatusRow = captureStatusRow;
    this.errorText = errorText;
    this.installPcapdroidButton = installPcapdroidButton;
    this.launchWosButton = launchWosButton;
    this.outputStatusRow = outputStatusRow;
    this.pcapdroidStatusRow = pcapdroidStatusRow;
    this.progress = progress;
    this.retryUploadButton = retryUploadButton;
    this.serverStatusRow = serverStatusRow;
    this.startCaptureButton = startCaptureButton;
    this.stopCaptureButton = stopCaptureButton;
    this.uploadExistingButton = uploadExistingButton;
    this.uploadStatusRow = uploadStatusRow;
    this.versionText = versionText;
  }

  /**
   * Returns the same view that was passed to bind, which after inflate is the top view of the
   * inflated activity_main layout.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and is left
   * detached.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent goes to the inflater only so the root gets layout parameters suited to it, with
   * attach always false; the root is added by hand when attachToParent is true, and that case
   * needs a non-null parent.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the children in a fixed order and stops at the first one missing, so the exception
   * names only that id even if later ones are missing too. The labeled block lets the success path
   * return from inside it while every failure falls through to one shared throw.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id still in "id".
    int id;
    missingId: {
      id = R.id.allianceStatusRow;
      View allianceStatusRow = ViewBindings.findChildViewById(rootView, id);
      if (allianceStatusRow == null) {
        break missingId;
      }
      // Binding the row right after finding it means a row missing its label or value throws from
      // StatusRowBinding.bind, naming that inner id, before any later view here is checked.
      StatusRowBinding binding_allianceStatusRow = StatusRowBinding.bind(allianceStatusRow);

      id = R.id.captureStatusRow;
      View captureStatusRow = ViewBindings.findChildViewById(rootView, id);
      if (captureStatusRow == null) {
        break missingId;
      }
      StatusRowBinding binding_captureStatusRow = StatusRowBinding.bind(captureStatusRow);

      id = R.id.errorText;
      // findChildViewById returns its result cast to the type of the variable, so a view with this
      // id but another widget type fails with a ClassCastException rather than the missing-view
      // message.
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.installPcapdroidButton;
      MaterialButton installPcapdroidButton = ViewBindings.findChildViewById(rootView, id);
      if (installPcapdroidButton == null) {
        break missingId;
      }

      id = R.id.launchWosButton;
      MaterialButton launchWosButton = ViewBindings.findChildViewById(rootView, id);
      if (launchWosButton == null) {
        break missingId;
      }

      id = R.id.outputStatusRow;
      View outputStatusRow = ViewBindings.findChildViewById(rootView, id);
      if (outputStatusRow == null) {
        break missingId;
      }
      StatusRowBinding binding_outputStatusRow = StatusRowBinding.bind(outputStatusRow);

      id = R.id.pcapdroidStatusRow;
      View pcapdroidStatusRow = ViewBindings.findChildViewById(rootView, id);
      if (pcapdroidStatusRow == null) {
        break missingId;
      }
      StatusRowBinding binding_pcapdroidStatusRow = StatusRowBinding.bind(pcapdroidStatusRow);

      id = R.id.progress;
      CircularProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.retryUploadButton;
      MaterialButton retryUploadButton = ViewBindings.findChildViewById(rootView, id);
      if (retryUploadButton == null) {
        break missingId;
      }

      id = R.id.serverStatusRow;
      View serverStatusRow = ViewBindings.findChildViewById(rootView, id);
      if (serverStatusRow == null) {
        break missingId;
      }
      StatusRowBinding binding_serverStatusRow = StatusRowBinding.bind(serverStatusRow);

      id = R.id.startCaptureButton;
      MaterialButton startCaptureButton = ViewBindings.findChildViewById(rootView, id);
      if (startCaptureButton == null) {
        break missingId;
      }

      id = R.id.stopCaptureButton;
      MaterialButton stopCaptureButton = ViewBindings.findChildViewById(rootView, id);
      if (stopCaptureButton == null) {
        break missingId;
      }

      id = R.id.uploadExistingButton;
      MaterialButton uploadExistingButton = ViewBindings.findChildViewById(rootView, id);
      if (uploadExistingButton == null) {
        break missingId;
      }

      id = R.id.uploadStatusRow;
      View uploadStatusRow = ViewBindings.findChildViewById(rootView, id);
      if (uploadStatusRow == null) {
        break missingId;
      }
      StatusRowBinding binding_uploadStatusRow = StatusRowBinding.bind(uploadStatusRow);

      id = R.id.versionText;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      // The cast requires the root of activity_main to be a FrameLayout; any other root type
      // throws ClassCastException here even though every child was found.
      return new ActivityMainBinding((FrameLayout) rootView, binding_allianceStatusRow,
          binding_captureStatusRow, errorText, installPcapdroidButton, launchWosButton,
          binding_outputStatusRow, binding_pcapdroidStatusRow, progress, retryUploadButton,
          binding_serverStatusRow, startCaptureButton, stopCaptureButton, uploadExistingButton,
          binding_uploadStatusRow, versionText);
    }
    // Gives the full resource name for the message, e.g.
    // "com.calrinia.woscollector:id/errorText".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps the @NonNull promise on bind's return value.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
