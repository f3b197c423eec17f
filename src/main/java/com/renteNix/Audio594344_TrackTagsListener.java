/*
 * Runs when a tag lookup for one item of an Audio594344 screen ends. It fills the screen's fields
 * from the item and the result, has populateTrackInfo copy them into the view, and then shows
 * dialog 2.
 */
package com.renteNix;

/**
 * Fills the track info fields and shows the track info dialog. A null result leaves artist, album
 * and year blank.
 */
final class Audio594344_TrackTagsListener implements TrackInfoCallback
{
        final Audio594344 audio;
        final AudioItem audioItem;

        Audio594344_TrackTagsListener(Audio594344 screen, AudioItem audioItem)
        {
                audio = screen;
                this.audioItem= audioItem;
        }
        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
                // The progress dialog is removed before dialog 2 is shown, so both never show at
                // once.
                audio.removeDialog(3);   //  Remove the track info progress dialog.
                audio.stopTrackInfoProgress();
                // Title and description always come from the item, not from the tags.
                audio.trackInfoTitle = audioItem.title;
                if (trackInfo != null)
                {
                        audio.trackInfoArtist = trackInfo.artist;
                        audio.trackInfoAlbum = trackInfo.album;
                        audio.trackInfoYear = trackInfo.year;
                }
                else
                {
                        audio.trackInfoArtist = "";
                        audio.trackInfoAlbum = "";
                        audio.trackInfoYear = "";
                }
                // Shoutcast is blanked on both paths, so no value from an earlier stream survives.
                audio.trackInfoShoutcast = "";
                audio.trackInfoDescription = audioItem.description;

                audio.populateTrackInfo();
                // The flag is set before showDialog(2), so it is already true while the dialog is
                // created and prepared.
                audio.showingTrackInfo = true;
                // The error dialog is dismissed after populating and before dialog 2 is shown, so
                // it never sits over the track info.
                audio.dismissErrorDialog();

                audio.showDialog(2);   //  Show the track info dialog.
        }
}
