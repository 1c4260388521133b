/*
 * Collects native-ad settings in a mutable Builder and copies them into an immutable
 * NativeAdOptions on build(). Field names are not matched between the two classes: builder.โ
 * (AdChoices placement) is stored in Ҽ, and builder.Ҽ (video options) is stored in โ. A getter
 * must therefore be read against what the constructor copies, not against the builder's field of
 * the same name.
 */
package com.google.android.gms.ads.formats;

/**
 * Immutable options, built only through Builder because the constructor is private.
 */
public final class NativeAdOptions {
    public static final class Builder {
        private int โ;
        private boolean ຜ;
        private boolean Ͻ;
        private int ԁ;
        private int ڈ;
        private boolean ट;
        private com.google.android.gms.ads.VideoOptions Ҽ;

        /**
         * Defaults are: image URLs off, orientation -1, ڈ 0, start muted off, AdChoices placement
         * 1, Ͻ off, and video options null.
         */
        public Builder() {
            super();
            this.ຜ = false;
            this.ԁ = -1;
            this.ڈ = 0;
            this.ट = false;
            this.โ = 1;
            this.Ͻ = false;
        }

        /**
         * ຜ(boolean) and ຜ(int) are overloads chosen by argument type, so passing an int literal
         * selects the deprecated orientation setter.
         */
        public final Builder ຜ(boolean returnUrlsForImages) {
            this.ຜ = returnUrlsForImages;
            return this;
        }

        @Deprecated
        public final Builder ຜ(int imageOrientation) {
            this.ԁ = imageOrientation;
            return this;
        }

        public final Builder ԁ(boolean startMuted) {
            this.ट = startMuted;
            return this;
        }

        public final Builder ԁ(int adChoicesPlacement) {
            this.โ = adChoicesPlacement;
            return this;
        }

        public final Builder ຜ(com.google.android.gms.ads.VideoOptions videoOptions) {
            this.Ҽ = videoOptions;
            return this;
        }

        /**
         * Each call copies the current builder values, so later setter calls do not change options
         * already built. The VideoOptions object itself is shared by reference.
         */
        public final NativeAdOptions build() {
            return new NativeAdOptions(this);
        }
    }

    private final boolean ຜ;
    private final int ԁ;
    private final int ڈ;
    private final boolean ट;
    private final int Ҽ;
    private final com.google.android.gms.ads.VideoOptions โ;
    private final boolean Ͻ;

    private NativeAdOptions(Builder builder) {
        super();
        this.ຜ = builder.ຜ;
        this.ԁ = builder.ԁ;
        this.ڈ = builder.ڈ;
        this.ट = builder.ट;
        // Cross-mapped: the placement set by ԁ(int) is read through Ҽ(), and the video options
        // through โ().
        this.Ҽ = builder.โ;
        this.โ = builder.Ҽ;
        this.Ͻ = builder.Ͻ;
    }

    public final boolean ຜ() {
        return this.ຜ;
    }

    @Deprecated
    public final int ԁ() {
        return this.ԁ;
    }

    public final int ڈ() {
        return this.ڈ;
    }

    public final boolean ट() {
        return this.ट;
    }

    public final int Ҽ() {
        return this.Ҽ;
    }

    public final com.google.android.gms.ads.VideoOptions โ() {
        return this.โ;
    }

    public final boolean Ͻ() {
        return this.Ͻ;
    }
}
