/*
 * Shows a modal Swing dialog where the user picks one of three executable names and edits a
 * parameter string, then returns the two joined as one run specification. submit builds the dialog
 * and blocks while it is shown. actionPerformed is wired to both buttons by createButtonPanel; it
 * stores the chosen values into static fields and disposes the dialog, which lets submit resume
 * and read those fields. Because the results live in static fields, all instances share them.
 */
package evsalio;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 *  Data Manager Run Job User Interface
 */

public class DMUI implements ActionListener 
{
    /**
     * Put into the parameter field on every submit call. It starts with the "<>" separator because
     * submit appends the parameter text directly after the executable name.
     */
    private static final String defaultParameters = "<>OLEDB<>User Id=sa;Password=YOUR_PASSWORD;Database=dmcat;Data Source=dbserver.example;Integrated Security=FALSE<>CopyTablePerfTestsChar100K<>-XFD<>";
    /**
     * Items of the combo box; the chosen one becomes the front of the run specification.
     */
    private static final String [] executables = {"databuild", "dimbuild", "rundsjob"};
    /**
     * Action commands set on the two buttons and compared in actionPerformed.
     */
    private static String submit = "submit";
    private static String cancel = "cancel";
    /**
     * Written by actionPerformed and read by submit after the modal dialog closes; being static,
     * the last dialog's result is shared by every instance.
     */
    private static String executable = "";
    private static String parameters = "";
    private JDialog submitDialog;
    private JComboBox executableBox;
    private JTextField parametersField = new JTextField(70);

    /**
     *  Save the results from the dialog
     * parameters
     */
    public void actionPerformed(ActionEvent e) 
    {
        String myAction = e.getActionCommand();
        // Submit copies the field text and the current selection; the selection is null if the
        // user picked nothing, which submit treats as no choice.
        if (submit.equals(myAction)) { //Process the submit button
            parameters = parametersField.getText();
            executable = (String) executableBox.getSelectedItem();
            submitDialog.dispose();
        } else if (cancel.equals(myAction)) { //Process the cancel button
            parameters = "";
            parametersField.setText(parameters);
            executable = "";
            executableBox.setSelectedItem(null);
            submitDialog.dispose();
        } else {
            submitDialog.dispose();
        }
    }

    /**
     *  Create the panel with the Submit and Cancel buttons
     *
     * @return JPanel
     */
    protected JPanel createButtonPanel() 
    {
        //Prepare submit for the event listener.
        JPanel pane = new JPanel();
        JButton submitButton = new JButton("Submit");
        JButton cancelButton = new JButton("Cancel");
        submitButton.setActionCommand(submit);
        cancelButton.setActionCommand(cancel);
        submitButton.addActionListener(this);
        cancelButton.addActionListener(this);
        pane.add(submitButton, BorderLayout.WEST);
        pane.add(cancelButton, BorderLayout.EAST);
        return(pane);
    }

    /**
     *  Pop up a modal dialog to choose the job to run
     *
     * @return executable followed by its parameters, or null if none was chosen
     */
    public String submit() 
    {
        String runSpec = null;
        // Reset so that a result left from an earlier dialog cannot be returned when this one is
        // closed by Cancel or by the window's close control.
        executable = "";  // nothing chosen until Submit
        submitDialog = new JDialog();
        JPanel executablePanel = new JPanel();
        JPanel parametersPanel = new JPanel();
        executableBox = new JComboBox(executables);
        executableBox.setSelectedItem(null);
        JLabel executableLabel = new JLabel("Remote Execute: ");
        executableLabel.setLabelFor(executableBox);
        executablePanel.add(executableLabel, BorderLayout.WEST);
        executablePanel.add(executableBox, BorderLayout.EAST);
        JLabel parametersLabel = new JLabel("Parameters: ");
        parametersLabel.setLabelFor(parametersField);
        parametersField.setText(defaultParameters);
        parametersPanel.add(parametersLabel, BorderLayout.WEST);
        parametersPanel.add(parametersField, BorderLayout.EAST);
        JPanel submitPanel = new JPanel(new GridLayout(3, 0));
        submitPanel.add(executablePanel);
        submitPanel.add(parametersPanel);
        JPanel buttons = createButtonPanel();
        submitDialog.setTitle("Submit Data Manager Job to Cognos 8 Data Movement Service");
        Container contentPane = submitDialog.getContentPane();
        contentPane.add(submitPanel, BorderLayout.CENTER);
        contentPane.add(buttons, BorderLayout.SOUTH);
        submitDialog.pack();
        submitDialog.setResizable(false);
        // Modal must be set before setVisible, so that setVisible blocks until the dialog is
        // closed; without it the check below would run at once with an empty executable.
        submitDialog.setModal(true); //For a modal dialog.
        submitDialog.setVisible(true);
        // Example: choosing "dimbuild" with parameter text "<>X" gives "dimbuild<>X"; an empty or
        // null executable yields null.
        if (executable != null && !executable.equals("")) {
            runSpec = new StringBuffer().append(executable).append(parameters).toString();
        }
        return(runSpec);
    }
}

// end DMUI
