/*
 * Drives the app's MusicService from its own screens, covering play, seek, pause and resume, Play
 * Through, completion, Now Playing, the notification, Exit, leaving the screen and an unplayable
 * stream. Robolectric only records the service intents the screens start, so deliver() hands each
 * one to a single MusicService built when first needed. Before handing on an intent that carries a
 * URL, deliver registers that media with the current mediaMs, plus the failure if one is set. The
 * tests then run the looper until MusicService's static queries report the expected state. The
 * service built here is destroyed after each test.
 */
package tv.wizzard.android.corelib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import tv.wizzard.android.musicplayer.MusicService;

/** The audio player driven from the app's own screens. */
public class MusicServiceTest extends Phone {

	/**
	 * The application, on which Robolectric records the services and activities the app starts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Null until deliver first has an intent to hand on; one service instance serves the whole
	 * test.
	 */
	private ServiceController<MusicService> service;
	/**
	 * Incremented before each delivery, so each intent gets its own start id, the first being 1.
	 */
	private int startId;
	/**
	 * Length in milliseconds of the media deliver registers; 600000 is ten minutes, far past
	 * waitFor's 20-second limit, so playback does not end by itself unless a test lowers it, as to
	 * 2000.
	 */
	private int mediaMs = 600000;
	/**
	 * When set, each URL that deliver registers afterwards fails with this exception.
	 */
	private IOException failure;
	/**
	 * The data URL of the last intent deliver handed on, checked by tests for which episode file
	 * was requested.
	 */
	private String lastUrl;

	@After
	public void stopService() {
		// Destroys the service only if a test delivered at least one intent.
		if (service != null)
			service.destroy();
	}

