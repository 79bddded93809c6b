/*
 * Tests of the episode screen reached by tapping rows of show 1001's list: its fields, artwork
 * saved under the files directory, the quality-dependent stream URL, and the text-only layout.
 * They also cover the empty screen for a show with no stored episodes, the error for a video
 * without an address, and the resume prompt after time away. Started activities and services are
 * read from Robolectric's queues, not launched.
 */
package tv.wizzard.android.corelib;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The episode screen reached from a show's list: viewing an episode, the resume prompt. */
public class EpisodeViewTest extends Phone {

	@Test
	public void viewAnEpisodeWithArtworkAndQuality() throws Exception {
		String server = Phone.backend();
		LSRootActivity root = Phone.openShow(1001);
		// Row 4 is the two-quality audio episode.
		final EpisodeViewActivity episode = tapRow(root, 4);
		assertEquals("Two-quality audio special", text(episode, R.id.title));
		assertEquals("Thursday, Feb 1 2024", text(episode, R.id.release));
		assertTrue(text(episode, R.id.body).startsWith("Audio in high and low quality.\nLinks: show notes"));

		final ImageView thumb = (ImageView) episode.findViewById(R.id.thumbnail);
		// Thumbnail and background load later; both must be set before the saved files are
		// checked.
		Phone.waitFor(() -> thumb.getDrawable() != null && episode.findViewById(R.id.layoutcontainer).getBackground() != null);
		String files = Arrays.toString(episode.getFilesDir().list());
		assertTrue(files, files.contains("morningbrewthumbnails") && files.contains("files-episode-thumb.png"));
		assertTrue(files, files.contains("morningbrewbackgrounds") && files.contains("files-episode-bg.png"));
		thumb.performClick();
		// Tapping the thumbnail starts an activity whose data is the image's backend URL.
		assertEquals(server + "/files/episode-thumb.png", Shadows.shadowOf(episode).getNextStartedActivity().getDataString());

		episode.findViewById(R.id.more_episodes).performClick();
		assertTrue(episode.isFinishing());

		// With the show's highQuality preference off, play must use the low-quality file.
		PreferenceManager.getDefaultSharedPreferences(root).edit().putBoolean("1001.highQuality", false).commit();
		tapRow(root, 4).findViewById(R.id.play_pause).performClick();
		assertEquals(server + "/files/mb-101-low.mp3", lastStartedUrl());

		// a text-only episode has no player
		EpisodeViewActivity text = tapRow(root, 1);
		// Visibility is checked on the controls' parent containers, which are what the screen
		// hides or shows.
		assertEquals(View.GONE, ((View) text.findViewById(R.id.play_pause).getParent()).getVisibility());
		assertEquals(View.VISIBLE, ((View) text.findViewById(R.id.text_button).getParent()).getVisibility());
	}

	/** Now Playing for a show with no stored episodes opens the empty episode screen; a video without an address says so. */
	@Test
	public void nowPlayingWithoutEpisodesAndVideoWithoutAddress() throws Exception {
		Phone.allShows();
		Application app = RuntimeEnvironment.getApplication();
		// Show 1004 with now_playing has no stored episodes, so the title stays empty.
		EpisodeViewActivity episode = Phone.open(new Intent(app, EpisodeViewActivity.class).putExtra("destId", 1004).putExtra("now_playing", true));
		assertEquals("", text(episode, R.id.title));

		// An empty url makes the video screen show its network error toast.
		Phone.open(new Intent(app, LSVideoView.class).putExtra("url", "").putExtra("title", "Clip").putExtra("destId", 1001L));
		Phone.waitFor(() -> Phone.toast() != null && Phone.toast().startsWith("Network Error!!"));
	}

	@Test
	public void resumePromptAfterTenMinutesAway() throws Exception {
		LSRootActivity root = Phone.openShow(1001);
		// Row 3 is a video episode; its play button starts LSVideoView.
		EpisodeViewActivity video = tapRow(root, 3);
		long rowId = video.getIntent().getLongExtra("_id", 0);
		video.findViewById(R.id.play_pause).performClick();
		assertEquals(LSVideoView.class.getName(), Shadows.shadowOf(video).getNextStartedActivity().getComponent().getClassName());
		// Starting playback records the episode's row id as resume_episode.
		assertEquals(rowId, LSUtils.getIntPref(root, "resume_episode"));

		// back after two minutes: no prompt
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Two minutes away: the latest alert dialog is still the same object, so no prompt was
		// shown.
		reopenAfter(120);
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

		// back after eleven minutes: the prompt, and "Yes" opens the episode, which plays at once
		LSRootActivity again = reopenAfter(660);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Would you like to resume where you left off?", Shadows.shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.waitFor(() -> true);
		Intent resume = Shadows.shadowOf(again).getNextStartedActivity();
		assertEquals(rowId, resume.getLongExtra("_id", 0));
		assertEquals(1001, resume.getIntExtra("destId", 0));
		EpisodeViewActivity resumed = Phone.open(resume);
		assertEquals(LSVideoView.class.getName(), Shadows.shadowOf(resumed).getNextStartedActivity().getComponent().getClassName());
	}

	/** The user left the app `seconds` ago (its activities stopped, the process gone) and starts the show again. */
	private static LSRootActivity reopenAfter(int seconds) {
		Application app = RuntimeEnvironment.getApplication();
		// Stored in seconds since the epoch; for 660 this is now − 660.
		LSUtils.setIntPref(app, "resume_time", (int) (System.currentTimeMillis() / 1000) - seconds);
		// Zero counted activities stands in for the process having gone away.
		ReflectionHelpers.setStaticField(ResumeManager.class, "mActivityCount", 0);
		return Phone.open(new Intent(app, LSRootActivity.class).putExtra("destId", 1001));
	}

	private static EpisodeViewActivity tapRow(LSRootActivity root, int position) {
		Shadows.shadowOf((ListView) root.findViewById(android.R.id.list)).performItemClick(position);
		return Phone.openNext(root);
	}

	private static String text(EpisodeViewActivity episode, int id) {
		return ((TextView) episode.findViewById(id)).getText().toString();
	}

	/** The stream URL of the latest intent the app sent to a service (MusicService's url action). */
	private static String lastStartedUrl() {
		String url = null;
		Intent i;
		// Drains every queued started-service intent and keeps the data of the last one that has
		// data; null when none has.
		while ((i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (i.getData() != null)
				url = i.getDataString();
		return url;
	}
}
