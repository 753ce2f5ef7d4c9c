package com.calneNor;

final class Audio556026$16 implements PlaylistFetcher.PlaylistEventListener
{
	final Audio556026 audio;
	final AudioItem item;
	
	Audio556026$16(Audio556026 paramAudio556026, AudioItem paramAudioItem)
	{
		this.audio = paramAudio556026; this.item = paramAudioItem;
	}
	
	@Override
	public final void onPlaylistLoaded(LoadedPlaylist paramLoadedPlaylist)
	{
		// The loaded playlist is passed back to the activity along with the item that requested
		// it.
		Audio556026.access$2900(this.audio, this.item, paramLoadedPlaylist);
	}
	
	@Override
	public final void onError(String paramString, int i)
	{
		// Only error codes -3 and -1 store the message; any other code is ignored without trace.
		if ((i == -3) || (i == -1)) {
			this.audio.playlistErrorMessage = paramString;
		}
	}
}
