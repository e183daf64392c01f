/*
 * Base for commands that send a frame over the connection given at construction; execute takes a
 * frame counter and command-specific data.
 */
package com.qualario.agsdlink510.protocol.operation;

import com.qualario.agsdlink510.bluetooth.BlueConnection;

public abstract class Operation {

	protected BlueConnection blueConnection = null;
	
	public Operation(BlueConnection bc) {
		
		this.blueConnection = bc;
	}
	
	public abstract void execute(int numSer, Object data);
}
