/*
 * Relays playlist callbacks for a single audio item to the player. A successful load is handed to
 * showTrackInfo together with that item, and an error may leave its HTML in the player's
 * lastBadHtml field.
 */
package com.calneNor;

final class Audioplayer_1589052575_4b42a2632c$16 implements PlaylistEventListener {
    final AudioItem item;
    final Audio556024 player;

    Audioplayer_1589052575_4b42a2632c$16(Audio556024 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onPlaylistLoaded(LoadedPlaylist loadedPlaylist) {
        this.player.showTrackInfo(this.item, loadedPlaylist);
    }

    @Override
    public final void onPlaylistError(String html, int exceptionId) {
        // Only ids -3 and -1 record the message; any other id leaves lastBadHtml unchanged.
        if (exceptionId == -3 || exceptionId == -1) {
            this.player.lastBadHtml = html;
        }
    }
}
