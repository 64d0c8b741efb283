/*
 * Maps signed bytes to 0..255 and expands one byte into 24-bit RGB, with red from its top three
 * bits, green from the next two and blue from the low three.
 */
package unnamed;

public final class ColorUtil
{
    public static int toRgb(byte colorByte)
    {
        int value = colorByte >= 0 ? colorByte : 256 + colorByte;
        return (31 + value / 32 * 32) * 65536 + (63 + (value % 32) / 8 * 64) * 256 + 31 + (value % 8) * 32;
    }

    public static int unsignedByte(byte value)
    {
        return value >= 0 ? value : 256 + value;
    }
}
