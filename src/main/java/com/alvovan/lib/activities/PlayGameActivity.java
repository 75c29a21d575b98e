/*
 * Runs one game full screen: it reads a game path from the launching intent, loads that game from
 * the Repository, builds a GamePlayer for it, and draws it in a PlayGameView inside a horizontally
 * scrolling panel next to a navigation menu, with a left drawer that lists the game's ready pages.
 * onCreate finds the views and builds the player. Only when the game has ready photos does it go
 * on to set up the buttons, the end popup, the drawer and the author, like and follow controls.
 * onPostResume starts the game after the first layout pass. After that, player callbacks drive the
 * next-slide button, the video fragments, the ads and the end-of-game popup. In play-forever mode
 * the activity also follows a next auto-downloaded game, shows its download progress, and returns
 * its path through setResult before finishing.
 */
package com.alvovan.lib.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.chartboost.sdk.Chartboost;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.alvovan.lib.R;
import com.alvovan.lib.activities.gamecreator.GameCreatorActivity;
import com.alvovan.lib.adapters.PagesAdapter;
import com.alvovan.lib.dialogs.AlertMessage;
import com.alvovan.lib.dialogs.SaveGameDialog;
import com.alvovan.lib.dialogs.TwoButtonsAlertMessage;
import com.alvovan.lib.fragments.VideoFragment;
import com.alvovan.lib.fragments.YouTubeFragmentImp;
import com.alvovan.lib.listeners.InAppPurchaseListener;
import com.alvovan.lib.listeners.LoginStatusListener;
import com.alvovan.lib.listeners.ShareListener;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.managers.ImageManager;
import com.alvovan.lib.managers.InAppPurchaseManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.UiManager;
import com.alvovan.lib.modes.challenge.views.ChallengeInfoView;
import com.alvovan.lib.newdrawing.player.PlayGameView;
import com.alvovan.lib.player.GamePlayer;
import com.alvovan.lib.player.GamePlayerFactory;
import com.alvovan.lib.player.PlayForeverManager;
import com.alvovan.lib.player.challenge.ChallengeScoreCounter;
import com.alvovan.lib.player.challenge.GamePlayerForChallengeMode;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.SettingsWrapper;
import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.repository.model.Account;
import com.alvovan.lib.repository.model.BookCoverType;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.mutable.MutableGame;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.DescriptionResponse;
import com.alvovan.lib.server.entities.Profile;
import com.alvovan.lib.server.entities.User;
import com.alvovan.lib.server.entities.UserGameData;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.utils.ShareUtils;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.utils.youtube.YoutubeUtils;
import com.alvovan.lib.views.HorizontalScrollView;
import com.alvovan.lib.views.LoadingProgress;
import com.alvovan.lib.views.PlayHorizontalScrollView;
import com.alvovan.lib.views.SkipGameView;
import com.alvovan.lib.views.popups.ChallengeGameFinishedPopup;
import com.alvovan.lib.views.popups.GameFinishedPopup;
import com.alvovan.lib.views.roundcornersimageview.RoundedImageView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;

import org.apache.http.client.ClientProtocolException;

/**
 * Abstract base for the player screen. Subclasses supply the game creator activity and may turn on
 * in-game or full-screen ads. It listens for end-popup, login, click and in-app purchase events
 * itself.
 */
public abstract class PlayGameActivity extends NewsActivity implements GameFinishedPopup.GameFinishedPopupListener, LoginStatusListener, View.OnClickListener, InAppPurchaseListener
{
	/**
	 * Analytics event names. Each is sent to FlurryAgent.logEvent with ANALYTICS_CATEGORY put in
	 * front of it, for example "Player_ButtonHelp".
	 */
	private static final String ANALYTICS_BUTTON_HELP = "ButtonHelp";
	private static final String ANALYTICS_BUTTON_HOME = "ButtonHome";
	private static final String ANALYTICS_BUTTON_MUTE = "ButtonMute";
	private static final String ANALYTICS_BUTTON_SELECTED_PAGE = "ButtonSelectedPage";
	protected static final String ANALYTICS_CATEGORY = "Player_";
	private static final String ANALYTICS_END_SCREEN_BUTTON_HOME = "EndScreen_ButtonHome";
	private static final String ANALYTICS_END_SCREEN_BUTTON_LIKE = "EndScreen_ButtonLike";
	protected static final String ANALYTICS_END_SCREEN_BUTTON_SHARE = "EndScreen_ButtonShare";
	private static final String ANALYTICS_NEXT_AUTOGAME = "smartPlay_next";
	private static final String ANALYTICS_PLAY_STARTED = "PlayStarted";
	private static final String ANALYTICS_PLAY_STARTED_KEY_COMPLETED = "PlayCompleted";
	private static final String ANALYTICS_SKIP_AUTOGAME = "smartPlay_skip";
	/**
	 * Bundle key under which the resolved video URI string is passed to VideoFragment in
	 * initializeVideo.
	 */
	public static final String VIDEO_ID_PARAMETER_KEY = "video_id";
	private static final String LOG_TAG = PlayGameActivity.class.getSimpleName();
	/**
	 * Registered in onCreate through initializeReceiver and unregistered in onDestroy, so it
	 * receives screen on and off broadcasts for the whole life of the activity.
	 */
	BroadcastReceiver mReceiver = new ScreenReceiver();
	/**
	 * playGameImageView and playGameDimView are found in setupViews and then removed from this
	 * layout; resume() removes the dim view again, so it is detached after every resume.
	 */
	private RelativeLayout playGameFrameLayout;
	private ImageView playGameImageView;
	private View playGameDimView;
    /**
     * The same object as this. It is kept so anonymous listeners can pass the activity as a
     * context.
     */
    private FragmentActivity mContext;
    /**
     * Game path from the GAME_PATH intent extra. It is the key used to look the game up in the
     * Repository here and in setupPageButton, setupDrawer, shareGame and onGameNext.
     */
    protected String mGamePath;
    private PlayHorizontalScrollView scrollView;
    private ViewGroup areaLinearLayout;
    private PlayGameView background;
    private GameFinishedPopup popup;
	/**
	 * Fade animations loaded in setupViews; fadein is started when the next-slide button becomes
	 * visible again.
	 */
	private Animation fadein, fadeout;
    private GestureDetector gestureDetector;
    private PagesAdapter mPagesAdapter;
    /**
     * Play-forever entry chosen by startNextAutoDownloadedGame. It is passed to the loading screen
     * so the screen can describe the game it waits for.
     */
    private PlayForeverManager.GameEntity mGameEntity;
    /**
     * Repository game that matches mGameEntity. mGameProgressObserver is attached to it while it
     * downloads and is removed by deleteNextGameObserver.
     */
    private Game mNextGame;
    private GameProgressObserver mGameProgressObserver;
    private PlayForeverManager.IResponseHandler mResponseHandler;
    private LoadingProgress mLoadingProgress;
    private SkipGameView mSkipGameView;
    private View.OnClickListener mOnSkipGameClickListener;
    private DrawerLayout mDrawerLayout;
    private LinearLayout mDrawerView;
    private ListView mDrawerList;
    /**
     * While true, the next onResume only clears it and skips resume(). onCreate sets it, and so do
     * the like and share flows, so coming back from those screens does not resume the player.
     */
    protected boolean firstTimeResume = true;
	private boolean isPaused = false;
	protected boolean previewMode = false;
    /**
     * Set by the drawer toggle while the drawer is open. resume() reads it and shows the system
     * bars instead of resuming the player while the menu is open.
     */
    private Boolean isMenuOpened = false;
    /**
     * Row selected in the drawer list after each animationFinished, then incremented. Picking page
     * 3 in the drawer stores 2, so the next finished animation selects row 2 and moves the value
     * to 3.
     */
    private int mCurrentPagePositionMinusOne = 0;
    /**
     * Page picked in the drawer, or -1 for none. The drawer toggle passes it to mGamePlayer.resume
     * when the drawer closes and then resets it to -1.
     */
    private int mMoveIndex = -1;
	protected DescriptionResponse.Data.Author mAuthor;

	private VideoFragment videoFragment;
	/**
	 * Polling task created by initWaitingTask. It is cancelled by disableNextGameWaitingTask and
	 * before a new one replaces it.
	 */
	AsyncTask<Game, Void, Game> mCheckGameReadyStatusTask;
	/**
	 * Looked up in a runnable posted after layout, so it stays null until then. Every use checks
	 * for null.
	 */
	private View mNextSlideButton;

	protected ImageButton mMusicBtn;
	protected ImageButton mEditBtn;
	protected Game mGame;
	protected LinearLayout mDrawerAuthorLayout;
	protected TextView mCreatedBy;
	protected ImageButton mShareBtn;
	protected Button mFollowBtn;
	protected ProgressBar mFollowBtnProgressBar;
	protected FrameLayout mLikeBtnContainer;
	protected ImageButton mLikeImageBtn;
	protected ProgressBar mLikeBtnProgressBar;
	/**
	 * Fling limits for ScrollGestureDetector, in pixels and pixels per second: a fling needs more
	 * than 50 px of horizontal travel, more than 300 px/s of horizontal speed, and at most 250 px
	 * of vertical drift.
	 */
	private static final int SWIPE_MIN_DISTANCE = 50;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 300;
	private GamePlayer mGamePlayer;
	/**
	 * Non-null only while the screen-on pause dialog is showing. showPauseDialog will not open a
	 * second one, and resume() dismisses and clears it.
	 */
	AlertDialog pauseDialog = null;
	
	long lastPressTime = 0;
	/**
	 * Extra width, in pixels, that lets the navigation menu scroll into view. setupWidth
	 * recomputes it and also uses it as the popup's left padding.
	 */
	float THRESHOLD = 200;
	private Handler mUIHandler;
	private ViewGroup mRootView;
	private RoundedImageView mAuthorPhoto;
	/**
	 * mLoginType and mSelectedView record which action asked for a login, so onLogin can repeat
	 * the like or share once the user is signed in.
	 */
	private LoginFlowType mLoginType;
	private View mSelectedView;
	private ChallengeInfoView mChallengeInfoView;
	private ProgressDialog mProgressDialog;
	private FrameLayout mBannerAdContainer;
	private AdView mSmallAdView;
	public ChallengeInfoView getChallengeInfoView()
	{
		return mChallengeInfoView;
	}
	/**
	 * Action to repeat after a login that the like or share flow started.
	 */
	private enum LoginFlowType
	{
		LOGIN_FOR_LIKE,
		LOGIN_FOR_SHARE

	}

	/**
	 * Drawer page the player should move to, or -1 when no page was picked since the drawer last
	 * opened or closed.
	 */
	public int getMoveIndex() {
		return mMoveIndex;
	}

	/**
	 * In play-forever mode, for a game stored on the server, closing the news popup also closes
	 * the player.
	 */
	@Override
	protected void onNewsPopupDidDisappearCallback()
	{
		if (PlayForeverManager.isPlayForeverModeEnabled() && mGame.metaInfo.storePk != null)
		{
			finish();
		}
	}

	/**
	 * Root of the inflated layout, used as the parent for views that other components attach, such
	 * as the save-game popup in onGameLike.
	 */
	@Override
	public ViewGroup parentView()
	{
		return mRootView;
	}

	/**
	 * Immersive full screen. It is applied on create, whenever the window regains focus, when the
	 * drawer closes and when the loading screen is hidden.
	 */
	private void hideSystemUI() {
		// Set the sticky immersive flag.
		// Set the content to appear under the system bars so that the content
		// doesn't resize when the system bars hide and show.

		getWindow().getDecorView().setSystemUiVisibility(
				// Hide navigation bar
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		// Hide status bar.
		| View.SYSTEM_UI_FLAG_FULLSCREEN
		// Set the content to appear under the system bars so that the
		// content doesn't resize when the system bars hide and show.
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				// Keep the nav bar and status bar hidden
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				);
	}

