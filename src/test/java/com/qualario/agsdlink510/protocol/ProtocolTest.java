/*
 * Tests the protocol layer: Trama23Buffer reassembling enciphered MTi answers from arbitrary byte
 * chunks, the pattern search in Trama.arrayFind, and TramaTerm parsing of Termotel text answers.
 * The class-wide key is set once before any test, so the frames that mti builds can be deciphered
 * by the buffer under test.
 */
package com.qualario.agsdlink510.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProtocolTest {

    @BeforeClass
    public static void setKey() {
        // Trama45 keeps this key statically, so it must be set before any frame is built or read.
        Trama45.setKey("000102030405060708090a0b0c0d0e0f");
    }

    /**
     * Writes the head bytes and then the text's bytes as one payload, wraps it in a Trama23 and
     * then a Trama45, and returns the wire bytes.
     */
    private static byte[] mti(String text, int... head) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (int b : head) {
            payload.write(b);
        }
        payload.writeBytes(text.getBytes());
        return new Trama45(new Trama23(payload.toByteArray())).getBytes();
    }

    @Test
    public void mtiAnswersSplitJoinedOrAfterAStrayStartAreEachDeliveredOnce() {
        byte[] query = mti("aa.bb.cc.dd.ee.ff", 0xe0, 0x05, 0x02, 0x01);
        byte[] unlink = mti("", 0xe0, 0x05, 0x00);
        byte[] searchError = mti("", 0xe0, 0x04, 0x03);
        List<Trama> received = new ArrayList<>();
        Trama23Buffer buffer = new Trama23Buffer();
        buffer.setListener(received::add);

        // Only the first 20 bytes of the query arrive, so no frame is whole yet and nothing may
        // reach the listener.
        buffer.add(Arrays.copyOf(query, 20));
        assertTrue(received.isEmpty());
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        rest.write(query, 20, query.length - 20);
        rest.writeBytes(unlink);
        rest.writeBytes(searchError);
        // One chunk carries the rest of the query and two whole frames; each must be delivered
        // exactly once and in order.
        buffer.add(rest.toByteArray());

        assertEquals(3, received.size());
        assertEquals(Trama.TRAMA_CONSULTA, received.get(0).getTipo());
        assertEquals("aa:bb:cc:dd:ee:ff", received.get(0).getMac());
        assertTrue(received.get(0).isEnlaceConectado());
        assertEquals(Trama.TRAMA_BORRADO, received.get(1).getTipo());
        assertEquals("", received.get(1).getMac());
        assertEquals(Trama.TRAMA_FIN_BUSQUEDA_GPS, received.get(2).getTipo());

        // A fragment that starts like a Trama45 header must not hold back the whole unlink frame
        // after it, so the count goes from 3 to 4.
        buffer.add(new byte[]{0x04, 0x00, 0x00, 0x11, 0x22, 0x33});
        buffer.add(unlink);
        assertEquals(4, received.size());
    }

    @Test
    public void frameSearchFindsAPatternRightAfterARepeatOfItsFirstByte() {
        // The search must retry at index 1 after the mismatch at index 1, rather than skip the
        // repeated 0xe0.
        assertEquals(1, Trama.arrayFind(new byte[]{(byte) 0xe0, (byte) 0xe0, 0x05, 0x02}, new int[]{0xe0, 0x05, 0x02}));
    }

    @Test
    public void termotelAnswersNeedTheirStartAndEndAndCarryMacLinkAndAlias() {
        TramaTerm linked = TramaTerm.parse(0, "AG:K4D2:A1:B\"aa.bb.cc.dd.ee.ff\":C1;\r\n");
        assertEquals(1, linked.getTipo());
        assertEquals("aa:bb:cc:dd:ee:ff", linked.getMac());
        assertTrue(linked.isEnlaceConectado());
        assertFalse(TramaTerm.parse(0, "AG:K4D2:A1:B\"aa.bb.cc.dd.ee.ff\":C0;\r\n").isEnlaceConectado());

        TramaTerm gps = TramaTerm.parse(0, "AG:K4D2:A0:B\"GPS LINK 1\":C\"aa.bb.cc.dd.ee.ff\";\r\n");
        assertEquals(4, gps.getTipo());
        assertEquals("GPS LINK 1", gps.getAlias());
        assertEquals("aa:bb:cc:dd:ee:ff", gps.getMac());
        // A different id still parses, and the alias comes from the quoted B field.
        assertEquals("DLINK-B", TramaTerm.parse(0, "AG:K02A:A0:B\"DLINK-B\":C\"aa.bb.cc.dd.ee.ff\";\r\n").getAlias());

        // The text of a frame built by TramaTerm.get is not an answer, so parsing it yields null.
        assertNull(TramaTerm.parse(0, new String(TramaTerm.get(1234, (byte) 1).getBytes())));
        // Without the trailing CR LF the answer is incomplete and parsing yields null.
        assertNull(TramaTerm.parse(0, "AG:K4D2:A1:B\"aa.bb.cc.dd.ee.ff\":C1;"));
    }
}
