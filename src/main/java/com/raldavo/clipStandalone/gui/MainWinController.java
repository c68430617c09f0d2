/*
 * Acts as the single controller between the SWT configuration window and a MicroClip gas detector
 * reached over a USB IR link. A device load reads the address page, then the master pages for four
 * gas sensors, factory options and unit settings, keeping each page as a parsed model and a raw
 * 264-byte buffer before pushing the values into widgets. A save copies widget values back into
 * models and buffers, checks the serial number and firmware, writes the buffers to the temporary
 * pages and sends refresh commands. Files store the same six buffers behind a text header and
 * firmware bytes. A save to device or file needs the page objects from an earlier load, and serial
 * checks need loadWidgetLimits to have filled the regex list.
 */
package com.raldavo.clipStandalone.gui;

import com.raldavo.atmelUSB.exceptions.DeviceNotEnumerable;
import com.raldavo.microclip.communications.CommandResponse;
import com.raldavo.microclip.communications.USBCommandSender;
import com.raldavo.microclip.communications.commands.ACommand;
import com.raldavo.microclip.communications.commands.CalibrateGas;
import com.raldavo.microclip.communications.commands.FactoryMode;
import com.raldavo.microclip.communications.commands.FirmwareRev;
import com.raldavo.microclip.communications.commands.IRMode;
import com.raldavo.microclip.communications.commands.NormalMode;
import com.raldavo.microclip.communications.commands.ReceiveData;
import com.raldavo.microclip.communications.commands.RefreshGasSettings;
import com.raldavo.microclip.communications.commands.RefreshUnitSettings;
import com.raldavo.microclip.communications.commands.SendData;
import com.raldavo.microclip.communications.commands.SetAddress;
import com.raldavo.microclip.communications.commands.SetBaudRate;
import com.raldavo.microclip.communications.commands.SetDataPacketSize;
import com.raldavo.microclip.communications.commands.SetDongleBaudRate;
import com.raldavo.microclip.communications.commands.Status;
import com.raldavo.microclip.data.ADataPage;
import com.raldavo.microclip.data.AddressPage;
import com.raldavo.microclip.data.FactoryOptionsPage;
import com.raldavo.microclip.data.SensorDataPage;
import com.raldavo.microclip.data.UnitDataPage;
import com.swtdesigner.SWTResourceManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * this class is the main application controller class that holds all business
 * logic and is responsible for marshalling
 * between interrupt requests from the gui and waking device, as well as
 * updating gui values
 * 
 */
public class MainWinController 
{
	/**
	 * Header text written at the start of every settings file and compared byte by byte on load;
	 * its 37 characters give a 37-byte header.
	 */
	private static final String GASALERTMICROCLIP_SOFTTOOLS_SAVE_FILE_DESCRIPTOR = "GASALERTMICROCLIP SOFTTOOLS SAVE FILE";
	/**
	 * Set only by the two-argument getInstance; the no-argument overload throws until then.
	 */
	static MainWinController instance = null;
	/**
	 * Shared logger for the debug dumps, the info record of each successful device save, and error
	 * reports.
	 */
	static Logger configLogger = Logger.getLogger("ConfigLogger");

	private final static int RETRIES = 3;	/** number of retries to attempt before timing out */

	public final static String ERROR_DIALOG_TITLE = "MicroClip Configuration Error";	/** constant defines the dialog title for UI error messages */

	/** data elements below only used internally to set values depending on connection state */
	private AddressPage addressData = null;
	/**
	 * Parsed page models, filled by a device read or file load; save paths and dump methods
	 * dereference them, so they must be loaded first.
	 */
	private FactoryOptionsPage factoryOptionsData = null;
	private UnitDataPage unitOptionsData = null;
	private SensorDataPage o2Data = null;
	private SensorDataPage coData = null;
	private SensorDataPage h2sData = null;
	private SensorDataPage lelData = null;
	
	/** byte arrays for holding individual values during data transfer/save actions */
	private byte[] h2sDataBuf = new byte[ADataPage.PAGE_SIZE];
	/**
	 * Raw page images, one page each to match the packet size set in MicroclipCommInit;
	 * these are what get written to the device and to files.
	 */
	private byte[] coDataBuf = new byte[ADataPage.PAGE_SIZE];
	private byte[] lelDataBuf = new byte[ADataPage.PAGE_SIZE];
	private byte[] o2DataBuf = new byte[ADataPage.PAGE_SIZE];
	private byte[] factoryOptsDataBuf = new byte[ADataPage.PAGE_SIZE];
	private byte[] unitOptsDataBuf = new byte[ADataPage.PAGE_SIZE];
	
	/** lists of widgets that are relabeled/rescaled when the LEL "by VOl" checkbox is toggled */
	static ArrayList<org.eclipse.swt.widgets.Label> lelMutableLabels = new ArrayList<org.eclipse.swt.widgets.Label>();
	/**
	 * Static so they can be filled while the window is built, before any instance exists;
	 * modifyLELGuiElements walks all three.
	 */
	static ArrayList<org.eclipse.swt.widgets.Group> lelMutableGUIGroups = new ArrayList<org.eclipse.swt.widgets.Group>();
	static ArrayList<org.eclipse.swt.widgets.Spinner> lelMutableGUISpinners = new ArrayList<org.eclipse.swt.widgets.Spinner>();

	private ControlHashMap guiControls;		/** hashmap of all gui controls that can be modified, keyed by widget name */
	private Shell mainWindow;				/** handle to gui main shell */ 
	private USBCommandSender sender;		/** USB communicator object */
	
	/**
	 * Empty until loadWidgetLimits adds the accept patterns, and isGuiSerialNumberValid rejects
	 * every serial while it is empty.
	 */
	ArrayList<Pattern> serialValidationRegexps = new ArrayList<Pattern>();	/** contains regular expressions to validate gui serial number */
	/**
	 * Mode flags for reconfigureControlLELByVolCH4: 0 rescales both ways on a checkbox toggle, 1
	 * only shrinks values after a load when the box is checked.
	 */
	public final static int LEL_BYVOLCH4_BUTTON_TOGGLE_VALUE_SCALING = 0;
	public final static int LEL_DEVICE_OR_FILE_LOAD_VALUE_SCALING = 1;
	
	private final static long DEVICE_RESET_RESTART_TIMEOUT = 1000;		//in ms

	/**
	 * Shown when the firmware bytes stored in the loaded factory options differ from the device's
	 * reply.
	 */
	private static final String ERROR_FIRMWARE_MISMATCH = "These settings are not compatible with this MicroClip's firmware version.";

	/** Constructor (private, to provide singleton pattern enforcement) */
	private MainWinController()
	{
	}

	/** parameterized constructor (private, to provide singleton pattern enforcement) */
	private MainWinController(Shell mainWindow, ControlHashMap displayControls) throws Exception
	{
		// The window and control map are fixed for the life of the singleton; every widget lookup
		// goes through guiControls by name.
		this.mainWindow=mainWindow;
		this.guiControls = displayControls;
	}

