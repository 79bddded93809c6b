/*
 * Plays one video full screen and resumes it from a saved position, taking the source either from
 * the launching intent's extras or from a Bundle kept across a configuration change. onCreate
 * releases the music player and registers a headset receiver, then starts a worker thread that
 * opens the episode database, picks the path and resume point, and posts every VideoView call to
 * the UI thread. onPause writes the current position to the database, onResume reads it back and
 * seeks, and onRetainNonConfigurationInstance packs path and position for the next instance. When
 * playback completes the activity finishes and, 500 ms later, broadcasts a completion intent
 * carrying the episode id.
 */
package tv.wizzard.android.corelib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.Map;

import tv.wizzard.android.musicplayer.MusicService;

public class LSVideoView extends Activity {

	/**
	 * Stays "" when the intent has no extras, which sends the worker thread into the network error
	 * branch.
	 */
	private String mPath = "";
	private String mTitle = "";
	private VideoView mVideoView;
	/**
	 * Position in milliseconds, as used by getCurrentPosition and seekTo; it is divided by 1000
	 * before being formatted as a time string.
	 */
	private int mPos = 0;
	/**
	 * Episode row id from the long "id" extra, cast to int; it keys the saved position in the
	 * database and travels as arg1 of the completion message.
	 */
	private int mDbId;
	private EpisodeDbAdapter mEpisodeDbHelper;
	/**
	 * Set when an unplug pauses the video; a replug clears it only once playback has moved past
	 * position 0.
	 */
	private boolean headsetPause = false;
	/**
	 * Built from the "destId" extra, handed to getPreviousPlayPosition and released in onDestroy.
	 */
	private LSShow show = null;
	private BroadcastReceiver mHeadsetReceiver;

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityEnded in onStop.
		new ResumeManager().activityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		new ResumeManager().activityEnded(this);
	}

	@SuppressWarnings("unused")
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Any exception is swallowed so that the video still opens if the release fails.
		try {
			// release the media player (music player/podcast player)
			MusicService.cleanupPlayer();
		} catch (Exception ex) {
		}

		registerHeadsetAction();

		// show without title bar or notification bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.video_view);

		mVideoView = (VideoView) findViewById(R.id.surface_view);

		// Non-null only when a previous instance returned its Bundle from
		// onRetainNonConfigurationInstance; this picks the branch the worker thread takes.
		final Bundle returnData = (Bundle) getLastNonConfigurationInstance();

		// The database access and resolveUrl run here, off the UI thread; every VideoView and
		// toast call is posted back through runOnUiThread.
		Runnable playVideo = new Runnable() {
			@Override
			public void run() {
				String resumeMsg = "";
				ensureDatabase();
				if (returnData == null) {
					LSLog.f("VIDEOVIEW RETURN DATA WAS NULL");
					Bundle extras = getIntent().getExtras();
					if (extras != null) {
						mPath = extras.getString("url");
						mTitle = extras.getString("title");
						String downloaded = extras.getString("downloaded");
						mDbId = (int) extras.getLong("id");
						int destId = (int) extras.getLong("destId");
						show = new LSShow(LSVideoView.this, destId);
						// A downloaded local path wins over the stream; otherwise the "url" entry
						// of resolveUrl's map replaces the path.
						if (!LSUtils.empty(downloaded))
							mPath = downloaded;
						else {
							Map<String, String> resolveMap = LSUtils.resolveUrl(mPath);
							mPath = resolveMap.get("url");
						}
						setTitle(mTitle + "  ::  Watch Video");
					} else {
						LSLog.i("VIDEO VIEW PATH is full of fail");
					}
					if (!LSUtils.empty(mPath)) {
						// A stored position of 0 or less leaves mPos unchanged.
						if (!LSUtils.empty(mDbId)) {
							int resumeTime = getDbPlaybackPosition(mDbId);
							if (resumeTime > 0)
								mPos = resumeTime;
						}
						if (mPos > 0 && mVideoView.getDuration() - mPos >= 2000) {
							// NOTE: don't bother resuming at beginning or end
							LSLog.f("RESUMING PLAYBACK, POS IS " + mPos);
							// For example, mPos 65000 passes 65 seconds to niceTimeString.
							resumeMsg = "Resuming playback at "
									+ LSUtils.niceTimeString(mPos/1000) +" ...";
						} else {
							resumeMsg = "Please wait while the media loads...";
						}
						// Copied into a final local so the inner Runnable can capture it.
						final String msg = resumeMsg;
						runOnUiThread(new Runnable() {
							public void run() {
								LibsynToast.show(LSVideoView.this, msg);
								mVideoView.setVideoURI(Uri.parse(mPath));
								MediaController mController = new MediaController(
										LSVideoView.this);
								mVideoView.setMediaController(mController);
								mVideoView.requestFocus();
								mVideoView
										.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
											@Override
											public void onPrepared(
													MediaPlayer mp) {
												mVideoView.start();
												// NOTE: don't bother resuming at end
												if (mVideoView.getDuration() - mPos >= 2000) {
													LSLog.f("RESUMING VIDEO AT "
															+ mPos + " which is "+ LSUtils.niceTimeString(mPos/1000));
													mVideoView.seekTo(mPos);	
													
												}
											}
										});
								mVideoView
										.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
											@Override
											public void onCompletion(
													MediaPlayer vmp) {
												// The activity finishes first, and the broadcast is
												// posted through a Handler bound to the current
												// thread's looper so that it goes out 500 ms later.
												finish();
												class DelayBroadcast extends
														Handler {
													@Override
													public void handleMessage(
															Message msg) {
														String appid = (String) msg.obj;
														long DbId = msg.arg1;
														Intent i = new Intent();
														// The action is derived from the app id string, and
														// the episode id is widened to a long under "_id".
														i.setAction(MusicService.getCompleteIntentAction(appid));
														i.putExtra("_id", DbId);
														sendBroadcast(i);
													}
												}
												Handler delayBroadcast = new DelayBroadcast();
												Message m = new Message();
												m.obj = getString(R.string.app_id);
												m.arg1 = mDbId;
												delayBroadcast.sendMessageDelayed(m,
														500);
											}
										});
							}
						});
					} else {
						// stop! path is a fail! post message to show an error explanation overlaid on the screen
						try {
							runOnUiThread(new Runnable() {
								public void run() {
									LibsynToast.show(
											LSVideoView.this,
											"Network Error!!  Please check your connection, or submit a report via Troubleshooting in the Contact tab");
								}
							});
						} catch (Exception ex) {
							LSLog.i("video view exception showing fail message");
						}
					}
				} else {
					// The retained path is already resolved, so the database and resolveUrl steps
					// are skipped and playback seeks straight to the saved position.
					mPath = returnData.getString("path");
					mPos = returnData.getInt("pos");
					LSLog.f("VIDEOVIEW RETURN DATA WAS ___NOT___ NULL AND HAS path: "
									+ mPath + " pos: " + mPos);
					runOnUiThread(new Runnable() {
						public void run() {
							mVideoView.setVideoURI(Uri.parse(mPath));
							mVideoView.seekTo(mPos);
							mVideoView.start();
						}
					});
				}
			}
		};

		Thread t = new Thread(playVideo);
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();

		// for finishing on destroy action situation
		LSApplication.addActivity(this);

	}

	/**
	 * Synchronized because the worker thread and the lifecycle callbacks both call it; it creates
	 * the adapter once and reopens it if it has been closed, logging any failure instead of
	 * throwing.
	 */
	public synchronized void ensureDatabase() {

		try {
			// see if the database is open - open it if not
			if (mEpisodeDbHelper == null) {
				mEpisodeDbHelper = new EpisodeDbAdapter(getApplicationContext());
				mEpisodeDbHelper.open();
			} else {
				if (!mEpisodeDbHelper.isOpen()) {
					mEpisodeDbHelper.open();
				}
			}
		} catch (Exception ex) {

			LSLog.e("ENSURE DATABASE FAIL " + ex);

		}

	}

	/**
	 * Failures are logged rather than thrown, so onPause always reaches super.onPause.
	 */
	public void updateDbPlaybackPosition(int playingId, int savePosition) {
		try {
			ensureDatabase();
			mEpisodeDbHelper.updatePreviousPlayPosition((long) playingId, savePosition);

		} catch (Exception ex) {

			LSLog.e("error updating previous playback position to "
					+ savePosition);
		}
	}

	/**
	 * Returns 0 on any failure, which callers treat as no resume point.
	 */
	public int getDbPlaybackPosition(int playingId) {

		int ret = 0;

		try {
			ensureDatabase();
			ret = mEpisodeDbHelper.getPreviousPlayPosition((long) playingId, show);
		} catch (Exception ex) {

			LSLog.e("error getting playback position from db for item id "
					+ playingId);

		}

		return ret;

	}

	public void registerHeadsetAction() {
		IntentFilter _filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		_filter.setPriority(999);
		registerReceiver(mHeadsetReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle b = intent.getExtras();
				int state = b.getInt("state");
				String device = b.getString("name");
				int microphone = b.getInt("microphone");

				// A state of 0 always pauses; the flag lets a later state of 1 be recognised as a
				// replug after a pause.
				if (state == 0) {
					// state 0 is headset unplugged, state 1 is headset plugged
					// in. pause playback on earphones unplug
					mVideoView.pause();
					headsetPause = true;
				} else if (headsetPause && state == 1) {

					// for videoview, only if video has started playing, not buffering
					if (mVideoView.getCurrentPosition() > 0) {
						headsetPause = false;
					}

				}

			}
		}, _filter);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The live position is read here so the next instance can seek to it, since mPos may be
		// stale.
		mPos = mVideoView.getCurrentPosition();
		// These will survive rotation (and at least some other configuration
		// changes):
		LSLog.f("SAVING VIDEO PLAYBACK POSITION as " + mPos);
		Bundle data = new Bundle();
		data.putString("path", mPath);
		data.putInt("pos", mPos);
		return data;
	}

	// respond to getting phone call / losing focus
	@Override
	protected void onPause() {

		// Saved on every pause so that onResume and later launches of the same episode can restore
		// it.
		mPos = mVideoView.getCurrentPosition();
		updateDbPlaybackPosition(mDbId, mPos);
		LSLog.i("video paused. position is " + mPos);
		super.onPause();
	}

	// respond to regaining focus of application
	@Override
	protected void onResume() {

		// The position is read back from the database instead of using the in-memory mPos.
		mPos = getDbPlaybackPosition(mDbId);
		LSLog.i("video resuming. position is " + mPos);
		mVideoView.seekTo(mPos);
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made by registerHeadsetAction in onCreate.
		unregisterReceiver(mHeadsetReceiver);
		if (show != null)
			show.releaseShow();
		LSApplication.removeActivity(this);
	}
}
