/*
 * Plays a publication video either inline in a VideoView with a MediaController or in a popup
 * dialog that draws a MediaPlayer onto a SurfaceView. The class is itself the MediaPlayer,
 * SurfaceHolder and dialog listener: execute creates the surface and prepares the player
 * asynchronously, surfaceCreated attaches the display, onPrepared starts playback when autostart
 * is set, clicks toggle pause and play, and onDismiss or stop releases the player. An autostart
 * also schedules a tracking call two seconds later on a Timer, which dismissal cancels.
 */
package com.evsalia.tabook.pdftron.reader.enrichments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.evsalia.tabook.R;
import com.evsalia.tabook.pdftron.reader.Publication;
import com.evsalia.tabook.pdftron.reader.ReaderViewControl;
import com.evsalia.tabook.ui.dialogs.ReaderEnrichmentDialog;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Video extends EnrichmentAbstract implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, ReaderEnrichmentDialog.EnrichmentDialogListener
	{
		// variables

		private float				mVolume;

		/**
		 * Inline player state, set by getInlineView and reused by close when no VideoView is
		 * passed in.
		 */
		private VideoView			mVideoView;
		private MediaController		mMediaController;

		/**
		 * True for the 100 ms after a touch toggles playback; touches in that window only clear
		 * the background and show the controller.
		 */
		private boolean				mVideoIsBeingTouched	= false;
		private Context				mContext;

		/**
		 * Holds the pending delayed tracking task from willTrackEvent; cancelled in onDismiss.
		 */
		private Timer				mTimer;
		private Handler 			mHandler = new Handler(); 	// used to reset the touch guard
		private int					mCurrentPosition;

		/**
		 * Popup player state, created in execute and released in onDismiss.
		 */
		private SurfaceHolder		mSurfaceHolder;
		private MediaPlayer			mMediaPlayer;
		private SurfaceView			mSurfaceView;

		private Integer				popup_Height;
		private Integer				popup_Width;
		private String				filename;
		private boolean				isStartingAutomatically;


		// constructor

		public Video(Integer id, JSONObject properties, JSONObject content, Publication parent_publication)
			{
				super(id, properties, content, parent_publication);

				// popup_height, popup_width, video and autostart come from content; the popup size
				// feeds the SurfaceView, its holder and the dialog.
				popup_Height = (Integer) getValue("popup_height", content);
				popup_Width = (Integer) getValue("popup_width", content);
				filename = (String) getValue("video", content);
				isStartingAutomatically = getBoolean("autostart", content);
			}


		// getters && setters

		private Integer getPopup_Width()
			{
				return popup_Width;
			}


		private Integer getPopup_Height()
			{
				return popup_Height;
			}


		private String getFilename()
			{
				// Resolves the video name under the publication's video folder, e.g. clip.mp4
				// becomes <directory>/video/clip.mp4.
				return new File(parent_publication.getDirectory().getAbsolutePath(), "video/" + filename).getAbsolutePath();
			}


		public void setFilename(String filename)
			{
				this.filename = filename;
			}


		@Override
		@SuppressLint("NewApi")
		public View getInlineView(final Context context, ViewGroup.LayoutParams layout_params)
			{
				Log.d("Video", "getInlineView");

				// Stored for onPrepared and onContentViewClicked, which receive no context of
				// their own.
				mContext = context;

				mVolume = 0.5f;

				mVideoView = new VideoView(context);
				mVideoView.requestFocus();
				// Sized by getInlineWidth and getInlineHeight, not by the popup dimensions.
				mVideoView.setLayoutParams(new RelativeLayout.LayoutParams(getInlineWidth(), getInlineHeight()));

				mVideoView.setVideoPath(getFilename());

				mMediaController = new MediaController(context);
				mMediaController.setAnchorView(mVideoView);
				mVideoView.setMediaController(mMediaController);

				mVideoView.setClickable(false);

				// Autostart plays at once and schedules the delayed tracking; otherwise the
				// play-button drawable stays as background until the first touch clears it.
				if (isStartingAutomatically) {
					mVideoView.start();
					willTrackEvent(context);
					}
				else {
					mVideoView.setBackground(context.getResources().getDrawable(R.drawable.reader_enrichment_button_video_play));
					}

				mVideoView.setOnTouchListener(new View.OnTouchListener()
					{
						@SuppressLint("ClickableViewAccessibility")
						@Override
						public boolean onTouch(View v, MotionEvent event)
							{
								Log.d("Video", "getInlineView - setOnTouchListener");

								// Clearing the background removes the play-button image so the
								// video frames show.
								mVideoView.setBackgroundColor(Color.TRANSPARENT);

								mMediaController.show();

								// ignore further touch events for 100 ms after one is handled

								if (!mVideoIsBeingTouched)
									{
										mVideoIsBeingTouched = true;

										// The touch toggles playback: playing pauses, anything
										// else starts and tracks at once.
										if (mVideoView.isPlaying()) {
											mVideoView.pause();
											}
										else {
											mVideoView.start();

											trackEvent(context);
											}

										mHandler.postDelayed(new Runnable()
											{
												@Override
												public void run()
													{
														mVideoIsBeingTouched = false;
													}
											}, 100);
									}

								return true;
							}
					});

				return mVideoView;
			}


		public void close(View view)
			{
				Log.d("Video", "close");

				// Stops the popup's VideoView, or else the inline one this enrichment made.
				VideoView video = view instanceof VideoView ? (VideoView) view : mVideoView;
				if (video != null) {
					video.stopPlayback();
					}
			}


		public int getCurrentPosition()
			{
				return mCurrentPosition;
			}


		// overrides

		@Override
		@SuppressLint({
			"SetJavaScriptEnabled", "NewApi"
			})
		public void execute(final Context context, ReaderViewControl readerViewControl, View view)
			{
				Log.d("Video", "execute");

				mContext = context;

				// The SurfaceView is sized and centred to the popup dimensions, and its holder is
				// fixed to the same size.
				mSurfaceView = new SurfaceView(context);
				mSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(getPopup_Width(), getPopup_Height(), Gravity.CENTER));
				mSurfaceView.setVisibility(View.VISIBLE);

				// Black while an autostart loads, otherwise the play-button drawable until a click
				// starts playback.
				if (isStartingAutomatically) {
					mSurfaceView.setBackgroundColor(Color.BLACK);
					}
				else {
					mSurfaceView.setBackground(mContext.getResources().getDrawable(R.drawable.reader_enrichment_button_video_play));
					}

				mSurfaceHolder = mSurfaceView.getHolder();
				mSurfaceHolder.setFixedSize(getPopup_Width(), getPopup_Height());
				// surfaceCreated on this instance attaches the player to the surface once the
				// surface exists.
				mSurfaceHolder.addCallback(this);

				mMediaPlayer = new MediaPlayer();
				try
					{
						mMediaPlayer.setDataSource(getFilename());
						// Preparation runs asynchronously; onPrepared decides whether to start.
						mMediaPlayer.prepareAsync();

						mMediaPlayer.setOnBufferingUpdateListener(Video.this);
						mMediaPlayer.setOnCompletionListener(Video.this);
						mMediaPlayer.setOnPreparedListener(Video.this);
						mMediaPlayer.setOnVideoSizeChangedListener(Video.this);
					}
				catch (Exception e)
					{
						// A failure while setting the source is only logged; the dialog below
						// still opens.
						e.printStackTrace();
					}

				ReaderEnrichmentDialog dialog = new ReaderEnrichmentDialog(context, mSurfaceView, getPopup_Width(), getPopup_Height(), false);
				// The dialog reports dismissal, content clicks and volume keys back to this
				// instance.
				dialog.setEnrichmentDialogListener(Video.this);
				dialog.show();
			}


		@Override
		public void surfaceCreated(SurfaceHolder holder)
			{
				Log.d("Video", "surfaceCreated called");

				mSurfaceHolder = holder;

				// The player may already have been released and nulled by onDismiss, so it is
				// checked before attaching.
				if (mMediaPlayer != null)
					{
						mMediaPlayer.setDisplay(mSurfaceHolder);
						mMediaPlayer.setScreenOnWhilePlaying(true);
					}
			}


		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
			{
				Log.d("Video", "surfaceChanged called");

				mSurfaceHolder = holder;
			}


		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
			{
				Log.d("Video", "surfaceDestroyed called");
			}


		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent)
			{
			}


		@Override
		public void onCompletion(MediaPlayer mp)
			{
			}


		@Override
		public void onPrepared(MediaPlayer player)
			{
				Log.d("Video", "onPrepared called");

				// make sure we are visible fully

				mSurfaceView.requestFocus();
				mSurfaceView.bringToFront();

				// Without autostart the player stays prepared but idle until onContentViewClicked
				// starts it.
				if (isStartingAutomatically)
					{
						Log.d("Video", "execute" + " - isStartingAutomatically - " + true);

						// set the background color to transparent and start!

						new Handler().postDelayed(new Runnable()
						{
							@Override
							public void run()
								{
									mSurfaceView.setBackgroundColor(Color.TRANSPARENT);
								}
						}, 400);

						mMediaPlayer.start();
						player.start();

						willTrackEvent(mContext);
					}
			}


		@Override
		public void onContentViewClicked()
			{
				Log.d("Video", "onContentViewClicked");

				if (mMediaPlayer != null)
					{
						// Toggles playback; a start also clears the play-button background 400 ms
						// later and tracks the event at once.
						if (mMediaPlayer.isPlaying()) {
							Log.d("Video", "onContentViewClicked" + " - stop");

							mMediaPlayer.pause();
							}
						else {
							Log.d("Video", "onContentViewClicked" + " - start");

							new Handler().postDelayed(new Runnable()
							{
								@Override
								public void run()
									{
										mSurfaceView.setBackgroundColor(Color.TRANSPARENT);
									}
							}, 400);

							mMediaPlayer.start();

							trackEvent(mContext);
							}
					}
			}


		@Override
		public void onDismiss()
			{
				Log.d("Video", "onDismiss");

				if (mTimer != null) {
					mTimer.cancel();
					}

				// reset then release frees the player; nulling it turns the click, volume and
				// surface handlers into no-ops afterwards.
				if (mMediaPlayer != null)
					{
						mMediaPlayer.reset();
						mMediaPlayer.release();
						mMediaPlayer = null;
					}
			}


		@Override
		public void stop(final Context context, EnrichmentAbstract parent_enrichment, View v)
			{
				Log.d("Video", "stop");

				// Shares the dismissal cleanup, so it cancels the timer and releases the popup
				// player; it does not touch the inline VideoView, which close stops.
				onDismiss();
			}


		@Override
		public void onVolumKeyUp()
			{
				if (mMediaPlayer != null)
					{
						// Steps the volume up by 0.2 while it is below 1.0 and applies it to both
						// channels; e.g. from 0.5 one press gives 0.7.
						if (mVolume < 1.0f) {
							mVolume += 0.2;
							}

						mMediaPlayer.setVolume(mVolume, mVolume);
					}
			}


		@Override
		public void onVolumKeyDown()
			{
				if (mMediaPlayer != null)
					{
						// Steps the volume down by 0.2 while it is above 0 and applies it to both
						// channels; e.g. from 0.5 one press gives 0.3.
						if (mVolume > 0f) {
							mVolume -= 0.2;
							}

						mMediaPlayer.setVolume(mVolume, mVolume);
					}
			}


		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
			{
			}


		// private

		private void willTrackEvent(final Context context)
			{
				Log.d("Video", "willTrackEvent");

				// A new Timer replaces the field, so onDismiss cancels only the latest one; the
				// task runs after 2000 ms on the timer's own background thread.
				mTimer = new Timer();
				mTimer.schedule(new TimerTask()
					{
						@Override
						public void run()
							{
								trackEvent(context);
							}
					}, 2000);
			}


		/**
		 * Only logs; it is reached directly on manual starts and through the timer on autostart.
		 */
		private void trackEvent(final Context context)
			{
				Log.d("Video", "trackEvent");
			}
	}