	/** Hands the app's started service intents to the service, as the system would; the host registers the media. */
	private void deliver() {
		Intent i;
		// Hands on every queued service start in order; getNextStartedService returns null when
		// the queue is empty.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			// Only intents with a data URI have media registered; the rest reach the service
			// unchanged.
			if (i.getData() != null) {
				lastUrl = i.getData().toString();
				DataSource source = DataSource.toDataSource(lastUrl);
				// The 300 ms preparation delay means preparing the media takes looper time, so the
				// loading state can be seen before playback begins.
				ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(mediaMs, 300));
				if (failure != null)
					ShadowMediaPlayer.addException(source, failure);
			}
			if (service == null)
				service = Robolectric.buildService(MusicService.class).create();
			service.get().onStartCommand(i, 0, ++startId);
		}
	}

	/** Taps the list row whose title starts so, and opens the episode screen it starts. */
	private ActivityController<EpisodeViewActivity> openEpisode(Activity root, String title) {
		ListView list = (ListView) root.findViewById(android.R.id.list);
		for (int p = 0; p < list.getAdapter().getCount(); p++) {
			View row = list.getAdapter().getView(p, null, list);
			// Rows match by the start of their text1 title, and the first match wins.
			if (((TextView) row.findViewById(R.id.text1)).getText().toString().startsWith(title)) {
				shadowOf(list).performItemClick(p);
				// The started intent is built into an activity through setup (create, start,
				// resume).
				return Robolectric.buildActivity(EpisodeViewActivity.class, shadowOf(root).getNextStartedActivity()).setup();
			}
		}
		// Fails the test when no row's title starts with the given text.
		throw new AssertionError("no row " + title);
	}

	private static long id(Activity eva) {
		// Falls back to 0 when the screen was started without an "_id" extra.
		return eva.getIntent().getLongExtra("_id", 0);
	}

	private static String title(Activity eva) {
		return ((TextView) eva.findViewById(R.id.title)).getText().toString();
	}

	private static boolean shows(Activity eva, int drawable) {
		// Robolectric records the resource a drawable was created from, so comparing it tells
		// which play or pause image the button shows.
		return shadowOf(eva.findViewById(R.id.play_pause).getBackground()).getCreatedFromResId() == drawable;
	}

	/** Taps Play and lets the service load the episode until the screen hears it is playing. */
	private EpisodeViewActivity play(EpisodeViewActivity eva) throws Exception {
		eva.findViewById(R.id.play_pause).performClick();
		// The tap must show a progress dialog at once, before the service has even been given the
		// request.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		deliver();
		// Waits until the service reports this episode playing and the progress dialog is gone.
		Phone.waitFor(() -> MusicService.episodeIsPlaying(id(eva)) && !ShadowDialog.getLatestDialog().isShowing());
		return eva;
	}

	@Test
	public void playFromEpisodeScreen() throws Exception {
		EpisodeViewActivity eva = play(openEpisode(Phone.openShow(1001), "Two-quality").get());
		// The requested file is the one for episode 101.
		assertTrue(lastUrl.endsWith("/files/mb-101.mp3"));
		assertTrue(shows(eva, R.drawable.pause_button_dynamic));
		assertTrue(eva.findViewById(R.id.forward_30).isEnabled());
	}

	/** Skip forward, pause and leave; back on the episode, Play resumes where it was left. */
	@Test
	public void seekPauseAndResumeWhereLeft() throws Exception {
		Activity root = Phone.openShow(1001);
		EpisodeViewActivity eva = play(openEpisode(root, "Two-quality").get());
		// Skip forward 30 seconds; the skip reaches the service through deliver.
		eva.findViewById(R.id.forward_30).performClick();
		deliver();
		Phone.waitFor(() -> MusicService.getCurrentPosition() >= 30000 && !ShadowDialog.getLatestDialog().isShowing());

		// A second tap on the same button pauses; the episode stays loaded so a later Play can
		// resume.
		eva.findViewById(R.id.play_pause).performClick();
		deliver();
		assertFalse(MusicService.isPlaying());
		assertTrue(MusicService.episodeIsLoaded(id(eva)));
		Phone.waitFor(() -> shows(eva, R.drawable.play_button_dynamic));

		// Leaving the screen may start service intents, which deliver hands on before the episode
		// is reopened.
		eva.onBackPressed();
		deliver();
		play(openEpisode(root, "Two-quality").get());
		// Resuming shows a progress dialog whose message starts with the resume text instead of a
		// plain load.
		assertTrue(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("Resuming playback at: "));
		// The position kept from before the pause is at least the 30 seconds skipped.
		assertTrue(MusicService.getCurrentPosition() >= 30000);
	}

	/** Play Through on the playing episode's screen starts the next episode in the list's order (older). */
	@Test
	public void playThroughStartsTheNextEpisode() throws Exception {
		// Play Through is tapped on the screen of the episode that is playing.
		play(openEpisode(Phone.openShow(1001), "Two-quality").get()).findViewById(R.id.play_through).performClick();
		deliver();
		// The next episode's screen is started through the application and is marked as a
		// playthrough.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertTrue(next.getBooleanExtra("isPlaythrough", false));
		assertTrue(title(Phone.open(next)).startsWith("Episode 30"));
	}

	/** Continuous playback (Stream, oldest first) reaches premium 105, logged out: it opens locked and does not play. */
	@Test
	public void continuousPlaybackNeverStartsALockedEpisode() throws Exception {
		Activity root = Phone.openShow(1001);
		// Installs the show through its options menu, which Stream needs to list its episodes.
		DownloadTest.menu(root, R.id.install_show);
		DownloadTest.openEpisode(root, "Video from the studio").findViewById(R.id.play_pause).performClick(); // 102 played
		Activity stream = Phone.openTab("stream");
		ListView list = (ListView) stream.findViewById(R.id.netEpisodeList);
		shadowOf(list).performItemClick(Phone.rowTitles(list).indexOf("Two-quality audio special"));
		// Set before play() so deliver registers this episode as two seconds long, an end the
		// looper reaches within waitFor's limit.
		mediaMs = 2000;
		EpisodeViewActivity eva = play(Phone.openNext(stream));
		// On completion the playing screen finishes and starts the next episode's screen.
		Phone.waitFor(() -> eva.isFinishing());

		EpisodeViewActivity locked = Phone.open(shadowOf(eva).getNextStartedActivity());
		assertEquals("Premium members episode", title(locked));
		// Hands on any service start the locked screen made, so the asserts below see what the
		// service was actually given.
		deliver();
		assertTrue(shows(locked, R.drawable.play_button_locked));
		assertFalse(MusicService.episodeIsActive(id(locked)));
		// The premium episode's file was never requested from the service.
		assertFalse(lastUrl.endsWith("/files/mb-105.mp3"));
	}

	@Test
	public void completionPlaysTheNextEpisode() throws Exception {
		// Show 1001's continuous-playback setting is stored before any screen opens.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("1001.continuousPlayback", "2").commit();
		mediaMs = 2000;
		EpisodeViewActivity eva = play(openEpisode(Phone.openShow(1001), "Two-quality").get());
		// Two seconds of media end within the wait; the screen finishing marks the completion.
		Phone.waitFor(() -> eva.isFinishing());

		Intent next = shadowOf(eva).getNextStartedActivity();
		assertTrue(next.getBooleanExtra("isPlaythrough", false));
		EpisodeViewActivity nextEva = Phone.open(next);
		assertTrue(title(nextEva).startsWith("Episode 30"));
		// The next screen asks the service to play, and deliver hands that request on.
		deliver();
		Phone.waitFor(() -> MusicService.episodeIsPlaying(id(nextEva)));
		// The requested file is episode 30's.
		assertTrue(lastUrl.endsWith("/files/mb-30.mp3"));
	}

	@Test
	public void nowPlayingReopensThePlayingEpisode() throws Exception {
		Activity root = Phone.openShow(1001);
		EpisodeViewActivity playing = play(openEpisode(root, "Two-quality").get());
		EpisodeViewActivity other = openEpisode(root, "Episode 30").get();
		View nowPlaying = other.findViewById(R.id.now_playing);
		// The Now Playing control sits in a container that shows only while another episode is
		// playing.
		assertEquals(View.VISIBLE, ((View) nowPlaying.getParent()).getVisibility());

		nowPlaying.performClick();
		deliver();
		// The reopened screen is started through the application, not from the other screen.
		EpisodeViewActivity reopened = Phone.open(shadowOf(app).getNextStartedActivity());
		assertEquals(id(playing), id(reopened));
		assertTrue(shows(reopened, R.drawable.pause_button_dynamic));
	}

	@Test
	public void notificationTapReopensTheEpisode() throws Exception {
		EpisodeViewActivity eva = play(openEpisode(Phone.openShow(1001), "Two-quality").get());
		// Playing put the service in the foreground with a notification; its content intent is
		// what a tap on it sends.
		Notification n = shadowOf(service.get()).getLastForegroundNotification();
		n.contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		// The tap starts the root screen, which in turn opens the episode it names.
		ActivityController<LSRootActivity> root = Robolectric.buildActivity(LSRootActivity.class, tap).setup();
		EpisodeViewActivity reopened = Phone.openNext(root.get());
		assertEquals(id(eva), id(reopened));
		assertEquals("Two-quality audio special", title(reopened));

		// A second tap reaches the running root (single top) through onNewIntent.
		root.pause().newIntent(tap).resume();
		// The root screen starts the episode screen again from the second intent.
		assertEquals(id(eva), shadowOf(root.get()).getNextStartedActivity().getLongExtra("_id", 0));
	}

	@Test
	public void exitPausesPlayback() throws Exception {
		Activity root = Phone.openShow(1001);
		// The show is installed before playing, as the Exit test needs.
		DownloadTest.menu(root, R.id.install_show);
		EpisodeViewActivity eva = play(openEpisode(root, "Two-quality").get());
		assertTrue(DownloadTest.menu(root, R.id.menu_list_exit));
		// Hands on the service starts that Exit made, such as a pause.
		deliver();
		assertTrue(root.isFinishing());
		assertFalse(MusicService.episodeIsPlaying(id(eva)));
	}

	@Test
	public void leavingTheScreenKeepsPlayingAndBackStopsWhenPaused() throws Exception {
		ActivityController<EpisodeViewActivity> screen = openEpisode(Phone.openShow(1001), "Two-quality");
		EpisodeViewActivity eva = play(screen.get());
		// Pausing and resuming the episode screen leaves playback running.
		screen.pause().resume();
		assertTrue(MusicService.episodeIsPlaying(id(eva)));

		// Pausing first, then going back, makes the service unload the episode and stop itself.
		eva.findViewById(R.id.play_pause).performClick();
		deliver();
		eva.onBackPressed();
		deliver();
		assertFalse(MusicService.episodeIsLoaded(id(eva)));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void unplayableStreamSaysSoAndDropsTheSpinner() throws Exception {
		// Set before the tap, so deliver registers this episode's URL as failing.
		failure = new IOException("no route");
		EpisodeViewActivity eva = openEpisode(Phone.openShow(1001), "Two-quality").get();
		eva.findViewById(R.id.play_pause).performClick();
		deliver();
		// On failure the progress dialog closes and the button returns to Play.
		Phone.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && shows(eva, R.drawable.play_button_dynamic));
		// Phone.toast reads the text view inside the latest toast's own layout.
		assertEquals("Unable to play this episode.", Phone.toast());
		assertFalse(MusicService.episodeIsActive(id(eva)));
	}
}
