/*
 * Rewrites the renderer target class once Mixin has finished applying to it, adding a guarded
 * static callback at the head of its atlas blit method. postApply scans the class's instance
 * methods. It prefers the one with the exact name and descriptor, and otherwise collects every
 * void method shaped (reference, float, float, int, int). Each chosen method goes through
 * patchAtlasBlit, which uses args to split descriptors and containsCall to avoid hooking a method
 * twice. The static patched flag is shared across postApply calls, so after one successful patch
 * later calls return at once.
 */
package ca.solsatra.dualscreenhud.pc.mixin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Pre-26.2 PC atlas hook.
 *
 * After Mixin has applied to the renderer class, this plugin inserts a call to
 * Legacy1216AtlasCapture.onAtlasBlit at the start of the atlas blit method and
 * returns early from that method when the callback reports it handled the blit.
 */
public final class Pc121MixinPlugin implements IMixinConfigPlugin {
    /**
     * Held in dotted form; postApply also converts the class node's slash-separated name to dots,
     * so either spelling of the target matches.
     */
    private static final String TARGET = "net.minecraft.class_11228";
    private static final String EXACT_NODE = "Lnet/minecraft/class_11245;";
    private static final String EXACT_DESC = "(Lnet/minecraft/class_11245;FFII)V";
    private static final String CAPTURE = "ca/dnamobile/dualscreenhud/core/Legacy1216AtlasCapture";
    /**
     * Set only by postApply, and it stays false when nothing was patched, so a later postApply on
     * the target tries again.
     */
    private static volatile boolean patched = false;

