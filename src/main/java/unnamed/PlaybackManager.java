/*
 * Drives one shared JMF Player through static state. The first playItem creates and prefetches the
 * player and collects its Blu-ray controls; later requests stop it and switch playlists through
 * PlayListChangeControl instead of creating a new player. ControllerEventListener,
 * PlaybackEventListener and the selection and subtitle listeners forward events here while holding
 * LOCK. The observer-facing handlers drop events unless the stored playlist id equals the one the
 * control reports, so a replaced playlist's events do not reach the new observer. prefetchPlayer
 * and stopPlayer block on LOCK until the matching event arrives; init must run before playback,
 * and release tears down.
 */
package unnamed;

import java.rmi.NotBoundException;

import javax.media.Clock;
import javax.media.Control;
import javax.media.Controller;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Player;
import javax.media.PrefetchCompleteEvent;
import javax.media.RateChangeEvent;
import javax.media.StartEvent;
import javax.media.StopAtTimeEvent;
import javax.media.StopEvent;
import javax.media.Time;
import javax.tv.media.AWTVideoSizeControl;
import javax.tv.media.MediaSelectControl;
import javax.tv.media.MediaSelectListener;
import javax.tv.service.SIManager;
import javax.tv.service.selection.ServiceContextFactory;
import javax.tv.xlet.XletContext;

import org.bluray.media.AngleChangeEvent;
import org.bluray.media.AngleChangeListener;
import org.bluray.media.AngleControl;
import org.bluray.media.AsynchronousPiPControl;
import org.bluray.media.AudioControl;
import org.bluray.media.PiPControl;
import org.bluray.media.PlayListChangeControl;
import org.bluray.media.PlaybackControl;
import org.bluray.media.PlaybackListener;
import org.bluray.media.PlaybackMarkEvent;
import org.bluray.media.PlaybackPlayItemEvent;
import org.bluray.media.PrimaryAudioControl;
import org.bluray.media.PrimaryGainControl;
import org.bluray.media.SecondaryAudioControl;
import org.bluray.media.SecondaryGainControl;
import org.bluray.media.SubtitlingControl;
import org.bluray.net.BDLocator;
import org.bluray.system.RegisterAccess;
import org.bluray.ti.Title;
import org.bluray.ti.selection.TitleContext;
import org.dvb.io.ixc.IxcRegistry;
import org.dvb.media.SubtitleListener;

public class PlaybackManager {

	/**
	 * Shared monitor: the listener classes forward events while holding it and the prefetch and
	 * stop waits sleep on it, so handlers also run one at a time.
	 */
	public static final Object LOCK = new Object();
	private static Player player;
	private static SubtitlingControl subtitleControl;
	private static PlaybackControl playbackControl;
	private static PlayListChangeControl playListControl;
	private static AudioControl audioControl;
	/**
	 * The playlist the current observer asked for; -1 when nothing is open.
	 */
	private static int playListId;
	private static PlaybackObserver observer;
	private static PlaybackListener playbackListener;
	/**
	 * A request stored by openAndPlay, then consumed and cleared by startPendingLocator; times of
	 * -1 mean no seek and no stop time.
	 */
	private static BDLocator pendingLocator;
	private static long pendingMediaTime;
	private static long pendingStopTime;
	private static ControllerListener controllerListener;
	private static AngleControl angleControl;
	private static AWTVideoSizeControl videoSizeControl;
	private static PiPControl pipControl;
	private static SecondaryAudioControl secondaryAudioControl;
	private static SecondaryGainControl secondaryGainControl;
	private static PrimaryGainControl primaryGainControl;
	private static AsynchronousPiPControl asyncPipControl;
	private static AngleChangeListener angleChangeListener;
	private static SubtitleListener subtitleListener;
	private static MediaSelectControl mediaSelectControl;
	private static MediaSelectListener mediaSelectListener;
	private static boolean prefetchDone = false;
	private static boolean stopDone = false;
	/**
	 * Stream register values recorded at start; -1 means no baseline yet, which keeps
	 * notifyStreamChanges silent.
	 */
	private static int lastAudioRegister = -1;
	private static int lastSubtitleRegister = -1;
	private static XletContext xletContext;
	private static PlaybackCallback callback;

	public static void init(XletContext ctx, PlaybackCallback cb) {
		playListId = -1;
		xletContext = ctx;
		callback = cb;
		bindTitleHandler();
	}

