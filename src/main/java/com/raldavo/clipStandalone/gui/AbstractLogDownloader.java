/*
 * Shows a small SWT window that downloads one log region from a MicroClip gas detector over a USB
 * IR link and saves it as a CSV file. Clicking the button schedules Download on the UI thread.
 * Download switches the link to IR mode at high speed, reads the address page to find the page
 * range, reads the O2 and factory option pages and the device clock, then copies every page in the
 * range into one buffer. After the link is restored, the user picks a file and subclasses write
 * the headers and parse the buffer into records.
 */
package com.raldavo.clipStandalone.gui;

import com.raldavo.atmelUSB.exceptions.DeviceBusy;
import com.raldavo.atmelUSB.exceptions.DeviceNotEnumerable;
import com.raldavo.atmelUSB.exceptions.IOErrorOnRead;
import com.raldavo.atmelUSB.exceptions.IOErrorOnWrite;
import com.raldavo.microclip.communications.CommandResponse;
import com.raldavo.microclip.communications.USBCommandSender;
import com.raldavo.microclip.communications.USBCommandSender.CRCException;
import com.raldavo.microclip.communications.commands.ACommand;
import com.raldavo.microclip.communications.commands.ACommand.CommandParameterException;
import com.raldavo.microclip.communications.commands.GetTime;
import com.raldavo.microclip.communications.commands.IRMode;
import com.raldavo.microclip.communications.commands.NormalMode;
import com.raldavo.microclip.communications.commands.SendData;
import com.raldavo.microclip.communications.commands.SetAddress;
import com.raldavo.microclip.communications.commands.SetBaudRate;
import com.raldavo.microclip.communications.commands.SetDataPacketSize;
import com.raldavo.microclip.communications.commands.SetDongleBaudRate;
import com.raldavo.microclip.data.ADataPage;
import com.raldavo.microclip.data.AddressPage;
import com.raldavo.microclip.data.FactoryOptionsPage;
import com.raldavo.microclip.data.SensorDataPage;
import com.raldavo.microclip.data.primitives.UnsignedShort;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Subclasses choose which pages to read and how to decode them. This class owns the connection,
 * the progress display and the file output.
 */
public abstract class AbstractLogDownloader extends Shell {
	/**
	 * A timeout increments retries, and retries is not reset after a page succeeds. The limit
	 * therefore applies to the whole download, not to each page.
	 */
	private static final int MAX_RETRIES = 3;
	protected static final String BTN_TEXT_DOWNLOAD = "Download";
	private ProgressBar progressBar;
	private Button downloadButton;
	private Label messageText;
	/**
	 * Set by the Cancel click and cleared at each new Download. The page loop checks it before
	 * every page.
	 */
	public boolean cancelled = false;
	/**
	 * Created by initializeSender and set to null by closeSender, so sendAndAssureAcked may only
	 * be used between those two calls.
	 */
	private USBCommandSender sender;

	/**
	 * Both page numbers are inclusive: the loop reads from getStartPage through getEndPage.
	 */
	public abstract int getStartPage(AddressPage addressPage);
	public abstract int getEndPage(AddressPage addressPage);
	public abstract String getLogTypeDescriptor();
	public abstract void setO2SpanGas(UnsignedShort spanGas);
	protected abstract void outputHeaders(String serialNumber, PrintStream logOut);
	/**
	 * Receives the whole page buffer as one stream, pages in order from the start page, 264 bytes
	 * each.
	 */
	protected abstract void parseLogRecords(long deviceBirthTimeSeconds, PrintStream logOut, ByteArrayInputStream is) throws IOException;
	
	
	/**
	 * createContents runs during construction, before subclass field initializers. The
	 * getLogTypeDescriptor call it makes must not rely on subclass instance fields.
	 */
	public AbstractLogDownloader(Display display, int style) {
		super(display, style);
		createContents();
		downloadButton.setText(BTN_TEXT_DOWNLOAD);
	}
	
