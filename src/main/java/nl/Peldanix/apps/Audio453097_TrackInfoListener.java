/*
 * Listener that turns the TrackMetadata of one item into the Audio453097 track-info dialog. It
 * clears trackInfoTask and pendingTrackItem, copies title and description from the item and
 * artist, album and year from the metadata. It then empties the shoutcast field, resets the scroll
 * and shows dialog 2.
 */
package nl.Peldanix.apps;

final class Audio453097_TrackInfoListener implements TrackMetadataListener
{
	final Audio453097 activity;
	final AudioItem item;

	Audio453097_TrackInfoListener(final Audio453097 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
		// Dialog 3 is removed first; dialog 2 is shown last, once every field and showingTrackInfo
		// are set.
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.trackInfoTitle = this.item.title;
		// Null metadata clears artist, album and year instead of keeping values from an earlier
		// track.
		if (metadata != null) {
			// Fields are copied as they are, so a null field inside non-null metadata is stored as
			// null.
			this.activity.trackInfoArtist = metadata.artist;
			this.activity.trackInfoAlbum = metadata.album;
			this.activity.trackInfoYear = metadata.year;
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.pendingTrackItem = null;
		this.activity.showDialog(2);
	}
}
