package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;

/** Gives the views the images that are loaded, by URI, and tells which URI a drawable came from. */
interface Loader {
    /** The loaded image of the URI, or null if it is not loaded. */
    Drawable getDrawable(URI uri);

    /** The URI a drawable of this loader was loaded from, or null. */
    URI getUri(Drawable drawable);
}
