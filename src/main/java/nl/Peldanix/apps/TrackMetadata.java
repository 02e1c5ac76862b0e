/*
 * Holds three public tag strings with no methods; callers set and read the fields directly.
 */
package nl.Peldanix.apps;

/**
 * Artist, album and year of a track, as a TrackMetadataListener receives them.
 */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
