/* Stand-in for fastutil's boolean consumer, which Minecraft's yes/no screen answers through. */
package it.unimi.dsi.fastutil.booleans;

@FunctionalInterface
public interface BooleanConsumer {
    void accept(boolean value);
}
