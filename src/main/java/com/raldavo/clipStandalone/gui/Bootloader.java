/*
 * Runs an SWT window that uploads a firmware file to the MicroClip over USB, with one button
 * driving the whole job. Clicking the button in its upload state queues a UI-thread task that asks
 * for a file, opens a USBCommandSender through initializeSender, and calls upload. upload reads
 * the device's address page, writes the file in 264-byte packets starting at the datalog start
 * page, then polls the device status until it reports the check result. Every command goes through
 * sendAndAssureAcked and every data packet through sendBufferAndAssureAcked, and each of these
 * tries up to three times. The sender, the cancelled flag, the retry flag and the progress step
 * are fields shared by the button handler and upload, which pumps the event loop between packets
 * so a Cancel click can land mid-transfer.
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
import com.raldavo.microclip.communications.commands.AVTest;
import com.raldavo.microclip.communications.commands.ForceBootLoading;
import com.raldavo.microclip.communications.commands.IRMode;
import com.raldavo.microclip.communications.commands.LockMemory;
import com.raldavo.microclip.communications.commands.NormalMode;
import com.raldavo.microclip.communications.commands.ReceiveData;
import com.raldavo.microclip.communications.commands.SendData;
import com.raldavo.microclip.communications.commands.SetAddress;
import com.raldavo.microclip.communications.commands.SetBaudRate;
import com.raldavo.microclip.communications.commands.SetDataPacketSize;
import com.raldavo.microclip.communications.commands.SetDongleBaudRate;
import com.raldavo.microclip.communications.commands.Status;
import com.raldavo.microclip.communications.commands.VerifyBootloader;
import com.raldavo.microclip.data.AddressPage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Bootloader is the MicroClip boot loader - the window used to choose a firmware file and upload it
 * to the MicroClip through the IRLink.
 */
@SuppressWarnings("nls")
public class Bootloader extends Shell {
    // notable controls 
    /** the progress bar displaying the progress of the firmware upload **/
    private ProgressBar progressBar;
    /** the button used to start the upload, to cancel it, or to close the window **/
    private Button uploadButton;
    /** text in the space above progress bar, providing status and error message **/
    private Label messageText;
    
    /** boolean which records whether the communications has been cancelled **/
    public boolean cancelled = false;
    // boolean which tells whether bootload is being re-attempted
    public boolean secondTryBoot = false;
    
    /** current step shown in the progress bar **/
    int curUploadStep = 0;
    
    // possible strings for the upload button
    protected static final String BTN_TEXT_UPLOAD_FIRMWARE = "Upload Firmware Update";
    
    /** holds the USB command sender used to communicate with the device; null when not connected **/
    private USBCommandSender sender;


    // strings needed for messaging in dialogs
    private static final String SUCCESS_MESSAGE = "Firmware Upload Successful.";
    private static final String FAILURE_MESSAGE = "Firmware Upload Failed.";
    
    // number of bytes sent to the microclip in one data packet
    private static final int BYTES_IN_DATA_PACKET = 264;
    
    /**
     * Launch the application.
     */
    public static void main(String[] args) {
        Display display = Display.getDefault();
        Bootloader shell = new Bootloader(display, SWT.CLOSE);
        // attach icon to window
        Image icon;
        // The icon is looked up relative to the working directory first, then under lib; if both
        // fail, the window opens with no icon.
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
        // Standard SWT event loop: the process keeps dispatching events until the window is
        // disposed, for example by the Close branch of the button handler.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
    }

    /**
     * Create the shell.
     * @param display
     * @param style 
     */
    public Bootloader(Display display, int style) {
        super(display, style);
        // layout and set text on the controls
        createContents();
        // set message box text for the initial window viewing
        uploadButton.setText(BTN_TEXT_UPLOAD_FIRMWARE);
    }

