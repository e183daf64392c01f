/*
 * Builds and reads the inner frame format. A command prefix from a fixed table, optionally
 * followed by a MAC as text, gets a 0x00 lead byte and a CRC, is byte-escaped and is wrapped in
 * 0x02 ... 0x03. get builds outgoing frames from a type constant and getBytes serializes them.
 * parse finds a 0x02..0x03 span in received bytes, unescapes it and classifies it by searching for
 * known response prefixes, filling in type, MAC, link state and alias. setTramaRegistro must run
 * before a registration frame is built, because it fills the table slot that get reads.
 */
package com.qualario.agsdlink510.protocol;

import com.qualario.agsdlink510.util.LogHelper;

import java.io.ByteArrayOutputStream;

public class Trama23 extends Trama {

    public final static byte TRAMA_REGISTRO = 7;

    private final static byte inicioTrama = 0x02;
    private final static byte finTrama = 0x03;

    /**
     * Stays empty until setTramaRegistro runs, and the table below captures this initial empty
     * array in its last slot.
     */
    private static int[] tramaRegistro = new int[0];

    private final static int[] tramaBusqueda = { 0x1f, 0x04 };
    private final static int[] tramaConsulta = { 0x1f, 0x05, 0x02 };
    private final static int[] tramaBorrado = { 0x1f, 0x05, 0x00 };

    private final static int[] tramaInicioBusqGPS = { 0xe0, 0x04, 0x01 };
    private final static int[] tramaInicioBusqGPSError = { 0xe0, 0x04, 0x03 };
    private final static int[] tramaBusquedaGPS = { 0xe0, 0x04, 0x02 };
    private final static int[] tramaFinBusqGPS = { 0xe0, 0x04, 0x04 };
    private final static int[] tramaAsignacionGPS = { 0x1f, 0x05, 0x01 };

    private final static int[] tramaRespuestaConsulta = { 0xe0, 0x05, 0x02 };
    private final static int[] tramaRespuestaBorrado = { 0xe0, 0x05, 0x00 };
    private final static int[] tramaRespuestaAsignacionGPS = { 0xe0, 0x05, 0x01 };

    /**
     * Indexed by the Trama type constants: slots 0 to 6 follow TRAMA_BUSQUEDA through
     * TRAMA_ASIGNACION_GPS, and slot 7 is TRAMA_REGISTRO.
     */
    private final static int[][] tramas = {
        tramaBusqueda, tramaConsulta, tramaBorrado,
        tramaInicioBusqGPS, tramaBusquedaGPS, tramaFinBusqGPS, tramaAsignacionGPS, tramaRegistro
    };

    /**
     * For outgoing frames, the command bytes without framing. For parsed frames, the whole
     * unescaped frame with its start and end markers.
     */
    private byte[] data = null;

    public Trama23() {
    }

    public Trama23(byte[] tramaBytes) {
        int p = 0;

        // Decoded data still begins with the 0x02 marker, so the > 0 tests below skip index 0 and
        // accept only matches inside the frame.
        data = decodificar(tramaBytes);

        // The order of these tests decides the type when more than one prefix could match. With no
        // match, tipo stays -1 and mac stays empty.
        if ((p = arrayFind(data, tramaRespuestaConsulta)) > 0) {
            tipo = TRAMA_CONSULTA;
            parseMacEnlace(p + tramaRespuestaConsulta.length);
        } else if (arrayFind(data, tramaRespuestaBorrado) > 0) {
            tipo = TRAMA_BORRADO;
        } else if (arrayFind(data, tramaInicioBusqGPS) > 0) {
            tipo = TRAMA_INICIO_BUSQUEDA_GPS;
        } else if (arrayFind(data, tramaInicioBusqGPSError) > 0) {
            // An error reply to starting the GPS search is reported as the end of the search.
            tipo = TRAMA_FIN_BUSQUEDA_GPS;
        } else if (arrayFind(data, tramaFinBusqGPS) > 0) {
            tipo = TRAMA_FIN_BUSQUEDA_GPS;
        } else if ((p = arrayFind(data, tramaBusquedaGPS)) > 0) {
            tipo = TRAMA_BUSQUEDA_GPS;
            enlaceConectado = false;
            parseMacAlias(p + tramaBusquedaGPS.length);
        } else if ((p = arrayFind(data, tramaRespuestaAsignacionGPS)) > 0) {
            tipo = TRAMA_CONSULTA;
            // Parsed as a query reply; both prefixes are three bytes long, so the offset comes out
            // the same.
            parseMacEnlace(p + tramaRespuestaConsulta.length);
        }
    }

