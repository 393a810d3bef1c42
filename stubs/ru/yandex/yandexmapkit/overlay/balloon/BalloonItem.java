// Stand-in for the Yandex MapKit BalloonItem: the view shown above an OverlayItem when it is
// tapped. Subclasses build the view in inflateView, which the constructor calls, by setting
// model; a tap on that view goes to the OnBalloonListener. The text is a free label.
package ru.yandex.yandexmapkit.overlay.balloon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class BalloonItem extends OverlayItem {

    protected ViewGroup model;
    private CharSequence text;
    private OnBalloonListener onBalloonListener;

    public BalloonItem(Context context, GeoPoint geoPoint) {
        super(geoPoint, null);
        inflateView(context);
    }

    /**
     * Builds the balloon's view into model. The base balloon has none.
     */
    public void inflateView(Context context) {
    }

    public void setOnBalloonListener(OnBalloonListener listener) {
        this.onBalloonListener = listener;
    }

    public OnBalloonListener getOnBalloonListener() {
        return onBalloonListener;
    }

    public void setText(CharSequence text) {
        this.text = text;
    }

    public CharSequence getText() {
        return text;
    }

    public View getView() {
        return model;
    }
}
