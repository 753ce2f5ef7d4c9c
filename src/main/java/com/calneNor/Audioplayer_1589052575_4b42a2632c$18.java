package com.calneNor;

/**
 * Fills the same fields as a null track-info callback: title and description from the item, the
 * rest empty. Here releaseTrackInfoLoader runs before the fields are set.
 */
final class Audioplayer_1589052575_4b42a2632c$18 implements Runnable {
    final AudioItem item;
    final Audio556024 player;

    Audioplayer_1589052575_4b42a2632c$18(Audio556024 audioplayer_1589052575_4b42a2632c, AudioItem audioItem) {
        this.player = audioplayer_1589052575_4b42a2632c;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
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
        this.player.showDialog(2);
    }
}
