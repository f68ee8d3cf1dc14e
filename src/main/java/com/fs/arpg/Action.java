/*
 * Reads actions from a stream. read checks a leading flag to pick the concrete subclass, lets that
 * subclass fill its own fields, then asks the animation cache for the animation keyed by the
 * loaded type. The type field is shared by all subclasses.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class Action {
	int type;

	/**
	 * A type of 0 marks the action as empty.
	 */
	public final boolean isEmpty() {
		if (type == 0) {
			return true;
		}
		return false;
	}

	protected abstract void readFrom(DataInputStream in) throws IOException;

	public abstract void apply(MapActor actor);

	public abstract short valueFor(int statType, int level, boolean isBuff);

	public int getCount() {
		return 1;
	}

	public int lookup(int first, int second) {
		return -1;
	}

	public boolean matches(MapActor actor) {
		return false;
	}

	public static Action read(DataInputStream in) throws IOException {
		Action eff;
		// Leading boolean picks the subclass: true is ConstantAction, false is FramedAction.
		if (in.readBoolean()) {
			eff = new ConstantAction();
		} else {
			eff = new FramedAction();
		}
		eff.readFrom(in);
		AnimationCache.getInstance().getAnimation(eff.type);
		return eff;
	}
}
