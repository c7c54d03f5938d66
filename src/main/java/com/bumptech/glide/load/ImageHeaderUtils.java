/*
 * Asks a list of image header parsers, in order, for an image's orientation or type, and returns
 * the first answer that isn't unknown. Input can be an InputStream, a ParcelFileDescriptorRewinder
 * or a ByteBuffer. Each source is wrapped in an operation that runs one parser and then restores
 * the stream or descriptor, so the next parser reads from the same start. runIntOperation and
 * runTypeOperation do the looping. A null stream or buffer, or an empty parser list, gives
 * UNKNOWN_ORIENTATION or ImageType.UNKNOWN.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

public final class ImageHeaderUtils {

    public static int getOrientation(List<ImageHeaderParser> parsers, InputStream is, final ArrayPool byteArrayPool) throws IOException {
        if (is == null) {
            return ImageHeaderParser.UNKNOWN_ORIENTATION;
        }

        // Rewinding between parsers needs mark/reset, so a stream without mark support is wrapped
        // in a buffered stream that takes its buffers from the array pool.
        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, byteArrayPool);
        }
        // The mark covers 5242880 bytes (5 × 1024 × 1024). After a parser reads past that, the
        // mark may no longer be valid for reset.
        is.mark(5242880);
        final InputStream finalIs = is;
        return runIntOperation(parsers, new IntOperation() {
            @Override
            public int parse(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getOrientation(finalIs, byteArrayPool);
                } finally {
                    // Reset runs in finally, so the stream returns to the mark even when the
                    // parser throws, and the next parser starts at the same place.
                    finalIs.reset();
                }
            }
        });
    }

    public static int getOrientation(List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder rewinder,
                                     final ArrayPool byteArrayPool) throws IOException {
        return runIntOperation(parsers, new IntOperation() {
            @Override
            public int parse(ImageHeaderParser parser) throws IOException {
                InputStream is = null;
                try {
                    is = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                    return parser.getOrientation(is, byteArrayPool);
                } finally {
                    if (is != null) {
                        try {
                            // A failed close is ignored so it can't replace the parser's result or
                            // exception.
                            is.close();
                        } catch (IOException e) {
                            // ignored
                        }
                    }
                    rewinder.rewindAndGet();
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers, InputStream is,
                                                      final ArrayPool byteArrayPool) throws IOException {
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, byteArrayPool);
        }
        is.mark(5242880);
        final InputStream finalIs = is;
        return runTypeOperation(parsers, new TypeOperation() {
            @Override
            public ImageHeaderParser.ImageType parse(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getType(finalIs);
                } finally {
                    finalIs.reset();
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder rewinder, final ArrayPool byteArrayPool)
        throws IOException {
        return runTypeOperation(parsers, new TypeOperation() {
            @Override
            public ImageHeaderParser.ImageType parse(ImageHeaderParser parser) throws IOException {
                InputStream is = null;
                try {
                    is = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                    return parser.getType(is);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            // ignored
                        }
                    }
                    rewinder.rewindAndGet();
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers, final ByteBuffer buffer) throws IOException {
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        return runTypeOperation(parsers, new TypeOperation() {
            @Override
            public ImageHeaderParser.ImageType parse(ImageHeaderParser parser) throws IOException {
                // The same buffer goes to each parser in turn, with no rewind done here between
                // parsers.
                return parser.getType(buffer);
            }
        });
    }

    /**
     * Stops at the first parser whose result isn't UNKNOWN_ORIENTATION; an IOException from any
     * parser ends the loop and propagates. Example: with three parsers where the first returns
     * UNKNOWN_ORIENTATION and the second returns 6, the result is 6 and the third is never asked.
     */
    public static int runIntOperation(List<ImageHeaderParser> parsers, IntOperation operation) throws IOException {
        //noinspection ForLoopReplaceableByForEach
        for (int i = 0, size = parsers.size(); i < size; i++) {
            int result = operation.parse(parsers.get(i));
            if (result != ImageHeaderParser.UNKNOWN_ORIENTATION) {
                return result;
            }
        }
        return ImageHeaderParser.UNKNOWN_ORIENTATION;
    }

    /**
     * Same first-known-answer loop for image types, with ImageType.UNKNOWN as both the skip value
     * and the fallback.
     */
    public static ImageHeaderParser.ImageType runTypeOperation(List<ImageHeaderParser> parsers, TypeOperation operation) throws IOException {
        //noinspection ForLoopReplaceableByForEach
        for (int i = 0, size = parsers.size(); i < size; i++) {
            ImageHeaderParser.ImageType result = operation.parse(parsers.get(i));
            if (result != ImageHeaderParser.ImageType.UNKNOWN) {
                return result;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * Runs one parser against a prepared source; each implementation here restores that source
     * afterwards.
     */
    public interface IntOperation {
        int parse(ImageHeaderParser parser) throws IOException;
    }

    public interface TypeOperation {
        ImageHeaderParser.ImageType parse(ImageHeaderParser parser) throws IOException;
    }
}
