package com.velveren.jumpstart.launcher;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * URLClassLoader to load java classes from a array of urls. The jars are
 * loaded from the filesystem. The classes are loaded from the jars as from a
 * standard class loader.
 */
public class JarClassLoader extends URLClassLoader {

    public JarClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    public JarClassLoader(URL[] urls) {
        super(urls);
    }
}
