package nl.Peldanix.apps;

final class Audio453097$16 implements TrackResolver.Listener
{
	final Audio453097 activity;
	final AudioItem item;

	Audio453097$16(final Audio453097 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResolved(final ResolvedTrack resolvedTrack) {
		// Only error codes -3 and -1 store the page text on the activity; other codes leave
		// lastBadHtml unchanged.
		Audio453097.access$3100(this.activity, this.item, resolvedTrack);
	}

	@Override
	public final void onError(final String lastBadHtml, final int i) {
		if (i == -3 || i == -1) {
			this.activity.lastBadHtml = lastBadHtml;
		}
	}
}
