/*
 * Drains the receive buffer. Each pass has Trama45 cut out and decrypt one outer frame, then
 * parses the inner frame and hands it to the listener. When no complete frame remains, the
 * leftover bytes stay in buff for the next call.
 */
package com.qualario.agsdlink510.protocol;

import com.qualario.agsdlink510.util.LogHelper;

public class Trama23Buffer extends TramaBuffer {

    protected synchronized void process() {
        try {
            while (buff.size() > 0) {
                Trama45 trama45 = new Trama45(buff);
                Trama23 trama23 = Trama23.parse(trama45.getBytes());
                if (trama23 != null) {
                    LogHelper.instance().d(this, "trama23.length = " + trama23.getBytes().length);

                    if (listener != null) listener.onTramaReceived(trama23);
                }
            }
        } catch (Trama45.TramaNoEncontradaException ee) {
            LogHelper.instance().w(this, "Trama no encontrada");
        } catch (Exception e) {
            LogHelper.instance().e(this, e.getMessage(), e);
        }
    }
}
