/*
 * Builds a Swing form that gathers server connection details, credentials, scan paths and project
 * mapping for a scan, and hands them back as a map from option name to entered text. Construction
 * runs in a fixed order: field labels first, then one input component per label, then values saved
 * by an earlier run, then caller presets, then the panels that place those components. Two maps
 * tie the parts together: fieldNames links each option key to its display label, and fieldMap
 * links that label to its component, so every read or write goes from key to label to component. A
 * pair of radio buttons switches between scanning straight to the server and writing the scan to a
 * local directory, which changes the visible panels and the required fields. The Scan button saves
 * the required values other than the password, validates them, sends INFO log output to a status
 * area and raises exitFlag.
 */
package com.garnorio.scan.cli.impl;

import com.garnorio.core.tool.util.OptionalConfig;
import com.garnorio.core.tool.util.PropertyFileUtils;
import com.google.common.collect.Maps;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The window holds all mutable state; the inner handler classes read and change the outer panels,
 * maps and flags directly rather than through parameters.
 */
public final class ScanClientUI extends JFrame {
    /**
     * Separator put after every path a multi-select chooser adds, so choosing /a and /b appends
     * "/a, /b, " to the field text.
     */
    public static final String FILE_PATH_DELIMITER = ", ";

    /**
     * Properties file where we store the messages to be displayed when hovering
     * over a textbox.
     */
    public static final String CLI_PROPS_FILE_NAME = "com/garnorio/scan/cli/impl/ScanClientMessages.properties";

    /**
     * Evaluated once at class load; when the package carries an implementation version such as
     * 1.2, the title gains the suffix " - v. 1.2", otherwise it gets no suffix.
     */
    public static final String GUI_TITLE = "Black Duck Scanner" + getVersion();

    public static final int GUI_WIDTH = 640;

    public static final int GUI_HEIGHT = 580;

    protected static final String SUBMIT_BUTTON_NAME = "Scan";

    protected static final String CANCEL_BUTTON_NAME = "Cancel";

    protected static final String WARNING_MESSAGE = "Warning: Required field(s) left empty!" + "\n"
            + "(required fields indicated by: *)";

    protected static final String FILE_PATH_TOOL_TIP = "file(s) or directory to be scanned";

    private static final long serialVersionUID = 1L;

    private static final String SELECT_FILES_TO_SCAN_TITLE = "Please choose a file(s) or directory(s) to scan";

    private static final String SELECT_FOLDERS_TO_EXCLUDE = "Please choose directory(s) to be excluded from scan";

    private static final String SELECT_EXCLUDE_FROM_FILES = "Please choose files to load exclude patterns from";

    private static final String SAVE_SCAN_TO_DIR_TITLE = "Please choose a directory where scan file will be saved";

    private static final String SCAN_NAME_WARNING = "Scan name only supports one scan path.";

    private static final Logger logger = LoggerFactory.getLogger(ScanClientUI.class);

    private static final int NUM_COLUMNS_INPUT_PANELS = 3;

    private static final int HORIZONTAL_SPACE = 25;

    /**
     * Set to true by the submit handler after a valid Scan press or any press in Reset mode; read
     * back through isExitFlagSet.
     */
    private boolean exitFlag = false;

    private JPanel topPanel;

    private JPanel serverInfoPanel;

    private JPanel serverInfoPanel2;

    private JPanel hubLoginPanel;

    private JPanel scanDetailsPanel;

    /**
     * Row panels of the scan-details section keyed by display label, so updateScanDetailPanel and
     * postButtonAction can reach a single row after layout.
     */
    private Map<String, JPanel> scanDetailsPanelMap = new HashMap<>();

    private JPanel projectDetailPanel;

    private JPanel middlePanel;

    private JPanel advancedPanel;

    private JPanel bottomPanel;

    /**
     * True while "Scan to local file" is selected; it picks the required-field list and the
     * scan-details title.
     */
    private boolean isScanToFile = false;

    private JTextArea statusTextArea;

    private JScrollPane statusScrollPane;

    /**
     * Option key (such as "host") to display label (such as "Host*"); a trailing "*" marks a
     * required field and decides which values the submit handler saves.
     */
    private Map<String, String> fieldNames;

    /**
     * Display label to input component; filled by initializeComponents, so it must be built before
     * any preload, tooltip or panel step.
     */
    private Map<String, JComponent> fieldMap;

