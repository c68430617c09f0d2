/*
 * Supplies the datalog-specific pieces for AbstractLogDownloader: the O2 span gas used when
 * parsing, the parsing of raw log bytes into CSV lines, the CSV header block, the datalog page
 * range on the device's address page, and a main that opens the window. parseLogRecords reads
 * records from the byte stream until it is empty and writes one CSV line per non-null record. The
 * span gas must therefore be set before parsing starts for it to apply.
 */
package com.raldavo.clipStandalone.gui;

import com.raldavo.microclip.communications.USBCommandSender;
import com.raldavo.microclip.communications.commands.ACommand;
import com.raldavo.microclip.data.AddressPage;
import com.raldavo.microclip.data.DatalogParser;
import com.raldavo.microclip.data.datalog_records.AGasOptions;
import com.raldavo.microclip.data.datalog_records.ATimeBasedRecord;
import com.raldavo.microclip.data.datalog_records.DatalogRecord;
import com.raldavo.microclip.data.datalog_records.GasRecord;
import com.raldavo.microclip.data.datalog_records.PowerUp;
import com.raldavo.microclip.data.datalog_records.Shutdown;
import com.raldavo.microclip.data.datalog_records.StatusRecord;
import com.raldavo.microclip.data.datalog_records.UnitOptions;
import com.raldavo.microclip.data.datalog_records.ZeroGasRecord;
import com.raldavo.microclip.data.primitives.UnsignedShort;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * DatalogDownloader downloads the datalogs from the microclip devices and writes them out as CSV.
 *
 */

@SuppressWarnings("nls")
public class DatalogDownloader extends AbstractLogDownloader{
	/**
	 * Defaults to 0 until setO2SpanGas is called; it is handed to each new parser.
	 */
	UnsignedShort O2SpanGas = new UnsignedShort(0L);
	
	public DatalogDownloader(Display display, int style) {
		super(display, style);
	}
	
	@Override
	public void setO2SpanGas(UnsignedShort spanGas){
		O2SpanGas = spanGas;
	}
	
	@Override
	protected void parseLogRecords(long deviceBirthTimeSeconds, PrintStream datalogOut,
			ByteArrayInputStream is) throws IOException {
		DatalogParser parser = new DatalogParser(is);
		// set the O2 span gas used when parsing the records
		parser.setO2SpanGas(O2SpanGas);
    	DatalogRecord rec;
        // read the next record, and if it's valid, write it into the csv file
        while (is.available() > 0) {
        	try {
				rec = parser.getRecord();
			} catch (IOException e) {
				// Parse failures are rethrown unchecked, which ends the loop and the method.
				throw new RuntimeException(e);
			}
            if (rec != null) {
            	// Time-based and gas-option records are given the device birth time in seconds for
            	// their CSV form; any other record uses its plain CSV form.
            	if (rec instanceof ATimeBasedRecord)
            		datalogOut.println(((ATimeBasedRecord) rec).toCSVString(deviceBirthTimeSeconds));
            	else if (rec instanceof AGasOptions) 
            		datalogOut.println(((AGasOptions) rec).toCSVString(deviceBirthTimeSeconds));
            	else datalogOut.println(rec.toCSVString());
            }
        }
	}
	
	/**
     * Allow subclasses to obtain the start page of data to be downloaded for the given type of data
     * @param addressPage
     * @return the start page
     */
    public int getStartPage(AddressPage addressPage){
    	// Datalog records span from the address page's datalog start page to its end page.
    	return addressPage.getDataLogStartPage().intValue();
    }
    
    /**
     * Allow subclasses to obtain the end page of data to be downloaded for the given type of data
     * @param addressPage
     * @return the end page
     */
    public int getEndPage(AddressPage addressPage){
    	return addressPage.getDataLogEndPage().intValue();
    }
	
	@Override
	protected void outputHeaders(String serialNumber, PrintStream logOut){
		// Writes the header block: the trimmed serial number, a blank line, one header line per
		// record type, then two blank lines before the records.
		logOut.println("Serial," + serialNumber.trim());
    	logOut.println();
    	logOut.println(GasRecord.getCSVHeaders());
    	logOut.println(ZeroGasRecord.getCSVHeaders());
    	logOut.println(UnitOptions.getCSVHeaders());
    	logOut.println(AGasOptions.getCSVHeaders());
    	logOut.println(StatusRecord.getCSVHeaders());
    	logOut.println(PowerUp.getCSVHeaders());
    	logOut.println(Shutdown.getCSVHeaders());
    	logOut.println();
    	logOut.println();
	}
	
    /**
     * Launch the application.
     * @param args
     * @throws CommandParameterException 
     * @throws CRCException 
     * @throws IOException 
     */
    public static void main(String[] args) throws IOException, USBCommandSender.CRCException, ACommand.CommandParameterException {
        Display display = Display.getDefault();
        AbstractLogDownloader shell = new DatalogDownloader(display, SWT.CLOSE);
        // attach icon to window
        Image icon;
        // The icon lookup tries the working directory, then lib; if both fail, the window opens
        // without an icon.
        try {
			icon = new Image(shell.getDisplay(), "mclip_w.ico");
			shell.setImage(icon);
		} catch (Exception e1) { // if unable to find, use icon from lib directory
			try {
				icon = new Image(shell.getDisplay(), "lib/mclip_w.ico");
				shell.setImage(icon);
			} catch (Exception e2) {		
			}
		}
        shell.open();
        shell.layout();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
    }

	@Override
	public String getLogTypeDescriptor() {
		return "Datalog";
	}
}
