/*
 * Looks up words in a compressed dictionary held in one byte array and writes entries into a
 * caller's output buffer. load must run first to read the 730-slot bucket index and allocate the
 * array; appendStream then fills the array from one or more streams. lookup finds the first entry
 * that does not sort before the given word and writes ten consecutive entries. next and previous
 * then scroll that window one entry at a time through the shared position and entryIndex fields.
 * Each entry is a length header, a nibble-packed word and a nibble-coded meaning, and readEntry
 * decodes it into a length-prefixed word, two marker bytes and length-tagged meaning chunks ended
 * by -1.
 */
package unnamed;

import java.io.InputStream;

public final class HelpDictionary {
    private static byte[] data = null;
    private static int dataLength = 0;
    /**
     * Byte offsets into data where each bucket begins. Slot 0 is for empty or non-letter input,
     * then each first letter has 27 slots: one for the letter alone and one for each second
     * letter, as computed in lookup.
     */
    private static int[] index = new int[730];
    /**
     * Word nibbles 1 to 14 index this table as nibble minus one; nibble 0 ends a word and 15
     * escapes to otherCodes for the next nibble.
     */
    private static int[] letterCodes = {97, 99, 100, 101, 105, 108, 109, 110, 111, 112, 114, 115, 116, 117, 32};
    private static int[] otherCodes = {98, 102, 103, 104, 106, 107, 113, 121, 118, 119, 120, 122, 45, 59, 32};
    /**
     * Meaning nibbles 0 to 11 map straight to these bytes; nibbles 12 to 15 start a two-nibble
     * code into extendedCodes.
     */
    private static int[] meaningCodes = {32, 44, 75, 90, 98, 99, 101, 103, 105, 118, 119, 135};
    private static int[] extendedCodes = {
        109, 106, 96, 65, 113, 107, 120, 168, 134, 169, 110, 121, 77, 82, 80, 214, 102, 175, 97, 59, 
        104, 89, 85, 76, 122, 108, 111, 68, 182, 81, 73, 115, 151, 95, 126, 154, 170, 179, 66, 71, 
        164, 94, 78, 100, 146, 243, 117, 132, 206, 133, 114, 86, 155, 156, 203, 215, 220, 191, 189, 181, 
        161, 148, 147
    };
    /**
     * Scratch space for decodeMeaning with two nibbles per meaning byte, so it fits meanings of up
     * to 128 bytes.
     */
    private static int[] nibbles = new int[256];
    /**
     * Bucket used by the last lookup; previous moves it back as the window scrolls up.
     */
    public static int entryIndex = 0;
    /**
     * Byte offset in data of the entry shown on the top line of the ten-entry window.
     */
    public static int position = 0;
    /**
     * Largest gap between consecutive bucket starts, which bounds how far lookup scans from a
     * bucket start.
     */
    private static int maxEntryLength = 0;

    /**
     * Maps a signed byte to 0..255, e.g. -1 becomes 255.
     */
    private static int toUnsigned(byte value) {
        if (value < 0) {
            return 256 + value;
        }
        return value;
    }

