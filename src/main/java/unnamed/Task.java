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

	public void onPlayItem(int i) {
	}

	public void onMark(int i) {
	}

	public void onAudioChange(int i) {
	}

	public void onSubtitleChange(int i, boolean flag) {
	}

	public void onRateChange() {
	}

	public void onAngleChange(int i) {
	}

	public void onReady() {
	}

	public void onBeforeReplace() {
	}

}
