// stand-in for com.synnapps:carouselview (not served here): the page click listener the app calls.
package com.synnapps.carouselview;

public interface ImageClickListener {
    void onClick(int position);
}
