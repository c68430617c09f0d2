/*
 * Shows a modal dialog with a text label and a progress bar whose maximum is the number of steps.
 * Each nextStep call raises the count, shows the new text and moves the bar, then disposes the
 * dialog once the count reaches the total. The two-argument constructor opens the dialog at once;
 * with the three-argument one, open must run before nextStep, or shell is still null. run pumps
 * display events until the dialog is disposed.
 */
package com.raldavo.clipStandalone.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class MainWinModalProgressDisplay extends Dialog implements Runnable {

	protected Object result;
	
	protected Shell shell;

	protected int numUpdateSteps;
	protected int currentStep = 0; // Increased on nextStep
	
	private Label descriptionLabel;
	private ProgressBar progress;

	public MainWinModalProgressDisplay(Shell parent, int style, int numUpdateSteps) {
		super(parent, style);
		this.numUpdateSteps = numUpdateSteps;
	}
	
	public MainWinModalProgressDisplay(Shell parent, int numUpdateSteps) {
		this(parent, 0, numUpdateSteps); // Use default Dialog styling
		open();
	}

	public Object open() {
		createContents();
		shell.open();
		shell.layout();
		return shell;
	}
	
	public Label getDescriptionLabel() {
		return this.descriptionLabel;
	}
	
	/**
	 * Moves to the next step of the operation, with a description of what is actively being
	 * performed 
	 * @param description Description of the operation occurring in the next step
	 */
	public void nextStep(String description) {
		// Calls that come after the dialog is disposed are ignored, so extra steps do no harm.
		if (!shell.isDisposed()) {
			currentStep++;
			getDescriptionLabel().setText(description);
			progress.setSelection(currentStep);
			
			// If we've reached the limit of the operation
			if (currentStep >= numUpdateSteps)
				shell.dispose();
		}
	}

	/**
	 * Create contents of the dialog.
	 */
	protected void createContents() {
		// APPLICATION_MODAL blocks input to the application's other windows while progress is
		// shown.
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		
		FillLayout fillLayout = new FillLayout(SWT.VERTICAL);
		fillLayout.marginHeight = 10;
		fillLayout.marginWidth = 10;
		fillLayout.spacing = 5;
		shell.setLayout(fillLayout);
		shell.setSize(500, 108);
		shell.setText("Microclip Operation Progress");
		
		descriptionLabel = new Label(shell, SWT.WRAP | SWT.RIGHT);
		descriptionLabel.setAlignment(SWT.CENTER);
		descriptionLabel.setText("Working...");
		
		progress = new ProgressBar(shell, SWT.NONE);
		// Since the bar's maximum matches the step count, setSelection(currentStep) fills it by
		// step.
		progress.setMaximum(numUpdateSteps);
	}

	public void run() {
		while (!shell.isDisposed()) {
			if (!shell.getDisplay().readAndDispatch())
				shell.getDisplay().sleep();
		}
	}
}
