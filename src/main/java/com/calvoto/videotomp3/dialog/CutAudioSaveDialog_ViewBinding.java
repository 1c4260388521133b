/*
 * Connects the fields of CutAudioSaveDialog to the views in its inflated layout, and later clears
 * them. The constructor looks up each view by resource id under the given root and assigns it to
 * the matching field as the expected widget type. unbind nulls those same fields so the dialog
 * stops holding the views. unbind may run only once per binding.
 */
package com.calvoto.videotomp3.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvoto.videotomp3audioconverter.R;

public class CutAudioSaveDialog_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; a null value means the bindings were already
   * released.
   */
  private CutAudioSaveDialog target;

  public CutAudioSaveDialog_ViewBinding(CutAudioSaveDialog target, View source) {
    this.target = target;

    // findRequiredViewAsType fails, naming the field in its message, when the id is missing under
    // source or the view has another type. A layout without any one of these ids therefore breaks
    // construction.
    target.mFileName = Utils.findRequiredViewAsType(source, R.id.filename, "field 'mFileName'", EditText.class);
    target.mSpinFormat = Utils.findRequiredViewAsType(source, R.id.format, "field 'mSpinFormat'", AppCompatSpinner.class);
    target.mSpinBitrate = Utils.findRequiredViewAsType(source, R.id.bitrate, "field 'mSpinBitrate'", AppCompatSpinner.class);
    target.mSpinChannel = Utils.findRequiredViewAsType(source, R.id.channel, "field 'mSpinChannel'", AppCompatSpinner.class);
    target.mSpinSampleRate =
        Utils.findRequiredViewAsType(source, R.id.sample_rate, "field 'mSpinSampleRate'", AppCompatSpinner.class);
    target.mSpinFadeIn = Utils.findRequiredViewAsType(source, R.id.fadein_spinner, "field 'mSpinFadeIn'", AppCompatSpinner.class);
    target.mSpinFadeOut =
        Utils.findRequiredViewAsType(source, R.id.fadeout_spinner, "field 'mSpinFadeOut'", AppCompatSpinner.class);
    target.mVolumeSeek = Utils.findRequiredViewAsType(source, R.id.volume_seek, "field 'mVolumeSeek'", AppCompatSeekBar.class);
    target.mVolumeTxt = Utils.findRequiredViewAsType(source, R.id.volume_txt, "field 'mVolumeTxt'", AppCompatTextView.class);
    target.mCancel = Utils.findRequiredViewAsType(source, R.id.btn_cancel, "field 'mCancel'", Button.class);
    target.mBtnSave = Utils.findRequiredViewAsType(source, R.id.btn_save, "field 'mBtnSave'", Button.class);
    target.mEditTag = Utils.findRequiredViewAsType(source, R.id.btn_edit_tag, "field 'mEditTag'", Button.class);
  }

  @Override
  public void unbind() {
    CutAudioSaveDialog target = this.target;
    // A second unbind finds target null and throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFileName = null;
    target.mSpinFormat = null;
    target.mSpinBitrate = null;
    target.mSpinChannel = null;
    target.mSpinSampleRate = null;
    target.mSpinFadeIn = null;
    target.mSpinFadeOut = null;
    target.mVolumeSeek = null;
    target.mVolumeTxt = null;
    target.mCancel = null;
    target.mBtnSave = null;
    target.mEditTag = null;
  }
}
