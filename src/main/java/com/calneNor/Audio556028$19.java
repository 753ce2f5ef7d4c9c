package com.calneNor;

import android.widget.Toast;

final class Audio556028$19
  implements Runnable
{
  final Audio556024 audio;

  Audio556028$19(Audio556024 paramAudio556028)
  {
    this.audio = paramAudio556028;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before the toast. Duration 1 is Toast.LENGTH_LONG.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
