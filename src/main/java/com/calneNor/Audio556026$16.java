package com.calneNor;

final class Audio556026$16 implements PlaylistEventListener
{
	final Audio556024 audio;
	final AudioItem item;
	
	Audio556026$16(Audio556024 paramAudio556026, AudioItem paramAudioItem)
	{
		this.audio = paramAudio556026; this.item = paramAudioItem;
	}
	
	@Override
	public final void onPlaylistLoaded(LoadedPlaylist paramLoadedPlaylist)
	{
		// The loaded playlist is passed back to the activity along with the item that requested
		// it.
		this.audio.showTrackInfo(this.item, paramLoadedPlaylist);
	}
	
	@Override
	public final void onPlaylistError(String paramString, int i)
	{
		// Only error codes -3 and -1 store the message; any other code is ignored without trace.
		if ((i == -3) || (i == -1)) {
			this.audio.lastBadHtml = paramString;
		}
	}
}
