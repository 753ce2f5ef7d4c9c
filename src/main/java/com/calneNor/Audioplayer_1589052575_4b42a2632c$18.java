package com.calneNor;

/**
 * Fills the same fields as a null track-info callback: title and description from the item, the
 * rest empty. Here access$4700 runs before the fields are set.
 */
final class Audioplayer_1589052575_4b42a2632c$18 implements Runnable {
    final AudioItem item;
    final Audioplayer_1589052575_4b42a2632c player;

    Audioplayer_1589052575_4b42a2632c$18(Audioplayer_1589052575_4b42a2632c audioplayer_1589052575_4b42a2632c, AudioItem audioItem) {
        this.player = audioplayer_1589052575_4b42a2632c;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1589052575_4b42a2632c.access$4500(this.player);
        Audioplayer_1589052575_4b42a2632c.access$4700(this.player);
        this.player.infoTitle = this.item.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoYear = "";
        this.player.infoComment = "";
        this.player.infoDescription = this.item.description;
        Audioplayer_1589052575_4b42a2632c.access$4300(this.player);
        this.player.infoRequested = true;
        this.player.showDialog(2);
    }
}
