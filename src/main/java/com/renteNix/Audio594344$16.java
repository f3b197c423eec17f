package com.renteNix;

/**
 * Fetches track info once stream metadata is loaded.
 */
final class Audio594344$16 implements StreamMetadataTask.ResultListener
{
        final Audio594344 this$0;
        final AudioItem audioItem;

        Audio594344$16(Audio594344 audio, AudioItem item)
        {
                this$0 = audio;
                audioItem = item;
        }
        @Override
        public final void onResult(AudioResult result)
        {
                this$0.fetchTrackInfo(audioItem, result);
        }
        @Override
        public final void onError(String badHtml, int errorCode)
        {
                // Only error codes -3 and -1 keep the returned HTML; other errors are ignored.
                if (errorCode == -3 || errorCode == -1)
                        this$0.lastBadHtml = badHtml;
        }
}
