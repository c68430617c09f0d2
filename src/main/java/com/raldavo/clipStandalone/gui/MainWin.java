/*
 * Builds a tabbed desktop configuration window for a detector with four gas sensors (CO, H2S, O2,
 * LEL) and runs its SWT event loop. Each add… helper creates labelled spinners, checkboxes, radio
 * buttons or text boxes inside a group. It registers each editable widget in the shared
 * displayControls map under a "<section> <field>" key such as "CO calGas". main builds the tabs in
 * a fixed order, hands the filled map and the shell to MainWinController, loads widget limits and
 * then opens the shell. Button handlers pass device, file and launch work to the controller and
 * report its boolean result through the status helpers.
 */
package com.raldavo.clipStandalone.gui;

import com.raldavo.atmelUSB.exceptions.DeviceNotEnumerable;
import com.swtdesigner.SWTResourceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import swing2swt.layout.BorderLayout;

/**
 * Static state plus instance builder methods. main creates one MainWin only to call the non-static
 * builders, while the widgets and the control map live in static fields that the anonymous
 * handlers read.
 */
@SuppressWarnings("deprecation")
public class MainWin {

	private final static String GAS_ALERT_MICRO_CLIP_SOFT_TOOLS_TITLE_STRING = "GasAlertMicroClip Soft Tools (v10F)";
	
	/**
	 * Status-bar texts passed to attemptStatusSet. Each success/failure pair belongs to one button
	 * handler in main.
	 */
	protected static final String BUMP_SUCCEEDED = "Bump commands sent to the device";
	private static final String CALIBRATION_FAILED = "Calibration unsuccessful";
	private static final String CALIBRATION_SUCCEEDED = "Calibration commands sent to the device";
	private static final String LOAD_FROM_FILE_FAILED = "Load from file unsuccessful";
	private static final String LOAD_FROM_FILE_SUCCEEDED = "Load from file successful";
	private static final String LOAD_FROM_FILE_CANCELLED = "Load from file cancelled";
	private static final String SAVE_TO_FILE_FAILED = "Save to file unsuccessful";
	private static final String SAVE_TO_FILE_SUCCEEDED = "Save to file successful";
	private static final String SAVE_TO_FILE_CANCELLED = "Save to file cancelled";
	private static final String LOAD_FROM_DEVICE_FAILED = "Load from device unsuccessful";
	private static final String LOAD_FROM_DEVICE_SUCCEEDED = "Load from device successful";
	private static final String SAVE_TO_DEVICE_FAILED = "Save to device unsuccessful";
	private static final String SAVE_TO_DEVICE_SUCCESSFUL = "Save to device successful";

	protected static final String APPLY_BUMP_GAS = "Apply Gas to Device";
	
	/**
	 * The group title also acts as a marker. addSensorControls compares a group's text with
	 * SENSOR_GROUP_LABEL_LEL to decide whether to track its widgets, so editing this string
	 * changes which widgets are tracked.
	 */
	public static final String SENSOR_GROUP_LABEL_LEL = "Combustible/LEL";
	public static final String SENSOR_GROUP_LABEL_O2 = "Oxygen (O2)";
	public static final String SENSOR_GROUP_LABEL_H2S = "Hydrogen Sulphide (H2S)";
	public static final String SENSOR_GROUP_LABEL_CO = "Carbon Monoxide (CO)";
	/**
	 * Titles for the groups on the factory composite, which main builds with its visibility taken
	 * from FACTORY_OPTIONS_TAB_ENABLED.
	 */
	public static final String FACTORY_GROUP_LABEL_LEL = "LEL Sensor Configuration";
	public static final String FACTORY_GROUP_LABEL_O2 = "O2 Sensor Configuration";
	public static final String FACTORY_GROUP_LABEL_H2S = "H2S Sensor Configuration";
	public static final String FACTORY_GROUP_LABEL_CO = "CO Sensor Configuration";

	/**
	 * Titles for the per-gas calibration groups on the Device Operations tab.
	 */
	public static final String BUMPCAL_GROUP_LABEL_LEL = "LEL Sensor Calibration";
	public static final String BUMPCAL_GROUP_LABEL_O2 = "O2 Sensor Calibration";
	public static final String BUMPCAL_GROUP_LABEL_H2S = "H2S Sensor Calibration";
	public static final String BUMPCAL_GROUP_LABEL_CO = "CO Sensor Calibration";
	
	/**
	 * Unit captions shown beside spinners. addSensorControls compares against the literal "%LEL",
	 * which equals LABEL_PERCENT_LEL, so the two must stay the same text.
	 */
	public static final String LABEL_PPM = "ppm";
	public static final String LABEL_PERCENT_O2 = "%O2";
	public static final String LABEL_PERCENT_LEL = "%LEL";
	public static final String LABEL_LEL_BY_VOL = "VolCH4";
	public static final String LABEL_COUNTS = "counts";
	public static final String LABEL_MILLIS = "ms";
	public static final String LABEL_OHMS = "ohms";
	
	/**
	 * Precision codes that the spinner helpers map to Spinner.setDigits. 0 adds no decimals, 1
	 * one, 2 two and 3 three, so a stored value of 125 shows as 12.5 under HIGH_PRECISION and 1.25
	 * under SUPER_HIGH_PRECISION.
	 */
	private static final int LOW_PRECISION = 0;
	private static final int HIGH_PRECISION = 1;
	private static final int SUPER_HIGH_PRECISION = 2;
	private static final int RESISTANCE_PRECISION = 3;
	/**
	 * Width hint for the first label of every spinner row in the R&D parameter groups, so the
	 * label column has the same width in each of those groups.
	 */
	private static final int RND_FIELD_SPACING = 120;

	/**
	 * Bare executable names; getSubApplicationPath looks for each in the working directory and
	 * then under "dist".
	 */
	protected static final String BOOTLOADER_EXE = "MicroClipBootloader.exe";
	protected static final String DATALOG_DOWNLOADER_EXE = "MicroClipDatalogDownloader.exe";
	protected static final String EVENTLOG_DOWNLOADER_EXE = "MicroClipEventlogDownloader.exe";

	/**
	 * Both flags only feed setVisible on the factory and R&D composites. Those widgets are still
	 * built and registered in displayControls either way.
	 */
	private static final boolean FACTORY_OPTIONS_TAB_ENABLED = false;
	private static final boolean RND_OPTIONS_TAB_ENABLED = false;
	
	ArrayList<Label> groupLabels = new ArrayList<Label>();
	
	/**
	 * Single map shared by every builder, handler and the controller. Keys combine a section
	 * prefix and a field name, e.g. "LEL calGas" or "factoryOptions serialNumber".
	 */
	public static ControlHashMap displayControls = new ControlHashMap();
	
	/**
	 * Assigned by addLELSensorGroup. Its selection listener reads lelDisabledButton through this
	 * static field.
	 */
	private static Button lelDisabledButton;
	private static Group LELGroup;

	/**
	 * Kept static so the static handlers can parent file dialogs on the shell and force a repaint.
	 */
	static Shell gasalertMicroclipConfiguratorShell;
	static MainWinController controller;
	
	/**
	 * Appends three widgets (field label, spinner, unit label), which fill exactly one row of the
	 * three-column grids used by callers. Adding or dropping a widget here would shift every later
	 * row. A firstLabelWidthHint of 0 lets the label take its natural width.
	 */
	private static void addLabelledSpinnerWithUnits(
			final Group factoryGroup,
			final String controlName,
			final String fieldLabelText,
			final String unitLabelText,
			final int precision,
			final int firstLabelWidthHint) {
		final Label fieldLabel = new Label(factoryGroup, SWT.NONE);
		final GridData gridData = new GridData(GridData.END, GridData.CENTER, false, false);
		if (firstLabelWidthHint != 0) {
			gridData.widthHint = firstLabelWidthHint;
		}
		fieldLabel.setLayoutData(gridData);
		fieldLabel.setText(fieldLabelText);
	
		final Spinner spinner = new Spinner(factoryGroup, SWT.BORDER);
		// Fixed 64-pixel width; the height stays natural.
		spinner.setLayoutData(new GridData(64, SWT.DEFAULT));
		// Raising the maximum lets any stored integer fit. The minimum stays at SWT's default of
		// 0, so the spinner holds no negative values.
		spinner.setMaximum(Integer.MAX_VALUE);
		if (precision == HIGH_PRECISION) {
			spinner.setDigits(1);
		}
		if (precision == SUPER_HIGH_PRECISION) {
			spinner.setDigits(2);
		}
		// RESISTANCE_PRECISION shows three decimals, e.g. 4700 displays as 4.700.
		if (precision == RESISTANCE_PRECISION) {
			spinner.setDigits(3);
		}
		// The spinner is registered under the caller's key exactly as given; callers build the
		// key, including any section prefix.
		displayControls.put(controlName, spinner);
		
		final Label unitLabel = new Label(factoryGroup, SWT.NONE);
		unitLabel.setText(unitLabelText);
	}

	/**
	 * Builds the key as gasType, a space, then controlName: gasType "LEL" with controlName
	 * "sensorMax" gives "LEL sensorMax". It always passes width hint 0.
	 */
	private void addGasFactoryConfigSpinner(
			final Group factoryGroup,
			final String gasType,
			final String controlName,
			final String fieldLabelText,
			final String unitLabelText,
			final int precision) {
		
			addLabelledSpinnerWithUnits(factoryGroup, gasType + " " + controlName, fieldLabelText, unitLabelText, precision, 0);
	}

