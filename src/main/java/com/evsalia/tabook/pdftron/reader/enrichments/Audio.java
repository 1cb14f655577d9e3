/*
 * Plays an audio file stored under the publication's "audio" folder, in a mode chosen by the
 * "hidden" action flag. In hidden mode each execute call toggles a bare MediaPlayer and swaps the
 * button background between the stop and inactive drawables. Otherwise it builds an AudioView and
 * shows it in a ReaderEnrichmentDialog, which calls back into onDismiss. The mMediaPlayer,
 * mAudioView and mTimer fields carry playback state between execute, stop and onDismiss.
 */
package com.evsalia.tabook.pdftron.reader.enrichments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.evsalia.tabook.R;
import com.evsalia.tabook.pdftron.reader.Publication;
import com.evsalia.tabook.pdftron.reader.ReaderViewControl;
import com.evsalia.tabook.ui.dialogs.ReaderEnrichmentDialog;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Audio extends EnrichmentAbstract implements ReaderEnrichmentDialog.EnrichmentDialogListener {

	private MediaPlayer mMediaPlayer;
	private AudioView mAudioView;
	private String filename;
	private boolean isStartingAutomatically;
	private boolean isPlayerHidden;
	private Timer mTimer;

	public Audio(Integer id, JSONObject jsonEnrichment, JSONObject action,
			Publication publication) {

		super(id, jsonEnrichment, action, publication);

		Log.d("Audio", "Audio - jsonEnrichment = " + jsonEnrichment);
		Log.d("Audio", "Audio - action = " + action);

		this.isStartingAutomatically = getBoolean("autostart", action);
		this.setFilename((String) this.getValue("audio", action));
		this.isPlayerHidden = getBoolean("hidden", action);

	}

	private String getFilename() {
		// Builds the path from the publication directory, e.g. directory /data/pub and filename
		// song.mp3 give /data/pub/audio/song.mp3.
		return new File(parent_publication.getDirectory().getAbsolutePath(), "audio/" + filename).getAbsolutePath();
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	private boolean isPlayerHidden() {
		return this.isPlayerHidden;
	}

	@Override
	public View getInlineView(Context context, ViewGroup.LayoutParams params) {
		return this.getView(context, params);
	}

	@Override
	public View getView(final Context context, ViewGroup.LayoutParams params) {

		Log.d("Audio", "getView");

		mAudioView = new AudioView(context);

		mAudioView.setAudioPath(this.getFilename());

		// With autostart, playback begins at once and tracking is deferred by two seconds. Without
		// it, tracking waits until the user starts the view.
		if (this.isStartingAutomatically) {

			mAudioView.start();

			// Also start the underlying player directly
			mAudioView.mMediaPlayer.start();

			this.willTrackEvent(context);
		} else {
			mAudioView.setOnStartListener(new AudioView.StartListener() {

				@Override
				public void onStartListener() {

					Log.d("Audio", "getView - onStartListener");

					trackEvent(context);
				}
			});

		}

		return mAudioView;

	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public void execute(Context context, ReaderViewControl readerControl, View v) {

		Log.d("Audio", "execute");

		if (this.isPlayerHidden()) {

			Log.d("Audio", "execute - Hidden ");

			// A null field means nothing is loaded, so this press creates and starts a player.
			// prepare() blocks until the file is ready. If any step throws, the exception is only
			// printed and the field keeps the player, so the next press takes the release branch.
			if (mMediaPlayer == null) {
				Log.d("Audio", "execute - Hidden - Creating...");

				mMediaPlayer = new MediaPlayer();
				try {
					mMediaPlayer.setDataSource(this.getFilename());
					mMediaPlayer.prepare();
					mMediaPlayer.start();
					v.setBackground(context.getResources().getDrawable(
							R.drawable.reader_enrichment_button_audio_stop));

					this.trackEvent(context);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				Log.d("Audio", "execute - Hidden - Created...");
				// A finished player is released too, so the next press plays the audio again.
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.release();
				mMediaPlayer = null;
				v.setBackground(context.getResources().getDrawable(R.drawable.reader_enrichment_button_audio_inactive));
			}
			
		}
		else {
			Log.d("Audio", "execute - Not Hidden ");
			
			// Each execute call replaces mAudioView with a fresh 450 by 150 view. The dialog is
			// given the same size.
			mAudioView = (AudioView) this.getView(context, new ViewGroup.LayoutParams(
					450, 150));

			if (mAudioView != null) {
				ReaderEnrichmentDialog dialog = new ReaderEnrichmentDialog(
						context, mAudioView, 450, 150, false);
				dialog.setEnrichmentDialogListener(this);

				dialog.show();
			}

		}

	}

	public void onContentViewClicked() {

		Log.d("Audio", "onContentViewClicked - mAudioView = " + mAudioView);

	}

	public void onDismiss() {

		Log.d("Audio", "onDismiss - mAudioView = " + mAudioView);

		
		// Cancelling stops a pending delayed trackEvent if the dialog closes within two seconds of
		// an autostart.
		if (mTimer != null) {
			mTimer.cancel();
		}
		
		if (mAudioView != null) {
			mAudioView.stopPlayback();
			mAudioView = null;
		}

	}

	public void onVolumKeyUp() {
	}

	public void onVolumKeyDown() {
	}


	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void stop(Context context, EnrichmentAbstract ea, View view) {
		
		Log.d("Audio", "close - mAudioView = " + mAudioView + " mMediaPlayer = " + mMediaPlayer);		

		// The hidden-mode player is fully released and its button reset. The dialog's view, below,
		// is only paused, so it can resume later.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
			view.setBackground(context.getResources().getDrawable(R.drawable.reader_enrichment_button_audio_inactive));

		}

		if (mAudioView != null && mAudioView.isPlaying()) {
			if (mAudioView.mMediaPlayer != null) {
				mAudioView.mMediaPlayer.pause();
				mAudioView.invalidate();
			}
		}

	}
	
	

	private void willTrackEvent(final Context context) {
		Log.d("Audio", "willTrackEvent");
		// A new Timer is made on every call and only the latest is kept for cancelling. Its task
		// runs on the Timer's own background thread after 2000 ms.
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			public void run() {
				trackEvent(context);
			}
		}, 2000);
	}

	/**
	 * Tracking only writes a log line. Both the delayed timer task and the view's start listener
	 * end here.
	 */
	private void trackEvent(final Context context) {
		Log.d("Audio", "trackEvent");
	}

}
