/*
 * Turns each completed media selection into a stream change check in PlaybackManager, under LOCK.
 */
package unnamed;

import javax.tv.media.MediaSelectEvent;
import javax.tv.media.MediaSelectListener;

class MediaSelectionListener implements MediaSelectListener {

	MediaSelectionListener() {
	}

	public void selectionComplete(MediaSelectEvent ev) {
		synchronized (PlaybackManager.LOCK) {
			PlaybackManager.onSelectionComplete();
		}
	}

}
