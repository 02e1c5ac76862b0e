/*
 * A Runnable run against the Audio343658 activity that shows the track-info dialog (id 2) for one
 * item without any metadata. It drops dialog 3, clears the pending task and track, and fills the
 * trackInfo fields from the item alone.
 */
package nl.Peldanix.apps;

final class Audio343658_PlainTrackInfo implements Runnable
{
	final Audio343658 activity;
	final AudioItem item;

	Audio343658_PlainTrackInfo(final Audio343658 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows track info without metadata: only the title and description come from the item,
		// and every other track field is cleared to empty.
		this.activity.removeDialog(3);
		this.activity.pendingTask = null;
		this.activity.pendingTrack = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// Each new track starts the dialog scrolled to the top.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
