package com.evsalia.tabook.pdftron.reader.enrichments;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A player for one audio file with a play/pause button. The player is prepared when the path is
 * set; a file that cannot be played leaves the button disabled instead of failing the page.
 */
public class AudioView extends LinearLayout {

    public interface StartListener {
        void onStartListener();
    }

    public MediaPlayer mMediaPlayer;
    private final Button mButton;
    private StartListener mStartListener;

    public AudioView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(48, 48, 48));
        mButton = new Button(context);
        mButton.setText("Play");
        mButton.setEnabled(false);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying()) {
                    pause();
                } else {
                    start();
                    if (mStartListener != null) {
                        mStartListener.onStartListener();
                    }
                }
            }
        });
        addView(mButton);
        mMediaPlayer = new MediaPlayer();
    }

    public void setAudioPath(String path) {
        try {
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.prepare();
            mButton.setEnabled(true);
        } catch (Exception e) {
            Log.e("AudioView", "cannot play " + path + ": " + e);
        }
    }

    public void setOnStartListener(StartListener listener) {
        mStartListener = listener;
    }

    public void start() {
        if (mMediaPlayer != null && mButton.isEnabled()) {
            mMediaPlayer.start();
            mButton.setText("Pause");
        }
    }

    public void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        mButton.setText("Play");
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public void stopPlayback() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mButton.setText("Play");
        mButton.setEnabled(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        pause();
        super.onDetachedFromWindow();
    }
}
