/*
 * Shows one episode from the local episode database and drives its playback: audio is controlled
 * by sending intents to MusicService and listening for its broadcasts, video opens a fullscreen
 * player, and PDF or text items get their own buttons. onCreate resolves the row id, copies the
 * row into fields through populateFields and wires the controls in initStatesAndHandlers. onStart
 * re-reads the fields and artwork, onResume rebuilds the play controls and registers receivers,
 * and onPause and onStop undo that work. A one-second Runnable on handlerTimer posts messages to
 * handlerEvent, which moves the seek bar from the service position until playback stops. Starring,
 * downloading and purging go through EpisodeDbAdapter and LSDownloadManager, while artwork comes
 * from private files or is fetched with FileDownloadTask, whose results arrive in FileComplete and
 * DownloadComplete.
 */
package tv.wizzard.android.corelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;

import tv.wizzard.android.musicplayer.MusicService;

/**
 * Implements the per-file and whole-batch download callbacks used for artwork, plus LSDialogEvent
 * for the account dialog buttons; most fields are package-visible and shared by the anonymous
 * listeners below.
 */
public class EpisodeViewActivity extends Activity implements FileDownloadCallback, DownloadCallback, LSDialogEvent {
	
	// Activity member variables.
	private LSShow show = null;
	
	/**
	 * Opened lazily by ensureDatabase, which the database paths here call first; onPause closes it
	 * and onResume reopens it.
	 */
	EpisodeDbAdapter mDbHelper;
	/**
	 * Current row of the episode, replaced by populateFields, checkDownloaded and the artwork
	 * loader; onCreate notes it can be null, so readers must expect null or an exception.
	 */
	Cursor mItemCursor;
	
	// View elements.
	LinearLayout mLayout, mButtonContainer;
	ImageView mThumbView;
	TextView mTitleText, mReleaseText, mBodyText, mTimeElapsed, mTimeRemaining;
	ImageButton mStarToggleImage;
	ProgressDialog progressSpinner;
	Button mPlayPauseImage, mPdfOpen, mTextButton;
	SeekBar mSeekBar;
	
	// View elements for playback
	private Button mPlayThrough, mNowPlaying;
	
	// Data elements.
	Long mRowId;
	
	// State elements.	
	private String mNextEpisodeMode ;
	/**
	 * Copied from the is_starred column; the star toggle treats exactly 1 as starred and anything
	 * else as not starred.
	 */
	int mIsStarred;	
	/**
	 * mUrl holds the stream URL of the chosen quality and mDownloaded the local path, empty when
	 * nothing is stored; most of the others come from columns of the same name for sharing and the
	 * extras screen, while mLastThumbUrl and mLastBackgroundUrl record what the artwork loader
	 * asked for.
	 */
	String mUrl, mDownloaded, mFileClass, mPermalinkUrl, mLastBackgroundUrl, mLastThumbUrl, mBodyDirty, mBonusUrl, mPdfUrl, mWallpaperUrl;
	
	private LSFacebook mFacebook;
	
	Button mMoreEpisodesImage;
	
	/**
	 * Copied from is_premium_locked; any positive value blocks playback, download, sharing,
	 * external launch and the extras screen.
	 */
	int mIsLocked;
	
	// Drag view.
	private SlidingUpPanelLayout mSlideUp;
	private ImageView mDragImage;
	private LinearLayout mSliderContainer, mForwardBackContainer;
	/**
	 * True while the user drags the seek bar, so the timer handler does not overwrite the thumb
	 * position.
	 */
	boolean userIsSeeking;
	Drawable mThumbnail;
	private Drawable mBackgroundImage;
	
	// Timer
	Handler handlerTimer, handlerEvent;
	/**
	 * Created in initStatesAndHandlers; it reposts itself every second on handlerTimer until
	 * cancelProgressUpdating removes it.
	 */
	Runnable updateProgressRunnable;
	/**
	 * Episode length in milliseconds, the column value in seconds times 1000; used when the
	 * service reports no duration yet and to clamp the forward skip.
	 */
	int mDuration;
	int ticksSinceSeek;
	/**
	 * Counts timer ticks that could not update the bar; reset only in playMedia, and after more
	 * than 30 of them while the service still reports playing, the stream is paused.
	 */
	int failTicks;
	private Button mForward30;
	private Button mBack30;
    
    // Download manager.
    private LSDownloadManager mDlManager = null;
    
    // Resume time.
    int mResumeTime;
    
    // Exit receiver.
    BroadcastReceiver mExitReceiver, mRefreshReceiver, mChangedReceiver;
    
    // Music completion receiver.
    BroadcastReceiver mSeekCompleteReceiver, mLoadCompleteReceiver, mCompletionReceiver;
    
    /**
     * Static, so shared by every instance of this activity: incremented by each
     * registerPlayerReceivers and decremented, never below zero, by each
     * unregisterPlayerReceivers.
     */
    static int completionReceiverRegisterCount = 0;
    
    // Is playthrough set?
    boolean mIsPlaythrough, mIsResuming;
    
    /**
     * Menu item ids added in code rather than from the menu resource; onMenuItemSelected compares
     * item ids against them.
     */
    final static int DOWNLOAD = 3;
    
    final static int PURGE = 4;    
    
    final static int STAR_ADD = 1;
    
    final static int STAR_REMOVE = 2;
    
    // Media types.
    final static int IS_AUDIO = 1;
    
    final static int IS_VIDEO = 2;
    
    final static int IS_PDF = 3;
    
    final static int IS_TEXT = 4;

    // READER THREAD STUFF //
    final static int TAG_THUMB = 1;
    
    /**
     * Tags tell FileComplete whether a finished download is the thumbnail or the background image.
     */
    final static int TAG_BG = 2;
    
    /**
     * One of IS_AUDIO, IS_VIDEO, IS_PDF or IS_TEXT, chosen from mFileClass in
     * initStatesAndHandlers; it decides which controls are shown and which branch playMedia takes.
     */
    int mMediaType;
    
    /**
     * The bar runs from 0 to 1000, and millisToProgress and progressToMillis convert between that
     * scale and milliseconds; as a double it keeps their division in floating point.
     */
    final static double SEEKBAR_MAX = 1000;
    
    /**
     * Set by FileComplete when a newly downloaded image is decoded and cleared when a cached file
     * is used; DownloadComplete applies an image to its view only when its flag is set.
     */
    boolean mUpdateCustomArtwork, mUpdateCustomBackground;
	
	/**
	 * Builds the broadcast action that makes registerExitListener finish this activity; the
	 * literal prefix, app id and suffix are joined with no separator, so senders must build the
	 * action through this method to match.
	 */
	public static String getExitAction(String appId)
	{
		return "tv.wizzard.android" + appId + "EpisodeViewActivity.exit";
	}

