/*
 * Relays playlist results for one item to the shared Audio556024: a loaded playlist shows that
 * item's track info, and errors with reason -3 or -1 keep the returned HTML.
 */
package com.calneNor;

final class Audio556026$16 implements PlaylistEventListener
{
	final Audio556024 audio;
	final AudioItem item;
	
	Audio556026$16(Audio556024 audio, AudioItem item)
	{
		this.audio = audio; this.item = item;
	}
	
	@Override
	public final void onPlaylistLoaded(LoadedPlaylist loadedPlaylist)
	{
		this.audio.showTrackInfo(this.item, loadedPlaylist);
	}
	
	@Override
	public final void onPlaylistError(String html, int reason)
	{
		if ((reason == -3) || (reason == -1)) {
			this.audio.lastBadHtml = html;
		}
	}
}
