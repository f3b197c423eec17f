package com.renteNix;

import android.widget.Toast;

/**
 * Ends a failed lookup with a toast instead of the track info dialog.
 */
final class Audio594344$19 implements Runnable
{
        final Audio594344 this$0;

        Audio594344$19(Audio594344 audio)
        {
                this$0 = audio;
        }
        @Override
        public final void run()
        {
                this$0.removeDialog(3);   //  Remove the track info progress dialog.
                Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
}