	/** singleton instance */
	public static MainWinController getInstance()throws Exception
	{
		// Guards callers that need the controller before the window has created it.
		if(instance==null)
			throw new Exception("MainWinController is not initialized!");
		return instance;
	}
	
	public static MainWinController getInstance(Shell mainWindow, ControlHashMap displayControls)throws Exception
	{
		// Only the first call builds the instance; later calls return it and ignore their
		// arguments.
		if(instance==null)
			instance = new MainWinController(mainWindow, displayControls);
		return instance;
	}

	/**
	 * generates Microclip configuration commands to ready to retrieve config data
	 *
	 * @return					handle to command sender object
	 * @throws Exception		thrown to reference serial communication error
	 */
	public USBCommandSender MicroclipCommInit()throws Exception
	{
		// An existing sender is reused, so repeated operations share one connection object.
		if(sender==null)
			sender = new USBCommandSender();
		// Order matters: the dongle starts at 9600, the clip is put into IR mode, the packet size
		// is set to 264 to match the buffers, and only then is the link raised to 115200; any step
		// that is not acked after three tries aborts with an exception.
		sendAndAssureAcked(sender, new SetDongleBaudRate(9600));
		sendAndAssureAcked(sender, new IRMode());
		sendAndAssureAcked(sender, new SetDataPacketSize(ADataPage.PAGE_SIZE));
		sendAndAssureAcked(sender, new SetBaudRate(115200));
		return sender;
	}
	
	/**
	 * disconnects from microclip and reset to original communication settings
	 * 
	 * @param sender			handle to command sender object
	 * @throws Exception		thrown to reference serial communication error
	 */
	public void MicroclipCommShutdown(USBCommandSender sender)throws Exception
	{
		// Undoes MicroclipCommInit in reverse: drop back to 9600 before returning the clip to
		// normal mode.
		sendAndAssureAcked(sender, new SetBaudRate(9600));
		sendAndAssureAcked(sender, new NormalMode());
		sender = null;
	}

	/**
	 * sends command over USB sender and looks at response
	 * retries the command up to RETRIES times until it is acknowledged
	 * @param sender			handle to command sender object
	 * @param command			command to send
	 * @throws Exception		thrown if the command was never acknowledged
	 */
	private void sendAndAssureAcked(USBCommandSender sender, ACommand command)throws Exception
	{
		// Holds the failure of the latest attempt only, so a success after a failed attempt leaves
		// it null and nothing is thrown.
		Exception e = null;
		for(int i=0; i<RETRIES ; i++)
		{
			e = null;
			CommandResponse response = sender.sendCommand(command);
			
			// Any nonzero status counts as a failure; each failed attempt is logged as a warning
			// and retried, up to RETRIES (3) sends before the last exception is thrown.
			if(response.getStatus()==CommandResponse.TIMED_OUT)
				e = new Exception("Command " + command.toString() + " timed out!");
			else if(response.getStatus()!=CommandResponse.ACKNOWLEDGED)
				e = new Exception("Command " + command.toString() + " was not acknowledged!");
			if(e==null) 
				break;
			else
			{
				//Log as a warning
				configLogger.warn(e.getMessage());
			}
			
		}
		if(e!=null)
			throw e;
	
	}
	
