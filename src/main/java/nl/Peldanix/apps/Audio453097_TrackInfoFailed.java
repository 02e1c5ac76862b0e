/*
 * A Runnable for a failed track-info lookup on Audio453097: it removes dialog 3 and shows the
 * unable_to_get_track_info text as a long toast.
 */
package nl.Peldanix.apps;

import android.widget.Toast;

final class Audio453097_TrackInfoFailed implements Runnable
{
	final Audio453097 activity;

	Audio453097_TrackInfoFailed(final Audio453097 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Closes dialog 3 before telling the user the track info failed.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
