/*
 * Holds a 256-byte scratch array and a counter as public static mutable state shared by the
 * program.
 */
package unnamed;

public final class Buffers {
    public static byte[] bytes = new byte[256];
    public static int counter = 0;
}
