// Stand-in for Minecraft's GUI render state: the items the GUI drew this frame, for the GUI renderer.
package net.minecraft.client.gui.render.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.state.gui.GuiItemRenderState;

public final class GuiRenderState {
    private final List<GuiItemRenderState> items = new ArrayList<>();

    public void submitItem(GuiItemRenderState item) {
        items.add(item);
    }

    /** In the order they were drawn. */
    public List<GuiItemRenderState> items() {
        return Collections.unmodifiableList(items);
    }

    public void reset() {
        items.clear();
    }
}
