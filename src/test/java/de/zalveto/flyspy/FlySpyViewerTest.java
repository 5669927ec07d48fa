/*
 * Drives the viewer window through the helpers of ViewerTestBase. It writes scan logs built with
 * PiStandIn.detailLine into the test home, loads them through the File menu, and checks the data
 * fields, the chart ranges and the pixel colours of the curves. Further tests cover the replay
 * buttons; keys, wheel and drag on the channel chart; switching curves off and on; the chart and
 * Remote Pi settings dialogs with their stored values; and the About box. Most checks wait for
 * field texts, since loading and replay update the window after the triggering event returns.
 */
package de.zalveto.flyspy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zalveto.utils.config.GenericConfig;
import de.zalveto.utils.log.MyLogger;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.swtchart.Chart;
import org.swtchart.Range;

import standin.PiStandIn;

class FlySpyViewerTest extends ViewerTestBase
{
    /**
     * At 100 ms per log line, 500 lines span 49.9 s of relative time and 50 distinct system
     * seconds.
     */
    static final int LINES = 500;

    /**
     * In seconds, as convertTime(SYS_TIME, 1000) and SYS_TIME * 1000 below show.
     */
    static final long SYS_TIME = 1700000000;

    Path writeLog() throws Exception
    {
        return writeLog(LINES, true);
    }

