/*
 * Receives player angle-change events and passes each one unchanged to PlaybackManager, serialised
 * with any other code that holds PlaybackManager.LOCK.
 */
package unnamed;

import org.bluray.media.AngleChangeEvent;
import org.bluray.media.AngleChangeListener;

/**
 * Angle events are forwarded under PlaybackManager.LOCK.
 */
class AngleEventListener implements AngleChangeListener {

	AngleEventListener() {
	}

	public void angleChange(AngleChangeEvent ev) {
		synchronized (PlaybackManager.LOCK) {
			PlaybackManager.forwardAngleChange(ev);
		}
	}

}
