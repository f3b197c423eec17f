package com.renteNix;

/**
 * Shows the track info dialog with only the item's own title and description, clearing every
 * looked-up field.
 */
final class Audio594344$18 implements Runnable
{
        final Audio594344 this$0;
        final AudioItem audioItem;

        Audio594344$18(Audio594344 audio, AudioItem audioItem)
        {
                this$0 = audio;
                this.audioItem = audioItem;
        }
        @Override
        public final void run()
        {
                this$0.removeDialog(3);   //  Remove the track info progress dialog.
                this$0.stopTrackInfoProgress();
                this$0.dismissErrorDialog();
                this$0.trackInfoTitle = audioItem.title;
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
                this$0.trackInfoShoutcast = "";
                this$0.trackInfoDescription = audioItem.description;

                this$0.populateTrackInfo();
                this$0.showingTrackInfo = true;

                this$0.showDialog(2);   //  Show the track info dialog.
        }
}
