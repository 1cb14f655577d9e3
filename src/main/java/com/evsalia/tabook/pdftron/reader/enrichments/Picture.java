/*
 * Shows one or more pictures from the publication's pictures folder, either inline or in a popup
 * dialog. setTitleAndDescription fills the image list from parallel JSON arrays. getInlineView
 * returns a single ImageView for one image or an auto-scrolling ViewPager for several, and getView
 * and initializeView attach a PicturePagerAdapter that reads that same list. execute wraps the
 * view in a ReaderEnrichmentDialog, and dismissing it or calling stop halts the pager's auto
 * scroll through the pager field that the latest getInlineView call set.
 */
package com.evsalia.tabook.pdftron.reader.enrichments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evsalia.tabook.pdftron.reader.Publication;
import com.evsalia.tabook.pdftron.reader.ReaderViewControl;
import com.evsalia.tabook.ui.dialogs.ReaderEnrichmentDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Picture extends EnrichmentAbstract
	{
		// public class

		public class EnrichmentImage
			{
				// variables

				private String		description;
				private File		filename;
				private String		title;


				// constructor

				public EnrichmentImage(File filename, String description, String title)
					{
						super();

						this.description = description;
						this.title = title;
						this.filename = filename;
					}


				// getters

				public File getFilename()
					{
						return filename;
					}


				public String getDescription()
					{
						return description;
					}


				public String getTitle()
					{
						return title;
					}
			}


		// variables

		private AutoScrollViewPager	pager;
		/**
		 * Created on the first setTitleAndDescription call and appended to on each later call
		 * without being cleared; read by getInlineView and by the pager adapter.
		 */
		private List<EnrichmentImage>	images;
		/**
		 * Read from content in the constructor; execute only logs them and passes 0, 0 to the
		 * dialog instead.
		 */
		private Integer					popup_Height;
		private Integer					popup_Width;


		// constructor

		public Picture(Integer id, JSONObject properties, JSONObject content, Publication parent_publication) {
			super(id, properties, content, parent_publication);

			popup_Height = (Integer) getValue("popup_height", content);
			popup_Width = (Integer) getValue("popup_width", content);
		}


		/**
		 * Builds one EnrichmentImage per entry of pictures, pairing index i with description[i]
		 * and title[i]; e.g. pictures ["a.jpg", "b.jpg"] yields the files
		 * <directory>/pictures/a.jpg and <directory>/pictures/b.jpg. Without a pictures key
		 * nothing is added.
		 */
		@Override
		void setTitleAndDescription(JSONObject content)
			{
				if (images == null) {
					images = new ArrayList<EnrichmentImage>();
					}

				if (content.has("pictures")) {
					// A JSONException, such as one from a description or title array shorter than
					// pictures, ends the loop and keeps the images added before it.
					try {
					JSONArray pictures = content.getJSONArray("pictures");
					for (int i = 0; i < pictures.length(); i++) {
						String picture = pictures.getString(i);
						String description = content.getJSONArray("description").getString(i);
						String title = content.getJSONArray("title").getString(i);
						images.add(new EnrichmentImage(new File(parent_publication.getDirectory(), "pictures/"+picture), description, title));
						}
					}
				catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}


		// getters & setters

		private Integer getPopup_Width()
			{
				return popup_Width;
			}


		private Integer getPopup_Height()
			{
				return popup_Height;
			}


		public List<EnrichmentImage> getImages() {
				return images;
			}


		/**
		 * Returns the first image, or null when the list is empty; used by the single-picture
		 * branch of getInlineView.
		 */
		private EnrichmentImage getImage()
			{
				if (images.size() > 0) {
					return images.get(0);
					}
				else {
					return null;
					}
			}


		// overrides

		@Override
		public View getInlineView(final Context context, ViewGroup.LayoutParams layout_params)
			{
				Log.d("Picture", "getInlineView - getImages().size() = " + getImages().size());

				View result = null;
				// Two or more images get a pager; zero or one take the ImageView branch, which
				// leaves the result null when there are none.
				if (getImages().size() > 1) {
					// Multiple pictures

					pager = new AutoScrollViewPager(context);
					// The pager is returned without an adapter, so a pager from getInlineView
					// alone shows no pages until initializeView gives it one, as getView does.
					pager.setInterval(5000);
					pager.startAutoScroll();
					pager.setScrollDurationFactor(5);

					// Each page change passes the new page index to trackEvent.
					pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
						{
							@Override
							public void onPageSelected(int page)
								{
									Log.d("Picture", "getInlineView - onPageSelected - position = " + page);

									// tracking

									Picture.this.trackEvent(context, page);
								}


							@Override
							public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
								{
								}


							@Override
							public void onPageScrollStateChanged(int state)
								{
								}
						});

					result = pager;
				} else {
					// single picture

					EnrichmentImage image = getImage();
					if (image != null) {
						ImageView img = new ImageView(context);
						// A missing file leaves the ImageView empty instead of failing.
						if(image.getFilename().exists()) {
							img.setImageBitmap(BitmapFactory.decodeFile(image.getFilename().getAbsolutePath()));
							}
						img.setScaleType(ImageView.ScaleType.FIT_CENTER);

						result = img;
						}
					}

				// tracking

				Picture.this.trackEvent(context, 0);

				return result;
			}


			@Override
			public View getView(final Context context, ViewGroup.LayoutParams layout_params)
			{
			View view = getInlineView(context, layout_params);
			// Only the pager needs an adapter; an ImageView or null is returned as it is.
			if (view != null && view instanceof ViewPager) {
				initializeView(view);
				}
			return view;
			}


		@Override
		public void initializeView(View view)
			{
				if(view instanceof ViewPager){
					ViewPager pager = (ViewPager) view;
					PagerAdapter adapter = pager.getAdapter();
					// An existing adapter is kept, so calling this again on the same pager does
					// not rebuild its pages.
					if (adapter == null) {
						adapter = new PicturePagerAdapter(view.getContext(), this);
						pager.setAdapter(adapter);
						}
					}
			}


		@Override
		@SuppressLint({
			"SetJavaScriptEnabled", "NewApi"
			})
		public void execute(final Context context, ReaderViewControl readerViewControl, View view)
			{
				Log.d("Picture", "execute" + " - getPopup_Width = " + getPopup_Width() + " getPopup_Height = " + getPopup_Height());

				View content = getView(context, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				// No images means no view, so no dialog is shown.
				if (content == null) {
					return;
					}

				ReaderEnrichmentDialog dialog = new ReaderEnrichmentDialog(context, content, 0, 0, true);
				dialog.setEnrichmentDialogListener(new ReaderEnrichmentDialog.EnrichmentDialogListener()
					{
						@Override
						public void onDismiss()
							{
								// Stops the pager from the latest multi-picture getInlineView
								// call; after a single-picture build it may still be null.
								if (pager != null) {
									pager.stopAutoScroll();
									}
							}


						@Override
						public void onVolumKeyUp()
							{
							}


						@Override
						public void onVolumKeyDown()
							{
							}


						@Override
						public void onContentViewClicked()
							{
							}
					});
				dialog.show();
			}


		@Override
		public void stop(final Context context, EnrichmentAbstract parent_enrichment, View view)
			{
				Log.d("Picture", "stop");

				stopInlineScroller();
			}


		/**
		 * Stops auto scroll only for inline enrichments that built a pager; a popup pager is
		 * stopped by its dialog's onDismiss instead.
		 */
		private void stopInlineScroller()
			{
				Log.d("Picture", "stop" + " - stopAutoScroll");

				// stop auto scroll

				if (isInline() && pager != null) {
					pager.stopAutoScroll();
					}
			}


		// private

		private void trackEvent(final Context context, int position) {
			Log.d("Picture", "trackEvent");

			if(images.size() > 0) {
				}
			}
	}
