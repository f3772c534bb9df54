package de.elbelio.tourenplaner.common.util;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.gui.UiClick;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * Context für das Erzeugen und Hinzufügen von Menü-Elementen in bestimmte Menüs
 */
public class MenuCreationHelper {

    /**
     * All created items send their events to this listener, which looks up the action in menuitems
     * by the item.
     */
    final ActionListener app;
    final Map<JComponent, UiClick.WithArg> menuitems;
    /**
     * Optional. When non-null, items are also registered here by their function's Uuid, and each
     * Uuid may appear only once.
     */
    final Map<String, JMenuItem> functionMenus;

    public MenuCreationHelper(ActionListener app, Map<JComponent, UiClick.WithArg> menuitems,
            Map<String, JMenuItem> functionMenus) {
        this.app = app;
        this.menuitems = menuitems;
        this.functionMenus = functionMenus;
    }

    /**
     * Fügt ein MenuItem ohne Symbole hinzu
     * @param menu Menu, in das ein Item eingefügt werden soll
     * @param textKey Key für Strings.properties in TPStrings.properties
     * @param uiClickParam Parameter, mit dem die Funktion später aufgerufen wird
     * @param acc_char Character für Accelerator
     * @param acc_mod Modifiers für Accelerator
     * @param mnemonic Mnemonic, Alt-Taste dazu
     * @param fkt Funktion aus UiClick
     * @return neu erstelltes MenuItem
     */
    public JMenuItem insertMenuItem(JMenu menu, String textKey, String uiClickParam, int acc_char, int acc_mod,
            int mnemonic, UiClick fkt) {
        return insertMenuItem(menu, textKey, null, uiClickParam, acc_char, acc_mod, mnemonic, fkt);
    }

    /**
     * Fügt ein MenuItem mit Symbol hinzu
     * @param menu Menu, in das ein Item eingefügt werden soll
     * @param textKey Key für Strings.properties in TPStrings.properties
     * @param symbol Dateiname in Ressourcen (ohne Pfad)
     * @param uiClickParam Parameter, mit dem die Funktion später aufgerufen wird
     * @param acc_char Character für Accelerator
     * @param acc_mod Modifiers für Accelerator
     * @param mnemonic Mnemonic, Alt-Taste dazu
     * @param fkt Funktion aus UiClick
     * @return neu erstelltes MenuItem
     */
    public JMenuItem insertMenuItem(JMenu menu, String textKey, String symbol, String uiClickParam, int acc_char,
            int acc_mod, int mnemonic, UiClick fkt) {
        Icon icon = symbol == null ? null : TourenplanerApp.getImageIcon(symbol);
        JMenuItem menuitem = new JMenuItem(getText(textKey), icon);
        // -1 means no accelerator or mnemonic. It is the value the short overloads pass.
        if (acc_char != -1)
            menuitem.setAccelerator(KeyStroke.getKeyStroke(acc_char, acc_mod));

        if (mnemonic != -1)
            menuitem.setMnemonic(mnemonic);

        menuitem.addActionListener(app);

        // A null menu creates and registers the item without adding it anywhere.
        if (menu != null)
            menu.add(menuitem);

        // Plain items are not put into functionMenus, so they are not checked for duplicate Uuids.
        menuitems.put(menuitem, fkt.withArg(uiClickParam));

        return menuitem;
    }

    /**
     * Fügt ein MenuItem hinzu, welches in Form von einem Key angegeben wird.
     * @param menu Menu, in das das MenuItem eingefügt wird
     * @param Text Bezeichnungs-Key
     * @param fkt Funktion aus UiClick
     * @return Neu erstelltes MenuItem
     */
    public JMenuItem insertMenuItem(JMenu menu, String Text, UiClick fkt) {
        return insertMenuItem(menu, Text, null, -1, 0, -1, fkt);
    }

    /**
     * Fügt ein RadioButtonMenuItem mit Symbol hinzu
     * @param menu Menu, in das das Item gehängt werden soll
     * @param group ButtonGroup für das Item
     * @param selected Wird das Item als 'selected' markiert ?
     * @param textKey Label-Key
     * @param symbol Symbol aus den Ressourcen
     * @param fkt Funktion aus UiClick
     * @param uiClickParam Parameter, mit dem die Funktion später aufgerufen wird
     * @return Neues RadioButtonMenuItem
     */
    public JRadioButtonMenuItem insertRadioButtonSymbolMenuItem(JMenu menu, ButtonGroup group, boolean selected,
            String textKey, String symbol, UiClick fkt, String uiClickParam) {
        return insertRadioButtonMenuItem(menu, group, selected, textKey, symbol, uiClickParam, -1, 0, -1, fkt);
    }

