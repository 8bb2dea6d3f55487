/*
 * Builds the JNLP URL dialog on the event dispatch thread and stores the dialog, URL field, save
 * check box and OK button into the owning JnlpUrlDialog. A document listener on the URL field
 * rechecks the URL on every edit to enable or disable OK. The OK, Cancel and window-closing
 * listeners each set the cancelled flag before calling submit().
 */
package com.velveren.jumpstart.gui;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class JnlpUrlDialogBuilder implements Runnable {

    final boolean saveChecked;

    final JnlpUrlDialog owner;

    JnlpUrlDialogBuilder(JnlpUrlDialog owner, boolean saveChecked) {
        this.owner = owner;
        this.saveChecked = saveChecked;
    }

    @Override
    public void run() {
        owner.dialog = new JDialog();
        owner.dialog.setIconImage(new ImageIcon(getClass().getResource("/jumpstart.png")).getImage());
        JPanel contentPanel = new JPanel();
        contentPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        owner.dialog.getContentPane().add(contentPanel);

        // Closing the window goes through submit() as a cancel, so the field value is still
        // captured.
        owner.dialog.addWindowListener(new JnlpWindowListener(this));
        owner.dialog.setTitle("JumpStart JNLP URL Argument");
        // Modality makes the show task's setVisible(true) block until submit() hides the dialog.
        owner.dialog.setModal(true);

        JPanel panel1 = new JPanel();
        panel1.setLayout(new BoxLayout(panel1, BoxLayout.X_AXIS));
        JLabel urlLabel = new JLabel("JNLP URL:");
        owner.urlField = new JTextField(30);
        // Every insertion, removal or attribute change in the field revalidates the URL, so OK
        // stays in step with typing.
        owner.urlField.getDocument().addDocumentListener(new JnlpUrlFieldListener(this));
        panel1.add(urlLabel);
        panel1.add(Box.createHorizontalStrut(3));
        panel1.add(owner.urlField);
        contentPanel.add(panel1);
        contentPanel.add(Box.createVerticalStrut(3));

        JPanel panel3 = new JPanel();
        panel3.setLayout(new BoxLayout(panel3, BoxLayout.X_AXIS));
        panel3.add(Box.createGlue());
        owner.saveCheckBox = new JCheckBox("Save URL as default.");
        owner.saveCheckBox.setSelected(saveChecked);
        panel3.add(owner.saveCheckBox);
        contentPanel.add(panel3);
        contentPanel.add(Box.createVerticalStrut(3));

        contentPanel.add(Box.createGlue());

        JPanel panel4 = new JPanel();
        panel4.setLayout(new BoxLayout(panel4, BoxLayout.X_AXIS));

        owner.okButton = new JButton("OK");
        owner.okButton.setIcon(new ImageIcon(getClass().getResource("/accept.png")));
        // As the default button, OK responds to Enter, but only while it is enabled.
        owner.dialog.getRootPane().setDefaultButton(owner.okButton);
        owner.okButton.addActionListener(new JnlpOkListener(this));
        JButton cancelButton = new JButton("Cancel");
        cancelButton.setIcon(new ImageIcon(getClass().getResource("/cross.png")));
        cancelButton.addActionListener(new JnlpCancelListener(this));
        panel4.add(Box.createGlue());
        panel4.add(owner.okButton);
        panel4.add(cancelButton);

        contentPanel.add(panel4);

        owner.dialog.pack();
        // Unlike the authentication dialog, no width cap is applied after pack().
        owner.dialog.setResizable(false);
        owner.dialog.setLocationRelativeTo(null);
    }
}