    /** line i has i % 10 channels at -50 dBm, the others at -100 dBm; without GPS its GPS time is 0 */
    Path writeLog(int aLines, boolean aGps) throws Exception
    {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < aLines; i++)
        {
            // 79 channel levels per log line.
            int[] levels = new int[79];
            Arrays.fill(levels, -100);
            Arrays.fill(levels, 0, i % 10, -50);
            lines.add(PiStandIn.detailLine(0, 1000 + i * 100, levels, SYS_TIME + i / 10, aGps ? SYS_TIME + i / 10 : 0, i / 50));
        }
        Path log = Files.createTempFile(myHome, "scan", ".log");
        Files.write(log, lines);
        return log;
    }

    Path loadLog() throws Exception
    {
        Path log = writeLog();
        answerFileDialog(log);
        menuItem("File", "Lade Log Datei").notifyListeners(SWT.Selection, new Event());
        waitFor(() -> field(myShell, "Status:").equals("viewing : " + log));
        // The data set field reads -1 while empty, so this waits until the first log line is
        // shown.
        waitFor(() -> dataSet() == 0);
        return log;
    }

    int dataSet()
    {
        String text = field(myShell, "Data set #:").trim();
        // An empty field counts as -1, so waiting for data set 0 cannot pass before anything is
        // shown.
        return text.isEmpty() ? -1 : Integer.parseInt(text);
    }

    Chart chart(int aIndex)
    {
        List<Chart> charts = new ArrayList<>();
        // add always returns true, so the predicate never matches and each chart visited is
        // collected in visiting order.
        find(myShell, Chart.class, c -> !charts.add(c));
        return charts.get(aIndex);
    }

    Range channelRange()
    {
        // Chart 1 is the channel chart; its x axis follows the shown time, as
        // loadLogFileShowsItsData checks.
        return chart(1).getAxisSet().getXAxis(0).getRange();
    }

    void sendToPlot(int aType, int aKeyCode, int aStateMask, int aCount, int aX)
    {
        Event event = new Event();
        event.keyCode = aKeyCode;
        event.stateMask = aStateMask;
        event.count = aCount;
        event.x = aX;
        event.button = 1;
        // Events go straight to the plot area's listeners; button 1 makes the mouse events
        // left-button ones.
        chart(1).getPlotArea().notifyListeners(aType, event);
    }

    @Test
    void startShowsChartsControlsDataFieldsAndMenus() throws Exception
    {
        MyLogger.setup("FlySpy-Viewer");
        Logger.getLogger(FlySpyViewer.class.getName()).info("started");
        // The log file lands in myHome, which the test expects user.home to be.
        assertTrue(Files.readString(myHome.resolve("FlySpy-Viewer.log")).contains("started"));
        String settings = Files.readString(myHome.resolve(".FlySpy-Viewer.properties"));
        for (String key : new String[] { "RemotePiHost=192.168.71.174", "RemotePiUser=pi", "RemotePiHistory=100",
                "FlySpyChartChannelCountThreshold=-95", "FlySpyChartSpectralSignalRefresh=2",
                "FlySpyChartSpectralSignalAfterglowCount=50", "RemotePiPW=" })
            assertTrue(settings.contains(key), key);
        // The password item's default is stored only in encrypted form, so its clear text must not
        // appear.
        assertFalse(settings.contains("<password>"));

        assertNotNull(chart(0));
        assertNotNull(chart(1));
        for (String text : new String[] { "<<", "<", "\u25ba", ">", ">>" })
            button(myShell, text);
        for (String label : new String[] { "Sys Time:", "GPS Time:", "Time:", "Data set #:", "Marker #:", "Channel #:",
                "Channels avg (500ms):", "Speed (Scan/s):", "Status:" })
            assertNotNull(field(myShell, label), label);
        List<String> menus = new ArrayList<>();
        Arrays.stream(myShell.getMenuBar().getItems()).forEach(i -> menus.add(i.getText()));
        assertEquals(Arrays.asList("File", "Remote Pi", "Kurven", "Help"), menus);
    }

    @Test
    void loadLogFileShowsItsData() throws Exception
    {
        Path log = writeLog();
        answerFileDialog(log);
        menuItem("File", "Lade Log Datei").notifyListeners(SWT.Selection, new Event());
        // The loading dialog is open while the file loads; the wait for one shell further down
        // sees it closed again.
        assertTrue(Arrays.stream(myDisplay.getShells()).anyMatch(s -> s.getText().equals("FlySpy-Viewer - Lade Datei")));
        waitFor(() -> field(myShell, "Status:").equals("viewing : " + log));
        waitFor(() -> dataSet() == 0);
        waitFor(() -> myDisplay.getShells().length == 1);

        // Sys and GPS times are in seconds, hence the factor 1000; the Time: field below is in
        // milliseconds, hence 1.
        assertEquals(FlySpyViewer.convertTime(SYS_TIME, 1000), field(myShell, "Sys Time:"));
        assertEquals(FlySpyViewer.convertTime(SYS_TIME, 1000), field(myShell, "GPS Time:"));
        assertEquals("00", field(myShell, "Channel #:"));
        assertEquals("00", field(myShell, "Marker #:"));
        // each half second shows its own average: its lines 0 to 4 have 0 to 4 busy channels
        assertEquals("02", field(myShell, "Channels avg (500ms):"));
        // the time of the first half second: the last GPS time (SYS_TIME + 49 s at the relative
        // 50.5 s) less the relative time back to 1 s
        long firstTime = SYS_TIME * 1000 - 500;
        assertEquals(FlySpyViewer.convertTime(firstTime, 1), field(myShell, "Time:"));
        // The channel chart centres its x range on the current time, within 1 ms.
        Range range = channelRange();
        assertEquals(firstTime, (range.lower + range.upper) / 2, 1);
        // on the first line signal, afterglow and average are one curve, the average drawn last
        assertTrue(coloredPixels(chart(0).getPlotArea(), 2) > 0);

        // without any GPS time the system time gives the same times
        Path noGps = writeLog(LINES, false);
        answerFileDialog(noGps);
        menuItem("File", "Lade Log Datei").notifyListeners(SWT.Selection, new Event());
        waitFor(() -> field(myShell, "Status:").equals("viewing : " + noGps));
        // The status text alone does not show that the fields have followed, so settle first.
        settle();
        assertEquals(FlySpyViewer.convertTime(firstTime, 1), field(myShell, "Time:"));

        // a file that is no UTF-8 text is named in the status line
        Path bad = myHome.resolve("bad.log");
        // The byte 0xff never occurs in UTF-8, so reading fails on it.
        Files.write(bad, new byte[] { (byte) 0xff, '\n' });
        answerFileDialog(bad);
        menuItem("File", "Lade Log Datei").notifyListeners(SWT.Selection, new Event());
        waitFor(() -> field(myShell, "Status:").equals("error reading : " + bad));
        // The loading dialog closes after an error too.
        waitFor(() -> myDisplay.getShells().length == 1);
    }

    @Test
    void aLiveScanEndsALogThatStillLoads() throws Exception
    {
        GenericConfig.getInstance().setValue(FlySpyViewer.CFG_RPI_HOST, "127.0.0.1");
        // 30000 lines keep the file reader busy when LiveScan starts.
        answerFileDialog(writeLog(30000, true));
        menuItem("File", "Lade Log Datei").notifyListeners(SWT.Selection, new Event());
        // Read right after the load starts and before LiveScan, so this is the file reader whose
        // thread must end.
        Field reader = FlySpyViewer.class.getDeclaredField("myLogReader");
        reader.setAccessible(true);
        FileLogReader loading = (FileLogReader) reader.get(myViewer);
        select(menuItem("Remote Pi", "LiveScan"));
        // Passes only if starting the live scan ends the file reader's thread.
        waitFor(() -> !loading.myThread.isAlive());
    }

    @Test
    void replayPlaysStepsAndHaltsAtTheEnd() throws Exception
    {
        loadLog();
        Button play = button(myShell, "\u25ba");
        step();
        assertEquals("01", field(myShell, "Channel #:"));
        step();
        // After two steps the data set is 2, and < goes back to 1.
        click(button(myShell, "<"), 0);
        waitFor(() -> dataSet() == 1);

        // >> and << each switch play on (■), and with SHIFT off (►); the speed reads 2 scans/s
        // after >> and 0 after SHIFT with >>.
        click(button(myShell, ">>"), 0);
        assertEquals("\u25a0", play.getText());
        assertEquals("2", field(myShell, "Speed (Scan/s):"));
        click(button(myShell, ">>"), SWT.SHIFT);
        assertEquals("\u25ba", play.getText());
        assertEquals("0", field(myShell, "Speed (Scan/s):"));
        click(button(myShell, "<<"), 0);
        assertEquals("\u25a0", play.getText());
        click(button(myShell, "<<"), SWT.SHIFT);
        assertEquals("\u25ba", play.getText());

        click(play, 0);
        assertEquals("\u25a0", play.getText());
        waitFor(() -> dataSet() > 20);
        click(play, 0);
        assertEquals("\u25ba", play.getText());
        settle();
        int halted = dataSet();
        settle();
        // The same data set across two settles shows that stopping holds.
        assertEquals(halted, dataSet());

        click(play, 0);
        // Playing on halts by itself at the last log line, 499, and the button shows ► again.
        waitFor(() -> dataSet() == LINES - 1 && play.getText().equals("\u25ba"));
    }

    @Test
    void keysWheelAndDragMoveThePosition() throws Exception
    {
        loadLog();
        // SHIFT moves 35 lines, no modifier 1 and CTRL 350: 0 → 35 → 34 → 384 → 349.
        sendToPlot(SWT.KeyDown, SWT.ARROW_RIGHT, SWT.SHIFT, 0, 0);
        waitFor(() -> dataSet() == 35);
        sendToPlot(SWT.KeyDown, SWT.ARROW_LEFT, 0, 0, 0);
        waitFor(() -> dataSet() == 34);
        sendToPlot(SWT.KeyDown, SWT.ARROW_RIGHT, SWT.CTRL, 0, 0);
        waitFor(() -> dataSet() == 384);
        sendToPlot(SWT.KeyDown, SWT.ARROW_LEFT, SWT.SHIFT, 0, 0);
        waitFor(() -> dataSet() == 349);

        Range before = channelRange();
        // CTRL with the wheel zooms, so the x range narrows.
        sendToPlot(SWT.MouseWheel, 0, SWT.CTRL, 3, 0);
        Range zoomed = channelRange();
        assertTrue(zoomed.upper - zoomed.lower < before.upper - before.lower);

        // A negative wheel count moves forward.
        sendToPlot(SWT.MouseWheel, 0, 0, -3, 0);
        waitFor(() -> dataSet() > 349);
        int wheeled = dataSet();
        // Dragging 200 pixels to the right moves back.
        sendToPlot(SWT.MouseDown, 0, 0, 0, 100);
        sendToPlot(SWT.MouseMove, 0, 0, 0, 300);
        sendToPlot(SWT.MouseUp, 0, 0, 0, 300);
        waitFor(() -> dataSet() < wheeled);
    }

    /** the pixels of aControl whose colour is mostly blue (0), green (1) or red (2) */
    int coloredPixels(Control aControl, int aColor)
    {
        // The control is painted into an offscreen image so its pixels can be read.
        Image image = new Image(myDisplay, aControl.getSize().x, aControl.getSize().y);
        GC gc = new GC(image);
        aControl.print(gc);
        gc.dispose();
        ImageData data = image.getImageData();
        // ImageData is a separate copy, so the image can be disposed before the loop.
        image.dispose();
        int count = 0;
        for (int y = 0; y < data.height; y++)
            for (int x = 0; x < data.width; x++)
            {
                RGB rgb = data.palette.getRGB(data.getPixel(x, y));
                int[] c = { rgb.blue, rgb.green, rgb.red };
                // The index order is blue, green, red; for aColor 2, red must exceed 150 while
                // blue and green stay below 100.
                if (c[aColor] > 150 && c[(aColor + 1) % 3] < 100 && c[(aColor + 2) % 3] < 100)
                    count++;
            }
        return count;
    }

    @Test
    void signalCurvesSwitchOffAndOn() throws Exception
    {
        loadLog();
        // from line 40 on the three curves differ: the signal has up to 5 busy channels, the
        // afterglow keeps the 9 of line 39, the average of the lines read lies between them
        sendToPlot(SWT.KeyDown, SWT.ARROW_RIGHT, SWT.SHIFT, 0, 0);
        waitFor(() -> dataSet() == 35);
        while (dataSet() < 40)
            step();
        String[] curves = { "Signal Kurve ein/aus", "Nachleucht Kurve ein/aus", "Mittelwert Kurve ein/aus" };
        for (int color = 0; color < 3; color++)
        {
            assertTrue(coloredPixels(chart(0).getPlotArea(), color) > 0, curves[color]);
            select(menuItem("Kurven", "Signal Kurve", curves[color]));
            // A step after each menu change redraws the chart before the pixels are counted.
            step();
            assertEquals(0, coloredPixels(chart(0).getPlotArea(), color), curves[color]);
            select(menuItem("Kurven", "Signal Kurve", curves[color]));
            step();
            assertTrue(coloredPixels(chart(0).getPlotArea(), color) > 0, curves[color]);
        }
    }

    void step()
    {
        // The target is read before the click, so a fast update cannot be missed.
        int next = dataSet() + 1;
        click(button(myShell, ">"), 0);
        waitFor(() -> dataSet() == next);
    }

    Shell dialog(String aTitle)
    {
        waitFor(() -> Arrays.stream(myDisplay.getShells()).anyMatch(s -> s.isVisible() && s.getText().equals(aTitle)));
        // Only visible shells count, so a dialog that was closed but not disposed is ignored.
        return Arrays.stream(myDisplay.getShells()).filter(s -> s.isVisible() && s.getText().equals(aTitle))
                .findFirst().get();
    }

    Text settingField(Shell aDialog, String aLabel)
    {
        Label label = find(aDialog, Label.class, l -> l.getText().equals(aLabel));
        if (label == null)
            return null;
        List<Control> siblings = Arrays.asList(label.getParent().getChildren());
        // The Text is taken as the control right after its label among the parent's children.
        return (Text) siblings.get(siblings.indexOf(label) + 1);
    }

    @Test
    void chartSettingsSaveOrCancel() throws Exception
    {
        GenericConfig config = GenericConfig.getInstance();
        // abc fails the INTEGER check, so the dialog leaves that item out.
        config.setValue(FlySpyViewer.CFG_CHART_SPECTRAL_REFRESH, "abc");
        select(menuItem("Kurven", "Kurven-Einstellungen"));
        Shell dialog = dialog("FlySpy-Viewer Konfiguration");
        assertNotNull(settingField(dialog, "Anzahl Messungen für Nachleuchtkurve"));
        // an item whose stored value does not fit its type is left out
        assertNull(settingField(dialog, "Refreshrate Spektralkurve"));
        Text threshold = settingField(dialog, "Signalschwellwert (in dBm)");
        assertEquals("-95", threshold.getText());
        threshold.setText("-40");
        // Cancel drops the edited -40.
        button(dialog, "Abbrechen").notifyListeners(SWT.Selection, new Event());
        waitFor(() -> !dialog.isVisible());
        assertEquals(-95, config.getIntValue(FlySpyViewer.CFG_CHART_CHANNEL_COUNT_THRESHOLD));

        config.setValue(FlySpyViewer.CFG_CHART_SPECTRAL_REFRESH, "2");
        select(menuItem("Kurven", "Kurven-Einstellungen"));
        Shell second = dialog("FlySpy-Viewer Konfiguration");
        // a field that is no number changes no setting: a message box says so, the dialog stays
        settingField(second, "Anzahl Messungen für Nachleuchtkurve").setText("7");
        // -4O ends in the letter O, so it is not a number.
        settingField(second, "Signalschwellwert (in dBm)").setText("-4O");
        // The message box is answered before Speichern is pressed.
        answerMessageBox();
        button(second, "Speichern").notifyListeners(SWT.Selection, new Event());
        settle();
        assertTrue(second.isVisible());
        // The valid 7 is not stored either: one bad field rejects the whole save.
        assertEquals(50, config.getIntValue(FlySpyViewer.CFG_CHART_SPECTRAL_AFTERGLOW_COUNT));
        assertEquals(-95, config.getIntValue(FlySpyViewer.CFG_CHART_CHANNEL_COUNT_THRESHOLD));
        settingField(second, "Anzahl Messungen für Nachleuchtkurve").setText("50");
        settingField(second, "Signalschwellwert (in dBm)").setText("-40");
        button(second, "Speichern").notifyListeners(SWT.Selection, new Event());
        waitFor(() -> !second.isVisible());
        Field title = Chart.Title.class.getDeclaredField("myText");
        title.setAccessible(true);
        // The channel chart's title shows the new threshold at once.
        assertEquals("Belegungskurve #-Kanäle > -40 dBm gemittellt über 500ms", title.get(chart(1).getTitle()));

        loadLog();
        step();
        // the one channel at -50 dBm is below the new threshold
        assertEquals("00", field(myShell, "Channel #:"));
        // Reloading rereads the file, so -40 here shows it was saved; -95 would come back only if
        // the key were missing.
        assertEquals(-40, GenericConfig.getInstance("FlySpy-Viewer").getIntValue(
                FlySpyViewer.CFG_CHART_CHANNEL_COUNT_THRESHOLD, -95, "", ""));
    }

    @Test
    void remotePiSettingsMaskAndStoreThePassword() throws Exception
    {
        GenericConfig.getInstance().setValue(FlySpyViewer.CFG_RPI_HOST, "127.0.0.1");
        select(menuItem("Remote Pi", "Einstellungen"));
        Shell dialog = dialog("FlySpy-Viewer Konfiguration");
        Text password = settingField(dialog, "Passwort");
        // The password field masks its input.
        assertTrue((password.getStyle() & SWT.PASSWORD) != 0);
        // The dialog shows the decrypted default.
        assertEquals("<password>", password.getText());
        assertEquals("127.0.0.1", settingField(dialog, "Remote Pi Adresse").getText());
        password.setText("geheim");
        button(dialog, "Speichern").notifyListeners(SWT.Selection, new Event());
        waitFor(() -> !dialog.isVisible());
        // Only the encrypted form reaches the file.
        assertFalse(Files.readString(myHome.resolve(".FlySpy-Viewer.properties")).contains("geheim"));
        GenericConfig config = GenericConfig.getInstance("FlySpy-Viewer");
        // The stored value wins over the default and is decrypted with the key file in myHome.
        assertEquals("geheim", config.getCipherValue(FlySpyViewer.CFG_RPI_PW, "<password>", "", ""));
        assertEquals("geheim", config.getValue(FlySpyViewer.CFG_RPI_PW));
    }

    @Test
    void aboutShowsTextAndImages()
    {
        select(menuItem("Help", "About"));
        Shell about = dialog("FlySpy-Viewer");
        assertNotNull(find(about, Label.class, l -> l.getText().equals("About FlySpy-Viewer")));
        assertNotNull(find(about, Label.class, l -> l.getText().startsWith("FlySpy-Viewer, Version: V 0.9")));
        List<Label> images = new ArrayList<>();
        // Collects every label with an image; the predicate stays false, so all are visited.
        find(about, Label.class, l -> l.getImage() != null && !images.add(l));
        assertEquals(2, images.size());
    }

    @Test
    void uiShowsItsTwoFields()
    {
        Shell shell = new Shell(myDisplay);
        // UI is built alone on a fresh shell, without the viewer.
        new UI().createControls(shell);
        shell.pack();
        shell.open();
        assertEquals("17.10.14 03:45:15", field(shell, "Sys Time:"));
        assertEquals("17.10.14 03:45:15", field(shell, "GPS Time:"));
    }
}
