/*
 * Log sink that shows launcher, cache and download events in a scrolling, read-only text window.
 * Every write is posted to the Swing event thread with invokeLater, so it runs after the
 * constructor's queued build of the text area, and logging may be called from any thread. Events
 * print as their toString followed by their arguments, and download progress prints as dots. The
 * window closes itself when the cache manager reports INVOKING_MAIN_METHOD.
 */
package com.velveren.jumpstart.gui;

import com.formdev.flatlaf.util.UIScale;
import com.velveren.jumpstart.AllLogger;
import com.velveren.jumpstart.Main;
import com.velveren.jumpstart.cache.CacheManager;
import com.velveren.jumpstart.cache.JarDownloader;
import com.velveren.jumpstart.retina.RTEIcon;
import com.velveren.jumpstart.retina.RetinaSupport;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class LogConsole implements AllLogger{
	
	/**
	 * Built on the event thread; it is disposed on closing or on INVOKING_MAIN_METHOD, after which
	 * appends still reach its text area.
	 */
	private JFrame window;
	private JTextArea textArea;
	
	/**
	 * Creates a new LogConsole and opens the window.
	 */
	public LogConsole() {
		SwingUtilities.invokeLater (new Runnable() {

			@Override
			public void run() {
				window = new JFrame ();
				window.setIconImage(new RTEIcon (getClass().getResource("/jumpstart.png")).getImage());
				
				window.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						window.setVisible(false);
						window.dispose();
					}
				});
				
				window.setTitle("JumpStart Console");
				window.setSize(new Dimension(UIScale.scale(512), UIScale.scale(512)));
				window.setLocationRelativeTo(null);
				window.setLayout(new BorderLayout());
				textArea = new JTextArea();
				textArea.setLineWrap(true);
				textArea.setEditable(false);
				window.add(new JScrollPane(textArea), BorderLayout.CENTER);
				
				window.setVisible(true);
			}
			
		});
	}

	@Override
	public void log(Main.MainLogEvent event, Object... args) {
		logToConsole(event, args);
	}

	@Override
	public void logException(Throwable t) {
		// The throwable is first logged as an argument of TERMINAL_ERROR, then its full stack
		// trace is appended.
		log(Main.MainLogEvent.TERMINAL_ERROR, t);
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		writeString(sw.toString());
	}

	@Override
	public void log(CacheManager.LogEvent event, Object... args) {
		logToConsole(event, args);
		// Both tasks go through invokeLater in order, so this event's line is appended before the
		// window is disposed.
		if(CacheManager.LogEvent.INVOKING_MAIN_METHOD.equals(event)) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					window.setVisible(false);
					window.dispose();
				}
			});
		}
	}

	@Override
	public long getLogDownloadedPackageSize() {
		//print a point each 10 kilobytes
		return 10*1024;
	}

	@Override
	public void log(JarDownloader.LogEvent event, Object... args) {
		switch(event) {
		case DOWNLOADED_BYTES:
			writeString(".");
			break;
		case DOWNLOADED_REST_BYTES:
			// The final dot also ends the progress line, so the next logged event starts on a new
			// line.
			writeString(".\n");
			break;
		default:
			logToConsole(event, args);
			break;
		}
	}
	
	/**
	 * Adds a line to the text area with the event and the arguments.
	 * @param event The event to print
	 * @param args The arguments to print
	 */
	protected void logToConsole(Object event, Object[] args) {
		// Null arguments print as "null", and each argument is followed by a space: event X with
		// ("a", null) gives "X: a null " and then a newline.
		SwingUtilities.invokeLater(new Runnable () {
			@Override
			public void run() {
				textArea.append(event.toString());
				textArea.append(": ");
				for(Object arg : args) {
					textArea.append(arg == null ? "null" : arg.toString());
					textArea.append(" ");
				}
				textArea.append("\n");
			}
		});
	}
	
	/**
	 * Appends a string to the text area.
	 * @param s The string to append
	 */
	private void writeString(final String s) {
		SwingUtilities.invokeLater(new Runnable () {
			public void run() {
				textArea.append(s);
			}
		});
	}

	/**
	 * Stand-alone test that opens the console and logs the stack trace of a blank exception.
	 */
	public static void main (String[] args) {
		RetinaSupport.setRetina(RetinaSupport.isRetinaFromEnv());
		
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (UnsupportedLookAndFeelException | ClassNotFoundException
				| InstantiationException | IllegalAccessException e) {}
		
		LogConsole l = new LogConsole();
		l.logException(new Exception());
	}

}
