/*
 * Builds an application-modal SWT window with a title row (warning icon and bold title), a body
 * chosen by type, and a button row with a logo and optional cancel and OK buttons. INFO shows a
 * plain message label; MESSAGE_PROVIDER and MESSAGE_INPUT show From, To and Message text fields,
 * which are read-only for the provider type. The buttons hide the window through close, while the
 * window's close box, handled only when an OK button exists, disposes it. Callers construct it,
 * fill the fields, then call open; the send setters and getters need a message type, since only
 * those types create the fields.
 */
package de.zalveto.flyspy;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** creates an editable widget for sending messages ... */
public class MessageWidget {
    private static final Logger ourLogger = Logger.getLogger(MessageWidget.class.getName());

    Shell myShell;
    private MessageWidgetType myType;

    private Label myTitleLabel;
    private Label myMessageLabel;
    private String myTitleText;
    private String myMessageText;
    private String myOkButtonText;
    private String myCancelButtonText;
    private Thread myWaitWindowThread;
    Button myOkButton;
    Button myCancelButton;
    private Text mySendFrom;
    private Text mySendTo;
    private Text mySendMessage;;
    private Label mySendFromLabel;
    private Label mySendToLabel;
    private Label mySendMessageLabel;

    enum MessageWidgetType {
        INFO, MESSAGE_PROVIDER, MESSAGE_INPUT
    };

    /**
     * Creates a dialog according to aType.
     * 
     * @param aShell provides the display
     * @param aWindowIcon icon of the window
     * @param aType one of INFO, MESSAGE_PROVIDER, MESSAGE_INPUT
     * @param aTitle on top left corner
     * @param aOkButtonText use empty string if none
     * @param aCancelButtonText use empty string if none
     */
    public MessageWidget(final Shell aShell, Image aWindowIcon, MessageWidgetType aType,
                         String aTitle, String aOkButtonText, String aCancelButtonText) {
        // APPLICATION_MODAL blocks input to the application's other windows while this one is
        // visible.
        int style =
                SWT.TITLE | SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.RESIZE | SWT.APPLICATION_MODAL
                        | SWT.LEFT_TO_RIGHT | SWT.DOUBLE_BUFFERED;
        // Created on aShell's display rather than as its child, so it is a top-level window.
        myShell = new Shell(aShell.getDisplay(), style);
        ourLogger.info("style: " + myShell.getStyle());

        myShell.setImage(aWindowIcon);
        myShell.setText("FlySpy-Viewer");
        myShell.setToolTipText("");
        myType = aType;
        myTitleText = aTitle;
        myMessageText = "";
        myOkButtonText = aOkButtonText;
        myCancelButtonText = aCancelButtonText;
        createContents();
        myShell.pack();
    }

    /**
     * The label exists only for INFO; for the other types the text is stored but not shown. pack
     * resizes the window to fit.
     */
    public void setMessage(String aMessage) {
        myMessageText = aMessage;
        if (myMessageLabel != null) {
            myMessageLabel.setText(myMessageText);
        }
        myShell.pack();
    }

