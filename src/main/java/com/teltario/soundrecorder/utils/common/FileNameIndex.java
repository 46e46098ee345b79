/*
 * Keeps a small XML file, default_filename_list.xml in the app's files directory, that maps a name
 * string to an index string through <filename> entries under a root element. One instance is
 * created from the first context passed to getInstance. Every read or write parses the whole file
 * again, and each write serializes the full DOM back over it with a Transformer. None of these
 * methods creates the file: saveIndex and updateIndex do nothing while it is missing, and
 * buildDefaultXml only returns the text of a starter document. Errors are printed or logged and
 * swallowed.
 */
package com.teltario.soundrecorder.utils.common;

import android.content.Context;
import android.util.Xml;

import com.teltario.soundrecorder.R;

import java.io.File;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public final class FileNameIndex {
    private Context mContext = null;
    private String mPath = null;
    private static FileNameIndex instance = null;
    /**
     * documentBuilder stays null if the constructor fails to create it; only the append path of
     * saveIndex replaces it, and until then the read methods throw into their catch blocks.
     */
    private DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    private DocumentBuilder documentBuilder;
    private File xmlFile = null;

    /**
     * The path is built from the files directory of the first context seen and stays fixed for
     * this instance.
     */
    private FileNameIndex(Context context) {
        mContext = context;
        StringBuffer buffer = new StringBuffer();
        buffer.append(mContext.getApplicationContext().getFilesDir().getPath());
        buffer.append("/").append("default_filename_list.xml");
        mPath = buffer.toString();
        try {
            xmlFile = new File(mPath);
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    public static FileNameIndex getInstance(Context context) {
        if (instance == null) {
            instance = new FileNameIndex(context);
        }
        return instance;
    }

    public void saveIndex(String file_name, String index) {
        if (file_name == null)
            return;

        try {
            // A known name is updated in place, so each name keeps a single entry; isExistNode and
            // updateIndex each parse the file separately.
            if (isExistNode(file_name)) {
                updateIndex(file_name, index);
            } else {
                documentBuilder = documentBuilderFactory.newDocumentBuilder();
                // With no file on disk, the new entry is silently dropped.
                if (isXmlFileExists()) {
                    Document document = documentBuilder.parse(xmlFile);
                    document.normalize();

                    Element file = document.createElement("filename");
                    Element name = document.createElement("name");
                    name.appendChild(document.createTextNode(file_name));
                    file.appendChild(name);
                    Element key = document.createElement("index");
                    key.appendChild(document.createTextNode(index));
                    file.appendChild(key);
                    // The entry is appended as the root's last child, e.g.
                    // <filename><name>rec</name><index>3</index></filename>.
                    document.getDocumentElement().appendChild(file);
                    TransformerFactory transformerFactory = TransformerFactory.newInstance();
                    Transformer transformer = transformerFactory.newTransformer();
                    DOMSource source = new DOMSource(document);
                    StreamResult result =  new StreamResult(xmlFile);
                    transformer.transform(source, result);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateIndex(String file_name, String index) {
        try {
            if (file_name == null || !isXmlFileExists()) {
                return;
            }
            Document document = documentBuilder.parse(xmlFile);
            document.normalize();
            NodeList nodeList = document.getElementsByTagName("filename");
            int size = nodeList.getLength();
            String name = null;
            // Only the first entry with a matching name changes. An entry whose name or index
            // element has no text throws, so the catch runs and the file is not rewritten.
            for (int i = 0; i < size; i++) {
                Element node = (Element) nodeList.item(i);
                name = node.getElementsByTagName("name").item(0).getFirstChild().getNodeValue();
                if (name.equals(file_name)) {
                    node.getElementsByTagName("index").item(0).getFirstChild().setNodeValue(index);
                    break;
                }
            }
            // The file is rewritten even when no entry matched, leaving its content unchanged.
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(document);
            StreamResult result =  new StreamResult(xmlFile);
            transformer.transform(source, result);
         } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the index text of the first entry whose name equals file_name. It returns null when
     * the name is null, the file is missing, no entry matches or parsing fails.
     */
    public String getIndex(String file_name) {
        String index = null;
        try {
            if (file_name == null || !isXmlFileExists()) {
                return index;
            }
            Document document = documentBuilder.parse(xmlFile);
            document.normalize();
            NodeList nodeList = document.getElementsByTagName("filename");
            int size = nodeList.getLength();
            String name = null;
            for (int i = 0; i < size; i = i + 1) {
                Element node = (Element) nodeList.item(i);
                name = node.getElementsByTagName("name").item(0).getFirstChild().getNodeValue();
                if (name.equals(file_name)) {
                    index = node.getElementsByTagName("index").item(0).getFirstChild().getNodeValue();
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return index;
    }

    /**
     * Scans entries the same way as getIndex but only reports whether a matching name exists; any
     * failure yields false.
     */
    private boolean isExistNode(String file_name) {
        boolean isExistNode = false;
        try {
            if (file_name == null || !isXmlFileExists()) {
                return isExistNode;
            }
            Document document = documentBuilder.parse(xmlFile);
            document.normalize();

            NodeList nodeList = document.getElementsByTagName("filename");
            Element node = null;
            int size = nodeList.getLength();
            String name = null;
            for (int i = 0; i < size; i++) {
                node = (Element) nodeList.item(i);
                name = node.getElementsByTagName("name").item(0).getFirstChild().getNodeValue();
                if (name.equals(file_name)) {
                    isExistNode = true;
                    break;
                }
            }
        } catch (Exception ex) {
            AppLog.error("XmlOpration", "isExistNode error!");
            ex.printStackTrace();
        }
        return isExistNode;
    }

    public boolean isXmlFileExists() {
        if (xmlFile != null && xmlFile.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Builds a document without writing it. Its one entry has the string stored under
     * "recordQualityKey" as name (falling back to R.string.default_filename) and "0" as index;
     * returns null if serialization fails.
     */
    public String buildDefaultXml() {
        String xml = null;
        try {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            // Declares UTF-8 and standalone="yes" in the XML header.
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "filename_list");
            serializer.startTag("", "filename");
            serializer.startTag("", "name");
            // Must run before PrefsUtil.getString, which reads the static preferences that only
            // the PrefsUtil constructor sets.
            PrefsUtil.getInstance(mContext);
            String currentQuality = PrefsUtil.getString("recordQualityKey", mContext.getString(R.string.default_filename));
            serializer.text(currentQuality);
            serializer.endTag("", "name");
            serializer.startTag("", "index");
            serializer.text("0");
            serializer.endTag("", "index");
            serializer.endTag("", "filename");
            serializer.endTag("", "filename_list");
            serializer.endDocument();
            xml = writer.toString();
        } catch (Exception e) {
            AppLog.error("XmlOpration", "wirteXml error!");
        }
        return xml;
    }
}
