package com.calneNor;

final class Audio556028$17
  implements TrackInfoCallback
{
  final Audio556024 audio;
  final AudioItem item;

  Audio556028$17(Audio556024 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(Audio556024.DIALOG_GETTING_TRACK_INFO);
    this.audio.cancelTrackInfoFallback();
    this.audio.trackInfoTitle = this.item.title;
    // A null result still opens the info dialog, with artist, album and year blank. Title and
    // description always come from the item, and comment is always cleared.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoText();
    this.audio.showingTrackInfo = true;
    this.audio.releaseTrackInfoLoader();
    this.audio.showDialog(Audio556024.DIALOG_TRACK_INFO);
  }
}
