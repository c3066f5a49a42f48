package com.obtenor.paint.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Rect;

import com.obtenor.paint.drawable.ShapeMaterial;
import com.obtenor.paint.gson.NoteFileNode;
import com.obtenor.paint.stream.DataReader;
import com.obtenor.paint.stream.MemoryOutputStream;
import com.obtenor.paint.stream.OutputSink;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The JSON and binary forms the note files are written in.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /** A DataReader over bytes, as FileSource reads a file. */
    static class BytesReader implements DataReader {
        private final byte[] data;
        private int pos;

        BytesReader(byte[] data) {
            this.data = data;
        }

        @Override
        public int read(byte[] b) {
            return read(b, 0, b.length);
        }

        @Override
        public int read(byte[] b, int off, int len) {
            if (pos >= data.length) {
                return -1;
            }
            // hand out at most 3 bytes a time, as a file may
            int n = Math.min(Math.min(len, 3), data.length - pos);
            System.arraycopy(data, pos, b, off, n);
            pos += n;
            return n;
        }

        @Override
        public void seek(long p) {
            pos = (int) p;
        }

        @Override
        public int length() {
            return data.length;
        }
    }

    @Test
    public void noteJsonWrittenAndReadBack() throws Exception {
        File dir = Files.createTempDirectory("note").toFile();
        String path = dir + "/sub/node.json";
        NoteFileNode node = new NoteFileNode();
        node.getFiles().addAll(Arrays.asList("a.ncc", "Ünterordner", "b.ncc"));

        assertTrue(Utils.writeToFile(path, Utils.gsonToString(node)));
        Object read = Utils.stringToGson(Utils.readFromFile(path), NoteFileNode.class);

        assertTrue(read instanceof NoteFileNode);
        assertEquals(node.getFiles(), ((NoteFileNode) read).getFiles());
        // a broken or empty file gives no object, not an exception
        assertNull(Utils.stringToGson("{\"files\": [", NoteFileNode.class));
        assertNull(Utils.stringToGson("", NoteFileNode.class));
    }

    @Test
    public void binaryValuesRoundTrip() throws Exception {
        // the layout TransformMatrix and the actions use: header int, floats, a string, a long
        OutputSink out = new MemoryOutputStream();
        out.write(Utils.intToByteArray(20181215));
        out.write(Utils.floatToByte(-12.5f));
        Utils.writeToStream(3.25f, out);
        Utils.writeToStream(-7, out);
        Utils.writeOutputStreamString(out, "页 1 ✓");
        Utils.writeOutputStreamString(out, null);
        out.write(Utils.longToByteArray(1_700_000_000_123L));
        Utils.writeRect(new Rect(1, -2, 300, 400), out);
        byte[] bytes = ((MemoryOutputStream) out).toByteArray();

        DataReader in = new BytesReader(bytes);
        byte[] buf = new byte[4];
        assertEquals(20181215, Utils.readInputStreamInt(in, buf));
        assertEquals(-12.5f, Utils.readInputStreamFloat(in, buf), 0f);
        assertEquals(3.25f, Utils.readInputStreamFloat(in, buf), 0f);
        assertEquals(-7, Utils.readInputStreamInt(in, buf));
        assertEquals("页 1 ✓", Utils.readInputStreamString(in, buf));
        assertEquals("", Utils.readInputStreamString(in));
        assertEquals(1_700_000_000_123L, Utils.readInputStreamLong(in));
        Rect rect = new Rect();
        Utils.readRect(rect, in);
        assertEquals(new Rect(1, -2, 300, 400), rect);
        try {
            Utils.readInputStreamInt(in, buf);
            fail("read past the end");
        } catch (EOFException expected) {
            // the end of the data is an error, not a value
        }

        // the stream form reads the same bytes
        InputStream stream = new ByteArrayInputStream(bytes);
        assertEquals(20181215, Utils.readInputStreamInt(stream, buf));
        assertArrayEquals(new byte[]{0x01, 0x33, (byte) 0xF0, (byte) 0xDF}, Utils.intToByteArray(20181215));
        assertEquals(20181215, Utils.byteArrayToInt(Utils.intToByteArray(20181215)));
    }

    @Test
    public void eraseRectsWithoutLinkedActionRoundTrip() throws Exception {
        // an erase on a shape read from a file has an action id but no linked action
        ShapeMaterial.EraseRectAction erase = new ShapeMaterial.EraseRectAction();
        erase.rects.add(new Rect(1, 2, 30, 40));
        OutputSink out = new MemoryOutputStream();
        erase.writeAction(out);
        out.write(Utils.intToByteArray(20181215));

        DataReader in = new BytesReader(((MemoryOutputStream) out).toByteArray());
        ShapeMaterial.EraseRectAction read = new ShapeMaterial.EraseRectAction();
        read.readObject(in);
        assertEquals(erase.rects, read.rects);
        assertEquals(20181215, Utils.readInputStreamInt(in, new byte[4]));
    }
}