	/**
	 * Opens USB device and retrieves device config parameters and calibration gas settings, populates GUI
	 * 
	 * @return		returns boolean to indicate read success/fail 
	 */
	public boolean retriveValuesFromMicroclip()
	{		
		// Declared outside the loop so every page's copy goes into the same reference before the
		// switch reads it.
		byte[] dataBuf = null;
		try 
		{
			//disable the serial number field first
			guiControls.get("factoryOptions serialNumber").setEnabled(false);	

			CommandResponse response = null;
			// Raises the link speed and mode first; every read below depends on that setup.
			USBCommandSender sender = MicroclipCommInit();

			// Page 0 holds the address table that says where every other page lives, so it must be
			// read before any data page.
			sendAndAssureAcked(sender, new SetAddress(0, 0));
			response = sender.sendCommand(new SendData(false, false));

			
			// The whole read buffer, trailing status bytes included, is given to AddressPage,
			// unlike the data pages below which have them removed.
			ByteArrayInputStream addressDataInputStream = new ByteArrayInputStream(response.getReadBuffer());
			
			this.addressData = new AddressPage(addressDataInputStream);
			
			
			// The index order here (LEL, O2, CO, H2S, factory options, unit config) is what the
			// switch below relies on; reordering one needs reordering the other.
			int[] pagesToRetrieve = 
				{
					this.addressData.getLELGasMasterPage(),
					this.addressData.getO2GasMasterPage(), 
					this.addressData.getCOGasMasterPage(),  
					this.addressData.getH2SGasMasterPage(), 
					this.addressData.getFactoryOptionsMasterPage(), 
					this.addressData.getUnitConfigMasterPage()
				};			
			
			int timeouts = 0;
			for(int page=0; page<pagesToRetrieve.length; page++)
			{
				sendAndAssureAcked(sender, new SetAddress(pagesToRetrieve[page], 0));
				
				response = sender.sendCommand(new SendData(false, false));
				
				// Logs the payload size, that is the reply length minus the two status bytes.
				Logger.getRootLogger().debug("Read page " + String.valueOf(pagesToRetrieve[page]) + " num bytes " + String.valueOf(response.getReadBuffer().length-2));
				// Status 3 is treated as a timeout: decrementing page before continue makes the
				// loop's increment land on the same index, so that page is requested again, up to
				// RETRIES timeouts in all.
				if(response.getStatus()==CommandResponse.TIMED_OUT)
				{
					Logger.getRootLogger().error("serial communication timed out... retrying.");
					if(++timeouts > RETRIES)
						throw new Exception("Reading page " + pagesToRetrieve[page] + " timed out!");
					page--; //Retry this request
					continue;
					//TODO if we ever deal in large amounts of data we will have to figure out reassembling
				}
				else
				{
					//need to grab the response minus the two character status
					if(response.getReadBuffer().length>2)
					{
						byte[] responseBuf = response.getReadBuffer();
						// Strips the two status bytes from the end; for example a 266-byte reply
						// gives a 264-byte page that fills one holding buffer exactly.
						dataBuf = new byte[responseBuf.length-2];				
						for(int i=0; i<responseBuf.length-2;i++)
							dataBuf[i] = responseBuf[i];
					}
					else
						throw new Exception("Page " + pagesToRetrieve[page] + " was not read!");
					// The same bytes feed both the parsed model and the raw buffer copy, so model
					// and buffer start out in agreement.
					ByteArrayInputStream dataBufInputStream = new ByteArrayInputStream(dataBuf);
					
					// The case number is the position in pagesToRetrieve, not a page address.
					switch(page)
					{
						case 0:
							this.lelData = new SensorDataPage(dataBufInputStream);
							for(int j=0; j<dataBuf.length; j++)
								lelDataBuf[j] = dataBuf[j]; 
							break;
						case 1:
							this.o2Data = new SensorDataPage(dataBufInputStream);
							for(int j=0; j<dataBuf.length; j++)
								o2DataBuf[j] = dataBuf[j]; 
							break;
						case 2:
							this.coData = new SensorDataPage(dataBufInputStream);
							for(int j=0; j<dataBuf.length; j++)
								coDataBuf[j] = dataBuf[j]; 
							break;
						case 3:
							this.h2sData = new SensorDataPage(dataBufInputStream);
							for(int j=0; j<dataBuf.length; j++)
								h2sDataBuf[j] = dataBuf[j]; 
							break;
						case 4:
							this.factoryOptionsData = new FactoryOptionsPage(dataBufInputStream);
							for(int j=0; j<dataBuf.length; j++)
								factoryOptsDataBuf[j] = dataBuf[j]; 
							break;
						case 5:
							this.unitOptionsData = new UnitDataPage(dataBufInputStream);
							for(int j=0; j<dataBuf.length; j++)
								unitOptsDataBuf[j] = dataBuf[j]; 
							break;
					}
				}
			} //End of for loop pagesToRetrieve
			// Each gas is pushed to the widgets first, then its controls are enabled unless the
			// page has its saved-disable flag set.
			MainWinGuiToModelGlue.setCOData(this.coData, guiControls);
			this.setGasSensorWidgetsEnabledDisabled("CO", !this.coData.isSavedDisableSet());

            MainWinGuiToModelGlue.setLELData(this.lelData, guiControls);
			this.setGasSensorWidgetsEnabledDisabled("LEL", !this.lelData.isSavedDisableSet());
			
            MainWinGuiToModelGlue.setO2Data(this.o2Data, guiControls);
			this.setGasSensorWidgetsEnabledDisabled("O2", !this.o2Data.isSavedDisableSet());
			
            MainWinGuiToModelGlue.setH2SData(this.h2sData, guiControls);
			this.setGasSensorWidgetsEnabledDisabled("H2S", !this.h2sData.isSavedDisableSet());
			
			// Factory options and unit settings have no disable flag, so they are only copied into
			// the widgets.
			MainWinGuiToModelGlue.setFactoryOptionsData(this.factoryOptionsData, guiControls);
			MainWinGuiToModelGlue.setUnitData(this.unitOptionsData, guiControls);
			
			guiControls.get("control SetToDevice").setEnabled(true);
			guiControls.get("control SetToFile").setEnabled(true);
			
			//bump the microclip back to normal state
			sender.sendCommand(new Status(4));
			
			// Logged before shutdown so the factory options read from the device are recorded even
			// if shutdown fails.
			configLogger.debug(factoryOptionsData.toString());
			// A shutdown failure lands in the general catch below, so the method returns false
			// even though all pages were read.
			MicroclipCommShutdown(sender);
			
			//enable serial number field if the currently loaded number is not a valid one
			if(!isGuiSerialNumberValid(new String(factoryOptionsData.getSerialNumber())))
				this.guiControls.get("factoryOptions serialNumber").setEnabled(true);		
			// The SetToDevice and SetToFile buttons are enabled above only on this path, which
			// keeps the save methods from running without loaded pages.
			return true;
		} 
		catch (DeviceNotEnumerable e) 
		{
			// Must stay ahead of the general Exception catch; it gives the user a hint about the
			// IR link instead of the generic message.
			MessageDialog.openError(mainWindow.getShell(), ERROR_DIALOG_TITLE, "Cannot communicate with device!\nEnsure IRLink is attached to the MicroClip");
			configLogger.error("Unable to load from device", e);
		} 
		catch (Exception e) 
		{
			MessageDialog.openError(mainWindow.getShell(), ERROR_DIALOG_TITLE, "An error occured when communicating with the device.");
			configLogger.error("Unable to load from device", e);		
		}
		// Reached only after an error dialog has been shown and the failure logged.
		return false;
	}

	
	/**
	 * update UI to coincide with currently set value states
	 * handles unit options that "disable" settings
	 * @param gasType			name of gas choice to modify
	 * @param enabled			bool enabled/disabled
	 */
	public void setGasSensorWidgetsEnabledDisabled(String gasType, boolean enabled)
	{
		guiControls.get(gasType + " autoCalibration").setEnabled(enabled);
		guiControls.get(gasType + " bumpInterval").setEnabled(enabled);
		guiControls.get(gasType + " calGas").setEnabled(enabled);
		guiControls.get(gasType + " calInterval").setEnabled(enabled);
		guiControls.get(gasType + " highAlarm").setEnabled(enabled);
		guiControls.get(gasType + " lowAlarm").setEnabled(enabled);
		
		// Widget keys are built as gasType plus a field name, so gasType must match the map's
		// prefixes exactly; CO and H2S also carry TWA/STEL widgets, and every gas's "disabled"
		// checkbox is set to the opposite of enabled.
		if(gasType.equals("CO"))
		{
			guiControls.get("CO twaAlarm").setEnabled(enabled);
			guiControls.get("CO stelAlarm").setEnabled(enabled);
			guiControls.get("CO stelInterval").setEnabled(enabled);
			((Button)guiControls.get("CO disabled")).setSelection(!enabled);				
		}
		else if(gasType.equals("H2S"))
		{
			guiControls.get("H2S twaAlarm").setEnabled(enabled);
			guiControls.get("H2S stelAlarm").setEnabled(enabled);
			guiControls.get("H2S stelInterval").setEnabled(enabled);
			((Button)guiControls.get("H2S disabled")).setSelection(!enabled);		
		}
		else if(gasType.equals("LEL"))
		{
			guiControls.get("LEL byVolCH4").setEnabled(enabled);
			((Button)guiControls.get("LEL disabled")).setSelection(!enabled);			

		}
		else if(gasType.equals("O2"))
		{
			((Button)guiControls.get("O2 disabled")).setSelection(!enabled);		
		}
		
	}
	
