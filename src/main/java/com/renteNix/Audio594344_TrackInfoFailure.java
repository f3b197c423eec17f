/*
 * Holds only the Audio594344 screen. When run, it removes dialog 3 and shows a long toast, leaving
 * the screen's trackInfo fields and dialog 2 untouched.
 */
package com.renteNix;

import android.widget.Toast;

/**
 * Ends a failed lookup with a toast instead of the track info dialog.
 */
final class Audio594344_TrackInfoFailure implements Runnable
{
        final Audio594344 audio;

        Audio594344_TrackInfoFailure(Audio594344 screen)
        {
                audio = screen;
        }
        @Override
        public final void run()
        {
                audio.removeDialog(3);   //  Remove the track info progress dialog.
                Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
}
