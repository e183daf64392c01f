/*
 * Sends an erase frame in the format the connected device type needs and stores the caller's data
 * on the connection.
 */
package com.qualario.agsdlink510.protocol.operation;

import com.qualario.agsdlink510.bluetooth.BlueConnection;
import com.qualario.agsdlink510.protocol.Trama;
import com.qualario.agsdlink510.protocol.Trama23;
import com.qualario.agsdlink510.protocol.Trama45;
import com.qualario.agsdlink510.protocol.TramaTerm;

public class UnlinkGPSOperation extends Operation {

	public UnlinkGPSOperation(BlueConnection bc) {
		super(bc);
	}

	@Override
	public void execute(int numSer, Object data) {

		Trama45 trama45 = null;

		// numSer is used only in the Termotel frame; device types other than the two listed send
		// nothing.
		switch (blueConnection.getDeviceType()) {
		case Termotel:
			trama45 = new Trama45(
					TramaTerm.get(numSer, Trama.TRAMA_BORRADO));

			break;
		case MTi:
			trama45 = new Trama45(Trama23.get(Trama.TRAMA_BORRADO));
			break;
		default:
			break;
		}

		// data is stored only when a frame is sent, and it is neither cast nor checked.
		if (trama45 != null) {

			blueConnection.setUserData(data);
			blueConnection.send(trama45.getBytes());
		}
	}
}