	/**
	 * Opens USB device and apply device config parameters and calibration gas settings from gui
	 * 
	 */
	public boolean saveValuesToDevice() throws IOException
	{		
		// Dumping before and after the GUI read shows in the debug log exactly which fields the
		// user changed.
		configLogger.debug("-- Data structures prior to reading gui data --");
		dbgDumpDataStructs("CO");
		dbgDumpDataStructs("H2S");
		dbgDumpDataStructs("O2");
		dbgDumpDataStructs("LEL");
		dbgDumpDataStructs("UnitOptions");
		dbgDumpDataStructs("FactoryOptions");

		// Each call writes widget values into the model and into its raw buffer, and those buffers
		// are what is sent below.
		MainWinGuiToModelGlue.getCOData(this.coData, this.guiControls, this.coDataBuf);
		MainWinGuiToModelGlue.getH2SData(this.h2sData, this.guiControls, this.h2sDataBuf);
		MainWinGuiToModelGlue.getO2Data(this.o2Data, this.guiControls, this.o2DataBuf);
		MainWinGuiToModelGlue.getLELData(this.lelData, this.guiControls, this.lelDataBuf);
		MainWinGuiToModelGlue.getFactoryOptionsData(this.factoryOptionsData, this.guiControls, this.factoryOptsDataBuf);
		MainWinGuiToModelGlue.getUnitData(this.unitOptionsData, this.guiControls, this.unitOptsDataBuf);
		
		configLogger.debug("-- Data structures after reading gui data --");
		dbgDumpDataStructs("CO");
		dbgDumpDataStructs("H2S");
		dbgDumpDataStructs("O2");
		dbgDumpDataStructs("LEL");
		dbgDumpDataStructs("FactoryOptions");
		dbgDumpDataStructs("UnitOptions");

		// Read after the GUI copy, so this is the serial the user typed, not the one last loaded.
		String guiSerialNumber = new String(this.factoryOptionsData.getSerialNumber());

		
		try 
		{
			// Failing validation is turned into an exception only to share the error-dialog path;
			// nothing is sent to the device.
			if(!isGuiSerialNumberValid(guiSerialNumber))
				throw new Exception("Entered Serial number is not valid.");
		} catch (Exception e) {
			e.printStackTrace();
			MessageDialog.openError(mainWindow.getShell(), ERROR_DIALOG_TITLE, e.getMessage());
			return false;
		}		
		
		// Creation problems are only shown here; MicroclipCommInit below tries to create the
		// sender again and fails through the catch blocks.
		try {
			if(sender==null)
				sender = new USBCommandSender();
		} catch (Exception e) {
			MessageDialog.openError(mainWindow.getShell(), ERROR_DIALOG_TITLE, e.getMessage());
		}
		
		try
		{
			CommandResponse response = null;
			sender = MicroclipCommInit();
			// The firmware check happens before any page is written, so a mismatch leaves the
			// device untouched.
			response = sender.sendCommand(new FirmwareRev());
			
			// Compares the firmware bytes stored with the loaded settings, which for a file load
			// come from the saved factory-options page.
			if(!doesDeviceHaveSameFirmwareRev(this.factoryOptionsData.getFirmwareVersion(), response))
			{
				MessageDialog.openError(mainWindow.getShell(), ERROR_DIALOG_TITLE, ERROR_FIRMWARE_MISMATCH);
				MicroclipCommShutdown(sender);
				return false;
			}
			
			//Set to factory mode so the serial number can be changed
			if(this.guiControls.get("factoryOptions serialNumber").getEnabled())
			{
				sendAndAssureAcked(sender,new FactoryMode());
			}
				
			// After a file load the address table was never read, so it is fetched here to learn
			// where the temporary pages live.
			if(this.addressData == null)
			{
				sendAndAssureAcked(sender, new SetAddress(0, 0));
				
				response = sender.sendCommand(new SendData(false, false));
				ByteArrayInputStream addressDataInputStream = new ByteArrayInputStream(response.getReadBuffer());
				
				this.addressData = new AddressPage(addressDataInputStream);
			}
			
			// Writes go to the temporary pages, in the order CO, H2S, O2, LEL, factory options,
			// unit config; this differs from the read order, and the switch below must follow this
			// array.
			int[] pagesToSend =
			{
				this.addressData.getCOGasTempPage(), 
				this.addressData.getH2SGasTempPage(), 
				this.addressData.getO2GasTempPage(),  
				this.addressData.getLELGasTempPage(), 
				this.addressData.getFactoryOptionsTempPage(), 
				this.addressData.getUnitConfigTempPage()
			};
	
			// Each page is addressed, the device is told to receive, and the buffer goes out with
			// a CRC appended.
			int timeouts = 0;
			for(int page=0; page<pagesToSend.length; page++)
			{
				// desc only labels the transfer passed to sendDataBufferAppendCRC.
				int pageToSend=0;
				byte[] bufferToSend = null;
				String desc = "Sending data Buffer";
				switch(page)
				{
					case 0:
						pageToSend=pagesToSend[page];
						bufferToSend=this.coDataBuf;
						desc="Transmitting CO Data";
						break;
					case 1:
						pageToSend=pagesToSend[page];
						bufferToSend=this.h2sDataBuf;
						desc="Transmitting H2S Data";
						break;
					case 2:
						pageToSend=pagesToSend[page];
						bufferToSend=this.o2DataBuf;
						desc="Transmitting O2 Data";
						break;
					case 3:
						pageToSend=pagesToSend[page];
						bufferToSend=this.lelDataBuf;
						desc="Transmitting LEL Data";
						break;
					case 4:
						pageToSend=pagesToSend[page];
						bufferToSend=this.factoryOptsDataBuf;
						desc="Transmitting Factory Options Data";
						break;
					case 5:
						pageToSend=pagesToSend[page];
						bufferToSend=this.unitOptsDataBuf;
						desc="Transmitting Unit Configuration Data";
						break;
				}
				
				
				// SetAddress and ReceiveData must both be acked before the data buffer is sent; a
				// failure aborts the whole save.
				sendAndAssureAcked(sender, new SetAddress(pageToSend,0));
				
				
				sendAndAssureAcked(sender, new ReceiveData(false, false));
	
				response = sender.sendDataBufferAppendCRC(desc, bufferToSend);
				
				// Same status-3 retry as the read loop: the index is stepped back so the page is
				// sent again from SetAddress, up to RETRIES timeouts in all.
				if(response.getStatus()==CommandResponse.TIMED_OUT)
				{
					Logger.getRootLogger().error("serial communication timed out on send data... retrying.");
					if(++timeouts > RETRIES)
						throw new Exception(desc + " timed out!");
					page--; //Retry this request
					continue;
				}
				if(response.getStatus()!=CommandResponse.ACKNOWLEDGED)
					throw new Exception(desc + " was not acknowledged!");
				//TODO pull data from response and recombine into buffer if necessary
			} //End of for loop pagesToSend
			
			
			// Unit settings are refreshed first, then each gas by its mask (0x01 H2S, 0x02 CO,
			// 0x04 O2, 0x08 LEL, matching the calibrate masks); each failure is wrapped with a
			// message naming the part and reaches the general catch below.
			try
			{
				sendAndAssureAcked(sender,new RefreshUnitSettings());
			}
			catch(Exception e)
			{
				throw new Exception("Error sending Unit configuration to device.", e);
			}
			
			try
			{
				sendAndAssureAcked(sender,new RefreshGasSettings(0x01));
			}
			catch(Exception e)
			{
				throw new Exception("Error sending H2S configuration to device.", e);
			}
			
			try
			{ 
				sendAndAssureAcked(sender,new RefreshGasSettings(0x02));
			}
			catch(Exception e)
			{
				throw new Exception("Error sending CO configuration to device.", e);
			}
				
			try
			{
				sendAndAssureAcked(sender,new RefreshGasSettings(0x04));
			}
			catch(Exception e)
			{
				throw new Exception("Error sending O2 configuration to device.", e);
			}
			
			try
			{
				sendAndAssureAcked(sender,new RefreshGasSettings(0x08));
			}
			catch(Exception e)
			{
				throw new Exception("Error sending LEL configuration to device.", e);
			}
				
			//bump the microclip back to normal state now that we're done sending data
			MicroclipCommShutdown(sender);
			
			// Written at info level so every successful save leaves a record of the serial and
			// every page.
			configLogger.info("Saved data to the device <Serial: " + new String(this.factoryOptionsData.getSerialNumber()) + "> succeeded  (Start of data log)-->");
			LogDataStructs("CO");
			LogDataStructs("H2S");
			LogDataStructs("O2");
			LogDataStructs("LEL");
			LogDataStructs("FactoryOptions");
			LogDataStructs("UnitOptions");
			configLogger.info("<-- (End of data log)");

			//disable serial number field once it has been successfully entered
			this.guiControls.get("factoryOptions serialNumber").setEnabled(false);
			
			// The serial field is locked only after a full successful save; any earlier failure
			// leaves it editable.
			return true;		
		} 
		catch (DeviceNotEnumerable e) 
		{
			MessageDialog.openError(mainWindow.getShell(), ERROR_DIALOG_TITLE, "Cannot communicate with device!\nEnsure IRLink is attached to the MicroClip");
			configLogger.error("Unable to save to device", e);
		} 
		catch (Exception e) 
		{
			MessageDialog.openError(mainWindow.getShell(), ERROR_DIALOG_TITLE, "An error occured when communicating with the device.");
			configLogger.error("Unable to save to device", e);
		}				
		
		return false;
	}
	
