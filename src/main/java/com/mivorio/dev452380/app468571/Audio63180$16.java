package com.mivorio.dev452380.app468571;

/**
 * Metadata callbacks for a single item. Results are passed with that item to access$3300.
 */
final class Audio63180$16 implements MetadataRetriever.Listener {
    final Audio63180 owner;
    final AudioItem item;

    Audio63180$16(Audio63180 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataRetrieved(final MetadataSet metadataSet) {
        Audio63180.access$3300(owner, item, metadataSet);
    }

    @Override
    public final void onStatus(final String extraDetails, final int status) {
        // Only statuses -3 and -1 keep their details on the owner. Others are dropped.
        if (status == -3 || status == -1) {
            owner.metadataStatusDetails = extraDetails;
        }
    }
}
