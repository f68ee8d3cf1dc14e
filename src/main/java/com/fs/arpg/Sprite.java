/*
 * Plays a directional frame animation taken from AnimationCache. direction picks a frame group;
 * tick advances frame after frameDelay ticks and loops back to the first frame after the last.
 * draw culls against the viewport before drawing. lastFrame and frameDelay are cached for the
 * current group, so reset or resetAnimation must follow a change of direction or animation. Part
 * images are released and tinted through ImageCache.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

public class Sprite {

	SpriteFrames animation;
	SpriteFrames pendingFrames;
	short[] partIds;
	int[] partOffsets;
	boolean singleImage, active;
	short singlePartId;
	Sprite parent;

	/** Temporary rect shared by animation frames */
	static Rect sharedPoint = new Rect();

	public Sprite() {
	}

	/**
	 * Looks up the animation, lets the cache prepare this sprite, starts at frame 0, then takes a
	 * reference on animId.
	 */
	public Sprite(final short animId) {
		this();
		animation = AnimationCache.getInstance().getAnimation(
				animId);
		AnimationCache.getInstance().prepareAnimation(this);
		reset();
		AnimationCache.getInstance().acquire(animId);
	}

	int screenX, x, y;
	private int screenY;
	public short direction;
	public short pendingDirection;

	public void render(Graphics g, final int cameraX, final int cameraY) {
		draw(g, cameraX, cameraY);
	}

	public void update() {
		tick();
	}

	public final void reset() {
		frame = 0;
		frameTick = 0;
		lastFrame = animation.getGroupSize(direction) - 1;
		updateFrameDelay();
	}

	public final void draw(Graphics g, final int cameraX,
			final int cameraY) {
		// Fills the shared static rect with the frame's bounds, then moves it to screen space;
		// every draw overwrites it, so its contents last only until the next call.
		animation.getDrawBounds(direction, frame, sharedPoint);
		screenX = x - cameraX;
		screenY = y - cameraY;
		sharedPoint.translate(screenX, screenY);
		if (!view.intersects(sharedPoint)) {
			return;
		}
		animation.drawFrame(g, direction, frame, screenX, screenY, this);
	}

	public final void tick() {
		if (isLastFrame()) {
			restart();
		} else {
			advanceFrame();
		}
	}

	public final void advanceFrame() {
		frameTick++;
		// frameTick counts the ticks spent on the current frame.
		if (frameTick < frameDelay) {
			return;
		}

		frameTick = 0;
		// At the last frame, the tick counter still wraps but the frame holds; through tick,
		// isLastFrame restarts the animation before this point is reached.
		if (frame < lastFrame) {
			frame++;
			updateFrameDelay();
		} else {
			return;
		}
	}

	public final boolean isLastFrame() {
		// True only on the final tick of the last frame: with lastFrame 2 and a delay of 3, that
		// is frame 2 with frameTick 2.
		if (frame != lastFrame || frameTick != frameDelay - 1)
			return false;
		return true;
	}

	void restart() {
		resetAnimation();
	}

	/**
	 * Does the same steps as reset; restart calls this overridable method.
	 */
	public void resetAnimation() {
		frame = 0;
		frameTick = 0;
		lastFrame = animation.getGroupSize(direction) - 1;
		updateFrameDelay();
	}

	public byte frame;
	public byte frameTick;
	private int lastFrame;
	private int frameDelay;

	private void updateFrameDelay() {
		short start = animation.groupStart[direction];
		frameDelay = animation.frameDelays[start + frame];
		// A zero entry is treated as 1, so isLastFrame, which compares against frameDelay - 1, can
		// still match and let the animation loop.
		if (frameDelay == 0) {
			frameDelay = 1;
		}
	}

	public int typeId;

	void release() {
		AnimationCache.getInstance().release(
				animation.groupCount);
		// visible selects the single-part image. Otherwise every id in partIds is released,
		// following the same rule as setAlpha.
		if (singleImage) {
			ImageCache.getInstance().releaseRef(singlePartId);
		} else {
			int i = 0, len = partIds.length;
			for (; i < len; i++) {
				ImageCache.getInstance().releaseRef(partIds[i]);
			}
		}
	}

	/**
	 * Keeps the Rect object that MainCanvas.viewport referred to at construction.
	 */
	private Rect view = MainCanvas.viewport;

	public final void getBodyBox(Rect point) {
		animation.getBodyBox(direction, frame, point);
	}

	public void getAttackBox(Rect referencePoint) {
		animation.getAttackBox(direction, frame, referencePoint);
	}

	public final void getDrawBounds(Rect referencePoint) {
		animation.getDrawBounds(direction, frame, referencePoint);
	}

	/**
	 * Applies the colour to the single part image or to every part id, making the same choice that
	 * release makes.
	 */
	final void setAlpha(int color) {
		if (singleImage) {
			ImageCache.getInstance().setAlpha(singlePartId, color);
		} else {
			int i = 0, len = partIds.length;
			for (; i < len; i++) {
				ImageCache.getInstance().setAlpha(
						partIds[i], color);
			}
		}
	}

	/**
	 * Asks the cache to prepare this sprite again, without touching frame state.
	 */
	final void register() {
		AnimationCache.getInstance().prepareAnimation(this);
	}
}
