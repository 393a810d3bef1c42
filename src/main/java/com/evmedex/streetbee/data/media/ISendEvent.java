/*
 * Reports an upload's progress increments, its completion, or an error with status.
 */
package com.evmedex.streetbee.data.media;

public interface ISendEvent {
    void onComplete();
    void onProgress(int progress, boolean cached);
    void onError(String error, int status);
}
