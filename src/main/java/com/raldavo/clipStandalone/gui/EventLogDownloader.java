/*
 * Supplies the event-log hooks for the shared log-downloader window: the start and end page, a
 * descriptor, the CSV header block and the parser that turns raw page bytes into CSV lines. The
 * parser cuts the byte stream into fixed-size EventlogRecord entries and prints one CSV row per
 * record, stopping at an erased-flash marker. Because start and end page are the same, one page is
 * read. The main method runs the window on its own with an SWT event loop.
 */
package com.raldavo.clipStandalone.gui;

import com.raldavo.microclip.communications.USBCommandSender;
import com.raldavo.microclip.communications.commands.ACommand;
import com.raldavo.microclip.data.AddressPage;
import com.raldavo.microclip.data.eventlog_records.EventlogRecord;
import com.raldavo.microclip.data.primitives.UnsignedShort;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class EventLogDownloader extends AbstractLogDownloader {

	public EventLogDownloader(Display display, int style) {
		super(display, style);
	}

	@Override
	protected void parseLogRecords(long deviceBirthTimeSeconds,
			PrintStream datalogOut, ByteArrayInputStream is) throws IOException {
		
		boolean endOfRecordMarkerReached = false;

		// The loop stops once the bytes left are fewer than one record's size.
		while (is.available() >= EventlogRecord.getRecordSize() && !endOfRecordMarkerReached) {
			EventlogRecord rec = null;
			byte[] recBytes = new byte[EventlogRecord.getRecordSize()];
			
			is.read(recBytes, 0, EventlogRecord.getRecordSize());
			
			/* Read bytes into a ByteArrayStream to parse, and check for all FFs, 
			 * indicating that the last entry has occurred */
			try {
				boolean allFFs = true;

				// Only the first 8 bytes are tested for the marker; for example, a record starting
				// 0x12 fails at i = 0 and the loop breaks at once.
				for (int i = 0; i < 8; i++) {
					allFFs &= recBytes[i] == (byte)0xFF;
					if (!allFFs) break;
				}
				
				// Once set, this flag ends the outer loop, so any bytes after the marker are never
				// parsed.
				if (allFFs) endOfRecordMarkerReached = true;
				
				ByteArrayInputStream inputBuf = new ByteArrayInputStream(recBytes);

				if (!endOfRecordMarkerReached)
					rec = new EventlogRecord(inputBuf);
					
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			
			// rec stays null only for the marker record, which is therefore never printed.
			if (rec != null)
				datalogOut.println(rec.toCSVString(deviceBirthTimeSeconds));
		}
	}

	@Override
	public int getStartPage(AddressPage addressPage) {
		Logger.getRootLogger().info(addressPage.toString());
		return addressPage.getEventLogStartPage().intValue();
	}

	@Override
	public int getEndPage(AddressPage addressPage) {
		// Returning the start page here limits the read to that single page.
		return addressPage.getEventLogStartPage().intValue(); // Only 1 page needed for this log 
	}

	@Override
	public String getLogTypeDescriptor() {
		return "Event Log";
	}
	
	public static void main(String[] args) throws IOException, USBCommandSender.CRCException,
			ACommand.CommandParameterException {
		Display display = Display.getDefault();
		
		AbstractLogDownloader shell = new EventLogDownloader(display, SWT.CLOSE);
		
		Image icon;
		
		// The icon is looked up in the working directory first, then under lib; if both fail the
		// window just has no icon.
		try {
			icon = new Image(shell.getDisplay(), "mclip_w.ico"); //$NON-NLS-1$
			shell.setImage(icon);
		} catch (Exception icoException) {
			try {
				// If not found, try the lib directory
				icon = new Image(shell.getDisplay(), "lib/mclip_w.ico");
				shell.setImage(icon);
			} catch (Exception ex) {
				// Give up and don't show the icon
			}
		}

		shell.open();		
		shell.layout();

		// Event loop
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}		
	}
	
	/* (non-Javadoc)
	 * @see com.raldavo.clipStandalone.gui.AbstractLogDownloader#outputHeaders(java.lang.String, java.io.PrintStream)
	 */
	@Override
	protected void outputHeaders( String serialNumber, PrintStream logOut ) {
        // trim drops padding around the device serial before it is written.
        logOut.println("Serial," + serialNumber.trim());
        logOut.println();
        logOut.println(EventlogRecord.getCSVHeaders());
        logOut.println();
	}



	/**
	 * Left empty because event-log parsing never uses a span-gas value.
	 */
	@Override
	public void setO2SpanGas(UnsignedShort spanGas) {		
	}
}
