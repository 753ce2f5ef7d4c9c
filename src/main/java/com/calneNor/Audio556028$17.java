package com.calneNor;

final class Audio556028$17
  implements TrackInfoCallback
{
  final Audio556024 audio;
  final AudioItem item;

  Audio556028$17(Audio556024 paramAudio556028, AudioItem paramAudioItem)
  {
    this.audio = paramAudio556028;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.cancelTrackInfoFallback();
    this.audio.trackInfoTitle = this.item.title;
    // A null result still opens dialog 2, with artist, album and year blank. Title and
    // description always come from the item, and comment is always cleared.
    if (paramTrackInfo != null)
    {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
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
    this.audio.showDialog(2);
  }
}
