/*
 * Stand-in for the disc's other application, AID 0x4001, which lies outside this project.
 * FirstPlayXlet starts it on a profile-1 player; it shows how the disc's code uses PlaybackManager.
 */
import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;

import org.dvb.io.ixc.IxcRegistry;

import unnamed.PlaybackManager;
import unnamed.PlaybackObserver;

public class DiscAppXlet implements Xlet, PlaybackObserver {

	private XletContext ctx;
	private boolean started;

	public void initXlet(XletContext ctx) {
		this.ctx = ctx;
	}

	public void startXlet() {
		started = true;
		print("started");
		try {
			// FirstPlayXlet is application 0x4000 of the same organisation.
			Object handler = IxcRegistry.lookup(ctx, "/ff10001/4000/TitleChangeHandler");
			print("TitleChangeHandler " + handler);
		} catch (Exception e) {
			print("TitleChangeHandler lookup failed " + e);
		}
		PlaybackManager.init(ctx, null);
		PlaybackManager.playItem(6, 1, this);
	}

	public void pauseXlet() {
	}

	public void destroyXlet(boolean unconditional) {
		// The player initialises the application without starting it on other profiles.
		if (started)
			PlaybackManager.release();
	}

	private void print(String msg) {
		System.out.println("0x4001: " + msg);
	}

	public void onStart() {
		print("onStart");
		print("audio " + PlaybackManager.getAudioStream() + " subtitle " + PlaybackManager.getSubtitleStream()
				+ " on " + PlaybackManager.isSubtitleOn() + " playlist " + PlaybackManager.currentPlayListId());
		PlaybackManager.seekTo(0);
	}

	public void onEnd() {
		print("onEnd");
	}

	public void onStopAtTime() {
		print("onStopAtTime");
	}

	public void onPlayItem(int playItem) {
		print("onPlayItem " + playItem);
	}

	public void onMark(int mark) {
		print("onMark " + mark);
	}

	public void onAudioChange(int stream) {
		print("onAudioChange " + stream);
	}

	public void onSubtitleChange(int stream, boolean on) {
		print("onSubtitleChange " + stream + " " + on);
	}

	public void onRateChange() {
		print("onRateChange");
	}

	public void onAngleChange(int angle) {
		print("onAngleChange " + angle);
	}

	public void onReady() {
		print("onReady");
	}

	public void onBeforeReplace() {
		print("onBeforeReplace");
	}

}
