/*
 * onHandleIntent reads the item, folder and type extras, calls save, and sets a non-null result as
 * the default sound before broadcasting. Any IOException or RuntimeException along the way ends in
 * the ERROR broadcast. save picks the public folder from the type, and derives the name and MIME
 * type from the item's uri. It then opens the source as an asset (under the folder when given), a
 * URL stream or a file, and copies it. On Android Q and later the MediaStore row is inserted first
 * and its stream filled. Earlier, the file is written into the public directory and a row pointing
 * at it is inserted afterwards.
 */
package com.mivorio.dev341420.app748147;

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
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public ringtone, notification or alarm folder, registers the copy with
 * MediaStore and makes it the default sound of that type. The outcome is a local broadcast,
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The item is a parcelable AudioItem, the folder is the asset subfolder its uri is relative
     * to, and the type is a RingtoneManager type.
     */
    static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_TYPE";

    static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.mivorio.dev341420.app748147.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR. Only a saved uri that was also applied as the default switches it.
        String result = BROADCAST_ERROR;
        // A null intent is handled like a missing item and still produces the ERROR broadcast.
        AudioItem item = intent != null ? intent.<AudioItem>getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
        if (item != null && item.uri != null) {
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // When no type is passed, the track becomes the ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            try {
                Uri ringtoneUri = save(item, folder, type);
                if (ringtoneUri != null) {
                    // Setting a default sound needs the write-settings permission. A
                    // SecurityException is a RuntimeException, so it lands in the catch below and
                    // yields ERROR.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
                    result = BROADCAST_RINGTONE_SET;
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        // IntentFilter matching requires a receiver's filter to list every category the intent
        // carries, so receivers must include the default category.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the track (an asset, a URL or a file path) into the public folder for the type and
     * registers the copy with MediaStore. Returns the copy's MediaStore uri.
     */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        // TYPE_NOTIFICATION maps to Notifications, TYPE_ALARM to Alarms, and any other type to
        // Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = item.isRemote() ? Uri.parse(item.uri).getLastPathSegment() : new File(item.uri).getName();
        if (name == null || name.isEmpty()) {
            throw new IOException("No file name in " + item.uri);
        }
        // Takes the text after the last dot, lowercased, so "Bell.MP3" looks up "mp3". A name
        // without a dot is looked up whole.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());

        ContentValues values = new ContentValues();
        // An empty or missing title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // The three flags follow the type, and IS_MUSIC keeps the copy out of the music library.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        InputStream in;
        // Asset paths are joined with the folder when one is given, so folder "tones" and uri
        // "bell.mp3" open "tones/bell.mp3".
        if (item.isAsset()) {
            in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        } else if (item.isRemote()) {
            in = new URL(item.uri).openStream();
        } else {
            in = new FileInputStream(item.uri);
        }
        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        // The source stream is closed whether the copy succeeds or not.
        try (InputStream input = in) {
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore creates the file in the folder and hands out a stream to fill it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // openOutputStream may return null. Like a null row uri, that becomes the
                // IOException below, and the catch then removes any inserted row.
                out = uri != null ? resolver.openOutputStream(uri) : null;
                if (out == null) {
                    throw new IOException("MediaStore refused " + name);
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // An existing directory is used as is. Otherwise mkdirs must succeed.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                File file = new File(dir, name);
                // The absolute path in DATA is what ties the row inserted at the end to the file
                // written here.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
            }
            try (OutputStream output = out) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            }
        } catch (IOException e) {
            if (uri != null) {
                // On Q and later, this removes the row inserted above so a failed copy leaves no
                // entry behind.
                resolver.delete(uri, null, null);
            }
            throw e;
        }
        // On Q and later, the row already exists. Before Q, it is inserted now that the file is
        // complete. A null from insert makes onHandleIntent broadcast ERROR.
        return uri != null ? uri : resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }
}
