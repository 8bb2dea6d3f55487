/*
 * Joins the cache, jar-download and main logger interfaces into one type that a single logger can
 * implement.
 */
package com.velveren.jumpstart;

import com.velveren.jumpstart.cache.CacheManager;
import com.velveren.jumpstart.cache.JarDownloader;

public interface AllLogger extends CacheManager.CacheManagerLogger, JarDownloader.JarDownloaderLogger, Main.MainLogger {
}
