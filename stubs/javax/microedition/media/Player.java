/*
 * Stand-in for the phone's audio (MMAPI) Player, for running the game on a PC.
 * MicroEmulator's own player needs a sound card and closes itself at the end of a song,
 * where a phone goes back to PREFETCHED; this one plays silently and behaves like the phone.
 * It lists only what the game calls. Like MicroEmulator's, it is an interface, so the game's
 * classes, compiled against MicroEmulator, link to it unchanged.
 */
package javax.microedition.media;

public interface Player extends Controllable {

	int CLOSED = 0;
	int UNREALIZED = 100;
	int REALIZED = 200;
	int PREFETCHED = 300;
	int STARTED = 400;

	int getState();

	void realize() throws MediaException;

	void prefetch() throws MediaException;

	/** Plays the sound from its start; at its end the player is PREFETCHED again. */
	void start() throws MediaException;

	/** Back to PREFETCHED; the next start() plays from the beginning. */
	void stop() throws MediaException;

	void deallocate();

	void close();
}