    private JButton submitButton = new JButton(SUBMIT_BUTTON_NAME);

    private JButton cancelButton = new JButton(CANCEL_BUTTON_NAME);

    /**
     * Optional base directory handed to PropertyFileUtils for loading and saving the remembered
     * entries; it stays null when the preset-map constructor is used.
     */
    private String baseDirName;

    /**
     * One chooser per browse label, kept so a chooser remembers its selection between clicks and
     * so the exclude chooser can start in the scan-path chooser's selected file.
     */
    private Map<String, JFileChooser> fileChooserMap = new HashMap<>();

    public ScanClientUI(String baseDirName) {
        super(GUI_TITLE);
        this.baseDirName = baseDirName;
        configureClass(null);
    }

    public ScanClientUI(Map<String, String> presetOptions) {
        super(GUI_TITLE);
        configureClass(presetOptions);
    }

    /**
     * fieldNames must exist before initializeComponents because addToolTips walks it, and the
     * components must exist before any preload writes into them.
     */
    private void configureClass(Map<String, String> presetOptions) {
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        setBounds(500, 150, GUI_WIDTH + 5, GUI_HEIGHT);
        // Centring on the screen replaces the x and y given to setBounds just before; only the
        // width and height of that call remain.
        setLocationRelativeTo(null);
        setMinimumSize(new Dimension(540, GUI_HEIGHT));
        // Keeps the current maximum width but caps the height at GUI_HEIGHT, so resizing changes
        // the width only.
        setMaximumSize(new Dimension(getMaximumSize().width, GUI_HEIGHT));
        setIconsList();

        fieldNames = fetchFieldNames();

        initializeComponents();

        loadLastEnteredData();

        // Presets are applied after the saved data, so for any key both provide, the caller's
        // value wins.
        if (presetOptions != null) {
            preLoadOptions(presetOptions);
        }

        configureServerInfoPanel();
        configureHubLoginPanel();
        configureAdvancedPanel();
        configureBottomPanel();
        // The scan-details panel must be built before updateScanDetailPanel, which looks up its
        // rows, and before the project panel, which copies its maximum width.
        configureScanDetailsPanel();
        configureProjectDetailsPanel();

        updateScanDetailPanel();

        topPanel = configurePanel(Arrays.asList(advancedPanel, serverInfoPanel, serverInfoPanel2));
        // Hidden once it has been placed in topPanel; toggleStatusArea and the radio handler show
        // it in place of the server details.
        serverInfoPanel2.setVisible(false);
        middlePanel = configurePanel(Arrays.asList(hubLoginPanel, scanDetailsPanel, projectDetailPanel));

        add(topPanel, BorderLayout.NORTH);
        add(middlePanel, BorderLayout.CENTER);
        add(bottomPanel, BorderLayout.SOUTH);
    }

    /**
     * Stacks the given panels in one column, gridy 0, 1, 2 in list order, each stretched
     * horizontally and pinned to the top of its cell; the shared weights split spare space evenly.
     */
    private JPanel configurePanel(List<JPanel> components) {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraint = new GridBagConstraints();

        constraint.weightx = .5;
        constraint.weighty = .5;
        constraint.anchor = GridBagConstraints.PAGE_START;
        int index = 0;

        for (JPanel component : components) {
            constraint.fill = GridBagConstraints.HORIZONTAL;
            constraint.gridx = 0;
            constraint.gridy = index++;
            panel.add(component, constraint);
        }
        return panel;
    }

