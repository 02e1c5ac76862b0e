package nl.Peldanix.apps;

final class Audio453097$18 implements Runnable
{
	final Audio453097 activity;
	final AudioItem item;

	Audio453097$18(final Audio453097 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows track info without metadata: only the title and description come from the item,
		// and every other track field is cleared to empty.
		this.activity.removeDialog(3);
		Audio453097.access$5100(this.activity);
		Audio453097.access$5400(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio453097.access$4700(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
