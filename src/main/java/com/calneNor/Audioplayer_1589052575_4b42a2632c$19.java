/*
 * Handles a failed track-info lookup by removing the progress dialog and showing a long toast with
 * the unable-to-get-track-info message on the player.
 */
package com.calneNor;

import android.widget.Toast;

final class Audioplayer_1589052575_4b42a2632c$19 implements Runnable {
    final Audio556024 player;

    Audioplayer_1589052575_4b42a2632c$19(Audio556024 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(Audio556024.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
