/*
 * Builds a tour page whose picture is picked by a drawable resource id passed in the fragment
 * arguments. The choice therefore survives the system recreating the fragment.
 */
package com.evmedex.streetbee.screens.general;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One page of the tour: a single picture filling the page.
 */
public class TourImageFragment extends Fragment {

    private static final String ARGUMENT_IMAGE_RES = "ARGUMENT_IMAGE_RES";

    public static Fragment newInstance(int imageRes) {
        TourImageFragment fragment = new TourImageFragment();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_IMAGE_RES, imageRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built in code rather than inflated, and sized to fill the whole page of the pager.
        ImageView image = new ImageView(getActivity());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // A missing argument reads as 0, the null resource id, and the image is then left empty
        // instead of failing.
        int imageRes = getArguments().getInt(ARGUMENT_IMAGE_RES);
        if (imageRes != 0) {
            image.setImageResource(imageRes);
        }
        return image;
    }
}
