// Stand-in for Minecraft's texture view: the texture that drawing samples from.
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.opengl.GlTexture;

public class GpuTextureView {
    private final GlTexture texture;

    public GpuTextureView(GlTexture texture) {
        this.texture = texture;
    }

    public GlTexture texture() {
        return texture;
    }
}
