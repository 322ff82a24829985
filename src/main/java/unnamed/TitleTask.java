/*
 * Plays item 0 of the playlist numbered titleId with itself as observer; onEnd starts next if one
 * is set.
 */
package unnamed;

public class TitleTask extends Task {

	private int titleId;
	private TitleTask next;

	public TitleTask(int titleId) {
		this.titleId = titleId;
		this.next = null;
	}

	public void play() {
		PlaybackManager.playItem(titleId, 0, this);
	}

	public void onEnd() {
		if (next != null)
			next.play();
	}

}
