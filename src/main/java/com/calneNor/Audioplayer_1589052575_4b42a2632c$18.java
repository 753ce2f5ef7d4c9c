package com.calneNor;

/**
 * Fills the same fields as a null track-info callback: title and description from the item, the
 * rest empty. Here releaseTrackInfoLoader runs before the fields are set.
 */
final class Audioplayer_1589052575_4b42a2632c$18 implements Runnable {
    final AudioItem item;
    final Audio556024 player;

    Audioplayer_1589052575_4b42a2632c$18(Audio556024 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(Audio556024.DIALOG_GETTING_TRACK_INFO);
        this.player.cancelTrackInfoFallback();
        this.player.releaseTrackInfoLoader();
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.updateTrackInfoText();
        this.player.showingTrackInfo = true;
        this.player.showDialog(Audio556024.DIALOG_TRACK_INFO);
    }
}
