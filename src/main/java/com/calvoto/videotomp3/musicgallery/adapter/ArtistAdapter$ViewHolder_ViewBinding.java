/*
 * Puts the artist row's views into an ArtistAdapter.ViewHolder by looking them up by id in the
 * inflated row, and clears them on unbind. unbind nulls target first, so calling it a second time
 * throws IllegalStateException.
 */
package com.calvoto.videotomp3.musicgallery.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvoto.videotomp3audioconverter.R;

public class ArtistAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ArtistAdapter.ViewHolder target;

  public ArtistAdapter$ViewHolder_ViewBinding(ArtistAdapter.ViewHolder target, View source) {
    this.target = target;

    // A missing id makes the lookup throw, and the message names the field. Typed lookups also
    // check the view class.
    target.mArt = Utils.findRequiredViewAsType(source, R.id.artist_art, "field 'mArt'", ImageView.class);
    target.mPlaceHolder = Utils.findRequiredView(source, R.id.placeholder, "field 'mPlaceHolder'");
    target.mArtistName = Utils.findRequiredViewAsType(source, R.id.artist_name, "field 'mArtistName'", TextView.class);
  }

  @Override
  public void unbind() {
    ArtistAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mArt = null;
    target.mPlaceHolder = null;
    target.mArtistName = null;
  }
}
