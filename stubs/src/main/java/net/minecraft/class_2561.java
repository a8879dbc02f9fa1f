// Stand-in for the text class of older game versions, by its intermediary name.
package net.minecraft;

public interface class_2561 {
}
