package com.qualario.agsdlink510.protocol;

import com.qualario.agsdlink510.util.LogHelper;

import java.io.UnsupportedEncodingException;

public class TramaTermBuffer extends TramaBuffer {

	@Override
	protected synchronized void process() {
		
		try {
			// Keeps extracting frames until the buffer is empty; the loop ends on
			// TramaNoEncontradaException when only a partial frame remains or a stray start byte
			// was dropped.
			while (buff.size() > 0) {
				Trama45 trama45 = new Trama45(buff);
				
				TramaTerm tramaTerm = TramaTerm.parse(0, new String(trama45.getBytes(), "UTF-8"));
				
				// Unparseable frames are dropped silently and the loop continues.
				if (tramaTerm != null) {
					
					LogHelper.instance().d(this, "TramaTerm = " + tramaTerm.getData()
							+ " tipo = " + tramaTerm.getTipo());
					
					if (listener != null) {
						listener.onTramaReceived(tramaTerm);
					}
				}
			}
		} catch (Trama45.TramaNoEncontradaException e) {
			LogHelper.instance().w(this, "Trama no encontrada");
		} catch (UnsupportedEncodingException e) {
			LogHelper.instance().e(this, e.getMessage(), e);
		} catch (Exception e) {
			LogHelper.instance().e(this, e.getMessage(), e);
		}
	}

}
