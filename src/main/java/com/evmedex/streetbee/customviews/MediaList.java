/*
 * Keeps a strip of image thumbnails, one inflated item view per file path. mList holds each item's
 * view, image and path in the order the items were added. setResId must supply the item layout,
 * the image id and an optional delete-button id before any addItem. setBG must supply the
 * highlight background; without it the selection index is never updated. Tapping an image selects
 * it and reports its index. Tapping the delete button starts a shrink animation and drops the
 * entry from mList at once; mEventHandler removes the view later and reports
 * onRemoveAnimationComplite.
 */
package com.evmedex.streetbee.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evmedex.streetbee.data.media.Media;
import com.evmedex.streetbee.utils.ImageUtils;
import com.evmedex.streetbee.utils.Utils;

import java.util.ArrayList;

/**
 * Media list
 * 
 */
public class MediaList extends LinearLayout {

    /**
     * Interface listener
     *
     */
    public interface IMediaListEvent {

        void onImageTap(int position);

        void onRemoveButtonTap(int position);

        void onRemoveAnimationComplite();
    }

    /**
     * Item view, its image view and file path
     */
    class Pair {

        View v;
        String path;
        ImageView iv;

        Pair(View v, ImageView iv, String path) {
            this.v = v;
            this.path = path;
            this.iv = iv;
        }
    }
    protected LayoutInflater mInflater;
    protected ArrayList<Pair> mList;
    protected int mLayoutId;
    protected int mButtonDelId;
    protected IMediaListEvent mListener;
    protected int mImageId;
    protected int mSelectIndex;
    protected int mSelectRes;
    /**
     * Runs on the looper of the thread that built the view. A message's obj is the item view whose
     * removal animation ended, and the view is removed here after the AnimationListener callback
     * has returned.
     */
    protected Handler mEventHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.obj != null) {
                MediaList.this.removeView((View) msg.obj);
                if (mListener != null) {
                    mListener.onRemoveAnimationComplite();
                }
            }
            return false;
        }
    });

    public MediaList(Context context) {
        super(context);
        mInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = new ArrayList<Pair>();
    }

    public MediaList(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = new ArrayList<Pair>();
    }

    public MediaList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = new ArrayList<Pair>();
    }

    public void setEventListener(IMediaListEvent listener) {
        mListener = listener;
    }

    /**
     * Goes through the overridden removeAllViews, so mList and the selection are reset before the
     * paths are added. The last item added ends up selected.
     */
    public void initByMedia(Media media, int size) {
        this.removeAllViews();
        for (int i = 0; i < media.size(); i++) {
            addItem(media.get(i), size);
        }
    }

    /**
     * Replace file
     * 
     * @param index
     *            List index
     * @param path
     *            Path to file
     * @param size
     *            Bitmap size
     */
    public void replace(int index, String path, int size) {
        // index must be an existing position, otherwise mList.get throws. The item keeps its view
        // and listeners and only gets the new path, bitmap and EXIF rotation.
        Bitmap bm = Utils.getScaledBitmap(path, size, size);
        int rotation = ImageUtils.getRotateExif(path);
        Pair p = mList.get(index);
        p.path = path;
        try {
            // View.setRotation exists only from API 11, so older platforms throw
            // NoSuchMethodError. It is caught here, and the unrotated bitmap is still shown.
            p.iv.setRotation(rotation);
        } catch (NoSuchMethodError err) {
            err.printStackTrace();
        }
        p.iv.setImageBitmap(bm);
    }

    @Override
    public void removeAllViews() {
        mSelectIndex = -1;
        mList.clear();
        super.removeAllViews();
    }

    /**
     * Remove by id
     * 
     * @param id
     *            List index item
     */
    public void removeItem(int id) {
        // Out of range ids are ignored; the old highlight is cleared and the selection moves to the
        // previous item, or to the first if the removed one was at index 0.
        if (id >= 0 && id < mList.size()) {
            // With four items, removeItem(2) leaves index 1, so the item before the removed one is
            // highlighted. removeItem(0) gives -1, which becomes 0 while items remain.
            setSelectItem(-1);
            mSelectIndex = id - 1;
            Pair p = mList.remove(id);
            // The view is animated out and removed later by mEventHandler, but its entry leaves
            // mList now, so index lookups already see the shorter list.
            removeView(p.v, true);
            if (mSelectIndex == -1 && mList.size() > 0) {
                mSelectIndex = 0;
            }
            if (mSelectIndex >= 0 && mSelectIndex < mList.size()) {
                p = mList.get(mSelectIndex);
                if (p != null) {
                    p.v.setBackgroundResource(mSelectRes);
                }
            }
        }
    }

    /**
     * Remove view
     * 
     * @param view
     *            View
     * @param isAnim
     *            Is animation
     */
    public void removeView(final View view, boolean isAnim) {

        // A view that is already animating is being removed
        if (view.getAnimation() != null) {
            return;
        }
        if (isAnim) {

            // Shrinks the item around its top-left corner while moving it by half its width and
            // height, so it collapses toward its centre over 500 ms. Passing false lets each
            // animation keep its own interpolator.
            Animation anim1 = new ScaleAnimation(1f, 0f, 1f, 0f);
            anim1.setDuration(500);
            Animation anim2 = new TranslateAnimation(0f, view.getWidth() / 2, 0f, view.getHeight() / 2);
            anim2.setDuration(500);
            AnimationSet as = new AnimationSet(false);
            as.addAnimation(anim1);
            as.addAnimation(anim2);
            as.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mEventHandler.sendMessage(mEventHandler.obtainMessage(0, view));
                }
            });
            view.startAnimation(as);
        } else {
            removeView(view);
        }

    }

    /**
     * Get selected item index
     * 
     * @return Index
     */
    public int getSelectIndex() {
        return mSelectIndex;
    }

    /**
     * Add Item
     * 
     * @param path
     *            Path to file
     */
    public void addItem(String path) {
        addItem(path, 100);
    }

    /**
     * Get index by view
     * 
     * @param v
     *            View
     * @return Index
     */
    protected int getIndexByView(Object v) {
        // Linear scan using View.equals, which for views is identity. Returns -1 for null or for a
        // view not in the list.
        int s = mList.size();
        if (v != null) {
            for (int i = 0; i < s; i++) {
                if (mList.get(i).v.equals(v)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Add item
     * 
     * @param path
     *            Path to file
     * @param size
     *            Bitmap size
     */
    public void addItem(String path, int size) {
        Bitmap bm = Utils.getScaledBitmap(path, size, size);
        int rotation = ImageUtils.getRotateExif(path);
        // Inflated without a parent, so the root layout params of the item layout are dropped and
        // addView uses this layout's defaults.
        View itemView = mInflater.inflate(mLayoutId, null);
        if (mButtonDelId > 0) {
            View b = itemView.findViewById(mButtonDelId);
            b.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The button must be a direct child of the item root, because its parent is
                    // taken as the item view. The index lookup after the animation starts still
                    // works, since the entry remains in mList until the next line.
                    MediaList.this.removeView((View) v.getParent(), true);
                    int id = getIndexByView(v.getParent());
                    if (id > -1 && id < mList.size()) {
                        mList.remove(id);
                        // The selection stays on its item; when that item goes, the one before it
                        // (or the first) is selected.
                        if (id <= mSelectIndex) {
                            // With four items and index 3 selected, deleting item 1 leaves three
                            // items and selects index 2, the same item. Deleting the only item
                            // gives min(0, -1) = -1, so nothing is selected.
                            setSelectItem(Math.min(Math.max(mSelectIndex - 1, 0), mList.size() - 1));
                        }
                        if (mListener != null) {
                            mListener.onRemoveButtonTap(id);
                        }
                    }
                }
            });
            // The views are already captured, so clearing the ids here leaves no two items in this
            // layout sharing the button, image or item id.
            b.setId(-1);
        }
        ImageView iv = (ImageView) itemView.findViewById(mImageId);
        iv.setImageBitmap(bm);
        try {
            iv.setRotation(rotation);
        } catch (NoSuchMethodError err) {
            err.printStackTrace();
        }

        iv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The image must sit two levels below the item root, because its grandparent is
                // taken as the item view.
                int id = getIndexByView(v.getParent().getParent());
                if (id > -1 && id < mList.size()) {
                    setSelectItem(id);
                    if (mListener != null) {
                        mListener.onImageTap(id);
                    }
                }
            }
        });
        mList.add(new Pair(itemView, iv, path));
        setSelectItem(mList.size() - 1);
        iv.setId(-1);
        itemView.setId(-1);
        this.addView(itemView);
    }

    /**
     * Refresh, for correct Exif 
     */
    public void refresh() {
        try {
            for (Pair p : mList) {
                // Re-reads each file's EXIF rotation. The catch covers platforms without
                // setRotation, and it ends the loop at the first failure.
                p.iv.setRotation(ImageUtils.getRotateExif(p.path));
            }
        } catch (NoSuchMethodError err) {
            err.printStackTrace();
        }
    }

    /**
     * Set tesource Id
     * 
     * @param layout
     * @param buttonDel
     * @param image
     */
    public void setResId(int layout, int buttonDel, int image) {
        mLayoutId = layout;
        mButtonDelId = buttonDel;
        mImageId = image;
    }

    /**
     * Set select background
     * 
     * @param res
     *            Resource Id
     */
    public void setBG(int res) {
        mSelectRes = res;
    }

    /**
     * Get files size
     * 
     * @return Size list
     */
    public int size() {
        return mList.size();
    }

    /**
     * Set Selected item
     * 
     * @param id
     *            Item Index
     */
    public void setSelectItem(int id) {
        // Without a highlight resource nothing happens, not even the index update. Otherwise the
        // old item's background becomes transparent and the new one gets mSelectRes; an
        // out-of-range id such as -1 only clears the highlight.
        if (mSelectRes != 0) {
            if (mSelectIndex >= 0 && mSelectIndex < mList.size()) {
                Pair p = mList.get(mSelectIndex);
                if (p != null) {
                    p.v.setBackgroundColor(0x00000000);
                }
            }
            mSelectIndex = id;
            if (mSelectIndex >= 0 && mSelectIndex < mList.size()) {
                Pair p = mList.get(mSelectIndex);
                if (p != null) {
                    p.v.setBackgroundResource(mSelectRes);
                }
            }
        }
    }
}
