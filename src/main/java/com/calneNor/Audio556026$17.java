package com.calneNor;

final class Audio556026$17
  implements TrackInfoCallback
{
  final Audio556026 audio;
  final AudioItem item;

  Audio556026$17(Audio556026 paramAudio556026, AudioItem paramAudioItem)
  {
    this.audio = paramAudio556026;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    Audio556026.access$4500(this.audio);
    this.audio.infoTitle = this.item.title;
    // A null result still opens dialog 2, with artist, album and genre blank. Title and
    // description always come from the item, and comment is always cleared.
    if (paramTrackInfo != null)
    {
      this.audio.infoArtist = paramTrackInfo.artist;
      this.audio.infoAlbum = paramTrackInfo.album;
      this.audio.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoGenre = "";
    }
    this.audio.infoComment = "";
    this.audio.infoDescription = this.item.description;
    Audio556026.access$4300(this.audio);
    this.audio.trackInfoDialogOpen = true;
    Audio556026.access$4700(this.audio);
    this.audio.showDialog(2);
  }
}
