package de.zalveto.utils.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Config dialog that shows one text field per valid config item, grouped by key prefix. Save
 * writes the fields back and notifies the listeners.
 */
public class GenericConfigWidget {
  private static final Logger ourLogger = Logger.getLogger(GenericConfigWidget.class.getName());
  
  static GenericConfig ourConfig = GenericConfig.getInstance();
  
  protected Shell myShell = null;
  
  Composite myAddOns;
  Composite myGroupsComposite;
  // alle config Options, die in der Applikation konfiguriert werden können
  protected final Map<String,Text> myNewValues = new HashMap<String,Text>();
    
  /**
   * Constructor for the config dialog without window icon
   * @param aParent
   */
  public GenericConfigWidget(Shell aParent) {
    this(aParent,null);
  }
  
  /**
   * Constructor for the config dialog
   * 
   * 
   * @param aParent
   * @param aWindowIcon
   */
  public GenericConfigWidget(Shell aParent, Image aWindowIcon) {
    // A new top-level shell on the parent's display, not a child shell of aParent.
    myShell = new Shell(aParent.getDisplay());
    myShell.setSize(400, 400);
    myShell.setImage(aWindowIcon);
    myShell.setText(ourConfig.getApplicationName() + " Konfiguration");
   
    // This must run first because addConfigGroup adds its groups to myGroupsComposite.
    createContents();
    myShell.pack();
  }
  
  /**
   * Adds a group for items whose keys start with aKeyFilter; null takes every item. If a key
   * appears in several groups, only its last text field is saved.
   */
  public void addConfigGroup(String aTitle, String aKeyFilter) {
    Group configs = new Group(myGroupsComposite, SWT.SHADOW_ETCHED_IN);
    configs.setText(aTitle);
    GridLayout configsLayout = new GridLayout(3, false);
    configs.setLayout(configsLayout);
    
    // add SWT controls for all matching Config Items
    for (String key: ourConfig.getItems())
      {
        if (aKeyFilter!=null) {
          // skip items not matching the group filter
          if (!key.startsWith(aKeyFilter))
            continue;
        }
        
        GenericConfigItem item = ourConfig.getGenericValue(key);
        if (item==null)
          {
            ourLogger.severe("no config item found for : " + key);
            continue;
          }
        // Invalid items get no field, so Save never writes them.
        if (!item.check()) {
          // item is invalid -> don't use it
          ourLogger.severe("config item invalid : " + item);
          continue;
        }
        // add label describing the config item value
        Label itemLabel = new Label(configs, SWT.NONE);
        itemLabel.setText(item.getLabel());
        GridData gridData = new GridData();
        gridData.horizontalAlignment = GridData.END;
        gridData.widthHint = 300;
        itemLabel.setLayoutData(gridData);
  
        Text valueText;
        // Encrypted items are shown masked from getCipherValue and saved back through
        // setCipherValue.
        if (item.getType()==GenericConfigItem.Type.ENCRYPT)
          {
            ourLogger.info("PW:" + item);
            valueText = new Text(configs, SWT.SINGLE|SWT.PASSWORD);
            valueText.setText(ourConfig.getCipherValue(key));
          }
        else
          {
            valueText = new Text(configs, SWT.SINGLE);
            valueText.setText(item.getValue());
          }          
        gridData = new GridData();
        gridData.horizontalAlignment = SWT.FILL;
        valueText.setLayoutData(gridData);
        // Width is the preferred width of the current text plus 100 pixels. For example, 80
        // becomes 180, which leaves room to type.
        Point p = valueText.computeSize(-1,-1);
        gridData.widthHint = p.x+100;
        
        myNewValues.put(key,valueText);
        
        Label itemDescr = new Label(configs, SWT.NONE);
        itemDescr.setText(" : " + item.getDescription());
        gridData = new GridData();
        gridData.horizontalAlignment = SWT.FILL;
        itemDescr.setLayoutData(gridData);
      }
    
    myShell.pack();
  }
  