    /**
     * Supplies the 16, 20, 32 and 40 pixel icons together so the platform can choose the size it
     * needs; a read failure is only printed, and the frame keeps its default icon.
     */
    private void setIconsList() {
        List<Image> icons = new ArrayList<>();
        try {

            URL iconUrl = getClass().getResource("/images/bds-16.png");
            icons.add(ImageIO.read(iconUrl));
            iconUrl = getClass().getResource("/images/bds-20.png");
            icons.add(ImageIO.read(iconUrl));
            iconUrl = getClass().getResource("/images/bds-32.png");
            icons.add(ImageIO.read(iconUrl));
            iconUrl = getClass().getResource("/images/bds-40.png");
            icons.add(ImageIO.read(iconUrl));
            setIconImages(icons);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String getVersion() {
        String version = "";
        try {
            String implVersion = ScanClientUI.class.getPackage().getImplementationVersion();
            if (implVersion != null) {
                version = " - v. " + implVersion;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * With no base directory the utility gets an absent config; any saved properties are turned
     * into a string map and go through the same key-to-label path as presets.
     */
    private void loadLastEnteredData() {
        OptionalConfig baseDirConfig = baseDirName == null ? OptionalConfig.absent()
                : OptionalConfig.defaultValue(baseDirName);

        PropertyFileUtils propertyFileUtils = new PropertyFileUtils(baseDirConfig);

        Map<String, String> lastEnteredProps = Maps.fromProperties(propertyFileUtils.getSavedProperties());
        if (!lastEnteredProps.isEmpty()) {
            preLoadOptions(lastEnteredProps);
        }
    }

    /**
     * Values must match the label strings in the ScanClientSettings arrays exactly, because
     * fieldMap is keyed by those labels and every lookup here goes through them.
     */
    private Map<String, String> fetchFieldNames() {
        Map<String, String> result = new HashMap<>();
        result.put("scheme", "Scheme*");
        result.put("host", "Host*");
        result.put("port", "Port*");
        result.put("context", "Context");
        result.put("username", "Username*");
        result.put("password", "Password*");
        result.put("dryRunReadFile", "Read scan from file");
        result.put("dryRunWriteDir", "Save scan file to*");
        result.put("release", "Version");
        result.put("project", "Project");
        result.put("path", "Scan Path*");
        result.put("name", "Scan Name");
        result.put("exclude", "Excluded Directories");
        result.put("exclude-from", "Ignore file");
        return result;
    }

    /**
     * Creates components for all labels(keys) in fieldNames map and stores it in
     * the fieldMap map. These components are then used throughout the GUI.
     * Creates appropriate types of components based on input field.
     */
    private void initializeComponents() {
        // Labels from all five settings groups share one map, so a label repeated across groups
        // would keep only the last component created for it.
        fieldMap = new HashMap<>();
        JComponent tempField;
        for (String label : ScanClientSettings.SERVER_INFO_LABELS) {
            tempField = createField(label);
            fieldMap.put(label, tempField);
        }

        for (String label : ScanClientSettings.HUB_LOGIN_LABELS) {
            tempField = createField(label);
            fieldMap.put(label, tempField);
        }
        for (String label : ScanClientSettings.SCAN_INFO_LABELS) {
            tempField = createField(label);
            fieldMap.put(label, tempField);
        }
        for (String label : ScanClientSettings.PROJECT_INFO_LABELS) {
            tempField = createField(label);
            fieldMap.put(label, tempField);
        }
        for (String label : ScanClientSettings.ADVANCED_LABELS) {
            tempField = createField(label);
            fieldMap.put(label, tempField);
        }

        addToolTips();
    }

    /**
     * Matching uses the lower-cased label, so "Scheme*" becomes "scheme*" and gets an http/https
     * combo box, "Password*" gets a masked field, and every other label gets a plain text field.
     */
    private JComponent createField(String label) {
        JComponent tempField;
        String name = label.toLowerCase();
        if (name.contains("scheme")) {
            tempField = new JComboBox<>();
            ((JComboBox<String>) tempField).addItem("http");
            ((JComboBox<String>) tempField).addItem("https");
        } else if (name.contains("password")) {
            tempField = new JPasswordField();
        } else {
            tempField = new JTextField();
        }
        return tempField;
    }

    /**
     * Adds tooltips to be displayed when hovering mouse over specified
     * textboxes.
     */
    private void addToolTips() {
        // Tooltip text comes from "<optionKey>.description" entries, for example
        // "host.description" for the Host* field; keys missing from the file give a null tooltip,
        // which shows none.
        Properties props = new Properties();

        loadProps(props, CLI_PROPS_FILE_NAME);

        for (Map.Entry<String, String> fieldEntry : fieldNames.entrySet()) {
            // Masked password fields are JTextField subclasses, so they pass the instanceof check
            // and get tooltips as well; the scheme combo box is skipped.
            JComponent field = fieldMap.get(fieldEntry.getValue());
            if (field instanceof JTextField) {
                String key = fieldEntry.getKey() + ".description";
                ((JTextField) field).setToolTipText(props.getProperty(key));
            }
        }
    }

    /**
     * A missing resource gives a null stream, and loading it throws; that and any read error are
     * caught and only logged, leaving props empty.
     */
    private void loadProps(Properties props, String propFileName) {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(propFileName);) {
            props.load(in);
        } catch (Exception e) {
            logger.warn("GUI: Unable to open " + propFileName);
        }
    }

    /**
     * Loads previously entered data into textboxes and comboBoxes.
     */
    private void preLoadOptions(Map<String, String> presets) {
        for (Map.Entry<String, String> entry : presets.entrySet()) {
            // Keys with no entry in fieldNames give a null label and then a null component, which
            // neither instanceof branch matches, so unknown keys are ignored.
            String fieldMapKey = fieldNames.get(entry.getKey());
            JComponent field = fieldMap.get(fieldMapKey);
            if (field instanceof JTextField) {
                ((JTextField) field).setText(entry.getValue());
            } else if (field instanceof JComboBox) {
                @SuppressWarnings("unchecked")
                JComboBox<String> comboBox = (JComboBox<String>) field;
                // A value not in the combo's model (anything other than http or https) is not
                // selected by a non-editable combo box, so the earlier choice stays.
                comboBox.setSelectedItem(entry.getValue());
            }
        }
    }

    /**
     *
     * This panel will contain base urls
     *
     */
    private void configureServerInfoPanel() {

        // Three cells per label row: a right-aligned caption, the input, and an empty label that
        // keeps the grid's third column filled.
        serverInfoPanel = new JPanel(new GridLayout(ScanClientSettings.SERVER_INFO_LABELS.length,
                NUM_COLUMNS_INPUT_PANELS));
        serverInfoPanel2 = new JPanel(new GridLayout(1, 1));
        JComponent thirdColumnItem;
        for (String label : ScanClientSettings.SERVER_INFO_LABELS) {
            JPanel centeredPanel = new JPanel();
            centeredPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, HORIZONTAL_SPACE, 5));
            centeredPanel.add(new JLabel(label));
            serverInfoPanel.add(label, centeredPanel);
            serverInfoPanel.add(label + "_field", fieldMap.get(label));
            thirdColumnItem = new JLabel("");
            serverInfoPanel.add(label + "_button", thirdColumnItem);
        }
        // Add a text area where we can get status messages during the scan
        statusTextArea = new JTextArea(5, 1);
        statusTextArea.setLineWrap(true);
        statusScrollPane = new JScrollPane(statusTextArea);
        statusScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        statusScrollPane.setBorder(BorderFactory.createTitledBorder("Scanning"));
        serverInfoPanel2.add(statusScrollPane);

        serverInfoPanel.setBorder(BorderFactory.createTitledBorder("Black Duck Server Details"));
        serverInfoPanel2.setBorder(BorderFactory.createTitledBorder("Scan Status"));

        statusScrollPane.setVisible(false);
    }

    private void configureHubLoginPanel() {
        // Zero rows lets GridLayout derive the row count from the component count, three cells per
        // credential.
        hubLoginPanel = new JPanel(new GridLayout(0, NUM_COLUMNS_INPUT_PANELS));
        for (String label : ScanClientSettings.HUB_LOGIN_LABELS) {
            JPanel labelPanel = new JPanel();
            labelPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, HORIZONTAL_SPACE, 5));
            labelPanel.add(new JLabel(label));
            hubLoginPanel.add(labelPanel);
            hubLoginPanel.add(fieldMap.get(label));
            // An invisible copy of the label fills the third grid cell so every row keeps the
            // caption, input, blank pattern.
            JLabel hiddenLabel = new JLabel(label);
            hiddenLabel.setVisible(false);
            hubLoginPanel.add(hiddenLabel);
        }
        // Pins the maximum height to the preferred height so the credentials block does not
        // stretch vertically when the window grows.
        hubLoginPanel.setMaximumSize(new Dimension(hubLoginPanel.getMaximumSize().width, hubLoginPanel
                .getPreferredSize().height));
        hubLoginPanel.setBorder(BorderFactory.createTitledBorder("Black Duck Credentials"));
    }

