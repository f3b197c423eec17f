package com.renteNix;

/**
 * Fills the track info fields and shows the track info dialog. A null result leaves artist, album
 * and year blank.
 */
final class Audio594344$17 implements TrackInfoCallback
{
        final Audio594344 this$0;
        final AudioItem audioItem;

        Audio594344$17(Audio594344 audio, AudioItem audioItem)
        {
                this$0 = audio;
                this.audioItem= audioItem;
        }
        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
                // The progress dialog is removed before dialog 2 is shown, so both never show at
                // once.
                this$0.removeDialog(3);   //  Remove the track info progress dialog.
                this$0.stopTrackInfoProgress();
                this$0.trackInfoTitle = audioItem.title;
                if (trackInfo != null)
                {
                        this$0.trackInfoArtist = trackInfo.artist;
                        this$0.trackInfoAlbum = trackInfo.album;
                        this$0.trackInfoYear = trackInfo.year;
                }
                else
                {
                        this$0.trackInfoArtist = "";
                        this$0.trackInfoAlbum = "";
                        this$0.trackInfoYear = "";
                }
                this$0.trackInfoShoutcast = "";
                this$0.trackInfoDescription = audioItem.description;

                this$0.populateTrackInfo();
                this$0.showingTrackInfo = true;
                this$0.dismissErrorDialog();

                this$0.showDialog(2);   //  Show the track info dialog.
        }
}
