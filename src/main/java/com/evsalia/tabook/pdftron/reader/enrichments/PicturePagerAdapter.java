/*
 * Supplies the pages of a Picture's ViewPager, one ImageView per EnrichmentImage, reading the
 * Picture's image list live for both the count and each page. Each page view is also its own key
 * object: instantiateItem adds it to the container and returns it, isViewFromObject compares by
 * identity, and destroyItem removes that same view.
 */
package com.evsalia.tabook.pdftron.reader.enrichments;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class PicturePagerAdapter extends PagerAdapter {
	// variables

	private Context mContext;
	private Picture	mPicture;

	public PicturePagerAdapter(Context context, Picture picture) {
		super();

		mContext = context;
		mPicture = picture;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getCount() {
		return mPicture.getImages().size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Log.d("PicturePagerAdapter", "instantiateItem - pos:" + position);

		Picture.EnrichmentImage img = mPicture.getImages().get(position);

		ImageView imgView = new ImageView(mContext);
		Log.d("PicturePagerAdapter", "instantiateItem - image.getFilename():" + img.getFilename());
		// The bitmap is decoded anew each time a page is instantiated; a missing file gives an
		// empty page.
		if(img.getFilename().exists()) {
			imgView.setImageBitmap(BitmapFactory.decodeFile(img.getFilename().getAbsolutePath()));
			}
		imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imgView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		container.addView(imgView);

		return imgView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Log.d("PicturePagerAdapter", "destroyItem - pos:" + position);
		container.removeView((View) object);
	}
}
