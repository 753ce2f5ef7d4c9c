package com.calneNor;

/**
 * Fills the info fields for the item this callback was created for, removing dialog 3 before
 * showing dialog 2.
 */
final class Audioplayer_1589053589_ab3e46b0eb$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1589053589_ab3e46b0eb player;

    Audioplayer_1589053589_ab3e46b0eb$17(Audioplayer_1589053589_ab3e46b0eb audioplayer_1589053589_ab3e46b0eb, AudioItem audioItem) {
        this.player = audioplayer_1589053589_ab3e46b0eb;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        String str = "";
        this.player.removeDialog(3);
        Audioplayer_1589053589_ab3e46b0eb.access$4500(this.player);
        this.player.infoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year empty; the comment is always cleared.
        if (trackInfo != null) {
            this.player.infoArtist = trackInfo.artist;
            this.player.infoAlbum = trackInfo.album;
            this.player.infoYear = trackInfo.year;
        } else {
            this.player.infoArtist = str;
            this.player.infoAlbum = str;
            this.player.infoYear = str;
        }
        this.player.infoComment = str;
        this.player.infoDescription = this.item.description;
        Audioplayer_1589053589_ab3e46b0eb.access$4300(this.player);
        this.player.infoRequested = true;
        Audioplayer_1589053589_ab3e46b0eb.access$4700(this.player);
        this.player.showDialog(2);
    }
}
