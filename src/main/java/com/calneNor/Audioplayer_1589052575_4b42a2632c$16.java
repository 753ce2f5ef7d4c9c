package com.calneNor;

/**
 * Forwards a loaded playlist together with the item this listener was created for.
 */
final class Audioplayer_1589052575_4b42a2632c$16 implements PlaylistFetcher.PlaylistEventListener {
    final AudioItem item;
    final Audioplayer_1589052575_4b42a2632c player;

    Audioplayer_1589052575_4b42a2632c$16(Audioplayer_1589052575_4b42a2632c audioplayer_1589052575_4b42a2632c, AudioItem audioItem) {
        this.player = audioplayer_1589052575_4b42a2632c;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadedPlaylist loadedPlaylist) {
        Audioplayer_1589052575_4b42a2632c.access$2900(this.player, this.item, loadedPlaylist);
    }

    @Override
    public final void onError(String str, int exceptionId) {
        // Only ids -3 and -1 record the message; any other id leaves errorMessage unchanged.
        if (exceptionId == -3 || exceptionId == -1) {
            this.player.errorMessage = str;
        }
    }
}