	/**
	 * Binds a TitleChangeHandler in the inter-xlet registry; failures are only printed, and
	 * release unbinds it.
	 */
	private static void bindTitleHandler() {
		try {
			IxcRegistry.bind(xletContext, "TitleChangeHandler", new TitleChangeHandler());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void unbindTitleHandler() {
		try {
			IxcRegistry.unbind(xletContext, "TitleChangeHandler");
		} catch (NotBoundException e) {
			e.printStackTrace();
		}
	}

	private static void openLocator(BDLocator loc) {
		try {
			// Only the first request creates a player; later ones reuse it and switch playlists. A
			// failure in createPlayer leaves player null.
			if (player != null) {
				return;
			}

			MediaLocator mediaLocator = new MediaLocator(loc.toString());
			attachPlayer(Manager.createPlayer(mediaLocator), loc.getPlayListId());
		} catch (Exception e) {
		}
	}

	private static void attachPlayer(Player player, int playListId) {
		PlaybackManager.player = player;
		PlaybackManager.playListId = playListId;
		// Listeners must exist before collectControls, which registers them on the controls it
		// finds.
		controllerListener = new ControllerEventListener();
		playbackListener = new PlaybackEventListener();
		angleChangeListener = new AngleEventListener();
		subtitleListener = new SubtitleStatusListener();
		mediaSelectListener = new MediaSelectionListener();
		collectControls();
		player.addControllerListener(controllerListener);
		prefetchPlayer();
	}

	/**
	 * Blocks until onPrefetchComplete sets prefetchDone, unless the player already reports
	 * Prefetched. wait releases LOCK, so the event thread can enter.
	 */
	private static void prefetchPlayer() {
		prefetchDone = false;
		player.prefetch();
		if (player.getState() == Controller.Prefetched) {
			return;
		}

		synchronized (LOCK) {
			// Looped, so a wake-up without the flag set waits again.
			while (!prefetchDone) {
				try {
					LOCK.wait();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Clears observer and callback before closing, so handlers triggered during teardown have no
	 * observer to call.
	 */
	public static void release() {
		observer = null;
		callback = null;
		closePlayer();
		unbindTitleHandler();
	}

	/**
	 * Detaches the listeners, then stops, deallocates and closes the player. Clearing player makes
	 * the next request create a new one.
	 */
	private static void closePlayer() {
		if (player == null) {
			return;
		}

		if (mediaSelectControl != null)
			mediaSelectControl.removeMediaSelectListener(mediaSelectListener);
		subtitleControl.removeSubtitleListener(subtitleListener);
		angleControl.removeAngleChangeListener(angleChangeListener);
		playbackControl.removePlaybackControlListener(playbackListener);
		player.removeControllerListener(controllerListener);
		player.stop();
		player.deallocate();
		player.close();
		player = null;
		playListId = -1;
	}

	/**
	 * Starts the whole title as a service in this xlet's service context, not as a playlist on the
	 * shared player.
	 */
	public static void playTitle(int title) {
		try {
			SIManager simgr = SIManager.createInstance();
			Title titleService = (Title)simgr.getService(new BDLocator(null, title, -1));
			ServiceContextFactory scf = ServiceContextFactory.getInstance();
			TitleContext tc = (TitleContext)scf.getServiceContext(xletContext);
			tc.start(titleService, true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void seekTo(long pos) {
		try {
			player.setMediaTime(new Time(pos));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int getSubtitleStream() {
		return subtitleControl.getCurrentStreamNumber();
	}

	public static boolean isSubtitleOn() {
		return subtitleControl.isSubtitlingOn();
	}

	public static int getAudioStream() {
		return audioControl.getCurrentStreamNumber();
	}

	public static void playItem(int playListId, int item, PlaybackObserver observer) {
		openAndPlay(playListId, item, -1, -1, -1, observer);
	}

	/**
	 * mark, mediaTime and stopTime of -1 mean unused; playItem passes -1 for all three.
	 */
	private static void openAndPlay(int playListId, int playItem, int mark, long mediaTime, long stopTime, PlaybackObserver observer) {
		try {
			// Read before openLocator, which sets player on first use, because only an existing
			// player needs stopping.
			boolean alreadyPlaying = (player != null);
			pendingLocator = new BDLocator(null, -1, playListId, playItem, mark, null);
			openLocator(pendingLocator);
			lastAudioRegister = -1;
			lastSubtitleRegister = -1;
			// The outgoing observer hears onBeforeReplace only while its playlist is still
			// running.
			if (PlaybackManager.observer != null && player.getState() == Controller.Started) {
				PlaybackManager.observer.onBeforeReplace();
			}

			// Switching the id here makes the filters drop events still reported for the old
			// playlist until the control reports the new one.
			PlaybackManager.playListId = playListId;
			PlaybackManager.observer = observer;
			pendingMediaTime = mediaTime;
			pendingStopTime = stopTime;
			if (alreadyPlaying) {
				stopPlayer();
			}

			startPendingLocator();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same wait pattern as prefetchPlayer, ended by onStopped. If the player is no longer
	 * Started after stop() returns, no wait happens.
	 */
	private static void stopPlayer() {
		stopDone = false;
		log("Stopping");
		player.stop();
		if (player.getState() != Controller.Started) {
			log("Stopped");
			return;
		}

		synchronized (LOCK) {
			while (!stopDone) {
				try {
					log("Waiting");
					LOCK.wait();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static void collectControls() {
		Control[] controls = player.getControls();
		for (int i = 0; i < controls.length; i++) {
			if (controls[i] instanceof SubtitlingControl) {
				subtitleControl = (SubtitlingControl)controls[i];
				subtitleControl.addSubtitleListener(subtitleListener);
			} else if (controls[i] instanceof PlaybackControl) {
				playbackControl = (PlaybackControl)controls[i];
				playbackControl.addPlaybackControlListener(playbackListener);
			} else if (controls[i] instanceof PlayListChangeControl) {
				playListControl = (PlayListChangeControl)controls[i];
			} else if (controls[i] instanceof PrimaryAudioControl) {
				// A PrimaryAudioControl overwrites audioControl; a plain AudioControl below is
				// used only while audioControl is still null.
				audioControl = (AudioControl)controls[i];
			} else if (controls[i] instanceof AudioControl) {
				if (audioControl == null)
					audioControl = (AudioControl)controls[i];
			} else if (controls[i] instanceof AngleControl) {
				angleControl = (AngleControl)controls[i];
				angleControl.addAngleChangeListener(angleChangeListener);
			} else if (controls[i] instanceof AWTVideoSizeControl) {
				videoSizeControl = (AWTVideoSizeControl)controls[i];
			} else if (controls[i] instanceof PiPControl && !(controls[i] instanceof AsynchronousPiPControl)) {
				// Asynchronous PiP controls skip this branch and reach their own branch below.
				pipControl = (PiPControl)controls[i];
			} else if (controls[i] instanceof PrimaryGainControl) {
				primaryGainControl = (PrimaryGainControl)controls[i];
			} else if (controls[i] instanceof SecondaryAudioControl) {
				secondaryAudioControl = (SecondaryAudioControl)controls[i];
			} else if (controls[i] instanceof SecondaryGainControl) {
				secondaryGainControl = (SecondaryGainControl)controls[i];
			} else if (controls[i] instanceof AsynchronousPiPControl) {
				asyncPipControl = (AsynchronousPiPControl)controls[i];
			} else if (controls[i] instanceof MediaSelectControl) {
				mediaSelectControl = (MediaSelectControl)controls[i];
				mediaSelectControl.addMediaSelectListener(mediaSelectListener);
			}
		}

	}

	/**
	 * StopAtTimeEvent and EndOfMediaEvent are JMF subclasses of StopEvent, so they must be tested
	 * before it to reach their own handlers.
	 */
	private static void dispatchControllerEvent(ControllerEvent ev) {
		if (ev instanceof StartEvent) {
			onStart();
		} else if (ev instanceof EndOfMediaEvent) {
			onEndOfMedia();
		} else if (ev instanceof StopAtTimeEvent) {
			onStopAtTime();
		} else if (ev instanceof StopEvent) {
			onStopped(ev);
		} else if (ev instanceof PrefetchCompleteEvent) {
			onPrefetchComplete();
		} else if (ev instanceof RateChangeEvent) {
			onRateChange();
		}
	}

	private static void onAngleChange(AngleChangeEvent ev) {
		if (playListId != currentPlayListId()) {
			return;
		}

		if (observer != null) {
			observer.onAngleChange(ev.getAngle());
		}
	}

	/**
	 * Fires onAudioChange or onSubtitleChange only when a stream register differs from the
	 * recorded value, then records the new value; an audio register going from 1 to 2 fires once.
	 */
	private static void notifyStreamChanges() {
		if (playListId != currentPlayListId()) {
			return;
		}

		if (observer == null || lastAudioRegister == -1
				|| lastSubtitleRegister == -1) {
			return;
		}

		int audio = readAudioRegister();
		if (lastAudioRegister != audio) {
			observer.onAudioChange(getAudioStream());
			lastAudioRegister = audio;
		}

		int subtitle = readSubtitleRegister();
		if (lastSubtitleRegister != subtitle) {
			observer.onSubtitleChange(getSubtitleStream(), isSubtitleOn());
			lastSubtitleRegister = subtitle;
		}
	}

	private static void onStopped(ControllerEvent ev) {
		log(String.valueOf(ev));
		synchronized (LOCK) {
			stopDone = true;
			log("Notify stopped");
			LOCK.notifyAll();
		}
	}

	private static void onStopAtTime() {
		if (playListId != currentPlayListId()) {
			return;
		}

		if (observer != null) {
			observer.onStopAtTime();
		}
	}

	private static void onRateChange() {
		if (playListId != currentPlayListId()) {
			return;
		}

		if (observer != null) {
			observer.onRateChange();
		}
	}

	private static void onPrefetchComplete() {
		synchronized (LOCK) {
			prefetchDone = true;
			LOCK.notifyAll();
		}
	}

	private static void onPlayItem(PlaybackPlayItemEvent ev) {
		if (playListId != currentPlayListId()) {
			return;
		}

		if (observer != null) {
			observer.onPlayItem(ev.getPlayItem());
		}
	}

	private static void onMark(PlaybackMarkEvent ev) {
		if (playListId != currentPlayListId()) {
			return;
		}

		if (observer != null) {
			observer.onMark(ev.getMark());
		}
	}

	private static void onStart() {
		if (playListId != currentPlayListId()) {
			return;
		}

		if (observer != null) {
			observer.onStart();
		}

		// Records the baseline that notifyStreamChanges compares against.
		lastAudioRegister = readAudioRegister();
		lastSubtitleRegister = readSubtitleRegister();
	}

	/**
	 * Prefers the playlist the control is actually playing. It falls back to the stored id when
	 * the control or its current playlist is missing, in which case the filters always pass.
	 */
	public static int currentPlayListId() {
		if (playListControl != null && playListControl.getCurrentPlayList() != null) {
				return playListControl.getCurrentPlayList().getPlayListId();
		} else {
			return playListId;
		}
	}

	private static void onEndOfMedia() {
		// Cleared before the filter, so stream change checks stop even when the ending playlist is
		// outdated.
		lastAudioRegister = -1;
		lastSubtitleRegister = -1;
		if (playListId != currentPlayListId()) {
			return;
		}

		if (observer != null) {
			observer.onEnd();
		}
	}

	/**
	 * Order matters: select the playlist, seek, then set or reset the stop time before start, so a
	 * stop time from an earlier request does not carry over.
	 */
	private static void startPendingLocator() {
		try {
			log("onStop " + pendingLocator);
			if (pendingLocator != null) {
				playListControl.selectPlayList(pendingLocator);
				if (pendingMediaTime >= 0) {
					seekTo(pendingMediaTime);
				}

				if (pendingStopTime >= 0) {
					player.setStopTime(new Time(pendingStopTime));
				} else {
					player.setStopTime(Clock.RESET);
				}

				pendingLocator = null;
				pendingMediaTime = -1L;
				pendingStopTime = -1L;
				if (observer != null) {
					// onReady runs on the requesting thread just before start().
					observer.onReady();
				}

				player.start();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			logError(ex);
		}
	}

	private static int readAudioRegister() {
		return PlayerRegisters.readPsr(RegisterAccess.PSR_AUDIO_STN);
	}

	private static int readSubtitleRegister() {
		return PlayerRegisters.readPsr(RegisterAccess.PSR_PG_TXTST_STN);
	}

	public static void log(String msg) {
	}

	public static void logError(Exception e) {
	}

	/**
	 * Called by the listener classes while they hold LOCK.
	 */
	static void forwardControllerEvent(ControllerEvent ev) {
		dispatchControllerEvent(ev);
	}

	static void forwardMarkEvent(PlaybackMarkEvent ev) {
		onMark(ev);
	}

	static void forwardPlayItemEvent(PlaybackPlayItemEvent ev) {
		onPlayItem(ev);
	}

	static void forwardAngleChange(AngleChangeEvent ev) {
		onAngleChange(ev);
	}

	static void onSelectionComplete() {
		notifyStreamChanges();
	}
}