    /**
     * Resets the data counters, allocates size bytes, then reads 730 three-byte big-endian
     * offsets, e.g. bytes 1, 2, 3 give 65536 + 512 + 3 = 66051. Errors are printed and leave the
     * index partly filled.
     */
    public static void load(InputStream stream, int size) {
        dataLength = 0;
        maxEntryLength = 0;
        try {
            int k;
            data = new byte[size];
            for (k = 0; k <= 729; k++) {
                index[k] = stream.read() * 65536;
                index[k] += stream.read() * 256;
                index[k] += stream.read();
            }
            stream.close();
            // Gaps are measured between slots 0 to 728 only.
            for (k = 0; k < 728; k++) {
                if (index[k + 1] - index[k] > maxEntryLength) {
                    maxEntryLength = index[k + 1] - index[k];
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends after dataLength until the stream ends or data is full; with no room left the read
     * asks for zero bytes, returns 0 and the loop stops, so the rest of a longer stream is
     * dropped.
     */
    public static void appendStream(InputStream stream) {
        try {
            int len;
            while ((len = stream.read(data, dataLength, data.length - dataLength)) > 0) {
                dataLength += len;
            }
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Compares a nibble-packed word with the given bytes; 15 escapes to the second code table.
    private static int compareWord(int startA, int endA, byte[] word, int start, int end) {
        // Returns -1 when the stored word sorts after the input, 0 when they are equal and 1 when
        // it sorts before, comparing one decoded code with one input byte at a time; a stored word
        // that the input is a prefix of returns -1.
        int p = startA;
        int pos = start;
        int b = 0;
        boolean collectExtended = false;

        // Each data byte holds two codes, high nibble first, and both go through the same steps.
        while (p < endA) {
            b = toUnsigned(data[p]);
            int c1 = b / 16;
            int c2 = b % 16;

            if (collectExtended) {
                // Escaped codes above 11 match no input character and are passed over without
                // advancing pos.
                if (c1 <= 11) {
                    if (pos >= end) {
                        return -1;
                    }
                    if (word[pos] < otherCodes[c1]) {
                        return -1;
                    }
                    if (word[pos] > otherCodes[c1]) {
                        return 1;
                    }
                    pos++;
                }
                collectExtended = false;
            } else if (c1 == 0) {
                return pos >= end ? 0 : 1;
            } else if (c1 == 15) {
                collectExtended = true;
            } else {
                if (pos >= end) {
                    return -1;
                }
                if (word[pos] < letterCodes[c1 - 1]) {
                    return -1;
                }
                if (word[pos] > letterCodes[c1 - 1]) {
                    return 1;
                }
                pos++;
            }

            if (collectExtended) {
                if (c2 <= 11) {
                    if (pos >= end) {
                        return -1;
                    }
                    if (word[pos] < otherCodes[c2]) {
                        return -1;
                    }
                    if (word[pos] > otherCodes[c2]) {
                        return 1;
                    }
                    pos++;
                }
                collectExtended = false;
            } else if (c2 == 0) {
                return pos >= end ? 0 : 1;
            } else if (c2 == 15) {
                collectExtended = true;
            } else {
                if (pos >= end) {
                    return -1;
                }
                if (word[pos] < letterCodes[c2 - 1]) {
                    return -1;
                }
                if (word[pos] > letterCodes[c2 - 1]) {
                    return 1;
                }
                pos++;
            }

            p++;
        }

        // Reached when endA passes without a 0 nibble; the words are equal if the input is also
        // used up, else the stored word sorts first.
        if (p >= endA && pos >= end) {
            return 0;
        }
        if (p >= endA) {
            return 1;
        }
        return -1;
    }

    private static int decodeWord(int start, int end, byte[] out, int pos) {
        // Reserves out[pos] for the count and returns the index after the last character, e.g.
        // three codes written from pos 10 store 3 in out[10] and return 14.
        int startPos = pos;
        boolean collectExtended = false;
        pos++;
        for (int i = start; i < end; i++) {
            int c = toUnsigned(data[i]);
            int c1 = c / 16;
            int c2 = c % 16;
            if (collectExtended) {
                out[pos++] = (byte) otherCodes[c1];
                collectExtended = false;
            } else if (c1 == 0) {
                break;
            } else if (c1 == 15) {
                collectExtended = true;
            } else {
                out[pos++] = (byte) letterCodes[c1 - 1];
            }
            // An escape set by a low nibble carries over to the high nibble of the next byte.
            if (collectExtended) {
                out[pos++] = (byte) otherCodes[c2];
                collectExtended = false;
            } else if (c2 == 0) {
                break;
            } else if (c2 == 15) {
                collectExtended = true;
            } else {
                out[pos++] = (byte) letterCodes[c2 - 1];
            }
        }
        out[startPos] = (byte) (pos - startPos - 1);
        return pos;
    }

    // Decodes the description text into chunks of at most 30 bytes, each preceded by a length byte.
    private static int decodeMeaning(int start, int end, byte[] out, int pos) {
        // All nibbles are unpacked first so two- and four-nibble codes can cross byte boundaries.
        int nibIndex = 0;
        for (int i = start; i < end; i++) {
            int val = toUnsigned(data[i]);
            nibbles[nibIndex++] = val / 16;
            nibbles[nibIndex++] = val % 16;
        }
        int tagPos = pos;
        pos++;
        int i = 0;
        while (i < nibIndex) {
            if (nibbles[i] < 12) {
                out[pos++] = (byte) meaningCodes[nibbles[i]];
            } else if (i < nibIndex - 1) {
                // A nibble from 12 to 15 combines with the following nibble into a code from 0 to
                // 63, e.g. 13 then 2 gives 16 + 2 = 18.
                int code = (nibbles[i] - 12) * 16 + nibbles[i + 1];
                i++;
                if (code < 63) {
                    out[pos++] = (byte) extendedCodes[code];
                } else {
                    // Code 63, from nibbles 15 and 15, takes the next two nibbles as one raw byte,
                    // e.g. 4 and 1 give 65.
                    out[pos++] = (byte) (nibbles[i + 1] * 16 + nibbles[i + 2]);
                    i += 2;
                }
            }
            // A chunk closes once it holds 29 bytes after its tag, or at the last nibble; its tag
            // stores the count plus 32, e.g. 29 bytes give 61. A new tag slot opens only while
            // nibbles remain.
            if (pos - tagPos >= 30 || i == nibIndex - 1) {
                out[tagPos] = (byte) ((pos - tagPos - 1) + 32);
                if (i < nibIndex - 1) {
                    tagPos = pos;
                    pos++;
                }
            }
            i++;
        }
        return pos;
    }

    private static int readEntry(int pos, byte[] out, int len) {
        // Offsets within 10 bytes of the end, or negative ones, only store -1 at out[len] and
        // return pos unchanged.
        if (pos >= dataLength - 10 || pos < 0) {
            out[len] = -1;
            return pos;
        }
        int t = toUnsigned(data[pos]);
        // A one-byte header below 224 packs both lengths in base 28 with 2 added, e.g. 100 gives a
        // 5-byte word and an 18-byte meaning. From 224 up, the word length is t - 224 and the
        // second byte gives the meaning length.
        int part1 = 2 + t / 28;
        int part2 = 2 + t % 28;
        if (t >= 224) {
            part1 = t - 224;
            part2 = toUnsigned(data[pos + 1]);
            pos += 2;
        } else {
            pos++;
        }
        int written = decodeWord(pos, pos + part1, out, len);
        // Capitalizes the first decoded character when it is an ASCII lowercase letter.
        if (out[len + 1] >= 97 && out[len + 1] <= 122) {
            out[len + 1] -= 32;
        }
        // Marker bytes 1 and 13 separate the word from its meaning, and -1 after the last chunk
        // ends the line.
        out[written++] = 1;
        out[written++] = 13;
        out[decodeMeaning(pos + part1, pos + part1 + part2, out, written)] = -1;
        return pos + part1 + part2;
    }

    /**
     * Scrolls the window down one entry: position skips the current top entry, nine more entries
     * are skipped, and the new bottom line is decoded into out at len. Returns 0 and writes -1
     * once position is past the data.
     */
    public static int next(byte[] out, int len) {
        int t;
        if (position >= dataLength) {
            out[len] = -1;
            return 0;
        } else {
            if ((t = toUnsigned(data[position])) < 224) {
                // An entry's size is its header plus both lengths: 1 + (2 + t / 28) + (2 + t % 28)
                // for a one-byte header, or 2 + (t - 224) + second byte otherwise.
                position += 2 + t / 28 + 2 + t % 28 + 1;
            } else {
                position += (t - 224) + toUnsigned(data[position + 1]) + 2;
            }
            int oldPos = position;
            for (int i = 0; i < 9 && oldPos < dataLength; i++) {
                if ((t = toUnsigned(data[oldPos])) < 224) {
                    oldPos += 2 + t / 28 + 2 + t % 28 + 1;
                } else {
                    oldPos += (t - 224) + toUnsigned(data[oldPos + 1]) + 2;
                }
            }
            readEntry(oldPos, out, len);
            return 1;
        }
    }

    /**
     * Scrolls the window up one entry by moving position to the entry just before it and decoding
     * that entry. Headers can only be walked forward, so the walk starts from a bucket that begins
     * before position.
     */
    public static int previous(byte[] out, int len) {
        // Moves entryIndex back to a bucket starting before position; if none is left the window
        // is already at the top, so -1 is written and 0 returned.
        if (index[entryIndex] >= position) {
            while (entryIndex >= 0 && index[entryIndex] >= position) {
                entryIndex--;
            }
            if (entryIndex < 0) {
                entryIndex = 0;
                out[len] = -1;
                return 0;
            }
        }

        int p;
        int oldPos = p = index[entryIndex];

        int t;
        // oldPos keeps the last header before position, which is the entry directly above the
        // current top line.
        while (p < position) {
            if ((t = toUnsigned(data[p])) < 224) {
                oldPos = p;
                p += 2 + t / 28 + 2 + t % 28 + 1;
            } else {
                oldPos = p;
                p += (t - 224) + toUnsigned(data[p + 1]) + 2;
            }
        }
        position = oldPos;
        readEntry(position, out, len);
        return 1;
    }

    /**
     * Sets position to the first entry that does not sort before the given word, writes ten lines
     * of out from there starting at len, and returns 1.
     */
    public static int lookup(String word, byte[] out, int len, int lineStride) {
        String entry = word.trim().toLowerCase();
        entryIndex = 0;
        // The bucket comes from the first two letters, e.g. "cat" gives 1 + 2 * 27 + 0 = 55 and
        // "c" alone gives 54; empty input or a first character below 'a' uses slot 0.
        if (entry.length() <= 0 || entry.charAt(0) < 'a') {
            entryIndex = 0;
        } else if (entry.length() == 1 || entry.charAt(1) < 'a') {
            entryIndex = (entry.charAt(0) - 'a') * 27;
        } else {
            entryIndex = 1 + (entry.charAt(0) - 'a') * 27 + (entry.charAt(1) - 'a');
        }

        int p = index[entryIndex];
        byte[] wordBytes = entry.getBytes();
        int wordLen = entry.length();

        // Words of up to two characters start at the bucket's first entry with no comparison.
        if (entry.length() > 2) {
            int t;
            int part1;
            int part2;
            // The scan stops maxEntryLength + 1 bytes past the bucket start; if nothing matches,
            // the window begins where the scan stopped.
            int limit = p + maxEntryLength + 1;
            do {
                t = toUnsigned(data[p]);
                part1 = 2 + t / 28;
                part2 = 2 + t % 28;
                if (t >= 224) {
                    part1 = t - 224;
                    part2 = toUnsigned(data[p + 1]);
                    p += 2;
                } else {
                    p++;
                }
                if (compareWord(p, p + part1, wordBytes, 0, wordLen) <= 0) {
                    // step back to the header of the matching entry
                    p--;
                    if (t >= 224) {
                        p--;
                    }
                    break;
                }
                p += part1 + part2;
            } while (p < limit);
        }

        position = p;
        // ten entries are written, each lineStride bytes after the previous one
        for (int i = 0; i < 10; i++) {
            p = readEntry(p, out, len);
            len += lineStride;
        }
        return 1;
    }
}
