/*
 * Handles a failed track-info lookup on the given Audio556024 by removing the getting-track-info
 * dialog and showing a long unable-to-get-track-info toast.
 */
package com.calneNor;

import android.widget.Toast;

final class Audio556028$19
  implements Runnable
{
  final Audio556024 audio;

  Audio556028$19(Audio556024 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // The progress dialog is removed before the toast.
    this.audio.removeDialog(Audio556024.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