    @Override public void onLoad(String mixinPackage) {
        // Keep the legacy real-atlas capture path explicitly enabled on PC.
        System.setProperty("dualscreenhud.dualscreen.legacy1216RealAtlas", "true");
        System.out.println("[DualScreenHUD] PC pre-26.2 REAL UI-items-atlas hook plugin loaded");
    }
    @Override public String getRefMapperConfig() { return null; }
    @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) { return true; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) { }
    /**
     * Returning null adds no mixins beyond those the mixin config lists.
     */
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) { }

    /**
     * Mixin calls this after each mixin it applies, so it can run more than once for the same
     * class.
     */
    @Override public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        if (patched || targetClass == null) return;
        final String internal = targetClass.name == null ? "" : targetClass.name.replace('/', '.');
        if (!TARGET.equals(targetClassName) && !TARGET.equals(internal)) return;

        MethodNode exact = null;
        final ArrayList<MethodNode> fallbacks = new ArrayList<>();
        final ArrayList<String> fallbackNames = new ArrayList<>();
        for (MethodNode method : targetClass.methods) {
            if (method == null || method.name == null || method.desc == null || method.instructions == null) continue;
            if ("<init>".equals(method.name) || "<clinit>".equals(method.name)) continue;
            // Static methods are excluded because the inserted code reads slot 0 as this and takes
            // the five arguments from slots 1 to 5.
            if ((method.access & Opcodes.ACC_STATIC) != 0) continue;
            // The exact match also lands in fallbacks when it has the shape, but the fallbacks are
            // patched only when no exact match exists.
            if ("method_70887".equals(method.name) && EXACT_DESC.equals(method.desc)) exact = method;
            if (isLegacyAtlasShape(method.desc)) {
                fallbacks.add(method);
                fallbackNames.add(method.name + method.desc);
            }
        }

        int count = 0;
        if (exact != null) {
            if (patchAtlasBlit(exact)) count++;
        } else {
            // Without the exact method, patch every instance method with the
            // same (ref, float, float, int, int)V shape.
            for (MethodNode method : fallbacks) {
                if (patchAtlasBlit(method)) count++;
            }
        }
        // count includes methods that were already hooked, since patchAtlasBlit returns true for
        // those too.
        patched = count > 0;
        if (patched) {
            final String names = exact != null ? (exact.name + exact.desc) : fallbackNames.toString();
            System.out.println("[DualScreenHUD] REAL UI-items-atlas callback INSTALLED: " + names + " patched=" + count);
        } else {
            System.out.println("[DualScreenHUD] WARNING: PC pre-26.2 atlas callback shape not found; candidates=" + fallbackNames);
        }
    }

    /**
     * Returns true when the method now starts with the hook, whether it was inserted here or found
     * already present. Returns false when the arguments are not (reference, float, float, int,
     * int).
     */
    private static boolean patchAtlasBlit(MethodNode method) {
        // Already hooked: do not insert a second call.
        if (containsCall(method, CAPTURE, "onAtlasBlit")) return true;

        final String[] args = args(method.desc);
        // The return type is not checked here; both callers pass only void methods, which the
        // plain RETURN inserted below requires.
        if (args.length != 5 || !isRef(args[0]) || !"F".equals(args[1]) || !"F".equals(args[2]) || !"I".equals(args[3]) || !"I".equals(args[4])) return false;

        final LabelNode proceed = new LabelNode();
        // Pass this and all five arguments to the capture; when it returns
        // true the original method body is skipped.
        final InsnList code = new InsnList();
        code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        code.add(new VarInsnNode(Opcodes.ALOAD, 1));
        code.add(new VarInsnNode(Opcodes.FLOAD, 2));
        code.add(new VarInsnNode(Opcodes.FLOAD, 3));
        code.add(new VarInsnNode(Opcodes.ILOAD, 4));
        code.add(new VarInsnNode(Opcodes.ILOAD, 5));
        // The descriptor takes the receiver and the first argument as Object, so the call site
        // names no renderer types.
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, CAPTURE, "onAtlasBlit", "(Ljava/lang/Object;Ljava/lang/Object;FFII)Z", false));
        // A zero result jumps to proceed and the original body runs; any other result falls
        // through to RETURN.
        code.add(new JumpInsnNode(Opcodes.IFEQ, proceed));
        code.add(new InsnNode(Opcodes.RETURN));
        code.add(proceed);
        // An empty instruction list gets the hook appended; otherwise the hook goes before the
        // first node.
        final AbstractInsnNode first = method.instructions.getFirst();
        if (first == null) method.instructions.add(code); else method.instructions.insertBefore(first, code);
        // Six slots cover this plus the five one-slot arguments pushed before the call; maxLocals
        // is unchanged because only existing parameter slots are read.
        method.maxStack = Math.max(method.maxStack, 6);
        return true;
    }

    /**
     * For example "(Ljava/lang/String;FFII)V" matches, while "(Ljava/lang/String;FFII)Z" fails on
     * its return type.
     */
    private static boolean isLegacyAtlasShape(String desc) {
        final String[] args = args(desc);
        return desc.endsWith(")V") && args.length == 5 && isRef(args[0])
                && "F".equals(args[1]) && "F".equals(args[2])
                && "I".equals(args[3]) && "I".equals(args[4]);
    }

    /**
     * Object and array descriptors start with 'L' or '['; primitive ones such as "F" or "I" do
     * not.
     */
    private static boolean isRef(String type) {
        return type != null && !type.isEmpty() && (type.charAt(0) == 'L' || type.charAt(0) == '[');
    }

    /**
     * Matches on owner and name only, ignoring descriptor and opcode, so any call to the capture's
     * onAtlasBlit counts as already hooked.
     */
    private static boolean containsCall(MethodNode method, String owner, String name) {
        for (AbstractInsnNode node = method.instructions.getFirst(); node != null; node = node.getNext()) {
            if (node instanceof MethodInsnNode) {
                final MethodInsnNode call = (MethodInsnNode) node;
                if (owner.equals(call.owner) && name.equals(call.name)) return true;
            }
        }
        return false;
    }

    /**
     * Splits the parameter list into one descriptor per argument; for example
     * "([[IJLjava/lang/String;)V" gives "[[I", "J" and "Ljava/lang/String;".
     */
    private static String[] args(String desc) {
        final ArrayList<String> out = new ArrayList<>();
        final int start = desc.indexOf('(') + 1;
        final int end = desc.indexOf(')');
        // With no '(' the start is 0, and a class name without ';' sets i to 0, so the i > 0 test
        // ends the loop instead of reading out of range.
        for (int i = start; i > 0 && i < end;) {
            final int s = i;
            while (desc.charAt(i) == '[') i++;
            if (desc.charAt(i) == 'L') i = desc.indexOf(';', i) + 1; else i++;
            out.add(desc.substring(s, i));
        }
        return out.toArray(new String[out.size()]);
    }
}
