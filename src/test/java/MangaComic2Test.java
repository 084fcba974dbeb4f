/*
 * Drives MangaComic2 through MicroEmulator's headless host, one user step at a time, and checks
 * what each step leaves behind: displayed screens, canvas and pager state, and painted pixels.
 * Steps run on the host's event thread through step, which rethrows their failures on the test
 * thread; paint renders a canvas into an off-screen image that pixel then reads. The helpers build
 * on one another: cover leaves the splash, story restarts to the first scene, and toSecondScene
 * and choices read on to the choice list. Scene, readLine and TextPager are also tested directly,
 * and construct loads a fresh MangaComic2 against a temporary data folder.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The jobs of MangaComic2, driven as a user does, in MicroEmulator's headless mode, on the shipped
 * data: scene 1 pages, scene 2 offers two choices (scenes 3 and 4), scene 3 ends the story.
 */
public class MangaComic2Test {
	/**
	 * A new empty folder for each test, used as the data folder of a separately loaded MIDlet.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private MangaComic2 midlet;
	private Display display;

	@Before
	public void start() throws InterruptedException {
		// A phone starts each MIDlet in a new VM; here the static splash state is set back by hand.
		MangaCanvas.state = 0;
		// Starts the MIDlet through MicroEmulator's headless host; the system class loader lets
		// this test reach the same MangaComic2 classes that the host runs.
		Headless.main(new String[] {"--usesystemclassloader", "MangaComic2"});
		this.midlet = (MangaComic2)MIDletBridge.getCurrentMIDlet();
		this.display = Display.getDisplay(this.midlet);
		// An empty step returns only once the startup work already queued on the event thread has
		// run, so the first screen is in place before any test looks at it.
		this.step(() -> { });
	}

	// Runs a user's step on MicroEmulator's event thread, where the host delivers keys and paints,
	// and waits until it and the screen changes it asked for are done.
	private void step(final Runnable action) throws InterruptedException {
		final Throwable[] failure = new Throwable[1];
		final CountDownLatch done = new CountDownLatch(1);
		// The outer call runs the action. The countdown is queued by a second callSerially from
		// inside it, so it runs after the action's own serial calls and the repaints they
		// requested.
		this.display.callSerially(() -> {
			try {
				action.run();
			}
			catch (Throwable throwable) {
				failure[0] = throwable;
			}
			this.display.callSerially(done::countDown);
		});
		// A hung event thread fails the test after five seconds instead of blocking it.
		assertTrue(done.await(5, TimeUnit.SECONDS));
		if (failure[0] != null) {
			// A throwable caught on the event thread would not fail the test by itself, so it is
			// rethrown here.
			throw new AssertionError(failure[0]);
		}
	}

	private Image paint(final Canvas canvas) throws InterruptedException {
		// A mutable image the size of the canvas serves as the screen, so its pixels can be read
		// back after painting.
		final Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		this.step(() -> {
			// Canvas's own paint is protected in its package, so the call goes through the
			// concrete canvas type.
			if (canvas instanceof MangaCanvas) {
				((MangaCanvas)canvas).paint(image.getGraphics());
			} else {
				((CoverCanvas)canvas).paint(image.getGraphics());
			}
		});
		return image;
	}

	// Paints a splash until it stands in the middle: 150 pixels from half above the top, 5 a frame.
	private Image slide(Canvas canvas) throws InterruptedException {
		Image image = null;
		// The splash needs 30 frames to cover 150 pixels at 5 per frame; 32 frames leave two to
		// spare.
		for (int frame = 0; frame < 32; ++frame) {
			image = this.paint(canvas);
		}
		return image;
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// getRGB returns ARGB, so the alpha byte is masked off to compare against plain RGB
		// values.
		return rgb[0] & 0xFFFFFF;
	}

	private void key(final MangaCanvas canvas, final int keyCode) throws InterruptedException {
		this.step(() -> canvas.keyPressed(keyCode));
	}

	// a game key, then the paint that lays out what it changed
	private void press(MangaCanvas canvas, int gameAction) throws InterruptedException {
		this.key(canvas, canvas.getKeyCode(gameAction));
		this.paint(canvas);
	}

	private void command(final Command command) throws InterruptedException {
		// Passes the command straight to the MIDlet's handler with the current screen, as the host
		// does when a user picks a command.
		this.step(() -> this.midlet.commandAction(command, this.display.getCurrent()));
	}

	private void dismiss() throws InterruptedException {
		// The alert's dismiss command goes through MicroEmulator's display access, the same path a
		// user's press takes, so the screen after the alert is whatever the host then shows.
		this.step(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, this.display.getCurrent()));
	}

	private CoverCanvas cover() throws InterruptedException {
		// Any key ends the splash; KEY_NUM5 is just one key that the host always has.
		this.key((MangaCanvas)this.display.getCurrent(), Canvas.KEY_NUM5);
		return (CoverCanvas)this.display.getCurrent();
	}

	// Restart on the cover, then the story's first scene laid out as the screen paints it
	private MangaCanvas story() throws InterruptedException {
		this.cover();
		this.command(this.midlet.restartCommand);
		MangaCanvas canvas = (MangaCanvas)this.display.getCurrent();
		this.paint(canvas);
		return canvas;
	}

	@Test
	public void startShowsTheOpeningSplashSlidingToTheMiddle() throws InterruptedException {
		MangaCanvas canvas = (MangaCanvas)this.display.getCurrent();
		assertEquals(0, MangaCanvas.state);
		Image image = this.slide(canvas);
		int middle = canvas.getHeight() / 2;
		// The test expects the splash color at the center and black 45 pixels above the center and
		// in the corner, so the splash has reached the middle without filling the screen.
		assertEquals(0xC82828, pixel(image, canvas.getWidth() / 2, middle));
		assertEquals(0, pixel(image, canvas.getWidth() / 2, middle - 45));
		assertEquals(0, pixel(image, 2, 2));
	}

	@Test
	public void anyKeyEndsTheSplashAndShowsTheCover() throws InterruptedException {
		CoverCanvas cover = this.cover();
		// The cover is the MIDlet's pageView object itself, which later tests expect to be shown
		// again after the closing splash.
		assertSame(this.midlet.pageView, cover);
		Image image = this.paint(cover);
		assertEquals(0xE6B41E, pixel(image, cover.getWidth() / 2, cover.getHeight() / 2));
		assertEquals(0, pixel(image, 2, 2));
		assertEquals("Info", this.midlet.infoCommand.getLabel());
		assertEquals("Help", this.midlet.helpCommand.getLabel());
		assertEquals("Restart", this.midlet.restartCommand.getLabel());
	}

	@Test
	public void infoAndHelpShowTheirAlertsAndReturnToTheCover() throws InterruptedException {
		CoverCanvas cover = this.cover();
		this.command(this.midlet.infoCommand);
		Alert alert = (Alert)this.display.getCurrent();
		assertEquals("Info", alert.getTitle());
		// The Info alert shows texts[8] and the Help alert shows texts[7]; after each dismissal,
		// the cover is shown again.
		assertEquals(MangaComic2.texts[8], alert.getString());
		this.dismiss();
		assertSame(cover, this.display.getCurrent());
		this.command(this.midlet.helpCommand);
		alert = (Alert)this.display.getCurrent();
		assertEquals("Help", alert.getTitle());
		assertEquals(MangaComic2.texts[7], alert.getString());
		this.dismiss();
		assertSame(cover, this.display.getCurrent());
	}

	@Test
	public void restartShowsTheFirstSceneAndItsText() throws InterruptedException {
		MangaCanvas canvas = this.story();
		Image image = this.paint(canvas);
		assertEquals(0x3CA050, pixel(image, canvas.getWidth() / 2, 30));
		assertTrue(canvas.scene.getText().startsWith("The last train"));
		// The pager holds the scene's own text object rather than a copy of its contents.
		assertSame(canvas.scene.getText(), canvas.pager.texts[0]);
		assertFalse(canvas.pager.isAtEnd());
	}

	@Test
	public void downAndUpPageThroughALongText() throws InterruptedException {
		MangaCanvas canvas = this.story();
		TextPager pager = canvas.pager;
		assertTrue(pager.showDownArrow);
		assertFalse(pager.showUpArrow);
		this.press(canvas, Canvas.DOWN);
		// One DOWN press moves the offset by a full page and reaches the end, so the first scene's
		// text takes exactly two pages.
		assertEquals(pager.linesPerPage, pager.scrollOffset);
		assertTrue(pager.showUpArrow);
		assertFalse(pager.showDownArrow);
		assertTrue(pager.isAtEnd());
		this.press(canvas, Canvas.UP);
		assertEquals(0, pager.scrollOffset);
		assertFalse(pager.showUpArrow);
		assertTrue(pager.showDownArrow);
	}

	// Reads scene 1 through and goes on to scene 2, which fits on its page.
	private void toSecondScene(MangaCanvas canvas) throws InterruptedException {
		this.press(canvas, Canvas.DOWN);
		// -7 is the right soft key, which goes on to the next scene only once the pager is at its
		// end.
		this.key(canvas, -7);
		this.paint(canvas);
	}

	@Test
	public void nextGoesOnOnceTheTextIsReadAndOpensAChoiceList() throws InterruptedException {
		MangaCanvas canvas = this.story();
		Scene first = canvas.scene;
		// Before the text has been read, the right soft key leaves the scene unchanged.
		this.key(canvas, -7);
		assertSame(first, canvas.scene);
		this.toSecondScene(canvas);
		assertTrue(canvas.scene.getText().startsWith("At the edge"));
		assertTrue(canvas.pager.isAtEnd());
		this.key(canvas, -7);
		this.paint(canvas);
		// In choice mode, the pager shows the scene's choice array itself, under the choice title,
		// with a hint.
		assertSame(canvas.scene.getChoices(), canvas.pager.texts);
		assertEquals(canvas.scene.getChoiceTitle(), canvas.pager.title);
		assertTrue(canvas.pager.isShowingHint());
	}

	private MangaCanvas choices() throws InterruptedException {
		MangaCanvas canvas = this.story();
		this.toSecondScene(canvas);
		this.key(canvas, -7);
		this.paint(canvas);
		return canvas;
	}

	@Test
	public void fireChoosesTheSelectedChoice() throws InterruptedException {
		MangaCanvas canvas = this.choices();
		assertEquals(0, canvas.getSelectedIndex());
		this.press(canvas, Canvas.DOWN);
		assertEquals(1, canvas.getSelectedIndex());
		this.press(canvas, Canvas.UP);
		assertEquals(0, canvas.getSelectedIndex());
		// FIRE picks the selected entry, index 0 here, and the story goes on to the scene that
		// begins "The bridge".
		this.press(canvas, Canvas.FIRE);
		assertTrue(canvas.scene.getText().startsWith("The bridge"));
	}

	@Test
	public void theEndPlaysTheClosingSplashThenRestartBeginsAgain() throws InterruptedException {
		MangaCanvas canvas = this.choices();
		// DOWN moves the selection to index 1, which leads to the scene that begins "The trail".
		this.press(canvas, Canvas.DOWN);
		// Choose, on the right soft key
		this.key(canvas, -7);
		assertTrue(canvas.scene.getText().startsWith("The trail"));
		this.paint(canvas);
		this.key(canvas, -7);
		this.paint(canvas);
		// The third right soft key press past the end of the story switches the static state to 1,
		// the closing splash.
		this.key(canvas, -7);
		assertEquals(1, MangaCanvas.state);
		Image image = this.slide(canvas);
		assertEquals(0x2850C8, pixel(image, canvas.getWidth() / 2, canvas.getHeight() / 2));
		this.key(canvas, Canvas.KEY_NUM5);
		assertSame(this.midlet.pageView, this.display.getCurrent());
		this.command(this.midlet.restartCommand);
		// Restart reuses the same canvas instance and puts it back on the first scene.
		assertSame(canvas, this.display.getCurrent());
		assertTrue(canvas.scene.getText().startsWith("The last train"));
	}

	@Test
	public void exitClosesTheMidlet() throws InterruptedException {
		MangaCanvas canvas = this.story();
		// not on the event thread, which the host ends with the MIDlet
		canvas.keyPressed(-6);
		// After Exit, the host no longer reports this MIDlet as the current one.
		assertNotSame(this.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void anInterruptionShowsTheAlertAndDropsChoiceMode() throws InterruptedException {
		final MangaCanvas canvas = this.choices();
		// hideNotify is called directly, as the host does when another screen takes over, and the
		// test expects an alert showing texts[9].
		this.step(() -> canvas.hideNotify());
		Alert alert = (Alert)this.display.getCurrent();
		assertEquals(MangaComic2.texts[9], alert.getString());
		this.dismiss();
		assertSame(canvas, this.display.getCurrent());
		this.paint(canvas);
		// After the alert, the pager holds a single text with no hint, so choice mode has been
		// dropped.
		assertEquals(1, canvas.pager.texts.length);
		assertFalse(canvas.pager.isShowingHint());
	}

	@Test
	public void sceneParsesItsFieldsAndRefusesABadLine() {
		// An empty first field gives an empty cover path, and the last field accepts negative
		// numbers, here -1.
		Scene scene = new Scene("|/a.png,/b.png|Text|Title|One;Two|3,-1");
		assertEquals("", scene.getCoverImage());
		assertEquals("/b.png", scene.getImagePaths()[1]);
		assertEquals("Text", scene.getText());
		assertEquals("Title", scene.getChoiceTitle());
		assertEquals("Two", scene.getChoices()[1]);
		assertEquals(-1, scene.getNextScenes()[1]);
		// Five empty fields each split to an empty array, so choices has length 0 rather than
		// holding one empty string.
		assertEquals(0, new Scene("/c.png|||||1").getChoices().length);
		// The first line has 3 fields and fails the six-field check; the second has 6 fields but
		// "x" fails Integer.parseInt. Both throw RuntimeExceptions.
		String[] bad = {"|/a.png|Text", "|/a.png|Text|||x"};
		for (int index = 0; index < bad.length; ++index) {
			try {
				new Scene(bad[index]);
				fail(bad[index]);
			}
			catch (RuntimeException expected) {
			}
		}
	}

	@Test
	public void readLineDropsTheByteOrderMarkAndCarriageReturnsAndKeepsALastLine() throws Exception {
		// ISO-8859-1 maps each of these characters to one byte, so the stream holds exactly the
		// bytes written.
		InputStream input = new ByteArrayInputStream("\u00EF\u00BB\u00BFNext\r\nExit\r\nlast".getBytes("ISO-8859-1"));
		assertEquals("Next", MangaComic2.readLine(input));
		assertEquals("Exit", MangaComic2.readLine(input));
		assertEquals("last", MangaComic2.readLine(input));
		// Once the input is used up, readLine returns null.
		assertEquals(null, MangaComic2.readLine(input));
		// a full-width first character starts with the byte order mark's first byte
		assertEquals("\uFF21iko", MangaComic2.readLine(new ByteArrayInputStream("\uFF21iko".getBytes("UTF-8"))));
	}

	@Test
	public void textPagerWrapsWithinTheWidthAndEndsOnTheLastPage() throws InterruptedException {
		final MangaCanvas canvas = this.story();
		final TextPager pager = new TextPager();
		final Font font = canvas.font;
		final String text = "A short line, then Supercalifragilisticexpialidocious and more words to page through.";
		// The pager lays the text out 60 pixels wide and 50 high.
		this.step(() -> pager.setText(canvas, Image.createImage(60, 50).getGraphics(), 60, 50, font, text));
		StringBuffer joined = new StringBuffer();
		for (int line = 0; line < pager.totalLines; ++line) {
			// Each range holds a start offset and a length, as its use in both substringWidth and
			// substring shows.
			int[] range = pager.lineRanges[0][line];
			assertTrue(font.substringWidth(text, range[0], range[1]) <= 60);
			assertTrue(text.charAt(range[0]) != ' ');
			joined.append(text.substring(range[0], range[0] + range[1]));
		}
		// Comparing the text with spaces removed shows that wrapping loses and repeats no
		// character.
		assertEquals(text.replace(" ", ""), joined.toString().replace(" ", ""));
		assertTrue(pager.totalLines > 2 * pager.linesPerPage);
		// Scrolls one step at a time until the last page is shown; before each step the pager must
		// not report that it is at the end.
		while (pager.scrollOffset + pager.linesPerPage < pager.totalLines) {
			assertFalse(pager.isAtEnd());
			this.step(() -> pager.scrollDown());
		}
		assertTrue(pager.isAtEnd());
	}

	// A new MangaComic2 from classes of its own, which read their data files from the given folder.
	private static Object construct(final File data) throws Exception {
		URL[] classes = {MangaComic2.class.getProtectionDomain().getCodeSource().getLocation()};
		// Names without a dot, such as the MIDlet's own classes, are defined anew by this loader,
		// so their static fields start fresh. Dotted names, such as the platform and MIDP types,
		// come from the test's loader and stay shared.
		ClassLoader loader = new URLClassLoader(classes, MangaComic2Test.class.getClassLoader()) {
			protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
				Class loaded = this.findLoadedClass(name);
				if (name.indexOf('.') != -1) {
					return super.loadClass(name, resolve);
				}
				// findLoadedClass returns a class this loader has already defined, since defining
				// the same name twice would throw LinkageError.
				return loaded != null ? loaded : this.findClass(name);
			}

			public URL getResource(String name) {
				File file = new File(data, name);
				try {
					// Resource lookups through this loader resolve only against the data folder; a
					// file that does not exist gives null.
					return file.exists() ? file.toURI().toURL() : null;
				}
				catch (IOException exception) {
					throw new IllegalStateException(exception);
				}
			}
		};
		// The constructor reads the data files, so a missing file shows up here as a
		// RuntimeException.
		return loader.loadClass("MangaComic2").newInstance();
	}

	@Test
	public void theSceneTableGrowsAndAMissingFileStopsTheStart() throws Exception {
		File data = this.folder.newFolder();
		String[] missing = {"mangascenes.txt", "text.txt"};
		// The first line points to scene 1, and 22 more lines follow, giving 23 entries, indexed 0
		// to 22.
		StringBuffer scenes = new StringBuffer("|||||1\n");
		for (int scene = 1; scene <= 22; ++scene) {
			scenes.append("|/p1.png|Scene ").append(scene).append("|||-1\n");
		}
		for (int index = 0; index < missing.length; ++index) {
			try {
				construct(data);
				fail("started without " + missing[index]);
			}
			catch (RuntimeException expected) {
			}
			// After the first pass, only mangascenes.txt exists, so the second pass fails on the
			// missing text.txt.
			Files.write(new File(data, missing[0]).toPath(), scenes.toString().getBytes("UTF-8"));
		}
		Files.write(new File(data, "text.txt").toPath(), "Next\nExit".getBytes("UTF-8"));
		Object midlet = construct(data);
		Field table = midlet.getClass().getDeclaredField("scenes");
		table.setAccessible(true);
		Object[] read = (Object[])table.get(midlet);
		// The loaded Scene is a different class from this test's Scene, so getText is called by
		// reflection instead of through a cast.
		assertEquals("Scene 22", read[22].getClass().getMethod("getText").invoke(read[22]));
	}
}
