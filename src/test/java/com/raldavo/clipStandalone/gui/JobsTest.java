/*
 * Runs each job of the four programs as the user would, against the detector stand-in: the main
 * window is started by MainWin.main on its own UI thread, the sub-programs' windows are opened on
 * that thread, buttons are clicked, message dialogs are read and closed, and file dialogs are
 * answered with xdotool. Needs an X display (xvfb-run) and xdotool.
 */
package com.raldavo.clipStandalone.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.raldavo.atmelUSB.IRLinkDongle;
import com.raldavo.microclip.communications.USBCommandSender;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every test drives the one main window opened in openMainWindow and shares its static display and
 * controls. Each test that touches the device first calls freshImage, so it gets its own image
 * file in dir and does not depend on the order in which tests run.
 */
class JobsTest {
	/**
	 * The same page size as the image file's pages, used to turn a page and offset into a file
	 * position.
	 */
	private static final int PAGE_SIZE = 264;
	/**
	 * Static, so one directory serves the whole class; images, CSV files and scripts of all tests
	 * sit side by side in it.
	 */
	@TempDir
	static Path dir;
	/**
	 * Stays null until openMainWindow finds the UI thread's display; start and ui must not be
	 * called before that.
	 */
	static Display display;
	/**
	 * Filled by the main window; tests look up its widgets by keys such as "CO calGas".
	 */
	static ControlHashMap controls = MainWin.displayControls;
	/**
	 * The image of the current test, read directly from the file by imageNumber and locked by
	 * downloaderReportsALinkInUse.
	 */
	static Path image;

	@BeforeAll
	static void openMainWindow() throws Exception {
		// Runs while display is still null, so only the property is set; the first link the window
		// opens then uses first.image.
		freshImage("first");
		Thread ui = new Thread(() -> MainWin.main(new String[0]));
		// A daemon thread, so the endless SWT event loop of MainWin.main does not keep the JVM
		// alive after the tests.
		ui.setDaemon(true);
		ui.start();
		// Polls at most 200 times, 100 ms apart (about 20 s). The null check short-circuits, so ui
		// is only called once the display exists, and the visibility check runs on the UI thread
		// as SWT requires. If the window never shows, the loop just ends and later tests fail.
		for (int i = 0; i < 200 && (display == null || !ui(() -> MainWin.gasalertMicroclipConfiguratorShell.isVisible())); i++) {
			Thread.sleep(100);
			display = Display.findDisplay(ui);
		}
	}

	/** Points the stand-in at a new, not yet written image and drops the controller's link. */
	static void freshImage(String name) throws Exception {
		// IRLinkDongle reads this property only in its constructor, so the link must be dropped
		// for the next job to build one on the new file.
		image = dir.resolve(name + ".image");
		System.setProperty(IRLinkDongle.IMAGE_PROPERTY, image.toString());
		if (display != null)
			ui(() -> { MainWinController.getInstance().freeSender(); return null; });
	}

	/** Makes the stand-in's next links time out after that many memory reads and writes. */
	static void timeouts(String afterAndCount) throws Exception {
		// For example "1,100": the first memory read or write of the next link is answered, and
		// the following 100 time out. The property is JVM-wide, so each test that sets it puts
		// back "0,0" in a finally block.
		System.setProperty(IRLinkDongle.TIMEOUTS_PROPERTY, afterAndCount);
		ui(() -> { MainWinController.getInstance().freeSender(); return null; });
	}

