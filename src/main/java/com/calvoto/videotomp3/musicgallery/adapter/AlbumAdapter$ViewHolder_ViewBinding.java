/*
 * Puts the album row's views into an AlbumAdapter.ViewHolder by looking each one up by id in the
 * inflated row, and clears those fields again on unbind. The constructor fills the holder. unbind
 * may run only once: it sets target to null, so a second call throws IllegalStateException.
 */
package com.calvoto.videotomp3.musicgallery.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvoto.videotomp3audioconverter.R;

public class AlbumAdapter$ViewHolder_ViewBinding implements Unbinder {
  private AlbumAdapter.ViewHolder target;

  public AlbumAdapter$ViewHolder_ViewBinding(AlbumAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup throws if its id is missing from source, and the message names the field. The
    // ImageView and TextView lookups also check the view's type.
    target.mArt = Utils.findRequiredViewAsType(source, R.id.album_art, "field 'mArt'", ImageView.class);
    target.mPlaceHolder = Utils.findRequiredView(source, R.id.placeholder, "field 'mPlaceHolder'");
    target.mAlbumName = Utils.findRequiredViewAsType(source, R.id.album_name, "field 'mAlbumName'", TextView.class);
    target.mArtistName = Utils.findRequiredViewAsType(source, R.id.artist_name, "field 'mArtistName'", TextView.class);
  }

  @Override
  public void unbind() {
    AlbumAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mArt = null;
    target.mPlaceHolder = null;
    target.mAlbumName = null;
    target.mArtistName = null;
  }
}
