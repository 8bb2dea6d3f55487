package com.velveren.jumpstart.jnlp;

import java.util.List;

/**
 * The parts of a JNLP file that are needed to start its application.
 */
public class JNLPFile {

    private final String codeBase;

    private final List<JarEntry> jnlpEntries;

    private final String mainClass;

    private final String[] args;

    public JNLPFile(String codeBase, List<JarEntry> jnlpEntries, String mainClass, String[] args) {
        this.codeBase = codeBase;
        this.jnlpEntries = jnlpEntries;
        this.mainClass = mainClass;
        this.args = args;
    }

    /**
     * @return the codebase of the JAR files, without a trailing <code>/</code>.
     */
    public String getCodeBase() {
        return codeBase;
    }

    public List<JarEntry> getJnlpEntries() {
        return jnlpEntries;
    }

    public String getMainClass() {
        return mainClass;
    }

    /**
     * @return the <code>&lt;argument&gt;</code> texts of the application, in order.
     */
    public String[] getArgs() {
        return args;
    }
}