	/**
	 * Fills one per-gas R&D group: a dead-zone checkbox, padding, then spinner rows whose units
	 * depend on gasType. Every row lands in the three-column grid set up here.
	 */
	private void addGasRDGroup(
			final Group RDGroup, 
			final String gasType) {
		
		RDGroup.setText(gasType + " Parameters");
		final GridData rdGridData = new GridData(GridData.FILL, GridData.FILL, false, false);
		RDGroup.setLayoutData(rdGridData);
		final GridLayout rdGridLayout = new GridLayout();
		rdGridLayout.numColumns = 3;
		rdGridLayout.marginLeft = 10;
		RDGroup.setLayout(rdGridLayout);
		
			final Button deadzoneDisableButton = new Button(RDGroup, SWT.CHECK);
			deadzoneDisableButton.setText("Dead Zone Disable");

			// Key like "CO deadZoneDisable"; the checkbox sits in the first cell of the first grid
			// row.
			displayControls.put(gasType + " deadZoneDisable", deadzoneDisableButton);

		// Checkbox plus five empty labels make six cells, i.e. two full rows of three, so the
		// first spinner row starts on a fresh line. Changing the count misaligns every row below.
		new Label(RDGroup, SWT.NONE);
		new Label(RDGroup, SWT.NONE);
		new Label(RDGroup, SWT.NONE);
		new Label(RDGroup, SWT.NONE);
		new Label(RDGroup, SWT.NONE);
		
			addGasFactoryConfigSpinner(RDGroup, gasType, "calTime", "Time to span sensor:", "seconds", LOW_PRECISION);
			addGasFactoryConfigSpinner(RDGroup, gasType, "spanVariable", "Span Variable", "", LOW_PRECISION);
			// Looked up by the same composed key just registered and greyed out, so the span
			// variable is shown but not editable.
			displayControls.get(gasType + " spanVariable").setEnabled(false);
			
			// Chooses unit captions by gas name. Any name other than LEL, CO or O2 (H2S from main)
			// takes the ppm branch.
			if (gasType.equals("LEL")) {
				addGasFactoryConfigSpinner(RDGroup, gasType, "sensorMin", "Sensor Minimum: -", "%LEL", HIGH_PRECISION);
				addGasFactoryConfigSpinner(RDGroup, gasType, "deadZoneMax", "Dead Zone Max:", "%LEL", HIGH_PRECISION);
				addGasFactoryConfigSpinner(RDGroup, gasType, "deadZoneMin", "Dead Zone Min:", "%LEL", HIGH_PRECISION);
			} else if (gasType.equals("CO")) {
				addGasFactoryConfigSpinner(RDGroup, gasType, "sensorMin", "Sensor Minimum: -", "ppm", HIGH_PRECISION);
				addGasFactoryConfigSpinner(RDGroup, gasType, "deadZoneMax", "Dead Zone Max:", "+/- ppm", HIGH_PRECISION);
				addGasFactoryConfigSpinner(RDGroup, gasType, "deadZoneMin", "Dead Zone Min:", "+/- ppm", HIGH_PRECISION);
			} else if (gasType.equals("O2")) {
				addGasFactoryConfigSpinner(RDGroup, gasType, "sensorMin", "Sensor Minimum: -", "%O2", HIGH_PRECISION);
				addGasFactoryConfigSpinner(RDGroup, gasType, "deadZoneMax", "Dead Zone Max:", "%O2", HIGH_PRECISION);
				addGasFactoryConfigSpinner(RDGroup, gasType, "deadZoneMin", "Dead Zone Min:", "%O2", HIGH_PRECISION);
			} else {
				addGasFactoryConfigSpinner(RDGroup, gasType, "sensorMin", "Sensor Minimum: -", "ppm", HIGH_PRECISION);
				addGasFactoryConfigSpinner(RDGroup, gasType, "deadZoneMax", "Dead Zone Max:", "+/- ppm", HIGH_PRECISION);
				addGasFactoryConfigSpinner(RDGroup, gasType, "deadZoneMin", "Dead Zone Min:", "+/- ppm", HIGH_PRECISION);
			}

			// Only CO gets the extra crossSensitivity row, so CO groups have one more row than the
			// others.
			if (gasType.equals("LEL")) {
				addGasFactoryConfigSpinner(RDGroup, gasType, "zeroLevel", "Zero Level:", "%LEL", HIGH_PRECISION);
			} else if (gasType.equals("CO")) {
				addGasFactoryConfigSpinner(RDGroup, gasType, "zeroLevel", "Zero Level:", "ppm", HIGH_PRECISION);
				addGasFactoryConfigSpinner(RDGroup, gasType, "crossSensitivity", "Cross Sensitivity:", "%", LOW_PRECISION);
			} else {
				addGasFactoryConfigSpinner(RDGroup, gasType, "zeroLevel", "Zero Level:", "ppm", HIGH_PRECISION);
			}

			// Date fields are plain integer spinners with no unit text.
			addGasFactoryConfigSpinner(RDGroup, gasType, "lastCalDate", "Last Cal Date:", "", LOW_PRECISION);
			addGasFactoryConfigSpinner(RDGroup, gasType, "lastBumpDate", "Last Bump Date:", "", LOW_PRECISION);
			addGasFactoryConfigSpinner(RDGroup, gasType, "adcSampleModulus", "ADC Sample Modulus", "1/5 seconds", LOW_PRECISION);
	}

	/**
	 * Same three-cell row as addLabelledSpinnerWithUnits, but with no width hint and only 1- or
	 * 2-digit precision. A RESISTANCE_PRECISION argument would show no decimals here. It also
	 * records LEL-unit widgets with the controller.
	 */
	private void addSensorControls(
			final Group sensorGroup,
			final String gasType,
			final String controlName,
			final String fieldLabelText,
			final String unitLabelText,
			final int precision) {
			Label working = new Label(sensorGroup, SWT.NONE);
			working.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
			working.setText(fieldLabelText);
			Spinner spinner = new Spinner(sensorGroup, SWT.BORDER);
			spinner.setLayoutData(new GridData(64, SWT.DEFAULT));
			spinner.setMaximum(Integer.MAX_VALUE);
			if (precision == HIGH_PRECISION) {
				spinner.setDigits(1);
			}
			if (precision == SUPER_HIGH_PRECISION) {
				spinner.setDigits(2);
			}
			// Key like "H2S lowAlarm".
			displayControls.put(gasType + " " + controlName, spinner);
			working = new Label(sensorGroup, SWT.NONE);
			working.setText(unitLabelText);

			// LEL-unit widgets are tracked so their units can be switched to by-volume display
			if (sensorGroup.getText().equals(SENSOR_GROUP_LABEL_LEL) && (unitLabelText.equals("%LEL"))) {
				// The match depends on the group's title, so a caller must call setText on the
				// group before adding controls; addLELSensorGroup does so first.
				MainWinController.getLelMutableLabels().add(working);
				MainWinController.getLelMutableGUISpinners().add(spinner);
				// The contains check keeps each group once. In the LEL group the calGas, lowAlarm
				// and highAlarm rows each add one label and one spinner, but the group is recorded
				// only once.
				if (!MainWinController.getLelMutableGUIGroups().contains(sensorGroup))
					MainWinController.getLelMutableGUIGroups().add(sensorGroup);
			}
	}
	
