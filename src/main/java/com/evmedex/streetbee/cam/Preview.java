package com.evmedex.streetbee.cam;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.evmedex.streetbee.utils.Log;

import java.io.IOException;

/**
 * Connects the camera to the layout's SurfaceView: whenever both the camera and the surface exist,
 * the camera draws its preview into the surface. CamActivity adds this view over the preview frame
 * and hands it the opened camera, or null before releasing it.
 */
public class Preview extends ViewGroup implements SurfaceHolder.Callback {

    private static final String TAG = "SBCameraPreview";

    private final SurfaceHolder mHolder;
    private Camera mCamera;
    private boolean mSurfaceReady = false;

    @SuppressWarnings("deprecation")
    public Preview(Context context, SurfaceView surfaceView) {
        super(context);
        mHolder = surfaceView.getHolder();
        mHolder.addCallback(this);
        // Needed by old platform versions to show a camera preview. Later versions set it
        // themselves and ignore this call, hence the suppressed deprecation.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The surface may already exist when this view is built, and then no surfaceCreated
        // follows, so the state is read here.
        mSurfaceReady = mHolder.getSurface() != null && mHolder.getSurface().isValid();
    }

    public void setCamera(Camera camera) {
        mCamera = camera;
        // With no surface yet, surfaceCreated attaches the camera later.
        if (mCamera != null && mSurfaceReady) {
            attachSurface();
        }
    }

    private void attachSurface() {
        try {
            mCamera.setPreviewDisplay(mHolder);
        } catch (IOException e) {
            // A failure is only logged, and the preview stays blank.
            Log.e(TAG, "setPreviewDisplay failed: " + e.getMessage());
        }
    }

    /**
     * Empty because this view has no children: the SurfaceView is laid out by its own parent.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mCamera != null) {
            attachSurface();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera != null) {
            // Attached again after a size or format change.
            attachSurface();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // From here on setCamera does not attach until the next surfaceCreated.
        mSurfaceReady = false;
    }
}
