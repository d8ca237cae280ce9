/*
 * Calls a screen receives: show and hide, per-tick paint and update, and back.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Screen {
	public void show();
	
	public void hide();

	public void paint(Graphics gc);

	public void update();

	public void back();
}