	/**
	 * Queues the job on the UI thread and returns without waiting. This is needed when the job
	 * opens a modal dialog, which blocks it until closeDialog closes that dialog from the test
	 * thread.
	 */
	static <T> CompletableFuture<T> start(Callable<T> job) {
		CompletableFuture<T> result = new CompletableFuture<T>();
		display.asyncExec(() -> {
			try {
				result.complete(job.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result;
	}

	static <T> T ui(Callable<T> job) throws Exception {
		// Waits at most 60 s. A job that fails surfaces as an ExecutionException, whose cause
		// launchedProgramRunsBesideTheWindow inspects.
		return start(job).get(60, TimeUnit.SECONDS);
	}

	static MainWinController controller() throws Exception {
		return MainWinController.getInstance();
	}

	static <T extends Control> T control(String key) {
		// Unchecked: asking for the wrong widget type fails with a ClassCastException only where
		// the result is used.
		@SuppressWarnings("unchecked")
		T control = (T) controls.get(key);
		return control;
	}

	/** Waits for a message dialog, closes it and returns its text. */
	static String closeDialog() throws Exception {
		// At most 300 polls, 50 ms apart (about 15 s plus the UI round trips). Each poll looks
		// over the shells on the UI thread, so it never races the dialog's creation.
		for (int i = 0; i < 300; i++) {
			String text = ui(() -> {
				for (Shell shell : display.getShells())
					if (shell.getData() instanceof MessageDialog && shell.isVisible()) {
						String labels = labels(shell);
						// Closing the shell ends the dialog's modal loop, which lets the job
						// started with start go on and complete its future.
						shell.close();
						return labels;
					}
				return null;
			});
			if (text != null)
				return text;
			Thread.sleep(50);
		}
		// fail never returns; the generic return type only lets it stand as the method's result.
		return fail("no message dialog");
	}

	static String labels(Composite parent) {
		StringBuilder text = new StringBuilder();
		for (Control child : parent.getChildren())
			text.append(child instanceof Label ? ((Label) child).getText() : child instanceof Composite ? labels((Composite) child) : "");
		return text.toString();
	}

	static Button button(Composite parent, String text) {
		for (Control child : parent.getChildren()) {
			// Returns the first match in child order, searching depth first. If none matches it
			// returns null, and click then fails with a NullPointerException wrapped in an
			// ExecutionException.
			if (child instanceof Button && ((Button) child).getText().equals(text))
				return (Button) child;
			Button inner = child instanceof Composite ? button((Composite) child, text) : null;
			if (inner != null)
				return inner;
		}
		return null;
	}

	/** Clicks the button with that text, as the user would. */
	static void click(Composite parent, String text) throws Exception {
		// Fires the Selection listeners on the UI thread, and ui waits until they return.
		ui(() -> { button(parent, text).notifyListeners(SWT.Selection, null); return null; });
	}

	/** Opens a sub-program's window on the UI thread. */
	static <T extends Shell> T open(Callable<T> program) throws Exception {
		// The shell is built on the UI thread because SWT widgets may only be created on their
		// display's thread.
		return ui(() -> { T shell = program.call(); shell.open(); return shell; });
	}

	/** Answers the file dialog of the given title with a path, typed as a user would. */
	static void answerFileDialog(String title, Path file) throws Exception {
		// --sync blocks until a window with that title exists. The sleeps give the dialog time to
		// take keyboard input between keys.
		xdotool("search", "--sync", "--name", title);
		Thread.sleep(700);
		// ctrl+l brings up the chooser's typed-path field, and ctrl+a selects any text already in
		// it so the typed path replaces it.
		xdotool("key", "ctrl+l");
		Thread.sleep(300);
		xdotool("key", "ctrl+a");
		Thread.sleep(200);
		xdotool("type", "--delay", "40", file.toString());
		Thread.sleep(300);
		xdotool("key", "Return");
	}

	static void xdotool(String... arguments) throws Exception {
		ProcessBuilder command = new ProcessBuilder(arguments);
		// Puts "xdotool" ahead of the given arguments. Only the exit within 30 s is checked, not
		// the exit code.
		command.command().add(0, "xdotool");
		assertTrue(command.inheritIO().start().waitFor(30, TimeUnit.SECONDS));
	}

	/** Clicks the sub-program's button, answers its file dialog, then waits for one of the messages. */
	static String run(Shell program, String buttonText, String dialogTitle, Path file, String... messages) throws Exception {
		click(program, buttonText);
		return answer(program, dialogTitle, file, messages);
	}

	/** Answers the program's file dialog, then waits for one of the messages. */
	static String answer(Shell program, String dialogTitle, Path file, String... messages) throws Exception {
		answerFileDialog(dialogTitle, file);
		// At most 600 polls, 50 ms apart (about 30 s). It returns the whole label text on the
		// first substring match. An empty message matches at once, which the bootloader test uses
		// to go straight on to closeDialog.
		for (int i = 0; i < 600; i++) {
			String shown = ui(() -> labels(program));
			for (String message : messages)
				if (shown.contains(message))
					return shown;
			Thread.sleep(50);
		}
		return fail("none of " + List.of(messages));
	}

	/**
	 * Downloads the image's log with a downloader window, first answering its save dialog with
	 * files that cannot be written, and returns the lines of its CSV file.
	 */
	static List<String> download(Callable<AbstractLogDownloader> downloader, Path csv, Path... unwritable) throws Exception {
		AbstractLogDownloader program = open(downloader);
		String title = "File to Save " + program.getLogTypeDescriptor() + " Information To";
		// Each unwritable path must bring the error dialog and lead back to the same save dialog,
		// so the paths are answered before the real CSV.
		click(program, AbstractLogDownloader.BTN_TEXT_DOWNLOAD);
		for (Path file : unwritable) {
			answerFileDialog(title, file);
			assertEquals("The file " + file + " cannot be written to.", closeDialog());
		}
		// "Cancelled" also ends the wait, so a cancelled download fails the equality check below
		// without first waiting the full 30 s.
		String shown = answer(program, title, csv, "Completed", "Cancelled");
		// The window is disposed before the assertion, so a failed download does not leave it open
		// for later tests.
		ui(() -> { program.dispose(); return null; });
		assertEquals("Download Completed Successfully!", shown);
		return Files.readAllLines(csv);
	}

	static int imageNumber(int page, int offset) throws Exception {
		try (RandomAccessFile file = new RandomAccessFile(image.toFile(), "r")) {
			// Reads the little-endian 16-bit word at page * 264 + offset. For example,
			// imageNumber(2, 0) reads bytes 528 and 529, the first word of page 2, which the fresh
			// image makes CO's master page.
			file.seek(page * PAGE_SIZE + offset);
			return file.read() | file.read() << 8;
		}
	}

	@Test
	void windowOpensWithTheLimitsOfTheConfigFile() throws Exception {
		assertEquals(5000, (int) ui(() -> this.<Spinner>control("CO calGas").getMaximum()));
		assertEquals(10, (int) ui(() -> this.<Spinner>control("CO calGas").getMinimum()));
	}

	@Test
	void retrieveFillsTheWindowAndSaveWritesWhatItShows() throws Exception {
		// A fresh image holds the default settings: hardware revision REV C, message "WORK SAFE",
		// O2 calibration gas 209 and the unit option byte 1.
		freshImage("retrieve");
		assertTrue(ui(() -> controller().retriveValuesFromMicroclip()));
		assertEquals("REV C", ui(() -> this.<Text>control("factoryOptions hardwareRevision").getText()));
		assertEquals("WORK SAFE", ui(() -> this.<Text>control("unitOptions userMessageTop").getText()));
		assertEquals(209, (int) ui(() -> this.<Spinner>control("O2 calGas").getSelection()));
		assertTrue(ui(() -> this.<Button>control("unitOptions confidenceBeep").getSelection()));
		assertTrue(ui(() -> this.<Button>control("unitOptions Language_en").getSelection()));
		// The serial number can still be edited because the fresh image's serial is blank.
		assertTrue(ui(() -> control("factoryOptions serialNumber").getEnabled()));

		assertTrue(ui(() -> {
			this.<Text>control("factoryOptions serialNumber").setText("AB123456");
			this.<Spinner>control("CO calGas").setSelection(1234);
			this.<Text>control("unitOptions userMessageBottom").setText("CALL 555");
			this.<Button>control("unitOptions Language_en").setSelection(false);
			this.<Button>control("unitOptions Language_fr").setSelection(true);
			return controller().saveValuesToDevice();
		}));
		// Saving copies CO's temporary page to its master page, page 2, whose first word is the
		// calibration gas.
		assertEquals(1234, imageNumber(2, 0), "CO master page");
		// The window is cleared first, so the checks below can only pass with values read back
		// from the image.
		ui(() -> { controller().clearValues(); return controller().retriveValuesFromMicroclip(); });
		assertEquals("AB123456", ui(() -> this.<Text>control("factoryOptions serialNumber").getText()));
		assertFalse(ui(() -> control("factoryOptions serialNumber").getEnabled()));
		assertEquals(1234, (int) ui(() -> this.<Spinner>control("CO calGas").getSelection()));
		assertEquals("CALL 555", ui(() -> this.<Text>control("unitOptions userMessageBottom").getText()));
		assertTrue(ui(() -> this.<Button>control("unitOptions Language_fr").getSelection()));
	}

	@Test
	void lelShownByVolumeIsStoredInPercentLel() throws Exception {
		freshImage("lel");
		ui(() -> controller().retriveValuesFromMicroclip());
		ui(() -> {
			this.<Text>control("factoryOptions serialNumber").setText("AB123456");
			Button byVolume = control("LEL byVolCH4");
			byVolume.setSelection(true);
			byVolume.notifyListeners(SWT.Selection, null);
			return controller().saveValuesToDevice();
		});
		assertEquals(500, imageNumber(4, 0), "LEL calGas in %LEL");
		ui(() -> {
			// Set to a wrong value first, so only the retrieve can bring back 25.
			this.<Spinner>control("LEL calGas").setSelection(1);
			return controller().retriveValuesFromMicroclip();
		});
		assertTrue(ui(() -> this.<Button>control("LEL byVolCH4").getSelection()));
		// The image holds 500, yet the window shows 25, one twentieth of it, while by-volume
		// display is selected.
		assertEquals(25, (int) ui(() -> this.<Spinner>control("LEL calGas").getSelection()));
	}

	@Test
	void wrongSerialNumberIsRefused() throws Exception {
		freshImage("serial");
		ui(() -> controller().retriveValuesFromMicroclip());
		// Started without waiting, because the refusal is a modal dialog that blocks the job until
		// closeDialog closes it.
		CompletableFuture<Boolean> save = start(() -> {
			this.<Text>control("factoryOptions serialNumber").setText("ab12");
			return controller().saveValuesToDevice();
		});
		assertEquals("Entered Serial number is not valid.", closeDialog());
		assertFalse(save.get());
		// Page 9 is the factory master page. 0x2020 is two ASCII spaces, the blank serial of a
		// fresh image, so nothing was written.
		assertEquals(0x2020, imageNumber(9, 0), "serial stays blank");
	}

	@Test
	void pagesThatTimeOutOrCannotBeReadEndRetrieveAndSave() throws Exception {
		freshImage("faltering");
		String error = "An error occured when communicating with the device.";
		try {
			// The first memory read of the link is answered and the next 100 time out, so retrieve
			// fails partway through.
			timeouts("1,100");
			CompletableFuture<Boolean> retrieve = start(() -> controller().retriveValuesFromMicroclip());
			assertEquals(error, closeDialog());
			assertFalse(retrieve.get());

			timeouts("0,0");
			// Refills the window over a working link, so the save below fails only from its
			// timeouts.
			ui(() -> controller().retriveValuesFromMicroclip());
			// With an after value of 0, every memory access of the link times out, starting with
			// the first.
			timeouts("0,100");
			CompletableFuture<Boolean> save = start(() -> {
				this.<Text>control("factoryOptions serialNumber").setText("AB123456");
				return controller().saveValuesToDevice();
			});
			assertEquals(error, closeDialog());
			assertFalse(save.get());
		} finally {
			timeouts("0,0");
		}

		try (RandomAccessFile file = new RandomAccessFile(image.toFile(), "rw")) {
			file.seek(20);
			file.write(new byte[] { 0x58, 0x02 }); // unit page 600, past the end of memory
		}
		// With 600 * 264 past the 512-page image, SendData answers not acknowledged instead of
		// timing out.
		CompletableFuture<Boolean> retrieve = start(() -> controller().retriveValuesFromMicroclip());
		assertEquals(error, closeDialog());
		assertFalse(retrieve.get());
	}

	@Test
	void unopenableImageCannotCommunicate() throws Exception {
		// The missing parent directories make FileChannel.open fail, which IRLinkDongle reports as
		// DeviceNotEnumerable.
		freshImage("missing/dir/image");
		CompletableFuture<Boolean> retrieve = start(() -> controller().retriveValuesFromMicroclip());
		assertTrue(closeDialog().startsWith("Cannot communicate with device!"));
		assertFalse(retrieve.get());
	}

	@Test
	void saveFileRoundTripsAndIsCheckedAgainstTheDevice() throws Exception {
		freshImage("file");
		ui(() -> controller().retriveValuesFromMicroclip());
		Path bwt = dir.resolve("settings.BWT");
		assertTrue(ui(() -> {
			this.<Spinner>control("H2S lowAlarm").setSelection(77);
			this.<Button>control("unitOptions safeMode").setSelection(true);
			return controller().saveValuesToFile(bwt.toString());
		}));
		// 37 + 4 + 6 * 264 = 1625 bytes.
		assertEquals(37 + 4 + 6 * PAGE_SIZE, Files.size(bwt));
		assertTrue(ui(() -> {
			controller().clearValues();
			return controller().loadValuesFromFile(bwt.toString());
		}));
		assertEquals(77, (int) ui(() -> this.<Spinner>control("H2S lowAlarm").getSelection()));
		assertTrue(ui(() -> this.<Button>control("unitOptions safeMode").getSelection()));

		byte[] otherFirmware = Files.readAllBytes(bwt);
		// Changes one byte 16 bytes into the file's last page, so the saved settings no longer
		// match the device's firmware, as the expected message shows.
		otherFirmware[37 + 4 + 5 * PAGE_SIZE + 16] = 2;
		Files.write(bwt, otherFirmware);
		ui(() -> controller().loadValuesFromFile(bwt.toString()));
		CompletableFuture<Boolean> save = start(() -> {
			this.<Text>control("factoryOptions serialNumber").setText("AB123456");
			return controller().saveValuesToDevice();
		});
		assertEquals("These settings are not compatible with this MicroClip's firmware version.", closeDialog());
		assertFalse(save.get());

		// 1000 bytes is shorter than the 1625 a full file needs.
		Files.write(bwt, Arrays.copyOf(otherFirmware, 1000));
		CompletableFuture<Boolean> truncated = start(() -> controller().loadValuesFromFile(bwt.toString()));
		assertTrue(closeDialog().startsWith("Invalid settings file"));
		assertFalse(truncated.get());

		Files.write(bwt, "NOT A SAVE FILE".getBytes());
		CompletableFuture<Boolean> load = start(() -> controller().loadValuesFromFile(bwt.toString()));
		assertTrue(closeDialog().startsWith("Invalid settings file"));
		assertFalse(load.get());
	}

	@Test
	void calibrateStoresTheCheckedGasesCalibrationGas() throws Exception {
		freshImage("calibrate");
		assertTrue(ui(() -> {
			// Only CO stays checked, so CalibrateGas writes the value into CO's master page alone.
			for (String gas : new String[] { "O2", "H2S", "LEL" })
				this.<Button>control(gas + " calibrate").setSelection(false);
			this.<Spinner>control("CO calGasCalibrateTabControl").setSelection(995);
			return controller().calibrateDevice();
		}));
		assertEquals(995, imageNumber(2, 0), "CO");
		// O2's master page, page 3, keeps its fresh 209.
		assertEquals(209, imageNumber(3, 0), "O2 unchanged");
	}

	@Test
	void launchedProgramRunsBesideTheWindow() throws Exception {
		// A directory name with a space, so launchApp has to pass the path as a whole.
		Path program = Files.createDirectories(dir.resolve("my programs")).resolve("program.sh");
		Path ran = dir.resolve("ran");
		// 100000 lines of output, then a 3 s pause, then the marker file. The marker appears only
		// if the program's output is consumed so it does not block, and the 3 s pause shows
		// whether launchApp waits.
		Files.writeString(program, "#!/bin/sh\nseq 1 100000\nsleep 3\ntouch " + ran + "\n");
		program.toFile().setExecutable(true);
		long started = System.nanoTime();
		assertTrue(ui(() -> controller().launchApp(program.toString())));
		assertTrue(System.nanoTime() - started < 2_000_000_000L, "launchApp waited for the program");
		assertFalse(ui(() -> controller().launchApp(dir.resolve("absent.exe").toString())));
		Path notExecutable = Files.writeString(dir.resolve("readme.txt"), "text");
		// A file that is not executable makes launchApp throw an IOException, which ui wraps in an
		// ExecutionException.
		ExecutionException failed = assertThrows(ExecutionException.class, () -> ui(() -> controller().launchApp(notExecutable.toString())));
		assertInstanceOf(IOException.class, failed.getCause());
		// Waits up to 10 s for the program to finish.
		for (int i = 0; i < 100 && !Files.exists(ran); i++)
			Thread.sleep(100);
		assertTrue(Files.exists(ran), "the program's output was read to its end");

		click(MainWin.gasalertMicroclipConfiguratorShell, "Event Log Downloader");
		String status = "";
		// The status bar is polled for up to 10 s, since the downloader starts after the click
		// returns.
		for (int i = 0; i < 100 && status.isEmpty(); i++) {
			Thread.sleep(100);
			status = ui(() -> this.<Label>control("statusBar").getText());
		}
		assertTrue(status.contains("Eventlog Downloader"), status);
	}

	@Test
	void datalogDownloaderWritesOneRowPerRecord() throws Exception {
		freshImage("datalog");
		// /proc does not allow creating files, so the first answer must bring the "cannot be
		// written to" dialog.
		List<String> lines = download(() -> new DatalogDownloader(display, SWT.CLOSE), dir.resolve("datalog.csv"), Path.of("/proc/datalog.csv"));
		assertEquals("Serial,", lines.get(0));
		assertEquals("Gas,Time,H2S (ppm),CO (ppm),O2 (%),LEL (%LEL)", lines.get(2));
		List<String> rows = lines.subList(11, lines.size());
		// 14 rows: power up, unit options, four gas options, five gas readings, a zero, a status
		// and a shutdown.
		assertEquals(14, rows.size(), rows.toString());
		assertTrue(rows.get(0).startsWith("Power Up,"));
		// The first reading: H2S 10 gives 1.0, CO 5 gives 0.5, and O2's offset 1 - 3 = -2 added to
		// the span gas 209 gives 207, shown as 20.7.
		assertTrue(rows.get(6).matches("Gas,[-0-9]+ [:0-9]+,1\\.0,0\\.5,20\\.7,0\\.0"), rows.get(6));
		assertEquals("Shutdown", rows.get(13).split(",")[0]);
	}

	@Test
	void eventLogDownloaderWritesOneRowPerEvent() throws Exception {
		freshImage("eventlog");
		List<String> lines = download(() -> new EventLogDownloader(display, SWT.CLOSE), dir.resolve("events.csv"));
		assertEquals("Time,Event,Gas,Peak,Duration (s)", lines.get(2));
		// Four heading lines, then the three events of a fresh image.
		assertEquals(7, lines.size(), lines.toString());
		// The first event: event 1, gas mask 1 (H2S), peak 120 shown as 12.0, lasting 45 s.
		assertTrue(lines.get(4).endsWith(",Low Alarm,H2S,12.0,45"), lines.get(4));

		try {
			// Three memory accesses are answered and the next two time out. The download must
			// still end with the same rows.
			timeouts("3,2"); // the log page times out twice
			List<String> again = download(() -> new EventLogDownloader(display, SWT.CLOSE), dir.resolve("again.csv"));
			assertEquals(7, again.size(), again.toString());
			assertTrue(again.get(4).endsWith(",Low Alarm,H2S,12.0,45"), again.get(4));
		} finally {
			timeouts("0,0");
		}
	}

	@Test
	void downloaderReportsALinkInUse() throws Exception {
		freshImage("busy");
		AbstractLogDownloader downloader = open(() -> new EventLogDownloader(display, SWT.CLOSE));
		// This JVM holds the lock, so the dongle's tryLock on its own channel throws
		// OverlappingFileLockException and it reports DeviceBusy.
		try (FileChannel channel = FileChannel.open(image, StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock lock = channel.lock()) {
			click(downloader, AbstractLogDownloader.BTN_TEXT_DOWNLOAD);
			// The dialog is closed while the lock is still held. The lock is released only when
			// the try block ends.
			assertEquals("Device seems to be busy.  Please finish other operations and retry.", closeDialog());
		}
		ui(() -> { downloader.dispose(); return null; });
	}

	@Test
	void bootloaderUploadsFirmwareAndReportsABadCrc() throws Exception {
		freshImage("firmware");
		Bootloader bootloader = open(() -> new Bootloader(display, SWT.CLOSE));
		byte[] firmware = new byte[1000];
		// The last two bytes hold the big-endian CRC-16 of the first 998, which is what
		// VerifyBootloader checks.
		for (int i = 0; i < firmware.length - 2; i++)
			firmware[i] = (byte) (i * 7);
		int crc = USBCommandSender.crc16(firmware, 0, firmware.length - 2);
		firmware[998] = (byte) (crc >> 8);
		firmware[999] = (byte) crc;
		Path file = Files.write(dir.resolve("firmware.bin"), firmware);
		String upload = Bootloader.BTN_TEXT_UPLOAD_FIRMWARE, title = "Choose Firmware file to upload";
		assertEquals("Firmware Upload Successful.", run(bootloader, upload, title, file, "Successful", "Failed"));
		// Byte 500 lands at page 17, offset 236 (500 - 264), so the upload starts at the beginning
		// of page 16.
		assertEquals(firmware[500], (byte) imageNumber(16 + 1, 500 - PAGE_SIZE));

		// Changing the stored CRC makes VerifyBootloader report a bad CRC.
		firmware[999]++;
		Files.write(file, firmware);
		run(bootloader, upload, title, file, "");
		assertEquals("MicroClip returned bad status - invalid crc", closeDialog());

		try {
			// Only the first memory access is answered, so the upload cannot complete.
			timeouts("1,100"); // no firmware packet is acknowledged
			run(bootloader, upload, title, Files.copy(file, dir.resolve("unacknowledged.bin")), "");
			String shown = closeDialog();
			assertTrue(shown.startsWith("Cannot communicate with device!"), shown);
		} finally {
			timeouts("0,0");
		}
		ui(() -> { bootloader.dispose(); return null; });
	}
}