	/**
	 * compares the stored firmware version with the one reported by the device
	 * @param firmwareVersion		firmware version of the loaded settings
	 * @param fwRevResponse			response to the firmware revision command
	 * @return						true if all firmware version bytes match
	 */
	private boolean doesDeviceHaveSameFirmwareRev(byte[] firmwareVersion, CommandResponse fwRevResponse)
	{
		// Loops over the stored version's length and compares from the start of the reply; for
		// example a 4-byte version checks reply bytes 0 to 3 and ignores any further bytes.
		for(int i=0; i< firmwareVersion.length; i++)
		{
			if(firmwareVersion[i]!=fwRevResponse.getReadBuffer()[i])
				return false;
		}
		return true;
	}

	/**
	 * checks the serial number against the configured validation patterns
	 * @param guiSerialNumber		serial number to check
	 * @return						true if any pattern matches
	 */
	private boolean isGuiSerialNumberValid(String guiSerialNumber) 
	{
		//Validate serial number entered by user
		boolean validREFound=false;
		// matches() needs the whole string to fit a pattern; the first match ends the search.
		for( Pattern serialRE : serialValidationRegexps)
		{
			if(serialRE.matcher(guiSerialNumber).matches())
			{
				validREFound=true;
				break;
			}
		}
		return validREFound;
	}
	
	/**
	 * This loads the microclip configuration from a binary file.
	 * @param fileName Filename the to load from
	 * @return returns boolean to indicate load success/fail
	 */
	public boolean loadValuesFromFile(String fileName)
	{
		// A null name, as from a cancelled file dialog, returns false without a dialog.
		if(fileName==null)
			return false;
		
		File inFile = new File(fileName);
		try (FileInputStream inFileStream = new FileInputStream(inFile))
		{
			
			// The header is ASCII, so its character count equals the byte count read.
			byte[] fileDescriptor = new byte[GASALERTMICROCLIP_SOFTTOOLS_SAVE_FILE_DESCRIPTOR.length()];
			byte[] firmwareVersion = new byte[4];
			inFileStream.read(fileDescriptor);
			// Any header byte that differs, or a file shorter than the six pages need, rejects the
			// file before any buffer is overwritten.
			for(int i=0; i<fileDescriptor.length; i++)
			{
				if(fileDescriptor[i]!=GASALERTMICROCLIP_SOFTTOOLS_SAVE_FILE_DESCRIPTOR.getBytes()[i])
					throw new IOException("Invalid settings file " + fileName);
			}
			if(inFile.length() < fileDescriptor.length + firmwareVersion.length + 6 * this.coDataBuf.length)
				throw new IOException("Invalid settings file " + fileName);
			
			// A full file is 37 header bytes, 4 firmware bytes and six 264-byte pages, 1625 bytes
			// in all; the firmware bytes are read only to step past them.
			inFileStream.read(firmwareVersion);
			
			//TODO if firmware version does not match then offer to bump
			
			inFileStream.read(this.coDataBuf);
			// The buffers are filled in the order saveValuesToFile writes them: CO, LEL, H2S, O2,
			// unit options, factory options; changing one order needs changing the other.
			inFileStream.read(this.lelDataBuf);
			inFileStream.read(this.h2sDataBuf);
			inFileStream.read(this.o2DataBuf);
			inFileStream.read(this.unitOptsDataBuf);
			inFileStream.read(this.factoryOptsDataBuf);
			
			// Models are rebuilt from the freshly read buffers, so models and buffers match before
			// any widget is updated.
			this.coData = new SensorDataPage(new ByteArrayInputStream(coDataBuf));
			MainWinGuiToModelGlue.setCOData(this.coData, guiControls);
			this.setGasSensorWidgetsEnabledDisabled("CO", !this.coData.isSavedDisableSet());

			this.lelData = new SensorDataPage(new ByteArrayInputStream(lelDataBuf));
            MainWinGuiToModelGlue.setLELData(this.lelData, guiControls);
			this.setGasSensorWidgetsEnabledDisabled("LEL", !this.lelData.isSavedDisableSet());

			this.o2Data = new SensorDataPage(new ByteArrayInputStream(o2DataBuf));
            MainWinGuiToModelGlue.setO2Data(this.o2Data, guiControls);
			this.setGasSensorWidgetsEnabledDisabled("O2", !this.o2Data.isSavedDisableSet());

			this.h2sData = new SensorDataPage(new ByteArrayInputStream(h2sDataBuf));
            MainWinGuiToModelGlue.setH2SData(this.h2sData, guiControls);
			this.setGasSensorWidgetsEnabledDisabled("H2S", !this.h2sData.isSavedDisableSet());

			// Loading a file leaves addressData as it was, which is why saveValuesToDevice reads
			// the address page when it is null.
			this.factoryOptionsData = new FactoryOptionsPage(new ByteArrayInputStream(factoryOptsDataBuf));
			MainWinGuiToModelGlue.setFactoryOptionsData(this.factoryOptionsData, guiControls);

			this.unitOptionsData = new UnitDataPage(new ByteArrayInputStream(unitOptsDataBuf));
			MainWinGuiToModelGlue.setUnitData(this.unitOptionsData, guiControls);
						
			guiControls.get("control SetToDevice").setEnabled(true);
			guiControls.get("control SetToFile").setEnabled(true);
						
			return true;
		} 
		catch (Exception e) 
		{
			// Shows the exception's own text, such as the invalid-file message above.
			MessageDialog.openError(mainWindow.getShell(), ERROR_DIALOG_TITLE, e.getMessage());
			configLogger.error("Unable to load values from file", e);
		}
		return false;
	}

