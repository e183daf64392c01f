/*
 * STAND-IN for an AGS device, Termotel ("AGS nnnn") or MTi ("AGSM MTi nn"): a device can't be had
 * here. Its nested Socket is a Robolectric shadow of BluetoothSocket (give it with
 * @Config(shadows = AgsDevice.Socket.class)); when the app connects a socket to the address of a
 * device made here, the device reads what the app writes and answers on the socket's streams, as
 * a real one would: a Trama45 answer to its registration frame, then answers to query, link,
 * unlink and search frames, computed from what it was sent and from its own state (the GPS MAC
 * assigned to it, whether that GPS is linked, the GPS units that it sees). Termotel answers are
 * TramaTerm text ("AG:" + id + data + ";" + CR LF, the id "K" + three hex digits + ":"), MTi
 * answers Trama23 frames; each is enciphered in a Trama45 with the AES key of the login message.
 * A socket to any other address connects and never answers.
 */
package com.qualario.agsdlink510.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AgsDevice {

    private static final Map<String, AgsDevice> DEVICES = new ConcurrentHashMap<>();

    private final boolean mti;
    private final String id;
    private final byte[] registration;
    private final SecretKeySpec key;
    private final Map<String, String> gpsInSight = new LinkedHashMap<>();
    private volatile String gpsMac = "";
    private volatile boolean refusesConnection = false;
    private volatile PipedOutputStream link = null;

    /**
     * A device at the given Bluetooth address, named as the app expects, that accepts the
     * registration code and the key of the login message (both hex).
     */
    public AgsDevice(String name, String address, String registrationHex, String keyHex) {
        String[] words = name.split(" ");
        this.mti = words[0].equals("AGSM");
        this.id = String.format("K%03X:", Integer.parseInt(words[words.length - 1]) % 0xFFF);
        this.registration = hex(registrationHex);
        this.key = new SecretKeySpec(hex(keyHex), "AES");
        DEVICES.put(address, this);
    }

    /** A GPS unit that the device can see (and link to). */
    public AgsDevice seesGps(String alias, String mac) {
        gpsInSight.put(mac.toLowerCase(), alias);
        return this;
    }

    /** The GPS assigned to the device before the app connects. */
    public AgsDevice assignGps(String mac) {
        gpsMac = mac.toLowerCase();
        return this;
    }

    public AgsDevice refuseConnections() {
        refusesConnection = true;
        return this;
    }

    /** Drops the Bluetooth link, as a device that is switched off or goes out of range. */
    public void dropLink() throws IOException {
        PipedOutputStream toApp = link;
        link = null;
        if (toApp != null) {
            toApp.close();
        }
    }

    private boolean linked() {
        return gpsInSight.containsKey(gpsMac);
    }

    /** Takes one whole frame off the front of what the app wrote, or null when none is whole. */
    private static byte[] nextFrame(ByteArrayOutputStream pending) {
        byte[] b = pending.toByteArray();
        int end = -1;
        if (b.length > 0 && b[0] == 0x02) {
            end = indexOf(b, (byte) 0x03);
        } else if (b.length > 2 && b[0] == 0x04 && b.length >= 6 + 16 * b[2]) {
            end = 5 + 16 * b[2];
        } else if (b.length > 0 && b[0] != 0x04) {
            end = 0; // not a frame start: skipped
        }
        if (end < 0) {
            return null;
        }
        pending.reset();
        pending.write(b, end + 1, b.length - end - 1);
        return Arrays.copyOf(b, end + 1);
    }

    private List<byte[]> answer(byte[] frame) throws Exception {
        List<byte[]> answers = new ArrayList<>();
        if (frame[0] == 0x02) {
            // The registration frame comes in clear, as a Trama23 of type 0x16 0x04.
            byte[] p = unframe23(frame);
            if (p != null && p.length == 2 + registration.length && p[0] == 0x16 && p[1] == 0x04
                    && Arrays.equals(Arrays.copyOfRange(p, 2, p.length), registration)) {
                answers.add(mti ? trama23(0xe0, 0x16, 0x04) : termotel("R1"));
            }
        } else if (frame[0] == 0x04 && frame.length > 6) {
            byte[] plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOfRange(frame, 3, frame.length - 3));
            if (mti) {
                answerMti(unframe23(Arrays.copyOf(plain, indexOf(plain, (byte) 0x03) + 1)), answers);
            } else {
                answerTermotel(new String(plain, StandardCharsets.UTF_8), answers);
            }
        }
        return answers;
    }

    /** Text commands "&$AG:" + id + command + CR LF: A0: search, A1: query, A1:B"mac": link. */
    private void answerTermotel(String text, List<byte[]> answers) throws Exception {
        int end = text.indexOf("\r\n");
        if (!text.startsWith("&$AG:") || end < 0) {
            return;
        }
        String body = text.substring(5, end);
        String command = body.substring(body.indexOf(':') + 1);
        if (command.equals("A0:")) {
            answers.add(termotel("A0:B1"));
            for (Map.Entry<String, String> gps : gpsInSight.entrySet()) {
                answers.add(termotel("A0:B\"" + gps.getValue() + "\":C\"" + gps.getKey().replace(':', '.') + "\""));
            }
            answers.add(termotel("A0:B0"));
        } else if (command.startsWith("A1:")) {
            if (command.startsWith("A1:B\"")) {
                assign(command.substring(5, command.indexOf('"', 5)).replaceAll("^0+$", ""));
            }
            answers.add(termotel("A1:B\"" + gpsMac.replace(':', '.') + "\":C" + (linked() ? 1 : 0)));
        }
    }

    /** Trama23 commands: 1f 04 search, 1f 05 02 query, 1f 05 01 + mac link, 1f 05 00 unlink. */
    private void answerMti(byte[] p, List<byte[]> answers) throws Exception {
        if (p == null || p.length < 2 || p[0] != 0x1f) {
            return;
        }
        if (p[1] == 0x04) {
            answers.add(trama23(0xe0, 0x04, 0x01));
            for (Map.Entry<String, String> gps : gpsInSight.entrySet()) {
                answers.add(trama23(bytes(new byte[]{(byte) 0xe0, 0x04, 0x02},
                        (gps.getKey().replace(':', '.') + "\"" + gps.getValue()).getBytes(StandardCharsets.US_ASCII))));
            }
            answers.add(trama23(0xe0, 0x04, 0x04));
        } else if (p[1] == 0x05 && p.length >= 3 && p[2] == 0x00) {
            assign("");
            answers.add(trama23(0xe0, 0x05, 0x00));
        } else if (p[1] == 0x05 && p.length >= 3 && (p[2] == 0x01 || p[2] == 0x02)) {
            if (p[2] == 0x01) {
                assign(new String(p, 3, p.length - 3, StandardCharsets.US_ASCII));
            }
            answers.add(trama23(bytes(new byte[]{(byte) 0xe0, 0x05, p[2], (byte) (linked() ? 1 : 0)},
                    gpsMac.replace(':', '.').getBytes(StandardCharsets.US_ASCII))));
        }
    }

    private void assign(String mac) {
        gpsMac = mac.replace('.', ':').toLowerCase();
    }

    private byte[] termotel(String data) throws Exception {
        return seal((("AG:" + id + data + ";\r\n")).getBytes(StandardCharsets.UTF_8));
    }

    private byte[] trama23(int... payload) throws Exception {
        byte[] b = new byte[payload.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) payload[i];
        }
        return trama23(b);
    }

    /** 02, escaped (00 + payload + CRC16), 03; enciphered in a Trama45. */
    private byte[] trama23(byte[] payload) throws Exception {
        byte[] body = bytes(new byte[]{0x00}, payload);
        int crc = crc16(body);
        byte[] escaped = escape(bytes(body, new byte[]{(byte) (crc >> 8), (byte) crc}));
        return seal(bytes(new byte[]{0x02}, escaped, new byte[]{0x03}));
    }

    /** The payload of a Trama23 frame, or null when its CRC is wrong. */
    private static byte[] unframe23(byte[] frame) {
        if (frame.length < 2) {
            return null;
        }
        byte[] body = unescape(Arrays.copyOfRange(frame, 1, frame.length - 1));
        if (body.length < 3) {
            return null;
        }
        int crc = crc16(Arrays.copyOf(body, body.length - 2));
        if ((byte) (crc >> 8) != body[body.length - 2] || (byte) crc != body[body.length - 1]) {
            return null;
        }
        return Arrays.copyOfRange(body, 1, body.length - 2);
    }

    /** Trama45: 04 00 n, n enciphered 16-byte blocks, CRC16 of (00 n blocks), 05. */
    private byte[] seal(byte[] plain) throws Exception {
        byte[] blocks = cipher(Cipher.ENCRYPT_MODE, Arrays.copyOf(plain, (plain.length + 15) / 16 * 16));
        byte[] head = {0x00, (byte) (blocks.length / 16)};
        int crc = crc16(bytes(head, blocks));
        return bytes(new byte[]{0x04}, head, blocks, new byte[]{(byte) (crc >> 8), (byte) crc, 0x05});
    }

    private byte[] cipher(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    private static final int[][] ESCAPES = {{0x02, 0x82}, {0x03, 0x83}, {0x0D, 0x30}, {0x10, 0x90}, {0xA7, 0x80}};

    private static byte[] escape(byte[] data) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        next:
        for (byte b : data) {
            if (b == 0x00) {
                os.write(0xA7);
                continue;
            }
            for (int[] e : ESCAPES) {
                if ((b & 0xFF) == e[0]) {
                    os.write(0x10);
                    os.write(e[1]);
                    continue next;
                }
            }
            os.write(b);
        }
        return os.toByteArray();
    }

    private static byte[] unescape(byte[] data) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xFF;
            if (b == 0xA7) {
                b = 0x00;
            } else if (b == 0x10 && i + 1 < data.length) {
                b = data[++i] & 0xFF;
                for (int[] e : ESCAPES) {
                    if (b == e[1]) {
                        b = e[0];
                    }
                }
            }
            os.write(b);
        }
        return os.toByteArray();
    }

    /** CRC-16/CCITT, as the frames carry it. */
    private static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc = ((crc >>> 8) | (crc << 8)) & 0xFFFF;
            crc ^= b & 0xFF;
            crc ^= (crc & 0xFF) >> 4;
            crc ^= (crc << 12) & 0xFFFF;
            crc ^= ((crc & 0xFF) << 5) & 0xFFFF;
        }
        return crc;
    }

    private static int indexOf(byte[] data, byte value) {
        for (int i = 0; i < data.length; i++) {
            if (data[i] == value) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] bytes(byte[]... parts) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            os.write(part, 0, part.length);
        }
        return os.toByteArray();
    }

    private static byte[] hex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** The phone's side of the link: a socket to a device made here is served by that device. */
    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {

        @RealObject
        private BluetoothSocket realSocket;

        @Implementation
        @Override
        protected void connect() throws IOException {
            final AgsDevice device = DEVICES.get(realSocket.getRemoteDevice().getAddress());
            if (device != null && device.refusesConnection) {
                throw new IOException("read failed, socket might closed or timeout");
            }
            super.connect();
            if (device != null) {
                Thread thread = new Thread(() -> serve(device), "AgsDevice " + device.id);
                thread.setDaemon(true);
                thread.start();
            }
        }

        /** Runs as long as the link: the pipes break when the thread that wrote last ends. */
        private void serve(AgsDevice device) {
            PipedInputStream fromApp = getOutputStreamSink();
            PipedOutputStream toApp = getInputStreamFeeder();
            device.link = toApp;
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            try {
                while (isConnected() && device.link == toApp) {
                    int count = fromApp.available();
                    if (count == 0) {
                        Thread.sleep(20);
                        continue;
                    }
                    byte[] chunk = new byte[count];
                    pending.write(chunk, 0, fromApp.read(chunk));
                    byte[] frame;
                    while ((frame = nextFrame(pending)) != null) {
                        for (byte[] answer : device.answer(frame)) {
                            toApp.write(answer);
                            toApp.flush();
                        }
                    }
                }
            } catch (Exception e) {
                // the link is gone
            }
        }
    }
}
