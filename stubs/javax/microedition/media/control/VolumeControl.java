/*
 * Stand-in for the phone's audio (MMAPI) volume control, used with the silent Player
 * stand-in that replaces MicroEmulator's sound-card player. Only setLevel is called by the game.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VolumeControl extends Control {

	/** Sets the level, 0 to 100, and returns the level now in force. */
	int setLevel(int level);
}
