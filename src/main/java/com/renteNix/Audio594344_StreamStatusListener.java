package com.renteNix;

/**
 * Fetches track info once stream metadata is loaded.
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
                audio.fetchTrackInfo(audioItem, result);
        }
        @Override
        public final void onError(String badHtml, int errorCode)
        {
                // Only HTTP_ERROR and BAD_HTML keep the returned HTML; other errors are ignored.
                if (errorCode == StreamMetadataTask.HTTP_ERROR || errorCode == StreamMetadataTask.BAD_HTML)
                        audio.lastBadHtml = badHtml;
        }
}
