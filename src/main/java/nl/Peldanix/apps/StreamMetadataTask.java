/*
 * Fetches a stream's 7.html status page. doInBackground builds the page url, reads at most about
 * 16 KiB with a browser user agent and parses it with StreamMetadata.parse. When a step fails, it
 * records an error code and text in the volatile fields. onPostExecute then calls onError before
 * onMetadataLoaded(null), or passes on just the metadata.
 */
package nl.Peldanix.apps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Fetches the status of a live stream from its Shoutcast v1 status page, {@code <stream url>/7.html}.
 * The listener gets the status, or null when the page cannot be read or parsed.
 */
public class StreamMetadataTask extends MetadataTask<String, StreamMetadata> {

    /**
     * onError code: the status page could not be read (no connection, or an HTTP status other
     * than 200).
     */
    public static final int ERROR_UNREACHABLE = -1;
    /**
     * onError code: the status page is not a status line.
     */
    public static final int ERROR_MALFORMED = -3;

    /**
     * Used for both connecting and reading, so a slow server can hold the task about 10 s at each
     * stage.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * A status page is one short line; a server that sends the stream itself is cut off here.
     */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    /**
     * Receives the result on the main thread.
     */
    public interface Listener {
        /**
         * @param metadata the stream status, or null when it could not be fetched
         */
        void onMetadataLoaded(StreamMetadata metadata);

        /**
         * Called before onMetadataLoaded(null) when the fetch fails.
         *
         * @param page the page text for ERROR_MALFORMED, the stream URL for ERROR_UNREACHABLE
         * @param code ERROR_UNREACHABLE or ERROR_MALFORMED
         */
        default void onError(String page, int code) {
        }
    }

    /**
     * May be null, and then the result is dropped.
     */
    private final Listener listener;

    // Set by the background work when it fails, read in onPostExecute
    private volatile int errorCode;
    /**
     * Holds the stream url or the page text, depending on the code, and is passed to onError as
     * is.
     */
    private volatile String errorPage;

    public StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        // Only the first parameter is used; a missing, null or empty url counts as unreachable,
        // with errorPage set to that null or empty value.
        String streamUrl = (params != null && params.length > 0) ? params[0] : null;
        if (streamUrl == null || streamUrl.length() == 0) {
            errorCode = ERROR_UNREACHABLE;
            errorPage = streamUrl;
            return null;
        }

        String page;
        try {
            // RuntimeException is caught as well, for example the ClassCastException when a url
            // such as ftp: opens a connection that is not an HttpURLConnection.
            page = readPage(statusPageUrl(streamUrl));
        } catch (IOException | RuntimeException e) {
            page = null;
        }
        // A null page covers both a thrown error and a non-200 status from readPage.
        if (page == null) {
            errorCode = ERROR_UNREACHABLE;
            errorPage = streamUrl;
            return null;
        }

        StreamMetadata metadata = StreamMetadata.parse(page);
        // For ERROR_MALFORMED the whole page text, up to the size cap, is kept for onError.
        if (metadata == null) {
            errorCode = ERROR_MALFORMED;
            errorPage = page;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (listener != null) {
            // onError always comes before the null result, so a listener can record the cause
            // first.
            if (metadata == null && errorCode != 0) {
                listener.onError(errorPage, errorCode);
            }
            listener.onMetadataLoaded(metadata);
        }
    }

    /**
     * For example, http://host:8000/ and http://host:8000 both give http://host:8000/7.html.
     */
    private static String statusPageUrl(String streamUrl) {
        String base = streamUrl;
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/7.html";
    }

    /**
     * @return the page body, or null for an HTTP status other than 200
     */
    private static String readPage(String pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast v1 answers a request without a browser user agent with the stream itself
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            // getResponseCode sends the request; a redirect that HttpURLConnection does not
            // follow, such as one from http to https, ends here as a non-200 status.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // The size is checked before each read, so the body can pass the cap by less than
                // one buffer, at most 16383 + 4096 = 20479 bytes.
                while (body.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                // Bytes are decoded only after the loop, so a character split across two reads
                // still decodes whole.
                return body.toString(charsetOf(connection.getContentType()));
            } finally {
                in.close();
            }
        } finally {
            // disconnect runs on every path, including the early return for a non-200 status.
            connection.disconnect();
        }
    }

    /**
     * @return the charset named in a Content-Type header, UTF-8 when it names none
     */
    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String param = part.trim();
                // The first 8 characters are compared ignoring case, so Charset=ISO-8859-1 also
                // matches.
                if (param.regionMatches(true, 0, "charset=", 0, 8)) {
                    // Quotes are removed, so charset="utf-8" gives utf-8.
                    String charset = param.substring(8).trim().replace("\"", "");
                    try {
                        if (charset.length() > 0 && Charset.isSupported(charset)) {
                            return charset;
                        }
                    } catch (IllegalArgumentException e) {
                        // Not a legal charset name
                    }
                }
            }
        }
        return "UTF-8";
    }
}
