package unnamed;

import org.bluray.media.AngleChangeEvent;
import org.bluray.media.AngleChangeListener;

/**
 * Angle events are forwarded under PlaybackManager.LOCK.
 */
class AngleChangeListener2 implements AngleChangeListener {

	AngleChangeListener2() {
	}

	public void angleChange(AngleChangeEvent ev) {
		synchronized (PlaybackManager.LOCK) {
			PlaybackManager.forwardAngleChange(ev);
		}
	}

}
