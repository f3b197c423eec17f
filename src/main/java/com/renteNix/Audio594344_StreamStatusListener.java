/*
 * Ties a StreamMetadataTask's answer to the Audio594344 screen and the one item it was started
 * for. onResult hands that item and the result to showTrackInfo, and onError may set the screen's
 * lastBadHtml.
 */
package com.renteNix;

/**
 * Shows the stream status once it is loaded, and keeps the link of a stream whose status could
 * not be had.
 */
final class Audio594344_StreamStatusListener implements StreamMetadataTask.ResultListener
{
        final Audio594344 audio;
        final AudioItem audioItem;

        Audio594344_StreamStatusListener(Audio594344 screen, AudioItem item)
        {
                audio = screen;
                audioItem = item;
        }
        @Override
        public final void onResult(AudioResult result)
        {
                // The stored item is shown, not whatever the screen now plays, so a late answer
                // stays with the track that asked for it.
                audio.showTrackInfo(audioItem, result);
        }
        @Override
        public final void onError(String link, int errorCode)
        {
                // Only HTTP_ERROR and BAD_HTML keep the stream's link; other errors are ignored.
                if (errorCode == StreamMetadataTask.HTTP_ERROR || errorCode == StreamMetadataTask.BAD_HTML)
                        audio.lastBadHtml = link;
        }
}
