/*
 * One MediaPlayer at a time lives in static fields guarded by sLock, so the static getters can
 * answer the UI from any thread while the service instance handles commands. onStartCommand splits
 * each action string into an app id and a command name, dispatches the command, and stops the
 * service once the state is IDLE. Loading releases any old player, records the episode details and
 * starts an asynchronous prepare. onPrepared then applies any pending seek, starts or pauses
 * playback, and broadcasts load-complete. releasePlayer returns the state to IDLE on stop, reset,
 * completion or error, and foreground status is dropped on pause, completion or failure.
 */
package tv.wizzard.android.musicplayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;

import tv.wizzard.android.corelib.EpisodeViewActivity;
import tv.wizzard.android.corelib.LSLog;
import tv.wizzard.android.corelib.LSRemoteControlReceiver;
import tv.wizzard.android.corelib.LSRootActivity;
import tv.wizzard.android.corelib.LibsynToast;
import tv.wizzard.android.corelib.PlaythroughManager;
import tv.wizzard.android.corelib.ResumeManager;

/**
 * Plays one episode at a time over a MediaPlayer. Driven by started intents (see the get*Action getters);
 * the UI polls the static state and listens for the complete/seek-complete/load-complete broadcasts.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener {

	/**
	 * Actions have the form PREFIX + appId + ACTION_PART + name, so app "x" plays with
	 * "tv.wizzard.android.x.musicplayer.action.PLAY".
	 */
	private static final String PREFIX = "tv.wizzard.android.";
	private static final String ACTION_PART = ".musicplayer.action.";
	/**
	 * Every startForeground call uses this id, so each new notification replaces the previous one.
	 */
	private static final int NOTIFICATION_ID = 7331;

	private static final int IDLE = 0;
	private static final int PREPARING = 1;
	private static final int PAUSED = 2;
	private static final int PLAYING = 3;

	// All player access goes through sLock; the volatile fields may be read without it.
	private static final Object sLock = new Object();
	/**
	 * These non-volatile fields are read and written only while holding sLock.
	 */
	private static MediaPlayer sPlayer;
	private static MusicService sService;
	private static boolean sPlayWhenReady;
	/**
	 * When set, a seek on a loaded player starts playback once the seek completes. pause() clears
	 * it.
	 */
	private static boolean sStartAfterSeek;
	/**
	 * Milliseconds to seek to in onPrepared. Zero means no seek.
	 */
	private static int sPendingSeek;
	private static volatile int sState = IDLE;
	private static volatile long sCurrentId = 0;
	private static volatile int sCurrentShow = 0;
	private static volatile String sAppId;
	private static volatile int sBufferedPercent = 0;
	private static volatile boolean sDownloaded = false;

	/**
	 * Passed to stopSelf(int), which stops the service only if no newer start command has arrived.
	 */
	private volatile int mLastStartId;
	private String mCmdAppId;
	private String mAppTitle;
	private CharSequence mSongTitle;
	private int mIconId;

	private static String action(String appId, String name) {
		return PREFIX + appId + ACTION_PART + name;
	}

	public static String getUrlAction(String appId) { return action(appId, "URL"); }
	public static String getPlayAction(String appId) { return action(appId, "PLAY"); }
	public static String getPauseAction(String appId) { return action(appId, "PAUSE"); }
	public static String getStopAction(String appId) { return action(appId, "STOP"); }
	public static String getResetAction(String appId) { return action(appId, "RESET"); }
	public static String getSeekAction(String appId) { return action(appId, "SEEK"); }
	public static String getPlaythroughAction(String appId) { return action(appId, "PLAYTHROUGH"); }
	public static String getCurrentAction(String appId) { return action(appId, "CURRENT"); }

	public static String getCompleteIntentAction(String appId) { return PREFIX + appId + ".musicplayer.COMPLETE"; }
	public static String getSeekCompleteIntentAction(String appId) { return PREFIX + appId + ".musicplayer.SEEK_COMPLETE"; }
	public static String getLoadCompleteIntentAction(String appId) { return PREFIX + appId + ".musicplayer.LOAD_COMPLETE"; }

	public static boolean isPlaying() { return sState == PLAYING; }
	public static long getCurrentlyPlayingId() { return sCurrentId; }
	public static int getCurrentlyPlayingShow() { return sCurrentShow; }
	public static String getAppId() { return sAppId; }
	public static boolean getDownloadedState() { return sDownloaded; }
	public static int getBufferedPercent() { return sBufferedPercent; }

	public static boolean episodeIsPlaying(long id) { return sState == PLAYING && sCurrentId == id; }
	public static boolean episodeIsLoaded(long id) { return (sState == PLAYING || sState == PAUSED) && sCurrentId == id; }
	/**
	 * Unlike episodeIsLoaded, this also counts the PREPARING state.
	 */
	public static boolean episodeIsActive(long id) { return sState != IDLE && sCurrentId == id; }

	public static int getCurrentPosition() { return query(true, 0); }
	public static int getDuration() { return query(false, -1); }

	/**
	 * Returns the fallback when there is no player, while it is preparing, or when the player
	 * throws.
	 */
	private static int query(boolean position, int fallback) {
		synchronized (sLock) {
			if (sPlayer != null && (sState == PLAYING || sState == PAUSED)) {
				try {
					return position ? sPlayer.getCurrentPosition() : sPlayer.getDuration();
				} catch (Exception e) { }
			}
		}
		return fallback;
	}

	/** Releases the player unless it is playing or loading to play. Safe from any thread. */
	public static void cleanupPlayer() {
		MusicService service;
		synchronized (sLock) {
			// A playing player is kept, and so is one preparing to play. A paused one, or one
			// paused while preparing, is released.
			if (sPlayer == null || sState == PLAYING || (sState == PREPARING && sPlayWhenReady)) {
				return;
			}
			LSLog.i("MusicService: releasing idle player");
			releasePlayer();
			service = sService;
		}
		if (service != null) {
			// Called outside the lock. The service reference is captured inside it.
			service.stopSelf(service.mLastStartId);
		}
	}

	// Caller holds sLock.
	private static void releasePlayer() {
		if (sPlayer != null) {
			try {
				sPlayer.release();
			} catch (Exception e) { }
			sPlayer = null;
		}
		// sCurrentId is left untouched, so onCompletion can still read the finished episode's id.
		sState = IDLE;
		sPlayWhenReady = false;
		sStartAfterSeek = false;
		sPendingSeek = 0;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Lets the static cleanupPlayer reach the running instance.
		sService = this;
		try {
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			am.registerMediaButtonEventReceiver(new ComponentName(this, LSRemoteControlReceiver.class));
		} catch (Exception e) {
			LSLog.e("MusicService: could not register media button receiver " + e);
		}
	}

	@Override
	public void onDestroy() {
		synchronized (sLock) {
			releasePlayer();
		}
		stopForeground(true);
		try {
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			am.unregisterMediaButtonEventReceiver(new ComponentName(this, LSRemoteControlReceiver.class));
		} catch (Exception e) { }
		// Cleared only if no newer instance has replaced it.
		if (sService == this) {
			sService = null;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mLastStartId = startId;
		String action = intent != null ? intent.getAction() : null;
		int split = action != null ? action.indexOf(ACTION_PART) : -1;
		if (split < 0 || !action.startsWith(PREFIX)) {
			LSLog.e("MusicService: unknown command " + action);
			stopIfIdle();
			return START_NOT_STICKY;
		}
		// "tv.wizzard.android.x.musicplayer.action.SEEK" gives mCmdAppId "x" and cmd "SEEK".
		mCmdAppId = action.substring(PREFIX.length(), split);
		String cmd = action.substring(split + ACTION_PART.length());
		LSLog.i("MusicService: " + cmd);

		if (cmd.equals("URL")) {
			load(intent);
		} else if (cmd.equals("PLAY")) {
			play();
		} else if (cmd.equals("PAUSE")) {
			pause();
		} else if (cmd.equals("STOP")) {
			// STOP only releases a paused or idle player. A playing one survives, and the
			// notification is removed only if the state ended IDLE.
			cleanupPlayer();
			if (sState == IDLE) {
				stopForeground(true);
			}
		} else if (cmd.equals("RESET")) {
			synchronized (sLock) {
				// RESET releases the player whatever its state.
				releasePlayer();
			}
			stopForeground(true);
		} else if (cmd.equals("SEEK")) {
			seek(intent.getLongExtra("seek_pos", 0));
		} else if (cmd.equals("PLAYTHROUGH")) {
			long id = intent.getLongExtra("playthrough_id_override", 0);
			// A playthrough runs only for a positive episode id.
			if (id > 0) {
				runPlaythrough(id, intent.getStringExtra("playthrough_override"));
			}
		} else if (cmd.equals("CURRENT")) {
			// Missing extras default to the current episode and show.
			showCurrent(intent.getLongExtra("current_epid", sCurrentId), intent.getIntExtra("current_showid", sCurrentShow));
		}

		stopIfIdle();
		return START_NOT_STICKY;
	}

	private void load(Intent intent) {
		Uri uri = intent.getData();
		if (uri == null) {
			LSLog.e("MusicService: URL command without data");
			return;
		}
		long id = intent.getLongExtra("_id", 0);
		int resume = intent.getIntExtra("resume_position", 0);
		String appId = intent.getStringExtra("app_id");

		boolean loading;
		synchronized (sLock) {
			releasePlayer();
			// The app_id extra takes precedence over the app id parsed from the action.
			sAppId = appId != null ? appId : mCmdAppId;
			sCurrentId = id;
			sCurrentShow = intent.getIntExtra("destId", 0);
			sDownloaded = intent.getBooleanExtra("downloaded_state", false);
			// Starts at 100 for downloaded episodes and file: URIs and at 0 otherwise.
			// onBufferingUpdate overwrites it later.
			sBufferedPercent = sDownloaded || "file".equals(uri.getScheme()) ? 100 : 0;
			mAppTitle = intent.getStringExtra("app_title");
			mSongTitle = intent.getCharSequenceExtra("song_title");
			mIconId = intent.getIntExtra("icon_id", 0);
			// The player is built under the lock so no reader sees a half-set-up player.
			loading = startPlayer(uri, resume);
		}
		if (!loading) {
			// The state is IDLE here, so failed() broadcasts load-complete and stopIfIdle then
			// stops the service.
			failed();
			return;
		}
		startForeground(NOTIFICATION_ID, buildNotification());
		LSLog.i("MusicService: loading " + uri + " for episode " + id);
		// The resume episode is saved only after a load starts successfully.
		new ResumeManager().saveResumeEpisode(this, id);
	}

	// Caller holds sLock.
	private boolean startPlayer(Uri uri, int resume) {
		MediaPlayer mp = new MediaPlayer();
		mp.setOnPreparedListener(this);
		mp.setOnCompletionListener(this);
		mp.setOnSeekCompleteListener(this);
		mp.setOnBufferingUpdateListener(this);
		mp.setOnErrorListener(this);
		mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			mp.setDataSource(getApplicationContext(), uri);
			// Returns at once, and onPrepared follows later. sPlayer is assigned only after this
			// succeeds.
			mp.prepareAsync();
		} catch (Exception e) {
			LSLog.e("MusicService: cannot load " + uri + ": " + e);
			mp.release();
			return false;
		}
		sPlayer = mp;
		sState = PREPARING;
		// Every load auto-plays unless a PAUSE arrives before it is prepared.
		sPlayWhenReady = true;
		// A negative resume position becomes 0, which onPrepared treats as no seek.
		sPendingSeek = Math.max(resume, 0);
		return true;
	}

	private void play() {
		synchronized (sLock) {
			if (sState == PREPARING) {
				sPlayWhenReady = true;
			} else if (sState == PAUSED) {
				sPlayer.start();
				sState = PLAYING;
			} else {
				// An IDLE player is left alone and no notification is posted.
				return;
			}
		}
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	private void pause() {
		synchronized (sLock) {
			sStartAfterSeek = false;
			if (sState == PLAYING) {
				try {
					sPlayer.pause();
				} catch (Exception e) {
					LSLog.e("MusicService: pause failed " + e);
				}
				sState = PAUSED;
			} else if (sState == PREPARING) {
				// onPrepared will then leave the player PAUSED instead of starting it.
				sPlayWhenReady = false;
			} else {
				return;
			}
		}
		stopForeground(true);
	}

	private void seek(long pos) {
		synchronized (sLock) {
			if (sState == PLAYING || sState == PAUSED) {
				sStartAfterSeek = true;
				// A seek always resumes playback afterwards. For example, PAUSED plus a seek to
				// 30000 becomes PLAYING in onSeekComplete.
				sPlayer.seekTo((int) Math.max(pos, 0));
				return;
			}
			if (sState == PREPARING) {
				// Applied once prepared; the load-complete broadcast follows.
				sPendingSeek = (int) Math.max(pos, 0);
				return;
			}
		}
		// Nothing loaded: still answer so the caller's spinner goes away.
		broadcast(getSeekCompleteIntentAction(broadcastAppId()));
	}

	private void runPlaythrough(long completedId, String override) {
		// Playthrough errors are logged and not passed on to the command.
		try {
			PlaythroughManager manager = new PlaythroughManager(this);
			manager.setCompletedItem(completedId);
			manager.setPlaythroughOverride(override);
			manager.doPlaythrough();
		} catch (Exception e) {
			LSLog.e("MusicService: playthrough failed for " + completedId + ": " + e);
		}
	}

	private void showCurrent(long id, int destId) {
		if (id <= 0) {
			return;
		}
		Intent i = new Intent(this, EpisodeViewActivity.class);
		// Required when starting an Activity from a Service context.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("_id", id);
		i.putExtra("destId", destId);
		startActivity(i);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		boolean playing;
		synchronized (sLock) {
			// Ignores callbacks from a player that has since been released or replaced.
			if (mp != sPlayer || sState != PREPARING) {
				return;
			}
			if (sPendingSeek > 0) {
				// The seek is issued before start so playback resumes at the saved position.
				mp.seekTo(sPendingSeek);
				sPendingSeek = 0;
			}
			if (sPlayWhenReady) {
				mp.start();
				sState = PLAYING;
			} else {
				sState = PAUSED;
			}
			playing = sState == PLAYING;
		}
		LSLog.i("MusicService: prepared episode " + sCurrentId + (playing ? ", playing" : ", paused"));
		if (playing) {
			startForeground(NOTIFICATION_ID, buildNotification());
		} else {
			stopForeground(true);
		}
		// Sent for both outcomes so the UI can re-read isPlaying.
		broadcast(getLoadCompleteIntentAction(broadcastAppId()));
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		long id;
		synchronized (sLock) {
			if (mp != sPlayer) {
				return;
			}
			// Releasing here makes the state IDLE, so stopIfIdle below stops the service.
			releasePlayer();
			id = sCurrentId;
		}
		LSLog.i("MusicService: completed episode " + id);
		stopForeground(true);
		// Nothing left to resume.
		new ResumeManager().saveResumeEpisode(this, -1);

		Intent i = new Intent(getCompleteIntentAction(broadcastAppId()));
		i.putExtra("_id", id);
		sendBroadcast(i);

		// Playthrough runs here only when EpisodeViewActivity reports that its completion receiver
		// is not registered.
		if (!EpisodeViewActivity.completionReceiverRegistered()) {
			runPlaythrough(id, null);
		}
		stopIfIdle();
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		boolean started = false;
		synchronized (sLock) {
			if (mp != sPlayer) {
				return;
			}
			// Starts only for seeks made by seek() with no pause in between.
			if (sStartAfterSeek && sState == PAUSED) {
				mp.start();
				sState = PLAYING;
				started = true;
			}
			sStartAfterSeek = false;
		}
		if (started) {
			startForeground(NOTIFICATION_ID, buildNotification());
		}
		broadcast(getSeekCompleteIntentAction(broadcastAppId()));
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (mp == sPlayer) {
			// Written without the lock because the field is volatile, and clamped to 0..100.
			sBufferedPercent = Math.max(0, Math.min(100, percent));
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		synchronized (sLock) {
			if (mp != sPlayer) {
				// Returning true marks the error as handled, so MediaPlayer does not also call
				// onCompletion.
				return true;
			}
			releasePlayer();
		}
		LSLog.e("MusicService: player error " + what + "/" + extra + " for episode " + sCurrentId);
		failed();
		stopIfIdle();
		return true;
	}

	private void failed() {
		stopForeground(true);
		LibsynToast.show(this, "Unable to play this episode.");
		// Lets the caller drop its loading spinner; it then sees nothing is playing.
		broadcast(getLoadCompleteIntentAction(broadcastAppId()));
	}

	private void stopIfIdle() {
		// Also checked after errors and completion, with the latest start id.
		if (sState == IDLE) {
			stopSelf(mLastStartId);
		}
	}

	private String broadcastAppId() {
		// Falls back to the last command's app id before any load has set sAppId.
		return sAppId != null ? sAppId : mCmdAppId;
	}

	private void broadcast(String action) {
		sendBroadcast(new Intent(action));
	}

	@SuppressWarnings("deprecation")
	private Notification buildNotification() {
		long id = sCurrentId;
		Intent i = new Intent(this, LSRootActivity.class);
		// The action is unique per episode, so PendingIntents for different episodes are not
		// merged. FLAG_UPDATE_CURRENT refreshes the extras of the same one.
		i.setAction("lsmp" + id);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("lsmp_episode", id);
		i.putExtra("destId", sCurrentShow);
		PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

		// Uses the platform play icon when no icon_id was supplied.
		return new Notification.Builder(this).setSmallIcon(mIconId != 0 ? mIconId : android.R.drawable.ic_media_play)
				.setContentTitle(mAppTitle)
				.setContentText(mSongTitle)
				.setContentIntent(pi)
				.setOngoing(true)
				.build();
	}
}
