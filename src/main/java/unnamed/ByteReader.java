/*
 * Reads big-endian values one after another from the window of a byte array set by reset, moving
 * one shared cursor that begins at start; reads never compare the cursor with end, which only
 * remaining() uses.
 */
package unnamed;

public final class ByteReader
{
    private byte[] buffer;
    private int start;
    private int end;
    private int position;

    public ByteReader()
    {
        buffer = null;
        start = 0;
        end = 0;
        position = 0;
    }

    public final void reset(byte[] buf, int startIdx, int endIdx)
    {
        buffer = buf;
        start = startIdx;
        end = endIdx;
        position = start;
    }

    public final void rewind()
    {
        position = start;
    }

    public final int remaining()
    {
        return end - position;
    }

    public final byte readByte()
    {
        return buffer[position++];
    }

    /**
     * Negative bytes get 256 added, so 0xFF, stored as -1, returns 255.
     */
    public final int readUnsignedByte()
    {
        return buffer[position] >= 0 ? buffer[position++] : 256 + buffer[position++];
    }

    /**
     * High byte comes first: bytes 0x01 then 0x02 give 1 * 256 + 2 = 258.
     */
    public final int readUnsignedShort()
    {
        int high = buffer[position] >= 0 ? buffer[position++] : 256 + buffer[position++];
        int low = buffer[position] >= 0 ? buffer[position++] : 256 + buffer[position++];
        return high * 256 + low;
    }

    public final char readChar()
    {
        return (char)readUnsignedShort();
    }

    public final int readColor()
    {
        return ColorUtil.toRgb(buffer[position++]);
    }

    /**
     * Copies count - offset bytes, so count acts as an end index in dest: offset 2 with count 5
     * copies 3 bytes.
     */
    public final void readBytes(byte[] dest, int offset, int count)
    {
        System.arraycopy(buffer, position, dest, offset, count - offset);
        position += count - offset;
    }

    public final void skip(int bytes)
    {
        position += bytes;
    }
}
