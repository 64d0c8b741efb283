/*
 * Loads named resources on a background thread and hands the bytes to a DataSink. setResource
 * records a name and raises pending, and the thread started by the constructor polls that flag
 * every 500 ms. Names starting with ?? are read from the classpath under /hello/, and their text
 * sections are converted into length-tagged records. Names starting with a single ? are read as a
 * length-prefixed block and, on the first load, checked against a weighted checksum. Results go to
 * receiveData with code 1, and failures report code -1 with no buffer.
 */
package unnamed;

import java.io.InputStream;

public final class ResourceLoader implements Runnable {
    private String resourceName = "";
    /**
     * Holds both raw input and converted output, one byte longer than bufferSize.
     */
    private byte[] buffer;
    private int bufferSize;
    /**
     * Set to -1 as each load starts; otherwise it holds the byte count read by the single-? path,
     * and the error path delivers partial data only when it is not negative.
     */
    private int readLength;
    private int mode;
    public DataSink listener = null;
    public InputStream stream = null;
    /**
     * Written by setResource and read by the loader thread, hence volatile; it is cleared when a
     * load finishes or fails.
     */
    public volatile boolean pending = false;
    /**
     * Only the first single-? load is checksummed.
     */
    private boolean firstLoad = true;

    /**
     * The buffer and listener are set before the thread starts because run uses both right away.
     */
    public ResourceLoader(DataSink listener, int bufferSize) {
        this.bufferSize = bufferSize;
        this.readLength = 0;
        this.buffer = new byte[this.bufferSize + 1];
        this.pending = false;
        this.listener = listener;
        new Thread(this).start();
    }

    public final void setResource(String name) {
        this.mode = 0;
        if (name.startsWith("?")) {
            if (name.endsWith(",")) {
                this.resourceName = name.substring(0, name.length() - 1).replace(' ', '_');
            } else {
                this.resourceName = name.replace(' ', '_');
            }
            this.pending = true;
        } else if (name.startsWith("http://")) {
            if (name.endsWith(",")) {
                this.resourceName = name.substring(0, name.length() - 1).replace(' ', '_');
            } else {
                this.resourceName = name.replace(' ', '_');
            }
            this.pending = true;
        }
    }