  /**
   * Create contents of the dialog.
   */
  private void createContents() {
    RowLayout rowLayout = new RowLayout();
		rowLayout.wrap = false;
		rowLayout.pack = false;
		rowLayout.justify = true;
		rowLayout.type = SWT.VERTICAL;
		rowLayout.marginLeft = 5;
		rowLayout.marginTop = 5;
		rowLayout.marginRight = 5;
		rowLayout.marginBottom = 5;
		rowLayout.spacing = 0;
		myShell.setLayout(rowLayout);
    
		// platz für die allgemeinen Konfigs (z.B. Benutzername)
    myGroupsComposite = new Composite(myShell, SWT.NONE);
		FillLayout fillLayout = new FillLayout(SWT.VERTICAL);
		myGroupsComposite.setLayout(fillLayout);

    // platz für eine plugin spezifischen oberfläche etc.
		// wird nur befüllt wenn er gebraucht wird
		myAddOns = new Composite(myShell, SWT.NONE);

    
		Composite buttons = new Composite(myShell, SWT.NONE);
		RowLayout buttonLayout = new RowLayout();
		buttonLayout.type = SWT.HORIZONTAL;
		buttons.setLayout(buttonLayout);

		Button save = new Button(buttons, SWT.PUSH);
    save.setText("Speichern");
    save.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent event) {
        ourLogger.log(Level.INFO, "save");
        // a field that is no number changes nothing: the user is told and the dialog stays open
        for (String key : myNewValues.keySet() )
          {
            GenericConfigItem item = ourConfig.getGenericValue(key);
            try {
              if (item.getType() == GenericConfigItem.Type.INTEGER)
                Integer.parseInt(myNewValues.get(key).getText());
            } catch (NumberFormatException e) {
              MessageBox box = new MessageBox(myShell, SWT.ICON_ERROR | SWT.OK);
              box.setMessage(item.getLabel() + ": keine ganze Zahl");
              box.open();
              return;
            }
          }
        for (String key : myNewValues.keySet() )
          {
            GenericConfigItem item = ourConfig.getGenericValue(key);
            Text textWidget = myNewValues.get(key);
            switch (item.getType()) {
            case INTEGER:
              // checked above, so every integer field is a number here
              ourConfig.setIntValue(key, new Integer(textWidget.getText()));
              break;
            case ENCRYPT:
              ourConfig.setCipherValue(key, textWidget.getText());
              break;
            default:
              ourConfig.setValue(key, textWidget.getText());
            }

          }
        // close only queues the hiding, so the shell hides after the save and the listeners have
        // run.
        close();
        ourConfig.saveConfig();
        notifyListener();
      }

    });
		
    Button cancel = new Button(buttons, SWT.PUSH);
    cancel.setText("Abbrechen");
    cancel.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent event) {
        ourLogger.log(Level.INFO, "cancel");
        close();
      }
      
    });
    // Pressing Enter in the dialog triggers cancel, not save.
    myShell.setDefaultButton(cancel);
  }

  /**
   * 
   * @return eine composite, in die eine GUI zum Konfigurieren von anderen Dingen gehängt werden kann
   */
  public Composite getAddOnComposite() {
    return myAddOns;
  }

  /**
   * show the dialog
   */
  public void open() {
    myShell.layout();
    myShell.pack();
    myShell.setVisible(true);
    myShell.setActive();
  }

  /**
   * close the Window
   */
  public void close() {
    // The shell is hidden, not disposed, so open() can show it again with the same fields.
    Display.getDefault().asyncExec(new Runnable() {
      public void run() {
        myShell.setVisible(false);
      }
    });    
  }
  
  /**
   * Tries to figure out if the dialog is still open
   * @return true, if it's open
   */
  public boolean isOpen() {
    // Stays true until the runnable queued by close has run.
    return myShell.isVisible();
  }

  // listener for event, if the config was saved
  List<GenericConfigChangedListener> myFinishListener = new ArrayList<GenericConfigChangedListener>();
  public void addDialogChangedListener(GenericConfigChangedListener aListener) {
    myFinishListener.add(aListener);
  }
  /**
   * Called only after a save, in the order the listeners were registered.
   */
  void notifyListener() {
    for (GenericConfigChangedListener listener : myFinishListener) {
      listener.changed();
    }
  }

}
