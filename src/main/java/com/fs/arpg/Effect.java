/*
 * Holds one timed status effect on a MapActor, picked by type: 0 holds the target and can capture
 * the hero, 1 deals damage periodically, 2 drains life to heal the hero, and 3 reflects a share of
 * attack damage. update counts duration down on each call and clears active when it runs out, and
 * save and load write and read the same five fields in the same order.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Effect {
	int type;
	boolean active = true;
	private int amount;
	private int damage;
	private int duration;

	/**
	 * value becomes amount for every type, the duration for type 0, and the per-hit damage for
	 * type 1, which starts with duration 50.
	 */
	public Effect(int type, int value) {
		this.type = type;
		if (type == 0) {
			this.duration = value;
		}
		if (type == 1) {
			this.damage = value;
			this.duration = 50;
		}
		this.amount = value;
	}

	public final boolean isHold() {
		if (type == 0)
			return true;
		return false;
	}

	public final void reflectDamage(MapActor depender) {
		switch (this.type) {
		case 3:
			depender.takeHit(GameData.hero,
					depender.getAttackDamage() * this.amount / 100);
			break;
		default:
			break;
		}
	}

	public final void drainLife(MapActor target) {
		switch (this.type) {
		case 2:
			// Integer percent: fullHealth 80 and amount 25 heal 20.
			int count = target.fullHealth * this.amount / 100;
			GameData.hero.heal(count);
			GameData.battleManager.showMessage("吸取生命".toCharArray());
			break;
		default:
			return;
		}
	}

	public final void update(MapActor target) {
		--this.duration;
		// Type 2 never expires here; types 2 and 3 start with duration 0, so a new type 3 effect
		// goes inactive on its first update.
		if (this.duration <= 0 && this.type != 2) {
			this.active = false;
			if (this.type == 0) {
				target.waiting = false;
			}
			return;
		}
		switch (this.type) {
		case 0:
			target.waiting = true;
			if (target.actionState != 10) {
				target.actionState = 10;
				target.activate();
			}
			if (GameData.hero.isCaptured) {
				return;
			}
			int dx = target.x - GameData.hero.x;
			int dy = target.y - GameData.hero.y;
			// The hero is captured when it is under 64 away horizontally and 32 vertically and its
			// flipped flag matches the side the target is on.
			if (Math.abs(dy) < 32 && Math.abs(dx) < 64
					&& (dx > 0 && GameData.hero.flipped
					|| dx < 0 && !GameData.hero.flipped)) {
				GameData.hero.isCaptured = true;
				return;
			}
			break;
		case 1:
			// Damage lands only on ticks that are multiples of 8.
			if ((MainCanvas.ticks & 7) != 0) {
				return;
			}
			target.takeHit(GameData.hero, this.damage);
			break;
		default:
			break;
		}
	}

	public final void render(Graphics g, MapActor map, int viewportX, int viewportY) {
		if (this.type == 0) {
			// The effect sprite is positioned using Unit.sharedPoint. map is then left with
			// MapActor.sharedPoint.
			map.getDrawBounds(Unit.sharedPoint);
			GameData.battleManager.effectSprite.x = map.x;
			GameData.battleManager.effectSprite.y = map.y - Unit.sharedPoint.getHeight();
			GameData.battleManager.effectSprite.draw(g, viewportX, viewportY);
			map.getDrawBounds(MapActor.sharedPoint);
			int n = map.x - viewportX;
			int n2 = map.y - viewportY - MapActor.sharedPoint.getHeight()
					- 5;
			GameData.battleManager.poisonSprite.animation.drawFrame(g,
					4, MainCanvas.frames % 3,
					n, n2, GameData.battleManager.poisonSprite);
		}
	}

	final void save(DataOutputStream dos) throws IOException {
		dos.writeBoolean(this.active);
		dos.writeInt(this.amount);
		dos.writeInt(this.duration);
		dos.writeInt(this.damage);
		dos.writeShort(this.type);
	}

	final void load(DataInputStream dis) throws IOException {
		this.active = dis.readBoolean();
		this.amount = dis.readInt();
		this.duration = dis.readInt();
		this.damage = dis.readInt();
		this.type = dis.readShort();
	}
}
