/*
 * Listener of a StreamMetadataTask for one item: loaded metadata goes with the item to the
 * activity's showTrackInfo, and an error can leave the failing page text on the activity.
 */
package nl.Peldanix.apps;

final class Audio343658_StreamInfoListener implements StreamMetadataTask.Listener
{
	final Audio343658 activity;
	final AudioItem item;

	Audio343658_StreamInfoListener(final Audio343658 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final StreamMetadata metadata) {
		// The item passed is the one captured at construction.
		this.activity.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(final String page, final int code) {
		// Only ERROR_MALFORMED and ERROR_UNREACHABLE store the page text on the activity; other
		// codes leave lastBadHtml unchanged.
		if (code == StreamMetadataTask.ERROR_MALFORMED || code == StreamMetadataTask.ERROR_UNREACHABLE) {
			this.activity.lastBadHtml = page;
		}
	}
}
