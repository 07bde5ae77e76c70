package com.lordelia.jefactotymp3;

/**
 * Callback for track info lookup
 *
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {

    Audio512872 owner;
    AudioItem item;

    TrackInfoLoadCallback(Audio512872 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo trackInfo) {
        // The loading dialog is removed and the fallback timer stopped before any fields change.
        owner.removeDialog(Audio512872.LOADING_DATA_DIALOG_ID);
        owner.stopTrackInfoFallbackTimeoutTimer();
        // The title comes from the tags when they hold one, and from the item otherwise.
        owner.trackTitle = (trackInfo != null) && (trackInfo.title != null) && (trackInfo.title.length() > 0) ? trackInfo.title : item.title;
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        }
        else {
            // service didn't return a TrackInfo object -- fallback to showing just resource TITLE and DESCRIPTION
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Shoutcast is always cleared on this path.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.setAlbumArt();
        // flag that we have active track info
        owner.showingTrackInfo = true;
        // All fields and showingTrackInfo are set before onTrackInfoRetrieved runs and the dialog
        // shows, so both see the new values.
        owner.onTrackInfoRetrieved();
        owner.showDialog(Audio512872.TRACK_INFO_DIALOG_ID);
    }
}
