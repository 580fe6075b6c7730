package com.mivorio.dev452380.app468571;

/**
 * Shows the info dialog without fetched info. Only the title and subtitle come from the item, and
 * onWebViewClear runs before the fields are filled.
 */
final class Audio63185$18 implements Runnable {
        final AudioItem item;

        final Audio63185    outer;

        Audio63185$18(final Audio63185 activity, final AudioItem audioitem) {
            outer = activity;
            item = audioitem;
        }

        @Override public final void run() {
            outer.removeDialog(3);
            outer.resetTrackInfo();
            outer.onWebViewClear();
            outer.infoTitle = item.title;
            outer.infoSummary = "";
            outer.infoDetails = "";
            outer.infoNotes = "";
            outer.infoExtra = "";
            outer.infoSubtitle = item.subtitle;
            outer.updateTrackInfo();
            outer.trackInfoReady = true;
            outer.showDialog(2);

        }
    }