	/**
	 * Used while the drawer is open or a loading screen is up, so the user can reach the system
	 * bars there.
	 */
	private void showSystemUI() {
		// Shows the system bars by removing all the flags
		// except for the ones that make the content appear under the system
		// bars.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}


	/**
	 * Dialogs and other windows take focus away, so the immersive flags are applied again each
	 * time this window gets focus back.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			hideSystemUI();
		}
	}
	/**
	 * The order matters: the views must exist before the player is built, and the player must
	 * exist before the popup, the drawer and the width setup, which all read it. mUIHandler is
	 * created first because several later steps post delayed work to it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.v("PlayGameActivity", "onCreate");
		mUIHandler = new Handler();
		hideSystemUI();
		// Screen on and off broadcasts are only delivered to receivers registered in code, so the
		// receiver is registered here rather than in the manifest.
		initializeReceiver();
		super.onCreate(savedInstanceState);
		mContext = this;
		mGamePath = getIntent().getStringExtra(GAME_PATH);
		previewMode = getIntent().getBooleanExtra(PREVIEW_MODE, false);
		// The inflated root is kept in a field because parentView returns it, setupViews posts a
		// runnable to it, and setupDrawer colours it.
		mRootView = (ViewGroup) getLayoutInflater().inflate(R.layout.new_play_game_layout, null);

		setContentView(mRootView);
		setupViews();
		setupGamePlayer();

		// Every later step reads the game's album and its first ready photo. A missing repository,
		// a missing path, or an album without ready photos therefore ends the activity here.
		// Clearing mGamePlayer stops onPostResume from starting a game.
		if (mGamePlayer == null || mGamePlayer.getGame() == null || mGamePlayer.getGame().getAlbum() == null
				|| mGamePlayer.getGame().getAlbum().getReadyPhotos() == null || mGamePlayer.getGame().getAlbum().getReadyPhotos().isEmpty())
		{
			Crashlytics.log("Trying to open broken game");
			Toast.makeText(mContext, getString(R.string.this_game_is_broken), Toast.LENGTH_LONG).show();
			closeActivity();
            this.mGamePlayer = null;
		}
		else
		{

			// The background is given the player before setupWidth sizes it and
			// measureGameBackground draws the first photo into it.
			background.preinit(mGamePlayer);
			setupExitButton();
			setupHelpButton();
			setupPageButton();
			setupSwitchMusicButton();

			// The popup must exist before the measure listener fires, because setupWidth pads it
			// and sizes it.
			setupPopover();

			// The first measure pass gives the real screen size. setupWidth runs only on that
			// pass; MeasureSpec.getSize strips the mode bits from the spec value.
			scrollView.setMeasureListener(new HorizontalScrollView.OnMeasureListener()
			{

				@Override
				public void measureInvoked(boolean init, int measuredWidth, int measuredHeight)
				{
					if (init)
					{
						setupWidth(View.MeasureSpec.getSize(measuredWidth), View.MeasureSpec.getSize(measuredHeight));
					}
				}
			});
			firstTimeResume = true;
			initScrollButtons();
			setupDrawer();
			setViews();
			mAdvertsManager.cancelPullRequest();
		}

	}

	/**
	 * Inits the drawer buttons and the author name and photo
	 */
	private void setViews()
	{
		// These buttons live in the drawer and end screen; onClick below handles them by view id.
		mShareBtn = (ImageButton) findViewById(R.id.shareBtn);
		mEditBtn = (ImageButton) findViewById(R.id.editBtn);
		mMusicBtn = (ImageButton) findViewById(R.id.switch_music_button);
		mDrawerAuthorLayout = (LinearLayout) findViewById(R.id.drawerAuthorLayout);

		findViewById(R.id.replayBtn).setOnClickListener(this);
		mEditBtn.setOnClickListener(this);
		mShareBtn.setOnClickListener(this);

		// setLikeBtn and setFollowBtn run before setAuthorView fills mAuthor, so the follow
		// button's text is set by the server reply in getFollowDataFromServer.
		setLikeBtn();
		setFollowBtn();

		setAuthorView();
	}

	/**
	 * Author details come from the game's saved metadata when they include a user pk. Otherwise
	 * they are fetched from the server for games that have a store pk, and the fetched author is
	 * saved back into the game. Games with neither hide the like button.
	 */
	private void setAuthorView()
	{
		mAuthorPhoto = (RoundedImageView) findViewById(R.id.authorPhoto);
		mCreatedBy = (TextView) findViewById(R.id.created_by);

		mAuthorPhoto.setOnClickListener(this);

		setDrawerAuthorLayoutToVisible();

		mAuthor = mGame.metaInfo.getAuthor();
		// A saved author without a user pk counts as unknown, because the profile link and follow
		// requests need that pk.
		if (mAuthor != null && mAuthor.getUserPk() != null)
		{
			mCreatedBy.setText(mAuthor.getFirstName() + " " + mAuthor.getLastName());
			ImageManager.getInstance().loadImageWithMemoryCache(mAuthor.getPicture(), mAuthorPhoto);
			setDrawerAuthorLayoutToVisible();
			setAuthorPhotoTouchListener();
		}
		else
		{
			mDrawerAuthorLayout.setVisibility(View.GONE);
			// A non-empty store pk means the game exists on the server, so its author can be asked
			// for there.
			if (!TextUtils.isEmpty(mGame.metaInfo.storePk))
			{
				ContentManager.getInstance().getAuthorOfAGameFromServer(new RequestListener()
				{

					@Override
					public void onRequestSucceed(Object object)
					{
						User author = (User) object;
						mAuthor = new DescriptionResponse.Data.Author();
						mAuthor.setFirstName(author.getFirstName());
						mAuthor.setLastName(author.getLastName());
						mAuthor.setPicture(author.getPicture());
						mAuthor.setUserPk(author.getUserPk());

						mCreatedBy.setText(mAuthor.getFirstName() + " " + mAuthor.getLastName());
						ImageManager.getInstance().loadImageWithMemoryCache(mAuthor.getPicture(), mAuthorPhoto);
						setDrawerAuthorLayoutToVisible();
						// The like button container is shown again once the server reports the
						// author, because it may have been hidden before.
						mLikeBtnContainer.setVisibility(View.VISIBLE);

						// Saving the author into the game lets the next open of this game use the
						// local branch above instead of asking the server again.
						updateSharedPrefWithAuthor(mAuthor);
						setAuthorPhotoTouchListener();
					}

					@Override
					public void onRequestFailed(String errorMessage)
					{
					}

					@Override
					public void onRequestGetsVolleyError(VolleyError error)
					{
					}

				}, mGame.metaInfo.storePk);
			}
			else
			{
				mLikeBtnContainer.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Pressing the author photo tints it and opens the author's profile page in a web view dialog.
	 * Releasing or cancelling the touch clears the tint.
	 */
	private void setAuthorPhotoTouchListener()
	{
		mAuthorPhoto.setOnTouchListener(new View.OnTouchListener()
	 	{
		 		@Override
		 		public boolean onTouch(View v, MotionEvent event)
		 		{
			 		switch (event.getAction())
			 		{
				 		case MotionEvent.ACTION_DOWN:
					 	{
						 		ImageView view = (ImageView) v;
						 		view.getDrawable().setColorFilter(getResources().getColor(R.color.transparentGray), PorterDuff.Mode.SRC_ATOP);
						 		view.invalidate();
						 		// The profile address is built from the author's user pk and
						 		// passed through ConnectionManager.tokenizeURL before it is
						 		// opened.
						 		String url = ConnectionManager.tokenizeURL("https://www.games-portal.example/games/profile/" + mAuthor.getUserPk());
						 		UiManager.getInstance().openWebviewDialog(mContext, url);
						 		break;
					 	}
				 		case MotionEvent.ACTION_UP:
				 		case MotionEvent.ACTION_CANCEL:
					 	{
						 		ImageView view = (ImageView) v;
						 		view.getDrawable().clearColorFilter();
						 		view.invalidate();
						 		break;
					 	}
			 		}

			 		// Returning true for every action keeps the gesture on this view, so the
			 		// ACTION_UP or ACTION_CANCEL that clears the tint always arrives here.
			 		return true;
		 		}

		});
	}

	/**
	 * The author block only appears on large and extra-large screens. On smaller screens it stays
	 * hidden even when the author is known.
	 */
	private void setDrawerAuthorLayoutToVisible()
	{
		if (Utils.isLargeScreen(this) || Utils.isExtraLargeScreen(this))
		{
			mDrawerAuthorLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			mDrawerAuthorLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks the server whether the current user follows this game's author. On success it sets the
	 * button text, the author's flag and the saved game. On failure it leaves everything as it
	 * was.
	 */
	private void getFollowDataFromServer()
	{
		ContentManager.getInstance().getUserGameDataFromServer(new RequestListener()
		{

			@Override
			public void onRequestSucceed(Object object)
			{
				UserGameData userGameData = (UserGameData) object;

				// The reply is ignored when no author is known yet, because there is nothing to
				// mark as followed.
				if (mAuthor != null)
				{

					if (userGameData.isAuthorFollowed())
					{
						mFollowBtn.setText(R.string.Unfollow);
					}
					else
					{
						mFollowBtn.setText(R.string.Follow);
					}
					mAuthor.setIsFollowed(userGameData.isAuthorFollowed());

					updateSharedPrefWithFollowStatus(userGameData.isAuthorFollowed());
				}
			}

			@Override
			public void onRequestFailed(String errorMessage)
			{
			}

			@Override
			public void onRequestGetsVolleyError(VolleyError error)
			{
			}

		}, mGame.metaInfo.storePk);
	}

	/**
	 * Finds the follow button and its progress bar and wires the click to onClick. The text comes
	 * from the local author when there is one, and the server request below may replace it.
	 */
	private void setFollowBtn()
	{
		mFollowBtn = (Button) findViewById(R.id.followBtn);
		mFollowBtnProgressBar = (ProgressBar) findViewById(R.id.followBtnProgressBar);
		mFollowBtn.setOnClickListener(this);

		// Sets the label from the local author flag right away, so the button has text before the
		// server answers.
		if (mAuthor != null)
		{
			if (mAuthor.isFollowed())
			{
				mFollowBtn.setText(R.string.Unfollow);
			}
			else
			{
				mFollowBtn.setText(R.string.Follow);
			}
		}

		getFollowDataFromServer();
	}


	/**
	 * Inits Like profile image button
	 */
	private void setLikeBtn()
	{
		// Sets the heart image only for logged-in users. When not logged in, the layout's default
		// heart stays.
		mLikeImageBtn = (ImageButton) findViewById(R.id.likeBtn);
		mLikeBtnProgressBar = (ProgressBar) findViewById(R.id.likeBtnProgressBar);
		mLikeBtnContainer = (FrameLayout) findViewById(R.id.likeBtnContainer);

		mLikeImageBtn.setOnClickListener(this);

		if (LoginManager.getInstance().isLoggedIn())
		{
			// Offline, the cached profile decides the heart. Online, the button is hidden behind a
			// spinner while the profile reloads, and any outcome shows the button again.
			if (!ConnectionManager.isConnectedToInternet(this))
			{

				if (ContentManager.getInstance().getProfile() != null && ContentManager.getInstance().getProfile().isAlbumLiked(mGame.metaInfo.storePk))
				{
					mLikeImageBtn.setImageDrawable(getResources().getDrawable(R.drawable.bg_btn_heart_marked));
				}
			}
			else
			{
				mLikeImageBtn.setVisibility(View.INVISIBLE);
				mLikeBtnProgressBar.setVisibility(View.VISIBLE);
				ContentManager.getInstance().getProfileFromServer(new RequestListener()
				{

					@Override
					public void onRequestSucceed(Object object)
					{
						if (ContentManager.getInstance().getProfile().isAlbumLiked(mGame.metaInfo.storePk))
						{
							mLikeImageBtn.setImageDrawable(getResources().getDrawable(R.drawable.bg_btn_heart_marked));
						}

						mLikeImageBtn.setVisibility(View.VISIBLE);
						mLikeBtnProgressBar.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onRequestFailed(String errorMessage)
					{
						mLikeImageBtn.setVisibility(View.VISIBLE);
						mLikeBtnProgressBar.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onRequestGetsVolleyError(VolleyError error)
					{
						mLikeImageBtn.setVisibility(View.VISIBLE);
						mLikeBtnProgressBar.setVisibility(View.INVISIBLE);
					}
				});
			}
		}
	}

	/**
	 * Every touch first goes through normal view dispatch, then to the gesture detector. The
	 * detector therefore sees touches that child views have already consumed, which is why
	 * handleGameControlsEvents hit-tests the controls by coordinates.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent e)
	{
		super.dispatchTouchEvent(e);
		return gestureDetector.onTouchEvent(e);
	}

	/**
	 * Multiplying by opaque black turns the arrow image black while it is pressed; clearing the
	 * filter restores it.
	 */
	private void changeNextBackground(ImageView imageView, boolean isActionDown)
	{
		if (isActionDown)
		{
			imageView.getDrawable().setColorFilter(0xFF000000, PorterDuff.Mode.MULTIPLY);

		}
		else
		{
			imageView.getDrawable().clearColorFilter();
		}
	}

	@SuppressWarnings("deprecation")
	private void setupViews()
	{
		mChallengeInfoView = (ChallengeInfoView) findViewById(R.id.challenge_info_panel);
		scrollView = (PlayHorizontalScrollView) findViewById(R.id.swipeLeftScrollView);
		areaLinearLayout = (ViewGroup) findViewById(R.id.areaLinearLayout);
		background = (PlayGameView) findViewById(R.id.background_player_layout);
		playGameFrameLayout = (RelativeLayout) findViewById(R.id.play_frame_layout);
		playGameImageView = (ImageView) findViewById(R.id.play_game_image_view);
		// The image view is only kept as a field; it is taken out of the layout immediately.
		playGameFrameLayout.removeView(playGameImageView);

		// The dim view is detached here and again in resume(). While it is attached, touching it
		// closes the navigation panel and consumes the touch.
		playGameDimView = findViewById(R.id.play_game_dim_view);
		playGameFrameLayout.removeView(playGameDimView);
		playGameDimView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				scrollView.closeNavigation();
				return true;
			}
		});

		// Posted to the root so it runs after the first layout, when the next button's hit
		// rectangle has real bounds.
		mRootView.post(new Runnable()
		{

			@Override
			public void run()
			{
				Rect bounds = new Rect();
				mNextSlideButton = findViewById(R.id.next_slide_button);
				final ImageView next = (ImageView) findViewById(R.id.next_slide_image);
				if (mNextSlideButton != null)
				{
					// enlarge the touch area of the next button
					mNextSlideButton.getHitRect(bounds);
					// Grows the touch area by 100 px on each side. A 40x40 button at (10,10) gets
					// a touch rectangle from (-90,-90) to (150,150), which the parent routes
					// through the TouchDelegate.
					bounds.top = bounds.top - 100;
					bounds.bottom = bounds.bottom + 100;
					bounds.left = bounds.left - 100;
					bounds.right = bounds.right + 100;
					TouchDelegate touchDelegate = new TouchDelegate(bounds, mNextSlideButton);
					if (mNextSlideButton.getParent() instanceof View)
					{
						((View) mNextSlideButton.getParent()).setTouchDelegate(touchDelegate);
					}

					// The arrow stays darkened for any action other than ACTION_UP. On ACTION_UP
					// it is restored and the game moves to the next slide.
					mNextSlideButton.setOnTouchListener(new View.OnTouchListener()
					{
						private float x1, x2;
						static final int MIN_DISTANCE = 30;

						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							changeNextBackground(next, event.getAction() != MotionEvent.ACTION_UP);
							switch (event.getAction())
							{
								case MotionEvent.ACTION_DOWN:
								{
									x1 = event.getX();
									break;
								}
								case MotionEvent.ACTION_UP:
								{
									goNext();
								}
							}
							return true;
						}
					});
				}
			}
		});
		fadein = AnimationUtils.loadAnimation(this, R.anim.fadein);
		fadeout = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		// When the fade-out ends, the game view and then the next button are brought to the front,
		// so the button stays above the game.
		fadeout.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				background.bringToFront();
				bringNextButtonToFront();
			}
		});
	}

	/**
	 * The button is disabled before advancing, so extra taps cannot skip more than one slide.
	 * updateNextButtonVisibility enables it again after its next fade-in.
	 */
	private void goNext()
	{
		if (mNextSlideButton.isEnabled())
		{
			mNextSlideButton.setEnabled(false);
			if (mGamePlayer != null)
			{
				mGamePlayer.nextSlideClickled();
			}
			// Any YouTube clip for the current slide is removed, so it cannot keep playing over
			// the next slide.
			removeYouTubeFragment();
		}
	}

	/**
	 * These three helpers act on the YouTube fragment, if one is attached, and do nothing
	 * otherwise.
	 */
	private void tryToPauseYouTubeFragment()
	{
		YouTubeFragmentImp youTubeFragment = findYouTubePlayerSupportFragment();
		if (youTubeFragment != null)
		{
			youTubeFragment.pause();
		}
	}

	private void tryToPlayYouTubeFragment()
	{
		YouTubeFragmentImp youTubeFragment = findYouTubePlayerSupportFragment();
		if (youTubeFragment != null)
		{
			youTubeFragment.play();
		}
	}

	private void tryToReplayYouTubeFragment()
	{
		YouTubeFragmentImp youTubeFragment = findYouTubePlayerSupportFragment();
		if (youTubeFragment != null)
		{
			youTubeFragment.replay();
		}
	}

	/**
	 * The static state listener is cleared before removal, so callbacks from the player being torn
	 * down do not change the next button. commitAllowingStateLoss lets the removal go through even
	 * after the state has been saved, where commit() would throw.
	 */
	private void removeYouTubeFragment()
	{
		YouTubeFragmentImp youTubeFragment = findYouTubePlayerSupportFragment();
		if (youTubeFragment != null)
		{
			YouTubeFragmentImp.setOnChangeStateListener(null);
			getSupportFragmentManager().beginTransaction().remove(youTubeFragment).commitAllowingStateLoss();
		}
	}

	/**
	 * Returns the first YouTubeFragmentImp among the support fragments, or null. getFragments can
	 * return null in the support library, which is why the list is checked.
	 */
	private YouTubeFragmentImp findYouTubePlayerSupportFragment()
	{
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments != null)
		{
			for (Fragment fragment : fragments)
			{
				if (fragment instanceof YouTubeFragmentImp)
				{
					return (YouTubeFragmentImp) fragment;
				}
			}
		}

		return null;
	}

