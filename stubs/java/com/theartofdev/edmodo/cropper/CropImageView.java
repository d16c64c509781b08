// Stand-in for the image cropper's CropImageView (library not served): only its Guidelines option,
// which the crop stand-in accepts and ignores (it has no crop UI).
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    private CropImageView() {
    }

    public enum Guidelines { ON }
}
