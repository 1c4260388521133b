/*
 * Fills EditTagDialog's view fields from an inflated layout and clears them again on unbind. The
 * constructor looks up each view by id, requires it to exist with the given type, and collects the
 * seven label views into one list with nulls filtered out. The quoted strings name the field in
 * error messages. unbind works once: it clears its own target first, so a second call throws.
 */
package com.calvoto.videotomp3.dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import butterknife.Unbinder;

import com.calvoto.videotomp3audioconverter.R;

import butterknife.internal.Utils;

public class EditTagDialog_ViewBinding implements Unbinder {
    /**
     * The dialog whose fields are filled; it becomes null once unbind has run.
     */
    private EditTagDialog target;

    public EditTagDialog_ViewBinding(EditTagDialog target, View source) {
        this.target = target;

        target.editTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'editTitle'", EditText.class);
        target.editArtist = Utils.findRequiredViewAsType(source, R.id.artist, "field 'editArtist'", EditText.class);
        target.editAlbum = Utils.findRequiredViewAsType(source, R.id.album, "field 'editAlbum'", EditText.class);
        target.editTrackNo = Utils.findRequiredViewAsType(source, R.id.track_number, "field 'editTrackNo'", EditText.class);
        target.editAlbumNo = Utils.findRequiredViewAsType(source, R.id.album_number, "field 'editAlbumNo'", EditText.class);
        target.editYear = Utils.findRequiredViewAsType(source, R.id.year, "field 'editYear'", EditText.class);
        target.spinGenres = Utils.findRequiredViewAsType(source, R.id.genres_spinner, "field 'spinGenres'", AppCompatSpinner.class);
        // All seven labels must be present, because each one is looked up as a required view
        // before the list is built.
        target.txtTitles = Utils.listFilteringNull(Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'txtTitles'", TextView.class), Utils.findRequiredViewAsType(source, R.id.txt_album, "field 'txtTitles'", TextView.class), Utils.findRequiredViewAsType(source, R.id.txt_artist, "field 'txtTitles'", TextView.class), Utils.findRequiredViewAsType(source, R.id.txt_track_number, "field 'txtTitles'", TextView.class), Utils.findRequiredViewAsType(source, R.id.txt_album_number, "field 'txtTitles'", TextView.class), Utils.findRequiredViewAsType(source, R.id.txt_year, "field 'txtTitles'", TextView.class), Utils.findRequiredViewAsType(source, R.id.txt_genre, "field 'txtTitles'", TextView.class));
    }

    @Override
    public void unbind() {
        EditTagDialog target = this.target;
        // Clearing target before the fields marks the binding as used, so a repeated call fails at
        // once instead of touching a released dialog.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.editTitle = null;
        target.editArtist = null;
        target.editAlbum = null;
        target.editTrackNo = null;
        target.editAlbumNo = null;
        target.editYear = null;
        target.spinGenres = null;
        target.txtTitles = null;
    }
}