	/**
	 * Builds the gesture detector fed by dispatchTouchEvent. Flings open or close the navigation
	 * panel, and each down event is passed to the game control hit test.
	 */
	private void initScrollButtons()
	{
		class ScrollGestureDetector extends GestureDetector.SimpleOnGestureListener
		{
			@Override
			@SuppressLint("NewApi")
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// View.getX needs API 11. A non-scrollable panel ignores flings.
				if (android.os.Build.VERSION.SDK_INT >= 11 && scrollView.isScrollable()) {
					try {
						if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
							return false;
						Log.d("Left Swipe", String.format("value = %f", findViewById(R.id.additionalTouchDetectingView).getX()));
						// A leftward fling from x=400 to x=300 at -800 px/s passes both tests (100
						// > 50 and 800 > 300) and closes the navigation. A rightward fling opens
						// it only when it started left of the additional touch-detecting view.
						if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
							Log.d("Left Swipe", "Left Swipe");
							scrollView.closeNavigation();
						} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
								&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
								&& e1.getX() < findViewById(R.id.additionalTouchDetectingView).getX() )
						{
							Log.d("Right Swipe", "Right Swipe");
							scrollView.openNavigation();
						}
						else
						{
							Log.d("Not Swipe", " SWIPE_MIN_DISTANCE or SWIPE_THRESHOLD_VELOCITY");
						}
					} catch (Exception e) {

					}
				}
				// Returns false so the fling is never reported as consumed, whatever it did to the
				// panel.
				return false;
			}

			/**
			 * Each press is hit-tested against the drawer, replay and skip controls. Returning
			 * true keeps the detector tracking the gesture.
			 */
			@Override
			public boolean onDown(MotionEvent e)
			{
				handleGameControlsEvents(e);
				return true;
			}
		}
		gestureDetector = new GestureDetector(this, new ScrollGestureDetector());
	}

	/**
	 * Looks the skip view up once, caches it, and brings it to the front on that first lookup.
	 */
	public SkipGameView getSkipGameButton()
	{
		if (mSkipGameView == null)
		{
			mSkipGameView = (SkipGameView) findViewById(R.id.skip_game_button);
			mSkipGameView.bringToFront();
		}
		return mSkipGameView;
	}

	/**
	 * Decides whether play-forever mode runs for this game and starts fetching related games when
	 * it does. The mode is turned off when there is no network, and only games with a store pk
	 * show the skip button.
	 */
	private void configureAutoDownLoadMode()
	{
		if (PlayForeverManager.isPlayForeverModeEnabled() && !Utils.isNetworkAvailable(this))
		{
			PlayForeverManager.disableForeverMode();
		}

		if (PlayForeverManager.isPlayForeverModeEnabled() && mGame.metaInfo.storePk != null)
		{
			getSkipGameButton().setVisibility(View.VISIBLE);
			// When Utils.isDeviceOnMobile reports false, related games download at once. Otherwise
			// the user's stored choice about mobile data decides.
			if (!Utils.isDeviceOnMobile(this))
			{
				PlayForeverManager.downloadRelatedGames(mGame.metaInfo.albumId, getmResponseHandler());
			}
			else
			{
				SettingsWrapper wrapper = Repository.getInstance().getSettingsWrapper();
				// A stored refusal is cleared first, so a user who once refused is asked again. A
				// stored approval downloads without asking.
				if (wrapper.isPlayForeverOnMobileNotApproved())
				{
					wrapper.clearPlayForeverOnMobileFlag();
				}

				if (!wrapper.isPlayForeverOnMobileChoosed())
				{
					// Approving starts the download and stores the approval. Refusing stores the
					// refusal, hides the skip button and turns play-forever mode off.
					TwoButtonsAlertMessage twoButtonsAlertDialog = TwoButtonsAlertMessage.newInstance(getString(R.string.wi_fi_not_connected_confirmation_message));
					twoButtonsAlertDialog.setClickListener(new TwoButtonsAlertMessage.IOnclickListener()
					{

						@Override
						public void onPositiveClick()
						{
							PlayForeverManager.downloadRelatedGames(mGame.metaInfo.albumId, getmResponseHandler());
							Repository.getInstance().getSettingsWrapper().playForeverOnMobileApproved();
						}

						@Override
						public void onNegativeClick()
						{
							Repository.getInstance().getSettingsWrapper().playForeverOnMobileNotApproved();
							getSkipGameButton().setVisibility(View.GONE);
                            PlayForeverManager.disableForeverMode();
						}
					});
					twoButtonsAlertDialog.show(getFragmentManager(), "");
				}
				else if (wrapper.isPlayForeverOnMobileApproved())
				{
					PlayForeverManager.downloadRelatedGames(mGame.metaInfo.albumId, getmResponseHandler());
				}
				else if (wrapper.isPlayForeverOnMobileNotApproved())
				{
					getSkipGameButton().setVisibility(View.GONE);
				}
			}
		}
		else
		{
			getSkipGameButton().setVisibility(View.GONE);
		}
	}

	/**
	 * Creates the response handler once and reuses it for every download request. News URLs may
	 * arrive off the UI thread, so the popup is shown through runOnUiThread.
	 */
	private PlayForeverManager.IResponseHandler getmResponseHandler()
	{
		if (mResponseHandler == null)
		{
			mResponseHandler = new PlayForeverManager.IResponseHandler()
			{

				@Override
				public void handleNewsUrl(final String url)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							showPopup(url, PlayGameActivity.this, null);
						}
					});
				}
			};
		}
		return mResponseHandler;
	}

	/**
	 * Returns true only when no Chartboost view is showing and the next play-forever entry matches
	 * a game in the Repository.
	 */
	private boolean isSkipButtonShouldBeEnabled()
	{
		boolean isEnabled = false;
		if (!Chartboost.isAnyViewVisible())
		{
			// The current game is recorded as skipped whenever no Chartboost view is visible, even
			// when the method then returns false.
			PlayForeverManager.addSkippedGame(mGame);
			PlayForeverManager.GameEntity game = PlayForeverManager.getNextGame();
			if (game != null)
			{
				Game itemByStorePK = Repository.getInstance().getItemByStorePK(game.mGameId);
				if (itemByStorePK != null)
				{
					isEnabled = true;
				}
			}
		}
		return isEnabled;
	}

	/**
	 * Runs on every press through onDown. It does nothing while the play-forever loading screen is
	 * up. Otherwise the drawer button wins over replay, and replay wins over skip.
	 */
	private void handleGameControlsEvents(MotionEvent motionEvent)
	{
		if (isPlayForeverLoadingProgressShown())
		{
			return;
		}
		View openDrawerButton = findViewById(R.id.openDrawerBtn);
		View replayButton = findViewById(R.id.replayBtn);
		SkipGameView arrowView = getSkipGameButton();
		// Coordinates are tested against each view directly, because this runs at activity level
		// from the gesture detector, not from the views' own click handling.
		boolean isOpenDrawerClicked = UiUtils.isViewContains(openDrawerButton, (int) motionEvent.getX(), (int) motionEvent.getY());
		boolean isReplayButtonClicked = UiUtils.isViewContains(replayButton, (int) motionEvent.getX(), (int) motionEvent.getY());
		boolean isSkipGameButtonClicked = UiUtils.isViewContains(arrowView, (int) motionEvent.getX(), (int) motionEvent.getY());

		if (isOpenDrawerClicked)
		{
			onDrawerButtonClicked();
		}
		else if (isReplayButtonClicked)
		{
			mGamePlayer.replayQuestion();
			tryToReplayYouTubeFragment();
		}
		else if (isSkipGameButtonClicked && isSkipButtonShouldBeEnabled())
		{
			arrowView.handleOnSkipClick(getSkipGameButtonClickListener());
		}
	}

	/**
	 * Created once and reused. A skip records the current game, jumps to the next downloaded game
	 * and logs the skip.
	 */
	@NonNull
	private View.OnClickListener getSkipGameButtonClickListener()
	{
		if (mOnSkipGameClickListener == null)
		{
			mOnSkipGameClickListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

					PlayForeverManager.addAndRemoveSkippedGame(mGame);
					startNextAutoDownloadedGame();
					FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_SKIP_AUTOGAME);
				}
			};
		}
		return mOnSkipGameClickListener;
	}

	private void initializeReceiver()
	{
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mReceiver, filter);
	}

	/**
	 * Sizes the layout from the first measured window size. The menu width is a dp value (half of
	 * Utils.getNavBarHeight plus 250) converted to pixels. The game keeps its aspect ratio inside
	 * the window, and the scroll content is widened by the menu width minus the game's left
	 * margin. For example, with a 1920x1080 window, a 1440x1080 game at left 240 and a 700 px
	 * menu, THRESHOLD is 460 and the content is 2380 px wide.
	 */
	@SuppressWarnings("deprecation")
	private void setupWidth(int width, int height)
	{

		int widthMenu = (int) Utils.convertDpToPixel(
				(Utils.getNavBarHeight(PlayGameActivity.this) / 2) + 250, this);

		Rect windowRect = new Rect(0, 0, width, height);
		Rect gameRect = mGamePlayer.getGame().gameAspectFit(windowRect);
		int widthGameArea = gameRect.width();
		THRESHOLD = widthMenu - gameRect.left;
		// The extra width is what lets the scroll view slide the menu in from the left of the
		// game.
		int widthFull = width + (int) THRESHOLD;

		popup.setPadding((int) THRESHOLD, 0, 0, 0);
		android.widget.RelativeLayout.LayoutParams paramAreaLinearLayout = new RelativeLayout.LayoutParams(widthFull, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		areaLinearLayout.setLayoutParams(paramAreaLinearLayout);

		RelativeLayout.LayoutParams baseParam = (RelativeLayout.LayoutParams) background.getLayoutParams();
		baseParam.width = widthGameArea;
		baseParam.height = gameRect.height();

		background.setLayoutParams(baseParam);
		// The dim view shares the background's LayoutParams object, so it covers exactly the game
		// area.
		playGameDimView.setLayoutParams(baseParam);

		measureGameBackground();

		RelativeLayout.LayoutParams popupParam = new RelativeLayout.LayoutParams(widthFull, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		popup.setLayoutParams(popupParam);
		popup.prepare();
	}

	/**
	 * Shows a placeholder before the game starts. Puzzle-engine games get a white foreground and a
	 * loading dialog. Other engines get the first ready photo, scaled to the background's layout
	 * size. An empty photo list is only logged.
	 */
	private void measureGameBackground()
	{
		if (mGamePlayer.getGame().getAlbum().getReadyPhotos().size() == 0)
		{
			Crashlytics.log("Game has no ready questions. Question List:" + mGamePlayer.getGame().getAlbum().getPhotos());
		}
		else
		{
			RelativeLayout.LayoutParams fgParams = (RelativeLayout.LayoutParams) background.getLayoutParams();
			Photo photo0 = mGamePlayer.getGame().getAlbum().getReadyPhotos().get(0);
			if (photo0.getEngineType() == Photo.EngineType.PUZZLE_ENGINE)
			{
				background.setForeground(new ColorDrawable(Color.WHITE));
				background.showLoadingProgressDialog();
			}
			else
			{
				Bitmap image0 = photo0.getImage(fgParams.width, fgParams.height).first;
				background.setForeground(new BitmapDrawable(getResources(), image0));
			}
		}
	}

	/**
	 * Pauses the player, game view and video, and unregisters the purchase and login listeners.
	 * onResume registers them again, so their callbacks only arrive while the activity is in the
	 * foreground.
	 */
	@Override
	protected void onPause()
	{
		Log.d("PlayGameActivity", "PlayGameActivity onPause");
		super.onPause();
		isPaused = true;
		pause();
		unregisterListeners();
	}

	private void unregisterListeners()
	{
		InAppPurchaseManager.getInstance().unregisterInAppPurchaseListener(this);
		LoginManager.getInstance().unregisterListener(this);
	}

	private void registerListeners()
	{
		InAppPurchaseManager.getInstance().registerInAppPurchaseListener(this);
		LoginManager.getInstance().registerListener(this);
	}

	/**
	 * Registers the listeners again and closes the navigation panel. If the end popup was showing,
	 * it is brought back on top. The first resume after creation skips resume(), because
	 * onPostResume starts the game instead.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		isPaused = false;
		Log.v("PlayGameActivity", "PlayGameActivity onResume");
		FlurryAgent.onEvent("PlayGameActivity shown");
		FlurryAgent.onPageView();

		registerListeners();
		if (scrollView != null)
		{
			scrollView.closeNavigation();
		}
		if (popupShown())
		{
			Log.d("PlayGameActivity", "PlayGameActivity popupShown");
			popup.setVisibility(View.VISIBLE);
			popup.bringToFront();
			if (background != null)
			{
				background.resume();
			}
		}
		if (firstTimeResume)
		{
			firstTimeResume = false;
		}
		else
		{
			resume();
		}

	}

	/**
	 * When the game has not started yet, it waits for the next global layout so the scroll view
	 * has its width, scrolls fully right, and starts the game 100 ms later. The listener removes
	 * itself, so this happens once.
	 */
	@Override
	protected void onPostResume()
	{
		Log.v("PlayGameActivity", "PlayGameActivity onPostResume");
		super.onPostResume();
		if(mGamePlayer != null && !mGamePlayer.isGameStarted())
		{
			scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					scrollView.fullScroll(View.FOCUS_RIGHT);

					mUIHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							// Checked again because finilize may have cleared the player during
							// the 100 ms delay.
							if (mGamePlayer != null)
							{
								mGamePlayer.startGame();
								FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_PLAY_STARTED);
							}
						}
					}, 100);
					scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		}
	}

	/**
	 * Stopping cancels the wait for the next game, detaches its progress observer and pauses any
	 * YouTube clip.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		Log.v("PlayGameActivity", "onStop");

		disableNextGameWaitingTask();
	}

	private void disableNextGameWaitingTask()
	{
		if (mCheckGameReadyStatusTask != null)
		{
			mCheckGameReadyStatusTask.cancel(true);
		}
		deleteNextGameObserver();
		tryToPauseYouTubeFragment();
	}
	
	/**
	 * Releases the player and views before the base class is destroyed, then unregisters the
	 * screen receiver and resets the play-screen ad counters.
	 */
	@Override
    protected void onDestroy()
    {
        finilize();
        super.onDestroy();
        unregisterReceiver(mReceiver);
		mAdvertsManager.resetPlayGameSpecificAdsCounters();
    }
	
	@Override
	protected Class<? extends BaseMainActivity> getMainActivityClass()
	{
		// not relevant for PlayGameActivity
		return null;
	}
	

	/**
	 * Releases the drawer adapter, scroll view, game view and player, clears pending handler work,
	 * and asks for a garbage collection. It can run more than once, from close or startGame and
	 * again from onDestroy; the null checks on background and mGamePlayer let the repeats skip
	 * what is already released.
	 */
	protected void finilize()
	{

		Log.v("PlayGameActivity", "PlayGameActivity finilize");
		if (mDrawerList != null)
		{
			mDrawerList.setAdapter(null);
		}
		if (scrollView != null)
		{
			scrollView.finilize();
		}
		if (background != null)
		{
			background.finilize();
			background = null;
		}
		if (mGamePlayer != null)
		{
			mGamePlayer.finalizePlayer();
		}

		background = null;
        mGamePlayer = null;
		popup = null;
		// Removing pending callbacks stops delayed work such as the game start or the end popup
		// from running after release.
		mUIHandler.removeCallbacksAndMessages(null);
		System.gc();
	}

	/**
	 * Nothing is saved; the state call is only logged.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Log.wtf("PlayGameActivity", "PlayGameActivity onSaveInstanceState");
	}

	/**
	 * Builds the player for the intent's game. A missing Repository or path finishes the activity
	 * and leaves mGamePlayer null, which onCreate's check then handles. An unknown path throws.
	 */
	private void setupGamePlayer()
	{
		if (Repository.getInstance() == null)
		{
			Log.e("PlayGameActivity", "PlayGameActivity for some reason Repository is null");
			finish();
		}
		else if (mGamePath == null)
		{
			Log.e("PlayGameActivity", "PlayGameActivity for some reason gamePath is null");
			finish();
		}
		else
		{
			mGame = Repository.getInstance().getItem(mGamePath);


			if (mGame == null)
				throw new IllegalArgumentException("You must provide valid game " + GAME_PATH + " to Intent: " + mGamePath);

			if (mGame.getAlbum() == null)
			{
				Crashlytics.log("getAlbum()==null");
			}
			else
			{
				Crashlytics.setString("game origin id", mGame.getAlbum().getOriginID());
			}

			// The factory picks the player type for the game; setupPopover and
			// showChallengeInfoView later branch on its mode.
			mGamePlayer = GamePlayerFactory.buildGamePlayer(mGame, this);
			mGamePlayer.setListener(new GamePlayer.GameEventsListener()
			{
				// Player events drive the screen: animations and transitions hide the next button,
				// finished animations show ads and move the drawer selection, and the finish
				// events open the end popup.
				@Override
				public void animationStarted()
				{
					Log.d("GameEventsListener", "GameEventsListener animationStarted");

					updateNextButtonVisibility(true);
				}

				// After a slide's animation the next button may appear, the drawer highlights the
				// current page, and challenge games show their info panel.
				@Override
				public void animationFinished()
				{
					Log.d("GameEventsListener", "GameEventsListener animationFinished");
					showAd();
					updateNextButtonVisibility(false);
					mDrawerList.setSelection(mCurrentPagePositionMinusOne);
					mCurrentPagePositionMinusOne++;

					showChallengeInfoView(true);
				}

				@Override
				public void gameStarted() {
				}

				@Override
				public void transitionStarted() {
					hideVideo();
					updateNextButtonVisibility(true);
					showChallengeInfoView(false);
				}

				@Override
				public void gameFinshedWithResult(int gameScore, int gameBestScore, Pair<Integer, Boolean> gameStars, final String gameScoreString)
				{
					handleGameFinshedEventWithAdChecking(gameScore, gameBestScore, gameStars, gameScoreString);
				}

				// Scales the clip's affine transform by the game view's path scale. A transform of
				// [1,0,0,1,10,20] at scale 2 becomes [2,0,0,2,20,40]; a null transform leaves all
				// six slots null.
				@Override
				public void playVideo(String youTubeId, Pair<Float, Float> timeRange, Float[] affineTransform)
				{
					float scale = background.getPathScale();
					Float[] result = new Float[6];
					if (affineTransform != null)
					{
						for (int i = 0; i < affineTransform.length; i++)
						{
							result[i] = (affineTransform[i] * scale);
						}
					}
					initializeVideo(youTubeId, timeRange, result);
				}

				@Override
				public void challengeFinshedWithResult(ChallengeScoreCounter.ResultEntity result, final String gameScoreString)
				{
					handleChallengeFinshedEventWithAdChecking(result, gameScoreString);
				}
			});

			// Runs last because it needs mGame and may show a dialog.
			configureAutoDownLoadMode();
		}
	}

	/**
	 * When the end-screen counter calls for an ad, the finish handling runs from the ad's close
	 * callback. When showRandomAdvert returns false, it runs at once. Without an ad due, it runs
	 * directly.
	 */
	private void handleGameFinshedEventWithAdChecking(final int gameScore, final int gameBestScore, final Pair<Integer, Boolean> gameStars, final String gameScoreString)
	{
		if (mAdvertsManager.decrementBeforeEndScreenCounter())
		{
			if(!showRandomAdvert(new IOnChartboostInterstitialAdClosedListener()
			{
				@Override
				public void handleCloseEvent()
				{
					handleGameFinishedEvent(gameScore, gameBestScore, gameStars, gameScoreString);
				}
			}))
			{
				handleGameFinishedEvent(gameScore, gameBestScore, gameStars, gameScoreString);
			}
		}
		else
		{
			handleGameFinishedEvent(gameScore, gameBestScore, gameStars, gameScoreString);
		}
	}

	/**
	 * Hides any video, hides the next button, fills the popup with the scores, and posts the score
	 * string on a background thread, then starts the end-of-game sequence.
	 */
	private void handleGameFinishedEvent(final int gameScore, final int gameBestScore, final Pair<Integer, Boolean> gameStars, final String gameScoreString)
	{
		hideVideo();
		updateNextButtonVisibility(true);

		popup.setup(gameScore, gameBestScore, gameStars);
		Executors.newSingleThreadExecutor().submit(new Runnable()
		{
			@Override
			public void run()
			{
				popup.postResults(gameScoreString);
				Log.e("PlayResult", "gameScoreString: " + gameScoreString);
			}
		});
		onGameEnds();
	}

	/**
	 * Same ad gating as the regular finish, using the challenge result instead.
	 */
	private void handleChallengeFinshedEventWithAdChecking(final ChallengeScoreCounter.ResultEntity result, final String gameScoreString)
	{
		if (mAdvertsManager.decrementBeforeEndScreenCounter())
		{
			if(!showRandomAdvert(new IOnChartboostInterstitialAdClosedListener()
			{
				@Override
				public void handleCloseEvent()
				{
					handleChallengeFinshedEvent(result, gameScoreString);
				}
			}))
			{
				handleChallengeFinshedEvent(result, gameScoreString);
			}
		}
		else
		{
			handleChallengeFinshedEvent(result, gameScoreString);
		}
	}

	/**
	 * In challenge mode setupPopover took the popup from the challenge layout, which is why the
	 * cast holds.
	 */
	private void handleChallengeFinshedEvent(final ChallengeScoreCounter.ResultEntity result, final String gameScoreString)
	{
		hideVideo();
		updateNextButtonVisibility(true);

		((ChallengeGameFinishedPopup) popup).showResult(result, gameScoreString);
		Log.e("PlayResult", "challenge gameScoreString: " + gameScoreString);
		onGameEnds();
	}

	/**
	 * Does nothing in regular mode. Showing opens the challenge panel. Hiding destroys the
	 * challenge timer unless the time-global challenge mode is active.
	 */
	private void showChallengeInfoView(boolean isShow) {
		if (mGamePlayer == null || mGamePlayer.isPlayerInRegularMode())
		{
			return;
		}
		if (isShow) {
			mChallengeInfoView.show();
		} else if (!mGamePlayer.isTimeGlobalChallengeModeActivated()){
			((GamePlayerForChallengeMode) mGamePlayer).destroyTimerAfterGlobalChallengeActivationStatusChecking();
		}
	}

	/**
	 * Called by the player to lock or unlock the next button; it does nothing until both the
	 * button and the player exist.
	 */
	public void enableNextSlideButton(boolean isEnabled)
	{
		if (mNextSlideButton != null && mGamePlayer != null)
		{
			mNextSlideButton.setEnabled(isEnabled);
		}
	}

	/**
	 * Passing true always hides the button. Passing false shows it only when the player asks for
	 * it. Only a VISIBLE button is hidden and only an INVISIBLE one is shown, so a GONE button
	 * stays untouched.
	 */
	private void updateNextButtonVisibility(boolean isHidden)
	{
		if (mNextSlideButton != null && mGamePlayer != null)
		{
			boolean isAnimationFinishedAndIsParentPlayGameTransition = !isHidden && mGamePlayer.shouldShowNextSlideButton();
			mNextSlideButton.clearAnimation();
			if (!isAnimationFinishedAndIsParentPlayGameTransition && mNextSlideButton.getVisibility() == View.VISIBLE)
			{
				mNextSlideButton.setVisibility(View.INVISIBLE);
				mNextSlideButton.setEnabled(false);
			}
			else if (isAnimationFinishedAndIsParentPlayGameTransition && mNextSlideButton.getVisibility() == View.INVISIBLE)
			{
				mNextSlideButton.setVisibility(View.VISIBLE);
				mNextSlideButton.startAnimation(fadein);

				// The button is enabled 300 ms after the fade-in starts, so taps during the start
				// of the fade are ignored.
				mUIHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						mNextSlideButton.setEnabled(true);

					}

				}, 300);
			}
			bringNextButtonToFront();
		}
	}

	/**
	 * Keeps the next button above the game view after other views were raised, and asks its parent
	 * to lay out again.
	 */
	private void bringNextButtonToFront() {
		if (mNextSlideButton != null) {
			mNextSlideButton.bringToFront();
			mNextSlideButton.getParent().requestLayout();
		}
	}

	/**
	 * Places the banner container at the bottom, centred horizontally, unless the current question
	 * sits under the banner's current position, and then asks for an in-game ad. Any failure is
	 * only printed.
	 */
	protected void showAd()
	{
		try
		{
			FrameLayout adViewParent = (FrameLayout) PlayGameActivity.this.findViewById(R.id.admobSmallAdViewContainer);
			RelativeLayout.LayoutParams bannerLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			View bannerAdContainer = findViewById(R.id.admobSmallAdViewContainer);
			bannerLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			adViewParent.setLayoutParams(bannerLp);

			Rect bannerPostion = new Rect(bannerAdContainer.getLeft(), bannerAdContainer.getTop(), bannerAdContainer.getRight(), bannerAdContainer.getBottom());
			bannerLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			if (background != null && !background.getIsCurrentQuestionUnderBanner(bannerPostion))
			{
				bannerLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			else
			{
				bannerLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			adViewParent.setLayoutParams(bannerLp);


			showInGameAd();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Shows the remove-ads button only once an ad has loaded; a click on it reaches onClick.
	 */
	private void setRemoveAdsBtn()
	{
		ImageButton removeAddBtn = (ImageButton) findViewById(R.id.removeAdsBtn);
		if (removeAddBtn != null)
		{
			removeAddBtn.setVisibility(View.VISIBLE);
			removeAddBtn.setOnClickListener(this);
		}
	}

	/**
	 * Sets the ad listener and loads a banner only when shouldShowInGameAd allows it; otherwise
	 * the banner view is hidden. It returns whether a load was requested, and the base class never
	 * allows one.
	 */
	private boolean showInGameAd()
	{
		mBannerAdContainer = (FrameLayout) findViewById(R.id.admobSmallAdViewContainer);
		mSmallAdView = (AdView) findViewById(R.id.admobSmallAdView);
		mSmallAdView.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				super.onAdLoaded();

                // The remove-ads button appears 300 ms after the ad has loaded.
                mUIHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setRemoveAdsBtn();
                    }
                }, 300);
			}
		});
		Log.d("", "showInGameAd" + mSmallAdView.getAdSize().toString());
		boolean shouldLoadAd = shouldShowInGameAd();
		if (shouldLoadAd)
		{
			AdRequest adRequest = new AdRequest.Builder().build();
			mSmallAdView.loadAd(adRequest);
			return true;
		}
		else
		{
			mSmallAdView.setVisibility(View.GONE);
		}

		return false;
	}

	/**
	 * Set up the Help button, to be hidden at the end of the game.
	 */
	private void setupHelpButton() {
		View helpButton = findViewById(R.id.help_button);
		// Buttons added to fadeOutOnFinish fade out and are set GONE in onGameEnds.
		fadeOutOnFinish.add(helpButton);
		helpButton.setOnClickListener(new  View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_BUTTON_HELP);
				mGamePlayer.showHelp();

			}
		});

	}

	/**
	 * Setup the exit/home button.
	 */
	private void setupExitButton() {
		View backButton = findViewById(R.id.back_button);
		UiUtils.makeButtonSelectable(backButton);
		fadeOutOnFinish.add(backButton);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_BUTTON_HOME);
				closeActivity();
			}
		});

	}

	private void setupPageButton()
	{
		if (mGamePlayer != null)
		{
			mGamePlayer.setPageChangedListener(new GamePlayer.OnPageChangedListener()
			{
				@Override
				public void pageChanged(int newPageNum, int maxPageNum)
				{
				}
			});
			Game game = Repository.getInstance().getItem(mGamePath);
			game.getAlbum().getReadyPhotos();
		}
	}

	/**
	 * Setup the popover.
	 */
	private void setupPopover()
	{
		// Challenge and regular games use different popup views from the layout. The chosen popup
		// gets the preview flag, this activity as its listener, and the game.
		if (mGamePlayer.isPlayerInChallengeMode())
		{
			popup = (ChallengeGameFinishedPopup) findViewById(R.id.challenge_finished_popup);
		}
		else if (mGamePlayer.isPlayerInRegularMode())
		{
			popup = (GameFinishedPopup) findViewById(R.id.popup);
		}
		popup.setPreviewMode(previewMode);
		popup.setListener(this);
		popup.setGame(mGamePlayer.getGame());
	}

	/**
	 * Setup the "switch music" button.
	 */
	private void setupSwitchMusicButton() {
		// The music button starts hidden. switchMusic returns true when music is now off, and the
		// off icon is shown in that case.
		final ImageButton button = (ImageButton) findViewById(R.id.switch_music_button);
		button.setVisibility(View.GONE);
		UiUtils.makeButtonSelectable(button);
		fadeOutOnFinish.add(button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_BUTTON_MUTE);
				boolean result = mGamePlayer.switchMusic();
				button.setImageResource(result ? R.drawable.bg_btn_music_off : R.drawable.bg_btn_music_on);
				UiUtils.makeButtonSelectable(button);

			}
		});

	}
	/**
	 * Static, so the first configuration any instance receives in the process is passed to the
	 * base class for every later change.
	 */
	static Configuration oldConfig;

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		if (oldConfig == null)
		{
			oldConfig = newConfig;
		}
		super.onConfigurationChanged(oldConfig);

	}

	/**
	 * Null checks let this run after finilize has cleared the player and game view.
	 */
	public void pause()
	{
		if (mGamePlayer != null)
		{
			mGamePlayer.pause();
		}
		if (background != null)
		{
			background.pause();
		}
		if (videoFragment != null)
		{
			videoFragment.pause();
		}
	}

	/**
	 * Before anything else, checkPlayForeverState moves on to the downloading next game if the
	 * loading screen is up. Then the player resumes at its own position, unless the drawer is
	 * open; the pause dialog is dismissed, the panel closed, the video restarted and the dim view
	 * detached.
	 */
	public void resume()
	{
		checkPlayForeverState();
		if (mGamePlayer != null)
		{
			if (!isMenuOpened)
			{
				mGamePlayer.resume(-1);
			}
			else
			{
				showSystemUI();
			}
		}
		if (background != null)
		{
			background.resume();
		}
		if (pauseDialog != null)
		{
			pauseDialog.dismiss();
		}
		pauseDialog = null;
		if (scrollView != null)
		{
			scrollView.closeNavigation();
		}
		if (videoFragment != null)
		{
			videoFragment.play();
		}

		if (playGameDimView != null && playGameFrameLayout != null)
		{
			playGameFrameLayout.removeView(playGameDimView);
		}

		tryToPlayYouTubeFragment();
	}

	/**
	 * A loading screen that is still visible on resume means a next game was awaited, so the
	 * current game stays paused and the next one is tried.
	 */
	public void checkPlayForeverState()
	{
		if (isPlayForeverLoadingProgressShown())
		{
			pause();
			startNextAutoDownloadedGame();
		}
	}

	/**
	 * Closes the navigation panel and moves the player straight to the given photo.
	 */
	protected void goPage(int newPageNumber)
	{
		FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_BUTTON_SELECTED_PAGE);
		scrollView.closeNavigation();
		mGamePlayer.goToPhoto(newPageNumber);

	}

	/**
	 * Handles clicks by view id. Clicks on the drawer background do nothing, and the replay button
	 * is handled in handleGameControlsEvents.
	 */
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.left_drawer)// do nothing
		{
		}
		else if (v.getId() == R.id.removeAdsBtn)
		{
			handleRemoveAdsButtonClickEvent();
		}
		else if (v.getId() == R.id.replayBtn)
		{
			// replay is handled in handleGameControlsEvents
		}
		else if (v.getId() == R.id.shareBtn)
		{
			// Share, edit and like each mark the game as allowed to be shown publicly in
			// play-forever mode before acting.
			PlayForeverManager.allowShowGamePublicly(mGame.metaInfo.storePk);
			if (ConnectionManager.isConnectedToInternet(this))
			{
				shareGame(true);
			}
			else
			{
				Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
			}
		}
		else if (v.getId() == R.id.editBtn)
		{
			PlayForeverManager.allowShowGamePublicly(mGame.metaInfo.storePk);
			String alertMessage = null;
			Account currentAccount = LoginManager.getInstance().getCurrentAccount();
			// Editing is allowed when the signed-in user is the game's author or the game is
			// editable, and the device runs API 14 or later. A successful edit opens the creator
			// and finishes this screen.
			boolean isCurrentUserInTheGame = currentAccount != null && currentAccount.getUser_pk().equals(mGame.metaInfo.authorId);

			if (!isCurrentUserInTheGame && !mGame.metaInfo.editable)
			{
				alertMessage = getString(R.string.this_app_is_locked_for_editing);
			}
			else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				alertMessage = getString(R.string.editingNotAllowed);
			}

			if (alertMessage != null)
			{
				Utils.showInfoAlert(alertMessage, this);
			}
			else
			{
				ContentManager.getInstance().editGame(this, getGameCreatorActivity(), mGame);
				finish();
			}
		}
		else if (v.getId() == R.id.followBtn)
		{
			if (!ConnectionManager.isConnectedToInternet(this))
			{
				Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
			}
			else
			{
				if (LoginManager.getInstance().isLoggedIn())
				{
					// The button is hidden behind its spinner until the follow or unfollow request
					// answers; each outcome restores it.
					mFollowBtn.setVisibility(View.INVISIBLE);
					mFollowBtnProgressBar.setVisibility(View.VISIBLE);

					if (mAuthor.isFollowed())
					{
						unfollowAuthor();
					}
					else
					{
						followAuthor();
					}
				}
				else
				{
					LoginManager.getInstance().showLoginDialog(this);
				}
			}
		}
		else if (v.getId() == R.id.likeBtn)
		{
			PlayForeverManager.allowShowGamePublicly(mGame.metaInfo.storePk);
			if (!ConnectionManager.isConnectedToInternet(this))
			{
				Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
			}
			else
			{
				if (LoginManager.getInstance().isLoggedIn())
				{
					mLikeImageBtn.setVisibility(View.INVISIBLE);
					mLikeBtnProgressBar.setVisibility(View.VISIBLE);
					// Without a cached profile the like state is unknown, so the button is
					// restored and no request is sent.
					if (ContentManager.getInstance().getProfile() != null)
					{
						if (ContentManager.getInstance().getProfile().isAlbumLiked(mGame.metaInfo.storePk))
						{
							unlikeAlbum(mLikeImageBtn);
						}
						else
						{
							likeGame(mLikeImageBtn);
						}
					}
					else
					{
						mLikeImageBtn.setVisibility(View.VISIBLE);
						mLikeBtnProgressBar.setVisibility(View.INVISIBLE);
					}
				}
				else
				{
					LoginManager.getInstance().showLoginDialog(this);
				}
			}
		}
	}

	/**
	 * On success the label changes to Unfollow and the flag is stored in both the author and the
	 * saved game; every outcome shows the button again.
	 */
	private void followAuthor()
	{
		ContentManager.getInstance().followAuthor(new RequestListener()
		{

			@Override
			public void onRequestSucceed(Object object)
			{
				mFollowBtn.setText(getString(R.string.Unfollow));
				mAuthor.setIsFollowed(true);

				updateSharedPrefWithFollowStatus(true);

				mFollowBtn.setVisibility(View.VISIBLE);
				mFollowBtnProgressBar.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onRequestFailed(String errorMessage)
			{
				mFollowBtn.setVisibility(View.VISIBLE);
				mFollowBtnProgressBar.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onRequestGetsVolleyError(VolleyError error)
			{
				mFollowBtn.setVisibility(View.VISIBLE);
				mFollowBtnProgressBar.setVisibility(View.INVISIBLE);
			}

		}, String.valueOf(mAuthor.getUserPk()));
	}

	/**
	 * Mirror of followAuthor that clears the follow flag.
	 */
	private void unfollowAuthor()
	{
		ContentManager.getInstance().unfollowAuthor(new RequestListener()
		{

			@Override
			public void onRequestSucceed(Object object)
			{
				mFollowBtn.setText(getString(R.string.Follow));
				mAuthor.setIsFollowed(false);

				updateSharedPrefWithFollowStatus(false);

				mFollowBtn.setVisibility(View.VISIBLE);
				mFollowBtnProgressBar.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onRequestFailed(String errorMessage)
			{
				mFollowBtn.setVisibility(View.VISIBLE);
				mFollowBtnProgressBar.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onRequestGetsVolleyError(VolleyError error)
			{
				mFollowBtn.setVisibility(View.VISIBLE);
				mFollowBtnProgressBar.setVisibility(View.INVISIBLE);
			}

		}, String.valueOf(mAuthor.getUserPk()));
	}

	/**
	 * Adds the Author to the Game and saves the Game.
	 */
	private void updateSharedPrefWithAuthor(DescriptionResponse.Data.Author author)
	{
		mGame.metaInfo.setAuthor(author);
		Repository.getInstance().updateGame(mGame);
	}

	/**
	 * Updates the Follow Status of the Game's Author and saves the Game.
	 */
	private void updateSharedPrefWithFollowStatus(boolean isFollowed)
	{
		// Assumes the game's saved metadata already holds an author, which setAuthorView ensures
		// for authors fetched from the server.
		DescriptionResponse.Data.Author author = mGame.metaInfo.getAuthor();
		author.setIsFollowed(isFollowed);
		mGame.metaInfo.setAuthor(author);
		Repository.getInstance().updateGame(mGame);
	}

	/**
	 * Opened when the screen turns back on. It is skipped while the end popup is up or a dialog
	 * already shows. Continue and cancel both call resume().
	 */
	private void showPauseDialog()
	{
		if (false == popupShown() && pauseDialog == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.game_paused)).setPositiveButton(getString(R.string.Continue), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					resume();
				}
			}).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					resume();
				}
			});
			pauseDialog = builder.show();
		}
	}

	/**
	 * Home from the end screen. When the dismiss counter calls for an ad, the activity closes
	 * after the ad; otherwise it closes at once.
	 */
	@Override
	public void onGameExit()
	{
		if (getAdvertsManager().decrementDismissEndScreenCounter())
		{
			if (!showRandomAdvert(new IOnChartboostInterstitialAdClosedListener()
			{
				@Override
				public void handleCloseEvent()
				{
					FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_BUTTON_HOME);
					closeActivity();
				}
			}))
			{
				FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_BUTTON_HOME);
				closeActivity();
			}
		}
		else
		{
			FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_BUTTON_HOME);

			closeActivity();
		}
	}

	/**
	 * Releases the player, clears the play-forever state and finishes. The interstitial is only
	 * set up when full-screen ads are on, which the base class turns off.
	 */
	protected void close()
	{

		if(shouldShowFullScreenAds())
		{
			configureInterstitialAdmob();
		}

		if (!previewMode)
		{
			finish();
		}
		finilize();
		PlayForeverManager.clear();
		finish();
	}

	/**
	 * When the home-screen counter calls for an ad, close runs from the ad's close callback, or at
	 * once when no ad could be shown.
	 */
	protected void closeActivity()
	{
		if(getAdvertsManager().decrementHomeScreenCounter())
		{
			if(!showRandomAdvert(new IOnChartboostInterstitialAdClosedListener()
			{
				@Override
				public void handleCloseEvent()
				{
					close();
				}
			}))
			{
				close();
			}
		}
		else
		{
			close();
		}
	}

	/**
	 * While the next-game loading screen is up, Back only cancels the wait and returns to the
	 * current game; otherwise it leaves the player.
	 */
	@Override
	public void onBackPressed()
	{
		if (isPlayForeverLoadingProgressShown())
		{
			hideLoadingScreen();
			disableNextGameWaitingTask();
		}
		else
		{
			lastPressTime = System.currentTimeMillis();
			closeActivity();
		}
	}

	/**
	 * Likes or unlikes the game from the end screen. A game without a store pk is offered for
	 * saving first. Logged-out users get the login dialog, and onLogin repeats this call with the
	 * same view.
	 */
	@Override
	public void onGameLike(final View view, ViewGroup parentView)
	{
		FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_END_SCREEN_BUTTON_LIKE);
		if (LoginManager.getInstance().isLoggedIn())
		{
			// Only games stored on the server can be liked, so an unsaved game opens the save
			// popup.
			if (mGamePlayer.getGame().metaInfo.storePk == null)
			{
				UiManager.getInstance().showSaveGamePopup(mContext, parentView, mGamePlayer.getGame());
			}
			else
			{
				ContentManager.getInstance().getProfileFromServer(new RequestListener()
				{

					@Override
					public void onRequestSucceed(Object object)
					{
						try
						{
							if (ContentManager.getInstance().getProfile().isAlbumLiked(mGamePlayer.getGame().metaInfo.storePk))
							{
								unlikeAlbum(view);
							}
							else
							{
								likeGame(view);
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

					}

					@Override
					public void onRequestFailed(String errorMessage)
					{
					}

					@Override
					public void onRequestGetsVolleyError(VolleyError error)
					{
					}
				});
			}
		}
		else
		{
			mLoginType = LoginFlowType.LOGIN_FOR_LIKE;
			mSelectedView = view;
			LoginManager.getInstance().showLoginDialog(this, false);
		}
		// The login or save dialog brings the activity back through onResume; this makes that
		// resume skip resume().
		firstTimeResume = true;
	}

	/**
	 * On success the given view gets the plain heart and the profile is reloaded, so isAlbumLiked
	 * matches. Each outcome also restores the drawer's like button, whichever view started the
	 * request.
	 */
	private void unlikeAlbum(final View view)
	{
		ContentManager.getInstance().unlikeAlbum(new RequestListener()
		{

			@Override
			public void onRequestSucceed(Object object)
			{
				((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.bg_btn_heart));
				updateProfileDataFromServer();

				mLikeImageBtn.setVisibility(View.VISIBLE);
				mLikeBtnProgressBar.setVisibility(View.INVISIBLE);

			}

			@Override
			public void onRequestFailed(String errorMessage)
			{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();

				mLikeImageBtn.setVisibility(View.VISIBLE);
				mLikeBtnProgressBar.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onRequestGetsVolleyError(VolleyError error)
			{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();

				mLikeImageBtn.setVisibility(View.VISIBLE);
				mLikeBtnProgressBar.setVisibility(View.INVISIBLE);
			}
		}, mGamePlayer.getGame().metaInfo.storePk);
	}

	/**
	 * Same as unlikeAlbum, but marks the heart and sends a like.
	 */
	private void likeGame(final View view)
	{
		ContentManager.getInstance().likeAlbum(new RequestListener()
		{

			@Override
			public void onRequestSucceed(Object object)
			{
				((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.bg_btn_heart_marked));
				updateProfileDataFromServer();

				mLikeImageBtn.setVisibility(View.VISIBLE);
				mLikeBtnProgressBar.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onRequestFailed(String errorMessage)
			{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();

				mLikeImageBtn.setVisibility(View.VISIBLE);
				mLikeBtnProgressBar.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onRequestGetsVolleyError(VolleyError error)
			{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();

				mLikeImageBtn.setVisibility(View.VISIBLE);
				mLikeBtnProgressBar.setVisibility(View.INVISIBLE);
			}
		}, mGamePlayer.getGame().metaInfo.storePk);
	}

	/**
	 * Reloads the profile data from the server.
	 */
	private void updateProfileDataFromServer()
	{
		// Stores the fresh profile in ContentManager; failures are only logged.
		ContentManager.getInstance().getProfileFromServer(new RequestListener()
		{

			@Override
			public void onRequestSucceed(Object object)
			{
				ContentManager.getInstance().setProfile((Profile) object);
				Log.d(LOG_TAG, "Update profile data");
			}

			@Override
			public void onRequestFailed(String errorMessage)
			{
				Log.e(LOG_TAG, "failed to update profile data");
			}

			@Override
			public void onRequestGetsVolleyError(VolleyError error)
			{
				Log.e(LOG_TAG, "failed to update profile data");
			}

		});
	}

	/**
	 * The Repository's next item after the current path; startGame ignores null.
	 */
	@Override
	public void onGameNext()
	{
		Game nextGame = Repository.getInstance().getNextItem(mGamePath);
		startGame(nextGame);
	}

	/**
	 * Shows the endless loading screen and polls in the background until the game has loaded or
	 * failed, then starts it or closes the activity.
	 */
	private void initWaitingTask(Game next)
	{
		// Only a task that has already started is cancelled; a pending one is simply replaced.
		if (mCheckGameReadyStatusTask != null)
		{
			if (mCheckGameReadyStatusTask.getStatus() != AsyncTask.Status.PENDING)
			{
				mCheckGameReadyStatusTask.cancel(true);
			}
		}

		mCheckGameReadyStatusTask = new AsyncTask<Game, Void, Game>()
		{

			@Override
			public void onPreExecute()
			{
				showInfinityLoadingScreen();
			}

			@Override
			protected Game doInBackground(Game... objs)
			{
				Game isReady = objs[0];
				// A null game stays null, so the loop then ends only when PlayForeverManager stops
				// loading or the task is cancelled. Otherwise it polls every 3 seconds until the
				// game has loaded or failed.
				while (isReady == null || (isReady.isLoaded() == false && isReady.isLoadingFailed() == false))
				{
					if (isCancelled())
					{
						isReady = null;
						break;
					}

					try
					{
						// cancel(true) interrupts this sleep. The exception is caught, and
						// isCancelled() ends the loop on the next pass.
						Thread.sleep(3000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}

					Log.e("PlayResult", "isGamesLoading: " + PlayForeverManager.isGamesLoading());
					if (isReady == null && !PlayForeverManager.isGamesLoading())
					{
						isReady = null;
						break;
					}
				}

				return isReady;
			}

			// A cancelled AsyncTask calls onCancelled instead of this method, so a cancelled wait
			// neither starts nor closes anything.
			@Override
			protected void onPostExecute(Game game)
			{
				if (game != null)
				{
					startRelatedGame(game);
				}
				else
				{
					handleAutodownloadNotExists();
				}
			}
		};
		mCheckGameReadyStatusTask.execute(next);
	}

	/**
	 * Does nothing while the loading screen is up. Otherwise it reuses the "Alert" fragment if
	 * there is one; without a listener, clicking hides the loading screen. show() can throw once
	 * the state is saved, so the error is only printed.
	 */
	private void showAutoDownloadErrorTitle(AlertMessage.IOnclickListener onclickListener)
	{
		if (isPlayForeverLoadingProgressShown())
		{
			return;
		}
		AlertMessage alertDialog = (AlertMessage) getFragmentManager().findFragmentByTag("Alert");
		if (alertDialog == null)
		{
			alertDialog = AlertMessage.newInstance();
		}
		if (onclickListener == null)
		{
			onclickListener = new AlertMessage.IOnclickListener() {

				@Override
				public void onClick()
				{
					hideLoadingScreen();
				}
			};
		}
		alertDialog.setClickListener(onclickListener);
		if (!alertDialog.isVisible())
		{
			try
			{
				alertDialog.show(getFragmentManager(), "Alert");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}

	}

	/**
	 * dismissAllowingStateLoss lets the alert close even after the state has been saved.
	 */
	private void hideNextGameErrorAlert()
	{
		AlertMessage alertDialog = (AlertMessage) getFragmentManager().findFragmentByTag("Alert");
		if (alertDialog != null)
		{
			alertDialog.dismissAllowingStateLoss();
		}

	}

	/**
	 * Endless variant of the loading screen. A loading screen already up is hidden first, which
	 * also resumes the game, before the new one pauses it again.
	 */
	public void showInfinityLoadingScreen()
	{
		LoadingProgress loadingProgress = getLoadingProgress();
		if (loadingProgress != null)
		{
			if (isPlayForeverLoadingProgressShown())
			{
				hideLoadingScreen();
			}
			loadingProgress.showInfinityProgress(mGameEntity);
			updateUIWhenProgressShown();
			hideNextGameErrorAlert();
		}
	}

	/**
	 * Progress variant, later updated by GameProgressObserver.
	 */
	public void showLoadingScreen()
	{
		LoadingProgress loadingProgress = getLoadingProgress();
		if (loadingProgress != null)
		{
			loadingProgress.show(mGameEntity);
			updateUIWhenProgressShown();
			hideNextGameErrorAlert();
		}
	}
	/**
	 * No ads are shown over the next-game loading screen.
	 */
	@Override
	protected boolean isAdsCanBeShown()
	{
		return !isPlayForeverLoadingProgressShown();
	}

	/**
	 * While loading, the drawer is locked closed, the system bars are shown and the game is
	 * paused; hideLoadingScreen undoes all three.
	 */
	private void updateUIWhenProgressShown()
	{
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		showSystemUI();
		pause();
	}

	/**
	 * The loading view's visibility is the only record of "waiting for the next game" and is
	 * checked by input handling, resume, Back and ads.
	 */
	public boolean isPlayForeverLoadingProgressShown()
	{
		return getLoadingProgress() != null && getLoadingProgress().getVisibility() == View.VISIBLE;
	}

	/**
	 * Looks the loading view up once and caches it.
	 */
	private LoadingProgress getLoadingProgress()
	{
		if (mLoadingProgress == null)
		{
			mLoadingProgress = (LoadingProgress) findViewById(R.id.loading_progress);
		}
		return mLoadingProgress;
	}

	/**
	 * Does nothing unless the loading screen is showing. Otherwise it dismisses it, unlocks the
	 * drawer, restores immersive mode, detaches the download observer and resumes the game.
	 */
	public void hideLoadingScreen()
	{
		if (isPlayForeverLoadingProgressShown())
		{
			getLoadingProgress().dismiss();
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			hideSystemUI();
			deleteNextGameObserver();
			resume();
		}
	}

	/**
	 * Detaches the progress observer from the awaited game, if both are set.
	 */
	private void deleteNextGameObserver()
	{
		if (mNextGame != null && mGameProgressObserver != null)
		{
			mNextGame.deleteObserver(mGameProgressObserver);
		}
	}

	/**
	 * Starts the next game only when it is ready to play; otherwise the activity closes through
	 * handleAutodownloadNotExists.
	 */
	private void startNexGame(Game game)
	{
		if (game != null && game.isReadyToPlay())
		{
			startRelatedGame(game);
			FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_NEXT_AUTOGAME);
		}
		else
		{
			handleAutodownloadNotExists();
		}
	}
	/**
	 * Picks the next play-forever game. A failed download closes the activity, a loaded game
	 * starts at once, and a game still loading gets a progress screen and an observer. A game in
	 * none of these states leaves the screen as it is.
	 */
	private void startNextAutoDownloadedGame()
	{
		tryToPauseYouTubeFragment();
		// Getting no entry, or an entry unknown to the Repository, closes the activity.
		mGameEntity = PlayForeverManager.getNextGame();
		if (mGameEntity != null)
		{
			mNextGame = Repository.getInstance().getItemByStorePK(mGameEntity.mGameId);
			if (mNextGame != null)
			{
				if (mNextGame.isLoadingFailed())
				{
					handleAutodownloadNotExists();
				}
				else if (mNextGame.isLoaded())
				{
					startRelatedGame(mNextGame);
				}
				else if (mNextGame.isLoading())
				{
					// An earlier loading screen is cleared first, so the progress version starts
					// fresh.
					if (isPlayForeverLoadingProgressShown())
					{
						hideLoadingScreen();
					}
					showLoadingScreen();
					mGameProgressObserver = new GameProgressObserver();
					mNextGame.addObserver(mGameProgressObserver);
				}
			}
			else
			{
				handleAutodownloadNotExists();
			}
		}
		else
		{
			handleAutodownloadNotExists();
		}
	}

	/**
	 * Hides any loading screen, then leaves the player through the normal close path with its ad
	 * check.
	 */
	private void handleAutodownloadNotExists()
	{
		hideLoadingScreen();
		closeActivity();
	}


	/**
	 * Hook that lets subclasses change how a related game is started.
	 */
	protected void startRelatedGame(Game game)
	{
		startGame(game);
	}

	/**
	 * Releases this player and returns the next game's path to the starting activity as an OK
	 * result before finishing; a null game does nothing.
	 */
	private void startGame(Game game)
	{
		if(game  != null)
		{
			deleteNextGameObserver();
			finilize();
			Intent resultIntent = new Intent();
			resultIntent.putExtra(GAME_PATH, game.getPath());
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		}
	}

	/**
	 * The base class turns in-game and full-screen ads off; subclasses override these to turn them
	 * on.
	 */
	protected boolean shouldShowInGameAd()
	{
		return false;
	}
	@Override
    protected boolean shouldShowFullScreenAds()
	{
		return false;
	}
	
	/**
	 * Both branches log and share; only outside preview mode is the next resume skipped.
	 */
	@Override
	public void onGameShare(View view)
	{
		if (previewMode)
		{
			FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_END_SCREEN_BUTTON_SHARE);
			shareGame(true);
		}
		else
		{
			FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_END_SCREEN_BUTTON_SHARE);
			shareGame(true);
			firstTimeResume = true;
		}

	}

	/**
	 * Shares the game through ShareUtils. A login request records the share for onLogin, an upload
	 * request opens the save dialog with a mutable copy of the game, and a progress dialog covers
	 * the description fetch.
	 */
	protected void shareGame(boolean showInviteBySms)
	{
		ShareUtils.shareGame(this, Repository.getInstance().getItem(mGamePath), new ShareListener() {

			@Override
			public void onLoginNeeded()
			{
				mLoginType = LoginFlowType.LOGIN_FOR_SHARE;
				LoginManager.getInstance().showLoginDialog(mContext, false);
			}

			@Override
			public void onUploadToServerNeeded()
			{
				SaveGameDialog saveGameDialog = SaveGameDialog.newInstance(MutableGame.gameWithGame(mGamePlayer.getGame()));
				saveGameDialog.show(getSupportFragmentManager(), "SaveGameDialog");
			}

			@Override
			public void onGetDescriptionStart()
			{
				mProgressDialog = new ProgressDialog(mContext);
				mProgressDialog.setMessage(getResources().getText(R.string.Loading));
				mProgressDialog.show();
			}

			@Override
			public void onGetDescriptionFinished()
			{
				mProgressDialog.cancel();
			}
		}, showInviteBySms);
	}

	public void onGameEnds()
	{
		FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_PLAY_STARTED_KEY_COMPLETED);
		Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);

		// fade-out some of the buttons
		for (View view : fadeOutOnFinish) {
			// Each button registered in fadeOutOnFinish fades out and is set GONE at once.
			view.startAnimation(fadeOut);
			view.setVisibility(View.GONE);
		}

		// wait for the animation to end before showing the
		// finish dialog			

		mUIHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

				// Runs 100 ms after the fade-out's duration, so with a 500 ms fade the popup
				// appears after 600 ms. It shows only if finilize has not cleared the popup.
				if (popup != null) {

					UiUtils.setTypefaceToAllObject(popup, boldTypeface);
					popup.show();
					// The popup's next-game button is enabled only in play-forever mode for games
					// with a store pk; clicking it starts the next downloaded game.
					boolean isAutoDownloadEnabled = PlayForeverManager.isPlayForeverModeEnabled() && mGame.metaInfo.storePk != null;
					popup.configureAutoDownLoadMode(isAutoDownloadEnabled, new View.OnClickListener()
					{

						@Override
						public void onClick(View btn)
						{
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									startNextAutoDownloadedGame();															
								}
							});

						}
					});

					showAd();
				}
			}
		}, fadeOut.getDuration() + 100);
		// The game is recorded as played right away, before the popup appears.
		PlayForeverManager.addPlayedGame(mGame);
	}

	/**
	 * True only while the end popup exists and reports that it is shown.
	 */
	public boolean popupShown()
	{
		return popup != null && popup.isPopupShown();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.d("onLowMemory", "onLowMemory");
	}

	@Override
	protected boolean shouldShowNews() {
		return false;
	}

	/**
	 * Plays a clip for the current slide. Only one can run at a time, and only when the layout has
	 * a fragment container. A direct stream URI is resolved in the background, then the YouTube
	 * fragment is added and a VideoFragment is kept for pause, resume and hideVideo.
	 */
	@SuppressLint("NewApi")
	private void initializeVideo(String videoID, Pair<Float, Float> timeRange, Float[] affineTransform)
	{
		if (videoID != null && findViewById(R.id.fragment_container) != null && videoFragment == null)
		{
			AsyncTask<String, String, Uri> asyncTask = new AsyncTask<String, String, Uri>()
			{

				@Override
				protected Uri doInBackground(String... userData)
				{
					Uri data = null;
					if (userData.length >= 1 && userData[0] instanceof String)
					{
						String source = userData[0];
						try
						{
							// Any failure to resolve the URL leaves the URI null; the YouTube
							// fragment is still built and the VideoFragment gets no URI argument.
							data = Uri.parse(YoutubeUtils.calculateYouTubeUrl(YoutubeUtils.getYoutubeQuality(PlayGameActivity.this), true, source));
						}
						catch (ClientProtocolException e)
						{
							e.printStackTrace();
						}
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}

					return data;

				}

				@Override
				protected void onPostExecute(Uri uri)
				{
					super.onPostExecute(uri);

					try
					{
						// While the clip plays or starts, the next button is hidden. When it
						// pauses or stops, the button may show. When it ends, the video is removed
						// and the player is told.
						YouTubePlayerSupportFragment youTubeFragment = YouTubeFragmentImp.build(videoID, timeRange, new YouTubeFragmentImp.IOnChangeStateListener()
						{
							@Override
							public void onPlaying()
							{
								updateNextButtonVisibility(true);
							}

							@Override
							public void onPaused()
							{
								updateNextButtonVisibility(false);
							}

							@Override
							public void onStopped()
							{
								updateNextButtonVisibility(false);
							}

							@Override
							public void onVideoStarted()
							{
								updateNextButtonVisibility(true);
							}

							@Override
							public void onVideoEnded()
							{
								hideVideo();
								updateNextButtonVisibility(false);
								if (mGamePlayer != null)
								{
									mGamePlayer.videoDidFinishPlaying();
								}
							}
							
							@Override
							public void onError()
	                        {
								Toast.makeText(PlayGameActivity.this, getResources().getString(R.string.problem_playing_video), Toast.LENGTH_SHORT).show();
	                        }
							
							@Override
							public void onInitializationFailure()
	                        {
								Toast.makeText(PlayGameActivity.this, getResources().getString(R.string.problem_playing_video), Toast.LENGTH_SHORT).show();
	                        }

						});
						videoFragment = new VideoFragment();
						videoFragment.setVideoRange(timeRange);
						videoFragment.setAffineTransform(affineTransform);
						Bundle b = new Bundle();
						// Without a URI the VideoFragment gets an empty bundle.
						if (uri != null)
						{
							b.putString(VIDEO_ID_PARAMETER_KEY, uri.toString());
						}
						videoFragment.setArguments(b);
						videoFragment.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
						{

							@Override
							public void onCompletion(MediaPlayer mp)
							{
								hideVideo();
								if (mGamePlayer != null)
								{
									mGamePlayer.videoDidFinishPlaying();
								}
							}

						});
						getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, youTubeFragment).commit();

						// If the navigation panel is closed after the side animation, the video
						// fragment is paused.
						scrollView.animateToSide();
						if (scrollView.isClosed())
						{
							videoFragment.pause();
						}
					}
					catch (Exception ex)
					{
						Log.e(LOG_TAG, ex.toString());
					}
				}
			};

			// From API 11 on, execute() runs tasks one after another, so the thread pool executor
			// lets this lookup run next to other AsyncTasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoID);
			}
			else
			{
				asyncTask.execute(videoID);
			}
		}
	}

	/**
	 * Removes the YouTube fragment and, if present, the VideoFragment, then clears the field so
	 * initializeVideo can add a new clip. Failures are only logged.
	 */
	private void hideVideo()
	{
		// remove the video frames
		removeYouTubeFragment();
		try
		{
			if (videoFragment != null)
			{
				getSupportFragmentManager().beginTransaction().remove(videoFragment).commit();

				scrollView.animateToSide();
				videoFragment = null;
			}
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG, ex.toString());
		}
	}

	/**
	 * Repeats the like or share that asked for the login; any other login does nothing here.
	 */
	@Override
	public void onLogin()
	{
		if(mLoginType != null)
		{
			switch (mLoginType)
			{
				case LOGIN_FOR_LIKE:
				{
					onGameLike(mSelectedView, mRootView);
					break;
				}
					case LOGIN_FOR_SHARE :
					{
						shareGame(true);
						break;							
					}
			}
		}
	}

	@Override
	public void onLogout()
	{
		
	}

	/**
	 * The billing helper gets the result first; only results it does not handle go to the base
	 * class. Any exception is logged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		Log.d(LOG_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + intent);
		try
		{
			// Pass on the activity result to the IAB helper for handling
			if (!InAppPurchaseManager.getInstance().getInAppBillingHelper().handleActivityResult(requestCode, resultCode, intent))
			{
				// not handled, so handle it ourselves
				Log.d("InAppPurchaseManager", "onActivityResult not handled by the Manager");
				super.onActivityResult(requestCode, resultCode, intent);
			}
			else
			{
                Log.d(LOG_TAG, "onActivityResult handled by IABUtil.");
			}
		}
		catch (Exception ex)
		{
			Log.d(LOG_TAG, ex.toString());
		}
	}

	/**
	 * Only games with a non-empty store pk are reported, together with their content and the
	 * current score string.
	 */
	protected void reportGamePlayed() {
		if (mGamePlayer != null && mGamePlayer.getGame() != null) {

			Game game = mGamePlayer.getGame();
			String PK = game.metaInfo.storePk;

			if (PK == null || PK.length() == 0)
				return;

			ConnectionManager.gamePlayedWithPK(PK, game.getContentString(), mGamePlayer.getScoreString(), this);
		}
	}

	/**
	 * Hides the banner container and drops the interstitial after ad removal is bought.
	 */
	@Override
	public void onRemoveAdPurchased() {
		Log.d("InAppPurchaseManager", "Set ADs visibility to GONE!");
		mBannerAdContainer.setVisibility(View.GONE);
		mInterstitialAd = null;
	}

	/**
	 * Intent extra keys for the game path and the preview flag.
	 */
	public static final String GAME_PATH = "GAME_PATH";
	public final static String PREVIEW_MODE = "PREVIEW_MODE";

	/**
	 * Field initializers run when the object is built, so this list exists before onCreate's setup
	 * methods add to it.
	 */
	private final List<View> fadeOutOnFinish = new ArrayList<View>();

	/**
	 * Only marks the row and closes the drawer. The page change itself comes from PagesAdapter
	 * setting mMoveIndex, which the drawer toggle passes to the player on close.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
        }

        /**
         Marks the chosen page in the list and closes the drawer.

         @param position
         */
        private void selectItem(int position)
        {

            // set as chosen
            mDrawerList.setItemChecked(position, true);

			mDrawerLayout.closeDrawer(mDrawerView);
			removeYouTubeFragment();
		}
	}

	/**
	 * The drawer does not open during a slide transition.
	 */
	private void onDrawerButtonClicked() {
		if (!background.isTransitionInProgress()) {
			mDrawerLayout.openDrawer(Gravity.LEFT);
		}
	}

	/**
	 * Sets the custom drawer
	 *
	 */
	private void setupDrawer()
	{
		// Builds the page drawer: a list of the game's ready photos, with its background coloured
		// by the game's cover type, plus a toggle that pauses the player while the drawer is open.
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.drawerList);
		mDrawerView = (LinearLayout) findViewById(R.id.left_drawer);
		mDrawerView.setOnClickListener(this);
		
		// Some players block page jumps; their drawer keeps its other controls but hides the page
		// list.
		if(mGamePlayer.shouldBlockDrawer())
		{
			mDrawerList.setVisibility(View.GONE);
		}
		else
		{
			mDrawerList.setVisibility(View.VISIBLE);
		}

		// init a new adapter and set listView to use it
		Game game = Repository.getInstance().getItem(mGamePath);
		List<Photo> pagePhotos = game.getAlbum().getReadyPhotos();
		// Loading the PagesAdapter
		mPagesAdapter = new PagesAdapter(this, pagePhotos, new PagesAdapter.PagesAdapterListener()
		{
			// Picking a page stores it for the drawer's close handler, lines up the selection
			// counter one step before it, and closes the drawer.
			@Override
			public void setPageSelectedIndex(int selectedIndex)
			{
				mMoveIndex = selectedIndex;
				// Storing index minus one means the next animationFinished selects the picked row;
				// picking 5 stores 4.
				mCurrentPagePositionMinusOne = selectedIndex - 1;
				mDrawerLayout.closeDrawer(mDrawerView);
			}

			@Override
			public int getSelectedPageIndex()
			{
				return mGamePlayer.getSelectedPhotoIndex();
			}


			@Override
			public String getPageDescription(int index)
			{
				return mGamePlayer.getPageActionDescription(index);
			}
		});
		mDrawerList.setAdapter(mPagesAdapter);
		mDrawerList.setDividerHeight(40);

		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// The cover type stored as an int is mapped to a BookCoverType and then to the drawer
		// colour.
		int coverType = mGamePlayer.getGame().getCoverType();
		BookCoverType.Type value = BookCoverType.typeWithInt(coverType);
		mDrawerView.setBackgroundColor(BookCoverType.colorForType(value));
		mRootView.setBackgroundColor(Color.BLACK);
		
		
		// ActionBarDrawerToggle for handling opening and closing of drawer
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_home_actionbar, R.string.menu, R.string.menu)
			{

            // Closing resumes the player at the picked page (or at its own position when
            // mMoveIndex is -1), restores immersive mode and restarts any YouTube clip.
            @Override
            public void onDrawerClosed(View view)
            {
                // If closing the menu while in Player we will resume the
                // player state
                if (mGamePlayer != null)
                {
                    // mMoveIndex is read before it is reset to -1 below.
                    mGamePlayer.resume(mMoveIndex);
                }
                isMenuOpened = false;
				mMoveIndex = -1;
                supportInvalidateOptionsMenu();

                hideSystemUI();

				tryToPlayYouTubeFragment();
            }

            // Opening pauses the player and any clip and shows the system bars; the picked page is
            // reset to none.
            @Override
            public void onDrawerOpened(View drawerView)
            {
                // If opening the menu while in player we will pause the
                // player state
                if (mGamePlayer != null)
                {
                    mGamePlayer.pause();
                }
				mMoveIndex = -1;
                isMenuOpened = true;
                supportInvalidateOptionsMenu();
                showSystemUI();
				tryToPauseYouTubeFragment();

            }
        };

		// Assigning the actionbar drawables and listeners to the mDrawerLayout
		mDrawerLayout.setDrawerListener(drawerToggle);
	}

    /**
     * Activity that ContentManager.editGame opens when the edit button is allowed.
     */
    protected abstract Class<? extends GameCreatorActivity> getGameCreatorActivity();

    /**
     * Screen off pauses the game. Screen on shows the pause dialog instead of resuming, so play
     * waits for the user.
     */
    class ScreenReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
            {
                Log.v("PlayGameActivity", "ACTION_SCREEN_OFF");

                pause();

            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
            {
                Log.v("PlayGameActivity", "ACTION_SCREEN_ON");
                showPauseDialog();

            }

        }

    }


    /**
     * Follows the download of the awaited next game. It reports progress on the loading screen and
     * starts the game once progress reaches 100.
     */
    private class GameProgressObserver implements Observer
    {

        @Override
        public void update(Observable observable, Object data)
        {
            Game game = (Game) observable;
            StateObservable.State currentState = game.getCurrentState();
            // A game that falls back to not loaded, or fails, ends the wait with a toast.
            if(currentState == StateObservable.State.NOT_LOADED || currentState == StateObservable.State.LoadingFAILED)
            {
                hideLoadingScreen();
                Toast.makeText(PlayGameActivity.this, getString(R.string.auto_download_alert_error_message), Toast.LENGTH_SHORT).show();
                return;
            }

            // Progress is a fraction from 0 to 1; 0.375 becomes 37.
            int progress = (int) (100 * game.getCurrentProgress());

            if(getLoadingProgress() != null)
            {
                if(isPlayForeverLoadingProgressShown() == false)
                {
                    showLoadingScreen();
                }

                // A zero progress value is not sent to the loading screen.
                if(progress != 0)
                {
                    getLoadingProgress().setProgress(progress);
                }

                // At 100 or more the game is started through startNexGame, which still checks
                // isReadyToPlay, and the observer is detached.
                if(progress >= 100)
                {
                    startNexGame(mNextGame);
                    deleteNextGameObserver();
                }
            }
        }
    }
}
