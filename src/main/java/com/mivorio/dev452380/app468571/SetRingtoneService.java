/*
 * IntentService runs onHandleIntent for one intent at a time on a worker thread. onHandleIntent
 * reads the extras and calls setSound, which chooses the shared folder and the MediaStore values
 * from the type. It then copies the asset or URL source into that folder. From Android 10 the
 * media store row is inserted first and written through its URI. Before that, the file is written
 * first and its row is inserted afterwards with the file's path. A failed copy removes the partial
 * row or file, and any failure becomes the ERROR broadcast.
 */
package com.mivorio.dev452380.app468571;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it into the shared
 * Ringtones, Notifications or Alarms folder through the MediaStore (as a file before Android 10)
 * and makes it the default for RINGTONE_TYPE. Answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra holding the Parcelable AudioItem; AUDIO_FOLDER is the assets subfolder for asset
     * items.
     */
    public static final String AUDIO_ITEM = "com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivorio.dev452380.app468571.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as success; any IOException or RuntimeException from setSound, including a
        // missing item extra, switches the reply to ERROR.
        String action = RINGTONE_SET;
        try {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            String folder = intent.getStringExtra(AUDIO_FOLDER);
            // A missing type extra means TYPE_RINGTONE.
            int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            action = ERROR;
        }
        Intent reply = new Intent(action);
        // Every category of an intent must be in a receiver's filter, so receivers have to list
        // CATEGORY_DEFAULT.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // TYPE_ALARM goes to Alarms and TYPE_NOTIFICATION to Notifications; any other value,
        // ringtone included, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // The last path segment of the item URI, e.g. "sounds/bell.ogg" gives "bell.ogg". It
        // serves as file name, display name and MIME guess.
        String name = new File(Uri.parse(item.uri).getPath()).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        // The MIME type is guessed from the extension; an unknown extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // For each of the three standard types exactly one flag is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri soundUri = null;
        File file = null;
        // The source is opened first, so a source that fails leaves no row or file behind
        String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
        try (InputStream in = item.isAsset() ? getAssets().open(assetPath) : new URL(item.uri).openStream()) {
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the shared folder
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (soundUri == null) {
                    throw new IOException("Unable to add " + name + " to the media store");
                }
                out = resolver.openOutputStream(soundUri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // mkdirs also returns false when the folder already exists, so its result is not
                // used; a folder that cannot be made shows up as an exception from
                // FileOutputStream.
                dir.mkdirs();
                file = new File(dir, name);
                out = new FileOutputStream(file);
            }
            // The output is closed even when the copy fails, before the catch below deletes the
            // partial row or file.
            try (OutputStream copy = out) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    copy.write(buffer, 0, count);
                }
            }
        } catch (IOException | RuntimeException e) {
            // From Android 10 the row, with its file, is removed; before that only the written
            // file exists to delete.
            if (soundUri != null) {
                resolver.delete(soundUri, null, null);
            }
            if (file != null) {
                file.delete();
            }
            // Rethrown so that onHandleIntent replies with ERROR.
            throw e;
        }
        // The file is set only on the path before Android 10; the row is added after the copy, so
        // the media store points at a complete file.
        if (file != null) {
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            soundUri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (soundUri == null) {
                throw new IOException("Unable to add " + file + " to the media store");
            }
        }
        // soundUri is a media store content URI on both paths.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
    }
}
