/*
 * Patches two game classes after their mixins are applied, by building ASM instruction lists
 * directly instead of using injector annotations. postApply picks patchItemState or patchRenderer
 * by target class name, and a volatile flag for each class stops it from being patched again. Each
 * patcher first looks for its own call, field write or field read, so a repeated pass does not
 * stack a second copy. The helpers parse method descriptors into argument types and local slots,
 * find a constructor's this(...)/super(...) call, and scan instruction lists for existing calls or
 * field accesses.
 */
package ca.solsatra.dualscreenhud.pc.mixin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Mixin config plugin that patches the bytecode of {@code GuiRenderer} and
 * {@code GuiItemRenderState} after their target mixins have been applied.
 *
 * <p>{@code GuiRenderer.submitBlitFromItemAtlas} gets a leading call to
 * {@code PcNaturalHotbarCapture.onVanillaItemBlit} that can cancel the blit.
 * {@code GuiItemRenderState} gets a {@code syntheticSlot} field that its
 * constructors fill in, and its bounds, size and opacity accessors return fixed
 * values whenever that field is non-negative.
 */
public final class DualScreenPcMixinPlugin implements IMixinConfigPlugin {
    private static final String RENDERER = "net.minecraft.client.gui.render.GuiRenderer";
    private static final String ITEM_STATE = "net.minecraft.client.renderer.state.gui.GuiItemRenderState";
    /**
     * Name of the int field added to the item-state class; the constructor patch sets it to -1 or
     * to a slot index from 0 to 8.
     */
    private static final String FIELD = "dualScreenHud$syntheticSlot";

    /**
     * Volatile so a flag set on one thread is seen by postApply on another. rendererPatched stays
     * false when no method was tapped, so a later postApply on that class tries again.
     */
    private static volatile boolean rendererPatched;
    private static volatile boolean statePatched;

