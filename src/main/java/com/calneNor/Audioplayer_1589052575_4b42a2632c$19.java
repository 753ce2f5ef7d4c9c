package com.calneNor;

import android.widget.Toast;

final class Audioplayer_1589052575_4b42a2632c$19 implements Runnable {
    final Audio556024 player;

    Audioplayer_1589052575_4b42a2632c$19(Audio556024 audioplayer_1589052575_4b42a2632c) {
        this.player = audioplayer_1589052575_4b42a2632c;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message appears.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
