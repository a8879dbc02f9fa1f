/*
 * After mixins are applied to a class whose name ends in class_329, InGameHud or .Gui, rewrites
 * some of its void methods so they return at once whenever DualScreenMod.shouldHideExternalHud()
 * is true. postApply walks the method nodes through reflection. profilerMarkers picks out the
 * methods whose LDC string constants include expBar, expLevel or jumpBar, and injectHideGate
 * prepends the gate to each of them. The shared PATCHED set keeps a method from being gated twice
 * when postApply runs more than once for the same target.
 */
package ca.solsatra.dualscreenhud.core.mixin116;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class DualScreenLegacyXpMixinPlugin implements IMixinConfigPlugin {
    // Holds keys of the form target#nameDesc, such as Foo#bar()V, for methods already gated in
    // this JVM. The set is static and shared by every postApply call, so access to it is
    // synchronized on the set itself.
    private static final Set<String> PATCHED = new HashSet();

    public void onLoad(String mixinPackage) {
    }

    public String getRefMapperConfig() {
        return null;
    }

    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Every mixin in the config is applied; selection happens later in postApply, by method
        // content.
        return true;
    }

    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    public List<String> getMixins() {
        return null;
    }

    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        if (targetClassName != null && targetClass != null) {
            // Only these HUD targets are inspected; any other class passes through unchanged.
            if (targetClassName.endsWith("class_329") || targetClassName.endsWith("InGameHud") || targetClassName.endsWith(".Gui")) {
                try {
                    // Fields are read reflectively from the node's runtime class. A methods field
                    // that is not a List ends the pass with no change.
                    Object methods = targetClass.getClass().getField("methods").get(targetClass);
                    if (!(methods instanceof List)) {
                        return;
                    }

                    List methodList = (List)methods;
                    ArrayList patchedMethods = new ArrayList();
                    Iterator methodIterator = methodList.iterator();

                    while(methodIterator.hasNext()) {
                        Object method = methodIterator.next();
                        if (method != null) {
                            String methodName = String.valueOf(method.getClass().getField("name").get(method));
                            String methodDesc = String.valueOf(method.getClass().getField("desc").get(method));
                            // Only void descriptors such as (I)V are gated, because the injected
                            // plain return instruction is valid only in a method returning void.
                            if (methodDesc != null && methodDesc.endsWith("V")) {
                                Set markers = profilerMarkers(method);
                                // Both flags lead to the same gate: a method is patched if it
                                // references any of the three markers.
                                boolean hideMethod = markers.contains("expBar") || markers.contains("expLevel");
                                boolean hasVanillaJumpBar = markers.contains("jumpBar");
                                if (hideMethod || hasVanillaJumpBar) {
                                    String key = targetClassName + "#" + methodName + methodDesc;
                                    synchronized(PATCHED) {
                                        // add returns false for a key already present, so a repeat
                                        // call for the same method skips it rather than stacking a
                                        // second gate.
                                        if (!PATCHED.add(key)) {
                                            continue;
                                        }
                                    }

                                    injectHideGate(method);
                                    patchedMethods.add(methodName + methodDesc + " markers=" + String.valueOf(markers));
                                }
                            }
                        }
                    }

                    if (patchedMethods.isEmpty()) {
                        System.out.println("[DualScreen] mapping-neutral XP HUD gate loaded but no expBar/expLevel method marker was found in " + targetClassName);
                    } else {
                        System.out.println("[DualScreen] mapping-neutral XP HUD gate active; patched " + String.valueOf(patchedMethods));
                    }
                } catch (Throwable e) {
                    System.out.println("[DualScreen] mapping-neutral XP HUD gate failed safely: " + String.valueOf(e));
                }

            }
        }
    }

    // Returns the subset of expBar, expLevel and jumpBar that appear as LDC string constants in
    // the method. It returns an empty set when the instruction list or its array form is null, so
    // the caller treats that method as unmarked.
    private static Set<String> profilerMarkers(Object methodNode) throws Exception {
        HashSet markers = new HashSet();
        Object instructions = methodNode.getClass().getField("instructions").get(methodNode);
        if (instructions == null) {
            return markers;
        } else {
            Object[] insns = (Object[])instructions.getClass().getMethod("toArray").invoke(instructions);
            if (insns == null) {
                return markers;
            } else {
                Object[] insnArray = insns;
                int length = insns.length;

                for(int index = 0; index < length; ++index) {
                    Object insn = insnArray[index];
                    if (insn != null) {
                        Class insnClass = insn.getClass();
                        // Instructions are matched by class-name suffix, with no compiled
                        // reference to the ASM type. LDC constants that are not strings, such as
                        // numbers, fail the instanceof check below.
                        if (insnClass.getName().endsWith(".LdcInsnNode")) {
                            Object cst = insnClass.getField("cst").get(insn);
                            if (cst instanceof String) {
                                String marker = (String)cst;
                                if ("expBar".equals(marker) || "expLevel".equals(marker) || "jumpBar".equals(marker)) {
                                    markers.add(marker);
                                }
                            }
                        }
                    }
                }

                return markers;
            }
        }
    }

    // Traced: if shouldHideExternalHud returns true, the stack holds 1, the conditional jump is
    // not taken and the method returns before its original body. If it returns false, the stack
    // holds 0, control jumps to the label and the original code runs unchanged.
    private static void injectHideGate(Object methodNode) throws Exception {
        Object instructions = methodNode.getClass().getField("instructions").get(methodNode);
        // The node classes are loaded through the instruction list's own class loader, so the
        // nodes built below are the exact classes that list accepts in add and insert.
        ClassLoader classLoader = instructions.getClass().getClassLoader();
        Class abstractInsnNodeClass = Class.forName("org.objectweb.asm.tree.AbstractInsnNode", false, classLoader);
        Class insnListClass = Class.forName("org.objectweb.asm.tree.InsnList", false, classLoader);
        Class methodInsnNodeClass = Class.forName("org.objectweb.asm.tree.MethodInsnNode", false, classLoader);
        Class labelNodeClass = Class.forName("org.objectweb.asm.tree.LabelNode", false, classLoader);
        Class jumpInsnNodeClass = Class.forName("org.objectweb.asm.tree.JumpInsnNode", false, classLoader);
        Class insnNodeClass = Class.forName("org.objectweb.asm.tree.InsnNode", false, classLoader);
        Class frameNodeClass = Class.forName("org.objectweb.asm.tree.FrameNode", false, classLoader);
        // Prepends: INVOKESTATIC shouldHideExternalHud; IFEQ continue; RETURN; continue: F_SAME
        Object newList = insnListClass.getConstructor().newInstance();
        Method addMethod = insnListClass.getMethod("add", abstractInsnNodeClass);
        Object methodInsn = methodInsnNodeClass.getConstructor(Integer.TYPE, String.class, String.class, String.class, Boolean.TYPE).newInstance(184, "ca/solsatra/dualscreenhud/core/DualScreenMod", "shouldHideExternalHud", "()Z", false);
        Object continueLabel = labelNodeClass.getConstructor().newInstance();
        Object jumpOver = jumpInsnNodeClass.getConstructor(Integer.TYPE, labelNodeClass).newInstance(153, continueLabel);
        Object returnInsn = insnNodeClass.getConstructor(Integer.TYPE).newInstance(177);
        // The label becomes a jump target and so needs a frame. There the stack is empty again and
        // the locals are those at method entry, so the frame carries no entries.
        Object frame = frameNodeClass.getConstructor(Integer.TYPE, Integer.TYPE, Object[].class, Integer.TYPE, Object[].class).newInstance(3, 0, null, 0, null);
        addMethod.invoke(newList, methodInsn);
        addMethod.invoke(newList, jumpOver);
        addMethod.invoke(newList, returnInsn);
        addMethod.invoke(newList, continueLabel);
        addMethod.invoke(newList, frame);
        // Inserting a whole list places all five nodes ahead of the method's original first
        // instruction.
        insnListClass.getMethod("insert", insnListClass).invoke(instructions, newList);

        try {
            // The gate pushes one boolean, so the method's operand stack must allow at least one
            // slot. A missing or unwritable maxStack field is ignored.
            Field maxStackField = methodNode.getClass().getField("maxStack");
            if (maxStackField.getInt(methodNode) < 1) {
                maxStackField.setInt(methodNode, 1);
            }
        } catch (Throwable e) {
        }

    }
}