	/**
	 * Create contents of the window
	 */
	protected void createContents() {
		setText("GasAlertMicroClip " + getLogTypeDescriptor() + " Downloader");
		setSize(484, 132);
		FillLayout fillLayout = new FillLayout(SWT.VERTICAL);
		fillLayout.marginWidth = 10;
		fillLayout.marginHeight = 10;
		fillLayout.spacing = 10;
		setLayout(fillLayout);
		messageText = new Label(this, SWT.CENTER);
		messageText.setAlignment(SWT.CENTER);
		progressBar = new ProgressBar(this, SWT.NONE);
		progressBar.setVisible(false);
		downloadButton = new Button(this, SWT.NONE);
		// The button's current text decides the action, so the button text doubles as the download
		// state.
		downloadButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				//Cancel
				if(downloadButton.getText().equals("Cancel")) {
					cancelled = true;
					progressBar.setVisible(false);
					messageText.setText("Download Cancelled");
					downloadButton.setText(BTN_TEXT_DOWNLOAD);
					try {
						// Restores the link's normal baud rate and mode. A failure here is only
						// logged, so the window stays usable.
						closeSender();
					} catch (Exception e1) {
						Logger.getRootLogger().error("IOException encountered", e1);
					}
				}
				//Close 
				else if(downloadButton.getText().equals("Close")) {
					dispose();
				}
				//Download
				else if(downloadButton.getText().equals(BTN_TEXT_DOWNLOAD)){
					cancelled = false;
					// Download runs later on the UI thread itself. Its own readAndDispatch calls
					// let this listener see a Cancel click while the page loop is running.
					getDisplay().asyncExec(new Runnable() {
						public void run() {
							try {
								Download();
							} catch (CommandParameterException e) {
								Logger.getRootLogger().error("Command parameter exception encountered", e);
								MessageDialog.openError(messageText.getShell(), "Error Downloading Data",
								"An error was encountered communicating with the device.  Please retry.");
								resetGui();
							} catch (CRCException e) {
								Logger.getRootLogger().error("CRC exception encountered", e);
								MessageDialog.openError(messageText.getShell(), "Error Downloading Data",
								"An error was encountered communicating with the device.  Please retry.");
								resetGui();
							} catch (DeviceNotEnumerable e) {
								Logger.getRootLogger().error("Device not Enumerable", e);
								MessageDialog.openError(messageText.getShell(), "Error Downloading Data", 
								"Cannot communicate with device!\nEnsure IRLink is attached to the MicroClip and retry.");
								resetGui();
							} catch (DeviceBusy e) {
								Logger.getRootLogger().error("Device busy", e);
								MessageDialog.openError(messageText.getShell(), "IRLink is Busy", 
								"Device seems to be busy.  Please finish other operations and retry.");
								resetGui();
							} catch (IOErrorOnRead e) {
								Logger.getRootLogger().error("IO exception encountered", e);
								MessageDialog.openError(messageText.getShell(), "Error Downloading Data", 
								"Cannot communicate with device!\nEnsure IRLink is attached to the MicroClip and retry.");
								resetGui();
							} catch (IOErrorOnWrite e) {
								Logger.getRootLogger().error("IO exception encountered", e);
								MessageDialog.openError(messageText.getShell(), "Error Downloading Data", 
								"Cannot communicate with device!\nEnsure IRLink is attached to the MicroClip and retry.");
								resetGui();
							} catch (IOException e) {
								Logger.getRootLogger().error("IO exception encountered", e);
								MessageDialog.openError(messageText.getShell(), "Error Downloading Data", 
								"Cannot communicate with device!\nEnsure IRLink is attached to the MicroClip and retry.");
								resetGui();
							}
						}

						// Returns the window to its idle state after a failure so that Download
						// can be clicked again, and restores the link if the failure left it raised.
						private void resetGui() {
							try {
								if (sender != null)
									closeSender();
							} catch (Exception e) {
								Logger.getRootLogger().error("IOException encountered", e);
							}
							sender = null;
							messageText.setText("");
							downloadButton.setText(BTN_TEXT_DOWNLOAD);
							progressBar.setSelection(0);
							progressBar.setVisible(false);
						}
					});
				}
			}
		});
		downloadButton.setText(BTN_TEXT_DOWNLOAD);
	}
	
	/**
	 * Every command but the log page reads goes through sendAndAssureAcked, so any unacknowledged
	 * step aborts the whole download with an exception, which the click handler reports; a log
	 * page read that times out is retried up to MAX_RETRIES times.
	 */
	public void Download() throws IOException, CommandParameterException, CRCException, DeviceNotEnumerable, IOErrorOnRead, IOErrorOnWrite, DeviceBusy {
		long deviceBirthTimeSeconds = 0;
		
		int startPage = 0;
		int endPage = 0;
		int totalPages = 0;
		int curDownloadStep = 0;
		
		downloadButton.setText("Cancel");
		progressBar.setVisible(true);
		messageText.setText("Initializing Communications");
		initializeSender();
		
		//grab the address page to aquire the start and end page values
		sendAndAssureAcked(new SetAddress(0, 0));
		// SetAddress(0, 0) followed by SendData reads page 0, which holds the address page.
		CommandResponse addressPageResponse = sendAndAssureAcked(new SendData(true, false));
		AddressPage addressPage = new AddressPage(new ByteArrayInputStream(addressPageResponse.getReadBuffer()));
		startPage = getStartPage(addressPage);
		endPage = getEndPage(addressPage);
		// One less than the page count. For start 10 and end 13, totalPages is 3, and pages 10
		// through 13 (four pages) are read.
		totalPages = endPage-startPage;
		
		//grab the O2 page to obtain the span gas
		sendAndAssureAcked(new SetAddress(addressPage.getO2GasMasterPage().intValue(), 0));
		CommandResponse O2PageResponse = sendAndAssureAcked(new SendData(true, false));
		SensorDataPage O2Page = new SensorDataPage(new ByteArrayInputStream(O2PageResponse.getReadBuffer()));
		Logger.getRootLogger().error("O2 span gas " + O2Page.getSpanGas().toString());
		Logger.getRootLogger().error("O2 span gas " + O2Page.getSpanGas().toOneTenthString());
		setO2SpanGas(O2Page.getSpanGas());
		
		// One step covers the setup reads and one step covers each page, so the maximum equals the
		// page count plus one.
		progressBar.setMaximum(totalPages + 2);

		sendAndAssureAcked(new SetAddress(addressPage.getFactoryOptionsMasterPage().intValue(), 0));
		CommandResponse factoryOptsResponse = sendAndAssureAcked(new SendData(true, false));
		FactoryOptionsPage factoryData = new FactoryOptionsPage(new ByteArrayInputStream(factoryOptsResponse.getReadBuffer()));
		CommandResponse timeResponse = sendAndAssureAcked(new GetTime());
		deviceBirthTimeSeconds = GetTime.extractTimeResponse(timeResponse.getReadBuffer());
		// Turns the device's reported time into the wall-clock second at which its count began.
		// For example, if now is 5000 s and the device reports 1200 s, the result is 3800 s.
		deviceBirthTimeSeconds = System.currentTimeMillis() / 1000 - deviceBirthTimeSeconds;
		progressBar.setSelection(++curDownloadStep);

		final int PAGE_SIZE=264;
		
		// Sized for the whole inclusive range. With four pages it holds 4 × 264 = 1056 bytes, and
		// 264 matches the packet size set in initializeSender.
		ByteBuffer logbuf = ByteBuffer.allocate((totalPages+1)*PAGE_SIZE);
		// The address is set only once; each loop pass then issues just SendData.
		sendAndAssureAcked(new SetAddress(startPage,0));
		int retries = 0;
		for(int page = startPage;page <= endPage;page++){	//download events
			// Cancel returns here without parsing or saving anything, and the partial buffer is
			// dropped.
			if(cancelled) {
				return;
			}
			CommandResponse r;
			progressBar.setSelection(++curDownloadStep);
			messageText.setText("Downloading " + getLogTypeDescriptor() + " Memory Page (" + 
					String.valueOf(page-startPage + 1) + "/" + String.valueOf(totalPages+1) + ")");
			r = sender.sendCommand(new SendData(true, false));
			Logger.getRootLogger().debug("Read page " + String.valueOf(page) + " num bytes " + String.valueOf((r.getReadBuffer().length - 2)));
			// A timed-out page is retried below; any other unacknowledged reply aborts the download.
			if(r.getStatus() != CommandResponse.ACKNOWLEDGED && r.getStatus() != 0x04 && r.getStatus() != CommandResponse.TIMED_OUT)
				throw new IOException("Command was not acked!");
			if(r.getStatus() == CommandResponse.TIMED_OUT){
				Logger.getRootLogger().error("Communication timed out... retrying.");
				retries++;
				page--;
				// The page-- above repeats the same page on the next pass.
				if(retries > MAX_RETRIES) {
					throw new IOErrorOnRead("Device timeout after " + retries + " attempts");
				}
			} else{	
				for(int j=0;j<PAGE_SIZE;j++){
					// Places the page at a fixed offset from its index, not its arrival order.
					// With start 10, page 12 fills bytes 528 to 791.
					logbuf.put((page-startPage)*PAGE_SIZE+j,r.getReadBuffer()[j]);
				}
			}
			//this is a hack to make sure the progress bar gets updated as it should
			getDisplay().readAndDispatch();
		}
		// The link is restored before the save dialog opens, so a long wait in the dialog does not
		// leave the device in IR mode.
		closeSender();
		progressBar.setSelection(++curDownloadStep);
		messageText.setText("Parsing and Storing " + getLogTypeDescriptor() + "s");
		Calendar now = Calendar.getInstance(); 
		// Calendar months start at 0, hence the +1. The fields are not zero-padded and are joined
		// with dots.
		String filename = new String(factoryData.getSerialNumber()).trim() + " " + getLogTypeDescriptor() + "s." + 
		String.valueOf(now.get(Calendar.MONTH) + 1) + "." +
		String.valueOf(now.get(Calendar.DAY_OF_MONTH)) + "." +
		String.valueOf(now.get(Calendar.HOUR_OF_DAY)) + "." +
		String.valueOf(now.get(Calendar.MINUTE)) + "." +
		String.valueOf(now.get(Calendar.SECOND)) + "." +
		"csv";
		FileDialog saveFileDialog = new FileDialog(this, SWT.SAVE);
		saveFileDialog.setFileName(filename);
		saveFileDialog.setFilterExtensions(new String[] {"*.csv"});
		saveFileDialog.setText("File to Save " + getLogTypeDescriptor() + " Information To");
		// open returns null when the user dismisses the dialog, which leads to the Save Cancelled
		// branch; a file that cannot be written is reported and the dialog opens again.
		PrintStream logOut = null;
		while(logOut == null && (filename = saveFileDialog.open()) != null) {
			File logRecFile = new File(filename);

			try {
				logOut = new PrintStream(new FileOutputStream(logRecFile));
			} catch (FileNotFoundException e1) {
				MessageDialog.openError(getShell(), "Cannot Write to File", "The file " + filename + " cannot be written to.");
			}
		}
		if(filename != null) {
			
			outputHeaders(new String(factoryData.getSerialNumber()), logOut);

			// Wraps the buffer's full backing array, including any pages that were skipped on
			// retry and left as zero bytes.
			ByteArrayInputStream is = new ByteArrayInputStream(logbuf.array());
			parseLogRecords(deviceBirthTimeSeconds, logOut, is);
			logOut.close();
			progressBar.setVisible(false);
			downloadButton.setText(BTN_TEXT_DOWNLOAD);
			messageText.setText("Download Completed Successfully!");
		} else {
			progressBar.setVisible(false);
			downloadButton.setText(BTN_TEXT_DOWNLOAD);
			messageText.setText("Save Cancelled!");
		}
	}

	public CommandResponse sendAndAssureAcked(ACommand command) throws IOException, CRCException, DeviceNotEnumerable, IOErrorOnRead, IOErrorOnWrite {
		CommandResponse r = sender.sendCommand(command);
		// Status 0x00 and 0x04 both count as acknowledged, and any other status raises an
		// IOException.
		if (r.getStatus() != CommandResponse.ACKNOWLEDGED && r.getStatus() != 0x04) {
			throw new IOException("Command was not acked!");
		}
		return r;
	}

	/**
	 * The order matters: the dongle starts at 9600, enters IR mode, sets 264-byte packets, and
	 * only then raises the speed to 115200.
	 */
	private void initializeSender() throws IOException, CRCException, CommandParameterException, DeviceNotEnumerable, IOErrorOnRead, IOErrorOnWrite, DeviceBusy {
		sender = new USBCommandSender();
		sendAndAssureAcked(new SetDongleBaudRate(9600));
		sendAndAssureAcked(new IRMode());
		sendAndAssureAcked(new SetDataPacketSize(ADataPage.PAGE_SIZE));
		sendAndAssureAcked(new SetBaudRate(115200));
	}

	/**
	 * Reverses initializeSender by dropping back to 9600 and then leaving IR mode.
	 */
	private void closeSender() throws IOException, CRCException, DeviceNotEnumerable, IOErrorOnRead, IOErrorOnWrite {
		sendAndAssureAcked(new SetBaudRate(9600));
		sendAndAssureAcked(new NormalMode());
		sender = null;
	}

	/**
	 * SWT's Shell rejects subclasses through checkSubclass; this empty override allows the class
	 * to extend Shell.
	 */
	protected void checkSubclass() {
	}

}
