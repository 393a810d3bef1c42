package com.evmedex.streetbee.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evmedex.streetbee.data.media.Media;
import com.evmedex.streetbee.utils.ImageUtils;
import com.evmedex.streetbee.utils.Utils;

/**
 * One page per photo of the Media, read live, so removals, replacements and rotations show once
 * the pager is refreshed. Each page is the photo scaled to the screen and turned by its EXIF
 * rotation.
 */
public class GalleryAdapter extends PagerAdapter {

    private final Media mMedia;
    private final Context mContext;

    public GalleryAdapter(Media media, Context context) {
        mMedia = media;
        mContext = context;
    }

    @Override
    public int getCount() {
        // Read from the Media each time. After a photo is removed, call notifyDataSetChanged
        // before the pager asks for positions past the new end.
        return mMedia.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(mContext);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String path = mMedia.get(position);
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // The longer screen side bounds both dimensions, so the photo stays sharp in either
        // orientation. On a 1080×1920 screen both limits are 1920.
        int size = Math.max(dm.widthPixels, dm.heightPixels);
        Bitmap bm = Utils.getScaledBitmap(path, size, size);
        image.setImageBitmap(bm);
        // The rotation turns the view, not the bitmap, so the decoded pixels stay as stored.
        image.setRotation(ImageUtils.getRotateExif(path));
        container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Pages are never reused. A removed page is rebuilt by instantiateItem.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its own ImageView.
        return view == object;
    }

    /**
     * Every page is rebuilt on notifyDataSetChanged, since the photo at a position may have been
     * replaced.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
