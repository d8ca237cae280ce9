package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Starts the game on the first startApp: reads back the saved volumes, shows the canvas and starts
 * its loop.
 */
public final class GameController {

	public GameController(MIDlet midlet, GameApp canvas) {
		try {
			// The "sound" record is written by the title's volume page: music volume, then effects.
			RecordStore rs = RecordStore.openRecordStore("sound", true);
			// A new store has no record yet; the volumes then keep their current values.
			if (rs.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				SoundPlayer.getInstance().midiVolume = in.readInt();
				SoundPlayer.getInstance().wavVolume = in.readInt();
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		// Any failure reading the record is ignored, so the canvas is always shown and its loop
		// started.
		Display.getDisplay(midlet).setCurrent(canvas);
		canvas.startThread();
	}
}
