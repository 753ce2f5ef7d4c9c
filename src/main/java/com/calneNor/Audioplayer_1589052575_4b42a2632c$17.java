/*
 * Takes the result of a track-info lookup for one AudioItem and writes it into the player's
 * track-info fields. Title and description always come from the item, and artist, album and year
 * come from the result.
 */
package com.calneNor;

/**
 * Fills the info fields for the item this callback was created for, removing the progress dialog
 * before showing the info dialog.
 */
final class Audioplayer_1589052575_4b42a2632c$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audio556024 player;

    Audioplayer_1589052575_4b42a2632c$17(Audio556024 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(Audio556024.DIALOG_GETTING_TRACK_INFO);
        this.player.cancelTrackInfoFallback();
        this.player.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (trackInfo != null) {
            this.player.trackInfoArtist = trackInfo.artist;
            this.player.trackInfoAlbum = trackInfo.album;
            this.player.trackInfoYear = trackInfo.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        // The text is rebuilt only after every field is assigned, so it shows this item's values.
        this.player.updateTrackInfoText();
        this.player.showingTrackInfo = true;
        this.player.releaseTrackInfoLoader();
        this.player.showDialog(Audio556024.DIALOG_TRACK_INFO);
    }
}
