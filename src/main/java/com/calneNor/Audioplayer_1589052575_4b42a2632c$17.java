package com.calneNor;

/**
 * Fills the info fields for the item this callback was created for, removing dialog 3 before
 * showing dialog 2.
 */
final class Audioplayer_1589052575_4b42a2632c$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audio556024 player;

    Audioplayer_1589052575_4b42a2632c$17(Audio556024 audioplayer_1589052575_4b42a2632c, AudioItem audioItem) {
        this.player = audioplayer_1589052575_4b42a2632c;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        String str = "";
        this.player.removeDialog(3);
        this.player.cancelTrackInfoFallback();
        this.player.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year empty; the comment is always cleared.
        if (trackInfo != null) {
            this.player.trackInfoArtist = trackInfo.artist;
            this.player.trackInfoAlbum = trackInfo.album;
            this.player.trackInfoYear = trackInfo.year;
        } else {
            this.player.trackInfoArtist = str;
            this.player.trackInfoAlbum = str;
            this.player.trackInfoYear = str;
        }
        this.player.trackInfoShoutcast = str;
        this.player.trackInfoDescription = this.item.description;
        this.player.updateTrackInfoText();
        this.player.showingTrackInfo = true;
        this.player.releaseTrackInfoLoader();
        this.player.showDialog(2);
    }
}
