/*
 * Modal dialog that asks for a JNLP URL and whether to save it as the default. The constructor
 * builds the components with invokeLater. showSynchonous later uses invokeAndWait, which is queued
 * behind that build, so the dialog exists when it is shown. OK is enabled only while the text
 * parses as a java.net.URL; this is checked on every edit and once before showing. OK, Cancel and
 * closing the window all go through wrapUp, which copies the text and checkbox state into fields
 * and disposes the dialog. The getters hold the answer once showSynchonous returns.
 */
package com.velveren.jumpstart.gui;

import com.formdev.flatlaf.util.UIScale;
import com.velveren.jumpstart.retina.RTEIcon;
import com.velveren.jumpstart.retina.RetinaSupport;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class JNLPURLWindow {

	/**
	 * Assigned on the event thread by the constructor's task; it is null until that task has run.
	 */
	private JDialog window;
	private JTextField urlTextField;
	private JCheckBox storeCheckBox;
	private JButton okButton;
	
	private String url;
	/**
	 * Stays false unless Cancel is pressed or the window is closed; OK resets it to false.
	 */
	private boolean cancel;
	/**
	 * Unlike the constructor parameter, this field holds the checkbox state only after wrapUp has
	 * run.
	 */
	private boolean save;

	public JNLPURLWindow(final boolean save) {
		SwingUtilities.invokeLater (new Runnable() {

			@Override
			public void run() {
				window = new JDialog ();
				window.setIconImage(new RTEIcon (getClass().getResource("/jumpstart.png")).getImage());

				//add some empty border
				JPanel basePanel = new JPanel();
				// The scaled gap is reused for the border and for every strut, so spacing follows
				// the UI scale factor.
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
				
				window.setTitle("JumpStart JNLP URL Argument");
				window.setModal(true);
				
				//add first row with URL label and text field
				{
					JPanel panel1 = new JPanel ();
					panel1.setLayout(new BoxLayout (panel1, BoxLayout.LINE_AXIS));
					JLabel urlLabel = new JLabel("JNLP URL:");
					urlTextField = new JTextField (30);
					// Re-validating on every insert, removal and attribute change keeps the OK
					// button in step with the text as it is typed.
					urlTextField.getDocument().addDocumentListener(new DocumentListener() {
						@Override
						public void removeUpdate(DocumentEvent e) {
							checkURL();
						}
						@Override
						public void insertUpdate(DocumentEvent e) {
							checkURL();
						}
						@Override
						public void changedUpdate(DocumentEvent e) {
							checkURL();
						}
					});
					panel1.add(urlLabel);
					panel1.add(Box.createHorizontalStrut(borderWitdh));
					panel1.add(urlTextField);
					basePanel.add(panel1);
				}

				basePanel.add(Box.createVerticalStrut(borderWitdh));
				
				//add second row with checkbox
				{
					JPanel panel4 = new JPanel ();
					panel4.setLayout(new BoxLayout (panel4, BoxLayout.LINE_AXIS));
					panel4.add(Box.createGlue ());
					storeCheckBox = new JCheckBox("Save URL as default.");
					storeCheckBox.setSelected(save);
					panel4.add(storeCheckBox);
					basePanel.add(panel4);
				}
				
				basePanel.add(Box.createVerticalStrut(borderWitdh));
				basePanel.add(Box.createGlue ());
				
				//add OK and cancel buttons
				{
					JPanel panel3 = new JPanel ();
					panel3.setLayout(new BoxLayout (panel3, BoxLayout.LINE_AXIS));
					okButton = new JButton("OK");
					okButton.setIcon(new RTEIcon (getClass().getResource("/accept.png")));
					// Pressing Enter activates OK.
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
				}
				
				//pack window
				window.pack();
				window.setResizable(false);
				window.setLocationRelativeTo(null);
			}
			
		});
	}
	
	private void checkURL() {
		//parse entered url value
		try {
			new URL(urlTextField.getText());
			okButton.setEnabled(true);
		} catch (MalformedURLException e) {
			okButton.setEnabled(false);
		}
	}

	/**
	 * Must be called off the event thread, because invokeAndWait throws there. The modal
	 * setVisible blocks until wrapUp hides the dialog, so this returns only after the user
	 * answers. Interruption and task failures are rethrown as RuntimeException.
	 */
	public void showSynchonous () {
		try {
			SwingUtilities.invokeAndWait (new Runnable() {
				public void run () {
					// The document listener fires only on edits, so this first check disables OK
					// for the initially empty field.
					checkURL();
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
	 * Reads the fields before disposing; url is filled even on cancel, so callers should check
	 * isCancel first.
	 */
	protected void wrapUp() {
		//update url field reading from textfield
		url = urlTextField.getText();
		save = storeCheckBox.isSelected();
		window.setVisible(false);
		window.dispose();
	}
	
	/**
	 * Null until the dialog has been answered.
	 */
	public String getURL () {
		return url;
	}

	public boolean isSave() {
		return save;
	}
	
	public boolean isCancel() {
		return cancel;
	}
	
	/**
	 * Stand-alone launcher that applies retina and system look-and-feel settings, ignoring
	 * failures, and shows the dialog with the checkbox cleared.
	 */
	public static void main (String[] args) {
		RetinaSupport.setRetina(RetinaSupport.isRetinaFromEnv());
		
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (UnsupportedLookAndFeelException | ClassNotFoundException
				| InstantiationException | IllegalAccessException e) {}
		
		JNLPURLWindow w = new JNLPURLWindow(false);
		w.showSynchonous();
	}

}
