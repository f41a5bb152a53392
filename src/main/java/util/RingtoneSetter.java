/*
 * Publishes a local audio file as the phone's ringtone. It inserts a media-store row flagged as a
 * ringtone, streams the file's bytes into that row, and only then points the system default
 * ringtone at the new URI. Each step depends on the one before, and an IOException stops the
 * chain.
 */
package util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class RingtoneSetter {

    /**
     * Copies the file into the media store as a ringtone and makes it the default ringtone.
     */
    public static void setRingtone(Context context, File file, String title) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The MIME type is always audio/mpeg, whatever the file holds.
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // insert returns null when the provider rejects the row, and failing here stops before
        // anything is written or the default changes.
        if (uri == null) {
            throw new IOException("media store refused " + file);
        }
        // A failed copy leaves the inserted row in place, and the default ringtone stays
        // unchanged.
        try (OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) {
                throw new IOException("cannot write " + uri);
            }
            Files.copy(file.toPath(), out);
        }
        // On recent Android versions this throws unless the app holds permission to write system
        // settings.
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
    }
}