	/**
	 * Lays out one toxic-gas group (CO or H2S from main). The caller sets the group title before
	 * this call. Eight spinner rows sit between a full-width Disabled checkbox and an auto-zero
	 * checkbox.
	 */
	private void addToxicSensorGroups(
			final Group toxicGroup,
			final String gasType) {
		
		final GridLayout toxicGridLayout = new GridLayout();
		toxicGridLayout.marginTop = 5;
		toxicGridLayout.marginLeft = 5;
		toxicGridLayout.numColumns = 3;
		toxicGroup.setLayout(toxicGridLayout);
		
		final RowData toxicRowData = new RowData();
		toxicGroup.setLayoutData(toxicRowData);
		
		final Button disabledButton = new Button(toxicGroup, SWT.CHECK);
		// Spans all three columns and aligns right, so it takes a whole row by itself.
		final GridData disabledGridData = new GridData(GridData.END, GridData.CENTER, false, false, 3, 1);
		disabledButton.setLayoutData(disabledGridData);
		disabledButton.setText("Disabled");
		
		displayControls.put(gasType + " disabled", disabledButton);
		
			// Passes the inverse of the checkbox: ticking Disabled sends false and clearing it
			// sends true. Any exception from the controller is logged and the tick stays as the
			// user left it.
			disabledButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(final SelectionEvent e) {
					try {
						MainWinController.getInstance().setGasSensorWidgetsEnabledDisabled(gasType, !disabledButton.getSelection());
					} catch (Exception e1) {
						Logger.getRootLogger().error("Error encountered disabling widgets.", e1);
					}
				}
			});

			// All toxic rows share the same keys apart from the gas prefix, e.g. "CO stelAlarm"
			// and "H2S stelAlarm".
			addSensorControls(toxicGroup, gasType, "calGas", "Cal Gas:", LABEL_PPM, HIGH_PRECISION);
			addSensorControls(toxicGroup, gasType, "calInterval", "Cal Interval:", "days", LOW_PRECISION);
			addSensorControls(toxicGroup, gasType, "bumpInterval", "Bump Interval:", "days", LOW_PRECISION);
			addSensorControls(toxicGroup, gasType, "lowAlarm", "Low Alarm:", LABEL_PPM, HIGH_PRECISION);
			addSensorControls(toxicGroup, gasType, "highAlarm", "High Alarm:", LABEL_PPM, HIGH_PRECISION);
			addSensorControls(toxicGroup, gasType, "twaAlarm", "TWA Alarm:", LABEL_PPM, HIGH_PRECISION);
			addSensorControls(toxicGroup, gasType, "stelAlarm", "STEL Alarm:", LABEL_PPM, HIGH_PRECISION);
			addSensorControls(toxicGroup, gasType, "stelInterval", "STEL Interval:", "minutes", LOW_PRECISION);
			
			// Spans two cells, leaving the third empty. Its key ends in "autoCalibration" although
			// the caption reads Auto-Zero.
			final Button toxicAutoZeroButton = new Button(toxicGroup, SWT.CHECK);
			final GridData autoZeroGridData = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1);
			displayControls.put(gasType + " autoCalibration", toxicAutoZeroButton);
			toxicAutoZeroButton.setLayoutData(autoZeroGridData);
			toxicAutoZeroButton.setText(gasType + " Auto-Zero on Startup");

	}

	/**
	 * Builds the O2 group with a fixed 223-pixel width from its RowData. It has only five spinner
	 * rows (no TWA or STEL) and uses %O2 units.
	 */
	private void addO2SensorGroup(final Composite composite) {
		final Group o2Group = new Group(composite, SWT.NONE);

		final GridLayout o2GridLayout = new GridLayout();
		o2GridLayout.marginTop = 5;
		o2GridLayout.marginLeft = 5;
		o2GridLayout.numColumns = 3;
		o2GridLayout.marginBottom = 0;
		o2Group.setLayout(o2GridLayout);

		o2Group.setText(SENSOR_GROUP_LABEL_O2);
		
		final RowData o2RowData = new RowData();
		o2RowData.width = 223;
		o2Group.setLayoutData(o2RowData);

			final Button o2DisabledButton = new Button(o2Group, SWT.CHECK);
			// Registered before its layout data and text are set; the map holds the widget itself,
			// so the later calls still apply to the registered control.
			displayControls.put("O2 disabled", o2DisabledButton);

		final GridData disabledGridData = new GridData(GridData.END, GridData.CENTER, false, false, 3, 1);
		disabledGridData.widthHint = 99;
		o2DisabledButton.setLayoutData(disabledGridData);
		o2DisabledButton.setText("Disabled");

			// Same inverted enable logic as the toxic groups, fixed to the "O2" prefix.
			o2DisabledButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(final SelectionEvent e) {
					try {
						MainWinController.getInstance().setGasSensorWidgetsEnabledDisabled("O2", !o2DisabledButton.getSelection());
					} catch (Exception e1) {
						Logger.getRootLogger().error("Error encountered disabling O2 widgets.", e1);
					}
				}
			});

			addSensorControls(o2Group, "O2", "calGas", "Cal Gas:", LABEL_PERCENT_O2, HIGH_PRECISION);
			addSensorControls(o2Group, "O2", "calInterval", "Cal Interval:", "days", LOW_PRECISION);
			addSensorControls(o2Group, "O2", "bumpInterval", "Bump Interval:", "days", LOW_PRECISION);
			addSensorControls(o2Group, "O2", "lowAlarm", "Low Alarm:", LABEL_PERCENT_O2, HIGH_PRECISION);
			addSensorControls(o2Group, "O2", "highAlarm", "High Alarm:", LABEL_PERCENT_O2, HIGH_PRECISION);

			// Spans two columns, aligns right, and is keyed "O2 autoCalibration".
			final Button o2AutomaticCalibrationButton = new Button(o2Group, SWT.CHECK);
			
			final GridData autoCalGridData = new GridData(GridData.END, GridData.CENTER, false, false, 2, 1);
			displayControls.put("O2 autoCalibration", o2AutomaticCalibrationButton);
			o2AutomaticCalibrationButton.setLayoutData(autoCalGridData);
			o2AutomaticCalibrationButton.setText("O2 Auto-Calibration on Startup");
	}

	/**
	 * Builds the LEL group and stores it and its Disabled checkbox in static fields. The title is
	 * set before any addSensorControls call, so the three %LEL rows are tracked for by-volume
	 * switching.
	 */
	private void addLELSensorGroup(final Composite composite) {
		LELGroup = new Group(composite, SWT.NONE);
		LELGroup.setText(SENSOR_GROUP_LABEL_LEL);
		final GridLayout lelGridLayout = new GridLayout();
		lelGridLayout.marginTop = 5;
		lelGridLayout.marginLeft = 5;
		lelGridLayout.numColumns = 3;
		LELGroup.setLayout(lelGridLayout);
		final RowData lelRowData = new RowData();
		LELGroup.setLayoutData(lelRowData);

			lelDisabledButton = new Button(LELGroup, SWT.CHECK);
			displayControls.put("LEL disabled", lelDisabledButton);

		final GridData disabledGridData = new GridData(GridData.END, GridData.CENTER, false, false, 3, 1);
		lelDisabledButton.setLayoutData(disabledGridData);
		lelDisabledButton.setText("Disabled");

			// Ticking Disabled sends false for the "LEL" prefix.
			lelDisabledButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(final SelectionEvent e) {
					try {
						MainWinController.getInstance().setGasSensorWidgetsEnabledDisabled("LEL", !lelDisabledButton.getSelection());
					} catch (Exception e1) {
						Logger.getRootLogger().error("Error encountered disabling LEL/O2 widgets.", e1);
					}
				}
			});
			addSensorControls(LELGroup, "LEL", "calGas", "Cal Gas:", LABEL_PERCENT_LEL, HIGH_PRECISION);
			addSensorControls(LELGroup, "LEL", "calInterval", "Cal Interval:", "days", LOW_PRECISION);
			addSensorControls(LELGroup, "LEL", "bumpInterval", "Bump Interval:", "days", LOW_PRECISION);
			addSensorControls(LELGroup, "LEL", "lowAlarm", "Low Alarm:", LABEL_PERCENT_LEL, HIGH_PRECISION);
			addSensorControls(LELGroup, "LEL", "highAlarm", "High Alarm:", LABEL_PERCENT_LEL, HIGH_PRECISION);
			
			// Unlike the toxic groups, this checkbox spans all three columns.
			final Button lelAutoZeroButton = new Button(LELGroup, SWT.CHECK);
			final GridData autoZeroGridData = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 3, 1);
			displayControls.put("LEL autoCalibration", lelAutoZeroButton);
			lelAutoZeroButton.setLayoutData(autoZeroGridData);
			lelAutoZeroButton.setText("LEL Auto-Zero on Startup");
			
			// Gets no layout data, so it takes one cell of a new grid row.
			final Button lelByVolButton = new Button(LELGroup, SWT.CHECK); 
			lelByVolButton.setVisible(true);
			lelByVolButton.setText("LEL By Vol CH4");
			
			displayControls.put("LEL byVolCH4", lelByVolButton);
			// Hands the checkbox itself and the toggle scaling mode to the controller on every
			// toggle. The controller, not this class, changes the tracked LEL labels and spinners.
			lelByVolButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(final SelectionEvent e) {
					try {
						MainWinController.getInstance().modifyLELGuiElements(lelByVolButton, MainWinController.LEL_BYVOLCH4_BUTTON_TOGGLE_VALUE_SCALING);
					} catch (Exception e1) {
						Logger.getRootLogger().error("Error toggling LEL byVolCH4", e1);
					}
				}
			});
	}

	/**
	 * Shared setup for the R&D parameter groups: a title, a fill cell in the parent grid, and a
	 * three-column grid to match the three-cell spinner rows.
	 */
	private void setUpParamGroupLayout(final Group lelParamGroup, final String groupTitleText) {
		lelParamGroup.setText(groupTitleText);
		final GridData gridData = new GridData(GridData.FILL, GridData.FILL, false, false);
		lelParamGroup.setLayoutData(gridData);
		final GridLayout gridDataLayout = new GridLayout();
		gridDataLayout.marginTop = 5;
		gridDataLayout.marginLeft = 5;
		gridDataLayout.marginBottom = 5;
		gridDataLayout.marginHeight = 0;
		gridDataLayout.marginWidth = 0;
		gridDataLayout.numColumns = 3;
		lelParamGroup.setLayout(gridDataLayout);
	}

	/**
	 * Six count and millisecond spinners, all under the "RnD " key prefix and all using the shared
	 * label width.
	 */
	private void addRnDSelfTestParameters(final Group selfTestGroup) {
		setUpParamGroupLayout(selfTestGroup, "Self Test Parameters");
		
			addLabelledSpinnerWithUnits(selfTestGroup, "RnD adcRange", "ADC Range:", "counts", LOW_PRECISION, RND_FIELD_SPACING);
			addLabelledSpinnerWithUnits(selfTestGroup, "RnD adcO2", "ADC O2:", "counts", LOW_PRECISION, RND_FIELD_SPACING);
			addLabelledSpinnerWithUnits(selfTestGroup, "RnD adcLELMax", "ADC LEL Max:", "counts", LOW_PRECISION, RND_FIELD_SPACING);
			addLabelledSpinnerWithUnits(selfTestGroup, "RnD adcLELMin", "ADC LEL Min:", "counts", LOW_PRECISION, RND_FIELD_SPACING);
            
			addLabelledSpinnerWithUnits(selfTestGroup, "RnD kickTimeH2S", "Kick Time H2S:", "ms", LOW_PRECISION, RND_FIELD_SPACING);
			addLabelledSpinnerWithUnits(selfTestGroup, "RnD kickTimeCO", "Kick Time CO:", "ms", LOW_PRECISION, RND_FIELD_SPACING);
	}

	/**
	 * Keys here use the "LEL " prefix, not "RnD ", even though the group sits on the R&D
	 * composite.
	 */
	private void addRnDLELParameters(final Group lelParamGroup) {
		setUpParamGroupLayout(lelParamGroup, "LEL Protection");
		
			addLabelledSpinnerWithUnits(lelParamGroup, "LEL lelEnrichmentCutoff", "LEL Enrichment Cutoff:", "%LEL", HIGH_PRECISION, RND_FIELD_SPACING);
			addLabelledSpinnerWithUnits(lelParamGroup, "LEL o2LimitForLel", "O2 Limit for LEL:", "%O2", HIGH_PRECISION, RND_FIELD_SPACING);
			addLabelledSpinnerWithUnits(lelParamGroup, "LEL o2AutoRecovery", "O2 Auto-recovery:", "%O2", HIGH_PRECISION, RND_FIELD_SPACING);
			addLabelledSpinnerWithUnits(lelParamGroup, "LEL lelSlope", "LEL Slope:", "counts/50 ms", LOW_PRECISION, RND_FIELD_SPACING);
	}

	/**
	 * Keys carry three prefixes as they stand ("RnD ", "factoryOptions "); the group only decides
	 * where they appear on screen.
	 */
	private void addRnDWeakCountsConfig(final Group weakCountsParamGroup) {
		setUpParamGroupLayout(weakCountsParamGroup, "Weak Counts");
		
			addLabelledSpinnerWithUnits(weakCountsParamGroup, "RnD h2sWeakCountsPerPPM", "H2S Weak Counts/PPM:", "counts", LOW_PRECISION, RND_FIELD_SPACING);
			addLabelledSpinnerWithUnits(weakCountsParamGroup, "RnD coWeakCountsPerPPM", "CO Weak Counts/PPM:", "counts", LOW_PRECISION, RND_FIELD_SPACING);
			addLabelledSpinnerWithUnits(weakCountsParamGroup, "RnD lelWeakCountsPerPPM", "LEL Weak Counts/PPM:", "counts", LOW_PRECISION, RND_FIELD_SPACING);
            
			// Three-decimal spinners: a stored 1000 shows as 1.000.
			addLabelledSpinnerWithUnits(weakCountsParamGroup, "RnD h2sResistor", "H2S Resistance:", "ohms", RESISTANCE_PRECISION, RND_FIELD_SPACING);
			addLabelledSpinnerWithUnits(weakCountsParamGroup, "RnD coResistor", "CO Resistance:", "ohms", RESISTANCE_PRECISION, RND_FIELD_SPACING);
			addLabelledSpinnerWithUnits(weakCountsParamGroup, "RnD o2Gain", "O2 Gain:", "ohms", RESISTANCE_PRECISION, RND_FIELD_SPACING);
            
			addLabelledSpinnerWithUnits(weakCountsParamGroup, "RnD minH2SSensitivity", "Min H2S Sensitivity:", "ppm", HIGH_PRECISION, RND_FIELD_SPACING);
			addLabelledSpinnerWithUnits(weakCountsParamGroup, "RnD minCOSensitivity", "Min CO Sensitivity:", "ppm", HIGH_PRECISION, RND_FIELD_SPACING);
			addLabelledSpinnerWithUnits(weakCountsParamGroup, "RnD minLELSensitivity", "Min LEL Sensitivity:", "%LEL", HIGH_PRECISION, RND_FIELD_SPACING);
            
			addLabelledSpinnerWithUnits(weakCountsParamGroup, "factoryOptions validLELZero", "Valid LEL Zero:", "counts", LOW_PRECISION, RND_FIELD_SPACING);
			addLabelledSpinnerWithUnits(weakCountsParamGroup, "factoryOptions lelGain", "LEL Gain:", "", HIGH_PRECISION, RND_FIELD_SPACING);
			
			addLabelledSpinnerWithUnits(weakCountsParamGroup, "RnD validZeroRange", "CO/H2S Zero Range:", "counts", LOW_PRECISION, RND_FIELD_SPACING);
			addLabelledSpinnerWithUnits(weakCountsParamGroup, "RnD adcSlack", "ADC Slack:", "counts", LOW_PRECISION, RND_FIELD_SPACING);
	}

	/**
	 * Builds one factory group: a header row, then sensor-maximum rows whose units and count
	 * depend on gasType.
	 */
	private void addGasFactoryConfig(
		final Group factoryGroup,
		final String factoryGroupLabel,
		final String gasType) {
		
		factoryGroup.setText(factoryGroupLabel);
		final GridData factoryGridData = new GridData(GridData.FILL, GridData.FILL, false, false);
		factoryGroup.setLayoutData(factoryGridData);
		final GridLayout factoryGridLayout = new GridLayout();
		factoryGridLayout.numColumns = 3;
		factoryGridLayout.marginLeft = 10;
		factoryGroup.setLayout(factoryGridLayout);
		// Empty label, checkbox and an invisible spacer fill the three cells of the first row, so
		// the spinner rows below start in column one.
		new Label(factoryGroup, SWT.NONE);
		
			final Button displayDecimalButton = new Button(factoryGroup, SWT.CHECK);
			displayDecimalButton.setText("Display Decimal");
			displayControls.put(gasType + " displayDecimal", displayDecimalButton);

		// Hidden but still in the layout, so it keeps its cell.
		final Button spacer1 = new Button(factoryGroup, SWT.CHECK);
		spacer1.setVisible(false);
			// LEL gets three rows (conversion, maximum, two-decimal correction factor); every
			// other gas gets a single sensorMax row.
			if (gasType.equals("LEL")) {
				addGasFactoryConfigSpinner(factoryGroup, gasType, "lelByVolConversion", "LEL/CH4 conversion (NA=200, EU=227):", "", HIGH_PRECISION);
				addGasFactoryConfigSpinner(factoryGroup, gasType, "sensorMax", "Sensor Maximum:", "%LEL", HIGH_PRECISION);
				addGasFactoryConfigSpinner(factoryGroup, gasType, "correctionFactor", "Correction Factor:", "", SUPER_HIGH_PRECISION);
			} else if (gasType.equals("CO")) {
				addGasFactoryConfigSpinner(factoryGroup, gasType, "sensorMax", "Sensor Maximum:", "ppm", HIGH_PRECISION);
			} else if (gasType.equals("O2")) {
				addGasFactoryConfigSpinner(factoryGroup, gasType, "sensorMax", "Sensor Maximum:", "%O2", HIGH_PRECISION);
			} else {
				addGasFactoryConfigSpinner(factoryGroup, gasType, "sensorMax", "Sensor Maximum:", "ppm", HIGH_PRECISION);
			}
	}

	/**
	 * Builds one calibration group on the Device Operations tab: a Calibrate checkbox on its own
	 * row, then one cal-gas spinner.
	 */
	private void addGasBumpCal(
			final Group opGroup,
			final String opGroupLabel,
			final String gasType) {
		opGroup.setText(opGroupLabel);
		final GridData opGridData = new GridData(GridData.FILL, GridData.FILL, false, false);
		opGroup.setLayoutData(opGridData);
		final GridLayout opGridLayout = new GridLayout();
		opGridLayout.numColumns = 3;
		opGridLayout.marginLeft = 10;
		opGroup.setLayout(opGridLayout);

		final Button sensorCalibrateButton = new Button(opGroup, SWT.CHECK);
		sensorCalibrateButton.setText("Calibrate");
		final GridData gridData2 = new GridData(GridData.END, GridData.CENTER, false, false, 3, 1);
		sensorCalibrateButton.setLayoutData(gridData2);
		
		// Keyed like "O2 calibrate"; it starts selected, so every gas is included until the user
		// unticks it.
		displayControls.put(gasType + " calibrate", sensorCalibrateButton);
			sensorCalibrateButton.setSelection(true);
			// Uses the key "calGasCalibrateTabControl", which is separate from the Sensors tab's
			// "calGas", so the two tabs keep separate spinners. H2S and CO share the ppm branch.
			if (gasType.equals("LEL")) {
				addGasFactoryConfigSpinner(opGroup, gasType, "calGasCalibrateTabControl", "Cal Gas:", "%LEL", HIGH_PRECISION);
			} else if (gasType.equals("O2")) {
				addGasFactoryConfigSpinner(opGroup, gasType, "calGasCalibrateTabControl", "Cal Gas:", "%O2", HIGH_PRECISION);
			} else {
				addGasFactoryConfigSpinner(opGroup, gasType, "calGasCalibrateTabControl", "Cal Gas:", "ppm", HIGH_PRECISION);
			}
	}

	/**
	 * Adds one subgroup per temperature band with five spinner and caption pairs. Ten grid columns
	 * hold all five pairs on a single row. Keys append the band to the level, e.g. Temperature
	 * "Cold" gives "factoryOptions batteryFullCold".
	 */
	private static void addBatteryTempLimit(final Group parentGroup, final String Temperature, final String TemperatureText ) {
		final Group batteryCutoffGroup = new Group(parentGroup, SWT.NONE);
		batteryCutoffGroup.setText("Battery Cutoff " + TemperatureText);
		final GridData batteryGridData = new GridData(GridData.FILL, GridData.CENTER, false, false, 3, 1);
		batteryGridData.heightHint = 34;
		batteryGridData.widthHint = 479;
		batteryCutoffGroup.setLayoutData(batteryGridData);
		final GridLayout batteryGridLayout = new GridLayout();
		batteryGridLayout.numColumns = 10;
		batteryCutoffGroup.setLayout(batteryGridLayout);
			final Spinner fullSpinner = new Spinner(batteryCutoffGroup, SWT.BORDER);
			// Each of the five spinners caps at 1024 with the default minimum of 0.
			fullSpinner.setMaximum(1024);
			displayControls.put("factoryOptions batteryFull" + Temperature, fullSpinner);

		final Label fullLabel = new Label(batteryCutoffGroup, SWT.NONE);
		fullLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));
		fullLabel.setText("Full");
			final Spinner halfSpinner = new Spinner(batteryCutoffGroup, SWT.BORDER);
			halfSpinner.setMaximum(1024);
			displayControls.put("factoryOptions batteryHalf" + Temperature, halfSpinner);

		final Label halfLabel = new Label(batteryCutoffGroup, SWT.NONE);
		halfLabel.setText("Half");
		
			final Spinner lowSpinner = new Spinner(batteryCutoffGroup, SWT.BORDER);
			lowSpinner.setMaximum(1024);
			displayControls.put("factoryOptions batteryLow" + Temperature, lowSpinner);

		final Label lowLabel = new Label(batteryCutoffGroup, SWT.NONE);
		lowLabel.setText("Low");
		
			final Spinner emptySpinner = new Spinner(batteryCutoffGroup, SWT.BORDER);
			emptySpinner.setMaximum(1024);
			displayControls.put("factoryOptions batteryEmpty" + Temperature, emptySpinner);

		final Label emptyLabel = new Label(batteryCutoffGroup, SWT.NONE);
		emptyLabel.setText("Empty");
		
			final Spinner startupSpinner = new Spinner(batteryCutoffGroup, SWT.BORDER);
			startupSpinner.setMaximum(1024);
			displayControls.put("factoryOptions batteryStartup" + Temperature, startupSpinner);

		final Label startupLabel = new Label(batteryCutoffGroup, SWT.NONE);
		startupLabel.setText("Startup");
	}
	/**
	 * Radio buttons sharing one parent are mutually exclusive in SWT. English is preselected, so
	 * one language is selected from the start. Each choice is registered under its own key.
	 */
	private static void addLanguageGroup(final Group languageGroup) {
		languageGroup.setText("Language");
		final GridLayout languageGridLayout = new GridLayout();
		languageGridLayout.numColumns = 1;
		languageGroup.setLayout(languageGridLayout);
		
		final Button englishButton = new Button(languageGroup, SWT.RADIO);
		englishButton.setSelection(true);
		englishButton.setText("English");
		
		displayControls.put("unitOptions Language_en", englishButton);
		
		final Button frenchButton = new Button(languageGroup, SWT.RADIO);
		frenchButton.setText("Français");
		
		displayControls.put("unitOptions Language_fr", frenchButton);

		final Button germanButton = new Button(languageGroup, SWT.RADIO);
		germanButton.setText("Deutsch");
		
		displayControls.put("unitOptions Language_gr", germanButton);

		final Button spanishButton = new Button(languageGroup, SWT.RADIO);
		spanishButton.setText("Español");
		
		displayControls.put("unitOptions Language_es", spanishButton);

		final Button portugueseButton = new Button(languageGroup, SWT.RADIO);
		portugueseButton.setText("Português");
		
		displayControls.put("unitOptions Language_pr", portugueseButton);

	}

	/**
	 * Adds one checkbox and registers it under the caller's full key; the caption and the key are
	 * independent.
	 */
	private static void addOptionsChkbox(
			final Group rndOptionsGroup, 
			final String buttonLabelText,
			final String buttonControlName) {
		final Button btn = new Button(rndOptionsGroup, SWT.CHECK);
		btn.setText(buttonLabelText);
		displayControls.put(buttonControlName, btn);
	}
	
	/**
	 * One column, so each of the nine option checkboxes gets its own row.
	 */
	private static void addUserOptionsGroup(final Group unitOptionsGroup) {
		final GridLayout unitOptionsLayout = new GridLayout();
		unitOptionsLayout.numColumns = 1;
		unitOptionsGroup.setLayout(unitOptionsLayout);
		unitOptionsGroup.setText("User Options");
		addOptionsChkbox(unitOptionsGroup, "Confidence Beep", "unitOptions confidenceBeep");
		addOptionsChkbox(unitOptionsGroup, "Latching Alarms", "unitOptions latchingAlarms");
		addOptionsChkbox(unitOptionsGroup, "Safe Mode", "unitOptions safeMode");
		addOptionsChkbox(unitOptionsGroup, "Stealth Mode", "unitOptions stealthMode");
		addOptionsChkbox(unitOptionsGroup, "IR Stealth Mode", "unitOptions irStealthMode");
		addOptionsChkbox(unitOptionsGroup, "Low Alarm Acknowledge", "unitOptions lowAlarmAck");
		addOptionsChkbox(unitOptionsGroup, "Force Calibration When Overdue", "unitOptions forceCal");
		addOptionsChkbox(unitOptionsGroup, "Cal Lock", "unitOptions calDueLock");
		addOptionsChkbox(unitOptionsGroup, "Force Bump When Overdue", "unitOptions forceBump");
	}

	/**
	 * The second setLayout replaces the RowLayout, so the group lays out as a three-column grid.
	 * Its five checkboxes fill one row of three and then a row of two.
	 */
	private static void addRnDOptions(final Group rndOptionsGroup) {
		final RowLayout rowLayout = new RowLayout(SWT.HORIZONTAL);
		rowLayout.spacing = 12;
		rndOptionsGroup.setLayout(rowLayout);
		
		final GridLayout gridLayout = new GridLayout();
		gridLayout.marginTop = 10;
		gridLayout.marginLeft = 10;
		gridLayout.numColumns = 3;
		rndOptionsGroup.setLayout(gridLayout);
		
		addOptionsChkbox(rndOptionsGroup, "IR Stealth (on=4LED, off=2LED)", "factoryOptions IRStealth2LED");
		addOptionsChkbox(rndOptionsGroup, "Beep Errors", "factoryOptions beepErrors");
			// Registered and then greyed out, so it shows the value but cannot be changed.
			displayControls.get("factoryOptions beepErrors").setEnabled(false);
		addOptionsChkbox(rndOptionsGroup, "Show BAM Errors", "factoryOptions showWDTErrors");
		
		addOptionsChkbox(rndOptionsGroup, "Data Logger Factory Disable", "factoryOptions dataLogDisable");
		addOptionsChkbox(rndOptionsGroup, "Event Logger Factory Disable", "factoryOptions eventLogDisable");
	}
	
	/**
	 * Four spinner rows in a three-column grid, all keyed under "factoryOptions " and without the
	 * shared label width.
	 */
	private static void addRnDParameters(final Group rndParamsGroup) {
		
		final GridLayout gridLayout = new GridLayout();
		gridLayout.marginTop = 10;
		gridLayout.marginLeft = 10;
		gridLayout.numColumns = 3;
		rndParamsGroup.setLayout(gridLayout);
		
		addLabelledSpinnerWithUnits(rndParamsGroup, "factoryOptions IRTimeout", "IR Timeout", "seconds", HIGH_PRECISION, 0);
		addLabelledSpinnerWithUnits(rndParamsGroup, "factoryOptions lastDFlashPage", "Last Dataflash Page", "", LOW_PRECISION, 0);
		addLabelledSpinnerWithUnits(rndParamsGroup, "factoryOptions dockFlags", "Dock Flags", "", LOW_PRECISION, 0);
		addLabelledSpinnerWithUnits(rndParamsGroup, "factoryOptions dockUpdate", "Dock Update", "", LOW_PRECISION, 0);
	}

	/**
	 * Mixes "factoryOptions " and "unitOptions " keys in one group; the prefix is part of each key
	 * as given.
	 */
	private static void addRnDLoggingParameters(final Group rndLoggingParamsGroup) {
		
		final GridLayout gridLayout = new GridLayout();
		gridLayout.marginTop = 10;
		gridLayout.marginLeft = 10;
		gridLayout.numColumns = 3;
		rndLoggingParamsGroup.setLayout(gridLayout);
		
		addLabelledSpinnerWithUnits(rndLoggingParamsGroup, "factoryOptions dataLogInterval", "Data Log Interval", "seconds", LOW_PRECISION, 0);
		addLabelledSpinnerWithUnits(rndLoggingParamsGroup, "factoryOptions eventLogSize", "Event Log Size", "# of logs", LOW_PRECISION, 0);
		addLabelledSpinnerWithUnits(rndLoggingParamsGroup, "unitOptions userMessageSpeed", "Startup Message Speed", "", LOW_PRECISION, 0);
		addLabelledSpinnerWithUnits(rndLoggingParamsGroup, "unitOptions userMessageRepeat", "Startup Message Repeat", "", LOW_PRECISION, 0);
	}
	
	/**
	 * Label in one cell plus a text box spanning two makes one full row of the three-column grid.
	 * The monospaced font makes every character the same width. A charLimit of 0 keeps the
	 * widget's default limit.
	 */
	private static Text addProductLoadingTextBox(final Group group, final String labelText, final String controlName, final int charLimit) {
		final Label tbLabel = new Label(group, SWT.NONE);
		tbLabel.setText(labelText);
		final Text textBox = new Text(group, SWT.BORDER);
		
		displayControls.put(controlName, textBox);
		final GridData gridData = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1);
		gridData.widthHint = 235;
		textBox.setLayoutData(gridData);
		textBox.setFont(SWTResourceManager.getFont("Courier New", 10, SWT.NORMAL));
		
		if (charLimit != 0) {
			textBox.setTextLimit(charLimit);
		}
		return textBox;
	}

	private static void addProductionLoadingConfigurationGroup(final Group productionLoadingConfigurationGroup) {
		productionLoadingConfigurationGroup.setText("Detector Identification");
		productionLoadingConfigurationGroup.setLayoutData(new RowData());
		
		final GridLayout gridLayout = new GridLayout();
		gridLayout.marginTop = 10;
		gridLayout.marginLeft = 10;
		gridLayout.numColumns = 3;
		productionLoadingConfigurationGroup.setLayout(gridLayout);
		
		// Limited to 16 characters and created disabled. Its key listener can only fire once the
		// text box is enabled.
		final Text serialNumber = addProductLoadingTextBox(productionLoadingConfigurationGroup, "Serial Number", "factoryOptions serialNumber", 16);
		serialNumber.setEnabled(false);
		serialNumber.addKeyListener(new KeyAdapter() {
			public void keyPressed(final KeyEvent keyPress) {
				// Enter saves straight to the device
				if (keyPress.keyCode == SWT.CR) {
					try {
						// Clearing the status first means a stale message is not left up during
						// the save.
						attemptStatusReset();
						// Forces pending paints, so the cleared status shows before the save runs
						// on the UI thread.
						gasalertMicroclipConfiguratorShell.update();
						if (MainWinController.getInstance().saveValuesToDevice()) {
							attemptStatusSet(true, SAVE_TO_DEVICE_SUCCESSFUL);
							// After a successful save, focus returns here with all text selected,
							// so the next entry types over the old one.
							serialNumber.setFocus();
							serialNumber.selectAll();
						} else {
							attemptStatusSet(false, SAVE_TO_DEVICE_FAILED);
						}
					} catch (Exception e) {
						Logger.getRootLogger().error("Error entering Serial Number by Keypress", e);
						attemptStatusSet(false, SAVE_TO_DEVICE_FAILED);
					}
				}
			}
		});	
		
		// No character limit (charLimit 0) and disabled from the start.
		final Text pcbRevision = addProductLoadingTextBox(productionLoadingConfigurationGroup, "Hardware/Firmware Revision", "factoryOptions hardwareRevision", 0);
		pcbRevision.setEnabled(false);
		// Both startup-message lines are capped at 25 characters.
		addProductLoadingTextBox(productionLoadingConfigurationGroup, "Startup Message Top Line", "unitOptions userMessageTop", 25);
		addProductLoadingTextBox(productionLoadingConfigurationGroup, "Startup Message Bottom Line", "unitOptions userMessageBottom", 25);
	}
	
	/**
	 * Builds the whole window in a fixed order: Sensors tab, hidden factory composite, Device
	 * Operations tab, hidden R&D composite, then the bottom button bar and status bar. Only after
	 * every control is in displayControls does it create the controller, lay out, load limits,
	 * pack and open the shell. It then blocks in the event loop until the shell is disposed.
	 */
	public static void main(String[] args) {
		final MainWin win = new MainWin();
		gasalertMicroclipConfiguratorShell = new Shell();
		Image icon;
		try {
			// Looks for the icon in the working directory, then under "lib". If both fail, the
			// shell keeps its default icon.
			icon = new Image(gasalertMicroclipConfiguratorShell.getDisplay(), "mclip_w.ico");
			gasalertMicroclipConfiguratorShell.setImage(icon);
		} catch (Exception e) {
			try {
				icon = new Image(gasalertMicroclipConfiguratorShell.getDisplay(), "lib/mclip_w.ico");
				gasalertMicroclipConfiguratorShell.setImage(icon);
			} catch (Exception e2) {
				// ignore icon file not loaded properly exception
			}
		}
		// swing2swt BorderLayout lets the scrolled area and the bottom bar be placed by region
		// strings.
		gasalertMicroclipConfiguratorShell.setLayout(new BorderLayout(0, 0));
		
		final Display display = Display.getDefault();
		gasalertMicroclipConfiguratorShell.setLocation(10, 10);
		gasalertMicroclipConfiguratorShell.setSize(740, 760);
		gasalertMicroclipConfiguratorShell.setText(GAS_ALERT_MICRO_CLIP_SOFT_TOOLS_TITLE_STRING);
		
		// The scrolled composite shows topComposite at its packed size. Its content is assigned
		// only at the end, after the final pack.
		final ScrolledComposite scrolledComp = new ScrolledComposite(gasalertMicroclipConfiguratorShell, SWT.H_SCROLL | SWT.V_SCROLL);
		final Composite topComposite = new Composite(scrolledComp, SWT.NONE);
		final GridLayout topLayout = new GridLayout();
		topComposite.setLayout(topLayout);
		
		final TabFolder tabFolder = new TabFolder(topComposite, SWT.H_SCROLL | SWT.V_SCROLL);
		final GridData tabGridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		
	    // Fixed 650-pixel tab height; the width grows with the parent.
	    tabGridData.heightHint = 650;
		tabFolder.setLayoutData(tabGridData);
		
		final TabItem SensorsTab = new TabItem(tabFolder, SWT.NONE);
		SensorsTab.setText("Sensors");
		final Composite composite = new Composite(tabFolder, SWT.NONE);
		// Vertical fill RowLayout stacks the three rows and stretches them to a common width.
		final RowLayout compositeRowLayout = new RowLayout(SWT.VERTICAL);
		compositeRowLayout.fill = true;
		composite.setLayout(compositeRowLayout);
		SensorsTab.setControl(composite);

		final Composite Row1 = new Composite(composite, SWT.NONE);
		final RowLayout row1Layout = new RowLayout();
		row1Layout.fill = true;
		Row1.setLayout(row1Layout);
		final RowData row1Data = new RowData();
		Row1.setLayoutData(row1Data);
		// Its GridLayout is replaced by the three-column one set in
		// addProductionLoadingConfigurationGroup.
		Group productionLoadingConfigurationGroup = new Group(Row1, SWT.NONE);
		productionLoadingConfigurationGroup.setLayout(new GridLayout());
		addProductionLoadingConfigurationGroup(productionLoadingConfigurationGroup);

		final Composite Row2 = new Composite(composite, SWT.NONE);
		final RowData row2Data = new RowData();
		Row2.setLayoutData(row2Data);
		final RowLayout groupRowLayout = new RowLayout(SWT.HORIZONTAL);
		groupRowLayout.spacing = 12;
		Row2.setLayout(groupRowLayout);
		
		final Group Toxic1Group = new Group(Row2, SWT.NONE);
		Toxic1Group.setText(SENSOR_GROUP_LABEL_CO);
		// CO and H2S share addToxicSensorGroups; the title set on the line before is what
		// addSensorControls later reads.
		win.addToxicSensorGroups(Toxic1Group, "CO");
		
		final Group Toxic2Group = new Group(Row2, SWT.NONE);
		Toxic2Group.setText(SENSOR_GROUP_LABEL_H2S);
		win.addToxicSensorGroups(Toxic2Group, "H2S");
		Group unitOptionsGroup = new Group(Row2, SWT.NONE);
		addUserOptionsGroup(unitOptionsGroup);

		final Composite Row3 = new Composite(composite, SWT.NONE);
		final RowData row3Data = new RowData();
		Row3.setLayoutData(row3Data);
		// Reuses Row2's RowLayout instance, so both rows get the same 12-pixel spacing.
		Row3.setLayout(groupRowLayout);

		win.addO2SensorGroup(Row3);
		win.addLELSensorGroup(Row3);
		final Group languageGroup = new Group(Row3, SWT.NONE);
		addLanguageGroup(languageGroup);
		
		// No TabItem is attached to this composite. Its widgets are still built and registered,
		// and FACTORY_OPTIONS_TAB_ENABLED (false) sets its visibility.
		final Composite factoryComposite = new Composite(tabFolder, SWT.NONE);
		final GridLayout factoryLayout = new GridLayout();
		factoryLayout.numColumns = 2;
		factoryComposite.setLayout(factoryLayout);
		
		factoryComposite.setVisible(FACTORY_OPTIONS_TAB_ENABLED);

		final Group COFactoryGroup = new Group(factoryComposite, SWT.NONE);
		win.addGasFactoryConfig(COFactoryGroup, FACTORY_GROUP_LABEL_CO, "CO");
		
		final Group H2SFactoryGroup = new Group(factoryComposite, SWT.NONE);
		win.addGasFactoryConfig(H2SFactoryGroup, FACTORY_GROUP_LABEL_H2S, "H2S");
		
		final Group O2FactoryGroup = new Group(factoryComposite, SWT.NONE);
		win.addGasFactoryConfig(O2FactoryGroup, FACTORY_GROUP_LABEL_O2, "O2");
		
		final Group LELFactoryGroup = new Group(factoryComposite, SWT.NONE);
		win.addGasFactoryConfig(LELFactoryGroup, FACTORY_GROUP_LABEL_LEL, "LEL");
		
		final TabItem OperationsTabItem = new TabItem(tabFolder, SWT.NONE);
		OperationsTabItem.setText("Device Operations");
		final Composite bcComp = new Composite(tabFolder, SWT.NONE);
		final GridLayout bcGrid = new GridLayout();
		bcGrid.numColumns = 2;
		bcComp.setLayout(bcGrid);
		OperationsTabItem.setControl(bcComp);
		
		// Spans two rows of the operations grid. Its equal-width two-column grid places the four
		// gas groups in a 2 by 2 block above the Calibrate button, which spans both columns.
		final Group calibrateOpGroup = new Group(bcComp, SWT.NONE);
		calibrateOpGroup.setLayoutData(new GridData(GridData.BEGINNING, GridData.FILL, false, false, 1, 2));
		calibrateOpGroup.setLayout(new GridLayout(2, true));
		calibrateOpGroup.setText("Calibration");

		final Group COOpGroup = new Group(calibrateOpGroup, SWT.NONE);
		win.addGasBumpCal(COOpGroup, BUMPCAL_GROUP_LABEL_CO, "CO");
		
		final Group H2SOpGroup = new Group(calibrateOpGroup, SWT.NONE);
		win.addGasBumpCal(H2SOpGroup, BUMPCAL_GROUP_LABEL_H2S, "H2S");
		
		final Group O2OpGroup = new Group(calibrateOpGroup, SWT.NONE);
		win.addGasBumpCal(O2OpGroup, BUMPCAL_GROUP_LABEL_O2, "O2");
		
		final Group LELOpGroup = new Group(calibrateOpGroup, SWT.NONE);
		win.addGasBumpCal(LELOpGroup, BUMPCAL_GROUP_LABEL_LEL, "LEL");
		
		final Button OpCal = new Button(calibrateOpGroup, SWT.NONE);
		OpCal.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false, 2, 1));
		OpCal.setAlignment(SWT.CENTER);
		OpCal.setText("Calibrate");
		// Resets the status, then reports success only when calibrateDevice returns true. A false
		// result and any exception both show CALIBRATION_FAILED.
		OpCal.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				attemptStatusReset();
				try {
					if (MainWinController.getInstance().calibrateDevice()) {
						attemptStatusSet(true, CALIBRATION_SUCCEEDED);
					} else {
						attemptStatusSet(false, CALIBRATION_FAILED);
					}
				} catch (Exception e1) {
					if (e1 instanceof DeviceNotEnumerable) {
					}
					attemptStatusSet(false, CALIBRATION_FAILED);
				}
			}
		});

		final Group otherOpsGroup = new Group(bcComp, SWT.NONE);
		otherOpsGroup.setText("Other Operations");
		otherOpsGroup.setLayoutData(new GridData(GridData.BEGINNING, GridData.FILL, false, false, 1, 2));
		otherOpsGroup.setLayout(new GridLayout());
		// The launch buttons are added before pack, so the group is sized around them.
		win.addDeviceOperationLaunchButtons(otherOpsGroup);
		otherOpsGroup.pack();
		
		// Like the factory composite, it has no TabItem; RND_OPTIONS_TAB_ENABLED (false) drives
		// its visibility while its controls still register.
		final Composite rndComposite = new Composite(tabFolder, SWT.NONE);
		final GridLayout rndLayout = new GridLayout(2, false);
		rndComposite.setLayout(rndLayout);
		
		rndComposite.setVisible(RND_OPTIONS_TAB_ENABLED);
		
		final Group rndOptionsGroup = new Group(rndComposite, SWT.NONE);
		rndOptionsGroup.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 0));
		// The doubled ampersand displays a single "&", because SWT treats one ampersand as a
		// mnemonic marker.
		rndOptionsGroup.setText("R&&D Options");
		addRnDOptions(rndOptionsGroup);
		rndOptionsGroup.pack();
		
		final Group rndParametersGroup = new Group(rndComposite, SWT.NONE);
		rndParametersGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 1, 0));
		rndParametersGroup.setText("R&&D Parameters");
		addRnDParameters(rndParametersGroup);
		rndParametersGroup.pack();
		
		final Group rndLoggingParametersGroup = new Group(rndComposite, SWT.NONE);
		rndLoggingParametersGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 1, 0));
		rndLoggingParametersGroup.setText("R&&D Parameters");
		addRnDLoggingParameters(rndLoggingParametersGroup);
		rndLoggingParametersGroup.pack();
		
		// Each call gets a fresh group in the two-column grid, so the seven groups from here fill
		// cells left to right, two per row.
		win.addGasRDGroup(new Group(rndComposite, SWT.NONE), "O2");
		win.addGasRDGroup(new Group(rndComposite, SWT.NONE), "H2S");
		win.addGasRDGroup(new Group(rndComposite, SWT.NONE), "CO");
		win.addGasRDGroup(new Group(rndComposite, SWT.NONE), "LEL");
		win.addRnDSelfTestParameters (new Group(rndComposite, SWT.NONE));
		win.addRnDWeakCountsConfig(new Group(rndComposite, SWT.NONE));
		win.addRnDLELParameters(new Group(rndComposite, SWT.NONE));
		
		final Group batteryLimitsGroup = new Group(rndComposite, SWT.NONE);
		batteryLimitsGroup.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1));
		batteryLimitsGroup.setText("Battery Limits");
		batteryLimitsGroup.setLayout(new GridLayout());
		// The first argument becomes the key suffix and the second the caption, e.g.
		// "factoryOptions batteryLowFrozen".
		addBatteryTempLimit(batteryLimitsGroup, "Normal", "Normal (Above +10C)");
		addBatteryTempLimit(batteryLimitsGroup, "Cold", "Cold (-10C to +10C)");
		addBatteryTempLimit(batteryLimitsGroup, "Frozen", "Frozen (Below -10C)");
		batteryLimitsGroup.pack();
		
		rndComposite.pack();
		
	    // The first pack sizes the tab content; a second pack runs after the controller setup.
	    topComposite.pack();
	    
		final Composite buttonBorder = new Composite(gasalertMicroclipConfiguratorShell, SWT.NONE);
		// The swing2swt BorderLayout docks the bar to the bottom of the shell.
		buttonBorder.setLayoutData(BorderLayout.SOUTH);
		buttonBorder.setLayout(new BorderLayout(0, 0));
		
		final Composite buttonComposite = new Composite(buttonBorder, SWT.NONE);
		buttonComposite.setBackground(new Color(gasalertMicroclipConfiguratorShell.getDisplay(), 160, 160, 160));
		
		buttonComposite.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 5, 0));
		// FillLayout gives the four action buttons equal widths with 8-pixel margins and gaps.
		final FillLayout fillLayout = new FillLayout();
		fillLayout.marginHeight = 8;
		fillLayout.marginWidth = 8;
		fillLayout.spacing = 8;
		buttonComposite.setLayout(fillLayout);
		
		final Button setToDeviceButton = new Button(buttonComposite, SWT.NONE);
		// Save result true or false picks the status message; an exception is logged and shown as a
		// failed save.
		setToDeviceButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				attemptStatusReset();
				try {
					if (MainWinController.getInstance().saveValuesToDevice()) {
						attemptStatusSet(true, SAVE_TO_DEVICE_SUCCESSFUL);
					} else {
						attemptStatusSet(false, SAVE_TO_DEVICE_FAILED);
					}
				} catch (Exception e1) {
					Logger.getRootLogger().error("Error sending calibration command to MicroClip.", e1);
					attemptStatusSet(false, SAVE_TO_DEVICE_FAILED);
				}
			}
		});
		// Starts disabled and is registered as "control SetToDevice" in the map handed to the
		// controller.
		setToDeviceButton.setEnabled(false);
		setToDeviceButton.setText("Save To Device");
		
		displayControls.put("control SetToDevice", setToDeviceButton);
		
		final Button getFromDeviceButton = new Button(buttonComposite, SWT.NONE);
		
		displayControls.put("control GetFromDevice", getFromDeviceButton);
		
			// Unlike the save handler, an exception here is both logged and reported as
			// LOAD_FROM_DEVICE_FAILED.
			getFromDeviceButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(final SelectionEvent e) {
					attemptStatusReset();
					try {
						if (MainWinController.getInstance().retriveValuesFromMicroclip()) {
							attemptStatusSet(true, LOAD_FROM_DEVICE_SUCCEEDED);
						} else {
							attemptStatusSet(false, LOAD_FROM_DEVICE_FAILED);
						}
					} catch (Exception e1) {
						Logger.getRootLogger().error("Error retrieving values from MicroClip.", e1);
						attemptStatusSet(false, LOAD_FROM_DEVICE_FAILED);
					}
				}
			});
		getFromDeviceButton.setText("Retrieve From Device");
		
		final Button saveToFileButton = new Button(buttonComposite, SWT.NONE);
		// Starts disabled and is registered as "control SetToFile".
		saveToFileButton.setEnabled(false);
		saveToFileButton.setText("Save To File");
		saveToFileButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				attemptStatusReset();
				final FileDialog fd = new FileDialog(gasalertMicroclipConfiguratorShell, SWT.SAVE);
				fd.setFilterExtensions(new String[] { "*.BWT" });
				fd.setText("Save File Name");
				try {
					// FileDialog.open returns null when the user cancels. That value goes straight
					// to saveValuesToFile, and a false return is reported as cancelled, not
					// failed.
					String savefile = fd.open();
					if (!MainWinController.getInstance().saveValuesToFile(savefile)) {
						attemptStatusSet(false, SAVE_TO_FILE_CANCELLED);
					} else {
						attemptStatusSet(true, SAVE_TO_FILE_SUCCEEDED);
					}
				} catch (IOException e1) {
					Logger.getRootLogger().error("IO Error occured saving file", e1);
					attemptStatusSet(false, SAVE_TO_FILE_FAILED);
				} catch (Exception e2) {
					Logger.getRootLogger().error("Error occured saving file", e2);
					attemptStatusSet(false, SAVE_TO_FILE_FAILED);
				}
			}
		});
		
		displayControls.put("control SetToFile", saveToFileButton);

		final Button loadFromFileButton = new Button(buttonComposite, SWT.NONE);
		loadFromFileButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				attemptStatusReset();
				// No style is given, so this is SWT's default open dialog, filtered to the same
				// extension as the save dialog.
				final FileDialog fd = new FileDialog(gasalertMicroclipConfiguratorShell);
				fd.setFilterExtensions(new String[] { "*.BWT" });
				final String filename = fd.open();
				try {
					// A cancelled dialog is caught before the controller is called. Only a chosen
					// file reaches loadValuesFromFile, whose false result means failure.
					if (filename == null) {
						attemptStatusSet(false, LOAD_FROM_FILE_CANCELLED);
					} else if (MainWinController.getInstance().loadValuesFromFile(filename)) {
						attemptStatusSet(true, LOAD_FROM_FILE_SUCCEEDED);
					} else {
						attemptStatusSet(false, LOAD_FROM_FILE_FAILED);
					}
				} catch (IOException e1) {
					Logger.getRootLogger().error("IO Error occured loading file", e1);
					attemptStatusSet(false, LOAD_FROM_FILE_FAILED);
				} catch (Exception e2) {
					Logger.getRootLogger().error("Error occured loading file", e2);
					attemptStatusSet(false, LOAD_FROM_FILE_FAILED);
				}
			}
		});
		loadFromFileButton.setText("Load From File");
		
		displayControls.put("control GetFromFile", loadFromFileButton);
		
		// Sits below the action buttons inside the bottom bar and is registered as "statusBar" in
		// the map given to the controller.
		final Label statusBar = new Label(buttonBorder, SWT.BORDER | SWT.SHADOW_IN);
		statusBar.setLayoutData(BorderLayout.SOUTH);
		displayControls.put("statusBar", statusBar);

		try {
			// Runs only after every control is registered, so the map passed in holds the whole
			// form. A failure is logged and the window still opens.
			MainWinController.getInstance(gasalertMicroclipConfiguratorShell, displayControls);
		} catch (Exception e1) {
			Logger.getRootLogger().error("Couldn't instanciate MainWinController.", e1);
		}

		// Lays out the shell before limits are loaded onto the widgets.
		gasalertMicroclipConfiguratorShell.layout();

		try {
			// A failure here is logged and the spinners keep the limits set while building.
			MainWinController.getInstance().loadWidgetLimits();
		} catch (Exception e1) {
			Logger.getRootLogger().error("Couldn't load widget limits.", e1);
		}
		
		// Packs again after the controller setup, then hands the result to the scrolled composite
		// as its content.
		topComposite.pack();
		
		scrolledComp.setContent(topComposite);
		
		gasalertMicroclipConfiguratorShell.open();
		
	    // Standard SWT loop: dispatch pending events and sleep when none are waiting, until the
	    // shell is disposed.
	    while (!gasalertMicroclipConfiguratorShell.isDisposed()) {
	    	if (!display.readAndDispatch()) {
	    		display.sleep();
	    	}
	    }
	}
	
	
	/**
	 * Sends the description to the controller's success or failure setter depending on passed. Any
	 * exception, including a failed controller lookup, is logged and swallowed, so callers need no
	 * try block of their own.
	 */
	private static void attemptStatusSet(final boolean passed, final String description) {
		try {
			if (passed) {
				MainWinController.getInstance().setStatusSucceeded(description);
			} else {
				MainWinController.getInstance().setStatusFailed(description);
			}
		} catch (Exception e) {
			Logger.getRootLogger().error("Error retrieving MainWinController.", e);
		}
	}

	/**
	 * Clears the status through the controller and logs any exception instead of passing it on.
	 */
	private static void attemptStatusReset() {
		try {
			MainWinController.getInstance().setStatusReset();
		} catch (Exception e) {
			Logger.getRootLogger().error("Error retrieving MainWinController.", e);
		}
	}
	
	/**
	 * Checks the working directory first, then a "dist" subdirectory built with the platform
	 * separator. It returns whichever path exists, or null when neither does; callers pass that
	 * null on to launchApp unchanged.
	 */
	private String getSubApplicationPath(final String exeFile) {
		if (new File(exeFile).exists()) {
			return exeFile;
		} else if (new File("dist" + File.separatorChar + exeFile).exists()) {
			return "dist" + File.separatorChar + exeFile;
		} else {
			return null;
		}
	}

	/**
	 * Adds three launch buttons that differ only in executable, captions and log text. Each click
	 * clears the status, then a new thread has the UI thread resolve and launch the executable and
	 * set the status; launchApp returns once the program is started.
	 */
	private void addDeviceOperationLaunchButtons(final Group otherOpsGroup) {
		Button b = new Button(otherOpsGroup, SWT.NONE);
		b.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));
		b.setText("Bootloader");
		b.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				attemptStatusReset();
				new Thread(new Runnable() {
					public void run() {
						// SWT widgets may only be touched on the UI thread.
						Display.getDefault().syncExec(new Runnable() { public void run() {
						// Declared before the try so the catch message can include the resolved
						// path. When the executable is not found, the message reads "(null)".
						String exeFile = null;
						try {
							exeFile = getSubApplicationPath(BOOTLOADER_EXE);
							// true from launchApp reports "Launched Bootloader"; false or an
							// exception reports the path that was tried.
							if (MainWinController.getInstance().launchApp(exeFile)) {
								attemptStatusSet(true, "Launched Bootloader");
							} else {
								attemptStatusSet(false, "Unable to launch Bootloader application (" + exeFile + ")");
							}
						} catch (Exception e) {
							Logger.getRootLogger().error("Problem launching Bootloader", e);
							attemptStatusSet(false, "Unable to launch Bootloader application (" + exeFile + ")");

						}
						}});
					}
				}).start();
			}
		});
		b = new Button(otherOpsGroup, SWT.NONE);
		b.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));
		b.setText("Datalog Downloader");
		b.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				attemptStatusReset();
				new Thread(new Runnable() {
					public void run() {
						// SWT widgets may only be touched on the UI thread.
						Display.getDefault().syncExec(new Runnable() { public void run() {
						String exeFile = null;
						try {
							Logger.getRootLogger().error("HIT START OF HANDLER");
							// Same resolution as the other buttons: working directory, then
							// "dist", else null.
							exeFile = getSubApplicationPath(DATALOG_DOWNLOADER_EXE);
							Logger.getRootLogger().info("Launching application " + exeFile);
							if (MainWinController.getInstance().launchApp(exeFile)) {
								attemptStatusSet(true, "Launched Datalog Downloader");
							} else {
								attemptStatusSet(false, "Unable to launch Datalog Downloader application (" + exeFile + ")");
							}
						} catch (Exception e) {
							Logger.getRootLogger().error("Problem launching Datalogger", e);
							attemptStatusSet(false, "Unable to launch Datalog Downloader application (" + exeFile + ")");
						}
						Logger.getRootLogger().error("HIT END OF HANDLER");
						}});
					}
				}).start();
			}
		});
		b = new Button(otherOpsGroup, SWT.NONE);
		b.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));
		b.setText("Event Log Downloader");
		b.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				attemptStatusReset();
				new Thread(new Runnable() {
					public void run() {
						// SWT widgets may only be touched on the UI thread.
						Display.getDefault().syncExec(new Runnable() { public void run() {
						String exeFile = null;
						try {
							// Follows the same steps as the Bootloader handler, with the event-log
							// executable and captions.
							exeFile = getSubApplicationPath(EVENTLOG_DOWNLOADER_EXE);
							if (MainWinController.getInstance().launchApp(exeFile)) {
								attemptStatusSet(true, "Launched Eventlog Downloader");
							} else {
								attemptStatusSet(false, "Unable to launch Eventlog Downloader application (" + exeFile + ")");
							}
						} catch (Exception e) {
							Logger.getRootLogger().error("Problem launching Eventlogger", e);
							attemptStatusSet(false, "Unable to launch Eventlog Downloader application (" + exeFile + ")");
						}
						}});
					}
				}).start();
			}
		});
	}
}