    /**
     * This method configures the Scan Details panel, one row per scan label.
     * Its title and the visibility of the "Save scan file to" row are set by
     * updateScanDetailPanel.
     */
    private JPanel configureScanDetailsPanel() {
        scanDetailsPanel = new JPanel(new GridLayout(ScanClientSettings.SCAN_INFO_LABELS.length,
                NUM_COLUMNS_INPUT_PANELS));
        for (String label : ScanClientSettings.SCAN_INFO_LABELS) {
            JPanel panelToAdd = createDetailsPanelRow(label);
            scanDetailsPanel.add(panelToAdd);
            // Rows are kept by label so the "Save scan file to*" row can be hidden or shown and
            // the "Scan Name" row's note can be reached later.
            scanDetailsPanelMap.put(label, panelToAdd);
        }

        scanDetailsPanel.setMaximumSize(new Dimension(scanDetailsPanel.getMaximumSize().width, scanDetailsPanel
                .getPreferredSize().height));
        return scanDetailsPanel;
    }

    /**
     * Requires the scan-details rows to exist, since the "Save scan file to*" row is fetched from
     * scanDetailsPanelMap without a null check.
     */
    private void updateScanDetailPanel() {
        if (isScanToFile) {
            scanDetailsPanel.setBorder(BorderFactory.createTitledBorder("Scan To File"));
            scanDetailsPanelMap.get("Save scan file to*").setVisible(true);
        } else {
            scanDetailsPanel.setBorder(BorderFactory.createTitledBorder("Scan Details"));
            scanDetailsPanelMap.get("Save scan file to*").setVisible(false);
        }
    }

