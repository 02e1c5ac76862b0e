package nl.Peldanix.apps;

final class Audio453097$17 implements TrackMetadataListener
{
	final Audio453097 activity;
	final AudioItem item;

	Audio453097$17(final Audio453097 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
		// Dialog 3 is removed first; dialog 2 is shown last, once every field and showingTrackInfo
		// are set.
		this.activity.removeDialog(3);
		Audio453097.access$5100(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		// Null metadata clears artist, album and year instead of keeping values from an earlier
		// track.
		if (metadata != null) {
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
		Audio453097.access$4700(this.activity);
		this.activity.showingTrackInfo = true;
		Audio453097.access$5400(this.activity);
		this.activity.showDialog(2);
	}
}
