/*
 * Contract for drawing an image from a uri into an ImageView.
 */
package com.renredex.imagepicker;

import android.widget.ImageView;

public interface ImagePresenter {
    void onPresentImage(ImageView imageView, String uri, int width);
}
