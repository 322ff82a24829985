/*
 * Subclasses extend this to receive PlaybackObserver events and override only the ones they need;
 * the class cannot be instantiated directly, though it declares no abstract method.
 */
package unnamed;

/**
 * Base of the playback tasks: every callback that a task does not override does nothing.
 */
public abstract class Task implements PlaybackObserver {

	public void onStart() {
	}

	public void onEnd() {
	}

	public void onStopAtTime() {
	}

	public void onPlayItem(int playItem) {
	}

	public void onMark(int mark) {
	}

	public void onAudioChange(int stream) {
	}

	public void onSubtitleChange(int stream, boolean on) {
	}

	public void onRateChange() {
	}

	public void onAngleChange(int angle) {
	}

	public void onReady() {
	}

	public void onBeforeReplace() {
	}

}
