/*
 * Resolves the required partial_all_access_view from the source view into BrowseMediaActivity's
 * partialAllAccessView field when it is built. unbind clears both that field and the stored
 * target, so a second unbind throws IllegalStateException.
 */
package com.calvoto.videotomp3.mediabrowse;

import android.view.View;

import butterknife.Unbinder;

import com.calvoto.videotomp3audioconverter.R;

import butterknife.internal.Utils;

public class BrowseMediaActivity_ViewBinding implements Unbinder
{

  private BrowseMediaActivity target;

  public BrowseMediaActivity_ViewBinding(BrowseMediaActivity target, View source)
  {
    this.target = target;

    target.partialAllAccessView = Utils.findRequiredView(source, R.id.partial_all_access_view, "field 'partialAllAccessView'");
  }

  @Override
  public void unbind()
  {
    BrowseMediaActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.partialAllAccessView = null;
  }


}
