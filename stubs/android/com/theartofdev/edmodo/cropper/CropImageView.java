// Replacement for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo.cropper): only its guidelines option,
// which the stand-in CropImageActivity accepts and, having no crop window, does not draw.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    private CropImageView() {}

    public enum Guidelines { ON }
}