	/**
	 * This saves the microclip configuration to a binary file.
	 * @param fileName Filename the to save to
	 * @return returns boolean to indicate save success/fail
	 */
	public boolean saveValuesToFile(String fileName) throws IOException
	{
		// A null name, as from a cancelled dialog, saves nothing.
		if(fileName==null)
			return false;
		File chosenFile = new File(fileName);
		// Existing files need an explicit overwrite confirmation and must be writable; declining
		// returns false silently.
		if(chosenFile.exists())
		{
			boolean okay=MessageDialog.openConfirm(mainWindow.getShell(), "File Exists", "Overwrite existing file " + fileName + "?");
			if(!okay)
				return false;
			else
			{
				if(!chosenFile.canWrite())
				{
					MessageDialog.openError(mainWindow.getShell(), "Cannot Write to File", "The file " + fileName + " cannot be written to.");
					return false;
				}
			}
		}
			

		configLogger.debug("-- Data structures prior to reading gui data --");
		dbgDumpDataStructs("CO");
		dbgDumpDataStructs("H2S");
		dbgDumpDataStructs("O2");
		dbgDumpDataStructs("LEL");
		dbgDumpDataStructs("UnitOptions");
		dbgDumpDataStructs("FactoryOptions");
		// Buffers are refreshed from the widgets so the file holds what the user sees, not what
		// was last loaded.
		MainWinGuiToModelGlue.getCOData(this.coData, this.guiControls, this.coDataBuf);
		MainWinGuiToModelGlue.getH2SData(this.h2sData, this.guiControls, this.h2sDataBuf);
		MainWinGuiToModelGlue.getO2Data(this.o2Data, this.guiControls, this.o2DataBuf);
		MainWinGuiToModelGlue.getLELData(this.lelData, this.guiControls, this.lelDataBuf);
		MainWinGuiToModelGlue.getFactoryOptionsData(this.factoryOptionsData, this.guiControls, this.factoryOptsDataBuf);
		MainWinGuiToModelGlue.getUnitData(this.unitOptionsData, this.guiControls, this.unitOptsDataBuf);
		configLogger.debug("-- Data structures after reading gui data --");
		dbgDumpDataStructs("CO");
		dbgDumpDataStructs("H2S");
		dbgDumpDataStructs("O2");
		dbgDumpDataStructs("LEL");
		dbgDumpDataStructs("FactoryOptions");
		dbgDumpDataStructs("UnitOptions");
		
		// Layout: header text, firmware bytes from the factory options, then the six page buffers
		// in the order loadValuesFromFile reads them.
		File outFile = new File(fileName);
		try (FileOutputStream outFileStream = new FileOutputStream(outFile))
		{
			//Write identification header
			outFileStream.write(GASALERTMICROCLIP_SOFTTOOLS_SAVE_FILE_DESCRIPTOR.getBytes());
			//Write currently loaded firmware version
			outFileStream.write(this.factoryOptionsData.getFirmwareVersion());
			//Write data to disc
			outFileStream.write(this.coDataBuf);
			outFileStream.write(this.lelDataBuf);
			outFileStream.write(this.h2sDataBuf);
			outFileStream.write(this.o2DataBuf);
			outFileStream.write(this.unitOptsDataBuf);
			outFileStream.write(this.factoryOptsDataBuf);
			// Write errors propagate as IOException to the caller instead of being shown in a
			// dialog here; the stream is closed either way.
		}
		
		return true;
	}
	
	/**
	 * clears UI to zero/empty states, called for initializing app
	 *
	 */
	public void clearValues() 
	{
		// Spinners go to their minimum and buttons are deselected; Text and Label controls are
		// left as they are.
		Iterator i = guiControls.keySet().iterator();
		while(i.hasNext())
		{
			String name = (String)i.next();
			Control c = guiControls.get(name);
			if(c instanceof Spinner)
				((Spinner)c).setSelection(((Spinner) c).getMinimum());
			else if(c instanceof Button)
				((Button)c).setSelection(false);
		}
		guiControls.get("control SetToDevice").setEnabled(false);
		guiControls.get("control SetToFile").setEnabled(false);
	}

	/** 
	 * 
	 * Outputs the current states of the data structures representing data being sent and received from the device through debug logging.
	 */
	public void dbgDumpDataStructs(String StructType)
	{

			// StructType must be one of the six names used by the save paths; any other name logs
			// nothing, and UnitOptions logs only its hex dump.
			if(StructType.equals("CO"))
			{
				configLogger.debug("CO: " + coData.toString());
				configLogger.debug("CO: binary " + HexFormat.ofDelimiter(" ").formatHex(coDataBuf));
			}
				
			else if(StructType.equals("LEL"))
			{
				configLogger.debug("LEL: " + lelData.toString());
				configLogger.debug("LEL: binary " + HexFormat.ofDelimiter(" ").formatHex(lelDataBuf));
			}
			else if(StructType.equals("O2"))
			{
				configLogger.debug("O2: " + o2Data.toString());
				configLogger.debug("O2: binary " + HexFormat.ofDelimiter(" ").formatHex(o2DataBuf));
			}
			else if(StructType.equals("H2S"))
			{
				configLogger.debug("H2S: " + h2sData.toString());
				configLogger.debug("H2S: binary " + HexFormat.ofDelimiter(" ").formatHex(h2sDataBuf));
			}
			else if(StructType.equals("FactoryOptions"))
			{
				configLogger.debug("FactoryOptions: " + factoryOptionsData.toString());
				configLogger.debug("FactoryOptions: binary " + HexFormat.ofDelimiter(" ").formatHex(factoryOptsDataBuf));
			}
			else if(StructType.equals("UnitOptions"))
			{
				configLogger.debug("UnitOptions: binary " + HexFormat.ofDelimiter(" ").formatHex(unitOptsDataBuf));				
			}
	}

