/*
 * Fans each AWT key event out to the KeyListeners in listeners, in list order, while holding
 * PlaybackManager.LOCK. Key handling therefore never interleaves with playback event handling.
 */
package unnamed;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

class KeyDispatcher implements KeyListener {

	private ArrayList listeners = new ArrayList();

	private KeyDispatcher() {
	}

	public void keyTyped(KeyEvent ev) {
		synchronized (PlaybackManager.LOCK) {
			// The size is read once per event, inside the lock.
			int n = listeners.size();
			for (int i = 0; i < n; i++)
				((KeyListener)listeners.get(i)).keyTyped(ev);
		}
	}

	public void keyPressed(KeyEvent ev) {
		synchronized (PlaybackManager.LOCK) {
			int n = listeners.size();
			for (int i = 0; i < n; i++)
				((KeyListener)listeners.get(i)).keyPressed(ev);
		}
	}

	public void keyReleased(KeyEvent ev) {
		synchronized (PlaybackManager.LOCK) {
			int n = listeners.size();
			for (int i = 0; i < n; i++)
				((KeyListener)listeners.get(i)).keyReleased(ev);
		}
	}

}
