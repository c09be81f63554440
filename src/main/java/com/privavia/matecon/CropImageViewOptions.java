/*
 * Plain mutable holder passed by reference; CropFragment.applyOptions copies its three fields into
 * the CropImageView.
 */
package com.privavia.matecon;

import android.util.Pair;

import com.theartofdev.edmodo.cropper.CropImageView;

/**
 * The crop view settings an activity and its crop fragment hand each other.
 */
public class CropImageViewOptions {

    public CropImageView.ScaleType scaleType = CropImageView.ScaleType.CENTER_INSIDE;

    public Pair<Integer, Integer> aspectRatio = new Pair<>(1, 1);

    public boolean fixAspectRatio;
}
