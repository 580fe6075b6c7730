package com.mivorio.dev452380.app468571;

/** Attribute sets read by the app's custom views. */
final class Styleables {

    private Styleables() {
    }

    static final class Attrs {
        /** Indices: 0 ariv_dimensionToMatch, 1 ariv_heightRatio, 2 ariv_parentId, 3 ariv_widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Attrs() {
        }
    }
}
