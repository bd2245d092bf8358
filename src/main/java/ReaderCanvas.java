/*
 * Runs the reading screen of a Java ME book reader as a Canvas whose work happens on one worker
 * thread. Key handlers on the UI thread mostly record a pendingAction or a new state, then signal
 * event; the run loop acts on state and subState. A TPageLoader renders text pages into its own
 * images, and this class copies the chosen one into the shared off-screen buffer that paint blits
 * to the screen. Startup goes from initialize (splash, state 4) to state 4 (fonts, options,
 * loader), state 6 (open book and state store), state 11 (lay out the page at pagePos) and state 0
 * (idle reading). Menus all use state 3 with subState as the menu id. Options persist in
 * options.dat, and positions and bookmarks persist in a per-book store.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class ReaderCanvas extends Canvas implements CommandListener, Runnable {

	/**
	 * Index of the back item in the display menu: 7 on colour displays and 5 otherwise. The row-5
	 * colour step and the back check in that menu both test against it.
	 */
	private byte lastItemIndex;
	/**
	 * Single-byte glyph codes passed to font.drawChars; drawList draws this one beside the first
	 * row when rows are hidden above.
	 */
	public static final byte[] upMarker = { -122 };
	/**
	 * Drawn beside the last visible row when more items lie below, and also decoded into a
	 * display-menu label.
	 */
	public static final byte[] downMarker = { -121 };
	static final byte[] markerA = { -120 };
	private static final byte[] markerB = { -119 };

	/**
	 * UI font used for menus, footers and the status bar, loaded in state 4. The page text font is
	 * created separately by Common.createFont and handed to pageLoader.
	 */
	public static TMyFont font;
	public static TMyFile bookFile = null;
	private TMyFile stateFile = null;
	public static String bookPath = "";
	/**
	 * Byte offset of the start of the shown page. Page numbers shown to the user are pagePos / 128
	 * + 1, so offset 300 is page 3.
	 */
	public static int pagePos;
	/**
	 * Byte offset just past the shown page, taken from pageLoader.endPos; forward moves load from
	 * here.
	 */
	public static int scrollPos;
	/**
	 * Furthest position reached, written by saveProgress only when pagePos passes it; restorePos
	 * jumps back to it.
	 */
	private int savedPos;
	/**
	 * Five bookmark offsets, where 0 means unset; the bookmark menu marks non-zero entries with a
	 * star.
	 */
	private int[] bookmarks = new int[5];
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Off-screen image of the whole screen, with its width rounded by Common.roundUp8. Drawing
	 * onto it in this class holds its lock, and so does paint when copying it.
	 */
	public static Image buffer;
	public static Graphics bufferGraphics;
	private Image pageImage;
	private Graphics pageGraphics;
	private TPageLoader pageLoader = null;
	/**
	 * Key request handed from keyPressed to the worker: 1 back, 2 forward, 3 main menu or select,
	 * 4 bookmark menu or back, 5 status screen or select, 7 page-number entry, 8 '#' inside a
	 * menu. The worker clears it once handled.
	 */
	private byte pendingAction = 0;
	/**
	 * Acceleration counter for held keys, raised by noteKeyTime and handlePageTurn; the page-turn
	 * step is (pressCount + 2) / 3 * 128.
	 */
	private int pressCount = 0;
	private long nextPressTime = System.currentTimeMillis();
	/**
	 * Set by the up and down keys; handlePageTurn uses it to restart loading when another move
	 * arrives mid-load.
	 */
	private boolean pageChanged;
	private boolean showPageMsg = true;
	/**
	 * Start of the splash screen. State 6 keeps the splash at least 2 s from this time, then sets
	 * it to 0, and 0 also enables the loading message there.
	 */
	private long startTime;
	private boolean stopped = false;
	/**
	 * Guards state changes that race between the key thread and the worker, such as cancelling a
	 * search.
	 */
	private Integer lock = new Integer(0);
	/**
	 * Worker state: 0 reading idle, 1 forward, 10 back, 11 lay out at pagePos, 3 menu, 4 startup,
	 * 6 open book, 12 status screen, 13 search, 14 fatal error, 16 and 17 follow text input, 18 to
	 * 20 timed messages.
	 */
	public static int state;
	/**
	 * Step within a state; in state 3 it is the menu id (0 main, 2 options, 3 bookmarks, 4 font, 5
	 * text, 6 display, 7 encoding, 8 auto-scroll).
	 */
	public static int subState;
	/**
	 * Cursor row inside the visible window; the chosen item index is always topRow + selectedRow.
	 */
	public static int selectedRow;
	public static int topRow;
	private int lastProgress;
	public static String[] menuItems;
	/**
	 * Menu rows that fit on screen, computed in state 4 from the UI font height.
	 */
	public static int visibleRows;
	/**
	 * Set when a layout option changes; ensurePage then passes a font to the loader and saves the
	 * per-book state.
	 */
	private boolean dirty;
	/**
	 * Index of the back item in the font menu, which depends on Common.fontCount.
	 */
	private int lastMenuIndex;
	/**
	 * True when the bookmark menu was opened from the main menu, so leaving it returns there
	 * instead of to the page.
	 */
	private boolean bookmarkMode;
	/**
	 * Set by the '3' key when its raw key code is -12; it makes that key leave the bookmark menu
	 * whatever row is selected.
	 */
	private boolean selectedFlag;
	/**
	 * Current search keyword. An empty value makes the '4' key prompt for one, and otherwise it
	 * searches again directly.
	 */
	private String keyword;
	/**
	 * Value passed to pageLoader.search. It is set to the found position after a hit, reset to 0
	 * on a miss or a new keyword, and incremented before repeating the same keyword.
	 */
	private int searchCount;
	public static long lastInputTime = System.currentTimeMillis();
	private long pageStartTime;
	public static long lastReminderTime = System.currentTimeMillis();
	/**
	 * When non-zero in state 0, its expiry relays out the page so a temporary message goes away;
	 * states 18 to 20 wait for it to expire.
	 */
	private long timeoutDeadline = 0L;
	/**
	 * Time of the next automatic forward move while jumpDigit is non-zero.
	 */
	private long repeatDeadline = 0L;
	/**
	 * Next status bar refresh time; drawStatusBar sets it 950 ms ahead.
	 */
	private long progressDeadline = System.currentTimeMillis();
	/**
	 * Auto-scroll speed 1 to 3 chosen with '*', '0' or '#'; 0 is off. It indexes speedLevels minus
	 * one.
	 */
	public static int jumpDigit = 0;
	public static byte optionA;
	public static byte optionB;
	static byte optionC;
	static boolean optionD;
	private static byte optionO;
	private static byte codepage;
	private static int fontId;
	public static byte keepScreenOn;
	static boolean optionE;
	static boolean optionF;
	static boolean optionG;
	static boolean optionH;
	static boolean optionI;
	static byte barMode;
	static boolean optionJ;
	static boolean optionK;
	static boolean optionL;
	static boolean optionM;
	static boolean optionN;
	/**
	 * Auto-scroll intervals per speed, multiplied by TPageLoader.delayUnit to get milliseconds.
	 * The menu cycles them from 100 to 2000 in steps of 100.
	 */
	private static int[] speedLevels = new int[3];
	/**
	 * Indices into Common.colorPalette, each cycled 0 to 15 in the display menu; optionJ swaps
	 * their roles in ensurePage.
	 */
	public static byte textColorIndex;
	public static byte backColorIndex;
	public static TextField inputField;
	/**
	 * Selects what finishInput does with the entered text: 0 is a page number, 4 a search keyword.
	 */
	public static byte inputMode;
	public static ChoiceGroup choiceGroup;
	public static int scrollOffset = 0;
	public static long nextScrollTime = 0L;
	private Thread worker = null;
	/**
	 * Lets the static requestQuit defer the quit to paint, which runs on the UI thread.
	 */
	private static boolean quitRequested = false;
	/**
	 * Set once the fatal alert is shown, so that showNotify quits when the canvas returns.
	 */
	private boolean alertShown = false;
	/**
	 * Set once a book has loaded; shutdown only saves options after that.
	 */
	private boolean started = false;
	/**
	 * Screens at least 128 pixels wide get larger boxes, a larger UI font and a taller status bar.
	 */
	private boolean wideScreen;
	/**
	 * Width of the left menu panel; the rest of the screen, about labelWidth wide, holds the two
	 * soft-key labels.
	 */
	public static int panelWidth;
	public static int labelWidth;
	public static int barHeight;
	/**
	 * Wakes the worker, which otherwise waits at most 500 ms per pass.
	 */
	private TEvent event = new TEvent();
	/**
	 * Forces font id 5 at startup.
	 */
	private boolean lowMemoryMode;

	public ReaderCanvas() {
		try {
			initialize();
		} catch (Exception ex) {
			// Any failure during setup ends in the fatal alert instead of propagating out of the
			// constructor.
			showFatalError(ex.toString() + ex.getMessage());
		}
	}

	/**
	 * Copies an image into the buffer under its lock, then asks for a repaint of just that
	 * rectangle once the lock is released.
	 */
	private void drawBitmap(int x, int y, Image image) {
		synchronized (buffer) {
			bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
			bufferGraphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
		Common.repaintRegion(x, y, image.getWidth(), image.getHeight());
	}

	/**
	 * Draws the splash into the buffer and shows it at once with serviceRepaints. It then sets the
	 * box sizes for the screen width, moves to state 4, and starts the worker, which does the
	 * slower setup.
	 */
	private void initialize() throws Exception {
		Common.tickCount = 1;
		lowMemoryMode = TMyMMCFile.isLowMemory();
		Common.runGcIfLowMemory();
		screenWidth = getWidth();
		screenHeight = getHeight();
		wideScreen = screenWidth >= 128;
		buffer = Image.createImage(Common.roundUp8(screenWidth), screenHeight);
		bufferGraphics = buffer.getGraphics();
		Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int fontHeight = defaultFont.getHeight();
		bufferGraphics.setFont(defaultFont);

		// Centres the first two text lines vertically, 5 pixels higher; for a 160-pixel screen and
		// a 12-pixel font, (160 - 28) / 2 - 5 = 61.
		int textY = (screenHeight - (fontHeight + 2) * 2) / 2 - 5;
		bufferGraphics.drawString("ReadManiac", screenWidth / 2, textY, Graphics.HCENTER | Graphics.BOTTOM);
		textY += fontHeight + 2;
		bufferGraphics.drawString("Lite v.2.2", screenWidth / 2, textY, Graphics.HCENTER | Graphics.BOTTOM);
		textY += fontHeight + 5 + 2;
		bufferGraphics.drawString(MIDlet1.app.getAppProperty("BookTitle"), screenWidth / 2, textY,
				Graphics.HCENTER | Graphics.BOTTOM);
		textY += fontHeight + 2;
		bufferGraphics.drawString(MIDlet1.app.getAppProperty("BookPart"), screenWidth / 2, textY,
				Graphics.HCENTER | Graphics.BOTTOM);

		bufferGraphics.setStrokeStyle(Graphics.DOTTED);
		bufferGraphics.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
		bufferGraphics.setStrokeStyle(Graphics.SOLID);
		bufferGraphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);

		repaint();
		serviceRepaints();
		startTime = System.currentTimeMillis();
		Common.runGcIfLowMemory();
		MIDlet1.tcpManager = new TCPMan();

		if (wideScreen) {
			Common.boxWidth = 96;
			Common.boxHeight = 12;
			barHeight = 8;
		} else {
			Common.boxWidth = 80;
			Common.boxHeight = 11;
			barHeight = 7;
		}

		// State 4 is set before the worker starts, so the worker's first pass runs the startup
		// step.
		state = 4;
		event.signal();

		// The UI thread runs at maximum priority and the worker is lowered to normal once started.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		worker = new Thread(this);
		worker.start();
		worker.setPriority(Thread.NORM_PRIORITY);
	}

	/**
	 * Compares with == before ^, so the flag is inverted when character index of
	 * Common.strings[118] is 'n'. For example, a true flag with 'n' there yields false.
	 */
	private boolean checkMark(boolean condition, int index) {
		return condition ^ Common.strings[118].charAt(index) == 'n';
	}

	/**
	 * Writes pagePos at offset 1. Since writeInt moves the file position on to offset 5, savedPos
	 * is written right after it, but only when pagePos has passed it. Write errors are ignored.
	 */
	private void saveProgress() {
		if (stateFile == null)
			return;
		synchronized (stateFile) {
			try {
				stateFile.seek(1);
				stateFile.writeInt(pagePos); // Most recent position
				if (pagePos > savedPos) {
					savedPos = pagePos;
					stateFile.writeInt(savedPos); // Furthest position
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * EXIT quits the application; OK and CANCEL come from the text input screen and close it with
	 * or without using the entry.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command.getCommandType() == Command.EXIT)
			MIDlet1.quit();
		else if (command.getCommandType() == Command.OK)
			finishInput(true);
		else if (command.getCommandType() == Command.CANCEL)
			finishInput(false);
	}

	/**
	 * Repeats are treated as new presses, so holding a move key keeps raising pressCount.
	 */
	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	/**
	 * Presses less than 500 ms apart grow pressCount by 1 + pressCount / 5: 0, 1, 2, 3, 4, 5, 7,
	 * 9, 11, 14. A longer pause resets it to 0.
	 */
	private void noteKeyTime() {
		pageChanged = true;
		long now = System.currentTimeMillis();
		if (now > nextPressTime)
			pressCount = 0;
		else
			pressCount += 1 + pressCount / 5;
		nextPressTime = now + 500L;
	}

	/**
	 * Runs on the UI thread. It maps the key, records the request and signals the worker; only the
	 * search cancel and search start act on state directly.
	 */
	protected void keyPressed(int keyCode) {
		lastInputTime = System.currentTimeMillis();
		// Each key press refreshes the backlight setting and lastInputTime, which the reminder
		// timers read through Common.
		Common.setScreenOn(keepScreenOn > 0);
		int rawKeyCode = keyCode;
		// A key alias from Common wins. Otherwise game actions become digits: up '2', left or fire
		// '1', right '3', down '8'. Other keys keep their own code.
		int mapped = Common.mapKeyAlias(keyCode);
		if (mapped != -1) {
			keyCode = mapped;
		} else {
			int mode = getGameAction(keyCode);
			switch (mode) {
			case Canvas.UP:
				keyCode = '2';
				break;

			case Canvas.LEFT:
			case Canvas.FIRE:
				keyCode = '1';
				break;

			case Canvas.RIGHT:
				keyCode = '3';
				break;

			case Canvas.DOWN:
				keyCode = '8';
			}
		}

		switch (keyCode) {
		case '#':
			// In a menu '#' only sets action 8, which the menu loop clears without acting on it;
			// elsewhere it falls through to choose auto-scroll speed 3.
			if (state == 3) {
				pendingAction = 8;
				break;
			}
			// fall through

		case '*':
		case '0':
			// Auto-scroll keys only work while reading: '*' picks speed 1, '0' speed 2, '#' speed
			// 3. Pressing the active speed again turns auto-scroll off.
			if (state == 0) {
				int digit = 1;
				if (keyCode == '0')
					digit = 2;
				else if (keyCode == '#')
					digit = 3;
				if (jumpDigit == digit) {
					jumpDigit = 0;
					repeatDeadline = 0L;
					// With no status bar the change is announced as a message, and timeoutDeadline
					// then relays out the page 1 s later to clear it.
					if (barMode == 0) {
						Common.showMessage(Common.strings[28]);
						timeoutDeadline = System.currentTimeMillis() + 1000L;
					}
				} else {
					if (jumpDigit != 0) {
						long remainingMs = repeatDeadline - System.currentTimeMillis();
						if (remainingMs < 0L)
							remainingMs = 0L;
						long delayMs = speedLevels[digit - 1] * TPageLoader.delayUnit;
						long scaledMs = delayMs - remainingMs * delayMs /
							(speedLevels[jumpDigit - 1] * TPageLoader.delayUnit);
						if (scaledMs < 0L)
							scaledMs = 0L;
					}
					// The first automatic move is due at once, or 1 s later when a message was
					// shown so it stays readable.
					jumpDigit = digit;
					repeatDeadline = System.currentTimeMillis();
					if (barMode == 0) {
						Common.showMessage(Common.strings[29] + digit);
						repeatDeadline += 1000L;
					}
				}
			}
			break;

		case '1':
			// Opens the main menu while reading, or selects the current row inside a menu.
			pendingAction = 3;
			break;

		case '2':
			// Moves back a page while reading, or moves the cursor up in a menu.
			pendingAction = 1;
			noteKeyTime();
			break;

		case '3':
			// Opens the bookmark menu while reading, or acts as back inside a menu.
			pendingAction = 4;
			selectedFlag = rawKeyCode == -12;
			break;

		case '4':
			// A running search (state 13, step 1) is stopped and its keyword cleared, so the code
			// below opens the prompt instead of searching again.
			synchronized (lock) {
				if (state == 13 && subState == 1) {
					pageLoader.stop();
					state = 0;
					keyword = "";
				}
			}
			if (state == 0) {
				// An empty keyword opens the bookmark menu as a backdrop and then the keyword
				// prompt. A set keyword searches again at once, one step past the last hit when
				// there was one.
				if (keyword.equals("")) {
					dirty = false;
					showBookmarkMenu(true);
					pendingAction = 0;
					Common.showTextInput(Common.strings[56], TextField.URL, keyword, (byte) 4);
				} else {
					state = 13;
					subState = 0;
					event.signal();
					if (searchCount > 0)
						searchCount++;
					pageLoader.search(keyword, searchCount);
				}
			}
			break;

		case '5':
		case '9':
			// Opens the status screen while reading, or selects the current row inside a menu.
			pendingAction = 5;
			break;

		case '6':
			// Opens the page-number prompt over the bookmark menu.
			pendingAction = 7;
			break;

		case '7':
			// Postpones the next automatic move by 3 s.
			repeatDeadline += 3000L;
			break;

		case '8':
			// Moves forward a page while reading, or moves the cursor down in a menu.
			pendingAction = 2;
			noteKeyTime();
		}
		// Every key wakes the worker, even when no action was recorded.
		event.signal();
	}

	/**
	 * Picks the loader's image slot for pagePos, so the menu backdrop is drawn into the image that
	 * holds the current page.
	 */
	private void selectPageImage() {
		int idx = pageLoader.findSlot(pagePos);
		pageImage = pageLoader.images[idx];
		pageGraphics = pageLoader.graphics[idx];
	}

	/**
	 * Turns the current page image into the menu backdrop: a hatched background, a white left
	 * panel with a bevelled border and shadow, and two label boxes on the right. timeoutDeadline
	 * is cleared so a pending message timeout cannot relay out the page under the menu.
	 */
	private void buildPageImage() {
		timeoutDeadline = 0L;
		selectPageImage();
		pageGraphics.setClip(0, 0, screenWidth, screenHeight);
		Common.fillImageBackground(pageImage, pageGraphics, 0);
		pageGraphics.setGrayScale(255);
		// Rows 10 pixels apart, each made of diagonal strokes 2 pixels apart that start 10 pixels
		// off the left edge to cover the corner.
		for (int y = 0; y < screenHeight + 10; y += 10) {
			for (int x = -10; x < screenWidth; x += 2)
				pageGraphics.drawLine(x, y, x + 10, y + 10);
		}
		pageGraphics.setGrayScale(255);
		pageGraphics.fillRect(2, 4, panelWidth - 2, screenHeight - 6);
		pageGraphics.fillRect(2, 2, panelWidth - 3, 2);
		pageGraphics.setGrayScale(0);
		pageGraphics.drawLine(2, 2, panelWidth - 2, 2);
		pageGraphics.drawLine(2, 2, 2, screenHeight - 3);
		pageGraphics.drawLine(2, screenHeight - 3, panelWidth - 5, screenHeight - 3);
		pageGraphics.drawLine(panelWidth - 2, 2, panelWidth - 2, screenHeight - 6);
		pageGraphics.drawLine(3, screenHeight - 2, panelWidth - 2, screenHeight - 2);
		pageGraphics.drawLine(panelWidth - 6, screenHeight - 2, panelWidth - 2, screenHeight - 6);
		pageGraphics.drawLine(panelWidth - 7, screenHeight - 2, panelWidth - 3, screenHeight - 6);
		pageGraphics.drawLine(panelWidth - 1, 4, panelWidth + 1, 4);
		pageGraphics.drawLine(panelWidth - 1, 5, panelWidth + 1, 5);
		pageGraphics.drawLine(panelWidth, 4, panelWidth, screenHeight - 5);
		pageGraphics.drawLine(panelWidth + 1, 4, panelWidth + 1, screenHeight - 5);
		pageGraphics.drawLine(panelWidth - 2, screenHeight - 2, panelWidth + 1, screenHeight - 5);
		pageGraphics.drawLine(panelWidth - 3, screenHeight - 2, panelWidth, screenHeight - 5);
		pageGraphics.drawLine(panelWidth - 4, screenHeight - 2, panelWidth - 1, screenHeight - 5);
		Common.drawLabelBox(pageGraphics, screenHeight - 15 - font.height * 2);
		Common.drawLabelBox(pageGraphics, screenHeight - 9 - font.height);
	}

	/**
	 * Labels are centred in the right-hand column of width labelWidth. upperY and lowerY must stay
	 * equal to the label box positions drawn in buildPageImage.
	 */
	private void drawFooter(String title, String upperLabel, String lowerLabel) {
		synchronized (buffer) {
			bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
			// The clean backdrop is copied first, so the previous menu's text is erased before the
			// new labels go on.
			bufferGraphics.drawImage(pageImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			int upperY = screenHeight - 15 - font.height * 2;
			int lowerY = screenHeight - 9 - font.height;
			font.drawString(bufferGraphics, screenWidth - 2 - labelWidth / 2 - font.stringWidth(upperLabel) / 2, upperY + 2, upperLabel);
			font.drawString(bufferGraphics, screenWidth - 2 - labelWidth / 2 - font.stringWidth(lowerLabel) / 2, lowerY + 2, lowerLabel);
			// The menu title sits at the top left of the panel, and the line below it separates it
			// from the item rows.
			font.drawString(bufferGraphics, 4, 4, title);
			bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
			bufferGraphics.setGrayScale(0);
			bufferGraphics.drawLine(3, font.height + 4, panelWidth - 2, font.height + 4);
		}
	}

	/**
	 * Clears the row area inside the panel and draws up to visibleRows items starting at topRow.
	 * Rows are font.height + 1 apart from y = 8 + font.height, so with an 8-pixel font rows 0 and
	 * 2 sit at 16 and 34. The cursor is drawn and the screen repainted after the buffer lock is
	 * released.
	 */
	private void drawList() {
		int y;
		synchronized (buffer) {
			bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
			bufferGraphics.setGrayScale(255);
			bufferGraphics.fillRect(4, 12, panelWidth - 7, screenHeight - 18 + 1);
			bufferGraphics.fillRect(4, screenHeight - 5, panelWidth - 8, 1);
			bufferGraphics.fillRect(4, screenHeight - 4, panelWidth - 9, 1);
			y = 0;
			while (y < visibleRows && y + topRow < menuItems.length) {
				font.drawString(bufferGraphics, 6, 8 + font.height + y * (font.height + 1), menuItems[y + topRow]);
				y++;
			}
			if (topRow > 0)
				font.drawChars(bufferGraphics, panelWidth - 10, 8 + font.height, upMarker, 0, 1, false);
			if (topRow + visibleRows < menuItems.length)
				font.drawChars(bufferGraphics, panelWidth - 10, 8 + font.height + (font.height + 1) * (visibleRows - 1), downMarker, 0, 1, false);
		}

		Common.drawCursor(0);
		Common.repaintScreen();
	}

	private void setSelection(int row) {
		selectedRow = row;
		drawList();
	}

	/**
	 * Enters menu state and shifts the window down until the requested row is visible. With 5
	 * visible rows, row 7 becomes selectedRow 4 and topRow 3. It draws nothing; callers draw the
	 * footer and the list afterwards.
	 */
	private void showMenu(int menuId, String[] items, int row) {
		pageLoader.stop();
		state = 3;
		subState = menuId;
		menuItems = items;
		selectedRow = row;
		topRow = 0;
		while (selectedRow >= visibleRows) {
			selectedRow--;
			topRow++;
		}
	}

	/**
	 * Rows select, in order: open the bundled book, options, bookmarks, help, back to reading,
	 * quit. The row argument restores the cursor when returning from a submenu. This menu and the
	 * navigation bookmark menu rebuild the backdrop, while submenus reuse it.
	 */
	private void showMainMenu(int row) {
		pageLoader.stop();
		state = 3;
		event.signal();
		Common.showDefaultMessage();
		String[] items = new String[6];
		int k = 0;
		items[k++] = Common.strings[124];
		items[k++] = Common.strings[1];
		items[k++] = Common.strings[2];
		items[k++] = Common.strings[3];
		items[k++] = Common.strings[4];
		items[k++] = Common.strings[5];
		showMenu(0, items, row);
		buildPageImage();
		drawFooter(Common.strings[6], Common.strings[7], Common.strings[8]);
		drawList();
	}

	/**
	 * Rows open the font, text, display, encoding and auto-scroll menus. The next two rows cycle
	 * optionA and optionB in place, each shown with strings[89] when it is 0. The last row goes
	 * back.
	 */
	private void showOptionsMenu(int row) {
		Common.showDefaultMessage();
		String[] items = new String[8];
		items[0] = Common.strings[12];
		items[1] = Common.strings[13];
		items[2] = Common.strings[15];
		items[3] = Common.strings[14];
		items[4] = Common.strings[83];
		if (optionA != 0)
			items[5] = Common.strings[17] + optionA;
		else
			items[5] = Common.strings[17] + Common.strings[89];
		if (optionB != 0)
			items[6] = Common.strings[18] + optionB;
		else
			items[6] = Common.strings[18] + Common.strings[89];
		items[7] = Common.strings[4];
		showMenu(2, items, row);
		drawFooter(Common.strings[26], Common.strings[7], Common.strings[8]);
		drawList();
	}

	/**
	 * Three rows show and cycle the speed values, and the fourth goes back to the options menu.
	 */
	private void showAutoScrollMenu(int row) {
		Common.showDefaultMessage();
		String[] items = new String[4];
		for (int idx = 0; idx < 3; idx++)
			items[idx] = Common.strings[80] + (idx + 1) + Common.strings[81] + speedLevels[idx];
		items[3] = Common.strings[4];
		showMenu(8, items, row);
		drawFooter(Common.strings[82], Common.strings[7], Common.strings[8]);
		drawList();
	}

	/**
	 * Called with true from reading: it stops the loader, enters state 3 and builds the backdrop.
	 * Called with false from the main menu, so that leaving returns there. Rows: page-number
	 * prompt, search prompt, five bookmarks, return to furthest position, back. The cursor always
	 * starts on row 0.
	 */
	private void showBookmarkMenu(boolean isNavigationMenu) {
		if (isNavigationMenu) {
			pageLoader.stop();
			state = 3;
			event.signal();
			buildPageImage();
		}
		Common.showDefaultMessage();
		bookmarkMode = !isNavigationMenu;
		String[] items = new String[9];
		items[0] = Common.strings[19];
		items[1] = Common.strings[20];
		for (int i = 0; i < 5; i++) {
			int num = i + 1;
			if (bookmarks[i] != 0)
				items[i + 2] = Common.strings[21] + num + "*";
			else
				items[i + 2] = Common.strings[21] + num;
		}
		items[7] = Common.strings[22];
		items[8] = Common.strings[4];
		showMenu(3, items, 0);
		drawFooter(Common.strings[23], Common.strings[24], Common.strings[25]);
		drawList();
	}

	private void showTextMenu() {
		Common.showDefaultMessage();
		String[] items = new String[8];
		items[0] = Common.appendSuffix(Common.strings[36], checkMark(optionE, 2));
		items[1] = Common.appendSuffix(Common.strings[37], checkMark(optionF, 3));
		items[2] = Common.appendSuffix(Common.strings[38], checkMark(optionG, 4));
		items[3] = Common.appendSuffix(Common.strings[39], checkMark(optionH, 5));
		items[4] = Common.appendSuffix(Common.strings[40], checkMark(optionD, 6));
		items[5] = Common.strings[41] + optionC;
		items[6] = Common.appendSuffix(Common.strings[42], checkMark(optionM, 7));
		items[7] = Common.strings[4];
		showMenu(5, items, 0);
		drawFooter(Common.strings[43], Common.strings[7], Common.strings[8]);
		drawList();
	}

	/**
	 * The two colour rows exist only on colour displays; otherwise the back item moves up to row
	 * 5.
	 */
	private void showDisplayMenu(int row) {
		Common.showDefaultMessage();
		int count;
		if (Common.colorDisplay) {
			lastItemIndex = 7;
			count = lastItemIndex + 1;
		} else {
			lastItemIndex = 5;
			count = lastItemIndex + 1;
		}

		String[] items = new String[count];
		items[0] = Common.appendSuffix(Common.strings[44], checkMark(optionI, 8));
		items[1] = Common.getStatusLabel();
		items[2] = Common.appendSuffix(Common.strings[46] + Common.decodeString(markerA, 0, 1), optionK);
		items[3] = Common.appendSuffix(Common.strings[46] + Common.decodeString(downMarker, 0, 1), optionL);
		items[4] = Common.appendSuffix(Common.strings[47], checkMark(optionJ, 9));
		if (Common.colorDisplay) {
			items[5] = Common.strings[121];
			items[6] = Common.strings[122];
		}
		items[lastItemIndex] = Common.strings[4];
		showMenu(6, items, row);
		drawFooter(Common.strings[48], Common.strings[7], Common.strings[8]);
		drawList();
	}

	/**
	 * Rows 0 and 1 are toggles, row 2 is a separator, then there is one row per font and a final
	 * back row. The cursor starts on the font whose type equals fontId.
	 */
	private void showFontMenu() {
		Common.showDefaultMessage();
		String[] items = new String[Common.fontCount + 1 + 3];
		items[0] = Common.appendSuffix(Common.strings[99], checkMark(optionO != 0, 0));
		items[1] = Common.appendSuffix(Common.strings[108], checkMark(!optionN, 1));
		items[2] = "-----------";
		int selected = 0;
		for (int idx = 0; idx < Common.fontCount; idx++) {
			// A font label runs from after the last backslash up to the first dot, so
			// "dir\serif.fnt" is shown as "serif".
			int dotIdx = Common.fontNames[idx].indexOf(".", 0);
			if (dotIdx < 0)
				dotIdx = Common.fontNames[idx].length();
			int slashIdx = Common.fontNames[idx].lastIndexOf('\\');
			if (slashIdx < 0)
				slashIdx = 0;
			else
				slashIdx++;
			items[idx + 3] = Common.fontNames[idx].substring(slashIdx, dotIdx);
			if (Common.fontTypes[idx] == fontId)
				selected = idx + 3;
		}
		items[Common.fontCount + 3] = Common.strings[4];
		lastMenuIndex = Common.fontCount + 3;
		showMenu(4, items, selected);
		drawFooter(Common.strings[49], Common.strings[7], Common.strings[8]);
		drawList();
	}

	/**
	 * Four codepage rows plus back; the cursor opens on the current codepage, which loadOptions
	 * keeps within 0 to 3.
	 */
	private void showEncodingMenu() {
		Common.showDefaultMessage();
		String[] items = new String[5];
		items[0] = Common.strings[94];
		items[1] = Common.strings[95];
		items[2] = Common.strings[96];
		items[3] = Common.strings[97];
		items[4] = Common.strings[4];
		showMenu(7, items, codepage);
		drawFooter(Common.strings[27], Common.strings[7], Common.strings[8]);
		drawList();
	}

	/**
	 * Replaces one label in the shown menu and redraws the list.
	 */
	private void setItem(int index, String value) {
		menuItems[index] = value;
		drawList();
		Common.drawCursor(0);
	}

	/**
	 * Applies the settings before returning to reading. When the font, codepage, font option,
	 * inversion, layout flag or (in colour mode 0) either colour differs from the loader's
	 * settings, the loader is reset and a new page font is made. Options are always saved. It
	 * returns false when no book is open, after starting to open one, so callers must not go on to
	 * state 11.
	 */
	private boolean ensurePage() {
		Common.showDefaultMessage();
		TMyFont pageFont = null;
		pageImage = null;
		pageGraphics = null;
		int textColor;
		int backColor;
		// optionJ swaps the two palette colours before they are compared with the loader's
		// settings.
		if (optionJ) {
			backColor = Common.colorPalette[textColorIndex];
			textColor = Common.colorPalette[backColorIndex];
		} else {
			textColor = Common.colorPalette[textColorIndex];
			backColor = Common.colorPalette[backColorIndex];
		}
		// Rebuild the pages when the layout settings differ from those in use
		if (fontId != pageLoader.settings.fontId || pageLoader.settings.codepage != codepage
				|| pageLoader.settings.fontOption != optionO
				|| pageLoader.settings.inverted != optionJ || pageLoader.settings.layoutFlag != optionN
				|| pageLoader.settings.colorMode == 0
						&& (pageLoader.settings.textColor != textColor || pageLoader.settings.backColor != backColor)) {
			Common.showMessage(Common.strings[50]);
			pageLoader.reset();
			pageFont = Common.createFont(Common.findFontIndex(fontId), optionO, codepage);
			dirty = true;
		}
		if (dirty) {
			// Errors from setFont are ignored, so the loader's font is left as it was.
			try {
				pageLoader.setFont(pageFont);
			} catch (Exception localException) {
			}
			saveState();
		}
		saveOptions(false);
		if (bookFile == null) {
			openBook("");
			return false;
		} else {
			return true;
		}
	}

	/**
	 * True for the menu, bookmark and status keys, which cancel a load or search in progress.
	 */
	private boolean isDialogState() {
		return pendingAction == 3 || pendingAction == 4 || pendingAction == 5;
	}

	/**
	 * Called while the loader is still busy. A new up or down key restarts the load in that key's
	 * direction, and pressCount grows so the step gets longer. A menu-type key abandons the move:
	 * savedPos takes the old scrollPos, reading restarts at offset 0 through state 11, and
	 * acceleration is cleared.
	 */
	private void handlePageTurn() {
		if (pageChanged) {
			pageLoader.restart();
			subState = 0;
			pageChanged = false;
			if (pendingAction == 2)
				state = 1;
			if (pendingAction == 1)
				state = 10;
			pressCount++;
		}
		if (isDialogState()) {
			Common.showMessage(Common.strings[115]);
			pendingAction = 0;
			pageLoader.restart();
			subState = 0;
			state = 11;
			pressCount = 0;
			nextPressTime = System.currentTimeMillis();
			savedPos = scrollPos;
			pagePos = 0;
			scrollPos = 0;
		}
	}

	/**
	 * Colour changes are allowed only for font ids 5 to 8.
	 */
	private boolean canChangeColors() {
		if (fontId >= 5 && fontId <= 8)
			return true;
		Common.showMessage(Common.strings[123]);
		timeoutDeadline = System.currentTimeMillis() + 2000L;
		state = 20;
		return false;
	}

	/**
	 * Worker loop. Each pass waits for a signal or 500 ms, reads state under lock and handles it.
	 * States 1, 10 and 11 break out to the page-turn code below, and the others continue the loop.
	 * Any exception becomes the fatal alert.
	 */
	public void run() {
		while (!stopped) {
			event.waitFor(500L);
			try {
				int currentState;
				synchronized (lock) {
					currentState = state;
				}
				// Auto-scroll stops as soon as the reader leaves the page-viewing states.
				if (currentState != 0 && currentState != 1 && currentState != 11 && currentState != 10)
					jumpDigit = 0;
				switch (currentState) {
				case 0:
					// Order while reading: timers; the message timeout, which relays out the page;
					// a due automatic move; the status bar refresh; then the pending key.
					Common.checkTimers();
					if (timeoutDeadline != 0L && timeoutDeadline < System.currentTimeMillis()) {
						state = 11;
						subState = 0;
						event.signal();
						timeoutDeadline = 0L;
						continue;
					}
					if (jumpDigit != 0 && repeatDeadline != 0L && repeatDeadline < System.currentTimeMillis()) {
						state = 1;
						subState = 0;
						event.signal();
						// The next automatic move is scheduled from now, and page 2 adds the load
						// time to it afterwards.
						armRepeat();
						continue;
					}
					// Refreshes the clock and page number about once a second, drawing straight
					// into the buffer at the top (barMode 1) or bottom (barMode 2).
					if (progressDeadline < System.currentTimeMillis() && barMode != 0) {
						if (barMode == 1)
							synchronized (buffer) {
								drawStatusBar(bufferGraphics, 0);
							}
						else
							synchronized (buffer) {
								drawStatusBar(bufferGraphics, screenHeight - barHeight);
							}
						Common.repaintScreen();
					}
					switch (pendingAction) {
					case 1:
						armRepeat();
						// Moving back from offset 0 is ignored.
						if (pagePos > 0) {
							state = 10;
							subState = 0;
							event.signal();
						}
						pendingAction = 0;
						continue;

					case 2:
						armRepeat();
						state = 1;
						subState = 0;
						event.signal();
						pendingAction = 0;
						continue;

					case 3:
						dirty = false;
						showMainMenu(0);
						pendingAction = 0;
						continue;

					case 4:
						dirty = false;
						showBookmarkMenu(true);
						pendingAction = 0;
						continue;

					case 5:
						state = 12;
						event.signal();
						pendingAction = 0;
						continue;

					case 7:
						showBookmarkMenu(true);
						pendingAction = 0;
						// Opens the numeric prompt prefilled with the current page; pagePos 300
						// gives "3".
						Common.showTextInput(Common.strings[55], TextField.NUMERIC, String.valueOf(pagePos / 128 + 1), (byte) 0);
						continue;

					default:
						continue;
					}

				case 1:
				case 10:
					break;

				case 3:
					Common.checkTimers();
					switch (pendingAction) {
					case 1:
						// Moving up at the top of the window jumps back a screen and keeps the
						// previous item selected at the bottom. With 5 rows, topRow 7 and row 0
						// become topRow 2 and row 4, which is item 6. At the very top it wraps to
						// the last item.
						if (selectedRow > 0)
							setSelection(selectedRow - 1);
						else if (topRow > 0) {
							topRow--;
							for (int idx = 0; idx < visibleRows - 1 && topRow > 0; idx++) {
								topRow--;
								selectedRow++;
							}
							drawList();
						} else {
							// For 9 items and 5 rows the wrap gives topRow 4 and row 4, which is
							// item 8.
							topRow = menuItems.length - visibleRows;
							if (topRow < 0)
								topRow = 0;
							selectedRow = visibleRows - 1;
							if (selectedRow > menuItems.length - 1)
								selectedRow = menuItems.length - 1;
							drawList();
						}
						pendingAction = 0;
						break;

					// Moving down mirrors moving up. With 9 items, 5 rows, topRow 0 and row 4, the
					// window advances to topRow 4 and row 1, which is item 5. Past the last item
					// the cursor wraps to item 0.
					case 2:
						if (selectedRow < visibleRows - 1) {
							if (selectedRow + topRow < menuItems.length - 1)
								setSelection(selectedRow + 1);
							else {
								topRow = 0;
								selectedRow = 0;
								drawList();
							}
						} else if (topRow + selectedRow < menuItems.length - 1) {
							topRow++;
							for (int idx = 0; idx < visibleRows - 1 && topRow < menuItems.length - visibleRows; idx++) {
								topRow++;
								selectedRow--;
							}
							drawList();
						} else {
							topRow = 0;
							selectedRow = 0;
							drawList();
						}
						pendingAction = 0;
						break;

					case 3:
					case 5:
						switch (subState) {
						case 0:
							switch (topRow + selectedRow) {
							case 0:
								// Opening a book goes through openBook, which hands the work to
								// state 6 on the worker.
								openBook("resource2:res/book");
								break;

							case 1:
								showOptionsMenu(0);
								break;

							case 2:
								showBookmarkMenu(false);
								break;

							case 3:
								// Applies pending settings before switching to the help text.
								ensurePage();
								openBook("resource:res/rmhelp.txt");
								break;

							case 4:
								if (ensurePage()) {
									state = 11;
									subState = 0;
									event.signal();
								}
								break;

							case 5:
								requestQuit();
								break;
							}
							break;

						case 2:
							switch (topRow + selectedRow) {
							case 0:
								showFontMenu();
								break;

							case 1:
								showTextMenu();
								break;

							case 2:
								showDisplayMenu(0);
								break;

							case 3:
								showEncodingMenu();
								break;

							case 4:
								showAutoScrollMenu(0);
								break;

							case 5:
								// Cycles 0, 5, 10, 15, 20 and then back to 0, within the range
								// loadOptions accepts.
								optionA += 5;
								if (optionA > 20)
									optionA = 0;
								if (optionA != 0)
									setItem(5, Common.strings[17] + optionA);
								else
									setItem(5, Common.strings[17] + Common.strings[89]);
								break;

							case 6:
								lastReminderTime = System.currentTimeMillis();
								// Cycles 0 to 60 in steps of 10; lastReminderTime restarts so the new
								// value counts from now.
								optionB += 10;
								if (optionB > 60)
									optionB = 0;
								if (optionB != 0)
									setItem(6, Common.strings[18] + optionB);
								else
									setItem(6, Common.strings[18] + Common.strings[89]);
								break;

							case 7:
								showMainMenu(1);
								break;
							}
							break;

						case 3:
							switch (topRow + selectedRow) {
							case 0:
								// Prefills the prompt from scrollPos, the end of the shown page.
								Common.showTextInput(Common.strings[55], TextField.NUMERIC, String.valueOf(scrollPos / 128 + 1), (byte) 0);
								break;

							case 1:
								Common.showTextInput(Common.strings[56], TextField.URL, keyword, (byte) 4);
								break;

							case 2:
							case 3:
							case 4:
							case 5:
							case 6:
								// Rows 2 to 6 store pagePos in bookmarks 0 to 4 and return to
								// reading.
								saveBookmarkAt(topRow + selectedRow - 2);
								if (ensurePage()) {
									state = 11;
									subState = 0;
									event.signal();
								}
								break;

							case 7:
								restorePos();
								break;

							case 8:
								showMainMenu(2);
								break;
							}
							break;

						case 4:
							switch (topRow + selectedRow) {
							case 0:
								// Font-menu toggles only mark dirty; the new layout is applied by
								// ensurePage when the reader leaves the menus.
								if (optionO != 0)
									optionO = 0;
								else
									optionO = 1;
								setItem(0, Common.appendSuffix(Common.strings[99], checkMark(optionO != 0, 0)));
								dirty = true;
								break;

							case 1:
								optionN = !optionN;
								setItem(1, Common.appendSuffix(Common.strings[108], checkMark(!optionN, 1)));
								dirty = true;
								break;
								
							case 2:
								break;
								
							default:
								// Choosing a font sets fontId from Common.fontTypes and keeps
								// optionJ only when that font's fontLoaded entry is true. The
								// change is detected later by ensurePage comparing fontId with the
								// loader's settings.
								if (topRow + selectedRow == lastMenuIndex) {
									showOptionsMenu(0);
									break;
								}
								fontId = Common.fontTypes[topRow + selectedRow - 3];
								optionJ &= Common.fontLoaded[topRow + selectedRow - 3];
								showOptionsMenu(0);
								break;
							}
							break;

						case 5:
							switch (topRow + selectedRow) {
							case 0:
								optionE = !optionE;
								setItem(0, Common.appendSuffix(Common.strings[36], checkMark(optionE, 2)));
								dirty = true;
								break;

							case 1:
								optionF = !optionF;
								setItem(1, Common.appendSuffix(Common.strings[37], checkMark(optionF, 3)));
								dirty = true;
								break;

							case 2:
								optionG = !optionG;
								setItem(2, Common.appendSuffix(Common.strings[38], checkMark(optionG, 4)));
								dirty = true;
								break;

							case 3:
								optionH = !optionH;
								setItem(3, Common.appendSuffix(Common.strings[39], checkMark(optionH, 5)));
								dirty = true;
								break;

							case 4:
								optionD = !optionD;
								setItem(4, Common.appendSuffix(Common.strings[40], checkMark(optionD, 6)));
								dirty = true;
								break;

							case 5:
								// Cycles -2 to 3, matching the range loadOptions accepts: after 3
								// comes -2.
								optionC++;
								if (optionC > 3)
									optionC = -2;
								setItem(5, Common.strings[41] + optionC);
								dirty = true;
								break;

							case 6:
								optionM = !optionM;
								setItem(6, Common.appendSuffix(Common.strings[42], checkMark(optionM, 7)));
								dirty = true;
								break;

							case 7:
								showOptionsMenu(1);
								break;
							}
							break;

						case 6:
							switch (topRow + selectedRow) {
							case 0:
								optionI = !optionI;
								setItem(0, Common.appendSuffix(Common.strings[44], checkMark(optionI, 8)));
								dirty = true;
								break;

							case 1:
								// Cycles 0 (no bar), 1 (bar at top) and 2 (bar at bottom).
								barMode++;
								if (barMode > 2)
									barMode = 0;
								setItem(1, Common.getStatusLabel());
								dirty = true;
								break;

							case 2:
								optionK = !optionK;
								setItem(2, Common.appendSuffix(Common.strings[46] + Common.decodeString(markerA, 0, 1), optionK));
								dirty = true;
								break;

							case 3:
								optionL = !optionL;
								setItem(3,
										Common.appendSuffix(Common.strings[46] + Common.decodeString(downMarker, 0, 1), optionL));
								dirty = true;
								break;

							case 4:
								// Inversion needs font.invertible. Otherwise a message is shown
								// for 2 s, and state 18 then reopens this menu on row 4.
								if (!font.invertible) {
									Common.showMessage(Common.strings[120]);
									timeoutDeadline = System.currentTimeMillis() + 2000L;
									state = 18;
									break;
								}
								optionJ = !optionJ;
								setItem(4, Common.appendSuffix(Common.strings[47], checkMark(optionJ, 9)));
								dirty = true;
								break;

							case 5:
								// On a monochrome display row 5 is the back item (lastItemIndex
								// 5), so the colour step is skipped. canChangeColors refuses fonts
								// outside ids 5–8 and, through state 20, reopens this menu on row
								// 5 after 2 s.
								if (5 != lastItemIndex && canChangeColors()) {
									// Colour indices wrap from 15 to 0; the list is only redrawn
									// because the row labels do not change.
									textColorIndex = (byte) (textColorIndex + 1);
									if (textColorIndex >= 16)
										textColorIndex = 0;
									drawList();
								}
								break;

							case 6:
								if (canChangeColors()) {
									backColorIndex = (byte) (backColorIndex + 1);
									if (backColorIndex >= 16)
										backColorIndex = 0;
									drawList();
								}
								break;
							}
							// The back row is lastItemIndex, so on monochrome displays row 5 goes
							// back after its case does nothing.
							if (topRow + selectedRow == lastItemIndex)
								showOptionsMenu(2);
							break;

						case 7:
							// Rows 0 to 3 set the codepage; the back row only returns, and both
							// return with the cursor on the encoding row.
							if (topRow + selectedRow < 4) {
								codepage = (byte) (topRow + selectedRow);
								dirty = true;
							}
							showOptionsMenu(3);
							break;

						case 8: {
							int row = topRow + selectedRow;
							if (row < 3) {
								// Adds 100 and wraps from past 2000 to 100, so 1900 becomes 2000
								// and then 100.
								speedLevels[row] += 100;
								if (speedLevels[row] > 2000)
									speedLevels[row] = 100;
								setItem(row, Common.strings[80] + (row + 1) + Common.strings[81] + speedLevels[row]);
							} else
								showOptionsMenu(4);
							break;
						}
						}
						break;

					// Back key in menus. From the main menu it returns to reading. In the bookmark
					// menu it jumps to bookmarks on rows 2 to 6 and to the furthest position on
					// row 7, while the select keys store bookmarks instead.
					case 4:
						switch (subState) {
						case 0:
							if (ensurePage()) {
								state = 11;
								subState = 0;
								event.signal();
							}
							break;

						case 2:
							showMainMenu(1);
							break;

						case 3:
							if (selectedFlag) 
								leaveBookmarkMenu();
							else if (topRow + selectedRow >= 2 && topRow + selectedRow <= 6) {
								if (ensurePage())
									goToBookmark(topRow + selectedRow - 2);
							} else if (topRow + selectedRow == 7) {
								if (ensurePage())
									restorePos();
							} else
								leaveBookmarkMenu();
							break;

						case 4:
							showOptionsMenu(0);
							break;

						case 5:
							showOptionsMenu(1);
							break;

						case 6:
							showOptionsMenu(2);
							break;

						case 7:
							showOptionsMenu(3);
							break;

						case 8:
							showOptionsMenu(4);
							break;
						}
						break;

					}
					// Every key in a menu is consumed here, including ones no case handled.
					pendingAction = 0;
					Thread.yield();
					continue;

				case 4: // Initialize
					if (wideScreen) {
						// The UI font is chosen by screen width from a name in Common.strings, and
						// the panel and label column widths follow from it.
						font = new TMyPngFont("resource:res/" + Common.strings[86] + ".fnt", (byte) 0, false, (byte) 0, false);
						panelWidth = screenWidth - 38 - 7;
						labelWidth = 39;
					} else {
						font = new TMyPngFont("resource:res/" + Common.strings[84] + ".fnt", (byte) 0, false, (byte) 0, false);
						panelWidth = screenWidth - 38;
						labelWidth = 32;
					}
					// For a 160-pixel screen and an 8-pixel font, (160 - 11 - 8) / 9 = 15 rows.
					visibleRows = (screenHeight - 11 - font.height) / (font.height + 1);
					Common.runGcIfLowMemory();
					Common.initFonts(font);
					loadOptions();
					// Low-memory mode overrides the loaded font choice with id 5.
					if (lowMemoryMode)
						fontId = 5;
					Common.runGcIfLowMemory();
					pageLoader = new TPageLoader(screenWidth, screenHeight);
					state = 6;
					subState = 0;
					event.signal();
					// fall through

				case 6:
					switch (subState) {
					case 0:
						// The loading message appears only once the splash time has been cleared.
						if (startTime == 0L)
							Common.showMessage(Common.strings[51]);
						Common.runGcIfLowMemory();
						keyword = "";
						// Options are saved with the final field true before opening, and with
						// false once the book is ready; loadOptions returns that field.
						saveOptions(true);
						bookFile = null;
						stateFile = null;
						Common.runGcIfLowMemory();
						try {
							// If the book cannot be opened, a bundled fallback file is used; if
							// that fails too, the exception reaches the fatal alert.
							bookFile = TMyFile.open(bookPath);
						} catch (Exception localException1) {
							bookPath = "resource:res/nofile.txt";
							bookFile = TMyFile.open(bookPath);
						}
						// The per-book store is opened by a name derived from the book path, and
						// its positions must be loaded before the page font is set.
						stateFile = TMyMMCFile.openStore(TMyFile.stateName(bookPath));
						loadState();
						Common.runGcIfLowMemory();
						pageLoader.setFont(Common.createFont(Common.findFontIndex(fontId), optionO, codepage));
						subState = 1;
						// fall through

					case 1:
						// Polls until the loader has the first page, then lays it out through
						// state 11.
						if (pageLoader.isReady()) {
							saveOptions(false);
							started = true;
							state = 11;
							subState = 0;
							event.signal();
							if (startTime != 0L) {
								// Busy-waits so the splash stays at least 2 s; if loading took 700
								// ms, it spins about 1300 ms more.
								while (System.currentTimeMillis() - startTime < 2000L)
									;
								startTime = 0L;
							}
						}
						continue;
					}
					continue;

				case 11:
					// A font fallback reported by Common is shown for 2 s through state 19, which
					// then returns here with the flag cleared.
					if (Common.fontFallback) {
						Common.fontFallback = false;
						Common.showMessage(Common.strings[119]);
						timeoutDeadline = System.currentTimeMillis() + 2000L;
						state = 19;
						continue;
					}
					break;

				case 12:
					// The status screen is redrawn on each pass until any key returns to the page.
					if (pendingAction != 0) {
						pendingAction = 0;
						state = 11;
						subState = 0;
						event.signal();
					} else {
						Common.drawStatusScreen();
						Common.checkTimers();
					}
					continue;

				case 13:
					lastInputTime = System.currentTimeMillis();
					switch (subState) {
					case 0:
						Common.showMessage(Common.strings[59]);
						subState = 1;
						// 255 is only a starting value that differs from the first progress
						// values, so the bar gets drawn.
						lastProgress = 255;
						continue;

					case 1:
						if (pageLoader.isReady()) {
							subState = 2;
							// A negative foundPos means no match. The message is shown for 1 s and
							// the same page is shown again, while a hit moves pagePos to the
							// match.
							if (pageLoader.foundPos < 0) {
								searchCount = 0;
								Common.showMessage(Common.strings[60]);
								Common.sleepMillis(1000);
								state = 11;
								subState = 0;
								event.signal();
							} else {
								searchCount = pageLoader.foundPos;
								pagePos = pageLoader.foundPos;
								state = 11;
								subState = 0;
								event.signal();
							}
						} else {
							if (lastProgress != TPageLoader.progress) {
								Common.drawProgressBar(TPageLoader.progress, -1, 0);
								lastProgress = TPageLoader.progress;
							}
							Common.sleepMillis(500);
							// A menu-type key cancels the search under lock, so keyPressed cannot
							// change state at the same moment.
							synchronized (lock) {
								if (state == 13 && isDialogState()) {
									pageLoader.stop();
									state = 11;
									subState = 0;
									event.signal();
									pendingAction = 0;
								}
							}
						}
						continue;
					}
					continue;

				case 16:
					// Follows a confirmed page number: apply settings, then lay out at the new
					// pagePos.
					if (ensurePage()) {
						state = 11;
						subState = 0;
						event.signal();
					}
					continue;

				case 17:
					// Follows a confirmed keyword: apply settings, then search from searchCount.
					if (ensurePage()) {
						state = 13;
						subState = 0;
						event.signal();
						pageLoader.search(keyword, searchCount);
					}
					continue;

				case 18:
					// Waits out the inversion message and reopens the display menu on that row.
					if (timeoutDeadline <= System.currentTimeMillis()) {
						showDisplayMenu(4);
						pendingAction = 0;
					}
					continue;

				case 19:
					if (timeoutDeadline <= System.currentTimeMillis())
						state = 11;
					continue;

				case 20:
					if (timeoutDeadline <= System.currentTimeMillis()) {
						showDisplayMenu(5);
						pendingAction = 0;
					}
					continue;

				default:
					continue;
				}

				// Page turning for states 1, 10 and 11
				timeoutDeadline = 0L;
				lastInputTime = System.currentTimeMillis();
				switch (subState) {
				case 0:
					pageChanged = false;
					pageStartTime = System.currentTimeMillis();
					// Pages normally scroll 128 per move, ramping up the
					// speed when the user holds a key.
					int step = (pressCount + 2) / 3 * 128;
					switch (state) {
					case 1:
						pagePos += step;
						scrollPos += step;
						// Forward moves are clamped to the book size, and backward moves are
						// clamped to 0 below.
						if (scrollPos > bookFile.size)
							scrollPos = bookFile.size;
						if (pagePos > bookFile.size)
							pagePos = bookFile.size;

						if (pressCount != 0) {
							// While accelerating, the target page number is shown and the normal
							// page message is suppressed.
							Common.showMessage(Common.strings[57] + (pagePos / 128 + 1));
							showPageMsg = false;
						}
						break;

					case 10:
						pagePos -= step;
						scrollPos -= step;
						if (pagePos < 0)
							pagePos = 0;
						if (scrollPos < 0)
							scrollPos = 0;

						if (pressCount != 0) {
							Common.showMessage(Common.strings[57] + (scrollPos / 128 + 1));
							showPageMsg = false;
						}
						break;
					}
					subState = 1;
					if (!pageLoader.isReady())
						pageLoader.restart();
					break;

				case 1:
					break;

				// Displays the loader's current image with the status bar drawn into it, records
				// the positions from the loader, and saves progress. It then preloads the next
				// page in the same direction and returns to state 0.
				case 2:
					if (pageLoader.isReady()) {
						pagePos = pageLoader.startPos[pageLoader.current];
						scrollPos = pageLoader.endPos[pageLoader.current];
						if (barMode != 0) {
							pageLoader.graphics[pageLoader.current].setClip(0, 0, screenWidth, screenHeight);
							if (barMode == 1)
								drawStatusBar(pageLoader.graphics[pageLoader.current], 0);
							else {
								drawStatusBar(pageLoader.graphics[pageLoader.current], screenHeight - barHeight);
							}
						}
						drawBitmap(0, 0, pageLoader.images[pageLoader.current]);
						saveProgress();
						switch (state) {
						case 1:
						case 11:
							pageLoader.loadForward(scrollPos);
							break;

						case 10:
							pageLoader.loadBackward(pagePos);
							break;
						}
						state = 0;
						pendingAction = 0;
						event.signal();
						showPageMsg = true;
						// Pushes the next automatic move back by the time this page took, so
						// loading time does not cut the interval short.
						repeatDeadline += System.currentTimeMillis() - pageStartTime;
					} else {
						// Progress is drawn only while the book file reports a non-negative value.
						int progress = bookFile.loadProgress();
						if (progress >= 0)
							Common.drawProgressBar(progress, -1, 0);
						handlePageTurn();
					}
					continue;

				default:
					continue;
				}

				// Reached from steps 0 and 1. If the loader is idle, the load starts and step 2
				// will pick it up. If it is busy, handlePageTurn deals with keys that arrived
				// meanwhile.
				boolean logMessage = showPageMsg;
				if (pageLoader.isReady()) {
					subState = 2;
					event.signal();
					boolean ok = false;
					switch (state) {
					case 11:
						// For state 11 the forward load starts exactly at pagePos instead of after
						// the shown page.
						scrollPos = pagePos;
						// fall through
					case 1:
						ok = pageLoader.loadForward(scrollPos);
						break;

					case 10:
						ok = pageLoader.loadBackward(pagePos);
						break;
					}
					// When the loader refuses the load, no page message is shown.
					if (!ok)
						logMessage = false;
				} else
					handlePageTurn();
				if (logMessage)
					Common.showMessage(Common.strings[57]);
				showPageMsg = false;
			} catch (Exception ex) {
				showFatalError(ex.toString() + "\n" + ex.getMessage());
			}
		}
	}

	/**
	 * Overwrites the whole per-book record; write errors are ignored.
	 */
	private void saveState() {
		if (stateFile == null)
			return;
		synchronized (stateFile) {
			try {
				// Layout, 30 bytes: version byte 50 at offset 0, pagePos at 1, savedPos at 5,
				// codepage at 9, and five bookmark ints from offset 10. saveProgress writes into
				// this layout at fixed offsets, so any change here must move those offsets too.
				stateFile.seek(0);
				stateFile.writeByte((byte) 50); // Version
				stateFile.writeInt(pagePos); // Most recent position
				stateFile.writeInt(savedPos); // Furthest position reached
				stateFile.writeByte(codepage);
				stateFile.writeInt(bookmarks[0]);
				stateFile.writeInt(bookmarks[1]);
				stateFile.writeInt(bookmarks[2]);
				stateFile.writeInt(bookmarks[3]);
				stateFile.writeInt(bookmarks[4]);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Sets defaults first so that a missing store, a wrong version byte or a short read leave
	 * zeros. Books from resources get codepage 0 unless the store holds a valid one. It always
	 * ends by rewriting the record, which writes a valid layout even after a failed read.
	 */
	private void loadState() {
		bookmarks[0] = 0;
		bookmarks[1] = 0;
		bookmarks[2] = 0;
		bookmarks[3] = 0;
		bookmarks[4] = 0;
		pagePos = 0;
		savedPos = 0;
		if (TMyResourceFile.isResource(bookPath))
			codepage = 0;
		if (stateFile == null)
			return;
		synchronized (stateFile) {
			try {
				stateFile.seek(0);
				if (stateFile.readByte() != 50)
					throw new Exception();
				pagePos = stateFile.readInt();
				// A negative stored position is clamped to 0, and a codepage outside 0 to 3 falls
				// back to 0.
				if (pagePos < 0)
					pagePos = 0;
				savedPos = stateFile.readInt();
				codepage = stateFile.readByte();
				if (codepage < 0 || codepage > 3)
					codepage = 0;
				bookmarks[0] = stateFile.readInt();
				bookmarks[1] = stateFile.readInt();
				bookmarks[2] = stateFile.readInt();
				bookmarks[3] = stateFile.readInt();
				bookmarks[4] = stateFile.readInt();
			} catch (Exception localException1) {
			}
		}
		saveState();
	}

	// Loads the global options file. Per-book state is
	// loaded/saved in loadState()/saveState().
	private boolean loadOptions() {
		// Defaults are set first; any field read before a failure keeps its stored value, and
		// later fields keep the defaults. The field order must match saveOptions exactly.
		optionA = 10;
		optionB = 30;
		optionD = true;
		fontId = Common.lastFontIndex;
		textColorIndex = 0;
		backColorIndex = 1;
		// Devices reporting under 300000 bytes of total memory default to font id 5.
		if (Runtime.getRuntime().totalMemory() < 300000L)
			fontId = 5;
		optionC = 1;
		codepage = 0;
		optionO = 0;
		keepScreenOn = 5;
		optionE = true;
		optionF = true;
		optionG = true;
		optionH = true;
		optionI = true;
		barMode = 2;
		optionJ = false;
		optionN = false;
		optionK = true;
		optionL = false;
		optionM = true;
		speedLevels[0] = 1200;
		speedLevels[1] = 900;
		speedLevels[2] = 600;
		bookPath = "resource2:res/book";
		boolean result = false;
		TMyFile optionsFile = null;
		try {
			optionsFile = TMyMMCFile.openStore("options.dat");
			// A first byte other than 57 means the file is ignored and all defaults stay.
			if (optionsFile.readByte() != 57) {
				optionsFile.close();
				throw new Exception();
			}
			optionA = optionsFile.readByte();
			if (optionA < 0 || optionA > 20)
				optionA = 10;
			optionB = optionsFile.readByte();
			if (optionB < 0 || optionB > 60)
				optionB = 30;
			optionC = optionsFile.readByte();
			if (optionC < -2 || optionC > 3)
				optionC = 0;
			codepage = optionsFile.readByte();
			if (codepage < 0 || codepage > 3)
				codepage = 0;
			optionO = optionsFile.readByte();
			if (optionO < 0 || optionO > 1)
				optionO = 0;
			fontId = optionsFile.readInt();
			// An unknown font id falls back to Common.lastFontIndex with inversion off.
			if (Common.findFontIndex(fontId) == -1) {
				fontId = Common.lastFontIndex;
				optionJ = false;
			}
			textColorIndex = optionsFile.readByte();
			backColorIndex = optionsFile.readByte();
			keepScreenOn = optionsFile.readByte();
			optionE = optionsFile.readBoolean();
			optionF = optionsFile.readBoolean();
			optionG = optionsFile.readBoolean();
			optionH = optionsFile.readBoolean();
			optionI = optionsFile.readBoolean();
			barMode = optionsFile.readByte();
			// The stored book path is skipped
			int pathLength = optionsFile.readInt();
			if (pathLength > 0 && pathLength < 255) {
				optionsFile.read(new byte[pathLength], 0, pathLength);
			}
			optionJ = optionsFile.readBoolean();
			optionN = optionsFile.readBoolean();
			optionK = optionsFile.readBoolean();
			optionL = optionsFile.readBoolean();
			optionD = optionsFile.readBoolean();
			optionM = optionsFile.readBoolean();
			for (int idx = 0; idx < 3; idx++) {
				// Stored speeds below 100 are raised to 100; there is no upper clamp here.
				speedLevels[idx] = optionsFile.readInt();
				if (speedLevels[idx] < 100)
					speedLevels[idx] = 100;
			}
			result = optionsFile.readBoolean();
			optionsFile.close();
		} catch (Exception localException1) {
			// A file that ends before the last field is closed all the same.
			if (optionsFile != null)
				optionsFile.close();
		}
		// Positions always start at 0; the per-book store sets them later in loadState.
		pagePos = 0;
		savedPos = 0;
		Common.setScreenOn(keepScreenOn > 0);
		return result;
	}

	/**
	 * Stops the loader and closes the current book and its store before handing the new path to
	 * state 6, which opens it on the worker. State is set under lock so it cannot interleave with
	 * a search cancel.
	 */
	private void openBook(String path) {
		Common.showDefaultMessage();
		if (bookFile != null) {
			pageLoader.stop();
			bookFile.close();
			stateFile.close();
			bookFile = null;
			stateFile = null;
		}
		bookPath = path;
		synchronized (lock) {
			state = 6;
			subState = 0;
			event.signal();
		}
	}

	/**
	 * Index 0 to 4 comes from bookmark rows 2 to 6; an out-of-range index is caught silently and
	 * the record is still saved.
	 */
	private void saveBookmarkAt(int index) {
		try {
			bookmarks[index] = pagePos;
		} catch (Exception localException) {
		}
		saveState();
	}

	/**
	 * An unset bookmark holds 0, so it goes to the start of the book.
	 */
	private void goToBookmark(int index) {
		pagePos = bookmarks[index];
		state = 11;
		subState = 0;
		event.signal();
	}

	private void restorePos() {
		try {
			pagePos = savedPos;
			state = 11;
			subState = 0;
			event.signal();
		} catch (Exception localException) {
		}
	}

	/**
	 * Returns to the main menu if the bookmark menu came from there, and otherwise to the page
	 * once the settings are applied.
	 */
	private void leaveBookmarkMenu() {
		if (bookmarkMode)
			showMainMenu(2);
		else if (ensurePage()) {
			state = 11;
			subState = 0;
			event.signal();
		}
	}

	/**
	 * Reads the entry before dropping the field and returns the display to the main canvas. It
	 * then sends the worker to state 16 or 17 for a confirmed entry, or back to the page
	 * otherwise.
	 */
	private void finishInput(boolean confirmed) {
		String text;
		if (inputField != null) {
			text = inputField.getString();
		} else
			text = null;
		Display.getDisplay(MIDlet1.app).setCurrent(MIDlet1.mainCanvas);
		inputField = null;
		if (confirmed && choiceGroup != null) {
			choiceGroup.isSelected(0);
			if (choiceGroup.size() > 1)
				choiceGroup.isSelected(1);
		}
		choiceGroup = null;
		lastInputTime = System.currentTimeMillis();
		switch (inputMode) {
		case 0:
			if (confirmed) {
				try {
					// Page numbers are 1-based: page 3 gives position 256, and 0 or less clamps to
					// 0. Non-numeric text throws and the page is shown again unchanged.
					pagePos = (Integer.valueOf(text).intValue() - 1) * 128;
					if (pagePos < 0)
						pagePos = 0;
					state = 16;
					event.signal();
				} catch (Exception localException) {
					state = 11;
					subState = 0;
					event.signal();
				}
			} else {
				state = 11;
				subState = 0;
				event.signal();
			}
			break;

		case 4:
			// A repeated keyword continues from one past the last hit, so a previous hit at 5000
			// gives searchCount 5001. A new keyword starts from 0. An empty or cancelled entry
			// just shows the page again.
			String trimmed = text.trim();
			if (confirmed && !trimmed.equals("")) {
				if (!keyword.equals(trimmed))
					searchCount = 0;
				else if (searchCount > 0)
					searchCount++;
				keyword = trimmed;
				state = 17;
				event.signal();
			} else {
				state = 11;
				subState = 0;
				event.signal();
			}
			break;
		}
	}

	// Writes the global options file. See loadOptions().
	private void saveOptions(boolean writeOPM) {
		try {
			TMyFile optionsFile = TMyMMCFile.openStore("options.dat");
			optionsFile.writeByte((byte) 57);
			optionsFile.writeByte(optionA);
			optionsFile.writeByte(optionB);
			optionsFile.writeByte(optionC);
			optionsFile.writeByte(codepage);
			optionsFile.writeByte(optionO);
			optionsFile.writeInt(fontId);
			optionsFile.writeByte(textColorIndex);
			optionsFile.writeByte(backColorIndex);
			optionsFile.writeByte(keepScreenOn);
			optionsFile.writeBoolean(optionE);
			optionsFile.writeBoolean(optionF);
			optionsFile.writeBoolean(optionG);
			optionsFile.writeBoolean(optionH);
			optionsFile.writeBoolean(optionI);
			optionsFile.writeByte(barMode);
			int i = bookPath.length();
			optionsFile.writeInt(i);
			optionsFile.write(Common.encodeString(MIDlet1.tcpManager.convertPath(bookPath)), 0, i);
			optionsFile.writeBoolean(optionJ);
			optionsFile.writeBoolean(optionN);
			optionsFile.writeBoolean(optionK);
			optionsFile.writeBoolean(optionL);
			optionsFile.writeBoolean(optionD);
			optionsFile.writeBoolean(optionM);
			for (int idx = 0; idx < 3; idx++)
				optionsFile.writeInt(speedLevels[idx]);
			// This final flag is what loadOptions returns.
			optionsFile.writeBoolean(writeOPM);
			optionsFile.close();
		} catch (Exception localException) {
		}
	}

	/**
	 * Adds tickCount and state/subState to the message. State 14
	 * has no handler, so the worker idles, and showNotify quits once the alert is dismissed.
	 */
	private void showFatalError(String message) {
		try {
			message = message + ",phase:" + Common.tickCount;
			message = message + ",task:" + state + '/' + subState;
			Alert alert = new Alert("Fatal error", message, null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			// The alert returns to this canvas when dismissed, which triggers showNotify.
			Display.getDisplay(MIDlet1.app).setCurrent(alert, this);
			alertShown = true;
		} catch (Exception localException) {
		}
		// The error state is set even when building the alert failed.
		state = 14;
		event.signal();
	}

	/**
	 * Callable from the worker. The repaint makes paint perform the quit on the UI thread.
	 */
	public static void requestQuit() {
		quitRequested = true;
		MIDlet1.mainCanvas.repaint();
	}

	public void shutdown() {
		// Options are saved only once a book has been opened. The signal wakes the worker from
		// waitFor so that join returns. The join is bounded: run from paint, shutdown holds the UI
		// thread that a worker inside serviceRepaints waits for.
		if (started) {
			TMyMMCFile.closeAll();
			saveOptions(false);
		}
		if (worker != null) {
			stopped = true;
			try {
				event.signal();
				worker.join(1000);
			} catch (Exception localException) {
			}
		}
		// The loader is stopped and released only after the worker has been told to stop, and the
		// files are closed last.
		if (pageLoader != null) {
			pageLoader.stop();
			pageLoader.release();
			pageLoader = null;
		}
		if (bookFile != null)
			bookFile.close();
		if (stateFile != null)
			stateFile.close();
	}

	/**
	 * Copies the buffer under its lock so a half-drawn frame from the worker is never shown.
	 */
	protected void paint(Graphics graphics) {
		synchronized (buffer) {
			graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (quitRequested) {
			quitRequested = false;
			MIDlet1.quit();
		}
	}

	/**
	 * Fires when the canvas returns after the fatal alert is dismissed.
	 */
	protected void showNotify() {
		if (alertShown) {
			alertShown = false;
			MIDlet1.quit();
		}
	}

	/**
	 * Clears a barHeight strip at y and draws the page as current/total, the clock at the right
	 * and, while auto-scrolling, the speed digit with a shrinking bar. dir moves the text 1 pixel
	 * up for a top bar and down for a bottom bar. For a 10000-byte book at offset 300, the bar
	 * shows 3/79.
	 */
	private void drawStatusBar(Graphics graphics, int y) {
		int dir = 1;
		if (barMode == 1)
			dir = -1;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setGrayScale(255);
		graphics.fillRect(0, y, screenWidth, barHeight);
		graphics.setGrayScale(0);
		int charW;
		int rowH;
		if (wideScreen) {
			charW = 5;
			rowH = 4;
		} else {
			charW = 4;
			rowH = 3;
		}
		if (jumpDigit > 0) {
			int barX = charW * 10 + 2;
			int barW = speedLevels[jumpDigit - 1] * TPageLoader.delayUnit;
			// The mark sits up to 29 pixels right of barX in proportion to the time left; with
			// charW 5 and half the interval left, it sits at about 52 + 14.
			int markX = (int) (barX + 29L * (repeatDeadline - System.currentTimeMillis()) / barW);
			if (markX > barX + 29)
				markX = barX + 29;
			graphics.drawLine(markX, y + rowH + dir, barX, y + rowH + dir);
			font.drawString(graphics, charW * 9 + 2, y + 1 + dir, Integer.toString(jumpDigit));
		}
		font.drawString(graphics, 1, y + 1 + dir, (pagePos / 128 + 1) + "/" + (bookFile.size / 128 + 1));
		font.drawString(graphics, screenWidth - charW * 6 - 4, y + 1 + dir, Common.getTimeString());
		// Schedules the next refresh that state 0 performs.
		progressDeadline = System.currentTimeMillis() + 950L;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setGrayScale(0);
		// The separator line runs under a top bar or over a bottom bar.
		if (barMode == 1)
			graphics.drawLine(0, barHeight - 1, screenWidth, barHeight - 1);
		else
			graphics.drawLine(0, y, screenWidth, y);
	}

	public void wakeUp() {
		event.signal();
	}

	/**
	 * Schedules the next automatic move speedLevels[jumpDigit - 1] * delayUnit ms from now; it
	 * does nothing while auto-scroll is off.
	 */
	private void armRepeat() {
		if (jumpDigit != 0)
			repeatDeadline = System.currentTimeMillis() + speedLevels[jumpDigit - 1] * TPageLoader.delayUnit;
	}

	public void stopAutoScroll() {
		jumpDigit = 0;
		repeatDeadline = 0L;
	}
}