    @Override public void onLoad(String mixinPackage) {}
    @Override public String getRefMapperConfig() { return null; }
    /**
     * Every mixin in the config is applied; nothing is filtered here.
     */
    @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) { return true; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    /**
     * Returning null adds no mixins beyond those listed in the config.
     */
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        if (targetClass == null) return;
        // Each call matches at most one of the two names, and a flag that is already set skips
        // that class's patch.
        if (ITEM_STATE.equals(targetClassName) && !statePatched) patchItemState(targetClass);
        if (RENDERER.equals(targetClassName) && !rendererPatched) patchRenderer(targetClass);
    }

    /**
     * Prepends a call to {@code PcNaturalHotbarCapture.onVanillaItemBlit(this, a, b)}
     * to every {@code submitBlitFromItemAtlas(ref, ref) -> void} and returns early
     * when that call reports {@code true}. Methods that already contain the call
     * are counted but left alone.
     */
    private static void patchRenderer(ClassNode node) {
        int patched = 0;
        for (MethodNode method : node.methods) {
            // Only void methods with this name qualify; the ")V" suffix is the void return type in
            // the descriptor.
            if (!"submitBlitFromItemAtlas".equals(method.name)
                    || method.desc == null || !method.desc.endsWith(")V")) {
                continue;
            }
            List<String> args = argumentTypes(method.desc);
            // Exactly two reference parameters are required because the inserted code loads locals
            // 1 and 2 with ALOAD. For example, (La;Lb;)V passes and (La;I)V is skipped.
            if (args.size() != 2 || !isRef(args.get(0)) || !isRef(args.get(1))) continue;
            // A method that already calls onVanillaItemBlit still counts toward success but gets
            // no second check.
            if (containsCall(method, "ca/solsatra/dualscreenhud/pc/PcNaturalHotbarCapture",
                    "onVanillaItemBlit")) {
                patched++;
                continue;
            }

            // This label sits after the RETURN, so a false result falls through into the original
            // body.
            LabelNode passThrough = new LabelNode();
            InsnList patch = new InsnList();
            // Loads this and both arguments to match the three Object parameters of the static
            // call; IFEQ then consumes its boolean result.
            patch.add(new VarInsnNode(Opcodes.ALOAD, 0));
            patch.add(new VarInsnNode(Opcodes.ALOAD, 1));
            patch.add(new VarInsnNode(Opcodes.ALOAD, 2));
            patch.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                    "ca/solsatra/dualscreenhud/pc/PcNaturalHotbarCapture",
                    "onVanillaItemBlit",
                    "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Z", false));
            // IFEQ jumps when the result is 0 (false). A true result reaches the RETURN and skips
            // the whole blit.
            patch.add(new JumpInsnNode(Opcodes.IFEQ, passThrough));
            patch.add(new InsnNode(Opcodes.RETURN));
            patch.add(passThrough);
            // Inserting before the first node puts the check ahead of the entire body; an empty
            // instruction list just gets the patch appended.
            AbstractInsnNode first = method.instructions.getFirst();
            if (first == null) method.instructions.add(patch);
            else method.instructions.insertBefore(first, patch);
            // Three references are on the stack just before the call, so the max stack must be at
            // least 3.
            method.maxStack = Math.max(method.maxStack, 3);
            patched++;
        }
        if (patched > 0) {
            rendererPatched = true;
            // Sets a JVM-wide system property that any code can read with System.getProperty, and
            // sets it only when at least one method carries the tap.
            System.setProperty("dualscreenhud.dualscreen.naturalTap", "true");
            System.out.println("[Dual-screen HUD (PC)] PC Mixin plugin GuiRenderer tap ACTIVE; "
                    + "synthetic item blits are captured/cancelled before the main window");
        } else {
            System.out.println("[Dual-screen HUD (PC)] ERROR: GuiRenderer.submitBlitFromItemAtlas(2 refs)->void was not found; producer remains disabled to prevent icon leakage");
        }
    }

    /**
     * Works in three passes: it patches matching constructors to set the synthetic-slot field,
     * adds the field if it is absent, then prepends early returns to the bounds, size and opacity
     * accessors.
     */
    private static void patchItemState(ClassNode node) {
        List<MethodNode> constructors = new ArrayList<MethodNode>();
        for (MethodNode method : node.methods) {
            if (!"<init>".equals(method.name)) continue;
            List<String> args = argumentTypes(method.desc);
            // Candidate constructors have five parameters, with int as the third and fourth; their
            // local indexes are worked out from this descriptor below.
            if (args.size() == 5 && "I".equals(args.get(2)) && "I".equals(args.get(3))) constructors.add(method);
        }
        // The flag is set even here, so this class is not scanned again. The field and the
        // accessor patches are skipped, which leaves the accessors unchanged.
        if (constructors.isEmpty()) {
            System.out.println("[Dual-screen HUD (PC)] WARNING: GuiItemRenderState synthetic-slot constructor not found; normal atlas capture remains enabled");
            statePatched = true;
            return;
        }

        boolean field = false;
        for (FieldNode existing : node.fields) {
            if (FIELD.equals(existing.name) && "I".equals(existing.desc)) field = true;
        }
        // The field is added only once; a repeated pass finds it by name and int type.
        if (!field) node.fields.add(new FieldNode(Opcodes.ACC_PRIVATE, FIELD, "I", null, null));

        int constructorsPatched = 0;
        for (MethodNode method : constructors) {
            // A constructor that already writes the field was patched before, so it is counted and
            // left alone.
            if (containsFieldWrite(method, node.name, FIELD)) {
                constructorsPatched++;
                continue;
            }
            List<String> args = argumentTypes(method.desc);
            // Slot 0 holds this, and each earlier argument takes one slot, or two for long or
            // double. For example, (ILa;IIF)V puts direction at 3 and slot at 4.
            int direction = localIndexOfArg(args, 2);
            int slot = localIndexOfArg(args, 3);
            // The new local lies past both the existing locals and all the arguments (localSlots +
            // 1 for this), so it overwrites nothing. For example, 5 argument slots and maxLocals 8
            // give address 8 and maxLocals 9.
            int address = Math.max(method.maxLocals, localSlots(args) + 1);
            method.maxLocals = address + 1;
            // The patch goes right after the first this(...) or super(...) call. A constructor
            // with no such call is skipped and is not counted.
            AbstractInsnNode anchor = constructorAnchor(method, node.name, node.superName);
            if (anchor == null) continue;

            LabelNode reject = new LabelNode();
            InsnList patch = new InsnList();
            // this.syntheticSlot = -1; only a fourth argument of 3 can change it.
            patch.add(new VarInsnNode(Opcodes.ALOAD, 0));
            patch.add(new InsnNode(Opcodes.ICONST_M1));
            patch.add(new FieldInsnNode(Opcodes.PUTFIELD, node.name, FIELD, "I"));
            // A fourth argument other than 3 jumps to reject and leaves the field at -1.
            patch.add(new VarInsnNode(Opcodes.ILOAD, slot));
            patch.add(new InsnNode(Opcodes.ICONST_3));
            patch.add(new JumpInsnNode(Opcodes.IF_ICMPNE, reject));

            // int offset = thirdArg - 317;
            patch.add(new VarInsnNode(Opcodes.ILOAD, direction));
            patch.add(new IntInsnNode(Opcodes.SIPUSH, 317));
            patch.add(new InsnNode(Opcodes.ISUB));
            patch.add(new VarInsnNode(Opcodes.ISTORE, address));

            // Accept only offset >= 0, offset % 19 == 0 and offset / 19 < 9.
            patch.add(new VarInsnNode(Opcodes.ILOAD, address));
            patch.add(new JumpInsnNode(Opcodes.IFLT, reject));
            patch.add(new VarInsnNode(Opcodes.ILOAD, address));
            patch.add(new IntInsnNode(Opcodes.BIPUSH, 19));
            patch.add(new InsnNode(Opcodes.IREM));
            patch.add(new JumpInsnNode(Opcodes.IFNE, reject));
            // Worked cases: a third argument of 355 gives offset 38, remainder 0 and quotient 2,
            // so the field becomes 2. A value of 300 gives -17 and fails IFLT, and 488 gives 171,
            // whose quotient 9 fails the < 9 test.
            patch.add(new VarInsnNode(Opcodes.ILOAD, address));
            patch.add(new IntInsnNode(Opcodes.BIPUSH, 19));
            patch.add(new InsnNode(Opcodes.IDIV));
            patch.add(new IntInsnNode(Opcodes.BIPUSH, 9));
            patch.add(new JumpInsnNode(Opcodes.IF_ICMPGE, reject));

            // this.syntheticSlot = offset / 19;
            patch.add(new VarInsnNode(Opcodes.ALOAD, 0));
            patch.add(new VarInsnNode(Opcodes.ILOAD, address));
            patch.add(new IntInsnNode(Opcodes.BIPUSH, 19));
            patch.add(new InsnNode(Opcodes.IDIV));
            patch.add(new FieldInsnNode(Opcodes.PUTFIELD, node.name, FIELD, "I"));
            // Every failing check jumps here and falls through into the rest of the constructor.
            patch.add(reject);
            method.instructions.insert(anchor, patch);
            // The peak stack is three values (this, offset and 19) during the division before
            // PUTFIELD.
            method.maxStack = Math.max(method.maxStack, 3);
            constructorsPatched++;
        }

        int accessorsPatched = 0;
        for (MethodNode method : node.methods) {
            // Only methods with no parameters are treated as accessors.
            if (method.desc == null || !method.desc.startsWith("()")) continue;
            // Kind 0 covers either bounds name with an object or array return, kind 1 covers int
            // size(), and kind 2 covers float opacity(). A method that already reads the field is
            // skipped so the checks never stack.
            if (("oversizedItemBounds".equals(method.name) || "calculateOversizedItemBounds".equals(method.name))
                    && isReferenceReturn(method.desc)) {
                if (!containsFieldRead(method, node.name, FIELD)) {
                    prependSyntheticReturn(node, method, 0);
                    accessorsPatched++;
                }
            } else if ("size".equals(method.name) && method.desc.endsWith(")I")) {
                if (!containsFieldRead(method, node.name, FIELD)) {
                    prependSyntheticReturn(node, method, 1);
                    accessorsPatched++;
                }
            } else if ("opacity".equals(method.name) && method.desc.endsWith(")F")) {
                if (!containsFieldRead(method, node.name, FIELD)) {
                    prependSyntheticReturn(node, method, 2);
                    accessorsPatched++;
                }
            }
        }

        // The flag is set no matter how many constructors or accessors were patched.
        statePatched = true;
        System.out.println("[Dual-screen HUD (PC)] PC Mixin plugin GuiItemRenderState parity ACTIVE; constructors="
                + constructorsPatched + " atlas-routing-accessors=" + accessorsPatched);
    }

    /**
     * Prepends an early return for synthetic slots (field >= 0):
     * kind 0 returns null, kind 1 returns 16, any other kind returns 1.0F.
     */
    private static void prependSyntheticReturn(ClassNode node, MethodNode method, int kind) {
        LabelNode natural = new LabelNode();
        InsnList patch = new InsnList();
        // Reads the field, and IFLT sends a negative value (the -1 default) to the original body,
        // so only slots 0 to 8 take the fixed return.
        patch.add(new VarInsnNode(Opcodes.ALOAD, 0));
        patch.add(new FieldInsnNode(Opcodes.GETFIELD, node.name, FIELD, "I"));
        patch.add(new JumpInsnNode(Opcodes.IFLT, natural));
        if (kind == 0) {
            // Synthetic slots report no oversized bounds.
            patch.add(new InsnNode(Opcodes.ACONST_NULL));
            patch.add(new InsnNode(Opcodes.ARETURN));
        } else if (kind == 1) {
            // Synthetic slots report a 16-pixel item size.
            patch.add(new IntInsnNode(Opcodes.BIPUSH, 16));
            patch.add(new InsnNode(Opcodes.IRETURN));
        } else {
            patch.add(new InsnNode(Opcodes.FCONST_1));
            patch.add(new InsnNode(Opcodes.FRETURN));
        }
        patch.add(natural);
        // Placed before the first node so the check runs ahead of everything in the body; an empty
        // body just gets the patch appended.
        AbstractInsnNode first = method.instructions.getFirst();
        if (first == null) method.instructions.add(patch);
        else method.instructions.insertBefore(first, patch);
        // At most one value is on the stack at a time (this, then the field value, then the return
        // value), so one slot is enough.
        method.maxStack = Math.max(method.maxStack, 1);
    }

    /**
     * Scans in instruction order and returns the first INVOKESPECIAL <init> whose owner is this
     * class or its superclass, or null if there is none.
     */
    private static AbstractInsnNode constructorAnchor(MethodNode method, String owner, String superName) {
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (!(insn instanceof MethodInsnNode)) continue;
            MethodInsnNode call = (MethodInsnNode) insn;
            if (call.getOpcode() == Opcodes.INVOKESPECIAL
                    && "<init>".equals(call.name)
                    && (owner.equals(call.owner) || (superName != null && superName.equals(call.owner)))) {
                return insn;
            }
        }
        return null;
    }

    /**
     * Matches by owner and name only, so any opcode or descriptor counts.
     */
    private static boolean containsCall(MethodNode method, String owner, String name) {
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn instanceof MethodInsnNode) {
                MethodInsnNode call = (MethodInsnNode) insn;
                if (owner.equals(call.owner) && name.equals(call.name)) return true;
            }
        }
        return false;
    }

    /**
     * Only a PUTFIELD with a matching owner and name counts; the descriptor is not compared.
     */
    private static boolean containsFieldWrite(MethodNode method, String owner, String name) {
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (!(insn instanceof FieldInsnNode)) continue;
            FieldInsnNode field = (FieldInsnNode) insn;
            if (field.getOpcode() == Opcodes.PUTFIELD && owner.equals(field.owner) && name.equals(field.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only a GETFIELD with a matching owner and name counts; the descriptor is not compared.
     */
    private static boolean containsFieldRead(MethodNode method, String owner, String name) {
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (!(insn instanceof FieldInsnNode)) continue;
            FieldInsnNode field = (FieldInsnNode) insn;
            if (field.getOpcode() == Opcodes.GETFIELD && owner.equals(field.owner) && name.equals(field.name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isReferenceReturn(String desc) {
        int end = desc.lastIndexOf(')') + 1;
        return end > 0 && end < desc.length() && (desc.charAt(end) == 'L' || desc.charAt(end) == '[');
    }

    private static boolean isRef(String type) { return type.startsWith("L") || type.startsWith("["); }

    /**
     * Starts at 1 because slot 0 holds this in the instance methods and constructors this is used
     * on.
     */
    private static int localIndexOfArg(List<String> args, int wanted) {
        int slot = 1;
        for (int i = 0; i < wanted; ++i) slot += width(args.get(i));
        return slot;
    }
    private static int localSlots(List<String> args) {
        int total = 0;
        for (String arg : args) total += width(arg);
        return total;
    }
    /**
     * Long and double each take two local slots, and every other type takes one.
     */
    private static int width(String type) { return "J".equals(type) || "D".equals(type) ? 2 : 1; }

    /**
     * Splits a method descriptor's parameter list into single type descriptors.
     * A malformed object type yields an empty list.
     */
    private static List<String> argumentTypes(String desc) {
        List<String> out = new ArrayList<String>();
        // A missing '(' makes i equal 0, so the check below returns an empty list.
        int i = desc.indexOf('(') + 1;
        int end = desc.indexOf(')', i);
        if (i <= 0 || end < i) return out;
        // For example, (I[JLa;)V yields I, [J and La;.
        while (i < end) {
            int start = i;
            char c = desc.charAt(i++);
            while (c == '[' && i < end) c = desc.charAt(i++);
            if (c == 'L') {
                int semi = desc.indexOf(';', i);
                // A ';' that is missing or past ')' marks a malformed descriptor, which makes
                // callers see zero arguments.
                if (semi < 0 || semi > end) return new ArrayList<String>();
                i = semi + 1;
            }
            out.add(desc.substring(start, i));
        }
        return out;
    }
}
