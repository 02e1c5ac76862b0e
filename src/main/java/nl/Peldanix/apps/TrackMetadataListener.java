package nl.Peldanix.apps;

/**
 * Receives the tags of a track.
 */
public interface TrackMetadataListener {
    /**
     * @param metadata the tags, or null when there are none
     */
    void onMetadataLoaded(TrackMetadata metadata);
}
