/*
 * Turns the one-line Shoutcast v1 status body into an immutable value. parse strips tags, splits
 * off six numbers and the title, reorders them into the constructor's order and decodes entities
 * in the title. A single shared EMPTY instance stands for having no status.
 */
package nl.Peldanix.apps;

/**
 * The status of a live stream, as its Shoutcast v1 status page (7.html) gives it. The page body
 * is one line: currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 * (the song title may itself contain commas).
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    /**
     * 1 when the stream is on air, 0 when it is not.
     */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /**
     * In kbit/s.
     */
    public final int bitrate;
    /**
     * The song playing now.
     */
    public final String title;

    /**
     * The parameter order differs from the page's field order; parse does the mapping.
     */
    public StreamMetadata(int status, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String title) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /**
     * @return the one instance that stands for "no stream status"; callers compare it with ==
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * @return the song playing now, "" when there is none
     */
    public String getTitle() {
        // title is null only when a caller passes null; parse and EMPTY never do.
        return title != null ? title : "";
    }

    /**
     * Parses the body of a 7.html page. HTML tags are dropped and the common character entities
     * in the song title are decoded.
     *
     * @return the stream status, or null when the body is not a status line
     */
    public static StreamMetadata parse(String body) {
        if (body == null) {
            return null;
        }

        // Tags are removed before trimming, so a body such as <html><body>3,1,...</body></html>
        // leaves just the status line.
        String text = body.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps the title's commas in the last field: 3,1,9,100,7,128,Hits, Vol. 2
        // gives the title Hits, Vol. 2.
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }

        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // Spaces around a number are accepted; a blank or non-integer field makes the
                // whole body invalid.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }

        // Field order: current, status, peak, max, unique, bitrate, title
        return new StreamMetadata(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3],
                numbers[5], decodeEntities(fields[6].trim()));
    }

    /**
     * Only these six entities are decoded; other numeric forms stay as written.
     */
    private static String decodeEntities(String text) {
        // &amp; goes last, so "&amp;lt;" becomes "&lt;" and not "<"
        return text.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
    }
}
