package com.calneNor;

import android.widget.Toast;

final class Audioplayer_1589053589_ab3e46b0eb$19 implements Runnable {
    final Audio556024 player;

    Audioplayer_1589053589_ab3e46b0eb$19(Audio556024 audioplayer_1589053589_ab3e46b0eb) {
        this.player = audioplayer_1589053589_ab3e46b0eb;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message appears.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
