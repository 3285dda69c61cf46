package com.mivorio.dev341420.app748147;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's statistics from its Shoutcast server's status page, /7.html on the
 * stream's host and port. That page's body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
final class StreamInfoTask2 extends InfoTask<String, StreamMetadata> {

    /**
     * Called on the UI thread, unless the task was cancelled.
     */
    interface ResultListener {

        /**
         * After a failure the result is StreamMetadata.empty().
         */
        void onResult(StreamMetadata result);

        /**
         * Called just before onResult when the statistics could not be read: code -1 when the
         * server's answer is not a status page and -3 when it answered with an HTTP error (html is
         * the answer in both cases), -2 when there was no answer (html is the reason).
         */
        default void onError(String html, int code) {
        }
    }

    private static final int BAD_PAGE = -1;

    private static final int NO_ANSWER = -2;

    private static final int HTTP_ERROR = -3;

    private static final int TIMEOUT_MILLIS = 15000;

    private final ResultListener listener;

    private String errorHtml;

    private int errorCode;

    StreamInfoTask2(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast sends the stream itself, not the page, to a client that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(read(connection.getErrorStream()), HTTP_ERROR);
            }
            String html = read(connection.getInputStream());
            StreamMetadata metadata = parse(html);
            return metadata != null ? metadata : fail(html, BAD_PAGE);
        } catch (IOException e) {
            return fail(e.toString(), NO_ANSWER);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        if (errorCode != 0) {
            listener.onError(errorHtml, errorCode);
        }
        listener.onResult(result);
    }

    private StreamMetadata fail(String html, int code) {
        errorHtml = html;
        errorCode = code;
        return StreamMetadata.empty();
    }

    /**
     * The statistics in a 7.html page, or null when the page does not hold them.
     */
    private static StreamMetadata parse(String html) {
        String lowerCase = html.toLowerCase(Locale.US);
        int start = lowerCase.indexOf("<body>");
        int end = lowerCase.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // The song title may itself hold commas.
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new StreamMetadata(Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[5].trim()), Html.fromHtml(fields[6]).toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            char[] buffer = new char[4096];
            for (int count; (count = reader.read(buffer)) != -1; ) {
                text.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        return text.toString();
    }
}
