/*
 * Callback through which a frame buffer hands each parsed frame onward.
 */
package com.qualario.agsdlink510.protocol;

public interface TramaBufferListener {

	void onTramaReceived(Trama tramaReceived);

}