    /**
     * Fügt ein MenuItem mit einem Parameter hinzu
     * @param menu Menu, in das das neue MenuItem eingehängt wird
     * @param Text Bezeichnungs-Key
     * @param uiClickParam Parameter welcher später beim Handling der Funktion angegeben wird
     * @param fkt Funktion aus UiClick
     * @return Neues MenuItem
     */
    public JMenuItem insertMenuItem(JMenu menu, String Text, String uiClickParam, UiClick fkt) {
        return insertMenuItem(menu, Text, null, uiClickParam, -1, 0, -1, fkt);
    }

    /**
     * Fügt ein RadioButtonMenuItem ohne Symbol hinzu
     * @param menu Menu, in das das Item gehängt werden soll
     * @param group ButtonGroup für das Item
     * @param selected Wird das Item als 'selected' markiert ?
     * @param textKey Label-Key
     * @param param Parameter, mit dem die Funktion später aufgerufen wird
     * @param acc_char Accelerator Char
     * @param acc_mod Accelerator Keys
     * @param mnemonic Alt-Mnemonic
     * @param uiClick Funktion aus UiClick
     * @return Neues RadioButtonMenuItem
     */
    public JRadioButtonMenuItem insertRadioButtonMenuItem(JMenu menu, ButtonGroup group, boolean selected,
            String textKey, String param, int acc_char, int acc_mod, int mnemonic, UiClick uiClick) {
        return insertRadioButtonMenuItem(menu, group, selected, textKey, null, param, acc_char, acc_mod, mnemonic,
                uiClick);
    }

    /**
     * Fügt ein RadioButtonMenuItem hinzu
     * @param menu Menu, in das das Item gehängt werden soll
     * @param group ButtonGroup für das Item
     * @param selected Wird das Item als 'selected' markiert ?
     * @param textKey Label-Key
     * @param symbol Symbol aus den Ressourcen, oder null
     * @param param Parameter, mit dem die Funktion später aufgerufen wird
     * @param acc_char Accelerator Char
     * @param acc_mod Accelerator Keys
     * @param mnemonic Alt-Mnemonic
     * @param uiClick Funktion aus UiClick
     * @return Neues RadioButtonMenuItem
     */
    public JRadioButtonMenuItem insertRadioButtonMenuItem(JMenu menu, ButtonGroup group, boolean selected,
            String textKey, String symbol, String param, int acc_char, int acc_mod, int mnemonic, UiClick uiClick) {
        Icon icon = symbol == null ? null : TourenplanerApp.getImageIcon(symbol);
        JRadioButtonMenuItem menuitem = new JRadioButtonMenuItem(getText(textKey), icon);
        menuitem.setSelected(selected);
        if (acc_char != -1)
            menuitem.setAccelerator(KeyStroke.getKeyStroke(acc_char, acc_mod));

        if (mnemonic != -1)
            menuitem.setMnemonic(mnemonic);

        menuitem.addActionListener(app);
        // group must not be null. The item is added to it before it is registered.
        group.add(menuitem);

        if (menu != null)
            menu.add(menuitem);

        UiClick.WithArg key = uiClick.withArg(param);
        menuitems.put(menuitem, key);
        addToFunctionMenus(key.getUuid(), menuitem);

        return menuitem;
    }

    /**
     * Fügt ein MenuItem mit Trigger-function hinzu
     * @param menu Menu, in das das Item gehängt werden soll
     * @param textKey Label-Key
     * @param symbol Symbol aus den Ressourcen
     * @param onTriggered Funktion, die bei Klick gerufen werden soll
     * @return MenuItem
     */
    public JMenuItem insertTriggerItem(JMenu menu, String textKey, String symbol, Runnable onTriggered) {
        return insertTriggerItem(menu, textKey, symbol, -1, 0, -1, onTriggered);
    }

    /**
     * Fügt ein MenuItem mit Trigger-function hinzu
     * @param menu Menu, in das das Item gehängt werden soll
     * @param textKey Label-Key
     * @param symbol Symbol aus den Ressourcen
     * @param acc_char Accelerator Char
     * @param acc_mod Accelerator Keys
     * @param mnemonic Alt-Mnemonic
     * @param onTriggered Funktion, die bei Klick gerufen werden soll
     * @return MenuItem, oder null ohne Trigger-function
     */
    public JMenuItem insertTriggerItem(JMenu menu, String textKey, String symbol, int acc_char, int acc_mod,
            int mnemonic, Runnable onTriggered) {
        // With no callback, nothing is created or registered, and callers must handle the null
        // result.
        if (onTriggered == null) {
            return null;
        }
        Icon icon = symbol == null ? null : TourenplanerApp.getImageIcon(symbol);
        JMenuItem menuitem = new JMenuItem(getText(textKey), icon);
        if (acc_char != -1)
            menuitem.setAccelerator(KeyStroke.getKeyStroke(acc_char, acc_mod));

        if (mnemonic != -1)
            menuitem.setMnemonic(mnemonic);

        menuitem.addActionListener(app);

        if (menu != null)
            menu.add(menuitem);

        UiClick.WithArg key = new UiClick.WithArg(onTriggered);
        menuitems.put(menuitem, key);
        addToFunctionMenus(key.getUuid(), menuitem);

        return menuitem;
    }

