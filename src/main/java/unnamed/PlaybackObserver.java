/*
 * Callbacks from PlaybackManager for one playlist. onReady and onBeforeReplace run on the
 * requesting thread; the rest come from player events under LOCK.
 */
package unnamed;

public interface PlaybackObserver {

	public void onStart();

	public void onEnd();

	public void onStopAtTime();

	public void onPlayItem(int playItem);

	public void onMark(int mark);

	public void onAudioChange(int stream);

	public void onSubtitleChange(int stream, boolean on);

	public void onRateChange();

	public void onAngleChange(int angle);

	public void onReady();

	public void onBeforeReplace();

}
