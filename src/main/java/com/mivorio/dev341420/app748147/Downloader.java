package com.mivorio.dev341420.app748147;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Fetches a URL into a file over HttpURLConnection, reporting progress to a listener. */
public final class Downloader {

    public interface DownloadListener {
        void setTotalBytes(long totalBytes);

        /** Returns true when the download should stop. */
        boolean onProgress(long bytes);

        /** Bytes between two onProgress calls. */
        int getProgressInterval();
    }

    private Downloader() {
    }

    /**
     * Throws IOException for a response other than 200, for a content type listed in
     * unacceptableMimeTypes, and for any transfer failure. When the listener asks to stop, the file
     * keeps what was written so far.
     */
    public static void download(String fromUri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener l) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptableMimeTypes != null)) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            l.setTotalBytes(Math.max(connection.getContentLength(), 0));
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long nextReport = l.getProgressInterval();
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes >= nextReport) {
                        if (l.onProgress(bytes)) {
                            return;
                        }
                        nextReport = bytes + l.getProgressInterval();
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
