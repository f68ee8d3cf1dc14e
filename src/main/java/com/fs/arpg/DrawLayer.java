package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/**
 * A draw layer: the sprites and actors on it, kept in a list ordered by their y so that the lower
 * ones are drawn over the higher ones. GameData holds the three layers.
 */
public final class DrawLayer {

	private ListNode head;

	/** Places the sprite at (x, y) and keeps the list in depth order. */
	public final void place(Sprite sprite, int x, int y) {
		// Removed first, so a sprite is never on the list twice.
		remove(sprite);
		sprite.x = x;
		sprite.y = y;
		if (sprite instanceof MapActor) {
			((MapActor) sprite).posX = x;
			((MapActor) sprite).posY = y;
		}
		ListNode node = new ListNode();
		node.sprite = sprite;
		node.depth = y;
		// Ties go after existing nodes of the same depth (<= below), so the most recently placed
		// sprite draws on top.
		if (head == null || head.depth > y) {
			node.next = head;
			head = node;
			return;
		}
		ListNode at = head;
		while (at.next != null && at.next.depth <= y) {
			at = at.next;
		}
		node.next = at.next;
		at.next = node;
	}

	/** Takes the sprite off the layer. */
	public final void remove(Sprite sprite) {
		ListNode prev = null;
		for (ListNode at = head; at != null; prev = at, at = at.next) {
			if (at.sprite == sprite) {
				if (prev == null) {
					head = at.next;
				} else {
					prev.next = at.next;
				}
				return;
			}
		}
	}

	/** Advances the animation of everything on the layer. */
	public final void update() {
		for (ListNode at = head; at != null; at = at.next) {
			at.sprite.update();
		}
	}

	public final void render(Graphics g, int cameraX, int cameraY) {
		for (ListNode at = head; at != null; at = at.next) {
			at.sprite.render(g, cameraX, cameraY);
		}
	}

	/**
	 * Drops the list only; the sprites themselves are left as they are.
	 */
	public final void clear() {
		head = null;
	}
}
