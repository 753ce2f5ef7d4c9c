package com.calneNor;

/**
 * Forwards a loaded playlist together with the item this listener was created for.
 */
final class Audioplayer_1589053589_ab3e46b0eb$16 implements PlaylistFetcher.PlaylistEventListener {
    final AudioItem item;
    final Audioplayer_1589053589_ab3e46b0eb player;

    Audioplayer_1589053589_ab3e46b0eb$16(Audioplayer_1589053589_ab3e46b0eb audioplayer_1589053589_ab3e46b0eb, AudioItem audioItem) {
        this.player = audioplayer_1589053589_ab3e46b0eb;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadedPlaylist loadedPlaylist) {
        Audioplayer_1589053589_ab3e46b0eb.access$2900(this.player, this.item, loadedPlaylist);
    }

    @Override
    public final void onError(String str, int exceptionId) {
        // Only ids -3 and -1 record the message; any other id leaves errorMessage unchanged.
        if (exceptionId == -3 || exceptionId == -1) {
            this.player.errorMessage = str;
        }
    }
}
