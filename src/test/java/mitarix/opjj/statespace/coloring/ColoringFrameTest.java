package mitarix.opjj.statespace.coloring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests of {@link ColoringFrame}. Each opens the real window and drives it through its
 * own Swing components as a person would: the menu, the palette, the check boxes and clicks on the
 * picture. Most use a small white picture that a black column splits in two.
 */
class ColoringFrameTest {

	/** Width of the test picture. */
	private static final int W = 20;
	/** Height of the test picture. */
	private static final int H = 10;
	/** Column of the black line; the region left of it has {@code LINE * H} pixels. */
	private static final int LINE = 8;
	/** The active colour a window starts with: the first swatch of the palette. */
	private static final int FIRST_SWATCH = 0xFFCCCC;

	/** How many times the caller's algorithm has run. */
	private final AtomicInteger callerRuns = new AtomicInteger();

	/**
	 * A caller's own fill algorithm. It is a proxy so that its class stands outside this
	 * package, as a caller's does.
	 */
	private final FillAlgorithm caller = (FillAlgorithm) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { FillAlgorithm.class }, (proxy, method, args) -> {
				// Every method but fill, toString among them, answers with this same text.
				if (!method.getName().equals("fill")) {
					return "Algoritam pozivatelja";
				}
				callerRuns.incrementAndGet();
				// The arguments come in the order x, y, new colour, picture.
				Picture picture = (Picture) args[3];
				int old = picture.getPixelColor((int) args[0], (int) args[1]);
				Deque<Point> stack = new ArrayDeque<>(List.of(new Point((int) args[0], (int) args[1])));
				while (!stack.isEmpty()) {
					Point p = stack.pop();
					// Bounds and colour are checked when a point is popped, not when it is pushed,
					// so points outside the picture are pushed and then dropped. The loop ends
					// only because the new colour differs from the old one.
					if (p.x < 0 || p.y < 0 || p.x >= picture.getWidth() || p.y >= picture.getHeight()
							|| picture.getPixelColor(p.x, p.y) != old) {
						continue;
					}
					// The pixel is recoloured before its neighbours are pushed, so it no longer
					// matches and is written only once: the left region takes 8 * 10 = 80 writes.
					picture.setPixelColor(p.x, p.y, (int) args[2]);
					stack.addAll(List.of(new Point(p.x - 1, p.y), new Point(p.x + 1, p.y), new Point(p.x, p.y - 1),
							new Point(p.x, p.y + 1)));
				}
				return null;
			});

	/** Folder for the test pictures. */
	@TempDir
	Path dir;

	/**
	 * Closes every window that a test opened.
	 * 
	 * @throws Exception if the event thread fails
	 */
	@AfterEach
	void closeWindows() throws Exception {
		onEdt(() -> {
			// Dialogs are closed as well, so a test that fails mid-dialog leaves nothing that open
			// or shownPane would find in the next test.
			Arrays.stream(Window.getWindows()).forEach(Window::dispose);
			return null;
		});
	}

	/**
	 * The start opens the rose picture with the palette, the status bar and the four built-in
	 * algorithms, the first chosen; {@code FillApp.run} opens the owl the same way.
	 * 
	 * @throws Exception if the event thread fails
	 */
	@Test
	void startOpensTheBuiltInPictures() throws Exception {
		ColoringFrame rose = open(() -> ColoringFrame.main(new String[0]));
		assertEquals(new Dimension(600, 450), canvas(rose).getPreferredSize());
		assertEquals(56, palette(rose).length);
		assertEquals(2, find(rose, JCheckBox.class).size());
		List<Component> items = Arrays.asList(rose.getJMenuBar().getMenu(0).getMenuComponents());
		assertEquals(4, items.size());
		assertTrue(((JMenuItem) items.get(0)).isSelected());
		rose.dispose();

		ColoringFrame owl = open(() -> FillApp.run(FillApp.OWL, null));
		assertEquals(new Dimension(600, 450), canvas(owl).getPreferredSize());
		assertEquals(4, owl.getJMenuBar().getMenu(0).getItemCount());
	}

	/**
	 * Each built-in algorithm, and the caller's one listed after the separator,
	 * colours exactly the clicked region, and the counts message gives one write a pixel.
	 * 
	 * @throws Exception if the event thread fails
	 */
	@Test
	void eachAlgorithmFillsExactlyTheClickedRegion() throws Exception {
		for (int i = 0; i < 5; i++) {
			ColoringFrame frame = openPicture(true, List.of(caller));
			Component[] menu = frame.getJMenuBar().getMenu(0).getMenuComponents();
			assertInstanceOf(JSeparator.class, menu[4]);
			// Index 4 is the separator, so the caller's algorithm (i == 4) is the item at index 5.
			JMenuItem item = (JMenuItem) menu[i < 4 ? i : 5];
			press(item);
			assertEquals(1, Arrays.stream(menu).filter(c -> c instanceof JMenuItem && ((JMenuItem) c).isSelected()).count());

			click(canvas(frame), 2, 2);
			// The item's text labels the failure.
			assertEquals(LINE * H, writes(answer(JOptionPane.OK_OPTION)), item.getText());
			// The counter belongs to this test instance, so it rises only in the last round.
			assertEquals(i == 4 ? 1 : 0, callerRuns.get());
			assertRegion(frame, FIRST_SWATCH, LINE * H);
			frame.dispose();
		}
	}

	/**
	 * A click on a swatch shows its colour as the active one and fills with it.
	 * 
	 * @throws Exception if the event thread fails
	 */
	@Test
	void swatchSetsTheActiveColour() throws Exception {
		ColoringFrame frame = openPicture(true, null);
		Component red = palette(frame)[10];
		click(red, 5, 5);
		// The active colour is the second child of the first label's parent. This depends on the
		// status bar's layout.
		JComponent active = (JComponent) find(frame, JLabel.class).get(0).getParent().getComponent(1);
		// The mask drops the alpha byte so that only RGB is compared.
		assertEquals(0xFF0000, paint(active).getRGB(5, 5) & 0xFFFFFF);
		click(canvas(frame), 2, 2);
		answer(JOptionPane.OK_OPTION);
		assertRegion(frame, 0xFF0000, LINE * H);
	}

	/**
	 * With the read/write check box unchecked, a fill shows no message.
	 * 
	 * @throws Exception if the event thread fails
	 */
	@Test
	void fillWithoutCountsShowsNoMessage() throws Exception {
		ColoringFrame frame = openPicture(true, null);
		press(checkBox(frame, "Prikaži informacije o čitanju/pisanju"));
		click(canvas(frame), 2, 2);
		// click returns after the click is handled, so a missing dialog here means none was
		// opened.
		assertNull(onEdt(ColoringFrameTest::shownPane));
		assertRegion(frame, FIRST_SWATCH, LINE * H);
	}

	/**
	 * Debugging asks after each pixel; one more pixel and then a stop leaves two pixels coloured.
	 * 
	 * @throws Exception if the event thread fails
	 */
	@Test
	void debuggingStopsWhereAsked() throws Exception {
		ColoringFrame frame = openPicture(true, null);
		press(checkBox(frame, "Uključi debugiranje"));
		click(canvas(frame), 2, 2);
		// One pixel is already coloured before the first question. "Jedan" adds a second, and the
		// stop ends the fill there.
		assertEquals("Koliko dalje slikovnih elemenata želite obojati?", answer("Jedan"));
		answer("Prekini rad");
		assertEquals("Prekinuto debugiranje.", answer(JOptionPane.OK_OPTION));
		// The counts message still follows the stop message, with the two writes done.
		assertEquals(2, writes(answer(JOptionPane.OK_OPTION)));
		assertRegion(frame, FIRST_SWATCH, 2);
	}

	/**
	 * The breadth first example with the region's own colour stops at one write more than the
	 * picture has pixels, while a fill of the whole picture in another colour ends on its own.
	 * 
	 * @throws Exception if the event thread fails
	 */
	@Test
	void writeLimitStopsRunawayFill() throws Exception {
		// With no line, the whole 20 * 10 picture of 200 pixels is one white region.
		ColoringFrame frame = openPicture(false, null);
		// Swatch 50 gives the region's own colour, so the first algorithm keeps refilling until
		// the limit of 200 + 1 = 201 writes.
		click(palette(frame)[50], 5, 5);
		click(canvas(frame), 2, 2);
		assertEquals("Dosegnuta granica od " + (W * H + 1) + " pisanja.", answer(JOptionPane.OK_OPTION));
		assertEquals(W * H + 1, writes(answer(JOptionPane.OK_OPTION)));

		// Swatch 0 is the first swatch, which differs from white, so all 200 pixels are written
		// once each.
		click(palette(frame)[0], 5, 5);
		click(canvas(frame), 2, 2);
		assertEquals(W * H, writes(answer(JOptionPane.OK_OPTION)));
	}

	/**
	 * A picture path that can't be read fails with the loading message.
	 */
	@Test
	void unreadablePictureFails() {
		String path = dir.resolve("nema.gif").toString();
		RuntimeException ex = assertThrows(RuntimeException.class, () -> new ColoringFrame(path, null));
		assertEquals("Greška pri učitavanju slike " + path + ".", ex.getMessage());
	}

	/**
	 * Writes a white test picture, split by a black column at {@link #LINE} if asked, and opens it
	 * through {@link FillApp#run}.
	 * 
	 * @param split whether to draw the black column
	 * @param algorithms the caller's algorithms, or <code>null</code>
	 * @return the window
	 * @throws Exception if the picture can't be written or the window does not show
	 */
	private ColoringFrame openPicture(boolean split, List<FillAlgorithm> algorithms) throws Exception {
		BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, W, H);
		g.setColor(Color.BLACK);
		if (split) {
			// One column wide at x = 8, leaving columns 0 to 7 on the left: 8 * 10 = 80 pixels.
			g.fillRect(LINE, 0, 1, H);
		}
		g.dispose();
		Path path = dir.resolve(split ? "split.png" : "white.png");
		// PNG is lossless, so the pixels read back are exactly white and black.
		ImageIO.write(image, "png", path.toFile());
		return open(() -> FillApp.run(path.toString(), algorithms));
	}

	/**
	 * Checks that the region left of the line has exactly {@code count} pixels of the given colour and
	 * the rest of it is white, and that the line and the right half are untouched.
	 * 
	 * @param frame window
	 * @param rgb expected colour
	 * @param count how many pixels of the left region have it
	 * @throws Exception if the event thread fails
	 */
	private void assertRegion(ColoringFrame frame, int rgb, int count) throws Exception {
		BufferedImage shown = paint(canvas(frame));
		int coloured = 0;
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				int c = shown.getRGB(x, y) & 0xFFFFFF;
				if (x < LINE && c == rgb) {
					coloured++;
				} else {
					// Every pixel not counted must be black on the line and white elsewhere, so a
					// left pixel of any other colour also fails.
					assertEquals(x == LINE ? 0 : 0xFFFFFF, c, "pixel " + x + "," + y);
				}
			}
		}
		assertEquals(count, coloured);
	}

	/**
	 * Starts a window and waits until it shows.
	 * 
	 * @param start what opens the window
	 * @return the window
	 * @throws Exception if it does not show
	 */
	private static ColoringFrame open(Runnable start) throws Exception {
		start.run();
		return waitFor(() -> (ColoringFrame) Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof ColoringFrame && w.isShowing()).findAny().orElse(null));
	}

	/**
	 * Waits for a message or option dialog, answers it and returns its message.
	 * 
	 * @param value the answer: an option's text or {@link JOptionPane#OK_OPTION}
	 * @return the dialog's message
	 * @throws Exception if no dialog shows
	 */
	private static String answer(Object value) throws Exception {
		JOptionPane pane = waitFor(ColoringFrameTest::shownPane);
		onEdt(() -> {
			// Setting the value closes the modal dialog. It is done on the event thread, and the
			// message is read only after that.
			pane.setValue(value);
			return null;
		});
		return String.valueOf(pane.getMessage());
	}

	/**
	 * Returns the option pane of the dialog that shows.
	 * 
	 * @return the option pane, or <code>null</code> if no dialog shows
	 */
	private static JOptionPane shownPane() {
		return Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
				.map(w -> find((Container) w, JOptionPane.class).get(0)).findAny().orElse(null);
	}

	/**
	 * Asks the event thread for something until it is there, for ten seconds at most.
	 * 
	 * @param <T> type of the thing
	 * @param lookup finds the thing, or gives <code>null</code>
	 * @return the thing
	 * @throws Exception if it is not there in time
	 */
	private static <T> T waitFor(Callable<T> lookup) throws Exception {
		// 100 tries of 100 ms each give the ten seconds.
		for (int i = 0; i < 100; i++) {
			T found = onEdt(lookup);
			if (found != null) {
				return found;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("nothing showed");
	}

	/**
	 * Reads the number of writes from a counts message.
	 * 
	 * @param message counts message
	 * @return number of writes
	 */
	private static int writes(String message) {
		// (?s) lets the dots run across line breaks. Without a match the whole message is left,
		// and parseInt fails.
		return Integer.parseInt(message.replaceAll("(?s).* (\\d+) postavljanja .*", "$1"));
	}

	/**
	 * Clicks on a component; returns once the click is handled or has opened a modal dialog.
	 * 
	 * @param c component
	 * @param x x coordinate
	 * @param y y coordinate
	 * @throws Exception if the event thread fails
	 */
	private static void click(Component c, int x, int y) throws Exception {
		// Posted with invokeLater because a click may open a modal dialog that blocks its own
		// event until answered; waiting on it with invokeAndWait would hang. The empty onEdt call
		// then returns once the click is handled, or once the modal dialog runs its own event
		// loop.
		SwingUtilities.invokeLater(() -> c.dispatchEvent(
				new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1)));
		onEdt(() -> null);
	}

	/**
	 * Presses a button or a menu item.
	 * 
	 * @param button button
	 * @throws Exception if the event thread fails
	 */
	private static void press(AbstractButton button) throws Exception {
		onEdt(() -> {
			button.doClick();
			return null;
		});
	}

	/**
	 * Paints a component into an image.
	 * 
	 * @param c component
	 * @return what it paints
	 * @throws Exception if the event thread fails
	 */
	private static BufferedImage paint(JComponent c) throws Exception {
		return onEdt(() -> {
			BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics g = image.createGraphics();
			// Painting the canvas checks what is shown, with the picture drawn from its top left
			// corner.
			c.paint(g);
			g.dispose();
			return image;
		});
	}

	/**
	 * Returns the canvas of a window: the view of its scroll pane.
	 * 
	 * @param frame window
	 * @return canvas
	 */
	private static JComponent canvas(ColoringFrame frame) {
		return (JComponent) find(frame, JScrollPane.class).get(0).getViewport().getView();
	}

	/**
	 * Returns the swatches of a window's palette.
	 * 
	 * @param frame window
	 * @return swatches
	 */
	private static Component[] palette(ColoringFrame frame) {
		// The palette is whatever the content pane's BorderLayout holds at LINE_START.
		return ((Container) ((BorderLayout) frame.getContentPane().getLayout()).getLayoutComponent(BorderLayout.LINE_START))
				.getComponents();
	}

	/**
	 * Returns a window's check box with the given text.
	 * 
	 * @param frame window
	 * @param text text of the check box
	 * @return check box
	 */
	private static JCheckBox checkBox(ColoringFrame frame, String text) {
		// get fails if no check box has exactly this text.
		return find(frame, JCheckBox.class).stream().filter(b -> b.getText().equals(text)).findAny().get();
	}

	/**
	 * Finds all components of a type in a container, in depth first order.
	 * 
	 * @param <T> type
	 * @param parent container
	 * @param type type of the components
	 * @return components
	 */
	private static <T> List<T> find(Container parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			// Every JComponent is a Container, so the search goes down into all of them, parent
			// before children.
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}

	/**
	 * Runs code on the event thread and waits for its result.
	 * 
	 * @param <T> type of the result
	 * @param code code to run
	 * @return its result
	 * @throws Exception if the code fails
	 */
	private static <T> T onEdt(Callable<T> code) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		// Must be called off the event thread, where invokeAndWait is allowed. A checked exception
		// is wrapped so that invokeAndWait hands it back as its cause.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(code.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}
}