    public final void run() {
        while (true) {
            try {
                while (true) {
                    Thread.sleep(500L);
                    if (!this.pending) {
                        continue;
                    }
                    // No length is read yet, so a failure from here on delivers nothing partial.
                    this.readLength = -1;
                    if (this.resourceName.startsWith("??")) {
                        this.mode = 1;
                        InputStream source = this.getClass().getResourceAsStream(new StringBuffer()
                                .append("/hello/").append(this.resourceName.substring(2)).toString());
                        int available = source.available();
                        // the raw text goes to the end of the buffer and is converted into its front
                        int read = source.read(this.buffer, this.bufferSize - available, available);
                        source.close();
                        int len = 0;
                        // Output starts with byte 1, then the two-byte length, then -1 and four
                        // zeros before the first record.
                        this.buffer[len++] = 1;
                        // two bytes for the total length, filled in at the end
                        len += 2;
                        this.buffer[len++] = -1;
                        this.buffer[len++] = 0;
                        this.buffer[len++] = 0;
                        this.buffer[len++] = 0;
                        this.buffer[len++] = 0;

                        // Scanning starts one byte into the raw text; each separator ends the
                        // current section, and the next section starts right after it.
                        int sectionStart = this.bufferSize - read;
                        for (int p = sectionStart + 1; p < this.bufferSize - 3; p++) {
                            // sections end with "??##"
                            if (this.buffer[p] == 63 && this.buffer[p + 1] == 63
                                    && this.buffer[p + 2] == 35 && this.buffer[p + 3] == 35) {
                                int start = sectionStart;
                                sectionStart = p + 4;
                                // Up to two leading CR or LF bytes of a section are skipped.
                                if (this.buffer[start] == 13 || this.buffer[start] == 10) {
                                    ++start;
                                }

                                if (this.buffer[start] == 13 || this.buffer[start] == 10) {
                                    ++start;
                                }

                                // Sections shorter than 4 bytes produce no record. Longer ones
                                // begin with a 5-character header: a first character B or b sets
                                // bengali, a digit second gives variant, and a third character '1'
                                // sets centered.
                                if (p - start >= 4) {
                                    boolean bengali = false;
                                    int centered = 0;
                                    byte variant = 0;
                                    if (this.buffer[start] == 66 || this.buffer[start] == 98) {
                                        bengali = true;
                                    }

                                    if (this.buffer[start + 1] >= 48 && this.buffer[start + 1] <= 57) {
                                        variant = (byte) (this.buffer[start + 1] - 48);
                                    }

                                    if (this.buffer[start + 2] == 49) {
                                        centered = 1;
                                    }

                                    start += 5;
                                    int textLength;
                                    // Text after the header is capped at 200 bytes, e.g. 250 bytes
                                    // keep only the first 200.
                                    if ((textLength = p - start) > 200) {
                                        textLength = 200;
                                    }

                                    // Record header: -12, 90, 0, the centered flag, variant, 2, 3,
                                    // then a size byte filled in after the chunks.
                                    this.buffer[len++] = -12;
                                    this.buffer[len++] = 90;
                                    this.buffer[len++] = 0;
                                    this.buffer[len++] = (byte) centered;
                                    this.buffer[len++] = variant;
                                    this.buffer[len++] = 2;
                                    this.buffer[len++] = 3;
                                    int sizePos = len;
                                    len++;

                                    // Text is copied in chunks of up to 30 bytes, each after a
                                    // count byte that has 32 added when bengali is set, e.g. 70
                                    // bytes give chunks of 30, 30 and 10.
                                    for (int offset = 0; offset < textLength; offset += 30) {
                                        int chunk = 30;
                                        if (offset + 30 > textLength) {
                                            chunk = textLength - offset;
                                        }

                                        if (bengali) {
                                            this.buffer[len++] = (byte) (32 + chunk);
                                        } else {
                                            this.buffer[len++] = (byte) chunk;
                                        }

                                        for (int k = 0; k < chunk; ++k) {
                                            this.buffer[len++] = this.buffer[start + offset + k];
                                        }
                                    }

                                    int size;
                                    // The size covers the chunks and their count bytes and is
                                    // stored as a signed byte, e.g. 200 becomes -56.
                                    if ((size = len - sizePos - 1) >= 128) {
                                        this.buffer[sizePos] = (byte) (size - 256);
                                    } else {
                                        this.buffer[sizePos] = (byte) size;
                                    }
                                }
                            }
                        }

                        // -1 ends the record list. The length leaves out the first three bytes and
                        // is split into high and low bytes, e.g. len 603 gives 600 = 2 * 256 + 88.
                        this.buffer[len++] = -1;
                        int high = (len - 3) / 256;
                        int low = (len - 3) % 256;
                        if (high >= 128) {
                            high -= 256;
                        }

                        if (low >= 128) {
                            low -= 256;
                        }

                        this.buffer[1] = (byte) high;
                        this.buffer[2] = (byte) low;
                        // pending is cleared before delivery, so a setResource call made during
                        // the callback is still picked up.
                        this.pending = false;
                        this.listener.receiveData(1, this.buffer, len);
                        continue;
                    }
                    if (!this.resourceName.startsWith("?")) {
                        this.mode = 0;
                        break;
                    }
                    this.mode = 1;
                    InputStream source = this.getClass().getResourceAsStream(
                            new StringBuffer().append("/hello/").append(this.resourceName.substring(1))
                                    .toString());
                    source.available();
                    // One byte is skipped, then a two-byte big-endian length limits the read into
                    // the front of the buffer, e.g. 1 and 44 give 300; readLength then holds the
                    // count actually read.
                    source.read();
                    this.readLength = source.read() * 256;
                    this.readLength += source.read();
                    this.readLength = source.read(this.buffer, 0, this.readLength);
                    this.pending = false;
                    if (this.firstLoad) {
                        this.firstLoad = false;
                        // Bytes are summed as signed values times weights that repeat every 15
                        // bytes, e.g. byte 16 uses weight 11; on a mismatch nothing is delivered.
                        int checksum = 0;
                        int[] weights = new int[]{1, 11, 9, 6, 8, 2, 17, 13, 19, 41, 7, 3, 5, 23, 29};

                        for (int k = 0; k < this.readLength; ++k) {
                            checksum += this.buffer[k] * weights[k % 15];
                        }

                        // stops the loader thread if the first resource does not match
                        if (checksum != 489485) {
                            return;
                        }
                    }
                    this.listener.receiveData(1, this.buffer, this.readLength);
                    source.close();
                }
            } catch (Exception e) {
                // If a load was pending when the failure occurred, whatever the single-? path read
                // is delivered first; then -1 reports the error.
                if (this.pending) {
                    this.pending = false;
                    if (this.readLength >= 0) {
                        this.listener.receiveData(1, this.buffer, this.readLength);
                    }
                }

                this.listener.receiveData(-1, null, 0);
            }

            try {
                // The public stream field is closed and cleared here; nothing in this class opens
                // it.
                if (this.stream != null) {
                    this.stream.close();
                    this.stream = null;
                }
            } catch (Exception ignored) {
            }

            this.pending = false;
        }
    }
}
