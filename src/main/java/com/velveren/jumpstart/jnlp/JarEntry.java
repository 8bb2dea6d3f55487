package com.velveren.jumpstart.jnlp;

import com.velveren.jumpstart.cache.CacheManager;

/**
 * A <code>&lt;jar&gt;</code> element of a JNLP file.
 */
public class JarEntry {

    private final String baseName;

    private final String version;

    /**
     * @param href the <code>href</code> attribute of the element.
     * @param version the <code>version</code> attribute of the element, may be <code>null</code>.
     */
    public JarEntry(String href, String version) {
        this.baseName = href.endsWith(".jar") ? href.substring(0, href.length() - ".jar".length()) : href;
        this.version = version;
    }

    /**
     * @return the <code>href</code> less <code>.jar</code>, relative to the codebase.
     */
    public String getBaseName() {
        return baseName;
    }

    public String getVersion() {
        return version;
    }

    /**
     * @return the name of the JAR file in the cache folder: a plain name that holds the version,
     *         so that a new version is downloaded beside the old one.
     */
    public String getFileName() {
        return CacheManager.encodeForFileNaming(version == null ? baseName + ".jar" : baseName + "__V" + version + ".jar");
    }

    @Override
    public String toString() {
        return baseName + (version == null ? "" : " version " + version);
    }
}