    /**
     * Fügt ein RadioButtonMenuItem ohne Symbol und ohne Accelerator hinzu
     * @param menu Menu, in das das Item gehängt werden soll
     * @param group ButtonGroup für das Item
     * @param bSelected Wird das Item als 'selected' markiert ?
     * @param Text Label-Key
     * @param uiClickParam Parameter, der der aufgerufenen Funktion mitgegeben wird
     * @param fkt Funktion aus UiClick
     * @return Neues RadioButtonMenuItem
     */
    public JRadioButtonMenuItem insertRadioButtonMenuItem(JMenu menu, ButtonGroup group, boolean bSelected,
            String Text, String uiClickParam, UiClick fkt) {
        return insertRadioButtonMenuItem(menu, group, bSelected, Text, uiClickParam, -1, 0, -1, fkt);
    }

    /**
     * Fügt ein CheckBoxMenuItem hinzu
     * @param menu Menu, in das es eingefügt werden soll
     * @param bSelected Wird das Item als 'selected' markiert ?
     * @param textKey Label-Key
     * @param arg Parameter, mit dem die Funktion später aufgerufen wird
     * @param acc_char Accelerator Char
     * @param acc_mod Accelerator Keys
     * @param mnemonic Alt-Mnemonic
     * @param uiClick Funktion aus UiClick
     * @return Neu erzeugtes Item
     */
    public JCheckBoxMenuItem insertCheckBoxMenuItem(JMenu menu, boolean bSelected, String textKey, String arg,
            int acc_char, int acc_mod, int mnemonic, UiClick uiClick) {
        JCheckBoxMenuItem menuitem = new JCheckBoxMenuItem(getText(textKey), bSelected);

        if (acc_char != -1) {
            menuitem.setAccelerator(KeyStroke.getKeyStroke(acc_char, acc_mod));
        }

        if (mnemonic != -1) {
            menuitem.setMnemonic(mnemonic);
        }

        menuitem.addActionListener(app);

        if (menu != null)
            menu.add(menuitem);

        UiClick.WithArg fkt = uiClick.withArg(arg);
        menuitems.put(menuitem, fkt);
        addToFunctionMenus(fkt.getUuid(), menuitem);

        return menuitem;
    }

    /**
     * Fügt ein CheckBoxMenuItem ohne Parameter hinzu
     * @param menu Menu, in das das MenuItem eingefügt werden soll
     * @param selected Item selektiert ?
     * @param textKey Label-Key
     * @param uiClick Funktion, die bei Klick gerufen wird
     * @return Neues CheckBoxMenuItem
     */
    public JCheckBoxMenuItem insertCheckBoxMenuItem(JMenu menu, boolean selected, String textKey, UiClick uiClick) {
        return insertCheckBoxMenuItem(menu, selected, textKey, null, -1, 0, -1, uiClick);
    }

    /**
     * Merkt sich das Item unter seiner Uuid in der Lookup-Map, falls vorhanden
     * @param key Uuid der Funktion
     * @param menuitem Menu-Item
     */
    private void addToFunctionMenus(String key, JMenuItem menuitem) {
        if (functionMenus != null) {
            // A second item for the same function Uuid fails fast instead of silently replacing
            // the first lookup entry.
            if (functionMenus.containsKey(key)) {
                throw new IllegalArgumentException("Funktion mit Uuid " + key + " mehrfach verwendet !");
            }
            functionMenus.put(key, menuitem);
        }
    }

    private static String getText(String key) {
        String text = TPStrings.get(key);
        // A missing or empty translation shows the key itself, so a gap in the resources stays
        // visible.
        return OtherUtils.isEmpty(text) ? key : text;
    }

    /**
     * A null family name gives the default font. The label is disabled and grey, so it reads as a
     * section title and not as a menu entry.
     */
    private static final Font headlineFont = new Font((String)null, Font.PLAIN, 12);
    private static final EmptyBorder headlineMargins = new EmptyBorder(0, 6, 0, 10);

    public void insertHeadline(JMenu menu, String textKey) {
        final JLabel item = new JLabel(TPStrings.get(textKey));
        item.setBorder(headlineMargins);
        item.setFont(headlineFont);
        item.setForeground(Color.LIGHT_GRAY);
        item.setEnabled(false);
        menu.add(item);
    }
}
