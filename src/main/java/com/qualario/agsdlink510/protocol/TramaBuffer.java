/*
 * Collects incoming bytes in one shared stream and leaves it to a subclass to turn them into
 * frames, which are reported through the listener.
 */
package com.qualario.agsdlink510.protocol;

import com.qualario.agsdlink510.util.LogHelper;

import java.io.ByteArrayOutputStream;

public abstract class TramaBuffer {

	protected ByteArrayOutputStream buff = new ByteArrayOutputStream();
	
	protected TramaBufferListener listener = null;

	public TramaBufferListener getListener() {
		return listener;
	}

	public void setListener(TramaBufferListener listener) {
		this.listener = listener;
	}

	/**
	 * Null or empty input is ignored; otherwise process runs once per call and sees all bytes
	 * gathered in buff.
	 */
	public void add(byte[] data) {
		if (data != null && data.length != 0) {
			buff.write(data, 0, data.length);
			
			LogHelper.instance().d(this,
					"add data=" + Trama.array2Hex(data) + " buff="
							+ Trama.array2Hex(buff.toByteArray()));

			process();
		}
	}
	
	protected abstract void process();
}
