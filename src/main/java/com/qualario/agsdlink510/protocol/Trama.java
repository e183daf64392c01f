/*
 * Base for the frame types. It holds the fields a parsed frame fills in (type, MAC, link state,
 * alias) and the byte helpers that subclasses share for CRC, hex logging and searching. The type
 * constants double as indices into the Trama23 command table, so their values must stay in step
 * with that table's order. Subclasses supply getBytes with their own wire format.
 */
package com.qualario.agsdlink510.protocol;

import com.qualario.agsdlink510.util.LogHelper;

public abstract class Trama {

    public final static byte TRAMA_BUSQUEDA = 0;
    public final static byte TRAMA_CONSULTA = 1;
    public final static byte TRAMA_BORRADO = 2;

    public final static byte TRAMA_INICIO_BUSQUEDA_GPS = 3;
    public final static byte TRAMA_BUSQUEDA_GPS = 4;
    public final static byte TRAMA_FIN_BUSQUEDA_GPS = 5;
    public final static byte TRAMA_ASIGNACION_GPS = 6;

    /**
     * Stays -1 until a parser recognises the frame.
     */
    protected byte tipo = -1;
    protected String mac = "";
    protected boolean enlaceConectado = false;
    protected String alias = "";

    public byte getTipo() { return tipo; }

    public String getMac() { return mac; }

    public boolean isEnlaceConectado() { return enlaceConectado; }

    public String getAlias() { return alias; }

    /**
     * Starts at 0xFFFF and folds in each byte by swapping the two halves and xoring shifted
     * copies, masking to 16 bits. An empty array returns 0xFFFF, and callers append the result
     * high byte first.
     */
    protected int crc16(byte[] data) {
        int crc = 0xFFFF;

        for (int i = 0; i < data.length; i++) {
            crc = 0xffff & (crc >>> 8 | crc << 8);
            crc ^= (data[i]) & 0xff;
            crc ^= ((crc & 0xff) >> 4);
            crc ^= (crc << 12) & 0xffff;
            crc ^= ((crc & 0xff) << 5) & 0xffff;
        }
        crc &= 0xffff;

        return crc;
    }

    public static byte[] int2byte(int[] src) {
        byte[] dest = new byte[src.length];
        // Keeps only the low 8 bits of each value, so 0xe0 becomes the byte -32.
        for(int i = 0; i < dest.length; ++i) dest[i] = (byte)src[i];
        return dest;
    }

    public static String array2Hex(byte[] array) {
        StringBuilder sb = new StringBuilder();
        for (byte b : array) {
            // Masking with 0xFF gives two lowercase digits per byte: {0x0a, (byte)0xe0} becomes
            // "0ae0".
            String s = Integer.toHexString(b & 0xFF);
            sb.append((s.length() == 1) ? "0" + s : s);
        }
        return sb.toString();
    }

    public static String array2Hex(int[] array) {
        StringBuilder sb = new StringBuilder();
        for (int b : array) {
            // Values are not masked, so anything above 0xff prints more than two digits, for
            // example 0x1f4 as "1f4".
            String s = Integer.toHexString(b);
            sb.append((s.length() == 1) ? "0" + s : s);
        }
        return sb.toString();
    }

    protected static int arrayFind(byte[] array, byte value, int ini) {
        int idx = -1;

        for (int i = ini; i < array.length; i++) {
            if (array[i] == value) {
                idx = i;
                break;
            }
        }

        return idx;
    }

    protected static int arrayFind(byte[] array, byte value) {
        return arrayFind(array, value, 0);
    }

    /**
     * Returns the start of the first run in array that matches the low 8 bits of value, or -1 if
     * there is none; a null or empty pattern also gives -1. Example: array {1f,1f,04}, value
     * {1f,04}. i=0 matches, i=1 fails so the scan restarts at 1, which matches along with 04 at 2,
     * returning 1.
     */
    protected static int arrayFind(byte[] array, int[] value) {
        int p = -1;

        if (value == null || value.length == 0) return p;

        LogHelper.instance().d("array = " + array2Hex(array));
        LogHelper.instance().d("value = " + array2Hex(value));

        int pval = 0;
        for (int i = 0; i < array.length; i++) {
            LogHelper.instance().d("i = "+ i + " j = "+ pval + " p = "+ p + " array = "+ (array[i] & 0xFF) + " value = "+ (value[pval] & 0xFF));
            if ((array[i] & 0xFF) == (value[pval] & 0xFF)) {
                if (p == -1) p = i;

                pval++;
                if (pval >= value.length) return p;
            } else {
                // Restarts the search at the byte after the partial match's start
                if (p != -1) i = p;
                p = -1;
                pval = 0;
            }
        }

        return -1;
    }

    public abstract byte[] getBytes();

}
