/*
 * Copies the data behind a URI into a new temporary file in the app cache directory and returns
 * that file, closing both streams whether the copy succeeds or fails. Every call creates a
 * separate file.
 */
package com.solberix.optimus.cam;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ContentUriToFile {

    private Context context;

    public ContentUriToFile(Context context) {
        this.context = context;
    }

    public File convertContentUriToFile(Uri contentUri) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            ContentResolver contentResolver = context.getContentResolver();
            inputStream = contentResolver.openInputStream(contentUri);

            // openInputStream can return null, which is turned into an IOException so callers
            // handle a single failure type.
            if (inputStream == null) {
                throw new IOException("Unable to open input stream for URI: " + contentUri);
            }

            // Create a temporary file to store the data
            File tempFile = File.createTempFile("temp_file", ".tmp", context.getCacheDir());
            // The file is named from the "temp_file" prefix and ".tmp" suffix with a unique middle
            // part; nothing here deletes it.
            outputStream = new FileOutputStream(tempFile);

            // Copy data from the input stream to the output stream
            byte[] buffer = new byte[1024];
            int bytesRead;
            // The loop ends when read returns -1 at end of stream, or 0.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }

            // The finally block still runs before the caller receives the file, so the streams are
            // closed by then.
            return tempFile;
        } finally {
            // Close streams in a finally block to ensure they are closed even if an exception occurs
            if (inputStream != null) {
                try {
                    // Close errors are dropped so they don't replace the returned file or an
                    // exception already in flight.
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
