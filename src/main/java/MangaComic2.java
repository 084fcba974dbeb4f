/*
 * Runs the story. The constructor reads one Scene per line of mangascenes.txt and up to ten
 * interface strings from text.txt, failing with a RuntimeException if either resource is absent.
 * It then builds the commands, the optional cover view from scene 0's cover image and a shared
 * alert. Scenes link by index through getNextScenes, with -1 ending the story. advance and
 * chooseOption move sceneIndex along those links and hand the new scene to the MangaCanvas, while
 * commandAction routes command events to them.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MangaComic2
extends MIDlet
implements CommandListener {
	/**
	 * Interface strings by fixed position: the command labels come from slots 0, 1, 2, 4, 5 and 6,
	 * and the info, help and hide alerts show slots 8, 7 and 9.
	 */
	protected static final String[] texts = new String[10];
	protected Display display = null;
	private Scene[] scenes = new Scene[20];

	protected Command exitCommand;
	protected Command nextCommand;
	protected Command restartCommand;
	protected Command infoCommand;
	protected Command helpCommand;
	protected Command chooseCommand;

	protected Alert alert;
	protected FullCn pageView = null;

	private MangaCanvas canvas = null;
	private int sceneIndex = 0;

	public MangaComic2() {
		InputStream inputStream = null;
		int count = 0;
		String line = null;
		InputStream textStream = null;
		if ((inputStream = this.getClass().getResourceAsStream("/mangascenes.txt")) != null) {
			try {
				while (true) {
					// Lines are read until the table is full or the file ends. A full table grows
					// by five slots and reading resumes, so exactly 20 lines fill it, grow it to
					// 25 and stop with five empty slots.
					int capacity = this.scenes.length;
					while (capacity > count && (line = MangaComic2.readLine(inputStream)) != null) {
						Scene scene = new Scene(line);
						this.scenes[count] = scene;
						++count;
					}
					if (count < capacity) {
						break;
					}
					// table is full: grow it and keep reading
					Scene[] grown = new Scene[capacity + 5];
					System.arraycopy(this.scenes, 0, grown, 0, capacity);
					this.scenes = grown;
				}
			}
			catch (Exception exception) {
				// Any parse or read failure stops the start with its cause.
				throw new RuntimeException("mangascenes.txt: " + exception.toString());
			}
			finally {
				try {
					inputStream.close();
				}
				catch (Exception exception) {}
			}
			if ((textStream = this.getClass().getResourceAsStream("/text.txt")) != null) {
				try {
					int index = 0;
					// Lines after the tenth are never read.
					while ((line = MangaComic2.readLine(textStream)) != null && index < texts.length) {
						MangaComic2.texts[index++] = line;
					}
				}
				catch (IOException exception) {
					exception.printStackTrace();
				}
				finally {
					try {
						textStream.close();
					}
					catch (Exception exception) {}
				}
				this.exitCommand = new Command(texts[1], Command.EXIT, 3);
				this.nextCommand = new Command(texts[0], Command.EXIT, 0);
				this.infoCommand = new Command(texts[5], Command.HELP, 1);
				this.helpCommand = new Command(texts[4], Command.SCREEN, 2);
				this.restartCommand = new Command(texts[2], Command.EXIT, 0);
				this.chooseCommand = new Command(texts[6], Command.EXIT, 0);
				// pageView stays null when scene 0 has no cover image or the image fails to load.
				if (this.scenes[0].getCoverImage() != null && this.scenes[0].getCoverImage().length() != 0) {
					try {
						this.pageView = new CoverCanvas(this, Image.createImage(this.scenes[0].getCoverImage()));
					}
					catch (Exception exception) {
						exception.printStackTrace();
					}
				}
				this.alert = new Alert("", "", null, AlertType.INFO);
				this.alert.setTimeout(Alert.FOREVER);
				return;
			}
			throw new RuntimeException("text.txt missing");
		}
		throw new RuntimeException("mangascenes.txt missing");
	}

	protected final void startApp() throws MIDletStateChangeException {
		if (this.display == null) {
			this.display = Display.getDisplay(this);
		}
		this.showCanvas();
	}

	protected final void showCanvas() {
		if (this.canvas == null) {
			this.canvas = new MangaCanvas(this, this.scenes[this.sceneIndex]);
		}
		this.display.setCurrent(this.canvas);
	}

	protected final void showView() {
		// Scene 0 is shown through the cover view; any other scene goes to the story canvas, which
		// is created on first use.
		if (this.sceneIndex == 0) {
			this.display.setCurrent(this.pageView);
		} else {
			if (this.canvas == null) {
				this.canvas = new MangaCanvas(this, this.scenes[this.sceneIndex]);
			}
			this.display.setCurrent(this.canvas);
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	public final void chooseOption() {
		// The position of the selected choice indexes the current scene's next-scene list, giving
		// the number of the scene to show.
		this.sceneIndex = this.scenes[this.sceneIndex].getNextScenes()[this.canvas.getSelectedIndex()];
		this.canvas.setScene(this.scenes[this.sceneIndex]);
	}

	public final void advance() {
		// A scene with several choices first switches the canvas to its choice list; a
		// single-choice scene follows its first link directly.
		if (this.scenes[this.sceneIndex].getChoices().length > 1) {
			this.canvas.setChoiceMode(true);
		} else {
			this.sceneIndex = this.scenes[this.sceneIndex].getNextScenes()[0];
			if (this.sceneIndex == -1) {
				// end of the story: show the closing splash
				this.canvas.setExiting(true);
				MangaCanvas.state = 1;
				this.canvas.repaint();
			} else {
				this.canvas.setScene(this.scenes[this.sceneIndex]);
			}
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.exitCommand) {
			this.notifyDestroyed();
		} else if (command == this.restartCommand) {
			// Restart always begins at scene 1. An existing canvas drops the next and choose
			// commands, clears its exiting flag and leaves choice mode before taking the scene.
			this.sceneIndex = 1;
			if (this.canvas == null) {
				this.canvas = new MangaCanvas(this, this.scenes[this.sceneIndex]);
				this.display.setCurrent(this.canvas);
			} else {
				this.canvas.removeCommand(this.chooseCommand);
				this.canvas.removeCommand(this.nextCommand);
				this.canvas.setExiting(false);
				this.canvas.setChoiceMode(false);
				this.canvas.setScene(this.scenes[this.sceneIndex]);
				this.display.setCurrent(this.canvas);
			}
		} else if (command == this.infoCommand) {
			this.alert.setTitle(texts[5]);
			this.alert.setString(texts[8]);
			this.display.setCurrent(this.alert, this.pageView);
		} else if (command == this.helpCommand) {
			this.alert.setTitle(texts[4]);
			this.alert.setString(texts[7]);
			this.display.setCurrent(this.alert, this.pageView);
		} else if (command == this.nextCommand) {
			this.advance();
		} else if (command == this.chooseCommand) {
			this.chooseOption();
		}
	}

	/**
	 * Reads one line as UTF-8 bytes.
	 */
	static final String readLine(InputStream inputStream) throws IOException {
		byte[] buffer = new byte[1024];
		int length = 0;
		int value = 0;
		// Reading stops at a newline or at the end of the stream; the newline itself is not
		// stored.
		while ((value = inputStream.read()) != -1 && value != '\n') {
			// skip a UTF-8 byte order mark at the start of a line
			if (length == 0 && value == 239) {
				// The bytes 239, 187, 191 are the UTF-8 byte order mark; other bytes after 239 are
				// the rest of a character, such as a full-width one, and are kept.
				int second = inputStream.read();
				int third = inputStream.read();
				if (second != 187 || third != 191) {
					buffer[length++] = (byte)value;
					buffer[length++] = (byte)second;
					value = third;
				} else {
					value = inputStream.read();
				}
			}
			// Bytes below 32, such as a carriage return or tab, are dropped, so Windows line
			// endings leave no trailing character.
			if (value < 32) continue;
			// a line longer than the buffer doubles it
			if (length == buffer.length) {
				byte[] grown = new byte[length * 2];
				System.arraycopy(buffer, 0, grown, 0, length);
				buffer = grown;
			}
			buffer[length++] = (byte)value;
		}
		// null signals the end of input only when nothing was read; a final line without a newline
		// is still returned.
		return value == -1 && length == 0 ? null : new String(buffer, 0, length, "UTF-8");
	}
}
