/*
 * Round-trip tests for the FvData serializers. FvDataFrwkStreamer writes a binary form whose byte
 * count must equal getLengthItem in both narrow and wide modes. FvDataCompactStreamer parses the
 * text form that toString produces. In the frwk form, float and byte-array items come back as
 * strings.
 */
package com.torlerel.rt.core.fvdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class FvDataStreamerTest {

    @Test
    public void frwkStreamRoundTripsNestedLists() throws IOException {
        // The 300-character value, the non-ASCII name and a long above Integer.MAX_VALUE
        // (2147483647) widen what the round trip covers.
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            longText.append('x');
        }
        FvDataList data = new FvDataList.Builder("Msg").insertString("Name", "Müller").insertLong("Prio", 4000000000L)
                .insertString("Long", longText.toString())
                .insertList(new FvDataList.Builder("Sub").insertString("Ctx", "7")).toFvList();
        // Each value of the wide flag is used to write, measure and read alike, since streamItem,
        // getLengthItem and unstreamItem must agree on it.
        for (boolean wide : new boolean[] {false, true}) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            FvDataFrwkStreamer.streamItem(data, new DataOutputStream(bytes), wide);
            assertEquals(FvDataFrwkStreamer.getLengthItem(data, wide), bytes.size());
            IFvData back = FvDataFrwkStreamer.unstreamItem(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), wide);
            assertEquals(data, back);
        }
    }

    @Test
    public void compactStreamerReadsTheTextForm() throws IOException {
        FvDataList data = new FvDataList.Builder("Data").insertString("Name", "abc").insertLong("Count", 3)
                .insertFloat("Temp", -2.5f).insertList(new FvDataList.Builder("Empty")).toFvList();
        // toString of a list must produce the compact text that unstream reads back into an equal
        // list, including the empty sublist and the negative float.
        assertEquals(data, FvDataCompactStreamer.unstream(data.toString()));
        // A compact item is a type letter, a name and a value separated by colons, and "I" yields
        // an FvDataLong.
        assertEquals(new FvDataLong("N", 12), FvDataCompactStreamer.unstream("I:N:12"));
        // An unclosed list and a non-numeric long fail with IOException, while an unknown type
        // letter fails with IllegalStateException.
        assertThrows(IOException.class, () -> FvDataCompactStreamer.unstream("L:Data:[S:a:b"));
        assertThrows(IOException.class, () -> FvDataCompactStreamer.unstream("I:N:abc"));
        assertThrows(IllegalStateException.class, () -> FvDataCompactStreamer.unstream("Q:N:1"));
    }

    @Test
    public void frwkStreamWritesFloatAndArrayItemsAsText() throws IOException {
        FvDataList data = new FvDataList.Builder("Msg").insertFloat("Temp", -2.5f)
                .insertArray("Content", new byte[] {0x0A, (byte) 0xFF}).insertString("Name", "x").toFvList();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FvDataFrwkStreamer.streamItem(data, new DataOutputStream(bytes), true);
        assertEquals(FvDataFrwkStreamer.getLengthItem(data, true), bytes.size());
        IFvData back = FvDataFrwkStreamer.unstreamItem(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), true);
        // The expected result holds -2.5f as the string "-2.5" and the two bytes as upper-case hex
        // "0AFF", each keeping its name and position.
        assertEquals(new FvDataList.Builder("Msg").insertString("Temp", "-2.5").insertString("Content", "0AFF")
                .insertString("Name", "x").toFvList(), back);
    }
}
