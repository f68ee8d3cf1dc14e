/*
 * An action whose values are fixed numbers read once from the stream. apply sets an actor's speed
 * from one of two bytes, chosen by the actor's move direction. valueFor returns one of two stored
 * shorts.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

public final class ConstantAction extends Action {
	private byte typeA;
	private byte typeB;
	private short valueA;
	private short valueB;

	public ConstantAction() {
	}

	/**
	 * Stream order is two bytes, the type short, valueA, one short that is skipped, then valueB.
	 */
	@Override
	protected final void readFrom(DataInputStream in) throws IOException {
		this.typeA = in.readByte();
		this.typeB = in.readByte();
		this.type = in.readShort();
		this.valueA = in.readShort();
		in.readShort();
		this.valueB = in.readShort();
	}

	@Override
	public final void apply(MapActor actor) {
		// When both bytes are zero the actor stops, whatever its direction.
		if (typeA == 0 && typeB == 0) {
			actor.speed = 0;
			return;
		}
		// Directions 0 and 1 take typeB, 2 and 3 take typeA. Other directions leave speed as
		// it was.
		switch (actor.moveDirection) {
			case 0:
			case 1:
				actor.speed = typeB;
				break;
			case 2:
			case 3:
				actor.speed = typeA;
				break;
		}
	}

	@Override
	public final short valueFor(int statType, int statIndex, boolean isBuff) {
		// Stat types 2 and 3 pick a value directly. Any other type picks by isBuff, so valueFor(7,
		// x, true) returns valueB.
		switch (statType) {
			case 2:
				return valueA;
			case 3:
				return valueB;
			default:
				if (isBuff) return valueB;
				else return valueA;
		}
	}
}