	/** 
	 * 
	 * Outputs the current states of the data structures representing data being sent and received from the device through info logging.
	 */
	public void LogDataStructs(String StructType)
	{
		// Same dispatch as dbgDumpDataStructs, but at info level and preceded by a line naming the
		// part.
		configLogger.info(StructType + " data.");
		if(StructType.equals("CO"))
		{
			configLogger.info("CO: " + coData.toString());
			configLogger.info("CO: binary " + HexFormat.ofDelimiter(" ").formatHex(coDataBuf));
		}
		else if(StructType.equals("LEL"))
		{
			configLogger.info("LEL: " + lelData.toString());
			configLogger.info("LEL: binary " + HexFormat.ofDelimiter(" ").formatHex(lelDataBuf));
		}
		else if(StructType.equals("O2"))
		{
			configLogger.info("O2: " + o2Data.toString());
			configLogger.info("O2: binary " + HexFormat.ofDelimiter(" ").formatHex(o2DataBuf));
		}
		else if(StructType.equals("H2S"))
		{
			configLogger.info("H2S: " + h2sData.toString());
			configLogger.info("H2S: binary " + HexFormat.ofDelimiter(" ").formatHex(h2sDataBuf));
		}
		else if(StructType.equals("FactoryOptions"))
		{
			configLogger.info("FactoryOptions: " + factoryOptionsData.toString());
			configLogger.info("FactoryOptions: binary " + HexFormat.ofDelimiter(" ").formatHex(factoryOptsDataBuf));
		}
		else if(StructType.equals("UnitOptions"))
		{
			configLogger.info("UnitOptions: binary " + HexFormat.ofDelimiter(" ").formatHex(unitOptsDataBuf));				
		}
	}

	/**
	 * This function reads data from the microclipGuiConfig.xml file, and
	 * properly sets the max/min for all spinner boxes in the GUI.
	 *
	 * @throws Exception		thrown to indicate xml parse error
	 */
	public void loadWidgetLimits() throws Exception
	{				
	
		try
		{
		    // Each evaluate call on the InputSource parses the config file again, once for the
		    // serial patterns and once for the widget limits.
		    XPath xpath = XPathFactory.newInstance().newXPath();
		    String expression = "/config/limits/text/serialNumber/accept";
		    InputSource inputSource = new InputSource("microclipGuiConfig.xml");
		    NodeList nodes = (NodeList) xpath.evaluate(expression, inputSource, XPathConstants.NODESET);

		    for(int i=0; i< nodes.getLength(); i++)
		    {
		    	// Every accept element's text is compiled as a regex and added to the list used by
		    	// isGuiSerialNumberValid; a bad pattern throws and reaches the general catch.
		    	String regexp = xpath.evaluate("text()", nodes.item(i));
		    	serialValidationRegexps.add(Pattern.compile(regexp));
		    }
			
		    
		    expression = "/config/limits/numeric/widget";
		    nodes = (NodeList) xpath.evaluate(expression, inputSource, XPathConstants.NODESET);
		    
		    for(int i=0; i< nodes.getLength(); i++)
		    {
		    	// A missing attribute evaluates to an empty string; default is only applied when
		    	// present, while an empty max or min fails Integer.valueOf.
		    	String name = xpath.evaluate("@name", nodes.item(i));
		    	String max = xpath.evaluate("@max", nodes.item(i));
		    	String min = xpath.evaluate("@min", nodes.item(i));
		    	String initial = xpath.evaluate("@default", nodes.item(i));
		    	configLogger.debug("widget " + name);
		    	configLogger.debug( " max " + max);
		    	configLogger.debug( " min " + min);
		    	configLogger.debug( " default " + initial);
		    	// Names that are absent from the map or are not spinners are skipped without a
		    	// message.
		    	if(guiControls.get(name) instanceof Spinner)
		    	{
		    		Spinner control = (Spinner)guiControls.get(name);
		    		control.setMaximum(Integer.valueOf(max));
		    		control.setMinimum(Integer.valueOf(min));
		    		if(!initial.equals(""))
		    			control.setSelection(Integer.valueOf(initial));
		    	}
		    }
	    } 
		catch(XPathExpressionException parseException)
		{
			SAXParseException saxE;
			// Only a parse error has a line to report; any other XPath failure is passed on as it is.
			if(!(parseException.getCause() instanceof SAXParseException))
				throw parseException;
			if((saxE = (SAXParseException)parseException.getCause())!=null)
				throw new Exception("Error in xml config file at line: " + saxE.getLineNumber() + ", " + saxE.getMessage());
		}
		catch(Exception e)
		{
			MessageDialog.openError(mainWindow.getShell(), ERROR_DIALOG_TITLE, e.getMessage());
			configLogger.error("Couldn't parse xml limits file", e);
		}
	}
	
	/**
	 * reconfigures a specified LEL scaling widget according to whether the "by VOL/CH4" box is checked
	 * 
	 * @param byVolCH4Checked
	 * @param control
	 * @param scaleSpinnerValuesParameter
	 */
	public void reconfigureControlLELByVolCH4(boolean byVolCH4Checked, Spinner control, int scaleSpinnerValuesParameter)
	{
		int value;
		value = control.getSelection();
		
		// Toggling divides the range and value by 20 when checked and multiplies by 20 when
		// cleared; integer division truncates, so 55 becomes 2 and returns as 40.
		if(scaleSpinnerValuesParameter==LEL_BYVOLCH4_BUTTON_TOGGLE_VALUE_SCALING)
		{
			if(byVolCH4Checked)
			{
				control.setMaximum( control.getMaximum()/20 );
				control.setMinimum( control.getMinimum()/20 );
				control.setSelection(value/20);
			}
			else
			{
				control.setMaximum( control.getMaximum()*20 );
				control.setMinimum( control.getMinimum()*20 );
				control.setSelection(value*20);
			}
		}
		else if(scaleSpinnerValuesParameter==LEL_DEVICE_OR_FILE_LOAD_VALUE_SCALING && byVolCH4Checked)
		{
			control.setMaximum( control.getMaximum()/20 );
			control.setMinimum( control.getMinimum()/20 );
			control.setSelection(value/20);
		}
	}
	
	/**
	 * updates the LEL labels, groups and spinners according to the by Volume/CH4 checkbox
	 * 
	 * @param lelByVolButton
	 * @param scaleSpinnerValuesParameter
	 * @throws Exception
	 */
	void modifyLELGuiElements(Button lelByVolButton, int scaleSpinnerValuesParameter) throws Exception
	{
		// Unit labels switch between "VolCH4" and "%LEL" to follow the checkbox.
		Iterator i = lelMutableLabels.iterator();
		while(i.hasNext())
		{
			org.eclipse.swt.widgets.Label l = ((org.eclipse.swt.widgets.Label)i.next());
			if(lelByVolButton.getSelection()==true)
				l.setText("VolCH4");
			else
				l.setText("%LEL");
		}
		// Groups are repacked because the label text width changes.
		i = lelMutableGUIGroups.iterator();
		while (i.hasNext())
		{
			((org.eclipse.swt.widgets.Group)i.next()).pack();
		}
		i = lelMutableGUISpinners.iterator();
		while (i.hasNext())
		{
			// Goes through getInstance, which throws if the controller has not been created.
			getInstance().reconfigureControlLELByVolCH4(lelByVolButton.getSelection(), (Spinner)i.next(), scaleSpinnerValuesParameter);
		}
	}
	
