package com.mivorio.dev452380.app468571;

final class Audio63163$17 implements TrackInfoCallback {

    final Audio63163 owner;
    final AudioItem item;

    Audio63163$17(Audio63163 audio, AudioItem audioitem) {

        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackData data) {

        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio63163.access$5300(owner);
        owner.path = item.path;
        // A null result blanks artist, album and genre, so values from an earlier track are not
        // kept.
        if (data != null) {

            owner.artist = data.artist;
            owner.album = data.album;
            owner.genre = data.genre;
        } else {

            owner.artist = "";
            owner.album = "";
            owner.genre = "";
        }
        owner.lyrics = "";
        owner.title = item.title;
        Audio63163.access$5100(owner);
        // Set before showDialog(2), so the dialog sees the fields assigned above.
        owner.infoReady = true;
        Audio63163.access$5500(owner);
        owner.showDialog(2);
    }
}
