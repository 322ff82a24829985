/*
 * Forwards every JMF controller event to PlaybackManager while holding its LOCK, which is what
 * wakes the prefetch and stop waits.
 */
package unnamed;

import javax.media.ControllerEvent;
import javax.media.ControllerListener;

class ControllerEventListener implements ControllerListener {

	ControllerEventListener() {
	}

	public void controllerUpdate(ControllerEvent ev) {
		synchronized (PlaybackManager.LOCK) {
			PlaybackManager.forwardControllerEvent(ev);
		}
	}

}
