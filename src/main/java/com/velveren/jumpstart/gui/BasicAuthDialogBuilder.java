/*
 * Builds the authentication dialog on the event dispatch thread and stores the dialog, login
 * field, password field and save check box into the owning BasicAuthDialog. Rows are stacked
 * vertically: context and request URL rows, each only when its value is non-null, then login,
 * password, the save option and the OK/Cancel buttons. Both buttons and the window close go
 * through listeners that set the cancelled flag and then call submit().
 */
package com.velveren.jumpstart.gui;

import java.awt.Dimension;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

class BasicAuthDialogBuilder implements Runnable {

    final String context;

    final URL requestUrl;

    final boolean saveChecked;

    final BasicAuthDialog owner;

    BasicAuthDialogBuilder(BasicAuthDialog owner, String context, URL requestUrl, boolean saveChecked) {
        this.owner = owner;
        this.context = context;
        this.requestUrl = requestUrl;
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

        // Closing the window is treated like Cancel, but the listener still calls submit(), so the
        // field values are captured too.
        owner.dialog.addWindowListener(new BasicAuthWindowListener(this));
        owner.dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        owner.dialog.setTitle("JumpStart Basic HTTP Authentication");
        // Modality makes setVisible(true) in the show task block until submit() hides the dialog,
        // so show() returns only once input is done.
        owner.dialog.setModal(true);

        // The context row is added only for a non-null context; an empty string still produces a
        // row.
        if (context != null) {
            JPanel panel1 = new JPanel();
            panel1.add(new JLabel("Context:"));
            panel1.add(Box.createHorizontalStrut(3));
            panel1.setLayout(new BoxLayout(panel1, BoxLayout.X_AXIS));
            JLabel contextLabel = new JLabel(context);
            panel1.add(contextLabel);
            panel1.add(Box.createGlue());
            contentPanel.add(panel1);
            contentPanel.add(Box.createVerticalStrut(3));
        }
        if (requestUrl != null) {
            JPanel panel1 = new JPanel();
            panel1.setLayout(new BoxLayout(panel1, BoxLayout.X_AXIS));
            panel1.add(new JLabel("Request URL:"));
            panel1.add(Box.createHorizontalStrut(3));
            panel1.add(new JLabel(requestUrl.toExternalForm()));
            panel1.add(Box.createGlue());
            contentPanel.add(panel1);
            contentPanel.add(Box.createVerticalStrut(3));
        }
        JPanel panel1 = new JPanel();
        panel1.setLayout(new BoxLayout(panel1, BoxLayout.X_AXIS));
        JLabel loginLabel = new JLabel("Login:");
        // Thirty columns set the preferred width that pack() uses below.
        owner.loginField = new JTextField(30);
        panel1.add(loginLabel);
        panel1.add(Box.createHorizontalStrut(3));
        panel1.add(owner.loginField);
        contentPanel.add(panel1);
        contentPanel.add(Box.createVerticalStrut(3));

        JPanel panel2 = new JPanel();
        panel2.setLayout(new BoxLayout(panel2, BoxLayout.X_AXIS));
        JLabel passwordLabel = new JLabel("Password:");
        // A JPasswordField masks what is typed. Because it is kept in a JTextField field, submit()
        // reads it with getText().
        owner.passwordField = new JPasswordField(30);
        panel2.add(passwordLabel);
        panel2.add(Box.createHorizontalStrut(3));
        panel2.add(owner.passwordField);
        contentPanel.add(panel2);
        contentPanel.add(Box.createVerticalStrut(3));

        JPanel panel3 = new JPanel();
        panel3.setLayout(new BoxLayout(panel3, BoxLayout.X_AXIS));
        panel3.add(Box.createGlue());
        owner.saveCheckBox = new JCheckBox("Save login and password.");
        // Pre-selects the save option from the constructor argument; submit() reports its final
        // state through isSaved().
        owner.saveCheckBox.setSelected(saveChecked);
        panel3.add(owner.saveCheckBox);
        contentPanel.add(panel3);
        contentPanel.add(Box.createVerticalStrut(3));

        contentPanel.add(Box.createGlue());

        JPanel panel4 = new JPanel();
        panel4.setLayout(new BoxLayout(panel4, BoxLayout.X_AXIS));

        JButton okButton = new JButton("OK");
        okButton.setIcon(new ImageIcon(getClass().getResource("/accept.png")));
        // Making OK the default button lets Enter in either text field submit the dialog.
        owner.dialog.getRootPane().setDefaultButton(okButton);
        okButton.addActionListener(new BasicAuthOkListener(this));
        JButton cancelButton = new JButton("Cancel");
        cancelButton.setIcon(new ImageIcon(getClass().getResource("/cross.png")));
        cancelButton.addActionListener(new BasicAuthCancelListener(this));
        panel4.add(Box.createGlue());
        panel4.add(okButton);
        panel4.add(cancelButton);

        contentPanel.add(panel4);

        owner.dialog.pack();
        // After pack() picks preferred sizes, the width is capped at 500 pixels and the height is
        // kept. For example, a long request URL that packs to 720 pixels wide ends up 500 wide.
        owner.dialog.setSize(new Dimension(Math.min(500, owner.dialog.getWidth()), owner.dialog
                .getHeight()));
        owner.dialog.setResizable(false);
        // A null reference component centers the dialog on the screen.
        owner.dialog.setLocationRelativeTo(null);
    }
}
