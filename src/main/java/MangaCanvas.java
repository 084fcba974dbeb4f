/*
 * Draws the story on a full screen. An opening or closing splash slides down until a key is
 * pressed; after that, the current scene's picture sits at the top with its wrapped text or choice
 * list below, laid out by a TextPager. setScene and setChoiceMode mark the layout to be rebuilt on
 * the next paint. Keys scroll the pager or call back into the midlet to advance, choose or exit,
 * and the static state picks which drawing paint does.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MangaCanvas
extends FullCanvas {
	Scene scene = null;
	TextPager pager = null;
	Font font = null;
	Image[] images = new Image[1];
	int screenHeight = 0;
	int screenWidth = 0;
	private boolean choiceMode = false;
	/**
	 * Set whenever the scene or mode changes, so the next paint rebuilds the pager's line layout;
	 * it is cleared once the layout is rebuilt.
	 */
	private boolean redraw = false;
	/**
	 * Starts true and is set false only by the restart command. So hideNotify's alert appears only
	 * after a restart, and not once exit or the closing splash has set it back to true.
	 */
	private boolean exiting = true;

	MangaComic2 midlet;
	private int imageIndex = 0;
	private int imageCount = 0;

	// 0: opening splash, 1: closing splash, otherwise the story is shown
	public static int state = 0;

	private static int splashY = 0;
	private static Image splashImage = null;
	private static final String[] splashPaths = new String[]{"/i.png", "/o.png"};

	public MangaCanvas(MangaComic2 midlet, Scene scene) {
		this.midlet = midlet;
		this.scene = scene;
		this.loadImages();
		this.pager = new TextPager();
		this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.redraw = true;
	}

	public final void setScene(Scene scene) {
		this.scene = scene;
		this.loadImages();
		this.choiceMode = false;
		this.redraw = true;
		this.repaint();
	}

	public final void setChoiceMode(boolean choiceMode) {
		this.choiceMode = choiceMode;
		this.redraw = true;
		this.pager.reset();
		this.repaint();
	}

	public final int getSelectedIndex() {
		return this.pager.getSelectedIndex();
	}

	protected final void keyPressed(int keyCode) {
		// In a splash state any key ends the splash. The opening splash hands over to the midlet's
		// first view and the closing one to its pageView, and the image is dropped so a later
		// splash loads afresh.
		if (state == 0 || state == 1) {
			splashImage = null;
			splashY = 0;
			if (state == 0) {
				this.midlet.showView();
			}
			if (state == 1) {
				this.midlet.display.setCurrent(this.midlet.pageView);
			}
			state = 2;
			return;
		}
		int action = this.getGameAction(keyCode);
		// soft keys are passed through as their raw key codes
		if (keyCode == -6) {
			action = -6;
		} else if (keyCode == -7) {
			action = -7;
		}
		switch (action) {
			// The right soft key advances once the pager is on its last page, or picks the
			// selected choice while a choice list is shown.
			case -7: {
				if (this.pager.isAtEnd()) {
					this.midlet.advance();
				} else if (this.pager.isShowingHint()) {
					this.midlet.chooseOption();
				}
				break;
			}
			case -6: {
				// Marked as exiting first, so hiding the canvas does not raise the alert.
				this.exiting = true;
				this.midlet.notifyDestroyed();
				break;
			}
			case Canvas.UP: {
				this.pager.scrollUp();
				break;
			}
			case Canvas.FIRE: {
				if (this.choiceMode) {
					this.midlet.chooseOption();
				}
				break;
			}
			case Canvas.DOWN: {
				this.pager.scrollDown();
				break;
			}
		}
	}

	/**
	 * When hidden while not exiting, the canvas leaves choice mode and shows the alert, coming
	 * back to this canvas once the alert is dismissed.
	 */
	protected final void hideNotify() {
		if (!this.exiting) {
			this.midlet.alert.setTitle(MangaComic2.texts[9]);
			this.midlet.alert.setString(MangaComic2.texts[9]);
			this.removeCommand(this.midlet.chooseCommand);
			this.setChoiceMode(false);
			this.midlet.display.setCurrent(this.midlet.alert, this);
		}
	}

	public final void resetSize() {
		this.screenHeight = this.getHeight();
		this.screenWidth = this.getWidth();
	}

	protected final void paint(Graphics graphics) {
		int textTop = 0;
		int innerWidth = 0;
		int textWidth = 0;
		int innerHeight = 0;
		int textHeight = 0;
		graphics.setFont(this.font);
		if (this.screenHeight == 0) {
			this.resetSize();
		}
		switch (state) {
			case 0: 
			case 1: {
				graphics.setColor(0);
				try {
					if (splashImage == null) {
						splashImage = Image.createImage(splashPaths[state]);
						// Starting the centre half the image's height above the top puts the image
						// just out of view. At 5 pixels per 20 ms frame, a 100-pixel image on a
						// 208-pixel screen stops at 105, just past the middle, after 31 frames. It
						// keeps repainting after that until a key ends the splash.
						splashY = -splashImage.getHeight() / 2;
					}
				}
				catch (IOException exception) {
				}
				if (splashImage == null) break;
				// slide the splash image down to the middle of the screen
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				graphics.drawImage(splashImage, this.screenWidth / 2, splashY, Graphics.HCENTER | Graphics.VCENTER);
				if (splashY < this.screenHeight / 2) {
					splashY+=5;
				}
				try {
					Thread.sleep(20);
				}
				catch (InterruptedException interruptedException) {}
				this.repaint();
				return;
			}
			default: {
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				graphics.setColor(0);
				// a scene without a picture shows its text from the top
				if (this.images[this.imageIndex] != null) {
					graphics.drawImage(this.images[this.imageIndex], this.screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
					textTop = this.images[this.imageIndex].getHeight();
				}
				graphics.setColor(0, 0, 0);
				// Text is drawn from a point 3 pixels in and 1 below the picture. On a 176 by 208
				// screen with a 100-pixel picture, the pager gets 170 by 106 pixels.
				graphics.translate(3, textTop + 1);
				innerWidth = this.screenWidth - 4;
				textWidth = innerWidth - 2;
				innerHeight = this.screenHeight - textTop;
				textHeight = innerHeight - 2;
				// Wrapping runs only when redraw is set, because setText and setChoices also reset
				// the pager's scroll position.
				if (this.redraw) {
					if (this.choiceMode) {
						this.pager.setChoices(this, graphics, textWidth, textHeight, this.font, this.scene.getChoiceTitle(), this.scene.getChoices());
					} else {
						this.pager.setText(this, graphics, textWidth, textHeight, this.font, this.scene.getText());
					}
					this.redraw = false;
				}
				this.pager.paintText();
				// cycle through the scene's images
				if (this.imageCount > 1) {
					this.imageIndex = (this.imageIndex + 1) % this.imageCount;
					this.repaint();
					try {
						Thread.sleep(200);
					}
					catch (InterruptedException interruptedException) {}
				}
			}
		}
	}

	public final void setExiting(boolean exiting) {
		this.exiting = exiting;
	}

	private void loadImages() {
		try {
			this.imageIndex = 0;
			// a picture that is missing or does not load leaves the slot empty, not the last scene's
			this.images[0] = null;
			String[] paths = this.scene.getImagePaths();
			// images has one slot, so at most the first path is loaded. An empty path list leaves
			// the slot null and the count at zero.
			this.imageCount = Math.min(paths.length, 1);
			int index = 0;
			while (index < this.imageCount) {
				this.images[index] = Image.createImage(paths[index]);
				++index;
			}
		}
		catch (Exception exception) {}
	}
}
