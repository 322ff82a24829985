/*
 * Treats any subtitle status change like a media selection: a stream change check in
 * PlaybackManager under LOCK.
 */
package unnamed;

import java.util.EventObject;

import org.dvb.media.SubtitleListener;

class SubtitleStatusListener implements SubtitleListener {

	SubtitleStatusListener() {
	}

	public void subtitleStatusChanged(EventObject ev) {
		synchronized (PlaybackManager.LOCK) {
			PlaybackManager.onSelectionComplete();
		}
	}

}
