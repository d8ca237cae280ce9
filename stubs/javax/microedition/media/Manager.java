/*
 * Stand-in for the phone's audio (MMAPI) Manager, for running the game on a PC.
 * MicroEmulator's Manager gives players that need a sound card and that close themselves when
 * a song ends, where a phone's player goes back to PREFETCHED. The players made here play
 * nothing aloud: they only last as long as the sound (a MIDI song's length from
 * javax.sound.midi, a WAV's from javax.sound.sampled) and then go back to PREFETCHED.
 * Only the call the game makes is here.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class Manager {

	private Manager() {
	}

	/** Reads the whole sound now; types "audio/midi" and "audio/x-wav". */
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (stream == null) {
			throw new IllegalArgumentException("no stream");
		}
		boolean midi = "audio/midi".equals(type);
		if (!midi && !"audio/x-wav".equals(type)) {
			throw new MediaException("unsupported content type: " + type);
		}
		// both readers below need a stream that supports mark and reset
		InputStream in = new BufferedInputStream(stream);
		try {
			if (midi) {
				return new SilentPlayer(MidiSystem.getSequence(in).getMicrosecondLength());
			}
			AudioInputStream wav = AudioSystem.getAudioInputStream(in);
			long frames = wav.getFrameLength();
			float rate = wav.getFormat().getFrameRate();
			if (frames < 0 || rate <= 0) {
				throw new MediaException("WAV of unknown length");
			}
			return new SilentPlayer((long) (frames * 1000000.0 / rate));
		} catch (InvalidMidiDataException e) {
			throw new MediaException("not a MIDI song: " + e.getMessage());
		} catch (UnsupportedAudioFileException e) {
			throw new MediaException("not a readable WAV: " + e.getMessage());
		} finally {
			in.close();
		}
	}

	/** Plays nothing, for as long as its sound lasts; it is its own volume control. */
	private static final class SilentPlayer implements Player, VolumeControl {

		private final long lengthNanos;
		private int state = UNREALIZED;
		/** Counts the starts, so that the timer of an earlier start never ends a later one. */
		private int starts;

		SilentPlayer(long lengthMicros) {
			lengthNanos = lengthMicros * 1000L;
		}

		public synchronized int getState() {
			return state;
		}

		public synchronized void realize() {
			checkNotClosed();
			if (state == UNREALIZED) {
				state = REALIZED;
			}
		}

		public synchronized void prefetch() {
			checkNotClosed();
			if (state < PREFETCHED) {
				state = PREFETCHED;
			}
		}

		public synchronized void start() {
			checkNotClosed();
			if (state == STARTED) {
				return;
			}
			state = STARTED;
			final int start = ++starts;
			final long end = System.nanoTime() + lengthNanos;
			Thread timer = new Thread("silent player") {
				public void run() {
					playUntil(start, end);
				}
			};
			timer.setDaemon(true);
			timer.start();
		}

		/** The end of the sound: back to PREFETCHED unless stopped, closed or started anew before it. */
		private synchronized void playUntil(int start, long end) {
			try {
				long left;
				while (starts == start && state == STARTED && (left = end - System.nanoTime()) > 0) {
					wait(left / 1000000L + 1);
				}
			} catch (InterruptedException e) {
				return;
			}
			if (starts == start && state == STARTED) {
				state = PREFETCHED;
			}
		}

		public synchronized void stop() {
			checkNotClosed();
			if (state == STARTED) {
				state = PREFETCHED;
				notifyAll();
			}
		}

		public synchronized void deallocate() {
			checkNotClosed();
			if (state >= PREFETCHED) {
				state = REALIZED;
				notifyAll();
			}
		}

		public synchronized void close() {
			state = CLOSED;
			notifyAll();
		}

		public synchronized Control getControl(String name) {
			checkNotClosed();
			if (state == UNREALIZED) {
				throw new IllegalStateException("player is not realized");
			}
			if (name.equals("VolumeControl") || name.equals("javax.microedition.media.control.VolumeControl")) {
				return this;
			}
			return null;
		}

		/** Required by Controllable (MicroEmulator's, not stood in for); the game does not call it. */
		public Control[] getControls() {
			// MMAPI throws IllegalStateException from getControls on an unrealized or closed
			// player; this stub hands itself back in any state.
			return new Control[] { this };
		}

		/** Nothing is heard, so the level is only kept within 0..100 and handed back. */
		public int setLevel(int level) {
			return Math.max(0, Math.min(100, level));
		}

		private void checkNotClosed() {
			if (state == CLOSED) {
				throw new IllegalStateException("player is closed");
			}
		}
	}
}