    public static void setTramaRegistro(String skey) {
        LogHelper.instance().d("setTramaRegistro");

        // Two fixed prefix bytes plus ten bytes read from 20 hex digits. A longer key overflows
        // the array, a shorter one leaves trailing zeros, and an odd length fails in substring.
        // Any failure is logged and the table is left unchanged.
        int[] key = new int[12];
        int offset = 0;

        try {
            key[offset++] = 0x16;
            key[offset++] = 0x04;

            for (int i = 0; i < skey.length(); i += 2) {
                String str = skey.substring(i, i + 2);
                key[offset++] = Integer.parseInt(str, 16);
            }

            tramaRegistro = key;
            // Both the field and the table slot are set, because the table holds its own reference
            // to the old array.
            tramas[TRAMA_REGISTRO] = key;
        } catch (Exception e) {
            LogHelper.instance().e(e.getMessage(), e);
        }
    }

    @Override
    public byte[] getBytes() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // The CRC covers the 0x00 lead byte plus data and is then appended high byte first.
        // Example: data {1f,04} becomes 00 1f 04 crcHi crcLo; escaping turns 00 into A7, giving 02
        // A7 1f 04 ... 03.
        os.write(0x00);
        // data must be set. A frame from the no-argument constructor, or from get with a type
        // outside the table, has null data and throws here.
        os.write(data, 0, data.length);

        int crc = crc16(os.toByteArray());
        LogHelper.instance().d(this, "crc = " + crc);

        os.reset();

        os.write(0x00);
        os.write(data, 0, data.length);
        os.write(new byte[]{ (byte)((crc >> 8) & 0xFF), (byte)(crc & 0xFF) }, 0, 2);

        byte [] tdata = codificar(os.toByteArray());

        os.reset();
        os.write(inicioTrama);
        os.write(tdata, 0, tdata.length);
        os.write(finTrama);

