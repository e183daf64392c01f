/*
 * Sends a frame that assigns a GPS unit, given by its MAC address, to the connected device, with
 * the frame format chosen by device type.
 */
package com.qualario.agsdlink510.protocol.operation;

import com.qualario.agsdlink510.bluetooth.BlueConnection;
import com.qualario.agsdlink510.protocol.Trama;
import com.qualario.agsdlink510.protocol.Trama23;
import com.qualario.agsdlink510.protocol.Trama45;
import com.qualario.agsdlink510.protocol.TramaTerm;
import com.qualario.agsdlink510.util.LogHelper;

public class LinkGPSOperation extends Operation {

	public LinkGPSOperation(BlueConnection bc) {
		super(bc);
	}

	@Override
	public void execute(int numSer, Object data) {

		try {
			// data must be a String; it is lower-cased with colons turned to dots, e.g. "AA:BB"
			// becomes "aa.bb", the reverse of the dot-to-colon step in TramaTerm's parsers.
			String mac = (String) data;
			mac = mac.toLowerCase();
			mac = mac.replace(":", ".");

			Trama45 tramaLink = null;

			switch (blueConnection.getDeviceType()) {
			case Termotel:
				tramaLink = new Trama45(
						TramaTerm.get(numSer, Trama.TRAMA_ASIGNACION_GPS, mac));
				break;
			case MTi:
				tramaLink = new Trama45(Trama23.get(Trama.TRAMA_ASIGNACION_GPS, mac));
				break;
			default:
				break;
			}

			// Other device types leave tramaLink null, so nothing is stored or sent.
			if (tramaLink != null) {

				blueConnection.setUserData(data);
				blueConnection.send(tramaLink.getBytes());
			}
		} catch (Exception e) {
			LogHelper.instance().e(this, e.getMessage(), e);
		}
	}
}
