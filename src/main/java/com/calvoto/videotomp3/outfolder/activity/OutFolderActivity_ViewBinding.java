/*
 * Binds the app bar from the inflated layout into OutFolderActivity's appBarLayout field, and
 * clears that field again on unbind.
 */
package com.calvoto.videotomp3.outfolder.activity;

import android.view.View;

import butterknife.Unbinder;

import com.calvoto.videotomp3audioconverter.R;
import com.google.android.material.appbar.AppBarLayout;

import butterknife.internal.Utils;

public class OutFolderActivity_ViewBinding implements Unbinder {
  private OutFolderActivity target;

  public OutFolderActivity_ViewBinding(OutFolderActivity target, View source) {
    this.target = target;

    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.app_bar, "field 'appBarLayout'", AppBarLayout.class);
  }

  @Override
  public void unbind() {
    OutFolderActivity target = this.target;
    // Only one unbind is allowed: target is nulled right after this check, so a second call throws
    // here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.appBarLayout = null;
  }
}
