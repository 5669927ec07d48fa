/*
 * Desktop SWT viewer for 2.4 GHz channel-scan data. It shows a signal-spectrum chart over 79
 * channels, a chart of busy-channel counts over time, playback buttons, a read-only data panel,
 * and menus for chart settings and a remote scanner host. Data comes through the one active reader
 * in myLogReader, which is either a file reader or one of two live ssh readers, and each is
 * constructed with this viewer. The public update methods (displayFlySpyData, updateControls,
 * setFileLoadProgress and the range setters) wrap their widget work in syncExec or asyncExec, so
 * they can be called off the UI thread. In the other direction, wheel, drag, key and button
 * handlers move the chart range and pass the new position or speed to the reader. Startup must run
 * the constructor, initConfig, createWindow and start in that order: ourConfig must exist before
 * the channel-count title is built, and start blocks in the event loop.
 */
package de.zalveto.flyspy;

import de.zalveto.utils.HostsUtils;
import de.zalveto.utils.config.GenericConfig;
import de.zalveto.utils.config.GenericConfigChangedListener;
import de.zalveto.utils.config.GenericConfigWidget;
import de.zalveto.utils.log.MyLogger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.swtchart.Chart;
import org.swtchart.IAxis;
import org.swtchart.ILineSeries;
import org.swtchart.ILineSeries.PlotSymbolType;
import org.swtchart.ISeries;
import org.swtchart.ISeries.SeriesType;
import org.swtchart.Range;

public class FlySpyViewer
{
    /**
     * Config key for the dBm level above which a channel counts as busy. It defaults to -95 in
     * initConfig and is read for the channel-count chart title and for
     * FlySpyDetailData.setSignalThreshold.
     */
    public final static String CFG_CHART_CHANNEL_COUNT_THRESHOLD = "FlySpyChartChannelCountThreshold";

    /**
     * Group identifier for the channel-count settings. It is passed to the chart settings dialog
     * together with CFG_CHART_SPECTRAL_GRP.
     */
    public final static String CFG_CHART_CHANNEL_COUNT_GRP = "FlySpyChartChannelCount";

    public final static String CFG_CHART_SPECTRAL_REFRESH = "FlySpyChartSpectralSignalRefresh";

    public final static String CFG_CHART_SPECTRAL_AFTERGLOW_COUNT = "FlySpyChartSpectralSignalAfterglowCount";

    public final static String CFG_CHART_SPECTRAL_GRP = "FlySpyChartSpectralSignal";

    /**
     * Config key for the number of history lines a live scan requests. startLiveLogger passes this
     * value to the reader twice, once through setLogSource and once through setHistoryNumber.
     */
    public final static String CFG_RPI_HISTORY = "RemotePiHistory";

    /**
     * Config key for the remote password. initConfig registers it through getCipherValue.
     */
    public final static String CFG_RPI_PW = "RemotePiPW";

    public final static String CFG_RPI_USER = "RemotePiUser";

    public final static String CFG_RPI_HOST = "RemotePiHost";

    public static final String VERSION = "V 0.9";

    public static final String DESCRIPTION =
            "FlySyp-Viewer ist ein Tool zum Auswerten der vom" + "FlySpy erzeugten Daten.\n" +
                    "V 0.4: erweiterte Keyboard-Navigation im ChannelCount Bereich\n" +
                    "V 0.5: Support von mehreren ein/-auschaltbaren Signalkurven und Linienkurvenform\n" +
                    "V 0.6: Support von pure Java ssh bei Live Verbindung (für Windows)\n" +
                    "V 0.7: Persistente Konfiguration\n" + "V 0.8: Buttons -> Menu, Remote Pi support hinzugefügt\n" +
                    "V 0.9: Buttons -> Menu, Kurven Konfiguration hinzugefügt";

    /**
     * These two strings are the labels of the live-scan menu item and also act as its state. The
     * selection handler compares the item's current text with LIVE_SCAN to decide between starting
     * and stopping, so renaming either string changes behaviour.
     */
    private static final String STOP_SCAN = "StopScan";

    private static final String LIVE_SCAN = "LiveScan";

    /**
     * Selects what updateControls refreshes before it rewrites the status line. ScanSpeed and
     * NavigationButtons update controls; LiveScan, Status and None only set the status line.
     */
    public static enum StatusType
    {
        LiveScan, ScanSpeed, NavigationButtons, Status, None
    }

    /**
     * The play button's text doubles as its state. The play handler tests for PLAY_BUTTON_SIGN to
     * decide between go and halt, and updateControls and setStop swap the two glyphs.
     */
    final String PLAY_BUTTON_SIGN = "\u25ba";

    final String STOP_BUTTON_SIGN = "\u25A0";

    private static final Logger ourLogger = Logger.getLogger(FlySpyViewer.class.getName());

    /**
     * Set only in initConfig, so it is null before that call. Every config read in this class,
     * including setSignalCountChartTitle called while building the channel-count chart, depends on
     * initConfig having run first.
     */
    private static GenericConfig ourConfig;

    /**
     * Shared X values assigned to each of the three spectrum series in createSignalSpectrumChart.
     */
    private static final double[] xSeries = new double[] { -100, -90, -80, -70, -60, -50, -40, -30, -20, -10, 00 };

    /**
     * One value per channel (79). The constructor fills each entry with -130, which lies outside
     * the 0 to -110 Y range of the spectrum chart. displayFlySpyData uses this array in place of
     * any curve that is switched off or has no data.
     */
    private static double[] emptyYSeries = new double[79];

    static Label label;

    static Button buttonSelectFile;

    static String selectedDir;

    private Display myDisplay; // our display

    private Shell myShell;

    private Image myImage;

    private Chart myChannelCountChart;

    private Chart mySignalSpectrumChart;

    /**
     * The three curve switches are toggled by the check items under "Signal Kurve" and read in
     * displayFlySpyData. A change therefore shows with the next data set, not at once.
     */
    private boolean mySignalChartAct = true;

    private boolean mySignalChartAvg = true;

    private boolean mySignalChartAfterglow = true;

    private Text myChannelAvgNumText;

    private Text myChannelNumText;

    private Text mySysTimeText;

    private Text myGpsTimeText;

    private Text myTimeText;

    private Text myDataSetNum;

    private Text myMarkerNum;

    private Label myStatusLine;

    /**
     * The one active data reader. It is null until a file or live scan starts, and null again
     * after a live scan is stopped, so every handler null-checks it before use.
     */
    private LogReader myLogReader;

    private FontData[] myFontData;

    private Button myPlayButton;

    /**
     * The progress bar and its window are recreated by each loadLogFile call and closed by
     * setFileLoadProgress when it reaches 100.
     */
    private ProgressBar myFileLoadProgessBar;

    private Shell myFileLoadWindow;

    private Text mySpeedValue;

    private Button myFastStepBackButton;

    private Button mySingleStepBackButton;

    private Button mySingleStepForwardButton;

