/*
 * Callback that receives a profile picture URL string after an update.
 */
package com.cyvazo.capture.utils;

public interface ProfilePictureListener {
     void onUpdatedProfile(String urlProfile);
}
