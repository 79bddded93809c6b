package tv.wizzard.android.corelib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import tv.wizzard.android.musicplayer.MusicService;

/**
 * Offers to resume an interrupted episode when the app comes back to the foreground.
 */
public class ResumeManager {
    /**
     * Static, so one count is shared app-wide even though each activity creates a new
     * ResumeManager in onStart and onStop.
     */
    private static int mActivityCount = 0;

    public void activityStarted(Context ctx) {
        mActivityCount++;
        // Only the first visible activity (count going 0 to 1) prompts. Nothing is shown while
        // music plays or over the video view.
        if (mActivityCount == 1 && !MusicService.isPlaying() && !(ctx instanceof LSVideoView)) {
            // Checks to see if we were previously resuming an episode.  If so, pop a dialog asking if they want to resume.
            // If not consumed, erase the resume.
            // Check the prefs for a resume episode.
            
            // Don't annoy the user if they've only been out a few minutes.  Skip this if there isn't a resume time set
            long currentTime = System.currentTimeMillis()/1000;
            // Stored in seconds. Values of 1 or less are treated as unset, so the 600-second grace
            // period is skipped.
            long resumeTime = LSUtils.getIntPref(ctx, "resume_time");
            if (resumeTime > 1) {
                long elapsedSeconds = (currentTime - resumeTime);
                if (elapsedSeconds < 600) { // let's use 10 minutes.
                    return;
                }
            }
            
            // -1 means no pending resume. Row ids pass through an int preference, so they are
            // truncated to 32 bits.
            long resumeEpisodeRowId = LSUtils.getIntPref(ctx, "resume_episode");
            if (resumeEpisodeRowId >= 0) {
                // OK, the user was previously playing an episode and bailed out.
                LibsynDoResume doResume = new LibsynDoResume(ctx, resumeEpisodeRowId);
                LibsynClearResume clearResume = new LibsynClearResume(ctx);
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setMessage("Would you like to resume where you left off?")
                       .setTitle("Playback Resume");
                builder.setPositiveButton("Yes", doResume);
                builder.setNegativeButton("No", clearResume);
                
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }
    
    public void activityEnded(Context ctx) {
        mActivityCount--;
        // Log the time that the user exited.
        LSUtils.setIntPref(ctx, "resume_time", (int)(System.currentTimeMillis()/1000));
    }

    public void saveResumeEpisode(Context ctx, long episodeRowId) {
        // Save this to our preferences.  We'll use it the next time the user opens the app.
        LSUtils.setIntPref(ctx, "resume_episode", (int)episodeRowId);
    }
    
    private class LibsynDoResume implements DialogInterface.OnClickListener {
        private Context ctx;
        private long resumeEpisodeRowId;
        public LibsynDoResume(Context c, long resumeEpisode) {
            ctx = c;
            resumeEpisodeRowId = resumeEpisode;
        }
        @Override
        public void onClick(DialogInterface dialog, int id) {
            // Cleared first, so the prompt is not offered again for the same episode.
            LSUtils.setIntPref(ctx, "resume_episode", -1);
            
            // If this episode is already on screen, playback resumes in place instead of opening a
            // second viewer.
            if (ctx instanceof EpisodeViewActivity && ((EpisodeViewActivity)ctx).mRowId == resumeEpisodeRowId) {
                // The user is already on the proper activity, just resume
                ((EpisodeViewActivity)ctx).resumePlayback();
            } else {
                Intent i = new Intent(ctx, tv.wizzard.android.corelib.EpisodeViewActivity.class);
                i.putExtra("_id", resumeEpisodeRowId);
                
                // Look up the destination id of the episode.
                EpisodeDbAdapter helper = new EpisodeDbAdapter(ctx);
                helper.open();
                Cursor c = helper.fetchEpisode(resumeEpisodeRowId, null);
                int destId = c.getInt(c.getColumnIndexOrThrow("destination"));
                c.close();
                i.putExtra("destId", destId);
                i.putExtra("isResuming", true);
                
                ctx.startActivity(i);
            }
        }
    }
    
    private class LibsynClearResume implements DialogInterface.OnClickListener {
        private Context ctx;
        public LibsynClearResume(Context c) {
            ctx = c;
        }
        @Override
        public void onClick(DialogInterface dialog, int id) {
            LSUtils.setIntPref(ctx, "resume_episode", -1);
        }
    }

}
