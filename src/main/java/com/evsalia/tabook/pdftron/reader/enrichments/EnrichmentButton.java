/*
 * Turns an enrichment into a tappable Android button whose background icon depends on the
 * enrichment's subclass. The constructor stores the enrichment and reader control, picks the
 * inactive drawable and installs two listeners. A touch listener swaps to the active drawable
 * while pressed and back on release or cancel. A click listener runs the enrichment's execute with
 * this button as its inline view. Because the touch listener never consumes events, normal click
 * detection still follows the touch.
 */
package com.evsalia.tabook.pdftron.reader.enrichments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.evsalia.tabook.R;
import com.evsalia.tabook.pdftron.reader.ReaderViewControl;

@SuppressLint({ "ClickableViewAccessibility", "NewApi" })
public class EnrichmentButton extends Button {
    // The enrichment this button stands for; its class chooses the icons and its execute runs on
    // click.
    private EnrichmentAbstract mEnrichment = null;

    // Reader control handed unchanged to execute so the enrichment can act on the reader.
    private ReaderViewControl mParentReaderControl = null;

    @SuppressLint("ClickableViewAccessibility")
    public EnrichmentButton(Context context, EnrichmentAbstract enrichment, ReaderViewControl readerViewControl) {
        super(context);

        mEnrichment = enrichment;
        mParentReaderControl = readerViewControl;

        // A transparent icon makes the whole button invisible while it still receives touches and
        // clicks. The later background swaps keep that alpha, so the button stays invisible when
        // pressed.
        if (mEnrichment.isIconTransparent())
            setAlpha(0.0f);		   	        

        // default button icon
        if(enrichment instanceof Audio) {		   
            // Each listed enrichment type gets its inactive drawable. Any other subclass keeps the
            // default Button background, and so do the press and release swaps below, since their
            // chains list the same types.
            setBackground(getResources().getDrawable(R.drawable.reader_enrichment_button_audio_inactive));
        } else if(enrichment instanceof Link) {
            setBackground(getResources().getDrawable(R.drawable.reader_enrichment_button_link_inactive));
        } else if(enrichment instanceof Video) {
            setBackground(getResources().getDrawable(R.drawable.reader_enrichment_button_video_inactive));
        } else if(enrichment instanceof Picture) {
            setBackground(getResources().getDrawable(R.drawable.reader_enrichment_button_picture_inactive));
        } else if(enrichment instanceof Comment) {
            setBackground(getResources().getDrawable(R.drawable.reader_enrichment_button_comment_inactive));
        } else if(enrichment instanceof Pdf) {
            setBackground(getResources().getDrawable(R.drawable.reader_enrichment_button_pdf_inactive));
        } else if(enrichment instanceof Mail) {
            setBackground(getResources().getDrawable(R.drawable.reader_enrichment_button_mail_inactive));
        } else if(enrichment instanceof Anchor) {
            setBackground(getResources().getDrawable(R.drawable.reader_enrichment_button_anchor_inactive));
        } else if(enrichment instanceof Map) {
            setBackground(getResources().getDrawable(R.drawable.reader_enrichment_button_gmap_inactive));
        }  

        // The click listener hands this button to execute as its inlineView.
        setOnClickListener(new View.OnClickListener(){		
            @Override
            public void onClick(View v) {				
                try {
                    // Any exception from execute is caught and printed, so a failing enrichment
                    // does not propagate out of the click callback and crash the UI thread.
                    mEnrichment.execute(getContext(), mParentReaderControl, EnrichmentButton.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // On press the matching active drawable is shown. For example, a Video enrichment
                // switches from video_inactive to video_active until the finger lifts or the
                // gesture is cancelled.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    if(mEnrichment instanceof Audio) {
                        setBackground(getResources().getDrawable(R.drawable.reader_enrichment_button_audio_active));
                    } else if(mEnrichment instanceof Link) {
                        setBackground(getResources().getDrawable(R.drawable.reader_enrichment_button_link_active));
                    } else if(mEnrichment instanceof Video) {
                        setBackground(getResources().getDrawable(R.drawable.reader_enrichment_button_video_active));
                    } else if(mEnrichment instanceof Picture) {
                        setBackground(getResources().getDrawable(R.drawable.reader_enrichment_button_picture_active));
                    } else if(mEnrichment instanceof Comment) {
                        setBackground(getResources().getDrawable(R.drawable.reader_enrichment_button_comment_active));
                    } else if(mEnrichment instanceof Pdf) {
                        setBackground(getResources().getDrawable(R.drawable.reader_enrichment_button_pdf_active));
                    } else if(mEnrichment instanceof Mail) {
                        setBackground(getResources().getDrawable(R.drawable.reader_enrichment_button_mail_active));
                    } else if(mEnrichment instanceof Anchor) {
                        setBackground(getResources().getDrawable(R.drawable.reader_enrichment_button_anchor_active));
                    } else if(mEnrichment instanceof Map) {
                        setBackground(getResources().getDrawable(R.drawable.reader_enrichment_button_gmap_active));
                    }
                }

                // ACTION_UP and ACTION_CANCEL restore the inactive drawable.
                if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Cancel matters when a parent takes over the gesture, such as a scroll, since
                    // no ACTION_UP arrives then; without it the active icon would stay.
                    if(mEnrichment instanceof Audio) {
                        setBackground(getResources().getDrawable(R.drawable.reader_enrichment_button_audio_inactive));
                    } else if(mEnrichment instanceof Link) {
                        setBackground(getResources().getDrawable(R.drawable.reader_enrichment_button_link_inactive));
                    } else if(mEnrichment instanceof Video) {
                        setBackground(getResources().getDrawable(R.drawable.reader_enrichment_button_video_inactive));
                    } else if(mEnrichment instanceof Picture) {
                        setBackground(getResources().getDrawable(R.drawable.reader_enrichment_button_picture_inactive));
                    } else if(mEnrichment instanceof Comment) {
                        setBackground(getResources().getDrawable(R.drawable.reader_enrichment_button_comment_inactive));
                    } else if(mEnrichment instanceof Pdf) {
                        setBackground(getResources().getDrawable(R.drawable.reader_enrichment_button_pdf_inactive));
                    } else if(mEnrichment instanceof Mail) {
                        setBackground(getResources().getDrawable(R.drawable.reader_enrichment_button_mail_inactive));
                    } else if(mEnrichment instanceof Anchor) {
                        setBackground(getResources().getDrawable(R.drawable.reader_enrichment_button_anchor_inactive));
                    } else if(mEnrichment instanceof Map){
                        setBackground(getResources().getDrawable(R.drawable.reader_enrichment_button_gmap_inactive));
                    }
                }
                // Returning false leaves the event unconsumed, so the button's own touch handling
                // still runs and turns the down/up pair into the click handled above. Returning
                // true would stop execute from ever being called.
                return false;
            }
        });
    }

}
