/*
 * Builds a two-column panel of right-aligned labels and read-only text fields for system and GPS
 * time, both filled with the same fixed sample timestamp. main hosts the panel in a standalone
 * shell and runs the SWT event loop until the window is closed.
 */
package de.zalveto.flyspy;

import javax.annotation.PostConstruct;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class UI {
	private Text mySysTimeText;
	private Text myGpsTimeText;

	public static void main(String[] aArgs) {
		Display display = new Display();
		Shell shell = new Shell(display);

		UI ui = new UI();
		ui.createControls(shell);
		shell.pack();
		shell.open();

		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		display.dispose();
	}

	@PostConstruct
	public void createControls(Composite parent) {
		parent.setLayout(new GridLayout(2, false));
		
		Label theSysTimeLabel = new Label(parent, SWT.NONE);
		theSysTimeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		theSysTimeLabel.setText("Sys Time:");

		mySysTimeText = new Text(parent, SWT.BORDER);
		mySysTimeText.setText("17.10.14 03:45:15");
		// grabExcessHorizontalSpace is true only for the text column, so extra width goes to the
		// fields and not to the labels.
		mySysTimeText.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		mySysTimeText.setEditable(false);

		
		Label theGpsTimeLabel = new Label(parent, SWT.NONE);
		theGpsTimeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		theGpsTimeLabel.setText("GPS Time:");

		myGpsTimeText = new Text(parent, SWT.BORDER);
		myGpsTimeText.setText("17.10.14 03:45:15");
		GridData gd_GpsTimeText = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		gd_GpsTimeText.widthHint = 349;
		myGpsTimeText.setLayoutData(gd_GpsTimeText);
		myGpsTimeText.setEditable(false);

	}
}