        return os.toByteArray();
    }

    public static Trama23 get(byte tipoTrama) {
        Trama23 trama = null;

        // A type at or past the table length gives a frame with null data.
        if (tipoTrama < tramas.length) {
            trama = new Trama23();
            trama.data = int2byte(tramas[tipoTrama]);
        } else {
            trama = new Trama23();
        }

        return trama;
    }

    public static Trama23 get(byte tipoTrama, String mac) {
        Trama23 trama;

        if (tipoTrama < tramas.length) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            bos.write(int2byte(tramas[tipoTrama]), 0, tramas[tipoTrama].length);

            // The MAC is sent as text with colons turned into dots, so "AA:BB" goes out as
            // "AA.BB"; parseMacEnlace reverses this.
            byte[] bmac = mac.replace(":", ".").getBytes();
            bos.write(bmac, 0, bmac.length);

            trama = new Trama23();
            trama.data = bos.toByteArray();
        } else {
            trama = new Trama23();
        }

        return trama;
    }

    public static Trama23 parse(byte[] data) {
        Trama23 trama23;

        try {
            int posIniTrama = arrayFind(data, inicioTrama);
            if (posIniTrama < 0) throw new Exception("Inicio trama");

            LogHelper.instance().d("posIniTrama = " + posIniTrama);

            // The end marker is searched for from the start marker onward, so a 0x03 before it is
            // ignored. Both markers stay in the copied span.
            int posFinTrama = arrayFind(data, finTrama, posIniTrama);
            if (posFinTrama < 0) throw new Exception("Fin trama");

            LogHelper.instance().d("posFinTrama = " + posFinTrama);

            byte[] trama = new byte[posFinTrama - posIniTrama + 1];
            LogHelper.instance().d("trama = " + array2Hex(trama));

            System.arraycopy(data, posIniTrama, trama, 0, trama.length);

            trama23 = new Trama23(trama);
        } catch (Exception e) {
            LogHelper.instance().e(e.getMessage(), e);
            // Missing markers or any parse error give null, which Trama23Buffer skips.
            trama23 = null;
        }

        return trama23;
    }

    // Escapes the frame control bytes with a 0x10 prefix; 0x00 is sent as 0xA7
    private byte[] codificar(byte[] trama) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        for (int i = 0; i < trama.length; i++) {
            switch (trama[i] & 0xFF) {
                case 0x02: os.write(0x10); os.write(0x82); break;
                case 0x03: os.write(0x10); os.write(0x83); break;
                case 0x00: os.write(0xA7); break;
                case 0x0D: os.write(0x10); os.write(0x30); break;
                case 0x10: os.write(0x10); os.write(0x90); break;
                // 0xA7 itself must be escaped (10 80) so that a real 0xA7 is not read back as
                // 0x00. For example, 00 A7 encodes as A7 10 80.
                case 0xA7: os.write(0x10); os.write(0x80); break;
                default: os.write(trama[i]); break;
            }
        }

        return os.toByteArray();
    }

    private byte[] decodificar(byte[] trama) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // level is 1 right after a 0x10 escape byte. The next byte is mapped back and level
        // returns to 0. Unknown escaped bytes pass through as they are, and a trailing 0x10 is
        // dropped.
        int level = 0;

        for (int i = 0; i < trama.length; i++) {
            if (level == 0) {
                switch (trama[i]) {
                    case 0x10: level = 1; break;
                    case (byte)0xA7: os.write(0x00); break;
                    default: os.write(trama[i]); break;
                }
            } else {
                switch (trama[i]) {
                    case (byte)0x82: os.write(0x02); break;
                    case (byte)0x83: os.write(0x03); break;
                    case (byte)0x80: os.write(0xA7); break;
                    case (byte)0x30: os.write(0x0D); break;
                    case (byte)0x90: os.write(0x10); break;
                    default: os.write(trama[i]); break;
                }

                level = 0;
            }
        }

        return os.toByteArray();
    }

    private void parseMacEnlace(int p) {
        try {
            mac = "";

            // The last three bytes are the two CRC bytes and the 0x03 end marker, so they are left
            // out.
            byte[] dataString = new byte[data.length - p - 3];
            System.arraycopy(data, p, dataString, 0, dataString.length);

            // The first byte after the prefix is the link flag. It is also part of the string
            // below, where trim() removes it when it is a control byte such as 0x00 or 0x01.
            enlaceConectado = (dataString[0] != 0);

            LogHelper.instance().d("enlaceConectado = " + enlaceConectado + " dataString[0] = " + dataString[0]);
            LogHelper.instance().d("dataString = " + array2Hex(dataString));

            mac = new String(dataString).trim().replace(".", ":");

            LogHelper.instance().d("mac = " + mac);
        } catch (Exception e) {
            LogHelper.instance().e(e.getMessage(), e);
        }
    }

    private void parseMacAlias(int ini) {
        try {
            mac = "";

            byte[] dataString = new byte[data.length - ini - 3];
            System.arraycopy(data, ini, dataString, 0, dataString.length);

            LogHelper.instance().d("dataString = " + array2Hex(dataString));

            // MAC and alias are separated by a double quote. Without one, elem[1] throws and the
            // error is logged, leaving mac set and alias unchanged.
            String[] elem = new String(dataString).trim().replace(".", ":").split("\"");
            mac = elem[0];
            alias = elem[1];

            LogHelper.instance().d("mac = " + mac);
            LogHelper.instance().d("alias = " + alias);
        } catch (Exception e) {
            LogHelper.instance().e(e.getMessage(), e);
        }
    }
}
