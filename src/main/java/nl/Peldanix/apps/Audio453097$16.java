package nl.Peldanix.apps;

final class Audio453097$16 implements StreamMetadataTask.Listener
{
	final Audio453097 activity;
	final AudioItem item;

	Audio453097$16(final Audio453097 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final StreamMetadata metadata) {
		// Only error codes -3 and -1 store the page text on the activity; other codes leave
		// lastBadHtml unchanged.
		this.activity.showTrackInfoDialog(this.item, metadata);
	}

	@Override
	public final void onError(final String lastBadHtml, final int i) {
		if (i == -3 || i == -1) {
			this.activity.lastBadHtml = lastBadHtml;
		}
	}
}
