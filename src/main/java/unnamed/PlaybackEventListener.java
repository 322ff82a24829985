/*
 * Forwards playlist mark and play item events to PlaybackManager under LOCK, where they are
 * filtered by playlist id before reaching the observer.
 */
package unnamed;

import org.bluray.media.PlaybackListener;
import org.bluray.media.PlaybackMarkEvent;
import org.bluray.media.PlaybackPlayItemEvent;

class PlaybackEventListener implements PlaybackListener {

	PlaybackEventListener() {
	}

	public void markReached(PlaybackMarkEvent ev) {
		synchronized (PlaybackManager.LOCK) {
			PlaybackManager.forwardMarkEvent(ev);
		}
	}

	public void playItemReached(PlaybackPlayItemEvent ev) {
		synchronized (PlaybackManager.LOCK) {
			PlaybackManager.forwardPlayItemEvent(ev);
		}
	}

}
