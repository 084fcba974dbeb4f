/*
 * Shows one picture centred on a black full screen. It carries the midlet's info, help and restart
 * commands and sends their events to the midlet's commandAction.
 */
import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CoverCanvas
extends FullCn {
	// zero until the first paint
	int width = 0;
	int height;
	int centerY;
	int centerX;
	MangaComic2 midlet = null;
	Image image = null;

	public CoverCanvas(MangaComic2 midlet, Image image) {
		this.midlet = midlet;
		this.image = image;
		this.addCommand(this.midlet.infoCommand);
		this.addCommand(this.midlet.helpCommand);
		this.addCommand(this.midlet.restartCommand);
		this.setCommandListener(this.midlet);
	}

	protected final void paint(Graphics graphics) {
		// The size and centre are measured once, on the first paint, and reused after that. With
		// no image, nothing is drawn at all.
		if (this.width == 0) {
			this.width = this.getWidth();
			this.height = this.getHeight();
			this.centerX = this.width / 2;
			this.centerY = this.height / 2;
		}
		if (this.image != null) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.width, this.height);
			graphics.drawImage(this.image, this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
}
