/*
 * Writes launch steps, status events and download progress as text to standard output, flushing
 * after every write so the output appears at once. Download byte events print dots on one line
 * instead of full messages.
 */
package com.velveren.jumpstart;

import com.velveren.jumpstart.launcher.DownloadStatus;
import com.velveren.jumpstart.launcher.LaunchStatus;

import java.io.PrintStream;

/**
 * Console user interface printing progress to {@link System#out}.
 */
public class ConsoleUi implements JumpStartUi {

	@Override
	public void onStatus(LaunchStatus event, Object... args) {
		printMessage(System.out, event, args);
	}

	@Override
	public long getReportInterval() {
		return 10*1024l;
	}

	@Override
	public void onError(Throwable error) {
		// The terminal-error step line is printed first, so the stack trace follows it.
		onStep(LaunchStep.TERMINAL_ERROR, error);
		error.printStackTrace(System.out);
		System.out.flush();
	}

	@Override
	public void onStep(LaunchStep launchStep, Object... args) {
		printMessage(System.out, launchStep, args);
	}

	@Override
	public void onDownloadEvent(DownloadStatus downloadStatus, Object... args) {
		switch (downloadStatus) {
			case DOWNLOADED_BYTES:
				System.out.print(".");
				System.out.flush();
				break;
			// The last chunk ends the row of dots with a newline.
			case DOWNLOADED_REST_BYTES:
				System.out.println(".");
				System.out.flush();
				break;
			default:
				printMessage(System.out, downloadStatus, args);
		}
	}

	protected void printMessage(PrintStream out, Object code, Object[] args) {
		out.print(code);
		out.print(": ");
		// Each argument is followed by a space, so code X with args a and b prints "X: a b ".
		for (Object arg : args) {
			out.print(arg);
			out.print(" ");
		}
		out.println();
		out.flush();
	}
}