    /**
     * Order matters: the database must be open before the row lookup and the layout set before any
     * findViewById, and populateFields must run before initStatesAndHandlers because the latter
     * reads mFileClass, mIsStarred and mDownloaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        ensureDatabase();
     	        
        setContentView(R.layout.episode_view);
        
        //Get show object
        show = new LSShow( getApplicationContext(), getIntent().getIntExtra("destId", 0) );
        
        // Mode passed by the caller; playMedia maps it to a stored preference and the Play Through
        // button forwards it to the service.
        mNextEpisodeMode  = getIntent().getStringExtra("next_episode_mode"); 
                
        // Get the layout
        mLayout = (LinearLayout)findViewById(R.id.layoutcontainer);

        // Get the text views.
        mTitleText = (TextView)findViewById(R.id.title);
        mReleaseText = (TextView)findViewById(R.id.release);
        mBodyText = (TextView)findViewById(R.id.body);
        mBodyText.setVerticalScrollBarEnabled(true);
        
        // Get the thumbnails and art.
        mThumbView = (ImageView) findViewById(R.id.thumbnail);
                            
        // Get buttons.
        mButtonContainer = (LinearLayout)findViewById(R.id.button_container);
        mPlayPauseImage = (Button)findViewById(R.id.play_pause);
        mPdfOpen = (Button)findViewById(R.id.pdf_open);
        mTextButton = (Button)findViewById(R.id.text_button);
        mMoreEpisodesImage = (Button)findViewById(R.id.more_episodes);
        mStarToggleImage = (ImageButton)findViewById(R.id.star_toggle);
        mSeekBar = (SeekBar)findViewById(R.id.seekbar);
        mTimeElapsed = (TextView)findViewById(R.id.time_elapsed);
        mTimeRemaining = (TextView)findViewById(R.id.time_remaining);
        mBack30 = (Button)findViewById(R.id.back_30);
        mForward30 = (Button)findViewById(R.id.forward_30);
        mPlayThrough = (Button)findViewById(R.id.play_through);
        mNowPlaying = (Button)findViewById(R.id.now_playing);
        mSlideUp = (SlidingUpPanelLayout)findViewById(R.id.sliding_layout);
        
        mDragImage = (ImageView)findViewById(R.id.drag_view);
        mSliderContainer = (LinearLayout)findViewById(R.id.slider_container);
        mForwardBackContainer = (LinearLayout)findViewById(R.id.forward_back_container);
        
        // Only the drag image starts a drag; the listener swaps its arrow between up and down as
        // the panel collapses or expands.
        mSlideUp.setDragView(mDragImage);
        mSlideUp.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener(){

			@Override
			public void onPanelAnchored(View panel) {
				
				
			}

			@Override
			public void onPanelCollapsed(View panel) {
				
				mDragImage.setImageResource(R.drawable.up_button);
			}

			@Override
			public void onPanelExpanded(View panel) {
				
				mDragImage.setImageResource(R.drawable.down_button);
				
			}

			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				
				LSLog.i("Slide Offset is " + slideOffset);
				
			}});
        
        //Init FB API
        mFacebook = new LSFacebook(this,show);
                
        // Set invisible.
        ((View) mPlayThrough.getParent()).setVisibility(View.GONE);
        ((View) mNowPlaying.getParent()).setVisibility(View.GONE);
        
        ticksSinceSeek = 0;
                
        // A recreated activity takes its row id from the state saved in onSaveInstanceState, and
        // in that case the playthrough and resuming flags stay false.
        mRowId = (savedInstanceState == null) ? null :
            (Long) savedInstanceState.getSerializable("_id");
        
        mIsPlaythrough = false;
        mIsResuming = false;
        
        if (mRowId == null) {
            
        	Bundle extras = getIntent().getExtras();
            
            mRowId = extras != null ? extras.getLong("_id") 
                                    : null;
            
            boolean nowPlaying = false;
            
            nowPlaying = extras != null ? extras.getBoolean("now_playing") : false;
            
            mIsPlaythrough = extras != null ? extras.getBoolean("isPlaythrough") : false;            
            
            mIsResuming = extras != null ? extras.getBoolean("isResuming") : false; 
            
            //Now playing selected from context (context figures out the episode)
            if((mRowId == null || mRowId < 1) && nowPlaying) {
            	
            	//If music is playing, use current service id
            	if( MusicService.isPlaying() ) {
                	
            		// Now playing was requested without an id: the service's current episode is
            		// used while audio plays, otherwise the latest episode from the database.
            		mRowId = MusicService.getCurrentlyPlayingId();
                	
                }
            	//If player is not loaded go to last played, which is what we display at startup of ep view activity anyway
                else
                {
                	mRowId = mDbHelper.fetchLatestEpisode(show);
                }
            }
        }
        
        //This can be null (ie, if latest episode is null, default view), so check for null ref when needed
        mItemCursor = mDbHelper.fetchEpisode(mRowId,show);
        
        populateFields();
        
        initStatesAndHandlers();  
        
        // Registered here and removed only in onDestroy, unlike the player, refresh and change
        // receivers, which follow onResume and onPause.
        registerExitListener();
        
        // Paired with removeActivity in onDestroy.
        LSApplication.addActivity(this);
        
    }
    
    /**
     * Called from onResume. A locked episode gets locked images on both play buttons, each opening
     * the account dialog instead of playing; otherwise the play/pause image reflects whether the
     * service is playing this row, with progress updates started or stopped to match.
     */
    public void resetPlaybackControls() {
    	
    	if (mIsLocked > 0) {
            
            cancelProgressUpdating();
            
            // Disable audio play button.
    		mPlayPauseImage.setBackgroundResource(R.drawable.play_button_locked);
            mPlayPauseImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    
                    try {
                        // The audio button passes this activity as the dialog listener, so
                        // positiveButtonClicked can send the registration email; the PDF button
                        // passes none.
                        LSAccountManager.getInstance().displayManagementDialog(EpisodeViewActivity.this, show, true, EpisodeViewActivity.this);
            		} catch(Exception e) {
            			LSLog.e("Problem showing account manager: " + e);
            			LibsynToast.show(EpisodeViewActivity.this, "Problem displaying account manager.  Please navigate to MENU-->My Account.");
            		}
                }
            });
            
            // Disable PDF play button.
            mPdfOpen.setBackgroundResource(R.drawable.play_button_locked);
            mPdfOpen.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    
                    try {
                        LSAccountManager.getInstance().displayManagementDialog(EpisodeViewActivity.this, show, false, null);
            		} catch(Exception e) {
            			LSLog.e("Problem showing account manager: " + e);
            			LibsynToast.show(EpisodeViewActivity.this, "Problem displaying account manager.  Please navigate to MENU-->My Account.");
            		}
                }
            });
        	
        } else {
        	
	        if( MusicService.episodeIsPlaying(mRowId) ) {
	        	
	        	LSLog.f("Episode is playing!!! " + mRowId);
	        	
	        	// Update seek bar.
	        	mPlayPauseImage.setBackgroundResource(R.drawable.pause_button_dynamic);
	        	// Sets the bar immediately rather than waiting a second for the first timer tick.
	        	mSeekBar.setProgress( millisToProgress( MusicService.getCurrentPosition() ) );
	        	startProgressUpdating();
	        }
	        else {
	        	
	        	LSLog.f("Episode is NOT playing!!! " + mRowId);
	        	
	        	mPlayPauseImage.setBackgroundResource(R.drawable.play_button_dynamic);	  
	        	cancelProgressUpdating();
	        }	
	        
	        mPlayPauseImage.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	// The playing state is checked at click time, since playback may change
	            	// between resume and the tap.
	            	if( MusicService.episodeIsPlaying(mRowId) ) {
	            		pauseMusicService();
	            	} else {
	            		playMedia();
	            	}
	            }
	        });
	        
	        mPdfOpen.setBackgroundResource(R.drawable.pdf_open_dynamic);
	        mPdfOpen.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	
	            	LSPdfOpen pdfOpen = new LSPdfOpen(EpisodeViewActivity.this);
	            	// Refreshes mDownloaded first, because a download may finish after the fields
	            	// were loaded; a stored file gets a file scheme prefix, otherwise the remote
	            	// URL is opened.
	            	checkDownloaded();
	            	if(!LSUtils.empty(mDownloaded)) {
	            		pdfOpen.viewPDF("file://" + mDownloaded); 
	            	}
	            	else {
	            		pdfOpen.viewPDF(mUrl);
	            	}
	            }
	        });            
        }
    }
    

    /**
     * Picks the media type, wires the buttons, lays out the controls for that type, optionally
     * starts playback for playthrough or resume, and finally creates the progress timer.
     */
    private void initStatesAndHandlers() {
    	
    	// A null mFileClass throws from equals and lands in the catch, so an episode without a
    	// class is shown as text, as is any unmatched class.
    	try {
    		LSLog.i("File CLass is " + mFileClass);
	    	if(mFileClass.equals("audio")) {
	        	mMediaType = IS_AUDIO;
	        }
	        else if(mFileClass.equals("video")) {
	        	mMediaType = IS_VIDEO;
	        }
	        else if(mFileClass.equals("pdf")) {
	        	mMediaType = IS_PDF;
	        }
	        else {
	        	mMediaType = IS_TEXT;
	        }
    	}
    	catch(Exception e) {
    		LSLog.e("error updating file class... defaulting fileClass to text");
    		mMediaType = IS_TEXT;
    	}
    	
    	mThumbView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	
            	// Opens the thumbnail URL externally only when an image is loaded and its URL is
            	// known.
            	if( !LSUtils.empty(mThumbnail) && !LSUtils.empty(mLastThumbUrl) && mThumbView.getDrawable() != null ) {
	            	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mLastThumbUrl));
	            	startActivity(i);
            	}
            }
        });
    	
    	// More episodes view.
    	mMoreEpisodesImage.setBackgroundResource(R.drawable.more_episodes_dynamic);
    	mMoreEpisodesImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mMoreEpisodesImage.setBackgroundResource(R.drawable.more_episodes_button_pressed);
                
                // Waits 250 ms on the calling UI thread, then finish returns to whatever activity
                // opened this one.
                try { Thread.sleep(250); } catch(Exception e) { }
                EpisodeViewActivity.this.finish();
            }
        });
        
        // Three icon states: empty when not starred, the downloaded star when starred with a
        // stored file, and the filled star when starred only.
        if(mIsStarred == 0) {
        	mStarToggleImage.setImageResource(R.drawable.star_button_empty);
        } else {
        	if(!LSUtils.empty(mDownloaded)) {
        		mStarToggleImage.setImageResource(R.drawable.star_button_downloaded);
        	}
        	else {
        		mStarToggleImage.setImageResource(R.drawable.star_button_filled);
        	}
        }
        mStarToggleImage.setOnClickListener(getStarToggleListener());
        		
        // PLAYBACK STUFF //
        if(mMediaType == IS_VIDEO) {
	    	
        	((View) mPlayThrough.getParent()).setVisibility(View.GONE);
        	((View) mNowPlaying.getParent()).setVisibility(View.GONE);
	    	((View) mPdfOpen.getParent()).setVisibility(View.GONE);
	    	((View) mTextButton.getParent()).setVisibility(View.GONE);
	    	((View) mDragImage.getParent()).setVisibility(View.GONE);
	    	((View) mPlayPauseImage.getParent()).setVisibility(View.VISIBLE);
	    	// Video plays in a separate fullscreen activity, so the slider, skip buttons and
	    	// sliding panel are hidden and only the play button remains.
	    	mSliderContainer.setVisibility(View.GONE);
	    	mForwardBackContainer.setVisibility(View.GONE);
	    	mSlideUp.setSlidingEnabled(false);
	    	
	    	// A playthrough or resume launch starts the video at once; mIsResuming is cleared
	    	// after that one automatic start.
	    	if(mIsPlaythrough || mIsResuming)
	    	{
	    		playMedia();
	    		mIsResuming = false;
	    	}
	    } else if(mMediaType == IS_PDF) {
	    	
	    	((View) mPlayThrough.getParent()).setVisibility(View.GONE);
	    	((View) mPlayPauseImage.getParent()).setVisibility(View.GONE);
	    	((View) mDragImage.getParent()).setVisibility(View.GONE);
	    	((View) mPdfOpen.getParent()).setVisibility(View.VISIBLE);
	    	((View) mTextButton.getParent()).setVisibility(View.GONE);
	    	// A PDF opens through its own button set up in resetPlaybackControls, so every audio
	    	// control is hidden.
	    	mSliderContainer.setVisibility(View.GONE);
	    	mForwardBackContainer.setVisibility(View.GONE);
	    	mSlideUp.setSlidingEnabled(false);
	    } else if(mMediaType == IS_TEXT) {
	    	
	    	((View) mPlayThrough.getParent()).setVisibility(View.GONE);
	    	((View) mPlayPauseImage.getParent()).setVisibility(View.GONE);
	    	((View) mNowPlaying.getParent()).setVisibility(View.GONE);
	    	((View) mPdfOpen.getParent()).setVisibility(View.GONE);
	    	((View) mDragImage.getParent()).setVisibility(View.GONE);
	    	((View) mTextButton.getParent()).setVisibility(View.VISIBLE);
	    	// Text items show only the text button, with the panel locked.
	    	mSliderContainer.setVisibility(View.GONE);
	    	mForwardBackContainer.setVisibility(View.GONE);
	    	mSlideUp.setSlidingEnabled(false);
	    }
	    else if(mResumeTime > 0) {
	    	
	    	((View) mPdfOpen.getParent()).setVisibility(View.GONE);
	    	((View) mPlayPauseImage.getParent()).setVisibility(View.VISIBLE);
	    	((View) mDragImage.getParent()).setVisibility(View.VISIBLE);
	    	((View) mTextButton.getParent()).setVisibility(View.GONE);
	    	// Only audio reaches here, since every other type matched above; with a saved position
	    	// the bar and labels are set to it before playback.
	    	mSlideUp.setSlidingEnabled(true);
	    	mSliderContainer.setVisibility(View.VISIBLE);
	    	mForwardBackContainer.setVisibility(View.VISIBLE);
	    	updateResumeTime();
	    }
	    // Plain audio.
	    else {
	    	((View) mPdfOpen.getParent()).setVisibility(View.GONE);
	    	((View) mPlayPauseImage.getParent()).setVisibility(View.VISIBLE);
	    	((View) mDragImage.getParent()).setVisibility(View.VISIBLE);
	    	((View) mTextButton.getParent()).setVisibility(View.GONE);
	    	// Audio with no saved position shows the same controls without presetting the bar.
	    	mSlideUp.setSlidingEnabled(true);
	    	mSliderContainer.setVisibility(View.VISIBLE);
	    	mForwardBackContainer.setVisibility(View.VISIBLE);
	    }
        
	    if(mMediaType == IS_AUDIO) {
	    	
	    	// Skip buttons, the playthrough and now-playing buttons and the seek listener are
	    	// attached only for audio.
	    	updateAudioNowPlayingAndPlaythroughButtons();
	    	
	    	mBack30.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	
	            	long currPos = MusicService.getCurrentPosition();
	            	
	            	// Steps back 30 000 ms, clamped at zero: at 20 000 ms it seeks to 0, at 45 000
	            	// ms to 15 000.
	            	if(currPos >= 30*1000) {
	            		currPos -= (30*1000);
	            	}
	            	else {
	            		currPos = 0;
	            	}
	            	
	            	musicPlayerSeekTo(currPos);
	            	// The label shows the target at once; the timer later corrects it from the
	            	// service position.
	            	mTimeElapsed.setText( LSUtils.niceTimeString((int) currPos / 1000) );

	            }
	        });
	    	
	    	mForward30.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	
	            	long currPos = MusicService.getCurrentPosition();
	            	
	            	// Steps forward 30 000 ms, clamped at mDuration: in a 600 000 ms episode at
	            	// 590 000 ms it seeks to 600 000.
	            	if(currPos <= mDuration - (30*1000)) {
	            		currPos += (30*1000);
	            	}
	            	else {
	            		currPos = mDuration;
	            	}
	            	
	            	musicPlayerSeekTo(currPos);
	            	mTimeElapsed.setText( LSUtils.niceTimeString((int) currPos / 1000) );
	            }
	        });
	    	
	    	mPlayThrough.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	
	            	String app_id = getString(R.string.app_id);
	            	
	            	// Asks the service to start playthrough from this episode, passing the row id
	            	// and the mode from the intent as overrides.
	            	Intent playthroughIntent = new Intent( MusicService.getPlaythroughAction(app_id) );
	            	playthroughIntent.putExtra("app_id", app_id);
	            	playthroughIntent.putExtra("playthrough_id_override", mRowId);
	            	playthroughIntent.putExtra("playthrough_override", mNextEpisodeMode);
	            	playthroughIntent.setPackage(getPackageName());
	            	startService(playthroughIntent);
	            	
	            }
	        });
	    	
	    	mNowPlaying.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	
	            	
                    // Sends the service the episode and show it is currently playing, using the
                    // service's own app id rather than this app's string.
                    Intent playthroughIntent = new Intent( MusicService.getCurrentAction( MusicService.getAppId() ) );
                    playthroughIntent.putExtra("app_id", MusicService.getAppId() );
                    playthroughIntent.putExtra("current_epid", MusicService.getCurrentlyPlayingId());
                    playthroughIntent.putExtra("current_showid", MusicService.getCurrentlyPlayingShow());
                    playthroughIntent.setPackage(getPackageName());
                    startService(playthroughIntent);
	            	
	            }
	        });
	    	
	    	mSeekBar.setOnSeekBarChangeListener( registerProgressBar() );	
	    	
	    	if(mIsPlaythrough || mIsResuming) {
	    		playMedia();
	    		mIsResuming = false;
	    	}
	    }
	     
	    // The timer objects are created last, so the playMedia calls above run before them; until
	    // then startProgressUpdating and cancelProgressUpdating find handlerTimer null and
	    // schedule nothing.
	    handlerTimer = new Handler();
	    handlerEvent = getProgressUpdateHandler();
	    updateProgressRunnable = 
    		new Runnable(){ public void run() {
    				// Each tick sends message code 5643, the value the handler tests, and
    				// reschedules itself one second later.
    				Message msg = new Message();
    				msg.what = 5643;
    				handlerEvent.sendMessage(msg);
    				handlerTimer.postDelayed(this, 1000);
    		} };	   
		
    	// Leaves the timer stopped; resetPlaybackControls in onResume starts it if this episode is
    	// playing.
    	cancelProgressUpdating();
		
	    }
    
    /**
     * update music service buttons
     */
    private void updateAudioNowPlayingAndPlaythroughButtons()
    {
    	// For audio, Now Playing replaces Play Through only when the service holds a different,
    	// nonzero episode and this one is not active; seek and skip controls are enabled only
    	// while the service plays or has loaded this episode.
    	if( mMediaType == IS_AUDIO ) {
        	
            // Modify the button container if now playing.
            if(  !MusicService.episodeIsActive(mRowId) && MusicService.getCurrentlyPlayingId() != 0 && MusicService.getCurrentlyPlayingId() != mRowId ) {
            	
            	((View) mPlayThrough.getParent()).setVisibility(View.GONE);
            	((View) mNowPlaying.getParent()).setVisibility(View.VISIBLE);
            }
            else {
	        	((View) mPlayThrough.getParent()).setVisibility(View.VISIBLE);
        		((View) mNowPlaying.getParent()).setVisibility(View.GONE);
            }
            
            if( MusicService.episodeIsPlaying(mRowId) || MusicService.episodeIsLoaded(mRowId) ) {
	        	
            	mBack30.setEnabled(true);
            	mForward30.setEnabled(true);
            	mSeekBar.setEnabled(true);
            } 
            else {
	        	
            	mBack30.setEnabled(false);
            	mForward30.setEnabled(false);
            	mSeekBar.setEnabled(false);
            }
        }
        else {
        	// not audio, set invisible
        	((View) mPlayThrough.getParent()).setVisibility(View.GONE);
        	((View) mNowPlaying.getParent()).setVisibility(View.GONE);
        }
    }
    
    /**
     * Starred with a download: a dialog offers to purge and unstar, purge and keep the star, or do
     * nothing. Starred without a download: unstars at once. Not starred: stars it, and downloads
     * too when the show's downloadStarred preference is on.
     */
    View.OnClickListener getStarToggleListener() {
    	
    	return new View.OnClickListener() 
        {
            public void onClick(View view) 
            {
                // Remove the star.
                if (mIsStarred == 1) {
                    
                    // Warn the user that unstarring an episode deletes it from the hard drive.
                    if (!LSUtils.empty(mDownloaded)) {
                        
                    	AlertDialog.Builder builder = new AlertDialog.Builder(EpisodeViewActivity.this);
    	                builder.setMessage("Un-starring this episode will delete downloaded content. \nProceed?")
    	                       .setCancelable(true)
    	                       .setPositiveButton("Delete & Un-star", new DialogInterface.OnClickListener() {
    	                           public void onClick(DialogInterface dialog, int id) 
    	                           {
    	                        	   // Purges the file before removing the star, then
    	                        	   // checkDownloaded re-reads the stored path from the
    	                        	   // database.
    	                        	   mDlManager.purgeFile(EpisodeViewActivity.this, mRowId, show);
    	                        	   mDbHelper.removeStar(mRowId);
    	                        	   
    	                        	   mIsStarred = 0;
    	                        	   mStarToggleImage.setImageResource(R.drawable.star_button_empty);
    	                        	   checkDownloaded();
    	                           }
    	                       })
    	                       .setNeutralButton("Delete & Keep Star", new DialogInterface.OnClickListener() {
    	                           public void onClick(DialogInterface dialog, int id) 
    	                           {
    	                        	   
    	                        	   // Keeps the star in the database and only swaps the icon
    	                        	   // from downloaded to filled.
    	                        	   mDlManager.purgeFile(EpisodeViewActivity.this, mRowId, show);
    	                        	   mStarToggleImage.setImageResource(R.drawable.star_button_filled);
    	                        	   checkDownloaded();
    	                           }
    	                       })
    	                       .setNegativeButton("Do Nothing", new DialogInterface.OnClickListener() {
    	                           public void onClick(DialogInterface dialog, int id) {

    	                           }
    	                       });
    	                AlertDialog alert = builder.create();
    	                // If the dialog cannot be shown, the episode is unstarred without deleting
    	                // the file.
    	                try {
    	                	alert.show();
    	                }
    	                catch(Exception e) {
    	                	mDbHelper.removeStar(mRowId);
	                		mIsStarred = 0;
	                		mStarToggleImage.setImageResource(R.drawable.star_button_empty);
    	                }
                    }
                    // If no downloaded content, just unstar it.
                    else {
                        mDbHelper.removeStar(mRowId);
                		mIsStarred = 0;
                		mStarToggleImage.setImageResource(R.drawable.star_button_empty);
                    }
                } 
                // Add the star.
                else {
                    
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            		// Per-show key built from the destination id; a missing key counts as true, so
            		// starring downloads by default.
            		String prefKey = show.getDestId() + ".downloadStarred";
            		Boolean downloadStarred = sharedPref.getBoolean(prefKey, true);
            		
            		if(downloadStarred) {
            			// doDownload adds the star itself, and for a locked episode shows a
            			// message instead, leaving the star off.
            			doDownload();
        			}
            		else {
		            	mIsStarred = 1;
		            	mDbHelper.addStar(mRowId);
		            	mStarToggleImage.setImageResource(R.drawable.star_button_filled);
            		}
                }
            }
        };
    }

    /**
     * Runs on the UI thread that created it in initStatesAndHandlers. A timer message while the
     * user is not dragging and the service plays updates played progress, buffered progress and
     * both labels; any other case counts a failed tick. Whenever the service is not playing it
     * restores the play icon and stops the timer.
     */
    Handler getProgressUpdateHandler() {
    	
    	return new Handler() { 
    			public void handleMessage(Message msg) { 
    				try{
	    				if( msg.what == 5643 && !userIsSeeking && MusicService.isPlaying()) {
							
							long currPos = MusicService.getCurrentPosition();
							// Remaining time uses the service duration; abs keeps the label
							// positive if the position passes the duration.
							long remainingMillis = Math.abs( MusicService.getDuration() - currPos );
							
							int playedProgress = millisToProgress(currPos);
							int bufferedPercent = MusicService.getBufferedPercent();
							
							mSeekBar.setProgress(playedProgress);
							// Buffered percent 0 to 100 times 10 fits the 0 to 1000 bar: 45
							// percent gives 450.
							mSeekBar.setSecondaryProgress(bufferedPercent * 10);
						
							mTimeElapsed.setText(LSUtils.niceTimeString((int) currPos / 1000));
							mTimeRemaining.setText( "-" + LSUtils.niceTimeString((int) remainingMillis / 1000) );
							
					    } else {
	    				
			        		failTicks++;
			        		// With one tick per second, the 31st failed tick while the service
			        		// still plays pauses it with a network warning, roughly half a minute
			        		// of stalled updates; ticks during a drag count too.
			        		if( failTicks > 30 && MusicService.isPlaying() ) {
			        			
			        			LibsynToast.show(EpisodeViewActivity.this, "A network error occurred.  Please try again later or use MENU-->Download.");
			        			pauseMusicService();
			        			cancelProgressUpdating();
			        		}
	    				
    						super.handleMessage(msg); 
    					}
	    				
	    				if(!MusicService.isPlaying()) {
	    					mPlayPauseImage.setBackgroundResource(R.drawable.play_button_dynamic);
	    					updateAudioNowPlayingAndPlaythroughButtons();
	    					cancelProgressUpdating();
	    				}
						
			    		ticksSinceSeek++;
			    		
    				}
    				catch(Exception e) {
    					
    					LSLog.e("error occurred with progress updating. most likely player state or player loading media");
    					e.printStackTrace();
    					
    					// Errors while the player loads are logged, and updates stop only if
    					// nothing is playing.
    					if( !MusicService.isPlaying() ) {
    						cancelProgressUpdating();
    					}
    				}
		   } 
		};
    }
    
    /**
     * Stores the current position as the episode's resume point, then sends the pause action; a
     * database failure is ignored so the pause still goes out.
     */
    private void pauseMusicService() {
    	
    	try {
    		
    		ensureDatabase();
    		mDbHelper.updatePreviousPlayPosition(mRowId, MusicService.getCurrentPosition() );
    	}
    	catch(Exception e) {
    	}
    	
    	Intent i = new Intent();
        i.setAction( MusicService.getPauseAction( getString(R.string.app_id) ) );
        i.putExtra("destId", show.getDestId());
        i.setPackage(getPackageName());
        startService(i);
    }
    
    /**
     * Sends the stop action with the show's destination id; onBackPressed uses it when nothing is
     * playing.
     */
    private void stopMusicService() {
    	
    	Intent i = new Intent();
        i.setAction( MusicService.getStopAction( getString(R.string.app_id) ) );
        i.putExtra("destId", show.getDestId());
        i.setPackage(getPackageName());
        startService(i);
    }
    
    /**
     * Sends the reset action; cancelling a progress spinner calls it to abandon a load or seek.
     */
    private void resetMusicService() {
    	
    	Intent i = new Intent();
        i.setAction( MusicService.getResetAction( getString(R.string.app_id) ) );
        i.putExtra("destId", show.getDestId());
        i.setPackage(getPackageName());
        startService(i);
    }
    
    /**
     * Reloads the row and sets mDownloaded to the full local path of a stored download; if
     * getFilePath returns empty, the column value stays as it is. Any failure, such as a null
     * cursor, leaves mDownloaded empty. The old cursor is closed before the new fetch.
     */
    private void checkDownloaded() {
    	    	
    	ensureDatabase();    	
        if (mItemCursor != null) mItemCursor.close();
        mItemCursor = mDbHelper.fetchEpisode(mRowId,show);
    	
        try{
        	mDownloaded = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("downloaded_path"));
	            
        	if(!LSUtils.empty(mDownloaded)) {
	            			
        		String appid = show.getAppId();
				
				String fullDownloadPath = LSUtils.getFilePath(appid, mDownloaded);
				
				//If we got a valid path
				if(!LSUtils.empty(fullDownloadPath)) {
					
					//Set full path and and star it
					mDownloaded = fullDownloadPath;
					
					try {
						mStarToggleImage.setImageResource(R.drawable.star_button_downloaded);
	        		}
	        		catch(Exception e) {
	        			LSLog.e("error setting the downloaded star button");
	        		}
				}
        	}
	            
        }
        catch(Exception e) {
        	
        	LSLog.e("error getting downloaded path... " + e);
        	e.printStackTrace();
        	mDownloaded = "";
        }
    }
    
    /**
     * Copies the row into views and fields when mRowId is positive. The show's highQuality
     * preference, default true, picks url, duration and file_class or their low_ variants;
     * durations are stored in seconds, so 1800 becomes 1 800 000 ms in mDuration.
     */
    private void populateFields() {
    	
    	// Get shared prefs.
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String prefKey = show.getDestId() + ".highQuality";
        Boolean highQuality = sharedPref.getBoolean(prefKey, true);
    	
        if (mRowId != null && mRowId > 0) {
        	            
        	ensureDatabase();
            
            mItemCursor = mDbHelper.fetchEpisode(mRowId,show);
            
            mReleaseText.setText(mItemCursor.getString(
                    mItemCursor.getColumnIndexOrThrow("release_date")));
            mTitleText.setText(mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("title")));
            
            mBodyText.setText(mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("body")));
            
            if(highQuality) {
            	mUrl = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("url"));
            	mTimeRemaining.setText( "-" + LSUtils.niceTimeString(
            			mItemCursor.getInt(mItemCursor.getColumnIndexOrThrow("duration"))
            	));
            	mDuration = mItemCursor.getInt(mItemCursor.getColumnIndexOrThrow("duration")) * 1000; //set millis
            	mFileClass = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("file_class"));
            }
            else {
            	mUrl = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("low_url"));
            	mTimeRemaining.setText( "-" + LSUtils.niceTimeString(
            			mItemCursor.getInt(mItemCursor.getColumnIndexOrThrow("low_duration"))
            	));
            	mDuration = mItemCursor.getInt(mItemCursor.getColumnIndexOrThrow("low_duration")) * 1000; //set millis
            	mFileClass = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("low_file_class"));
            }
         
            mDownloaded = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("downloaded_path"));
            mIsStarred = mItemCursor.getInt(mItemCursor.getColumnIndexOrThrow("is_starred"));
            mIsLocked = mItemCursor.getInt(mItemCursor.getColumnIndexOrThrow("is_premium_locked"));
            mBodyDirty = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("body_dirty"));
            mBonusUrl = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("bonus_url"));
            mPdfUrl = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("pdf_url"));
            mWallpaperUrl = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("wallpaper_url"));
            mPermalinkUrl = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("permalink_url"));
            
            // Change the title bar text.
            setTitle(mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("title")));
            mTitleText.setSelected(true);
            
            // Reads mIsPlaythrough as set by onCreate or cleared by playMedia.
            updateResumeTime();
            
            if(mIsStarred == 0) {
            	mStarToggleImage.setImageResource(R.drawable.star_button_empty);
            } else {
            	if(!LSUtils.empty(mDownloaded)) {
            		mStarToggleImage.setImageResource(R.drawable.star_button_downloaded);
            	}
            	else {
            		mStarToggleImage.setImageResource(R.drawable.star_button_filled);
            	}
            }
            
        } //End if for mRowId > 0 check
        else {
        	LSLog.e("Populate fields had an invalid row ID!");
        }
    }
    
    /**
     * During playthrough the resume point is forced to 0 so the episode starts over. Otherwise a
     * positive last_played_pos becomes mResumeTime and is shown on the bar and labels, while a
     * zero position leaves mResumeTime unchanged.
     */
    void updateResumeTime() {
    	
    	if(mIsPlaythrough) {	        		
    		mResumeTime = 0;
    	}
    	else {
        	
		    try {
		    	
		    	if(mItemCursor == null) {
		    		mItemCursor = mDbHelper.fetchEpisode(mRowId,show);
		    	}
		    	
		    	int dbResumeTime = mItemCursor.getInt(mItemCursor.getColumnIndexOrThrow("last_played_pos"));
		
		    	//Test if we have previous resume time.
		        if (!LSUtils.empty(dbResumeTime) && dbResumeTime > 0) {
		        	
		        	// Uses the same quality preference as populateFields, so mDuration matches the
		        	// stream that will play.
		        	String durationColumn = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(show.getDestId() + ".highQuality", true) ? "duration" : "low_duration";
		        	mDuration = mItemCursor.getInt(mItemCursor.getColumnIndexOrThrow(durationColumn)) * 1000; //make millis
		        	
		        	mResumeTime = dbResumeTime;
		        	  	
		    		// Example: resume 300 000 ms of a 1 200 000 ms episode, with the service
		    		// reporting no duration, gives progress 250 and 900 s remaining.
		    		int resumeProgress = millisToProgress(mResumeTime);
		    		
		    		mSeekBar.setProgress(resumeProgress);
		    		mSeekBar.setSecondaryProgress(0);
		    		mTimeElapsed.setText( LSUtils.niceTimeString(mResumeTime / 1000) );
		    		mTimeRemaining.setText( "-" + LSUtils.niceTimeString( (mDuration - mResumeTime) / 1000 )  );
		        }
		    }
		    catch(Exception e) {
		    	
		    	LSLog.e("Error setting resume time! " + mResumeTime);
		    }
    	}
    }
    
    /**
     * Creates the adapter once and reopens it after onPause closed it; open failures are only
     * logged, so callers may still meet a closed database.
     */
    public void ensureDatabase() {
    	    	
    	try {
	    	if(mDbHelper == null) {
	    		mDbHelper = new EpisodeDbAdapter( getApplicationContext() );
	    		mDbHelper.open();
	    	}
	    	else if( !mDbHelper.isOpen() ) {
	    		mDbHelper.open();
	    	}
	    }
	    catch(Exception e) { 
	    	LSLog.e("ENSURE DATABASE FAIL " + e);
	    }
    	
    }
    
    /**
     * Starts this episode unless it is locked. Maps the incoming mode to the
     * network_playthrough_mode preference ("6" or "7" store "4", "8" or "9" store "10", anything
     * else "1"), refreshes download state and resume point, then plays audio through the service
     * or opens video fullscreen; both paths mark the row played.
     */
    private void playMedia() {
    	
    	// A locked episode never starts by itself (playthrough, resume); its Play button offers the account dialog.
    	if (mIsLocked > 0) {
    		return;
    	}
    	
    	if(mNextEpisodeMode != null && (mNextEpisodeMode.equals("6") || mNextEpisodeMode.equals("7")) ) {
    		LSUtils.setStringPref(this, "network_playthrough_mode", "4");
    	}
    	else if(mNextEpisodeMode != null && (mNextEpisodeMode.equals("8") || mNextEpisodeMode.equals("9")) ) {
    		LSUtils.setStringPref(this, "network_playthrough_mode", "10");
    	}
    	else {
    		LSUtils.setStringPref(this, "network_playthrough_mode", "1");
    	}
    	
    	// Both run before the source is chosen, so a finished download and the latest saved
    	// position are used.
    	checkDownloaded();
    	updateResumeTime(); //Call here to ensure that we don't restart when playing resume
    	
        // Clears the stall counter so each new play gets the full tick allowance.
        failTicks = 0;
        
        // Item id passed to mFacebook.setPlayed below.
        String itemId = String.valueOf( mItemCursor.getInt(mItemCursor.getColumnIndex("item_id")) );
            
        if( mMediaType == IS_AUDIO  ) {
            
        	boolean downloadedState = false;
        	Uri uri;
        	
            // A local file is preferred over streaming; downloadedState tells the service which
            // kind of source it gets.
            if(!LSUtils.empty(mDownloaded)) {
            	uri = Uri.parse("file://" + mDownloaded);
                downloadedState = true;
            }
            else {
            	uri = Uri.parse(mUrl);
            }

            // If the player is already loaded AND the downloaded state is the same (not going to cache to downloaded from streamed or otherwise), just reset and play.
            if( MusicService.episodeIsLoaded(mRowId) && (MusicService.getDownloadedState() == downloadedState) ) {
            	
            	// The service already holds this episode from the same kind of source, so a plain
            	// play action continues it without reloading.
            	Intent i = new Intent( MusicService.getPlayAction( getString(R.string.app_id) ) );
    	        i.putExtra("destId", show.getDestId());
    	        i.setPackage(getPackageName());
    	        startService(i);
                startProgressUpdating();
            }
            else {
            	
            	String appId = getString(R.string.app_id);
            	
	            Intent i = new Intent( MusicService.getUrlAction(appId) );
	            
		        i.setData(uri);
		        i.putExtra("app_id",appId);
		        i.putExtra("destId", show.getDestId());
		        i.putExtra("_id", mRowId);
		        i.putExtra("app_title", getString(R.string.app_name));
		        i.putExtra("song_title", mTitleText.getText());
		        i.putExtra("downloaded_state", downloadedState);
		        i.putExtra("icon_id", R.drawable.icon);
		        
		        // Example: duration 600 000 ms with resume 597 000 ms leaves 3 000 ms, under 5
		        // 000, so playback restarts with no resume_position; at resume 300 000 ms the
		        // position is passed and the spinner names it.
		        int resumeDiff = mDuration - mResumeTime;
		        
		        // Resume time.
		        if (mResumeTime > 0 && mDuration > 0 && resumeDiff < 5000) {
		            
		        	progressSpinner = createProgressSpinner("Playback previously completed. Re-starting from the beginning...", "Play command canceled by user...");
		        	mFacebook.setPlayed(itemId);
		            
		        } else if (mResumeTime > 0) {
		            
		            i.putExtra("resume_position", mResumeTime);
		            progressSpinner = createProgressSpinner("Resuming playback at: " + LSUtils.niceTimeString(mResumeTime/1000), "Play command canceled by user...");
		        } else {
		            
		            progressSpinner = createProgressSpinner("Loading media and playing...", "Play command canceled by user...");
		            
		            // A start with no saved position counts as a new play for mFacebook.setPlayed.
		            if (mResumeTime == 0)
		            	mFacebook.setPlayed(itemId);
		        }
		        
		        LSLog.f("Starting service with uri: " + uri);
		        i.setPackage(getPackageName());
		        startService(i);
            }
            
            // The pause icon is shown as soon as the request is sent, before the service confirms
            // the load.
            mPlayPauseImage.setBackgroundResource(R.drawable.pause_button_dynamic);
            updateAudioNowPlayingAndPlaythroughButtons();
        }
        else {
        	
        	// Every non-audio type reaches this branch; the played mark is sent only when the
        	// database holds no saved position.
        	int dbResumeTime = mItemCursor.getInt(mItemCursor.getColumnIndexOrThrow("last_played_pos"));
        	if (dbResumeTime == 0)
            	mFacebook.setPlayed(itemId);
        	
        	if(!LSUtils.empty(mDownloaded)) {
        		launchFullscreenVideo(mDownloaded, mTitleText.getText() + "", true);
        	}
        	else {
        		launchFullscreenVideo(mUrl, mTitleText.getText() + "", false);
        	}
        	
        	// A playthrough video clears the stored position so the next visit starts from the
        	// beginning.
        	if(mIsPlaythrough) {
        		mDbHelper.resetPreviousPlayPosition(mRowId);
            }
        }        
        
        // Cleared so later plays use the saved resume point again.
        mIsPlaythrough = false;
        
        mDbHelper.setPlayed(mRowId);
    }
    
    /**
     * Undoes registerPlayerReceivers on pause; the three unregister calls share one try, and any
     * exception, such as for a receiver never registered, is swallowed.
     */
    public void unregisterPlayerReceivers() {
    
    	try
    	{
    		if(completionReceiverRegisterCount > 0) {
    			completionReceiverRegisterCount--;
    		}
    		
    		unregisterReceiver(mCompletionReceiver);
    		unregisterReceiver(mSeekCompleteReceiver);
    		unregisterReceiver(mLoadCompleteReceiver);	
    	}
    	catch(Exception e) { }
    }
    
    /**
     * Reports whether any instance currently has the completion receiver registered, based on the
     * static counter.
     */
    public static Boolean completionReceiverRegistered() {
    	
    	return (completionReceiverRegisterCount > 0) ? true : false;
    }

    /**
     * Called from onResume; builds receivers for the service's completion, seek-complete and
     * load-complete broadcasts, each action derived from the app id. New receiver objects are made
     * on every call, so unregisterPlayerReceivers must run before the next registration.
     */
    public void registerPlayerReceivers() {
    	//Setup receiver for completion
    	IntentFilter filter = new IntentFilter( MusicService.getCompleteIntentAction( getString(R.string.app_id) ) );
    	completionReceiverRegisterCount++;
    	mCompletionReceiver = new BroadcastReceiver() {
    		
    		  @Override
    		  public void onReceive(Context context, Intent intent) {
	    		  
    			  Bundle extras = intent.getExtras();
			      long rowId = extras != null ? extras.getLong("_id") 
			      							  : null;        		  
    			  
    			  LibsynToast.show(EpisodeViewActivity.this, "Playback complete!");
		          
		          //Call playthrough
		          PlaythroughManager playthroughManager = new PlaythroughManager(EpisodeViewActivity.this);
		          playthroughManager.setCompletedItem(rowId);
		          playthroughManager.doPlaythrough();
		          
		          mPlayPauseImage.setBackgroundResource(R.drawable.play_button_dynamic);
		          updateAudioNowPlayingAndPlaythroughButtons();
    		  }
    	};
    	registerReceiver(mCompletionReceiver, filter);
    	
    	// Set up the seek complete receiver.
		IntentFilter seekCompleteFilter = new IntentFilter( MusicService.getSeekCompleteIntentAction(getString(R.string.app_id)) );
		mSeekCompleteReceiver = new BroadcastReceiver() {
   		
	    		@Override
	    		public void onReceive(Context context, Intent intent) {
	    			
	    			try{
	    			
		    			// Play, and start progress checker.
		    			mPlayPauseImage.setBackgroundResource(R.drawable.pause_button_dynamic);
		    			updateAudioNowPlayingAndPlaythroughButtons();
		    			// startProgressUpdating also dismisses the seek spinner through
		    			// cancelProgressUpdating, and the new position is saved as the resume
		    			// point.
		    			startProgressUpdating();
		    			
		    			// Set the updated current playback position.
		    			ensureDatabase();
		    			mDbHelper.updatePreviousPlayPosition(EpisodeViewActivity.this.mRowId, MusicService.getCurrentPosition());
	    			}
	    			catch(Exception e) { 
	    			}
	    		}
    	};
		registerReceiver(mSeekCompleteReceiver, seekCompleteFilter);
		
		// Set up the load complete receiver.
		IntentFilter loadCompleteFilter = new IntentFilter( MusicService.getLoadCompleteIntentAction(getString(R.string.app_id)) );
		mLoadCompleteReceiver = new BroadcastReceiver() {
   		
	    		@Override
	    		public void onReceive(Context context, Intent intent) {
	    			
	    			try{
	    				// A finished load likewise dismisses the loading spinner and starts the
	    				// bar moving.
	    				mPlayPauseImage.setBackgroundResource(R.drawable.pause_button_dynamic);
	    				updateAudioNowPlayingAndPlaythroughButtons();
	    				startProgressUpdating();
	    			}
	    			catch(Exception e) { 
	    			}
	    		}
		};
		registerReceiver(mLoadCompleteReceiver, loadCompleteFilter);
    }
    
    /**
     * Sends the seek action with seek_pos in milliseconds and shows a cancelable spinner, which is
     * dismissed when progress updating restarts or the user cancels.
     */
    public void musicPlayerSeekTo(long pos) {    	
        
        Intent i = new Intent( MusicService.getSeekAction( getString(R.string.app_id) ) );
        
        Bundle seekExtras = new Bundle();
        seekExtras.putLong("seek_pos", pos);
        i.putExtras(seekExtras);
        i.putExtra("destId", show.getDestId());
        i.setPackage(getPackageName());
        startService(i);
        
        progressSpinner = createProgressSpinner("Loading media and seeking...", "Seek command canceled by user...");
    }
    
    /**
     * Dragging stops the timer and saves the start position, the labels follow the thumb, and
     * releasing seeks the service and restarts updates.
     */
    public SeekBar.OnSeekBarChangeListener registerProgressBar() {
        
    	SeekBar.OnSeekBarChangeListener sbListener = new SeekBar.OnSeekBarChangeListener() {

            public void onStartTrackingTouch(SeekBar sb) {
                
                // Cancel timer.
                cancelProgressUpdating();
                userIsSeeking = true;
                
        		try {
        			ensureDatabase();
        			mDbHelper.updatePreviousPlayPosition(mRowId, progressToMillis(sb.getProgress()));
        		}
        		catch(Exception e) {
        			
        		}
            }

            public void onStopTrackingTouch(SeekBar sb) {
                
                int prog = sb.getProgress();
                userIsSeeking = false;
                musicPlayerSeekTo( progressToMillis(prog) );
                startProgressUpdating();
                
                // When LSUtils.rangeRequestsBlocked is true, the seek is still sent and the user
                // is told to download instead.
                if(LSUtils.rangeRequestsBlocked) {
                	
                	try {
                			LibsynToast.show(EpisodeViewActivity.this, "The target server does not support seeking while streaming.  Please download the content by pressing MENU-->Download.");
                	}
                	catch(Exception e) { LSLog.e("ERROR SHOWING TOAST for no byte range requests"); }
                }
            }

            public void onProgressChanged(SeekBar sb, int seekPos, boolean fromUser) {
                    
                    if( fromUser ) {
                        
                        userIsSeeking = true;
                        sb.getSecondaryProgress();
                        
                        // Example: progress 250 with a 200 000 ms service duration shows 50 s
                        // elapsed and 150 s remaining.
                        long currPos = progressToMillis(seekPos);
                        long remainingMillis = Math.abs( MusicService.getDuration() - currPos );
                        
                        mTimeElapsed.setText( LSUtils.niceTimeString((int) currPos / 1000) );
                        mTimeRemaining.setText( "-" + LSUtils.niceTimeString((int) remainingMillis / 1000) );
                        
                    }
            }
        };
        
        return sbListener;
    }
    
	/**
	 * With no cancel text the spinner cannot be dismissed with Back.
	 */
	ProgressDialog createPlaybackProgressSpinner(final String txt) {
		
		return createProgressSpinner(txt, null);
	}
    
	/**
	 * Builds the dialog on the UI thread and stores it in progressSpinner, which
	 * cancelProgressSpinner dismisses; the return value is the field read after runOnUiThread, so
	 * off the UI thread it may still be the previous dialog. Cancelling resets the service, stops
	 * updates, restores the play icon and shows cancelText.
	 */
	ProgressDialog createProgressSpinner(final String txt, final String cancelText) {
		
		try {
			runOnUiThread(new Runnable() {
			    public void run() {
			    	try {
			    		
			    		if( !LSUtils.empty(cancelText) ) {
			    			
			    			progressSpinner = ProgressDialog.show(EpisodeViewActivity.this, "", txt, true, true, new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) {
				    				
				    				resetMusicService();
				    				dialog.dismiss();
				    				cancelProgressUpdating();
				    				
				    				mPlayPauseImage.setBackgroundResource(R.drawable.play_button_dynamic);
				    				updateAudioNowPlayingAndPlaythroughButtons();
				    				
				    				LibsynToast.show(EpisodeViewActivity.this, cancelText);
			            		}
		            		}); 
			    		}
			    		else { //No listener, meaning you can't press back to kill the loading
			    			progressSpinner = ProgressDialog.show(EpisodeViewActivity.this, "", txt, true, false);
			    		}
			    	}
			    	catch(Exception e) {
			    			    		
			    		LSLog.e("Error creating spinner for progress... " + e.getMessage());
			    		e.printStackTrace();
			    	}
			    }
			});
		}
		catch(Exception e) {
			LSLog.e("progress dialog [" + txt + "] couldn't be shown... " + e);
			e.printStackTrace();
			// If scheduling fails, the message is shown as a toast instead.
			LibsynToast.show(EpisodeViewActivity.this, txt);
		}
	    
        return progressSpinner;
    }
    
    /*
     *  Converts millisecond position into progress (0-SEEKBAR_MAX), rounding down to the nearest
     *  progress value.
     * 
     * @param millis Milliseconds from start of stream, should be a positive integer
     * @return The rounded-down value of the progress bar, or 1 for positions below 1 millisecond.
     */
    int millisToProgress(long millis) {
    	
    	// Example: 90 000 ms of a 180 000 ms duration gives floor(0.5 x 1000) = 500; when the
    	// service reports under 1 ms of duration, mDuration is used instead.
    	if(millis >= 1) {
    		
    		int dura = MusicService.getDuration();
    		
    		//Hackish way to keep thigns loading until we have a valid duration
    		if(dura < 1) {
    			dura = mDuration;
    		}
    		
    		double pos = millis; 
    		double dur = dura; 
    		
    		return (int) Math.floor( (pos / dur) * SEEKBAR_MAX );
    	}
    	return 1;
    }
    
    /*
     *   
     * Converts progress (1-1000) position into millisecond
     * 
     * @param The progress in 0 - 1000 terms
     * @return Milliseconds from start of stream, or 1 for progress below 1
     */
    int progressToMillis(int progress) {
    	
    	// Example: progress 250 with a 200 000 ms duration gives 50 000 ms; there is no fallback
    	// to mDuration here, so a zero service duration yields 0 for any progress from 1 up.
    	if(progress >= 1) {
    		
	    	int dura = MusicService.getDuration();
	    		    	
	        double newPos = dura * (progress / SEEKBAR_MAX);
	        
	        return (int) Math.floor(newPos);
    	}
        
        return 1;
    }
    
    
    /** Cancels a currently active progress spinner **/
    public void cancelProgressSpinner() {
    	
    	try {
    		if (progressSpinner != null) {
    			progressSpinner.dismiss();
    		}
    	} catch(Exception e) { }
    }
    
    
    /** Cancels progress spinner and stops timer **/
    public void cancelProgressUpdating() {
        
    	// Because the spinner is dismissed here, every start or stop of updates also closes a
    	// pending load or seek dialog.
    	cancelProgressSpinner();
    	
    	try {
    		if (handlerTimer != null) {
    			handlerTimer.removeCallbacks(updateProgressRunnable);
    		}
    	} catch(Exception e) { }

    }
    
    /**
     * Removing any pending run first keeps at most one tick chain alive; the first tick comes one
     * second later.
     */
    public void startProgressUpdating() {
    	
    	// Kill existing timers.
    	cancelProgressUpdating();

    	try {
            if(handlerTimer != null) {
		    	handlerTimer.postDelayed(updateProgressRunnable, 1000);
	    		ticksSinceSeek = 0;
            }
    	} catch(Exception e) {}
    }   
    
    /**
     * Records this row with ResumeManager, then starts LSVideoView with the URL, title, row id and
     * destination id as a long; the downloaded extra is added only for a local file and holds the
     * same path as url.
     */
    private void launchFullscreenVideo(String resolvedUrl, String epTitle, boolean isDownloaded) {
    	new ResumeManager().saveResumeEpisode(this, mRowId);
    	Intent i = new Intent(getApplicationContext(), LSVideoView.class);
    	
    	i.putExtra("url", resolvedUrl);
    	i.putExtra("title", epTitle);
    	i.putExtra("id", mRowId);
    	i.putExtra("destId",(long) show.getDestId());
    	
    	if(isDownloaded) {
    		i.putExtra("downloaded", resolvedUrl);
    	}
    	
    	startActivity(i);
    }
    
    /**
     * Applies a downloaded background and sizes the layout to portrait dimensions whatever the
     * orientation: on a 1920 by 1080 display it becomes 1080 wide and 1920 tall, then fades in.
     */
    void updateBackground() {
    	
    	mLayout.setBackgroundDrawable(mBackgroundImage);
    	
    	DisplayMetrics metrics = LSUtils.getMainDisplayMetrics(getApplicationContext());
    	int scaleWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
    	int scaleHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
    	ViewGroup.LayoutParams params = mLayout.getLayoutParams();
    	
    	params.width = scaleWidth;
    	params.height = scaleHeight;
    	
    	mLayout.setLayoutParams(params);
    	
    	Animation fadeAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
    	
		mLayout.startAnimation(fadeAnim);
    }
    
    /**
     * Shows the downloaded thumbnail with a fade; DownloadComplete calls it only when the show
     * uses thumbnails.
     */
    void updateArtwork() {
    	setAndScaleImage();
    	Animation fadeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
		mThumbView.startAnimation(fadeAnimation);
    }
    
    /**
     * Fits the thumbnail in a 300 by 300 box, keeping its aspect ratio: a 600 by 300 image has
     * ratio 2, so width 600 is clamped to 300 and height becomes 150; a 100 by 400 image gives
     * width 75 and height 300. mThumbnail must be non-null.
     */
    private void setAndScaleImage() {
    		
    	    // Set the thumbnail.
            int thumbHeight = 300;
            
	    	mThumbView.setImageDrawable(mThumbnail);
	    	
	    	float aspectRatio = ((float)mThumbnail.getIntrinsicWidth()/(float)mThumbnail.getIntrinsicHeight());
	    	
	    	// Ratios below 0.1, including zero or negative ones from missing intrinsic sizes, fall
	    	// back to a square.
	    	if(aspectRatio < .1) {
	    		aspectRatio = 1;
	    	}
	    	
	    	int layoutWidth = (int)(thumbHeight * aspectRatio);
	    	
	    	if(layoutWidth > 300) {
	    		
	    		layoutWidth = 300;
	    		thumbHeight = (int)(layoutWidth / aspectRatio);
	    	}

	    	LinearLayout.LayoutParams thumbLayout = new LinearLayout.LayoutParams(
	    														  layoutWidth,
	    														  thumbHeight);
	    	
	    	thumbLayout.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
	    	mThumbView.setLayoutParams(thumbLayout);
    }
    
	/**
	 * Rebuilt each time the menu opens, so Download or Purge matches the current file state: an
	 * uninstalled show gets only the install menu, otherwise the episode menu plus Download when
	 * no file is stored or Purge when one is.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		
		menu.clear();
		
	    MenuInflater inflater = getMenuInflater();
	    
	    if(!show.isInstalled()) {
	    	inflater.inflate(R.menu.install_show_menu, menu); 
	    }
	    else {
	    	
		    inflater.inflate(R.menu.episode_view_menu, menu);
		    
		    checkDownloaded();
		    
		    if(LSUtils.empty(mDownloaded)) {		    	
		    	menu.add(0, DOWNLOAD, 0, R.string.context_episode_download).setIcon(android.R.drawable.ic_menu_save);
		    }
		    else {
		    	menu.add(0, PURGE, 0, R.string.context_episode_purge).setIcon(android.R.drawable.ic_menu_delete);
		    }
	    }
	    return super.onPrepareOptionsMenu(menu);
    }
 
    
    /**
     * Same build as onPrepareOptionsMenu, for the first creation of the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	menu.clear();
    	
	    MenuInflater inflater = getMenuInflater();
	    
	    if(!show.isInstalled()) {
	    	inflater.inflate(R.menu.install_show_menu, menu);
	    }
	    else {
	    	
		    inflater.inflate(R.menu.episode_view_menu, menu);

		    checkDownloaded();
		    
		    if(LSUtils.empty(mDownloaded)) {
		    	menu.add(0, DOWNLOAD, 0, R.string.context_episode_download).setIcon(android.R.drawable.ic_menu_save);
		    }
		    else {
		    	menu.add(0, PURGE, 0, R.string.context_episode_purge).setIcon(android.R.drawable.ic_menu_delete);
		    }
	    }
	    
	    return true;
    }
    
    
    /**
     * Install adds the show to the catalog; extras, download and external launch are refused with
     * a message for locked episodes; purge deletes the file but keeps the star, shown by the
     * filled icon.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        
        // Episode extras was chosen.
        if ( item.getItemId() == R.id.install_show ) {
        	show.addShowToCatalog(getApplicationContext());
        }
        else if (item.getItemId() == R.id.menu_episode_extras) {
            
            if (mIsLocked > 0) {
                LibsynToast.show(EpisodeViewActivity.this, 
                               "This episode is locked.  Sign into your My Libsyn account to access premium content.");
                return true;
            }
            
            // The extras screen gets the raw body, bonus, PDF and wallpaper URLs and the
            // destination id.
            Intent i = new Intent(getApplicationContext(), EpisodeExtrasActivity.class);
            
            Bundle extras = new Bundle();
        	
        	extras.putString("links_text", mBodyDirty);
        	extras.putString("bonus_url", mBonusUrl);
        	extras.putString("pdf_url", mPdfUrl);
        	extras.putString("wallpaper_url", mWallpaperUrl);
        	extras.putLong("destId",show.getDestId());
            
            i.putExtras(extras);
            
            startActivity(i);
            return true;
        } 
        // Download was chosen.
        else if ( item.getItemId() == DOWNLOAD) {
            
            doDownload();
            return true;
        }
        // Purge was chosen.
        else if ( item.getItemId() == PURGE) {
            
        	mDlManager.purgeFile(getApplicationContext(), mRowId, show);
            
            mStarToggleImage.setImageResource(R.drawable.star_button_filled);
            
            return true;
        }
        else if(item.getItemId() == R.id.menu_episode_launchexternal) {
        	
        	if( mIsLocked > 0 ) {
        		
        		LibsynToast.show(this, "This episode is locked.  Sign into your My Libsyn account to access premium content.");
            	return true;
            }

        	// Refreshed so a stored file is launched in preference to the stream.
        	checkDownloaded();

        	String launchUrl;

        	if(!LSUtils.empty(mDownloaded)) {
        		launchUrl = "file://" + mDownloaded;
        	}
        	else {
        		launchUrl = mUrl;
        	}
        	
        	LSUtils.launchExternalPlayer(getApplicationContext(), launchUrl, mFileClass);
        	return true;
        }
        
        return super.onMenuItemSelected(featureId, item);
    }
    
    /**
     * For an unlocked episode, stars the row and hands the download to LSDownloadManager, which
     * relies on onStart having created mDlManager.
     */
    private void doDownload() {
    	
    	if ( mIsLocked > 0 ) {
            LibsynToast.show(EpisodeViewActivity.this, 
                           "This episode is locked.  Sign into your My Libsyn account to access premium content.");
    	} else {
    	    // Perform a star add.
	    	mDbHelper.addStar(mRowId);
	    	mStarToggleImage.setImageResource(R.drawable.star_button_filled);
	    	mDlManager.downloadFile(getApplicationContext(), mRowId, show);
        }  
    }
	
	/**
	 * The link is the episode permalink, else the show website, else a generic phrase.
	 */
	String getShareMessage() {
		
		String title = show.getTitle();
		String cWebsite = show.getWebsite();
		String msg = "Check out this episode of " + title;
		
		if(!LSUtils.empty(mPermalinkUrl)) {
			msg += " at: " + mPermalinkUrl;
		}
		else if(!LSUtils.empty(cWebsite)) {
			msg += " at: " + cWebsite;
		}
		else {
			msg += " via the show's Android App!";
		}
		
		return msg;
	}

    /**
     * Saves the row id that onCreate reads back from the saved state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        
        super.onSaveInstanceState(outState);
        outState.putSerializable("_id", mRowId);
    }

    /**
     * Mirrors onResume: stops the timer and spinner, drops the refresh, change and player
     * receivers and closes the database; each step swallows its own failure so the rest still
     * runs.
     */
    @Override
    protected void onPause() {
        
    	cancelProgressUpdating();
        
    	try { unregisterReceiver(mRefreshReceiver); } catch(Exception e) {}
    	try { unregisterReceiver(mChangedReceiver); } catch(Exception e) {}
    	
        try {
            MusicService.cleanupPlayer();
        } catch (Exception e) {}
        
        try{
        	mDbHelper.close();
        }
        catch(Exception e) { 
        	LSLog.e("error occurred closing db in ep view pause: " + e);
        	e.printStackTrace();
        }
        
    	unregisterPlayerReceivers();
    	
    	super.onPause();
    }
    
    /**
     * Drops both images; because the fields become null, the next onStart reloads artwork from
     * disk.
     */
    @Override 
    protected void onStop(){
       super.onStop();
       
       releaseThumbImage();
       releaseBgImage();
       
       new ResumeManager().activityEnded(this);
    }
    
	private void releaseThumbImage() {
		if(mThumbView != null) {
	    	mThumbView.setImageDrawable(null);
	    	mThumbnail = null;
    	}
	}
	
	private void releaseBgImage() {
		if(mBackgroundImage != null) {
			mLayout.setBackgroundDrawable(null);
			mBackgroundImage = null;
    	}
	}

    /**
     * A new download manager is made on each start, fields are re-read so changes made while
     * stopped appear, and artwork is loaded before super.onStart.
     */
    @Override
    protected void onStart()
    {
    	mDlManager = new LSDownloadManager();
    	
    	//Populate fields for the first time if just starting 
    	populateFields();
    	
    	mMoreEpisodesImage.setBackgroundResource(R.drawable.more_episodes_dynamic);
        
    	getCachedArtworkOrDownload();
    	
    	super.onStart();
    	new ResumeManager().activityStarted(this);
    }
    
    /**
     * The database is reopened first because onPause closed it and the controls and receivers
     * depend on the row.
     */
    @Override
    public void onResume() {
    		
    	ensureDatabase();
    	resetPlaybackControls();
    	
    	registerPlayerReceivers();
        registerRefreshReceiver();
        registerItemChangedReceiver();
    	
    	super.onResume();
    	
    	mFacebook.extendAccessToken();
    }
    
    /**
     * Loads background and thumbnail from private files when present, and only when the matching
     * drawable is not already held. If either file is missing it refetches the row and queues
     * downloads, whose results arrive in FileComplete and DownloadComplete. Any exception, such as
     * a null cursor, is logged and skipped.
     */
    void getCachedArtworkOrDownload()
    {
    	try {
	        String currBgUrl = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("bg_image"));
	        File bgFile = null;
			// An empty episode background falls back to the show's background, used directly as a
			// file path; an episode URL is mapped to a file under backgrounds.
			if( LSUtils.empty(currBgUrl) ) {
				
				currBgUrl = show.getBgUrl();
				
				if( !LSUtils.empty(currBgUrl) ) {
					bgFile = new File(currBgUrl);
				}
			} else {
				bgFile = LSUtils.getPrivateFile( getApplicationContext(), show.getAppId(), LSUtils.getPathFromUrl(currBgUrl), "backgrounds");
			}
			
			String currThumbUrl = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("thumb_image"));
			File thumbFile = null;
			
			boolean newArtwork = false;
	    	
	    	// Get the background.
	    	if (bgFile != null && mBackgroundImage == null) {
	    		
	    		if(bgFile.exists()) {
	    		
					releaseBgImage();
		    		
		    		mUpdateCustomBackground = false;
		    		
					mBackgroundImage = Drawable.createFromPath( bgFile.getPath() );
					
					mLayout.setBackgroundDrawable(mBackgroundImage);
	    	    	
	    	    	DisplayMetrics metrics = LSUtils.getMainDisplayMetrics(getApplicationContext());
	    	    	int scaleWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
	    	    	int scaleHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
	    	    	ViewGroup.LayoutParams params = mLayout.getLayoutParams();
	    	    	
	    	    	params.width = scaleWidth;
	    	    	params.height = scaleHeight;
	    	    	
	    	    	mLayout.setLayoutParams(params);
	    		}
	    		else {
	    			newArtwork = true;
	    		}
	    	}
			
			// Get the thumbnail.
	    	if (!LSUtils.empty(currThumbUrl) && mThumbnail == null) {
	    		
	    	    thumbFile = LSUtils.getPrivateFile( getApplicationContext(), show.getAppId(), LSUtils.getPathFromUrl(currThumbUrl), "thumbnails");
	    	    
	    	    if(thumbFile.exists()) {
	    	    
		    	    releaseThumbImage();
		    		
		    		mUpdateCustomArtwork = false;
		    	    
					mThumbnail = Drawable.createFromPath( thumbFile.getAbsolutePath() );
					
	                setAndScaleImage();
	    	    }
	    	    else {
	    	    	newArtwork = true;
	    	    }
	    	}
	    	
	    	if(newArtwork) {
	    		
	    		ensureDatabase();
	            mItemCursor = mDbHelper.fetchEpisode(mRowId,show);
	            	
	            // If the row cannot be read, nothing is downloaded and both update flags are
	            // cleared.
	            if( LSUtils.empty(mItemCursor) ) {
	    			
	    			mUpdateCustomArtwork = false;
		    		mUpdateCustomBackground = false;
	    		}
	    		else {
	            	
	            	String thumbUrl = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("thumb_image"));
	            	
	        		mLastBackgroundUrl = currBgUrl;
	                mLastThumbUrl = thumbUrl;
	                        		
	        		ArrayList<FileDownloadItem> dlList = new ArrayList<FileDownloadItem>();
	        		
	        		// A thumbnail is queued only when the thumb view has no background drawable,
	        		// and a background only when the layout has none.
	        		if (mThumbView.getBackground() == null) {
	        			FileDownloadItem thumbItem = new FileDownloadItem();
	        			thumbItem.appId = show.getAppId();
	        			thumbItem.downloadUrl = thumbUrl;
	                    thumbItem.saveFilename = LSUtils.getPathFromUrl(thumbUrl);
	                    thumbItem.subDir = "thumbnails";
	                    thumbItem.callbackObject = this;
	                    thumbItem.tag = TAG_THUMB;
	                    dlList.add(thumbItem);
	        		}
	        		
	        		if (mLayout.getBackground() == null) {
	        			FileDownloadItem bgItem = new FileDownloadItem();
	        			
	        			bgItem.appId = show.getAppId();
	                    bgItem.downloadUrl = currBgUrl;
	                    bgItem.saveFilename = LSUtils.getPathFromUrl(currBgUrl);
	                    bgItem.subDir = "backgrounds";
	                    bgItem.callbackObject = this; 
	                    bgItem.tag = TAG_BG;
	                    dlList.add(bgItem);
	        		}
	                        		
	        		// This activity serves as both the per-file and the whole-batch callback for
	        		// the task.
	        		new FileDownloadTask(getApplicationContext(), this).execute(dlList);
	            }
	    	}
        } catch (Exception imgErr) {
        	
        	LSLog.e("populate fields, backgrounds had some nulls " + imgErr);
        }
    	
    	mMoreEpisodesImage.setBackgroundResource(R.drawable.more_episodes_dynamic);
    }
    
    /**
     * Called for each finished file: the tag picks thumbnail or background, the decoded image is
     * stored and its flag set, but nothing is shown until DownloadComplete. A thumbnail that fails
     * to decode is ignored, and a background needs a non-null path.
     */
    @Override
    public void FileComplete(int tag, Object parameter, String localUrl) {
     	
     	if (tag == TAG_THUMB) {
     		
     		Drawable thumbImg = Drawable.createFromPath(localUrl);
     		
     		if(thumbImg != null) {

	      		releaseThumbImage();
	      		mThumbnail = thumbImg;
	      		
	      		mUpdateCustomArtwork = true;
			}
     		     		
     	} else if ( tag == TAG_BG && localUrl != null) {
            		
      		releaseBgImage();
      		mBackgroundImage = Drawable.createFromPath(localUrl);
	           		
      		mUpdateCustomBackground = true;
      	} 
    }
    
    
    /**
     * Applies whatever FileComplete loaded once the batch ends; show is null after onDestroy, so
     * late callbacks do nothing.
     */
    @Override
    public void DownloadComplete() {
        
    	if(show != null) {
    		
		    ensureDatabase();
	
	        int useThumbs = show.getThumbnail();
	        
	        if (useThumbs > 0 && mUpdateCustomArtwork)
	        {
	    		updateArtwork();
	    	}
	        
	    	if (mUpdateCustomBackground)
	    	{
	    		updateBackground();
	    	}
    	}	
    }
    
    /**
     * On the app's refresh broadcast the activity runs onBackPressed on the UI thread, stopping an
     * idle service and closing.
     */
    private void registerRefreshReceiver() {
    	
    	IntentFilter filter = new IntentFilter("tv.wizzard.android." + 
    	                                       getString(R.string.app_id) + 
    	                                       ".intent.action.LSMB_REFRESH");
    	
    	mRefreshReceiver = new BroadcastReceiver() 
		{
			@Override
	    	public void onReceive(Context context, Intent intent)
	    	{	
	            Runnable run = new Runnable() {  
	                public void run() {  
	                    EpisodeViewActivity.this.onBackPressed();
	                }          
	            };
	
	            runOnUiThread(run); 
	    	}
		};
		
		registerReceiver(mRefreshReceiver, filter);
    }
    
    /**
     * Repopulates the fields when a change broadcast names this row; other rows are ignored, and a
     * broadcast without extras gives 0.
     */
    private void registerItemChangedReceiver() {
    	
    	IntentFilter filter = new IntentFilter("tv.wizzard.android." + 
    	                                       getString(R.string.app_id) + 
    	                                       ".intent.action.LS_ITEM_CHANGED");
    	
    	mChangedReceiver = new BroadcastReceiver() 
		{
	    	@Override
	    	public void onReceive(Context context, Intent intent)
	    	{
	      		//Check if the current episode changed
	    		Bundle extras = intent.getExtras();

            	long intentRowId = extras != null ? extras.getLong("_id") : 0;
            	
            	if(intentRowId == mRowId.longValue()) {
            	
            		Runnable run = new Runnable() {  
		    			public void run() {  
		    				
		    				populateFields();
		    			}   
		    		 };
		    	
		    		runOnUiThread(run); 
    			}
	    	}
    	};
		registerReceiver(mChangedReceiver, filter);
    }
    
    /**
     * Leaving while the service is not playing sends it the stop action; playing audio keeps
     * running.
     */
    @Override
    public void onBackPressed() {
    	
    	if( !MusicService.isPlaying() ) {	   	
    		stopMusicService();
    	}
    	
    	super.onBackPressed();
    }
    
    /**
     * Unbinds drawables, then releases and nulls the show, which DownloadComplete checks, and
     * finally removes the exit receiver and the application's reference.
     */
    @Override
    public void onDestroy() {
        // Ensure no memory leaks.
        try {
        	LSUtils.unbindDrawables( findViewById(R.id.layoutcontainer) );
        } catch (Exception e) { 
        	LSLog.e("Error unbinding drawable... " + e.getMessage());
        	e.printStackTrace();
        }
        
        super.onDestroy();
        
        show.releaseShow();
        show = null;
              
        unregisterExitListener();
        
        LSApplication.removeActivity(this);
    }

	/**
	 * Dialog callback from the account manager opened by the locked audio button; sends a
	 * registration email to the address saved under premium_auth_email.
	 */
	@Override
	public void positiveButtonClicked() {
		
		String email = LSUtils.getStringPref(getApplicationContext(), "premium_auth_email");
    	LSAccountManager.getInstance().sendRegistrationEmail(getApplicationContext(), email, show);
	}

	/**
	 * Declining in that dialog needs no action.
	 */
	@Override
	public void negativeButtonClicked() {
		
	}
	
	private void unregisterExitListener() {
    	unregisterReceiver(mExitReceiver);
    }
	
	 /**
	  * Finishes this activity whenever the exit action for this app id is broadcast.
	  */
	 private void registerExitListener()
	 {
	    IntentFilter filter = new IntentFilter( getExitAction( getString(R.string.app_id) ) );
	    	
	    mExitReceiver = new BroadcastReceiver()
	    {
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				EpisodeViewActivity.this.finish();
			}
	    };
	    
	    registerReceiver(mExitReceiver, filter);
	 }
	 
	 /**
	  * Public entry to playMedia, so the same lock, resume and download rules apply.
	  */
	 public void resumePlayback() {
		 playMedia();
	 }
	 
	 /**
	  * Posts through the mFacebook helper: link from the permalink or show website, picture from
	  * the last thumbnail URL or else the show URL, caption from the title.
	  */
	 public void fb_share(View v) {
		 
		 if ( mIsLocked > 0 ) {
			 LibsynToast.show(this, "This episode is locked.  Sign into your My Libsyn account to access premium content.");
		 } else{
			 String shareUrl = null;
			 String cWebsite = show.getWebsite();
			 
			 if(!LSUtils.empty(mPermalinkUrl)) {
			 		shareUrl = mPermalinkUrl;
			 } else if(!LSUtils.empty(cWebsite)) {
				 shareUrl = cWebsite;
			 }
			 
			 Bundle parameters = new Bundle();
			 
			 if(!LSUtils.empty(shareUrl)) {
				 parameters.putString("link", shareUrl);
			 }
			 
			 String show_url = show.getUrl();
			 
			 if (!LSUtils.empty(mLastThumbUrl)) {
				 parameters.putString("picture", mLastThumbUrl);
			 } else if (!LSUtils.empty(show_url)) {
				 parameters.putString("picture", show_url);
			 }
			 
			 parameters.putString("caption", mTitleText.getText().toString());
			 mFacebook.publishToStream(parameters);
		 }
	 }
	 
	 /**
	  * Shares getShareMessage through the intent LSShareManager builds with the configured share
	  * URL.
	  */
	 public void twitter_share(View v) {
		 
		 if ( mIsLocked > 0 ) {
			 LibsynToast.show(this, "This episode is locked.  Sign into your My Libsyn account to access premium content.");
		 } else {
			 String msg = getShareMessage();
			 Intent y = LSShareManager.shareTwitter(getString(R.string.url_share_twitter), msg);
		     startActivity(y);
		 }
	 }
	 
	 /**
	  * Opens an email intent with an empty recipient, a fixed subject and getShareMessage as the
	  * body.
	  */
	 public void email_share(View v) {
		 
		 if ( mIsLocked > 0 ) {
			 LibsynToast.show(this, "This episode is locked.  Sign into your My Libsyn account to access premium content.");
		 } else {
			 String msg = getShareMessage();
			 Intent x = LSShareManager.shareEmail("", "Check Out This Episode!", msg);
		     startActivity(x);
		 }
	 }
	 
}
