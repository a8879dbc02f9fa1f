// Stand-in for Minecraft's OpenGL texture: its GL name and size.
package com.mojang.blaze3d.opengl;

public class GlTexture {
    private final int glId;
    private final int width;
    private final int height;

    public GlTexture(int glId, int width, int height) {
        this.glId = glId;
        this.width = width;
        this.height = height;
    }

    public int glId() {
        return glId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