    /**
     * Create contents of the window and associated controls, fit everything into place
     */
    protected void createContents() {
        setText("GasAlertMicroClip Bootloader"); //$NON-NLS-1$
        setSize(484, 132);

        // A vertical FillLayout stacks the label, progress bar and button in equal-height rows
        // inside a 10-pixel margin and spacing.
        FillLayout fillLayout = new FillLayout(SWT.VERTICAL);
        fillLayout.marginWidth = 10;
        fillLayout.marginHeight = 10;
        fillLayout.spacing = 10;
        setLayout(fillLayout);
        
        messageText = new Label(this, SWT.CENTER);
        messageText.setAlignment(SWT.CENTER); // horizontal centre

        progressBar = new ProgressBar(this, SWT.NONE);
        
        progressBar.setVisible(false); // hidden until an upload starts
        
        uploadButton = new Button(this, SWT.NONE);

        // The button's current text selects the action: Cancel stops a running upload, Close
        // disposes the window, and the upload text starts a new upload; any other text does
        // nothing.
        uploadButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	if (uploadButton.getText().equals("Cancel")) {
            		// cancelled is set before closeSender: once the sender is null, the send
            		// helpers return early only while cancelled is true, and the upload loops stop
            		// at their next check of this flag.
            		cancelled = true;
            		progressBar.setVisible(false);
					messageText.setText("Upload Cancelled");
					uploadButton.setText(BTN_TEXT_UPLOAD_FIRMWARE);
					try {
						// closeSender switches the device back to 9600 baud and normal mode; its
						// failures are only logged, so the window stays usable.
						closeSender();
					} catch (Exception e1) {
						Logger.getRootLogger().error("IOException encountered", e1);
					}
            	}
            	else if (uploadButton.getText().equals("Close")) {
            		dispose();
            	}
            	else if (uploadButton.getText().equals(BTN_TEXT_UPLOAD_FIRMWARE)) {
            		// start uploading firmware
            		curUploadStep = 0;
    				// Reset on each run so a previous cancel does not stop the new upload at once;
    				// curUploadStep is cleared alongside it so the bar starts at zero.
    				cancelled = false;
            		// asyncExec runs the task on the UI thread after this event returns, so the
            		// file dialog and the upload block the window except where upload calls
            		// readAndDispatch.
            		getDisplay().asyncExec(new Runnable() {
						public void run() {
							try{
								// Each fresh run starts as a first attempt; upload sets this flag
								// only when the device reports a CRC failure.
								secondTryBoot = false;
								// get filename
								 FileDialog fd = new FileDialog(Bootloader.this.getShell());
							     fd.setText("Choose Firmware file to upload");
							     String filename = fd.open();
							     // A null path means the dialog was closed without a choice;
							     // nothing has been sent yet, so there is no sender to close.
							     if (filename == null) {
							    	MessageDialog.openError(Bootloader.this.getShell(), "Error Uploading Data", "File Selection Cancelled.");
							    	return;
							     }
							     
							     // The sender must exist before upload runs, since every send goes
							     // through the sender field.
							     initializeSender();
							     // commence firmware uploading
							     upload(filename);
							}  catch (ACommand.CommandParameterException e) {
					    		Logger.getRootLogger().error("Command parameter exception encountered",e);
					    	} catch (CRCException e) {
					    		Logger.getRootLogger().error("CRC exception encountered",e);
					    		// Each device or I/O failure is logged, shown in an error dialog,
					    		// and followed by resetGui, so the button returns to its upload
					    		// text for another try.
					    		MessageDialog.openError(messageText.getShell(), "Error Uploading Data", "An error was encountered communicating with the device.  Please retry.");
					    		resetGui();
					    	} catch (DeviceNotEnumerable e) {
					    		Logger.getRootLogger().error("Device not Enumerable",e);
					    		MessageDialog.openError(messageText.getShell(), "Error Uploading Data", "Cannot communicate with device!\n" +
					    			"Ensure IRLink is attached to the MicroClip and retry.");
					    		resetGui();
					    	} catch (DeviceBusy e) {
								Logger.getRootLogger().error("Device busy",e);
								MessageDialog.openError(messageText.getShell(), "IRLink is Busy", "Device seems to be busy.  " +
										"Please finish other operations and retry.");
	    			    		resetGui();
							} catch (IOErrorOnRead e) {
								Logger.getRootLogger().error("IO exception encountered",e);
								MessageDialog.openError(messageText.getShell(), "Error Uploading Data", "Cannot communicate with device!\n" +
				    			"Ensure IRLink is attached to the MicroClip and retry.");
			    		resetGui();
				 			} catch (IOErrorOnWrite e) {
				 				Logger.getRootLogger().error("IO exception encountered",e);
				 				MessageDialog.openError(messageText.getShell(), "Error Uploading Data", "Cannot communicate with device!\n" +
				    			"Ensure IRLink is attached to the MicroClip and retry.");
				 				resetGui();
				 			} catch (IOException e) {
							 			Logger.getRootLogger().error("IO exception encountered",e);
							 			MessageDialog.openError(messageText.getShell(), "Error Uploading Data", "Cannot communicate with device!\n" +
							 			"Ensure IRLink is attached to the MicroClip and retry.");
							 			resetGui();
							} catch (Exception e) {
									Logger.getRootLogger().error("IO exception encountered",e);
						 			MessageDialog.openError(messageText.getShell(), "Error Uploading Data", "Cannot communicate with device!\n" +
						 			"Ensure IRLink is attached to the MicroClip and retry.");
						 			resetGui();
							}
						}
            			
            			// Does the same steps as the class-level resetGui: clears the status text,
            			// restores the button label, and zeroes and hides the progress bar.
            			private void resetGui(){
            				messageText.setText("");
		    			    uploadButton.setText(BTN_TEXT_UPLOAD_FIRMWARE);
		    			    progressBar.setSelection(0);
		    			    progressBar.setVisible(false);
            			}
            		});
            	}
            }
        });           
        uploadButton.setText(BTN_TEXT_UPLOAD_FIRMWARE);
    }
    
    /**
     * Allow subclasses to obtain the start page of data to be downloaded for the given type of data
     * @param addressPage
     * @return the start page
     */
    public int getStartPage(AddressPage addressPage){
    	// For the bootloader, the firmware is written starting at the datalog start page read from
    	// the device's address page.
    	return addressPage.getDataLogStartPage().intValue();
    }
    
    /**
     * Allow subclasses to obtain the end page of data to be downloaded for the given type of data
     * @param addressPage
     * @return the end page
     */
    public int getEndPage(AddressPage addressPage){
    	// Returns the datalog end page; upload uses only the start page.
    	return addressPage.getDataLogEndPage().intValue();
    }
    
    /**
	 * Performs the low-level uploading of firmware.  This procedure will not return until it has
	 * finished and the firmware has either been transferred successfully or not.  The GUI is 
	 * notified of progress and results within this method.
	 * @param filename name of the file to be uploaded
	 * @throws Exception 
	 */
	public void upload(String filename) throws Exception {
		// Stays true unless the polling loop catches a status exception; it picks the final
		// message at the end of the method.
		boolean uploadSucceeded = true;
		int startPage = 0;
		File infile = new File(filename);
		// A missing file is reported before any GUI change or device command, so nothing needs
		// resetting.
		if (!infile.exists()) {
			MessageDialog.openError(this.getShell(), "Error Uploading Data", "File " + filename + 
					" does not exist.");
			return;
		}
		Logger.getRootLogger().warn("Starting Bootloader file transfer, input file :" + filename);
		// On a CRC retry, upload re-enters itself with the GUI already in its running state, so
		// this setup is skipped.
		if (!secondTryBoot){
			// communication mode -> about to go into receive mode
			messageText.setText("Initializing Communications");
			uploadButton.setText("Cancel");
			progressBar.setVisible(true);
		}
		// read the address page at page 0
		sendAndAssureAcked(new SetAddress(0, 0));			
		// Setting address 0 and then sending SendData reads page 0, the address page; its read
		// buffer is parsed into an AddressPage to find where the firmware goes.
		CommandResponse addressPageResponse = sendAndAssureAcked(new SendData(true, false));
		
		//read in log address page
		AddressPage addressPage = new AddressPage(new ByteArrayInputStream(addressPageResponse.getReadBuffer()));
		startPage = getStartPage(addressPage);
		
		// split the file into full data packets and a remainder
		long blocks = (infile.length() / BYTES_IN_DATA_PACKET);
		// Worked example: a 1000-byte file gives blocks = 3 and remainder = 208, so three full
		// 264-byte packets go out, then one 208-byte packet.
		long remainder = (infile.length() % BYTES_IN_DATA_PACKET);
		FileInputStream infileStream = new FileInputStream(infile);
		byte[] infileBuffer = new byte [BYTES_IN_DATA_PACKET];
		
		// There is one progress step per packet plus one for verification: 1000 bytes gives 3 + 2
		// = 5, doubled to 10 below; a 792-byte file (remainder 0) gives 3 + 1 = 4, doubled to 8.
		if (remainder == 0) {
			progressBar.setMaximum((int)blocks+1);
		} else {
			progressBar.setMaximum((int)blocks+2);
		}
		
		// the second half of the progress bar is filled after verification
		progressBar.setMaximum(progressBar.getMaximum()*2);
		
		Logger.getRootLogger().info("Starting bootloader");
		// set the write address to the start page and lock memory
		sendAndAssureAcked(new SetAddress(startPage, 0));
		sendAndAssureAcked(new LockMemory());
        		
		// Each pass advances the bar, reads the next 264 bytes and sends them; readAndDispatch
		// lets a Cancel click be handled between packets, and cancelled is checked before each
		// pass.
		for (int i = 0; (i < blocks) && (!cancelled); i++) {
			progressBar.setSelection(++curUploadStep);
			messageText.setText("Sending bootloader file");
    		infileStream.read(infileBuffer);
    		sendBufferAndAssureAcked(sender, infileBuffer);
    		getDisplay().readAndDispatch();
    		
    		// give microclip time to digest data
    		Thread.sleep(40);
		}
		
		// A cancel leaves without verifying; the Cancel handler has already updated the GUI and
		// closed the sender.
		if (cancelled) {
			infileStream.close();
			return;
		}
		
		if (remainder > 0) {
			progressBar.setSelection(++curUploadStep);
			messageText.setText("Sending bootloader file");
			// The device is told the shorter size before the last packet, so it expects only the
			// remaining bytes, and the buffer is resized to match.
			sendAndAssureAcked(new SetDataPacketSize((int) remainder));
			
			infileBuffer = new byte[(int) remainder];
			infileStream.read(infileBuffer);
			sendBufferAndAssureAcked(sender, infileBuffer);
			getDisplay().readAndDispatch();
    		
    		// give microclip time to digest data
    		Thread.sleep(40);
		}
		infileStream.close();
		
		if (cancelled) return;
		
		// ask the microclip to verify the uploaded file
		sendAndAssureAcked(new VerifyBootloader());
		
		// give the microclip time to check the uploaded file
		Thread.sleep(500);
		
		// This is the verification step: with the 1000-byte example, curUploadStep is now 5 of 10.
		progressBar.setSelection(++curUploadStep);
		if (secondTryBoot)
			messageText.setText("Verifying Firmware");
		
		// set when the microclip reports that the uploaded file passed its check
		boolean readyForBootload = false;
		// The loop runs until a status decides the outcome; only the still-working status polls
		// again.
		boolean sendComplete = false;
		// check status of microclip reply message to see if microclip is prepared for bootloading
		while(!sendComplete)
			try{
				// Status(0) is polled again after each 250 ms stall for as long as the device
				// reports its bootloader still working.
				CommandResponse statusResponse = sendAndAssureAcked(new Status(0));
				if (Status.CheckStatus_BootloaderWorking(statusResponse.getReadBuffer())){
					messageText.setText("Sending bootloader file");
					//stall to allow bootloader to finish
					Thread.sleep(250);
				} else if (Status.CheckStatus_BootloaderCheckPassed(statusResponse.getReadBuffer())) {
					// A passed check ends the poll and enables the finishing steps after the loop.
					Logger.getRootLogger().error("Status returned -> check passed");
					sendComplete = true;
					readyForBootload = true;
				} else if (Status.CheckStatus_BootloaderFailedInvalidFiletype(statusResponse.getReadBuffer())){
					// An invalid file type, invalid hardware or low battery each end the poll by
					// throwing MicroclipBootloaderStatusException, which the catch below turns
					// into an error dialog and a failed result.
					Logger.getRootLogger().error("Status returned -> invalid file type");
					sendComplete = true;
					throw new MicroclipBootloaderStatusException("MicroClip returned bad status - invalid Filetype");
				} else if (Status.CheckStatus_BootloaderFailedInvalidHW(statusResponse.getReadBuffer())){
					Logger.getRootLogger().error("Status returned -> invalid hw");
					sendComplete = true;
					throw new MicroclipBootloaderStatusException("MicroClip returned bad status - invalid hardware");
				} else if (Status.CheckStatus_BootloaderFailedLowBattery(statusResponse.getReadBuffer())){
					Logger.getRootLogger().error("Status returned -> low batt");
					sendComplete = true;
					throw new MicroclipBootloaderStatusException("MicroClip returned bad status - low battery");
				} else if (Status.CheckStatus_BootloaderFailedInvalidCRC(statusResponse.getReadBuffer())) {
					Logger.getRootLogger().error("Status returned -> invalid crc");
					// A CRC failure is retried once: on the first one, upload calls itself with
					// secondTryBoot set and resends the whole file after a 1 s pause; a second CRC
					// failure throws like the other failures.
					if (secondTryBoot){
						sendComplete = true;
						throw new MicroclipBootloaderStatusException("MicroClip returned bad status - invalid crc");
					}
					sendComplete = false;
					secondTryBoot = true;
					messageText.setText("Sending bootloader file");
					Thread.sleep(1000);
					Logger.getRootLogger().error("Retrying bootload due to a CRC error.");
					upload(filename);
					// uploadSucceeded in this frame is still true here, so this frame returns and
					// the nested call's outcome and messages stand.
					if (!uploadSucceeded){
						Logger.getRootLogger().error("Retry complete.");
						sendComplete = true;
					} else 
						return;
				} else {	
					// Any status not matched above is treated as a failure.
					Logger.getRootLogger().error("Status returned -> unknown ....");
					sendComplete = true;
					throw new MicroclipBootloaderStatusException("Bootloader failed - not working and didn't pass.  Unknown error.");
				}
			} catch (MicroclipBootloaderStatusException e){
				// sendComplete was set before each throw, so after this dialog the loop ends and
				// the method goes on to report failure.
				uploadSucceeded = false;
				MessageDialog.openError(this.getShell(),  "Firmware Upload Failed", e.getMessage());
				resetGui();
				Logger.getRootLogger().error("Communication error", e);
			}
					
		// Only a passed check reaches the finishing steps.
		if (readyForBootload) {
			// fill the remaining part of the progress bar
			while (curUploadStep < progressBar.getMaximum()-1) {
				progressBar.setSelection(curUploadStep);
				Logger.getRootLogger().info(curUploadStep + " / " + progressBar.getMaximum());
	    		getDisplay().readAndDispatch();
	    		Thread.sleep(40);
	    		// A Cancel click handled by readAndDispatch has already closed the sender.
	    		if (cancelled) return;
				sender.sendCommand(new IRMode());
				curUploadStep++;
			}
			
			progressBar.setSelection(++curUploadStep);
			messageText.setText("Validating bootloader file");
			// run the AV test, then force bootloading
			sendAndAssureAcked(new AVTest(false, false, false, true, false));
			Thread.sleep(500);
			sendAndAssureAcked(new ForceBootLoading());
		}
			
		
		// The sender field is cleared directly here; resetGui clears the text, so the result
		// message is set after it.
		sender = null;
		resetGui();
		if (uploadSucceeded)
			messageText.setText(SUCCESS_MESSAGE);
		else messageText.setText(FAILURE_MESSAGE);
		Logger.getRootLogger().warn("File transfer complete");
	}
	
	/**
	 * Each command or data packet gets up to this many tries before its last error is thrown.
	 */
	private static final int RETRIES = 3;
	/**
	 * Send a command ACommand and assure acknowledgement of successful receipt
	 * @param command
	 * @return the response, or null if cancelled without a sender
	 * @throws IOException 
	 * @throws CRCException 
	 * @throws DeviceNotEnumerable 
	 * @throws IOErrorOnWrite 
	 * @throws IOErrorOnRead 
	 */
	private CommandResponse sendAndAssureAcked(ACommand command) throws IOException, CRCException, 
		DeviceNotEnumerable, IOErrorOnRead, IOErrorOnWrite {
		// Status 4 returns the response at once, and status 0 counts as acknowledged and ends the
		// retries; any other status leaves an IOException pending and tries again. After three
		// tries, the pending exception is thrown.
		CommandResponse response = null;
		IOException e = null;
		for (int i = 0; i < RETRIES; i++) {
			// After Cancel has nulled the sender, this returns null instead of sending.
			if (sender == null && cancelled)
				return null;
			response = sender.sendCommand(command);
			if (response == null) {
				e = new IOException("Cannot communicate with device!\n" +
	              "Ensure IRLink is attached to the MicroClip and retry.");
				continue;
			}
			if (response.getStatus() == 4)
				return response;
			if (response.getStatus() == CommandResponse.ACKNOWLEDGED)
		    	e = null;
			if (response.getStatus() == CommandResponse.TIMED_OUT)
		    	e = new IOException("Data transmission timed out!");
			else if (response.getStatus() != CommandResponse.ACKNOWLEDGED)
		        e = new IOException("Data transmission was not acknowledged!");
			
			if (e == null)
				break;
			else System.out.println(e.getMessage());
		}
		
		if (e != null)
			throw e;
		return response;
	}
	
	/**
	 * Send a buffer of data with a CRC and assure acknowledgement of successful receipt
	 * @param sender
	 * @param buffer
	 * @throws Exception 
	 */
	private void sendBufferAndAssureAcked(USBCommandSender sender, byte[] buffer) throws Exception {
		byte[] response = null;
		Exception e = null;
		int i;
		// Any exception from announcing or sending the packet is caught so it can be retried; only
		// an acknowledged send ends the loop.
		for (i = 0; i < RETRIES; i++) {
			// This checks the sender passed in, which shadows the field; upload passes the field's
			// value at the time of the call.
			if (sender == null && cancelled)
				return;
			e = null;
			response = null;
			try {
				// The first try announces the packet with ReceiveData(true, false) and each retry
				// with ReceiveData(true, true); the bytes then go out with a CRC added by the
				// sender.
				if (i == 0)
					sendAndAssureAcked(new ReceiveData(true, false));
				else sendAndAssureAcked(new ReceiveData(true, true));
				response = sender.sendBytesAddCRC("Bootloader data transmission", buffer);
			} catch (Exception sendException) {
				e = sendException;
			}
					
			if (e == null && response[0] == USBCommandSender.DATA_ACKNOWLEDGED)
				break;
			
			// When no response bytes came back, the pending error becomes an IOErrorOnWrite
			// carrying the connection hint; it is logged, and it is thrown after the last try.
			if (response == null)
				e = new IOErrorOnWrite("Cannot communicate with device!\n" +
	        		"Ensure IRLink is attached to the MicroClip and retry.");
			else {
	        	if (response[0] == USBCommandSender.DATA_TIMED_OUT) 
	        		e = new Exception("Data transmission timed out!");
	        	else if (response[0] != USBCommandSender.DATA_ACKNOWLEDGED)
	        		e = new Exception("Data transmission was not acknowledged!");
			}
        	Logger.getRootLogger().info("Error encountered transmitting: " + e.getMessage());
        	// retry
        	if (i < RETRIES - 1)
        		Logger.getRootLogger().info("Retrying...");
		}
		
		if (e != null)
			throw e;
	}
	
	/**
	 * Creates the sender and sends the commands that prepare the device for the upload.
	 * @throws IOException 
	 * @throws CRCException 
	 * @throws DeviceNotEnumerable 
	 * @throws IOErrorOnWrite 
	 * @throws IOErrorOnRead 
	 * @throws DeviceBusy 
	 * @throws CommandParameterException 
	 */
	private void initializeSender() throws IOException, CRCException, ACommand.CommandParameterException, DeviceNotEnumerable, IOErrorOnRead, IOErrorOnWrite, DeviceBusy {
		// set the baud rates, IR mode and data packet size
		sender = new USBCommandSender();
		// The order matters: the dongle is set to 9600 baud, then IR mode and the 264-byte packet
		// size are sent, then the device is switched to 115200 baud; each must be acknowledged or
		// initializeSender throws.
		sendAndAssureAcked(new SetDongleBaudRate(9600));
		sendAndAssureAcked(new IRMode());		
		sendAndAssureAcked(new SetDataPacketSize(BYTES_IN_DATA_PACKET));
		sendAndAssureAcked(new SetBaudRate(115200));
	}
	
	/**
	 * Restores the baud rate and normal mode, then drops the sender.
	 * @throws IOException 
	 * @throws CRCException 
	 * @throws DeviceNotEnumerable 
	 * @throws IOErrorOnWrite 
	 * @throws IOErrorOnRead 
	 */
	private void closeSender() throws IOException, CRCException, DeviceNotEnumerable, IOErrorOnRead, IOErrorOnWrite {
		// set baud rate and normal mode, then set sender to null
		sender.sendCommand(new SetBaudRate(9600));
		// Unlike in initializeSender, these two commands are sent without the ack retry;
		// afterwards the sender field is null, which the send helpers treat as a cancel only while
		// cancelled is true.
		sender.sendCommand(new NormalMode());
		sender = null;
	}
	
	/**
	 * SWT rejects subclasses of its widgets outside its own packages unless checkSubclass is
	 * overridden; the empty body lets Bootloader extend Shell.
	 */
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	
	/**
	 * Reset the GUI
	 */
	private void resetGui(){
		// Used after a failed status: it clears the text, restores the upload label, and zeroes
		// and hides the bar; upload sets the result message after this call.
		messageText.setText("");
	    uploadButton.setText(BTN_TEXT_UPLOAD_FIRMWARE);
	    progressBar.setSelection(0);
	    progressBar.setVisible(false);
	}
	
	// exception type thrown when the microclip reports a failed bootloader status
	public class MicroclipBootloaderStatusException extends Exception {
		private static final long serialVersionUID = 1L;

		/**
		 * Carries the failure text shown in the error dialog; as an inner class, each instance is
		 * tied to a Bootloader.
		 */
		public MicroclipBootloaderStatusException(String message) {
			super(message);
		}
	}
}
