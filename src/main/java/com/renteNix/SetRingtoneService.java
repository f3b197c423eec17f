/*
 * Handles each request on the IntentService's worker thread, one at a time. onHandleIntent reads
 * the extras, copy() streams the track into public external storage, the copy is inserted into
 * MediaStore with the flag for its sound kind, and the returned content URI becomes the system
 * default for that kind. Any IOException or runtime failure along the way turns into the ERROR
 * broadcast, so a caller always gets exactly one reply through LocalBroadcastManager.
 */
package com.renteNix;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager
 * type): copies the AUDIO_ITEM (an asset of AUDIO_FOLDER, a file or an http file) to that kind's
 * folder of the external storage, adds it to the media store as that kind of sound and makes it
 * the default. Broadcasts RINGTONE_SET, or ERROR with the reason in ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
  private static final String PREFIX = "com.renteNix.SetRingtoneService.";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    // A request without a type sets the ringtone.
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    Intent result;
    try {
      File copy = copy(item, folder, type);
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
      // Falls back to the copied file's name when the track has no title.
      values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : copy.getName());
      String extension = MimeTypeMap.getFileExtensionFromUrl(copy.getName());
      String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
      // An extension that MimeTypeMap does not know is stored as the generic audio type.
      values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
      // For the three known types exactly one of these flags is true; IS_MUSIC is false so the
      // file stays out of music lists.
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
      // getContentUriForPath picks the audio table that matches where the file lies.
      Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
      // insert returns null when the row was not added, which is turned into the ERROR reply.
      if (uri == null) {
        throw new IOException("The media store did not take " + copy);
      }
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      result = new Intent(PREFIX + "RINGTONE_SET");
    } catch (IOException | RuntimeException e) {
      // String.valueOf keeps a null message from failing the extra, sending the text null instead.
      result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
    }
    result.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  /** Copies the track into the external folder of its kind of sound. */
  private File copy(AudioItem item, String folder, int type) throws IOException {
    // Notification and alarm get their own folders; any other type goes to the ringtones folder.
    String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
        : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
    // The file is named after the last path segment of the uri, so "music/bell.ogg" becomes
    // "bell.ogg" and an existing file of that name is overwritten.
    File target = new File(Environment.getExternalStoragePublicDirectory(directory),
        item.uri.substring(item.uri.lastIndexOf('/') + 1));
    target.getParentFile().mkdirs();
    InputStream in;
    HttpURLConnection connection = null;
    if (item.isAsset()) {
      in = getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
    } else if (item.isStreamable()) {
      connection = (HttpURLConnection) new URL(item.uri).openConnection();
      // Only a 200 response is copied; anything else becomes the ERROR reply.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        connection.disconnect();
        throw new IOException("HTTP " + connection.getResponseCode() + " " + item.uri);
      }
      in = connection.getInputStream();
    } else {
      in = new FileInputStream(item.uri);
    }
    // The nested finally blocks close the output first, then the input, then drop the connection,
    // even when a copy step throws.
    try {
      OutputStream out = new FileOutputStream(target);
      try {
        byte[] buffer = new byte[16 * 1024];
        int n;
        // read returns -1 at the end of the input, which ends the copy.
        while ((n = in.read(buffer)) > 0) {
          out.write(buffer, 0, n);
        }
      } finally {
        out.close();
      }
    } finally {
      in.close();
      if (connection != null) {
        connection.disconnect();
      }
    }
    return target;
  }
}
