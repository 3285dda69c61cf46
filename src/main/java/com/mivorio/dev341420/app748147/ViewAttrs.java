package com.mivorio.dev341420.app748147;

/** The styleable attribute sets that the app's own views read. */
final class ViewAttrs {

    private ViewAttrs() {
    }

    static final class Styleable {

        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
