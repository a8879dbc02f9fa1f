package ca.solsatra.dualscreenhud.core;

/**
 * Callback target for the 1.21.6 GUI render hook. It forwards to private-state capture
 * and never cancels the vanilla call.
 */
public final class Legacy1216FinishedTap {
    private Legacy1216FinishedTap() {
    }

    // Always returns false.
    public static boolean onCandidate(Object command, Object copier, Object encoder) {
        return false;
    }

    public static boolean onCandidateArgs(Object command, Object[] args) {
        try {
            // Any exception, including one from capture, is caught below so nothing propagates
            // into the vanilla render call.
            Legacy1216PrivateStateCapture.beforeGuiRender(command, args);
        // A failure must never escape into vanilla rendering; log its root cause instead.
        } catch (Throwable t) {
            System.out.println("[DualScreen] 1.21.6 consumer callback failed safely: " + root(t));
        }
        // False tells the hook to let the vanilla call continue.
        return false;
    }

    private static Throwable root(Throwable t) {
        while (t != null && t.getCause() != null) t = t.getCause();
        return t;
    }


    // Simple value holders for atlas, texture view and slot data.
    public static final class AtlasAdapter {
        private final int size;
        AtlasAdapter(int size) { this.size = size; }
        public int textureSize() { return size; }
    }

    public static final class TextureViewAdapter {
        private final Object texture;
        TextureViewAdapter(Object texture) { this.texture = texture; }
        public Object texture() { return texture; }
    }

    public static final class SlotAdapter {
        private final Object tv; private final float u0, v0, u1, v1;
        SlotAdapter(Object tv, float u0, float v0, float u1, float v1) {
            this.tv = tv; this.u0 = u0; this.v0 = v0; this.u1 = u1; this.v1 = v1;
        }
        public Object textureView() { return tv; }
        public float u0() { return u0; }
        public float v0() { return v0; }
        public float u1() { return u1; }
        public float v1() { return v1; }
    }

    /**
     * Same texture and UV bounds as SlotAdapter, plus the atlas texture size.
     */
    private static final class SlotShape {
        final Object texture;
        final float u0, v0, u1, v1;
        final int textureSize;

        SlotShape(Object texture, float u0, float v0, float u1, float v1, int textureSize) {
            this.texture = texture; this.u0 = u0; this.v0 = v0;
            this.u1 = u1; this.v1 = v1; this.textureSize = textureSize;
        }
    }

}
