package com.velveren.jumpstart.jnlp;

import com.velveren.jumpstart.AuthenticationInteractor;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Downloads a JNLP file and reads the codebase, the JAR entries, the main class and the
 * arguments of its application from it.
 */
public class JNLPFileDownloader {

    private final AuthenticationInteractor authenticationInteractor;

    /**
     * @param authenticationInteractor handles authentication related response codes, may be <code>null</code>.
     */
    public JNLPFileDownloader(AuthenticationInteractor authenticationInteractor) {
        this.authenticationInteractor = authenticationInteractor;
    }

    /**
     * Downloads the JNLP file from the given URL, again as long as the
     * {@link AuthenticationInteractor} asks for another try.
     *
     * @param jnlpURL the URL of the JNLP file.
     * @return the read JNLP file.
     * @throws RuntimeException if the file could not be downloaded or read.
     */
    public JNLPFile downloadJNLPFile(URL jnlpURL) {
        try {
            Document document;
            do {
                document = downloadDocument(jnlpURL);
            } while (document == null);
            return readJNLPFile(jnlpURL, document);
        } catch (IOException | ParserConfigurationException | SAXException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return the parsed JNLP file, or <code>null</code> if the download is to be tried again.
     */
    protected Document downloadDocument(URL jnlpURL) throws IOException, ParserConfigurationException, SAXException {
        URLConnection connection = jnlpURL.openConnection();
        InputStream is = null;
        try {
            ProtocolException protocolException = null;
            try {
                is = connection.getInputStream();
            } catch (ProtocolException e) {
                // The response code is evaluated below.
                protocolException = e;
            }
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection httpConnection = (HttpURLConnection) connection;
                int responseCode = httpConnection.getResponseCode();
                if (authenticationInteractor != null && authenticationInteractor.reactToResponseCode(responseCode)) {
                    return null;
                }
                String contentType = httpConnection.getContentType();
                if (contentType != null && contentType.startsWith(AuthenticationInteractor.JNLP_ERROR_MIMETYPE)) {
                    throw new IOException("Error in JNLP download servlet.");
                }
            }
            if (is == null) {
                throw protocolException;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A DOCTYPE of the JNLP file must not make the parser download its DTD.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return factory.newDocumentBuilder().parse(is);
        } finally {
            if (is != null) {
                is.close();
            }
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    protected JNLPFile readJNLPFile(URL jnlpURL, Document document) throws IOException {
        // Without a codebase attribute the folder of the JNLP file is the codebase.
        String codeBaseAttribute = document.getDocumentElement().getAttribute("codebase");
        String codeBase = new URL(jnlpURL, codeBaseAttribute.isEmpty() ? "." : codeBaseAttribute).toExternalForm();
        if (codeBase.endsWith("/")) {
            codeBase = codeBase.substring(0, codeBase.length() - 1);
        }

        List<JarEntry> entries = new ArrayList<JarEntry>();
        NodeList jars = document.getElementsByTagName("jar");
        for (int i = 0; i < jars.getLength(); i++) {
            Element jar = (Element) jars.item(i);
            entries.add(new JarEntry(jar.getAttribute("href"), jar.hasAttribute("version") ? jar.getAttribute("version") : null));
        }

        Element application = (Element) document.getElementsByTagName("application-desc").item(0);
        if (application == null) {
            throw new IOException("JNLP file '" + jnlpURL + "' has no application-desc.");
        }
        NodeList arguments = application.getElementsByTagName("argument");
        String[] args = new String[arguments.getLength()];
        for (int i = 0; i < args.length; i++) {
            args[i] = arguments.item(i).getTextContent();
        }
        return new JNLPFile(codeBase, entries, application.getAttribute("main-class"), args);
    }
}
