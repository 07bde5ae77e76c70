/*
 * Shows the track info dialog with only the item's title and description, clearing artist, album,
 * year and shoutcast; MetadataLoadCallback.onError runs it directly when a lookup fails.
 */
package com.lordelia.jefactotymp3;

/**
 * Track info fallback that shows only the item's title and description
 */
final class TrackInfoFallback implements Runnable {

    Audio512872 owner;
    AudioItem item;

    TrackInfoFallback(Audio512872  owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(Audio512872.LOADING_DATA_DIALOG_ID);
        owner.stopTrackInfoFallbackTimeoutTimer();
        // onTrackInfoRetrieved runs here, before the fields below are set.
        owner.onTrackInfoRetrieved();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.setAlbumArt();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio512872.TRACK_INFO_DIALOG_ID);
    }
}
