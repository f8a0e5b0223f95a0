// stand-in for com.synnapps:carouselview (not served here): the image listener the app calls.
package com.synnapps.carouselview;

import android.widget.ImageView;

public interface ImageListener {
    void setImageForPosition(int position, ImageView imageView);
}
