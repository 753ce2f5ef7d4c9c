package com.calneNor;

final class Audio556028$18
  implements Runnable
{
  final Audio556024 audio;
  final AudioItem item;

  Audio556028$18(Audio556024 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same fields as the track-info callback, but artist, album, year and station info are always
    // blank here. Title and description come from the item.
    this.audio.removeDialog(Audio556024.DIALOG_GETTING_TRACK_INFO);
    this.audio.cancelTrackInfoFallback();
    this.audio.releaseTrackInfoLoader();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoText();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio556024.DIALOG_TRACK_INFO);
  }
}