    /**
     * Creates the contents of the shell depending on the widget type.
     */
    private void createContents() {
        GridLayout layout = new GridLayout(1, false);
        myShell.setLayout(layout);

        Composite firstRow = new Composite(myShell, SWT.NONE);
        GridLayout gl = new GridLayout(2, false);
        gl.marginLeft = 5;
        gl.marginTop = 0;
        gl.marginRight = 5;
        gl.marginBottom = 5;
        firstRow.setLayout(gl);

        Label imgLabel = new Label(firstRow, SWT.NONE);
        imgLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER));
        imgLabel.setImage(ImageCache.getImage("warn.png"));
        myTitleLabel = new Label(firstRow, SWT.NONE);

        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.minimumWidth = 300;
        myTitleLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER));
        myTitleLabel.setText(myTitleText);

        // Builds a bold 14-point variant from the first FontData entry of the label's default
        // font.
        final Font f = myTitleLabel.getFont();
        FontData fd = f.getFontData()[0];
        fd.setStyle(SWT.BOLD);
        fd.height = 14.0f;
        final Font titleFont = new Font(myShell.getDisplay(), fd);
        myTitleLabel.setFont(titleFont);
        // A Font made in code holds a native resource that SWT does not free, so it is disposed
        // together with the label.
        myTitleLabel.addDisposeListener(e -> titleFont.dispose());

        Composite secondRow = new Composite(myShell, SWT.NONE);
        gd = new GridData(GridData.FILL_BOTH);
        gd.minimumWidth = 300;
        gd.minimumHeight = 250;
        // Keeps the body at least 300 by 250 pixels.
        secondRow.setLayoutData(gd);
        secondRow.setLayout(new FillLayout(SWT.VERTICAL));

        switch (myType)
        {
        case INFO:
            myMessageLabel = new Label(secondRow, SWT.NONE);
            myMessageLabel.setText(myMessageText);
        break;

        case MESSAGE_PROVIDER:
        case MESSAGE_INPUT:
            // Replaces the FillLayout with four equal columns: each label takes one column and its
            // field spans the other three.
            secondRow.setLayout(new GridLayout(4, true));
            gd = new GridData(GridData.FILL_HORIZONTAL);

            mySendFromLabel = new Label(secondRow, SWT.NONE);
            mySendFromLabel.setText("Von : ");
            mySendFromLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1));
            mySendFrom = new Text(secondRow, SWT.BORDER | SWT.SINGLE);
            mySendFrom.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
            if (myType == MessageWidgetType.MESSAGE_PROVIDER) {
                mySendFrom.setEditable(false);
            }

            mySendToLabel = new Label(secondRow, SWT.NONE);
            mySendToLabel.setText("An : ");
            mySendToLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1));
            mySendTo = new Text(secondRow, SWT.BORDER | SWT.SINGLE);
            mySendTo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
            if (myType == MessageWidgetType.MESSAGE_PROVIDER) {
                mySendTo.setEditable(false);
            }

            // The message area spans all four columns and fills in both directions, so it takes
            // the remaining height.
            gd = new GridData(GridData.FILL_BOTH);
            gd.horizontalSpan = 4;

            mySendMessageLabel = new Label(secondRow, SWT.NONE);
            mySendMessageLabel.setText("Nachricht : ");
            mySendMessageLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1));

            mySendMessage =
                    new Text(secondRow, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL
                            | SWT.MULTI);
            mySendMessage.setLayoutData(gd);
            if (myType == MessageWidgetType.MESSAGE_PROVIDER) {
                mySendMessage.setEditable(false);
            }
        break;
        }

        Composite buttonRow = new Composite(myShell, SWT.NONE);
        // Three columns: logo, cancel and OK. A button that is left out leaves its cell empty.
        buttonRow.setLayout(new GridLayout(3, false));

        Label logoLabel = new Label(buttonRow, SWT.NONE);
        logoLabel.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_BEGINNING));
        logoLabel.setImage(ImageCache.getImage("FlySpy-Logo.png"));

        // An empty text means no button. myCancelButton then stays null, and
        // addCancelButtonSelectionListener would throw NullPointerException.
        if (!myCancelButtonText.isEmpty()) {
            myCancelButton = new Button(buttonRow, SWT.PUSH);
            myCancelButton.setText(myCancelButtonText);

            GridData d = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER);
            d.widthHint = 100;
            d.horizontalIndent = 40;
            myCancelButton.setLayoutData(d);

            myCancelButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent event) {
                    ourLogger.log(Level.INFO, "MessageWidget button event");
                    // Hides rather than disposes, so the text fields can still be read after the
                    // click.
                    close();
                }
            });
        }

        if (!myOkButtonText.isEmpty()) {
            myOkButton = new Button(buttonRow, SWT.PUSH);
            myOkButton.setText(myOkButtonText);

            GridData d = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER);
            d.widthHint = 100;
            d.horizontalIndent = 40;
            myOkButton.setLayoutData(d);

            myOkButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent event) {
                    ourLogger.log(Level.INFO, "MessageWidget button event");
                    close();
                }
            });
            // Pressing Enter triggers the OK button.
            myShell.setDefaultButton(myOkButton);
            myShell.addListener(SWT.Close, new Listener() {
                public void handleEvent(Event event) {
                    // doit=false cancels SWT's default close, and the shell is disposed later
                    // through asyncExec.
                    event.doit = false;
                    ourLogger.log(Level.INFO, "window close click");
                    dispose();
                }
            });
        }

    }

    public void setSendFrom(String aSendFrom) {
        // An empty string removes the field and its label instead of showing a blank field;
        // getSendFrom after that would hit a disposed widget.
        if (aSendFrom.isEmpty()) {
            mySendFrom.dispose();
            mySendFromLabel.dispose();
        } else {
            mySendFrom.setText(aSendFrom);
        }
    }

    public void setSendTo(String aSendTo) {
        if (aSendTo.isEmpty()) {
            mySendTo.dispose();
            mySendToLabel.dispose();
        } else {
            mySendTo.setText(aSendTo);
        }
    }

    /**
     * For INFO the field was never created, so this throws NullPointerException.
     */
    public void setSendMessage(String aSendMessage) {
        mySendMessage.setText(aSendMessage);
    }

    public String getSendFrom() {
        return mySendFrom.getText();
    }

    public String getSendTo() {
        return mySendTo.getText();
    }

    public String getSendMessage() {
        return mySendMessage.getText();
    }

    public void addOkButtonSelectionListener(SelectionListener aListener) {
        myOkButton.addSelectionListener(aListener);
    }

    public void addCancelButtonSelectionListener(SelectionListener aListener) {
        myCancelButton.addSelectionListener(aListener);
    }

    /**
     * layout runs before showing, so it takes account of fields removed by setSendFrom or
     * setSendTo.
     */
    public void open() {
        myShell.layout();
        myShell.setVisible(true);
        myShell.setActive();
    }

    public void dispose() {
        // asyncExec lets any thread call this; the disposal runs later on the UI thread, and the
        // isDisposed check skips a shell that is already gone.
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                if (!myShell.isDisposed()) {
                    myShell.dispose();
                }
            }
        });
    }

    public void close() {
        // Hides rather than disposes, so open can show the same window again.
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                if (!myShell.isDisposed()) {
                    myShell.setVisible(false);
                }
            }
        });
        // Interrupts a wait thread that is still running, then drops the reference.
        if (myWaitWindowThread != null && myWaitWindowThread.isAlive()) {
            myWaitWindowThread.interrupt();
        }
        myWaitWindowThread = null;
    }

    public boolean isOpen() {
        // Reads widget state, so it has to be called on the UI thread.
        return myShell.isVisible();
    }
}