    private Button myFastForwardButton;

    private static final String ourAppName = "FlySpy-Viewer";

    public FlySpyViewer()
    {
        // The Display must exist before any shell or widget, and it stays the display that the
        // later syncExec and asyncExec calls post to.
        myDisplay = new Display();
        myShell = new Shell(myDisplay);
        // A throwaway label is created only to read the platform's default font data. The font
        // data is raised to 16 points and the label is disposed straight away.
        Label label = new Label(myShell, SWT.NONE);
        myFontData = label.getFont().getFontData();
        myFontData[0].setHeight(16);
        label.dispose();
        // create empty series
        for (int i = 0; i < emptyYSeries.length; i++)
            emptyYSeries[i] = -130;
    }

    /**
     * Startup sequence. Any Throwable, including one from the event loop inside start, is only
     * logged as SEVERE, so a startup failure ends the program with no dialog.
     */
    public static void main(String[] args)
    {
        try
        {
            MyLogger.setup(ourAppName);
            ourLogger.info("=================== START/RESTART of FlySpyViewer =================");
            FlySpyViewer viewer = new FlySpyViewer();
            viewer.initConfig();
            viewer.createWindow();
            viewer.start();
        }
        catch (Throwable e)
        {
            ourLogger.log(Level.SEVERE, "unexpected error in Navigator:", e);
        }
    }

    /*
     * Konfiguration Initialisieren
     */
    public void initConfig()
    {
        // Each registration below passes a key with a default, a display label and a description.
        // saveConfig then writes the whole set in one call.
        ourConfig = GenericConfig.getInstance(ourAppName);
        // Remote Pi Konfiguration
        ourConfig.getValue(CFG_RPI_HOST, "192.168.71.174", "Remote Pi Adresse",
                "IP-Adresse des Raspberry Pi Rechners mit Ubertooth Scanner");
        ourConfig.getValue(CFG_RPI_USER, "pi", "Benutzername", "Benutzername des remote Raspberry Pi Zuganges");
        ourConfig.getCipherValue(CFG_RPI_PW, "<password>", "Passwort", "Passwort des remote Raspberry Pi Zuganges");
        ourConfig.getIntValue(CFG_RPI_HISTORY, 100, "Live History", "Anzahl der History-Zeilen bei Live Scan");
        // Spektralkurven Konfiguration
        ourConfig.getIntValue(CFG_CHART_CHANNEL_COUNT_THRESHOLD, -95, "Signalschwellwert (in dBm)",
                "Signalschwellwert für die Zählung der belegten Kanäle");
        ourConfig.getIntValue(CFG_CHART_SPECTRAL_REFRESH, 2, "Refreshrate Spektralkurve",
                "Refreshrate der Signalspektralkurve in #/sec");
        ourConfig.getIntValue(CFG_CHART_SPECTRAL_AFTERGLOW_COUNT, 50, "Anzahl Messungen für Nachleuchtkurve",
                "Anzahl der Messungen für die Nachtleuchtkurve im Signalspektral-Chart");
        // und speichern
        ourConfig.saveConfig();
    }

    /**
     * Create the window
     */
    public void createWindow()
    {
        // The logo image is kept in myImage because the settings and info dialogs reuse it.
        myShell.setText("FlySpy - Viewer, " + VERSION);
        myImage = ImageCache.getImage("FlySpy-Logo.png");
        myShell.setImage(myImage);

        Rectangle monBounds = myDisplay.getPrimaryMonitor().getBounds();
        // The window is two thirds of the primary monitor in each direction; for example, a
        // 1920x1080 monitor gives a 1280x720 shell.
        myShell.setSize((monBounds.width * 2) / 3, (monBounds.height * 2) / 3);

        // Define window structure
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        gridLayout.makeColumnsEqualWidth = true;
        myShell.setLayout(gridLayout);

        // SashForm zur freien Größenverteilung der parts
        SashForm sashForm = new SashForm(myShell, SWT.VERTICAL);
        GridData gd = new GridData();
        gd.horizontalAlignment = GridData.FILL;
        gd.verticalAlignment = GridData.FILL;
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        sashForm.setLayoutData(gd);
        Composite signalSpectrumComp = new Composite(sashForm, SWT.NONE);
        signalSpectrumComp.setLayout(new FillLayout());
        mySignalSpectrumChart = createSignalSpectrumChart(signalSpectrumComp, "Signalspektrum - 2.4GHz");

        Composite channelCountComp = new Composite(sashForm, SWT.NONE);
        channelCountComp.setLayout(new FillLayout());
        // This chart is built by an instance method, not a static one, because its wheel, key and
        // mouse listeners use myLogReader and shiftXRange.
        myChannelCountChart = createChannelCountChart(channelCountComp);
        sashForm.setWeights(new int[] { 4, 4 });

        // The control row and the data row below it do not grab vertical space, so the sash with
        // both charts takes all the remaining height.
        Composite controllView = new Composite(myShell, SWT.NONE);
        controllView.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        createControlView(controllView);

        Composite dataView = new Composite(myShell, SWT.NONE);
        dataView.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        createDataView(dataView);

        createMenu();
    }

    /**
     * Builds the title from the current threshold; for example, -95 gives "... > -95 dBm ...". The
     * settings dialog's change listener calls it again so the title follows edits.
     */
    void setSignalCountChartTitle(Chart aChart)
    {
        String titleText = String.format("Belegungskurve #-Kanäle > %d dBm gemittellt über 500ms",
                ourConfig.getIntValue(CFG_CHART_CHANNEL_COUNT_THRESHOLD));
        aChart.getTitle().setText(titleText);
    }

