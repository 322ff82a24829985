package unnamed;

/**
 * Callbacks triggered by player events run while PlaybackManager.LOCK is held.
 */
public interface PlaybackObserver {

	public void onStart();

	public void onEnd();

	public void onStopAtTime();

	public void onPlayItem(int i);

	public void onMark(int i);

	public void onAudioChange(int i);

	public void onSubtitleChange(int i, boolean flag);

	public void onRateChange();

	public void onAngleChange(int i);

	public void onReady();

	public void onBeforeReplace();

}
