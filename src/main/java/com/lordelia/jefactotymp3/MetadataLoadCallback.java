package com.lordelia.jefactotymp3;

/**
 * Metadata load callback -- invoked once MetadataFetchTask has found metadata for a given track
 *
 */
final class MetadataLoadCallback implements MetadataFetchTask.LoadCallback {

    Audio512872 owner;
    AudioItem item;

    /**
     * Each callback is bound to one item for its whole life.
     */
    MetadataLoadCallback(Audio512872 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onLoaded(TrackMetadata result) {
        // The captured item is passed along so the owner knows which track the result belongs to.
        owner.showTrackInfo(item, result);
    }

    @Override
    public void onError(String html, int errorCode) {
        // keep the html of a failed lookup (only for ERROR_NO_STATUS and ERROR_NO_ANSWER)
        switch (errorCode) {
            case MetadataFetchTask.ERROR_NO_STATUS:
            case MetadataFetchTask.ERROR_NO_ANSWER:
                // Any other error code leaves lastBadHtml at its previous value.
                owner.lastBadHtml = html;
                break;
        }
        // A failed lookup ends in the fallback at once rather than when its timer runs out.
        new TrackInfoFallback(owner, item).run();
    }
}