    /**
     * Update the window menu for this view
     */
    private void createMenu()
    {
        // Builds the menu bar with File, Remote Pi, Kurven and Help. Only the Remote Pi drop-down
        // is rebuilt each time it opens; the others are built once here.
        Menu appMenuBar = new Menu(myShell, SWT.BAR);
        myShell.setMenuBar(appMenuBar);

        MenuItem mitem = new MenuItem(appMenuBar, SWT.CASCADE);
        mitem.setText("File");

        Menu menu = new Menu(appMenuBar);
        mitem.setMenu(menu);

        // Open logfile
        mitem = new MenuItem(menu, SWT.PUSH);
        mitem.setText("Lade Log Datei");
        mitem.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                loadLogFile();
            }
        });

        // Lade LiveLog
        // ------------
        final MenuItem liveItem = new MenuItem(appMenuBar, SWT.CASCADE);
        liveItem.setText("Remote Pi");

        final Menu liveDropDown = new Menu(appMenuBar);
        liveItem.setMenu(liveDropDown);

        // add menu state listener
        liveDropDown.addListener(SWT.Show, new Listener()
        {
            public void handleEvent(Event event)
            {
                ourLogger.info("handle menu event: " + event);
                createRemotePiMenu(liveDropDown);
            }
        });

        MenuItem charts = new MenuItem(appMenuBar, SWT.CASCADE);
        charts.setText("Kurven");
        Menu chartsDropDown = new Menu(appMenuBar);
        charts.setMenu(chartsDropDown);
        // --- Signal Charts
        MenuItem signalChart = new MenuItem(chartsDropDown, SWT.CASCADE);
        signalChart.setText("Signal Kurve");
        Menu signalChartDropDown = new Menu(chartsDropDown);
        signalChart.setMenu(signalChartDropDown);
        // Enable Signal Curve
        final MenuItem actSignalMenuItem = new MenuItem(signalChartDropDown, SWT.CHECK);
        actSignalMenuItem.setText("Signal Kurve ein/aus");
        // Each check item starts selected to match the initial true value of its flag; the
        // listener then copies the selection into the flag.
        actSignalMenuItem.setSelection(true);
        actSignalMenuItem.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                mySignalChartAct = actSignalMenuItem.getSelection();
            }
        });
        // Avarage Signal Curve
        final MenuItem avgSignalMenuItem = new MenuItem(signalChartDropDown, SWT.CHECK);
        avgSignalMenuItem.setText("Mittelwert Kurve ein/aus");
        avgSignalMenuItem.setSelection(true);
        avgSignalMenuItem.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                mySignalChartAvg = avgSignalMenuItem.getSelection();
            }
        });
        // Sample Signal Curve
        final MenuItem afterglowSignalMenuItem = new MenuItem(signalChartDropDown, SWT.CHECK);
        afterglowSignalMenuItem.setText("Nachleucht Kurve ein/aus");
        afterglowSignalMenuItem.setSelection(true);
        afterglowSignalMenuItem.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                mySignalChartAfterglow = afterglowSignalMenuItem.getSelection();
            }
        });

        // Config
        MenuItem signalConfigMenuItem = new MenuItem(chartsDropDown, SWT.PUSH);
        signalConfigMenuItem.setText("Kurven-Einstellungen");
        signalConfigMenuItem.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // Opens the settings dialog for both chart groups; its change listener reapplies
                // the threshold.
                showChartConfig(myShell);
            }
        });

        // Help
        MenuItem help = new MenuItem(appMenuBar, SWT.CASCADE);
        help.setText("Help");
        Menu helpDropDown = new Menu(appMenuBar);
        help.setMenu(helpDropDown);

        // Help->About
        MenuItem about = new MenuItem(helpDropDown, SWT.PUSH);
        about.setText("About");
        about.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                showInfoWidget(myShell);
            }
        });
    }

    /**
     * Called on every show of the Remote Pi drop-down. Without disposing the old items first, each
     * opening would add a second copy of every entry.
     */
    private void createRemotePiMenu(Menu aParentMenu)
    {
        // clean menu
        MenuItem[] items = aParentMenu.getItems();
        for (int i = 0; i < items.length; i++)
            items[i].dispose();

        // request availability
        MenuItem menu = new MenuItem(aParentMenu, SWT.PUSH);
        String alive = new RemotePiController(ourConfig.getValue(CFG_RPI_HOST), ourConfig.getValue(CFG_RPI_USER),
                ourConfig.getValue(CFG_RPI_PW)).isAlive() ? "" : "nicht ";
        // The label shows whether the host answered, plus a counter that grows with each rebuild.
        // setEnabled(false) makes it an information line that cannot be clicked.
        menu.setText("Remote Pi <" + ourConfig.getValue(CFG_RPI_HOST) + "> ist " + alive + "erreichbar:" + ourRemotePiMenuCount++);
        menu.setEnabled(false);
        // separator
        menu = new MenuItem(aParentMenu, SWT.SEPARATOR);
        // live scan
        menu = new MenuItem(aParentMenu, SWT.PUSH);
        // check if started
        if (myLogReader != null && (myLogReader instanceof LiveLogJavaSshReader || myLogReader instanceof LiveLogNatvieSshReader))
            menu.setText(STOP_SCAN);
        else
            menu.setText(LIVE_SCAN);
        // The item text was chosen above. It reads StopScan only when the current reader is one of
        // the two live ssh reader types; no reader or a file reader gives LiveScan, and choosing
        // it replaces that reader.
        menu.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // The clicked item's own text decides the action, so the same handler serves both
                // labels.
                MenuItem mi = (MenuItem) e.getSource();
                if (mi.getText().equals(LIVE_SCAN))
                {
                    // Clears the status line before the reader is replaced.
                    updateControls(StatusType.None, null);
                    // Here the password is read through getCipherValue, while the
                    // RemotePiController items in this menu read it through getValue.
                    startLiveLogger(ourConfig.getValue(CFG_RPI_HOST), ourConfig.getValue(CFG_RPI_USER), ourConfig.getCipherValue(CFG_RPI_PW),
                            ourConfig.getIntValue(CFG_RPI_HISTORY));
                    if (myLogReader != null)
                        myLogReader.go();
                    // give GO a chance
                    try
                    {
                        // Waits 100 ms on the UI thread so the new reader can begin running before
                        // NavigationButtons reads isRunning to pick the play or stop glyph. The UI
                        // is unresponsive for that time.
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e1)
                    {
                        // ignore
                    }
                    updateControls(StatusType.NavigationButtons, null);
                }
                else
                {
                    if (myLogReader != null)
                    {
                        // Halts before disposing, then clears the field. Later handlers therefore
                        // see no reader, and the next menu build offers LiveScan again.
                        myLogReader.halt();
                        myLogReader.dispose();
                    }
                    myLogReader = null;
                    updateControls(StatusType.NavigationButtons, null);
                }
            }
        });

        // Shutdown Pi
        menu = new MenuItem(aParentMenu, SWT.PUSH);
        menu.setText("Pi herunterfahren");
        menu.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // do shutdown synchron
                new RemotePiController(ourConfig.getValue(CFG_RPI_HOST), ourConfig.getValue(CFG_RPI_USER),
                        ourConfig.getValue(CFG_RPI_PW)).halt();
            }
        });

        // Reboot Pi
        menu = new MenuItem(aParentMenu, SWT.PUSH);
        menu.setText("Pi neustarten");
        menu.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // do reboot synchron
                new RemotePiController(ourConfig.getValue(CFG_RPI_HOST), ourConfig.getValue(CFG_RPI_USER),
                        ourConfig.getValue(CFG_RPI_PW)).reboot();
            }
        });

        // Cleanup Scanner log
        menu = new MenuItem(aParentMenu, SWT.PUSH);
        menu.setText("Scanner Log Cleanup");
        menu.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // do cleanup synchron
                new RemotePiController(ourConfig.getValue(CFG_RPI_HOST), ourConfig.getValue(CFG_RPI_USER),
                        ourConfig.getValue(CFG_RPI_PW)).cleanupScannerLog();
            }
        });

        // stop scanner
        menu = new MenuItem(aParentMenu, SWT.PUSH);
        menu.setText("Stop Scanner");
        menu.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // exec synchron
                new RemotePiController(ourConfig.getValue(CFG_RPI_HOST), ourConfig.getValue(CFG_RPI_USER),
                        ourConfig.getValue(CFG_RPI_PW)).stopScanner();
            }
        });

        // start scanner
        menu = new MenuItem(aParentMenu, SWT.PUSH);
        menu.setText("Starte Scanner");
        menu.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // exec synchron
                new RemotePiController(ourConfig.getValue(CFG_RPI_HOST), ourConfig.getValue(CFG_RPI_USER),
                        ourConfig.getValue(CFG_RPI_PW)).startScanner();
            }
        });

        // settings
        menu = new MenuItem(aParentMenu, SWT.PUSH);
        menu.setText("Einstellungen");
        menu.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                showRemotePiConfig(myShell);
            }
        });
    }

    /**
     * Running count of Remote Pi menu builds, appended to the reachability line.
     */
    static int ourRemotePiMenuCount = 0;

    /**
     * Opens the settings dialog with the spectral and channel-count groups. On every change the
     * listener refreshes the channel-count title, pushes the new threshold into FlySpyDetailData
     * and redraws the chart.
     */
    public void showChartConfig(Shell aParent)
    {
        GenericConfigWidget dialog = new GenericConfigWidget(aParent, myImage);
        dialog.addConfigGroup("Spektralkurven Einstellungen", CFG_CHART_SPECTRAL_GRP);
        dialog.addConfigGroup("Kanalbelegungskurve Einstellungen", CFG_CHART_CHANNEL_COUNT_GRP);
        dialog.addDialogChangedListener(new GenericConfigChangedListener()
        {

            @Override
            public void changed()
            {
                setSignalCountChartTitle(myChannelCountChart);
                FlySpyDetailData.setSignalThreshold(ourConfig.getIntValue(CFG_CHART_CHANNEL_COUNT_THRESHOLD));
                myChannelCountChart.redraw();
            }
        });
        dialog.open();
    }

    /**
     * Shows only the "RemotePi" group. There is no change listener because every remote action
     * reads the config fresh when it is clicked.
     */
    public void showRemotePiConfig(Shell aParent)
    {
        GenericConfigWidget dialog = new GenericConfigWidget(aParent, myImage);
        dialog.addConfigGroup("Remote Pi Konfiguration", "RemotePi");
        dialog.open();
    }

    /**
     * Shows the information center for this app
     */
    public void showInfoWidget(Shell aShell)
    {
        MessageWidget info = new MessageWidget(aShell, myImage, MessageWidget.MessageWidgetType.INFO,
                "About FlySpy-Viewer", "Ok", "");
        info.setMessage("FlySpy-Viewer, Version: " + VERSION + "\n" + "by Acme Labs, 2017\n\n\n"
                + "Beschreibung:\n" + DESCRIPTION);
        info.open();
    }

    /**
     * Start this capture GUI
     */
    public void start()
    {
        // Launch the window
        myShell.open();

        while (!myShell.isDisposed())
            if (!myDisplay.readAndDispatch())
                myDisplay.sleep();

        // Closing down...
        if (myLogReader != null)
            myLogReader.halt();
        myDisplay.dispose();
        System.exit(0);
    }

    /**
     * Loads a new log file of disk
     */
    public void loadLogFile()
    {
        // log file selection dialog
        updateControls(StatusType.None, null);
        FileDialog fileDialog = new FileDialog(myShell, SWT.OPEN);
        fileDialog.setFilterExtensions(new String[] { "*ScannerDataDetailed.log.*", "*.*" });
        fileDialog.setFilterNames(new String[] { "FlySpy Detailed Log", "Any" });

        // A null result means the dialog was cancelled.
        String firstFile = fileDialog.open();

        if (firstFile == null)
            return;

        // getFileNames gives bare names; each is joined with the dialog's filter path into a File.
        String[] filenames = fileDialog.getFileNames();
        String filterPath = fileDialog.getFilterPath();
        File[] selectedFiles = new File[filenames.length];
        for (int i = 0; i < filenames.length; i++)
        {
            // With a null or blank filter path, the bare name is resolved against the working
            // directory.
            if (filterPath != null && filterPath.trim().length() > 0)
                selectedFiles[i] = new File(filterPath, filenames[i]);
            else
                selectedFiles[i] = new File(filenames[i]);
        }
        // progess window
        myFileLoadWindow = new Shell(myShell);
        myFileLoadWindow.setText(ourAppName + " - Lade Datei");
        myFileLoadWindow.setLayout(new GridLayout(1, false));

        Composite statusBar = new Composite(myFileLoadWindow, SWT.BORDER);
        statusBar.setLayout(new GridLayout(1, false));
        statusBar.setLayoutData(new GridData(GridData.FILL, SWT.CENTER | GridData.VERTICAL_ALIGN_END, true, false));
        Label status = new Label(statusBar, SWT.NONE);
        status.setText("Lade Datei: ");
        status.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

        status = new Label(statusBar, SWT.NONE);
        // Only the first selected file's path is shown in the progress window.
        status.setText(selectedFiles[0].toString());
        status.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

        myFileLoadProgessBar = new ProgressBar(statusBar, SWT.SMOOTH);
        myFileLoadProgessBar.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
        // Progress is in percent; setFileLoadProgress closes the window at exactly 100.
        myFileLoadProgessBar.setMaximum(100);

        myFileLoadWindow.pack();

        myFileLoadWindow.open();
        // The reader starts after the progress window is open, so its first progress report finds
        // the bar in place.
        startFileLogger(selectedFiles);
    }

    /**
     * Replaces the current reader with a FileLogReader over the given files. The old reader is
     * disposed but, unlike in the live-stop path, halt is not called first.
     */
    private void startFileLogger(File[] aSelectedFiles)
    {
        if (myLogReader != null)
            myLogReader.dispose();
        // start logging
        myLogReader = new FileLogReader(this, aSelectedFiles);
        myLogReader.start();
    }

    /**
     * Picks the native ssh reader when HostsUtils reports a Unix-like host and the pure Java ssh
     * reader otherwise. It then configures and starts the reader; go is called separately by the
     * menu handler.
     */
    private void startLiveLogger(String aRemotePi, String aUser, String aPW, int aHistoryNum)
    {
        if (myLogReader != null)
            myLogReader.dispose();
        // check OS and start logging
        if (HostsUtils.isUnix())
            myLogReader = new LiveLogNatvieSshReader(this);
        else
            myLogReader = new LiveLogJavaSshReader(this);
        myLogReader.setLogSource(aRemotePi, aUser, aPW, aHistoryNum);
        myLogReader.setHistoryNumber(aHistoryNum);
        myLogReader.start();
    }

    /**
     * Updates the progress of the file load window; closes it at 100.
     */
    public void setFileLoadProgress(final int aProgress)
    {
        Display.getDefault().asyncExec(new Runnable()
        {
            public void run()
            {
                if (!myFileLoadProgessBar.isDisposed())
                    myFileLoadProgessBar.setSelection(aProgress);
                // Only an exact 100 closes the window; a reader that stops short leaves it open.
                if (aProgress == 100)
                    myFileLoadWindow.dispose();
            }
        });
    }

    /**
     * Builds the spectrum chart with three area line series. The series names "SMP Signal in dBm",
     * "Signal in dBm" and "AVG Signal in dBm" are the lookup keys displayFlySpyData uses, so they
     * must stay in step with it.
     */
    public static Chart createSignalSpectrumChart(Composite parent, String aTitle)
    {
        Chart chart = new Chart(parent, SWT.NONE);
        // set titles
        chart.getTitle().setText(aTitle);
        chart.getAxisSet().getXAxis(0).getTitle().setText("79 1MHz Kanäle 2.402-2.480 GHz");
        chart.getAxisSet().getYAxis(0).getTitle().setText("Signal-Stärke in dBm");
        chart.getPlotArea().setBackground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        chart.getPlotArea().setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));

        // create a series
        ILineSeries series3 = (ILineSeries) chart.getSeriesSet().createSeries(SeriesType.LINE, "SMP Signal in dBm");
        series3.setLineColor(Display.getDefault().getSystemColor(SWT.COLOR_GREEN));
        series3.setSymbolType(PlotSymbolType.NONE);
        series3.setXSeries(xSeries);
        series3.enableArea(true);
        series3.enableAreaInversion(true);
        series3.setAlphaAreaChannel(50);

        // create a series
        ILineSeries series1 = (ILineSeries) chart.getSeriesSet().createSeries(SeriesType.LINE, "Signal in dBm");
        series1.setLineColor(Display.getDefault().getSystemColor(SWT.COLOR_BLUE));
        series1.setSymbolType(PlotSymbolType.NONE);
        series1.enableArea(true);
        series1.enableAreaInversion(true);
        series1.setAlphaAreaChannel(50);
        series1.setXSeries(xSeries);

        // create avg series
        ILineSeries series2 = (ILineSeries) chart.getSeriesSet().createSeries(SeriesType.LINE, "AVG Signal in dBm");
        series2.setLineColor(Display.getDefault().getSystemColor(SWT.COLOR_RED));
        series2.setSymbolType(PlotSymbolType.NONE);
        series2.setXSeries(xSeries);
        series2.enableArea(true);
        series2.enableAreaInversion(true);
        series2.setAlphaAreaChannel(50);

        series2.setXSeries(xSeries);

        // adjust the axis range
        IAxis yAxe = chart.getAxisSet().getYAxes()[0];
        // The Y axis spans 0 to -110 dBm, and the X axis runs from -0.5 to 78.5 so that channel
        // indices 0 to 78 each sit centred in the plot.
        yAxe.setRange(new Range(0, -110));
        IAxis xAxe = chart.getAxisSet().getXAxes()[0];
        xAxe.setRange(new Range(-0.5, 78.5));

        chart.getPlotArea().addPaintListener(new PaintListener()
        {

            @Override
            public void paintControl(PaintEvent e)
            {
                e.gc.setAlpha(0);
                e.gc.setLineWidth(4);
                e.gc.drawLine(e.width / 2, 0, e.width / 2, e.height);
            }
        });
        return chart;
    }

    /**
     * Builds the busy-channel chart and installs its navigation listeners. The wheel scrolls or,
     * with Ctrl, zooms; arrow keys step the reader; a drag pans the time axis. Both scrolling and
     * dragging move the reader to the new centre.
     */
    public Chart createChannelCountChart(Composite parent)
    {
        Chart chart = new Chart(parent, SWT.NONE);
        // set titles
        setSignalCountChartTitle(chart);
        chart.getAxisSet().getXAxis(0).getTitle().setText("Zeit");
        chart.getAxisSet().getYAxis(0).getTitle().setText("Kanal-Anzahl");
        // create a series
        ILineSeries busyChannelSeries = (ILineSeries) chart.getSeriesSet().createSeries(SeriesType.LINE, "busyChannels");
        busyChannelSeries.enableArea(true);
        busyChannelSeries.setLineColor(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        busyChannelSeries.setSymbolType(PlotSymbolType.NONE);

        // adjust the axis range
        IAxis yAxe = chart.getAxisSet().getYAxes()[0];
        // Y covers 0 to 79 busy channels. The initial X range 0 to 100 is replaced by
        // initCCCXRange, setRange, setXRangeChannelCountChart or the per-sample recentring.
        yAxe.setRange(new Range(0, 79));
        IAxis xAxe = chart.getAxisSet().getXAxes()[0];
        xAxe.setRange(new Range(0, 100));

        // Draws a vertical line at the plot centre. setPositionChannelCountChart keeps the current
        // sample's time there, so the line marks the current position.
        chart.getPlotArea().addPaintListener(new PaintListener()
        {
            @Override
            public void paintControl(PaintEvent e)
            {
                e.gc.drawLine(e.width / 2, 0, e.width / 2, e.height);
            }
        });

        // mouse wheel behaviour
        chart.getPlotArea().addListener(SWT.MouseWheel, new Listener()
        {
            public void handleEvent(Event e)
            {
                int wheelCount = e.count;
                // The wheel count is divided by 3 and rounded up. For example, 3 gives 1, 1 gives
                // 1, -3 gives -1, while -1 and -2 round up to 0 and cause no movement.
                wheelCount = (int) Math.ceil(wheelCount / 3.0f);
                Range r = chart.getAxisSet().getXAxes()[0].getRange();
                if ((e.stateMask & SWT.CTRL) != 0)
                {
                    // zoom when control pressed
                    double midCoordinate = r.lower + (r.upper - r.lower) / 2;
                    ourLogger.info("zooming at " + midCoordinate);
                    while (wheelCount < 0)
                    {
                        wheelCount++;
                        if ((e.stateMask & SWT.CTRL) != 0)
                            chart.getAxisSet().getXAxes()[0].zoomOut(midCoordinate);
                    }
                    while (wheelCount > 0)
                    {
                        wheelCount--;
                        if ((e.stateMask & SWT.CTRL) != 0)
                            chart.getAxisSet().getXAxes()[0].zoomIn(midCoordinate);
                    }
                }
                else
                {
                    // shift 20% * wheelCount
                    int shiftOffset = (int) (r.upper - r.lower) / 5;
                    shiftOffset *= wheelCount;
                    // Subtracting means a positive wheel count moves the view to lower X values,
                    // that is earlier times.
                    r.lower -= shiftOffset;
                    r.upper -= shiftOffset;
                    ourLogger.info("range :" + r + " shift: " + shiftOffset + " wheelCount: " + wheelCount);
                    chart.getAxisSet().getXAxes()[0].setRange(r);
                    chart.redraw();
                    // set data reader position to mid position
                    double midPosition = r.lower + (r.upper - r.lower) / 2;
                    if (myLogReader != null)
                        myLogReader.setPosition(midPosition);
                }
                chart.redraw();
            }
        });

        // keyboard behaviour
        chart.getPlotArea().addKeyListener(new KeyListener()
        {

            @Override
            public void keyReleased(KeyEvent aE)
            {
                // do nothing
            }

            @Override
            public void keyPressed(KeyEvent aE)
            {
                ourLogger.info("keyPressed : " + aE);
                int step = 1;
                // check qualifiers
                if ((aE.stateMask & SWT.SHIFT) != 0 && (aE.stateMask & SWT.CTRL) != 0)
                    step = 3500;
                else if ((aE.stateMask & SWT.CTRL) != 0)
                    step = 350;
                else if ((aE.stateMask & SWT.SHIFT) != 0)
                    step = 35;
                switch (aE.keyCode)
                {
                case SWT.ARROW_LEFT:
                    if (myLogReader != null)
                        myLogReader.back(step);
                    break;
                case SWT.ARROW_RIGHT:
                    if (myLogReader != null)
                        myLogReader.next(step);
                    break;
                default:
                    break;
                }
            }
        });

        // mouse behaviour for navigation over the time line
        chart.getPlotArea().addMouseListener(new MouseListener()
        {
            // Drag state saved by mouseDown and read by the move listener and mouseUp. Each shift
            // is computed from the start position and startRange, not added step by step, so many
            // move events do not build up error.
            MouseEvent mouseDownEvent;

            Range startRange;

            MouseMoveListener moveListener = null;

            @Override
            public void mouseUp(MouseEvent aMouseEvent)
            {
                // clean up move listener
                if (moveListener != null)
                {
                    // The move listener exists only during a drag; removing it here stops panning
                    // once the button is released.
                    chart.getPlotArea().removeMouseMoveListener(moveListener);
                    moveListener = null;
                }
                float mouseMoveX = aMouseEvent.x - mouseDownEvent.x;
                // mouseUp applies the final offset once more, so the view ends exactly where the
                // button was released.
                shiftXRange(chart, startRange, mouseMoveX);
            }

            @Override
            public void mouseDown(MouseEvent aMouseEvent)
            {
                // save mouse event
                mouseDownEvent = aMouseEvent;
                startRange = chart.getAxisSet().getXAxes()[0].getRange();
                // install move listener
                moveListener = new MouseMoveListener()
                {
                    public void mouseMove(MouseEvent aMouseEvent)
                    {
                        float mouseMoveX = aMouseEvent.x - mouseDownEvent.x;
                        // shift x-range as define.
                        shiftXRange(chart, startRange, mouseMoveX);
                    }
                };
                // Installed per press and removed in mouseUp, so at most one move listener is
                // active for this chart.
                chart.getPlotArea().addMouseMoveListener(moveListener);
            }

            @Override
            public void mouseDoubleClick(MouseEvent aE)
            {
                // do nothing
            }
        });
        return chart;
    }

    /**
     * Keeps the visible width and centres it on the sample's time. For example, a range of 1000 to
     * 3000 (half width 1000) and a time of 5000 give 4000 to 6000. It has no syncExec of its own
     * and is called from inside displayFlySpyData's UI runnable.
     */
    public void setPositionChannelCountChart(FlySpyAvgData aData)
    {
        // calc position and set the range
        Range range = myChannelCountChart.getAxisSet().getXAxes()[0].getRange();
        double halfrange = (range.upper - range.lower) / 2;
        double pos = aData.getTime();
        range.upper = pos + halfrange;
        range.lower = pos - halfrange;
        myChannelCountChart.getAxisSet().getXAxes()[0].setRange(range);
    }

    /**
     * Queues a reset of the time axis to 0 through aNum without waiting for it.
     */
    public void setXRangeChannelCountChart(final int aNum)
    {
        myDisplay.asyncExec(new Runnable()
        {
            @Override
            public void run()
            {
                IAxis xAxe = myChannelCountChart.getAxisSet().getXAxes()[0];
                xAxe.setRange(new Range(0, aNum));
            }
        });
    }

    /**
     * Pushes one data set to both charts and the data panel. The copy is made on the caller's
     * thread before syncExec, and the caller then waits until the UI has finished.
     */
    public void displayFlySpyData(FlySpyDetailData aData)
    {
        // safe data
        final FlySpyDetailData fdata = new FlySpyDetailData(aData);
        myDisplay.syncExec(new Runnable()
        {

            @Override
            public void run()
            {
                ISeries series = mySignalSpectrumChart.getSeriesSet().getSeries("Signal in dBm");
                // Each spectrum series gets its data only when that array is present and its menu
                // switch is on; otherwise it gets emptyYSeries.
                if (fdata.myActSignals != null && mySignalChartAct)
                    series.setYSeries(fdata.myActSignals);
                else
                    series.setYSeries(emptyYSeries);

                series = mySignalSpectrumChart.getSeriesSet().getSeries("SMP Signal in dBm");
                if (fdata.mySampleSignals != null && mySignalChartAfterglow)
                    series.setYSeries(fdata.mySampleSignals);
                else
                    series.setYSeries(emptyYSeries);

                series = mySignalSpectrumChart.getSeriesSet().getSeries("AVG Signal in dBm");
                if (fdata.myAvgSignals != null && mySignalChartAvg)
                    series.setYSeries(fdata.myAvgSignals);
                else
                    series.setYSeries(emptyYSeries);
                // refresh
                mySignalSpectrumChart.getPlotArea().redraw();

                // The busy-channel curve is replaced only when the data set carries one, and its
                // time stamps only when those are present too.
                if (fdata.myBusyChannels != null)
                {
                    ILineSeries busyChannelsSeries = (ILineSeries) myChannelCountChart.getSeriesSet().getSeries("busyChannels");
                    busyChannelsSeries.setYSeries(fdata.myBusyChannels);
                    if (fdata.myBusyChannelsDates != null)
                    {
                        busyChannelsSeries.setXDateSeries(fdata.myBusyChannelsDates);
                    }
                    myChannelCountChart.redraw();
                }
                // update infos
                myChannelAvgNumText.setText(String.format("%02d", fdata.myAvgData.getAvgValue()));
                myChannelAvgNumText.redraw();
                myChannelNumText.setText(String.format("%02d", fdata.myBusyChannelCnt));
                myChannelNumText.redraw();
                // System and GPS times are scaled by 1000 into milliseconds, while the
                // average-data time is used as milliseconds with factor 1.
                mySysTimeText.setText(convertTime(fdata.mySysTime, 1000));
                mySysTimeText.redraw();
                myGpsTimeText.setText(convertTime(fdata.myGpsTime, 1000));
                myGpsTimeText.redraw();
                myTimeText.setText(convertTime(fdata.myAvgData.getTime(), 1));
                myTimeText.redraw();
                // position
                setPositionChannelCountChart(fdata.myAvgData);
                // data set #
                myDataSetNum.setText(String.format("%09d", fdata.myDataSetNumber));
                myDataSetNum.redraw();
                // Marker #
                myMarkerNum.setText(String.format("%02d", fdata.myMarkerCount));
                myMarkerNum.redraw();
            }
        });
    }

    /**
     * Sets the time axis to span from the first to the last entry of myAvgDataList. The list must
     * contain at least one entry, since both get(0) and get(size - 1) are read.
     */
    public void initCCCXRange(final FlySpyDetailData aData)
    {
        myDisplay.syncExec(new Runnable()
        {
            @Override
            public void run()
            {
                ourLogger.info("setting ccc x-range : " + aData.myAvgDataList.get(0).getTime() + "-"
                        + aData.myAvgDataList.get(aData.myAvgDataList.size() - 1).getTime());
                IAxis xAxe = myChannelCountChart.getAxisSet().getXAxes()[0];
                Range r = new Range(aData.myAvgDataList.get(0).getTime(),
                        aData.myAvgDataList.get(aData.myAvgDataList.size() - 1).getTime());
                ourLogger.info("init x-range : " + r.toString());
                xAxe.setRange(r);
            }
        });
    }

    /**
     * Shows the aDistanceInSeconds seconds that end at aNow, in milliseconds. For example, aNow
     * 1000000 and a distance of 60 give 940000 to 1000000. The caller waits for the change.
     */
    public void setRange(final double aNow, final int aDistanceInSeconds)
    {
        myDisplay.syncExec(new Runnable()
        {
            @Override
            public void run()
            {
                IAxis xAxe = myChannelCountChart.getAxisSet().getXAxes()[0];
                Range r = new Range(aNow - aDistanceInSeconds * 1000, aNow);
                ourLogger.info("setRange : " + r.toString());
                xAxe.setRange(r);
            }
        });
    }

    /**
     * Creates the data view
     * 
     * @param aParent
     */
    public void createDataView(Composite aParent)
    {
        // A ten-column grid. Each label and field pair fills two cells, and the fillers use glCols
        // - 6, which is 4 cells, after three pairs so the next pair starts a new row.
        int glCols = 10;
        aParent.setLayout(new GridLayout(glCols, false));

        // first line
        // ----------
        // sys time
        Label theSysTimeLabel = new Label(aParent, SWT.NONE);
        theSysTimeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        theSysTimeLabel.setText("Sys Time:");
        mySysTimeText = new Text(aParent, SWT.BORDER);
        mySysTimeText.setText("17.10.14 03:45:15");
        mySysTimeText.setText("                 ");
        mySysTimeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        mySysTimeText.setEditable(false);

        // data set #
        Label theDataSetNumLabel = new Label(aParent, SWT.NONE);
        theDataSetNumLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        theDataSetNumLabel.setText("Data set #:");
        myDataSetNum = new Text(aParent, SWT.BORDER);
        myDataSetNum.setText("1000000");
        myDataSetNum.setText("       ");
        myDataSetNum.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        myDataSetNum.setEditable(false);

        // Marker #
        Label theMarkerLabel = new Label(aParent, SWT.NONE);
        theMarkerLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        theMarkerLabel.setText("Marker #:");
        myMarkerNum = new Text(aParent, SWT.BORDER);
        myMarkerNum.setText("00");
        myMarkerNum.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        myMarkerNum.setEditable(false);

        // filler
        Label no = new Label(aParent, SWT.NONE);
        no.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, glCols - 6, 1));
        // GRID 2. Zeile
        Label theGpsTimeLabel = new Label(aParent, SWT.NONE);
        theGpsTimeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        theGpsTimeLabel.setText("GPS Time:");
        myGpsTimeText = new Text(aParent, SWT.BORDER);
        myGpsTimeText.setText("                 ");
        GridData gd_GpsTimeText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        // Both time fields get a width hint of 200 pixels so a full date and time string fits.
        gd_GpsTimeText.widthHint = 200;
        myGpsTimeText.setLayoutData(gd_GpsTimeText);
        myGpsTimeText.setEditable(false);

        // channel #
        Label theChannelNumLabel = new Label(aParent, SWT.CENTER);
        theChannelNumLabel.setText("Channel #:");
        theChannelNumLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        myChannelNumText = new Text(aParent, SWT.BORDER);
        myChannelNumText.setEditable(false);
        myChannelNumText.setText("00");
        myChannelNumText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        // channels avg
        Label theChannelAvgLabel = new Label(aParent, SWT.CENTER);
        theChannelAvgLabel.setText("Channels avg (500ms):");
        theChannelAvgLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        myChannelAvgNumText = new Text(aParent, SWT.BORDER);
        myChannelAvgNumText.setText("00");
        myChannelAvgNumText.setEditable(false);
        myChannelAvgNumText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        // filler
        Composite dummy = new Composite(aParent, SWT.NONE);
        dummy.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 4, 1));
        // Time
        Label theTimeLabel = new Label(aParent, SWT.NONE);
        theTimeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        theTimeLabel.setText("Time:");
        myTimeText = new Text(aParent, SWT.BORDER);
        myTimeText.setText("                 ");
        GridData gd_TimeText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_TimeText.widthHint = 200;
        myTimeText.setLayoutData(gd_TimeText);
        myTimeText.setEditable(false);

        // GRID 4. Zeile
        Label theStatusLineLabel = new Label(aParent, SWT.CENTER);
        theStatusLineLabel.setText("Status:");
        theStatusLineLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        // The status line spans glCols - 1 cells next to its label. updateControls writes it and
        // clears it whenever it is called with a null string.
        myStatusLine = new Label(aParent, SWT.BORDER);
        myStatusLine.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, glCols - 1, 1));
    }

    /**
     * Create the control interface.
     * 
     * @param aParent
     */
    public void createControlView(Composite aParent)
    {
        // Thirteen columns hold the five navigation buttons, the speed label and value, and a
        // filler. The reader's run speed is signed: negative plays backwards, positive forwards,
        // and 0 means halted.
        int glCols = 13;
        aParent.setLayout(new GridLayout(glCols, false));

        // fast backwards step
        myFastStepBackButton = new Button(aParent, SWT.PUSH);
        myFastStepBackButton.setText("<<");
        myFastStepBackButton.setToolTipText("schnell zurück");
        myFastStepBackButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                // Fast-back lowers the speed by one, or raises it with Shift. For example, speed 0
                // becomes -1 and go(-1) runs backwards, while speed 2 becomes 1, which is not
                // below 0, so playback halts.
                int incr = -1;
                if ((event.stateMask & SWT.SHIFT) != 0)
                    incr = 1;
                int speed = 0;
                if (myLogReader != null)
                    speed = myLogReader.getRunSpeed();
                // increment speed
                speed += incr;
                // check speed
                if (speed < 0)
                {
                    if (myLogReader != null)
                        myLogReader.go(speed);
                    myPlayButton.setText(STOP_BUTTON_SIGN);
                }
                else
                {
                    if (myLogReader != null)
                        myLogReader.halt();
                    myPlayButton.setText(PLAY_BUTTON_SIGN);
                }
                // update status
                updateControls(StatusType.ScanSpeed, null);
            }
        });

        // single step backwards button
        mySingleStepBackButton = new Button(aParent, SWT.PUSH);
        mySingleStepBackButton.setText("<");
        mySingleStepBackButton.setToolTipText("Einzelschritt zurück");
        mySingleStepBackButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                if (myLogReader != null)
                    myLogReader.back();
                updateControls(StatusType.ScanSpeed, null);
            }
        });

        // play/stop button
        myPlayButton = new Button(aParent, SWT.PUSH);
        myPlayButton.setText(PLAY_BUTTON_SIGN);
        myPlayButton.setToolTipText("abspielen/halt");
        myPlayButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                // Without a reader the button does nothing. The glyph turns to stop only when go
                // reports success.
                if (myLogReader == null)
                    return;
                if (myPlayButton.getText().equals(PLAY_BUTTON_SIGN))
                {
                    if (myLogReader.go())
                        myPlayButton.setText(STOP_BUTTON_SIGN);
                }
                else
                {
                    myLogReader.halt();
                    myPlayButton.setText(PLAY_BUTTON_SIGN);
                }
                updateControls(StatusType.ScanSpeed, null);
            }
        });

        // single step forward button
        mySingleStepForwardButton = new Button(aParent, SWT.PUSH);
        mySingleStepForwardButton.setText(">");
        mySingleStepForwardButton.setToolTipText("Einzelschritt vorwärts");
        mySingleStepForwardButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                if (myLogReader != null)
                    myLogReader.next();
                updateControls(StatusType.ScanSpeed, null);
            }
        });

        // fast forward step
        myFastForwardButton = new Button(aParent, SWT.PUSH);
        myFastForwardButton.setText(">>");
        myFastForwardButton.setToolTipText("schnell vorwärts");
        myFastForwardButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                // The mirror of fast-back. Speed 0 becomes 1 and go(1) runs forwards, while speed
                // -1 becomes 0 and halts; Shift reverses the step.
                int incr = 1;
                if ((event.stateMask & SWT.SHIFT) != 0)
                    incr = -1;
                int speed = 0;
                if (myLogReader != null)
                    speed = myLogReader.getRunSpeed();
                // increment speed
                speed += incr;
                // check speed
                if (speed > 0)
                {
                    if (myLogReader != null)
                        myLogReader.go(speed);
                    myPlayButton.setText(STOP_BUTTON_SIGN);
                }
                else
                {
                    if (myLogReader != null)
                        myLogReader.halt();
                    myPlayButton.setText(PLAY_BUTTON_SIGN);
                }
                // update status
                updateControls(StatusType.ScanSpeed, null);
            }
        });

        Label speedLabel = new Label(aParent, SWT.CENTER);
        speedLabel.setText("Speed (Scan/s):");
        speedLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        mySpeedValue = new Text(aParent, SWT.BORDER);
        // updateControls replaces this value with twice the reader's run speed, so run speed 3
        // shows as 6 and negative speeds show negative.
        mySpeedValue.setText("      0");
        mySpeedValue.setEditable(false);
        mySpeedValue.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 1, 1));

        // filler
        Composite filler = new Composite(aParent, SWT.NONE);
        filler.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    }

    /**
     * Converts a time value into a human readable string
     * 
     * @param aTime
     * @param aMult
     *            multiplier to get milliseconds
     */
    public static String convertTime(long aTime, int aMult)
    {
        Date date = new Date(aTime * aMult);
        SimpleDateFormat sdf = new SimpleDateFormat("yy.MM.dd HH:mm:ss", Locale.GERMAN);
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        return sdf.format(date);
    }

    /**
     * Resets the play glyph from any thread; the caller waits until it is done.
     */
    public void setStop()
    {
        myDisplay.syncExec(new Runnable()
        {
            public void run()
            {
                myPlayButton.setText(PLAY_BUTTON_SIGN);
            }
        });
    }

    /**
     * Runs synchronously on the UI thread, so a calling reader thread waits, and a call from the
     * UI thread runs at once. With ScanSpeed and no reader, the runnable returns early and skips
     * the status-line update and redraw.
     */
    public void updateControls(final StatusType aType, final String aString)
    {
        myDisplay.syncExec(new Runnable()
        {
            public void run()
            {
                switch (aType)
                {
                case ScanSpeed:
                    // set speed
                    if (myLogReader == null)
                        return;
                    // The speed shown is the reader's run speed times two; the glyph follows
                    // isRunning.
                    mySpeedValue.setText("" + myLogReader.getRunSpeed() * 2);
                    if (myLogReader.isRunning())
                    {
                        ourLogger.info("scanspeed: set stop");
                        myPlayButton.setText(STOP_BUTTON_SIGN);
                    }
                    else
                    {
                        ourLogger.info("scanspeed: set play");
                        myPlayButton.setText(PLAY_BUTTON_SIGN);
                    }
                    break;
                case NavigationButtons:
                    // set navi buttons
                    if (myLogReader != null && myLogReader.isRunning())
                    {
                        ourLogger.info("navibut: set stop");
                        // scanning -> stop sign visible
                        myPlayButton.setText(STOP_BUTTON_SIGN);
                    }
                    else
                    {
                        ourLogger.info("navibut: set plays");
                        myPlayButton.setText(PLAY_BUTTON_SIGN);
                    }
                    break;
                case LiveScan:
                    break;
                case Status:
                    // nothing to do
                    break;
                default:
                    break;
                }
                // update status
                if (aString == null)
                    myStatusLine.setText("");
                else
                    myStatusLine.setText(aString);
                // redraw
                myShell.redraw();
            }
        });
    }

    /**
     * Shift the x-range of the chart by a mouse movement, relative to the
     * plot area width
     * 
     * @param aChart
     * @param aStartRange
     * @param aMouseMove
     *            mouse movement in pixels
     */
    private void shiftXRange(Chart aChart, Range aStartRange, float aMouseMove)
    {
        // calc relative move based on plotArea width
        int chartsize = aChart.getPlotArea().getSize().x;
        float relMouseMoveX = aMouseMove / chartsize;
        Range r = aChart.getAxisSet().getXAxes()[0].getRange();
        double visibleXRange = r.upper - r.lower;
        double shiftOffset = visibleXRange * relMouseMoveX;
        Range newRange = new Range(aStartRange.lower - shiftOffset, aStartRange.upper - shiftOffset);
        aChart.getAxisSet().getXAxes()[0].setRange(newRange);
        aChart.redraw();
        // set data reader position to mid position
        double midPosition = newRange.lower + (newRange.upper - newRange.lower) / 2;
        if (myLogReader != null)
            myLogReader.setPosition(midPosition);
        // update state
        updateControls(StatusType.NavigationButtons, null);
    }
}
