/*
 * The Audio594344 screen hands this Runnable off to show an item without looked-up tags. It holds
 * the screen and the item and touches only the screen's dialogs and trackInfo fields, in the same
 * order as Audio594341_PlainTrackInfo.
 */
package com.renteNix;

/**
 * Shows the track info dialog with only the item's own title and description, clearing every
 * looked-up field.
 */
final class Audio594344_PlainTrackInfo implements Runnable
{
        final Audio594344 audio;
        final AudioItem audioItem;

        Audio594344_PlainTrackInfo(Audio594344 screen, AudioItem audioItem)
        {
                audio = screen;
                this.audioItem = audioItem;
        }
        @Override
        public final void run()
        {
                audio.removeDialog(3);   //  Remove the track info progress dialog.
                audio.stopTrackInfoProgress();
                // The progress and error dialogs are both cleared before the fields change, so
                // neither is left over the track info dialog.
                audio.dismissErrorDialog();
                audio.trackInfoTitle = audioItem.title;
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
                audio.trackInfoShoutcast = "";
                audio.trackInfoDescription = audioItem.description;

                audio.populateTrackInfo();
                // The flag is already true while showDialog creates and prepares dialog 2 on this
                // thread.
                audio.showingTrackInfo = true;

                audio.showDialog(2);   //  Show the track info dialog.
        }
}
