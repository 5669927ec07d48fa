/*
 * Runs the viewer on the test thread, which owns its display: startViewer builds the configuration
 * before the window and opens the first shell, and closeViewer dispatches what is still queued
 * before disposing the display. Tests fire the Show, Selection and key events that user input
 * would cause. They run the event loop with settle or waitFor until the viewer has reacted, and
 * read widgets back with find, button and field.
 */
package de.zalveto.flyspy;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the viewer as FlySpyViewer.main does, with its settings in a temporary home, and drives
 * its widgets as a user would.
 */
abstract class ViewerTestBase
{
    @TempDir
    Path myHome;

    FlySpyViewer myViewer;

    Display myDisplay;

    Shell myShell;

    @BeforeEach
    void startViewer()
    {
        System.setProperty("user.home", myHome.toString());
        myViewer = new FlySpyViewer();
        myViewer.initConfig();
        myViewer.createWindow();
        myDisplay = Display.getCurrent();
        // Display.getCurrent gives the display of this thread, so createWindow must have created
        // it here; the first shell it reports is taken as the main window.
        myShell = myDisplay.getShells()[0];
        myShell.open();
    }

    @AfterEach
    void closeViewer()
    {
        settle();
        myDisplay.dispose();
    }

    /** lets the reader threads show what they have read */
    void settle()
    {
        // The pause gives background threads time to queue their updates; waitFor then dispatches
        // until readAndDispatch finds nothing left, still bounded by its 20 s limit.
        sleep(500);
        waitFor(() -> !myDisplay.readAndDispatch());
    }

    /** runs the event loop until aCondition holds, at most 20 s */
    void waitFor(BooleanSupplier aCondition)
    {
        // The condition is tested before any dispatch, so one that already holds returns at once;
        // otherwise the test fails with "timed out" once 20000 ms have passed.
        long end = System.currentTimeMillis() + 20000;
        while (!aCondition.getAsBoolean())
        {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            // readAndDispatch gives false only when the queue is empty; only then does the loop
            // pause 10 ms, so pending events are handled without delay and an idle loop doesn't
            // spin.
            if (!myDisplay.readAndDispatch())
                sleep(10);
        }
    }

    static void sleep(long aMillis)
    {
        try
        {
            Thread.sleep(aMillis);
        }
        catch (InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** the menu item at the path of texts, each menu shown before it is searched */
    MenuItem menuItem(String... aPath)
    {
        Menu menu = myShell.getMenuBar();
        MenuItem found = null;
        for (String text : aPath)
        {
            if (found != null)
                menu = found.getMenu();
            // Show is sent first so that menus which fill their items when shown have them. Texts
            // match as prefixes and the last match wins: among Open and Open Recent, the text Open
            // picks Open Recent.
            menu.notifyListeners(SWT.Show, new Event());
            found = null;
            for (MenuItem item : menu.getItems())
                if (item.getText().startsWith(text))
                    found = item;
            assertNotNull(found, text);
        }
        return found;
    }

    void select(MenuItem aItem)
    {
        // notifyListeners doesn't change the item's state, so a check item is toggled first for
        // its listeners to read the new selection.
        if ((aItem.getStyle() & SWT.CHECK) != 0)
            aItem.setSelection(!aItem.getSelection());
        aItem.notifyListeners(SWT.Selection, new Event());
    }

    void click(Button aButton, int aStateMask)
    {
        Event event = new Event();
        event.stateMask = aStateMask;
        aButton.notifyListeners(SWT.Selection, event);
    }

    /** answers the next file dialog as a user would: Ctrl+L, the path, Enter */
    void answerFileDialog(Path aFile)
    {
        // A file dialog runs its own event loop and blocks the caller, so this must be called
        // before the action that opens it; the timers fire inside that loop: Ctrl+L at 2 s for the
        // location field, the path typed at 3 s, Enter at 4 s.
        myDisplay.timerExec(2000, () -> {
            post(SWT.CTRL, '\0', SWT.KeyDown);
            post(0, 'l', SWT.KeyDown);
            post(0, 'l', SWT.KeyUp);
            post(SWT.CTRL, '\0', SWT.KeyUp);
        });
        myDisplay.timerExec(3000, () -> {
            for (char c : aFile.toString().toCharArray())
            {
                post(0, c, SWT.KeyDown);
                post(0, c, SWT.KeyUp);
            }
        });
        myDisplay.timerExec(4000, () -> {
            post(SWT.CR, '\0', SWT.KeyDown);
            post(SWT.CR, '\0', SWT.KeyUp);
        });
    }

    /** closes the next message box with Enter, as a user would */
    void answerMessageBox()
    {
        myDisplay.timerExec(2000, () -> {
            post(SWT.CR, '\0', SWT.KeyDown);
            post(SWT.CR, '\0', SWT.KeyUp);
        });
    }

    private void post(int aKeyCode, char aCharacter, int aType)
    {
        Event event = new Event();
        event.type = aType;
        event.keyCode = aKeyCode;
        event.character = aCharacter;
        // Display.post feeds the event into the platform's input queue, so it reaches a focused
        // native dialog, unlike notifyListeners, which only calls SWT listeners.
        myDisplay.post(event);
    }

    static <T extends Control> T find(Composite aRoot, Class<T> aType, Predicate<T> aTest)
    {
        for (Control child : aRoot.getChildren())
        {
            // Depth first: a matching composite is returned before its children are searched, and
            // the first match in child order wins.
            if (aType.isInstance(child) && aTest.test(aType.cast(child)))
                return aType.cast(child);
            if (child instanceof Composite)
            {
                T found = find((Composite) child, aType, aTest);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    Button button(Composite aRoot, String aText)
    {
        Button button = find(aRoot, Button.class, b -> b.getText().equals(aText));
        assertNotNull(button, aText);
        return button;
    }

    /** the text of the field beside the label aLabel */
    String field(Composite aRoot, String aLabel)
    {
        Label label = find(aRoot, Label.class, l -> l.getText().equals(aLabel));
        assertNotNull(label, aLabel);
        Control[] siblings = label.getParent().getChildren();
        // The next sibling in creation order is read as the value; it must be a Text or Label,
        // else the cast throws, and a label with no later sibling gives null.
        for (int i = 0; i < siblings.length - 1; i++)
            if (siblings[i] == label)
                return siblings[i + 1] instanceof Text ? ((Text) siblings[i + 1]).getText()
                        : ((Label) siblings[i + 1]).getText();
        return null;
    }
}
