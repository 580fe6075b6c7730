package com.mivorio.dev452380.app468571;

final class Audio63163$18 implements Runnable {

    final Audio63163 owner;
    final AudioItem item;

    Audio63163$18(Audio63163 audio, AudioItem audioitem) {

        owner = audio;
        item = audioitem;
    }

    /**
     * Sets the same fields as the no-data case of the info callback. Here, though, access$5500
     * runs before the fields are assigned, not after.
     */
    @Override
    public final void run() {

        owner.removeDialog(3);
        Audio63163.access$5300(owner);
        Audio63163.access$5500(owner);
        owner.path = item.path;
        owner.artist = "";
        owner.album = "";
        owner.genre = "";
        owner.lyrics = "";
        owner.title = item.title;
        Audio63163.access$5100(owner);
        owner.infoReady = true;
        owner.showDialog(2);
    }
}
