/*
 * A single shared controller plays MIDI tracks stored in a pack archive. requestTrack and
 * loadState only record the wanted track and set pendingLoad. tick, called once per frame, applies
 * that request and then, while music is enabled, creates and starts the player for currentTrack on
 * a later call. Volume steps 0 to 5 map to 0 to 100 on the player's VolumeControl, and stepping to
 * 0 disables playback.
 */
package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
	private static MusicPlayer instance;
	/**
	 * When false, tick never starts playback. mute, volume level 0 and a failed player creation
	 * all clear it.
	 */
	public boolean enabled = true;
	private Player player;
	private boolean pendingLoad;
	private String requestedTrack;
	/**
	 * While set, tick only counts frames and resume does not start the player.
	 */
	boolean paused;
	private VolumeControl volume;
	public int volumeLevel = 3;
	public boolean playing;
	private String currentTrack;
	private PackArchive archive;
	private int delayFrames;
	private int frameCount;

	private MusicPlayer() {
		archive = new PackArchive("/music.idx", "/music.pkg");
	}

	public static synchronized MusicPlayer getInstance() {
		if (instance == null) {
			instance = new MusicPlayer();
		}
		return instance;
	}

	final void loadState(DataInputStream in) {
		try {
			pendingLoad = true;
			requestedTrack = in.readUTF();
			// saveState wrote a missing track as an empty string.
			if (requestedTrack.length() == 0)
				requestedTrack = null;
		} catch (Exception ex) {
			return;
		}
	}

	final void saveState(DataOutputStream out) {
		try {
			if (requestedTrack == null)
				out.writeUTF("");
			else {
				out.writeUTF(requestedTrack);
			}
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * closePlayer nulls player on success. The second close handles a player left set because stop
	 * or close threw. Clearing currentTrack keeps tick from restarting it.
	 */
	public final void release() {
		closePlayer();
		if (player != null) {
			player.close();
			player = null;
		}
		currentTrack = null;
	}

	/**
	 * Cycles upward through 0 to 5, wrapping from 5 to 0, which mutes and closes the player.
	 */
	public final void volumeUp() {
		if (volumeLevel < 5) {
			volumeLevel++;
			if (volumeLevel > 0) {
				enabled = true;
			}
		} else {
			volumeLevel = 0;
			enabled = false;
			closePlayer();
		}
		setVolume(volumeLevel);
	}

	/**
	 * Stepping down to 0 mutes. Wrapping from 0 to 5 re-enables music.
	 */
	public final void volumeDown() {
		if (volumeLevel > 0) {
			volumeLevel--;
			if (volumeLevel == 0) {
				enabled = false;
				closePlayer();
			}
		} else {
			volumeLevel = 5;
			enabled = true;
		}
		setVolume(volumeLevel);
	}

	/**
	 * The level times 20 gives the player's 0 to 100 scale, so 3 becomes 60. With no VolumeControl
	 * the level is only stored, and startTrack applies it to the next player.
	 */
	private void setVolume(int value) {
		volumeLevel = value;
		if (volume == null)
			return;
		volume.setLevel(value * 20);
	}

	/**
	 * Returns early when the same track already has a live player. Otherwise it loads the bytes,
	 * prefetches with short pauses and keeps the first VolumeControl. Any failure disables music.
	 * A loop count of 0 becomes -1, which loops without end.
	 */
	private void startTrack(String name, String type, int loops) {
		if (player != null && name != null && name.equals(currentTrack))
			return;
		currentTrack = name;
		try {
			closePlayer();
			byte[] data = archive.readBytes(name);
			player = Manager.createPlayer(new ByteArrayInputStream(data), type);
			Thread.sleep(20L);
			player.prefetch();
			Thread.sleep(20L);
			Control[] controls = player.getControls();
			for (int i = 0; i < controls.length; i++) {
				if (controls[i] instanceof VolumeControl) {
					volume = (VolumeControl) controls[i];
					break;
				}
			}
			setVolume(volumeLevel);
		} catch (Exception ex) {
			enabled = false;
		}
		if (player != null) {
			if (loops == 0) {
				loops = -1;
			}
			try {
				player.setLoopCount(loops);
			} catch (Exception e) {
				return;
			}
		}
	}

	private void resume() {
		if (!enabled)
			return;
		if (player == null)
			return;
		if (playing)
			return;
		try {
			if (paused)
				return;
			player.start();
			playing = true;
		} catch (Exception ex) {
			return;
		}
	}

	public final void stop() {
		closePlayer();
	}

	/**
	 * On success it also drops the VolumeControl, so setVolume only stores the level until a new
	 * player exists.
	 */
	private void closePlayer() {
		if (player == null)
			return;
		try {
			playing = false;
			player.stop();
			player.close();
			player = null;

			volume = null;
		} catch (Exception ex) {
			return;
		}
	}

	public final void mute() {
		enabled = false;
		closePlayer();
		volumeLevel = 0;
	}

	/**
	 * A pending request takes a whole tick by itself. If music is disabled or no player exists,
	 * the request simply becomes currentTrack. If a different track is playing, its player is
	 * closed, and a later tick starts the new track through startTrack and resume.
	 */
	public final void tick() {
		frameCount++;
		if (paused)
			return;
		if (delayFrames > 0) {
			delayFrames--;
			return;
		}
		if (pendingLoad) {
			pendingLoad = false;
			if (!enabled) {
				currentTrack = requestedTrack;
				return;
			}
			if (player == null) {
				currentTrack = requestedTrack;
				return;
			}
			// A null request, from an empty saved name, keeps the current track.
			if (requestedTrack != null && !requestedTrack.equals(currentTrack)) {
				closePlayer();
				currentTrack = requestedTrack;
			}
			return;
		}
		if (enabled && currentTrack != null) {
			if (player == null) {
				startTrack(currentTrack, "audio/midi", -1);
				playing = false;
				resume();
			} else if (!playing) {
				resume();
			}
		}
	}

	public final void requestTrack(String track) {
		if (track == null)
			return;
		pendingLoad = true;
		requestedTrack = track;
	}
}
