package com.velveren.jumpstart.gui;

import com.formdev.flatlaf.util.UIScale;
import com.velveren.jumpstart.retina.RTEIcon;
import com.velveren.jumpstart.retina.RetinaSupport;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Window for user authentication procedure.
 */
public class AuthenticationWindow {
	
	
	private JDialog window;
	private JTextField loginTextField;
	private JTextField passwordTextField;
	private JCheckBox storeCheckBox;
	private String login;
	private String password;
	private boolean save;
	private boolean cancel;
	
	/**
	 * Create a new {@link AuthenticationWindow}.
	 * 
	 * @param contextInfo name of service user is authenticating to or null
	 * @param requestURL {@link URL} requesting the authentication or null
	 * @param save initial state of "save login and password" checkbox
	 */
	public AuthenticationWindow (final String contextInfo, final URL requestURL, final boolean save) {
		
		//create window objects and display them
		SwingUtilities.invokeLater (new Runnable() {

			@Override
			public void run() {
				window = new JDialog ();
				window.setIconImage(new RTEIcon (getClass().getResource("/jumpstart.png")).getImage());
				
				//add some empty border
				JPanel basePanel = new JPanel();
				int borderWitdh = UIScale.scale(3);
				basePanel.setBorder(BorderFactory.createEmptyBorder(borderWitdh, borderWitdh, borderWitdh, borderWitdh));
				basePanel.setLayout(new BoxLayout(basePanel, BoxLayout.PAGE_AXIS));
				window.getContentPane().add(basePanel);
				
				//add closing listener (closing is treated like cancel)
				window.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						cancel = true;
						wrapUp();
					}
				});
				
				window.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				window.setTitle("JumpStart Basic HTTP Authentication");
				window.setModal(true);
				
				if(contextInfo != null) {
					//first field will be a context
					JPanel panel5 = new JPanel ();
					panel5.add(new JLabel ("Context:"));
					panel5.add(Box.createHorizontalStrut(borderWitdh));
					panel5.setLayout(new BoxLayout (panel5, BoxLayout.LINE_AXIS));
					panel5.add(new JLabel (contextInfo));
					panel5.add(Box.createGlue ());
					basePanel.add(panel5);
					basePanel.add(Box.createVerticalStrut(borderWitdh));
				}
				
				if(requestURL != null) {
					//second field will be the request URL
					JPanel panel6 = new JPanel ();
					panel6.setLayout(new BoxLayout (panel6, BoxLayout.LINE_AXIS));
					panel6.add(new JLabel ("Request URL:"));
					panel6.add(Box.createHorizontalStrut(borderWitdh));
					panel6.add(new JLabel (requestURL.toExternalForm()));
					panel6.add(Box.createGlue ());
					basePanel.add(panel6);
					basePanel.add(Box.createVerticalStrut(borderWitdh));
				}
				
				//add third row with login label and text field
				JPanel panel1 = new JPanel ();
				panel1.setLayout(new BoxLayout (panel1, BoxLayout.LINE_AXIS));
				JLabel loginLabel = new JLabel("Login:");
				loginTextField = new JTextField (30);
				panel1.add(loginLabel);
				panel1.add(Box.createHorizontalStrut(borderWitdh));
				panel1.add(loginTextField);
				basePanel.add(panel1);

				basePanel.add(Box.createVerticalStrut(borderWitdh));
				
				//add fourth row with password label and password field
				JPanel panel2 = new JPanel ();
				panel2.setLayout(new BoxLayout (panel2, BoxLayout.LINE_AXIS));
				JLabel passwordLabel = new JLabel("Password:");
				passwordTextField = new JPasswordField (30);
				panel2.add(passwordLabel);
				panel2.add(Box.createHorizontalStrut(borderWitdh));
				panel2.add(passwordTextField);
				basePanel.add(panel2);
				
				basePanel.add(Box.createVerticalStrut(borderWitdh));
				
				//add fifth row with checkbox
				JPanel panel4 = new JPanel ();
				panel4.setLayout(new BoxLayout (panel4, BoxLayout.LINE_AXIS));
				panel4.add(Box.createGlue ());
				storeCheckBox = new JCheckBox("Save login and password.");
				storeCheckBox.setSelected(save);
				panel4.add(storeCheckBox);
				basePanel.add(panel4);
				
				basePanel.add(Box.createVerticalStrut(borderWitdh));

				basePanel.add(Box.createGlue ());
				
				//add OK and cancel buttons
				JPanel panel3 = new JPanel ();
				panel3.setLayout(new BoxLayout (panel3, BoxLayout.LINE_AXIS));
				JButton okButton = new JButton("OK");
				okButton.setIcon(new RTEIcon (getClass().getResource("/accept.png")));
				window.getRootPane().setDefaultButton(okButton);
				okButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						cancel = false;
						wrapUp();
					}
				});
				JButton cancelButton = new JButton("Cancel");
				cancelButton.setIcon(new RTEIcon (getClass().getResource("/cross.png")));
				cancelButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						cancel = true;
						wrapUp();
					}
				});
				panel3.add(Box.createGlue());
				panel3.add(okButton);
				panel3.add(Box.createHorizontalStrut(borderWitdh));
				panel3.add(cancelButton);
				basePanel.add(panel3);
				
				//pack window
				window.pack();
				//Don't get wider than 500 pixels.
				window.setSize(new Dimension (Math.min(500, window.getWidth()), window.getHeight()));
				window.setResizable(false);
				window.setLocationRelativeTo(null);
			}
			
		});
	}
	
	/**
	 * Open the user query window and wait for user reponse.
	 */
	public void showSynchonous () {
		try {
			SwingUtilities.invokeAndWait (new Runnable() {
				public void run () {
					window.setVisible(true);
				}
			});
		} catch (InterruptedException e) {
			throw new RuntimeException (e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException (e);
		}
	}
	
	/**
	 * Execute when user closes the window but before the window is removed.
	 */
	protected void wrapUp() {
		//update fields reading text fields
		login = loginTextField.getText();
		password = passwordTextField.getText();
		save = storeCheckBox.isSelected();
		window.setVisible(false);
		window.dispose();
		window = null;
	}


	/**
	 * Get the login text of login text field.
	 * 
	 * @return login
	 */
	public String getLogin() {
		return login;
	}

	/**
	 * Get the password text of password text field.
	 * 
	 * @return password
	 */
	public String getPassword() {
		return password;
	}
	
	/**
	 * Is checkbox asking for saving this login selected.
	 * 
	 * @return true if login and password shall be saved
	 */
	public boolean isSave() {
		return save;
	}
	
	/**
	 * Was this window canceled?
	 * 
	 * @return true if user clicked cancel or closed the window, false otherwise
	 */
	public boolean isCancel() {
		return cancel;
	}


	public static void main (String[] args) {
		RetinaSupport.setRetina(RetinaSupport.isRetinaFromEnv());
		
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (UnsupportedLookAndFeelException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {}

		AuthenticationWindow w = new AuthenticationWindow("bla", null, true);
		w.showSynchonous();
	}
	
}
