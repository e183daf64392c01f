/*
 * Wraps inner frames in the encrypted outer format and unwraps them again. To send, the inner
 * bytes are zero-padded to 16-byte blocks, AES-encrypted in ECB mode and framed as 0x04, 0x00,
 * block count, ciphertext, CRC, 0x05. To receive, the stream constructor cuts one such frame out
 * of a buffer, removes it from the buffer and decrypts its blocks. The key and both Cipher objects
 * are static and shared, so setKey must run before the first frame is built in either direction.
 */
package com.qualario.agsdlink510.protocol;

import com.qualario.agsdlink510.util.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Trama45 extends Trama {

    public class TramaNoEncontradaException extends Exception {}

    public class TramaIncorrectaException extends Exception {}

    private final byte inicioTrama = 0x04;
    private final byte finTrama = 0x05;

    /**
     * Sixteen bytes set by setKey; the ciphers read it only once, when they are first created.
     */
    private static int[] key = new int[0];

    private SecretKeySpec sks = null;

    /**
     * Created on first use and never rebuilt, so a later setKey does not change them.
     */
    private static Cipher cipher = null;
    private static Cipher uncipher = null;

    /**
     * For sent frames, the full encrypted and framed bytes. For received frames, the decrypted
     * payload.
     */
    private byte [] trama = null;

    public Trama45(Trama23 trama23) {
        createCipher();
        cipherTrama(trama23.getBytes());
    }

    public Trama45(TramaTerm tramaTerm) {
        createCipher();
        cipherTrama(tramaTerm.getBytes());
    }

    public Trama45(ByteArrayOutputStream osBuf) throws TramaNoEncontradaException {
        byte[] buf = osBuf.toByteArray();

        log("Trama45 osBuf = " + array2Hex(buf));
        log("Trama45 osBuf = " + new String(buf));

        if (buf.length < 3) throw new TramaNoEncontradaException();

        int inicio = arrayFind(buf, inicioTrama);
        if (inicio < 0) throw new TramaNoEncontradaException();

        // Header (start, 0x00, block count), 16-byte blocks, 2-byte CRC, end marker
        int numPaq = buf[inicio + 2] & 0xFF;
        // Example: with 2 blocks and the start at 0, the end marker must sit at 0 + 5 + 32 = 37,
        // giving a 38-byte frame.
        int posf = inicio + 4 + 1 + numPaq * 16;

        log("inicio = " + inicio + " posf = " + posf);

        // Not enough bytes yet: the buffer is left as it is so that more data can arrive.
        if (posf >= buf.length) throw new TramaNoEncontradaException();
        if (buf[posf] != finTrama) {
            // A start byte without its end marker is dropped, with anything before it
            osBuf.reset();
            osBuf.write(buf, inicio + 1, buf.length - (inicio + 1));
            throw new TramaNoEncontradaException();
        }

        trama = Arrays.copyOfRange(buf, inicio, posf + 1);

        log("trama = " + array2Hex(trama));

        osBuf.reset();
        // Bytes after the frame stay in the buffer for the next frame.
        if (posf + 1 < buf.length) osBuf.write(buf, posf + 1, buf.length - (posf + 1));

        createUncipher();
        uncipherTrama(trama);
    }

    public static void setKey(String skey) {
        LogHelper.instance().d("setKey");

        // Reads 16 key bytes from 32 hex digits. A longer string overflows and an odd length fails
        // in substring; both are logged and leave the key unchanged. A shorter string leaves
        // trailing zeros.
        int[] key = new int[16];
        int offset = 0;

        try {
            for (int i = 0; i < skey.length(); i += 2) {
                String str = skey.substring(i, i + 2);
                key[offset++] = Integer.parseInt(str, 16);
            }

            Trama45.key = key;
        } catch (Exception e) {
            LogHelper.instance().e(e.getMessage(), e);
        }
    }

    @Override
    public byte[] getBytes() {
        return trama;
    }

    private void uncipherTrama(byte[] trama) {
        try {
            log("uncipherTrama trama = " + array2Hex(trama));

            // Drops the 3 header bytes and the 2 CRC bytes plus end marker. If decryption throws,
            // trama keeps the still-encrypted frame.
            byte[] buf = Arrays.copyOfRange(trama, 3, trama.length - 3);
            byte[] ucdata = uncipher.doFinal(buf);

            log("ucdata = " + array2Hex(ucdata));
            log("sdata = " + new String(ucdata));

            this.trama = ucdata;
        } catch (Exception e) {
            log(e.toString());
            e.printStackTrace();
        }
    }

    private void cipherTrama(byte[] trama) {
        try {
            log("cipherData data = " + Trama.array2Hex(trama));

            ByteArrayOutputStream os = new ByteArrayOutputStream();

            // NoPadding needs whole 16-byte blocks, so zeros are appended: a 20-byte inner frame
            // becomes 32 bytes, two blocks.
            os.write(trama, 0, trama.length);
            while (os.size() % 16 != 0) os.write(0);

            byte[] idata = os.toByteArray();
            log("idata = " + Trama.array2Hex(idata));

            byte[] cdata = cipher.doFinal(idata);
            // The input is already a whole number of blocks, so n is the exact block count. It is
            // written below as a single byte.
            int n = cdata.length / 16;
            if (cdata.length % 16 != 0) n += 1;

            log("cdata = " + Trama.array2Hex(cdata));
            log("n = " + n);

            os.reset();
            os.write(0x00);
            os.write(n);
            os.write(cdata, 0, cdata.length);

            // The CRC covers the 0x00 byte, the count and the ciphertext but not the 0x04 start
            // byte, and is written high byte first.
            int crc = crc16(os.toByteArray());
            log("crc = " + crc + " " + Trama.array2Hex(new byte[]{(byte) (crc >> 8), (byte) (crc)}));

            os.reset();

            os.write(inicioTrama);
            os.write(0x00);
            os.write(n);
            os.write(cdata, 0, cdata.length);
            os.write(new byte[]{(byte) (crc >> 8), (byte) crc}, 0, 2);
            // For two blocks the frame is 1 + 2 + 32 + 2 + 1 = 38 bytes, which matches the end
            // position the receiving constructor computes.
            os.write(finTrama);

            trama = os.toByteArray();

            log("Trama final " + Trama.array2Hex(trama));

            os.close();
            this.trama = trama;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void log(String log) {
        // Each message goes to standard output as well as to LogHelper.
        System.out.println(log);
        LogHelper.instance().d(this, log);
    }

    /**
     * Both ciphers use the static key as an AES key, so it must hold 16, 24 or 32 bytes; setKey
     * always produces 16.
     */
    private synchronized void createCipher() {
        if (cipher == null) {
            try {
                sks = new SecretKeySpec(int2byte(key), "AES");
                cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, sks);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }
        }
    }

    private void createUncipher() {
        if (uncipher == null) {
            try {
                sks = new SecretKeySpec(int2byte(key), "AES");
                uncipher = Cipher.getInstance("AES/ECB/NoPadding");
                uncipher.init(Cipher.DECRYPT_MODE, sks);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }
        }
    }
}
