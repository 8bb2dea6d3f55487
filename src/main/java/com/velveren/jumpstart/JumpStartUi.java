/*
 * Joins the launcher, download and status listener callbacks into one UI contract.
 */
package com.velveren.jumpstart;

import com.velveren.jumpstart.launcher.DownloadListener;
import com.velveren.jumpstart.launcher.LauncherListener;

public interface JumpStartUi extends LauncherListener, DownloadListener, StatusListener {}
