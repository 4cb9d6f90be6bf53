package com.velvalix.frame.diandu.guide;

/**
 * A run of help overlays shown one after another by HelpOverlay.setGuide. Overlays without
 * options of their own use the guide's options.
 */
public class HelpGuide {

    /**
     * How the guide moves on. OVERLAY_LISTENER: a click on the mask runs the step's click
     * listener, which moves on with HelpOverlay.dismiss().
     */
    public enum Type {
        OVERLAY_LISTENER
    }

    /**
     * Told when the last step has been dismissed.
     */
    public interface Listener {
        void onGuideFinished();
    }

    /**
     * Shown in array order. An empty array ends the guide at once and calls the listener straight
     * away.
     */
    final HelpOverlay[] overlays;
    /**
     * Fallback for overlays without their own options; when null, the defaults of new HelpOptions
     * apply.
     */
    final HelpOptions options;
    final Listener listener;
    final Type type;

    private HelpGuide(Builder builder) {
        overlays = builder.overlays;
        options = builder.options;
        listener = builder.listener;
        type = builder.type;
    }

    public static class Builder {

        /**
         * Without a call to overlays(), build() gives a guide that finishes as soon as it is
         * started.
         */
        private HelpOverlay[] overlays = new HelpOverlay[0];
        private HelpOptions options;
        private Listener listener;
        private Type type = Type.OVERLAY_LISTENER;

        public Builder overlays(HelpOverlay... overlays) {
            // Keeps the array it is given, not a copy, so later changes to that array change the
            // guide.
            this.overlays = overlays;
            return this;
        }

        public Builder options(HelpOptions options) {
            this.options = options;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder type(Type type) {
            this.type = type;
            return this;
        }

        public HelpGuide build() {
            return new HelpGuide(this);
        }
    }
}
