package com.calneNor;

final class Audio556026$18
  implements Runnable
{
  final Audio556026 audio;
  final AudioItem item;

  Audio556026$18(Audio556026 paramAudio556026, AudioItem paramAudioItem)
  {
    this.audio = paramAudio556026;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Same fields as the track-info callback, but artist, album, genre and comment are always
    // blank here. Title and description come from the item.
    this.audio.removeDialog(3);
    Audio556026.access$4500(this.audio);
    Audio556026.access$4700(this.audio);
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoGenre = "";
    this.audio.infoComment = "";
    this.audio.infoDescription = this.item.description;
    Audio556026.access$4300(this.audio);
    this.audio.trackInfoDialogOpen = true;
    this.audio.showDialog(2);
  }
}