	/**
	 * Calibrates the Microclip device by calling the appropriate function on each sensor
	 * 
	 * A value of 1 in a calibrate check box means that the UI value will be calibrated to the MicroClip
	 */
	public boolean calibrateDevice()
	{
		try 
		{
			if(sender==null)
				sender = new USBCommandSender();
			// Same setup as MicroclipCommInit without the 115200 baud step; each step must be
			// acked.
			sendAndAssureAcked(sender, new SetDongleBaudRate(9600));
			sendAndAssureAcked(sender, new IRMode());
			sendAndAssureAcked(sender, new SetDataPacketSize(ADataPage.PAGE_SIZE));
	
			// Each checked gas sends CalibrateGas once with its mask and the value from its
			// calibrate-tab spinner; sendCommand is used, so the reply is not examined.
			if(((Button)guiControls.get("O2 calibrate")).getSelection()== true)
			{
				int calGasValue=((Spinner)guiControls.get("O2 calGasCalibrateTabControl")).getSelection();
				//Set Calibration Gas for O2
				sender.sendCommand(new CalibrateGas(0x04, calGasValue));
			}
			if(((Button)guiControls.get("H2S calibrate")).getSelection()== true)
			{
				int calGasValue=((Spinner)guiControls.get("H2S calGasCalibrateTabControl")).getSelection();		
				//Set Calibration Gas for H2S
				sender.sendCommand(new CalibrateGas(0x01, calGasValue));
			}
			if(((Button)guiControls.get("CO calibrate")).getSelection()== true)
			{		
				int calGasValue=((Spinner)guiControls.get("CO calGasCalibrateTabControl")).getSelection();		
				//Set Calibration Gas for CO
				sender.sendCommand(new CalibrateGas(0x02, calGasValue));
			}
			if(((Button)guiControls.get("LEL calibrate")).getSelection()== true)
			{		
				int calGasValue=((Spinner)guiControls.get("LEL calGasCalibrateTabControl")).getSelection();		
				//Set Calibration Gas for LEL
				sender.sendCommand(new CalibrateGas(0x08, calGasValue));
			}
			
			// Returns the clip to normal mode, then drops the sender so the next operation creates
			// a new one.
			sendAndAssureAcked(sender,new NormalMode());
			sender = null;
			
			return true;		
		} 
		catch (Exception e) 
		{
			// Both branches log and show a dialog; only the message differs, with the IR-link hint
			// for DeviceNotEnumerable.
			if (e instanceof DeviceNotEnumerable)
			{
				MessageDialog.openError(mainWindow.getShell(), ERROR_DIALOG_TITLE, "Cannot communicate with device!\nEnsure IRLink is attached to the MicroClip");
				configLogger.error("Unable to load from device", e);
			}
			else
			{
				MessageDialog.openError(mainWindow.getShell(), ERROR_DIALOG_TITLE, "An error occured when communicating with the device.");
				configLogger.error("Unable to load from device", e);
			}
		} 

		return false;
	}
	
	
	/**
	 * sets operation status widget to indicate a specified command or test was successful
	 * 
	 * @param operationDescription		specified status outcome to declare to user
	 */
	public void setStatusSucceeded(String operationDescription)
	{
		((Label)guiControls.get("statusBar")).setText(" " + operationDescription);
		guiControls.get("statusBar").setBackground(SWTResourceManager.getColor(40, 255, 40));				
	}

	/**
	 * sets operation status widget to indicate a specified command or test has failed
	 * 
	 * @param operationDescription		specified status outcome to declare to user
	 */
	public void setStatusFailed(String operationDescription)
	{
		((Label)guiControls.get("statusBar")).setText(" " + operationDescription);
		guiControls.get("statusBar").setBackground(SWTResourceManager.getColor(255, 40, 40));				
	}
	/**
	 * sets operation status widget to indicate a no command or test has yet been or is currently underway
	 */
	public void setStatusReset()
	{
		((Label)guiControls.get("statusBar")).setText("");
		guiControls.get("statusBar").setBackground(SWTResourceManager.getColor(SWT.COLOR_INFO_BACKGROUND));				
		// Forces pending paints so the cleared bar shows at once, before any long device operation
		// starts.
		this.mainWindow.update();
	}

	/**
	 * @return the list of LEL groups to repack
	 */
	public static ArrayList<org.eclipse.swt.widgets.Group> getLelMutableGUIGroups() {
		// Returns the shared static list itself, so widgets added by the caller are repacked by
		// modifyLELGuiElements.
		return lelMutableGUIGroups;
	}

	/**
	 * @return the list of LEL spinners to rescale
	 */
	public static ArrayList<org.eclipse.swt.widgets.Spinner> getLelMutableGUISpinners() {
		// Returns the live list; spinners added here are rescaled on every checkbox toggle and LEL
		// load.
		return lelMutableGUISpinners;
	}

	/**
	 * @return the list of LEL unit labels
	 */
	public static ArrayList<org.eclipse.swt.widgets.Label> getLelMutableLabels() {
		// Returns the live list of labels whose text follows the by-volume checkbox.
		return lelMutableLabels;
	}

	/**
	 * bumps microclip to be able to report site information
	 * 
	 * @return					true or false on success/failure
	 */
	public boolean bumpDevice()
	{
		try 
		{
			// The full init sequence already sets IR mode; a second IRMode is sent without an ack
			// check before the usual shutdown.
			sender = MicroclipCommInit();
			sender.sendCommand(new IRMode());
			MicroclipCommShutdown(sender);
		} 
		catch (Exception e) 
		{
			//TODO Message Dialog
			configLogger.error("Unable to bump device", e);
			// Failures are only logged, with no dialog; the caller must report the false result.
			return false;
		}
		return true;
	}
	
	/**
	 * frees resources for USB communicator object
	 *
	 */
	public void freeSender() 
	{
		// The next device operation creates a new USBCommandSender when it finds the field null.
		sender=null;
	}
	
	/**
	 * executes a command line executable at the given location. Starts two threads to monitor both
	 * standard and error output.  This would need to be fixed if the external program prompted the user 
	 * for some sort of input.
	 * @param exeFile Filename for the program to be launched (must be in a location that javas exec will find)
	 */
	public boolean launchApp(String exeFile) throws Exception
	{
		// Returns false without launching when the path does not exist.
		if((new File(exeFile)).exists())
		{
			// The path is passed as one argument; an IOException from exec is passed on.
			Process p = Runtime.getRuntime().exec(new String[] { exeFile });
			// Reads the given stream line by line and discards each line until the stream ends.
			class outputReaderThread extends Thread
			{
				private InputStream instream;
				
				public outputReaderThread(InputStream stream)
				{
					instream = stream;
				}
				
				public void run()
				{
					BufferedReader instreamReader = new BufferedReader(new InputStreamReader(instream));
					try {
						// The empty body only consumes output; readLine returns null when the
						// process closes the stream.
						while(instreamReader.readLine()!=null){}
					} catch (IOException e) {
					} 
				}
			};
			(new outputReaderThread(p.getInputStream())).start();
			(new outputReaderThread(p.getErrorStream())).start();
			// True means the launch was attempted, not that the program succeeded.
			return true;
		}
		return false;
		
	}
}