    private JPanel configureProjectDetailsPanel() {
        projectDetailPanel = new JPanel(new GridLayout(ScanClientSettings.PROJECT_INFO_LABELS.length,
                NUM_COLUMNS_INPUT_PANELS));
        for (String label : ScanClientSettings.PROJECT_INFO_LABELS) {
            projectDetailPanel.add(createDetailsPanelRow(label));
        }
        projectDetailPanel.setBorder(BorderFactory.createTitledBorder("Map Scan to Project"));
        // Takes the maximum width from scanDetailsPanel so both detail sections share one width
        // limit.
        projectDetailPanel.setMaximumSize(new Dimension(scanDetailsPanel.getMaximumSize().width, projectDetailPanel
                .getPreferredSize().height));
        return projectDetailPanel;
    }

    /**
     * Every row has three cells; the third holds a Browse button for path-type labels, a read-only
     * text area for "Scan Name", or an empty label otherwise.
     */
    private JPanel createDetailsPanelRow(String label) {
        JPanel panelToAdd = new JPanel(new GridLayout(1, NUM_COLUMNS_INPUT_PANELS));
        JPanel centeredPanel = new JPanel();
        centeredPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, HORIZONTAL_SPACE, 5));
        centeredPanel.add(new JLabel(label));
        panelToAdd.add(label, centeredPanel);
        panelToAdd.add(label + "_field", fieldMap.get(label));
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        JComponent thirdColumnItem = new JLabel("");
        // Scan paths, excluded directories and ignore files allow several selections that get
        // appended; the save directory allows one and replaces the text.
        if (label.equals("Scan Path*")) {
            buttonPanel.add(getFileChooserButton("Scan Path*", SELECT_FILES_TO_SCAN_TITLE,
                    JFileChooser.FILES_AND_DIRECTORIES, true));
            thirdColumnItem = buttonPanel;

        }
        if (label.equals("Save scan file to*")) {
            buttonPanel.add(getFileChooserButton("Save scan file to*",
                    SAVE_SCAN_TO_DIR_TITLE, JFileChooser.DIRECTORIES_ONLY, false));
            thirdColumnItem = buttonPanel;
        }
        if (label.equals("Excluded Directories")) {
            buttonPanel.add(getFileChooserButton("Excluded Directories",
                    SELECT_FOLDERS_TO_EXCLUDE, JFileChooser.DIRECTORIES_ONLY, true));
            thirdColumnItem = buttonPanel;
        }
        if (label.equals("Ignore file")) {
            buttonPanel.add(getFileChooserButton("Ignore file",
                    SELECT_EXCLUDE_FROM_FILES, JFileChooser.FILES_ONLY, true));
            thirdColumnItem = buttonPanel;
        }
        // This text area is added third, at component index 2, which is the position
        // postButtonAction reads to show or clear the scan-name note, so the order of adds in this
        // method must be kept.
        if (label.equals("Scan Name")) {
            thirdColumnItem = new JTextArea();
            thirdColumnItem.setBackground(getBackground());
            ((JTextArea) thirdColumnItem).setEditable(false);
        }

        panelToAdd.add(label + "_button", thirdColumnItem);
        return panelToAdd;
    }

    /**
     * This method configures the Advanced panel.
     */
    private void configureAdvancedPanel() {

        advancedPanel = new JPanel(new BorderLayout());

        ButtonGroup btnGroup = new ButtonGroup();

        // Both buttons share one group so exactly one mode is selected; radioBtn1 is selected in
        // code below, and that does not fire its action, so the form starts in the state the
        // panels were built in.
        JRadioButton radioBtn1 = new JRadioButton(new RadioButtonAction("Scan directly to Black Duck",
                true));
        btnGroup.add(radioBtn1);
        JRadioButton radioBtn2 = new JRadioButton(new RadioButtonAction("Scan to local file",
                false));

        // Extra bottom margin on the lower button separates the mode choice from the
        // server-details panel beneath it.
        Insets marginInsets = radioBtn2.getMargin();
        marginInsets.bottom = 10;
        radioBtn2.setMargin(marginInsets);

        btnGroup.add(radioBtn2);

        radioBtn1.setSelected(true);

        advancedPanel.add(radioBtn1, BorderLayout.NORTH);
        advancedPanel.add(radioBtn2, BorderLayout.SOUTH);
    }

    private void configureBottomPanel() {
        bottomPanel = new JPanel(new FlowLayout());
        // Each button gets its own handler instance; the handler tells the buttons apart by event
        // source, so either instance serves both.
        cancelButton.addActionListener(new ButtonHandler());
        bottomPanel.add(cancelButton);
        submitButton.addActionListener(new ButtonHandler());
        bottomPanel.add(submitButton);
    }

    private JComponent getFileChooserButton(String fieldLabel, String title, int chooserOpt, boolean multiSelect) {
        JButton fileButton = new JButton("Browse...");
        // Get the textfield for this label as well so that we can add the
        // chooser result to it.
        JTextField scanPathField = (JTextField) fieldMap.get(fieldLabel);
        GenericFileChooserHandler browseHandler = new GenericFileChooserHandler(fieldLabel, title, chooserOpt,
                multiSelect, scanPathField);
        fileButton.addActionListener(browseHandler);
        return fileButton;
    }

    /**
     * Returns null when a required field is empty; otherwise returns one entry per option key,
     * combo boxes giving their selected item's string and all other fields, masked ones included,
     * giving their text.
     */
    public Map<String, String> getFieldContents() {

        if (!areRequiredTextFieldsMet()) {
            return null;
        }
        Map<String, String> optionToInput = new HashMap<>();

        for (Map.Entry<String, String> fieldEntry : fieldNames.entrySet()) {
            String optionName = fieldEntry.getKey();
            JComponent component = fieldMap.get(fieldEntry.getValue());
            String input;
            if (component instanceof JComboBox) {
                @SuppressWarnings("unchecked")
                JComboBox<String> comboBox = (JComboBox<String>) component;
                input = comboBox.getSelectedItem().toString();
            } else {
                input = ((JTextField) component).getText();
            }
            optionToInput.put(optionName, input);
        }
        return optionToInput;
    }

    /**
     * Checks to be sure all required text fields have been entered.
     */
    public boolean areRequiredTextFieldsMet() {
        // The required list depends on the mode, and only text fields are checked, so combo boxes
        // always pass; a field holding only spaces counts as filled, since only an empty string
        // fails.
        List<String> requiredField = Arrays.asList(ScanClientSettings.REQUIRE_IN_SCAN_TO_HUB);
        if (isScanToFile) {
            requiredField = Arrays.asList(ScanClientSettings.REQUIRE_IN_SCAN_TO_FILE);
        }

        for (String label : requiredField) {
            JComponent field = fieldMap.get(label);
            if (field instanceof JTextField && ((JTextField) field).getText().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lets the inner handler classes pass the frame itself as a dialog parent or event source,
     * since plain this inside them refers to the handler.
     */
    private JFrame getClassReference() {
        return this;
    }

    /**
     * After this the submit button shows "Reset", so the next press takes the handler's else
     * branch and only sets exitFlag.
     */
    public void enableResetButton() {
        submitButton.setText("Reset");
        submitButton.setEnabled(true);
    }

    public boolean isExitFlagSet() {
        return exitFlag;
    }

    public void setExitFlag(boolean value) {
        exitFlag = value;
    }

    /**
     * Shows the status area in place of the server-details panel when visible is true, and the
     * reverse when false.
     */
    private void toggleStatusArea(boolean visible) {
        serverInfoPanel.setVisible(!visible);
        serverInfoPanel2.setVisible(visible);
        statusScrollPane.setVisible(visible);
    }

    /**
     * Log4j appender that writes each event's formatted message, plus a line separator, to the
     * given text area; it is attached to the root logger when a scan starts.
     */
    private class StatusAppender extends AbstractAppender {
        private final JTextArea jTextA;

        public StatusAppender(String name, JTextArea jTextA) {
            // No filter, no layout, exceptions not ignored, and no properties; the layout is
            // unused since append writes the formatted message directly.
            super(name, null, null, true, null);
            this.jTextA = jTextA;
        }

        @Override
        public void append(LogEvent event) {
            jTextA.append(event.getMessage().getFormattedMessage());
            jTextA.append(System.lineSeparator());
        }
    }

    private class RadioButtonAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public RadioButtonAction(String text, boolean selected) {
            super(text);

            super.putValue(text, selected);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // A button built from an Action with no action command reports its text as the
            // command, so comparing with the label tells which mode was picked.
            JTextField dryRunWriteField = (JTextField) fieldMap.get("Save scan file to*");
            boolean visible = e.getActionCommand().equals("Scan to local file");

            isScanToFile = visible;
            // Credentials are not needed when writing to a file, so their panel is hidden in that
            // mode.
            hubLoginPanel.setVisible(!isScanToFile);
            if (!visible) {
                // Leaving file mode clears the save directory, so a stale path does not carry into
                // a later file-mode scan or into the saved entries.
                dryRunWriteField.setText("");
                updateScanDetailPanel();
                projectDetailPanel.setVisible(true);
                serverInfoPanel.setVisible(true);
                serverInfoPanel2.setVisible(false);
            } else {
                updateScanDetailPanel();
                projectDetailPanel.setVisible(false);
                serverInfoPanel.setVisible(false);
                serverInfoPanel2.setVisible(true);
            }
        }
    }

    private class ButtonHandler implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == cancelButton) {
                // close GUI
                dispatchEvent(new WindowEvent(getClassReference(), WindowEvent.WINDOW_CLOSING));

            } else if (e.getSource() == submitButton) {
                // The text acts as a mode switch: "Scan" starts a run, while "Reset", set by
                // enableResetButton, only raises exitFlag.
                if (submitButton.getText().equals("Scan")) {
                    // collect the entered required values (except the password) to save
                    Properties enteredProps = new Properties();

                    for (Map.Entry<String, String> fieldEntry : fieldNames.entrySet()) {
                        String fieldKey = fieldEntry.getValue();
                        // Only labels marked with "*" are remembered, and keys starting with
                        // "password" are skipped, so the password is never written to the
                        // properties file.
                        if (fieldKey.contains("*")) {
                            String optionName = fieldEntry.getKey();
                            if (!optionName.startsWith("password")) {
                                JComponent field = fieldMap.get(fieldKey);
                                if (field instanceof JTextField) {
                                    enteredProps.setProperty(optionName, ((JTextField) field).getText());
                                } else if (field instanceof JComboBox) {
                                    @SuppressWarnings("unchecked")
                                    JComboBox<String> comboBox = (JComboBox<String>) field;
                                    enteredProps.setProperty(optionName, comboBox.getSelectedItem().toString());
                                }
                            }
                        }
                    }

                    OptionalConfig baseDirConfig = baseDirName == null ? OptionalConfig.absent()
                            : OptionalConfig.defaultValue(baseDirName);

                    PropertyFileUtils propertyFileUtils = new PropertyFileUtils(baseDirConfig);

                    // Saving happens before validation, so entries are remembered even when the
                    // warning below stops the scan.
                    propertyFileUtils.savePropertyMap(enteredProps);

                    if (!areRequiredTextFieldsMet()) {
                        JOptionPane.showMessageDialog(getClassReference(), WARNING_MESSAGE, "Warning",
                                JOptionPane.WARNING_MESSAGE);
                    } else {
                        // For the status:
                        Configurator.setRootLevel(Level.INFO);
                        LoggerContext context = (LoggerContext) LogManager.getContext(false);
                        LoggerConfig rootLoggerConfig = context.getConfiguration().getLoggerConfig("");
                        StatusAppender statusAppender = new StatusAppender("statusAppender", statusTextArea);
                        rootLoggerConfig.addAppender(statusAppender, Level.INFO, null);

                        toggleStatusArea(true);

                        exitFlag = true;
                        // Disabling the button stops a second Scan press from adding another
                        // appender while the scan runs.
                        submitButton.setEnabled(false);
                    }
                } else {
                    exitFlag = true;
                }
            }
        }
    }

    /**
     * One instance backs each Browse button; it owns the chooser settings for its label and the
     * field the result goes into.
     */
    private class GenericFileChooserHandler implements ActionListener {
        private String label;

        private String title;

        private int fileSelectionMode = JFileChooser.FILES_AND_DIRECTORIES; // default
        // value

        private boolean multiSelectEnabled;

        private JTextField resultField;

        /**
         * Running count of paths chosen through this handler; it only ever grows, so once it
         * passes 1 the scan name stays locked.
         */
        private int numberOfScanPath = 0;

        public GenericFileChooserHandler(String label, String title, int fileSelectionMode, boolean multiSelectEnabled,
                JTextField resultField) {
            super();
            this.label = label;
            this.title = title;
            this.fileSelectionMode = fileSelectionMode;
            this.multiSelectEnabled = multiSelectEnabled;
            this.resultField = resultField;

            initFileChooser();
        }

        /**
         * Prepares a JFileChooser with all needed settings. The chooser will be
         * saved into the fileChooserMap property.
         */
        private void initFileChooser() {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle(title);
            fileChooser.setFileSelectionMode(fileSelectionMode);
            fileChooser.setMultiSelectionEnabled(multiSelectEnabled);

            fileChooserMap.put(label, fileChooser);
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            JFileChooser fileChooser = fileChooserMap.get(label);

            if (label.equals("Excluded Directories")) {
                // Opens the exclude chooser at the scan path picked last, so excluded directories
                // can be chosen inside the scanned tree.
                fileChooser.setCurrentDirectory(fileChooserMap.get("Scan Path*")
                        .getSelectedFile());
            }

            int returnValue = fileChooser.showOpenDialog(getClassReference());

            if (returnValue == JFileChooser.APPROVE_OPTION) {
                if (multiSelectEnabled) {
                    File[] selectedFiles = fileChooser.getSelectedFiles();
                    StringBuilder chosenFilesStringBuilder = new StringBuilder();

                    // Each selected path is appended with the delimiter onto the existing text, so
                    // repeated browsing adds paths rather than replacing them.
                    for (File file : selectedFiles) {
                        String absolutePath = file.getAbsolutePath();
                        chosenFilesStringBuilder = chosenFilesStringBuilder.append(absolutePath).append(
                                FILE_PATH_DELIMITER);
                    }
                    numberOfScanPath += selectedFiles.length;

                    resultField.setText(resultField.getText().concat(chosenFilesStringBuilder.toString()));
                } else {
                    File selectedFile = fileChooser.getSelectedFile();

                    // Single-select choosers overwrite the field with the one absolute path
                    // chosen.
                    resultField.setText(selectedFile.getAbsolutePath().toString());
                }
            }
            // Runs for scan-path clicks even when the dialog is cancelled, so the scan-name lock
            // always matches the current count.
            if (label.equals("Scan Path*")) {
                postButtonAction();
            }
        }

        /**
         * When more than one scan path has been chosen, the scan name is cleared, made read-only
         * and greyed, and the note beside it explains why; otherwise the name is editable and the
         * note is empty.
         */
        protected void postButtonAction() {
            JTextField scanName = (JTextField) fieldMap.get("Scan Name");
            JTextArea warning = (JTextArea) scanDetailsPanelMap.get("Scan Name")
                    .getComponent(2);
            if (numberOfScanPath > 1) {
                scanName.setText("");
                scanName.setEditable(false);
                scanName.setBackground(Color.LIGHT_GRAY);

                warning.setText(SCAN_NAME_WARNING);
                warning.setLineWrap(true);
                warning.setWrapStyleWord(true);
            } else {
                scanName.setEditable(true);
                scanName.setBackground(Color.WHITE);

                warning.setText("");
            }
        }

    }

}
