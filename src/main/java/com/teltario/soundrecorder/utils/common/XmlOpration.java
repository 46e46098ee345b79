/*
 * Keeps a list of name/index pairs in an XML file in the app's files directory, reached through
 * one lazily created shared instance. writeXml only returns a one-entry document as a string and
 * does not touch the file. The other methods check that the file exists, parse the whole file with
 * the shared DocumentBuilder, and walk each filename element comparing the text of its name child.
 * Writes then serialize the whole DOM back over the file. addXmlCode calls isExistNode and then
 * either updateNode or an append. Any method does nothing if the file is missing, and errors are
 * printed and swallowed, so lookups then return null or false.
 */
package com.teltario.soundrecorder.utils.common;

import android.content.Context;
import android.util.Xml;

import com.teltario.soundrecorder.R;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class XmlOpration {
    private static final String TAG = "XmlOpration";

    private DocumentBuilder mBuilder;

    private DocumentBuilderFactory factory = DocumentBuilderFactory
            .newInstance();
    private Context mContext;

    private static XmlOpration xOpration = null;

    private static final String mFilenamelistTag = "filename_list";
    private static final String mFilenameTag = "filename";
    private static final String mNameTag = "name";
    private static final String mIndexTag = "index";
    public static final String newFilename = "default_filename_list.xml";

    private String mPath;

    private final String mPrefixPath = "/data/data/";

    private File mFile = null;

    /**
     * The first call fixes the Context and file path for the process, and later calls return that
     * instance no matter what context they pass.
     */
    public static XmlOpration Instance(Context context) {
        if (xOpration == null) {
            xOpration = new XmlOpration(context);
        }
        return xOpration;
    }

    /**
     * The path has the form "<files dir>/default_filename_list.xml", built from the application's
     * files directory.
     */
    private XmlOpration(Context context) {
        mContext = context;
        StringBuffer sBuffer = new StringBuffer();
        sBuffer.append(mContext.getApplicationContext().getFilesDir().getPath());
        sBuffer.append("/");
        sBuffer.append(newFilename);
        mPath = sBuffer.toString();

        // If creating the builder fails, mBuilder stays null, and every later parse call throws
        // inside its method's try block.
        try {
            mFile = new File(mPath);
            mBuilder = factory.newDocumentBuilder();

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every read and write method checks this first, so nothing creates the file here and all
     * operations are no-ops until it exists on disk.
     */
    public boolean isXmlFileExist() {
        return mFile != null && mFile.exists();
    }

    /**
     * Delete the default_filename_list.xml file
     */
    public void deleteXmlFile() {
        if (isXmlFileExist()) {
            mFile.delete();
        }
    }

    /**
     * Returns text of the form
     * <filename_list><filename><name>N</name><index>0</index></filename></filename_list> with a
     * standalone UTF-8 declaration, or null if serializing throws.
     */
    public String writeXml() {
        String flag = null;
        try {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);

            serializer.startDocument("UTF-8", true);
            serializer.startTag("", mFilenamelistTag);
            serializer.startTag("", mFilenameTag);
            serializer.startTag("", mNameTag);
            // N is the stored "recordQualityKey" preference, and the voice string resource is used
            // when that key is unset.
            String defalutFileName = MySharePreferences.CreateInstance(
                    mContext).getStringValue(
                    "recordQualityKey",
                    mContext.getString(R.string.voice));
            serializer.text(defalutFileName);
            serializer.endTag("", mNameTag);
            serializer.startTag("", mIndexTag);
            serializer.text("0");
            serializer.endTag("", mIndexTag);
            serializer.endTag("", mFilenameTag);
            serializer.endTag("", mFilenamelistTag);
            serializer.endDocument();
            flag = writer.toString();
        } catch (Exception e) {
            AsusLog.e(TAG, "wirteXml error!");
        }
        return flag;
    }

    /**
     * Returns true at the first entry whose name text equals nValue. It returns false for a null
     * value, a missing file or any parse error.
     */
    private boolean isExistNode(String nValue) {
        boolean flag = false;
        try {
            if (nValue != null && isXmlFileExist()) {
                Document doc = mBuilder.parse(mFile);
                doc.normalize();
                NodeList filenamelist = doc.getElementsByTagName(mFilenameTag);
                int length = filenamelist.getLength();
                for (int i = 0; i < length; i++) {
                    Element element = (Element) filenamelist.item(i);
                    // This expects each filename element to have a name child holding text. An
                    // empty name element gives a null child, and the exception sends the method to
                    // its catch with false.
                    String nodeValue = element.getElementsByTagName(mNameTag)
                            .item(0).getFirstChild().getNodeValue();
                    if (nodeValue.equals(nValue)) {
                        flag = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            AsusLog.e(TAG, "isExistNode error!");
            e.printStackTrace();
        }

        return flag;
    }

    /**
     * Sets the index text of the first entry whose name matches. The file is rewritten even when
     * no entry matches.
     */
    public void updateNode(String nodeName, String nodeValue) {
        try {
            if (nodeName != null && isXmlFileExist()) {
                Document doc = mBuilder.parse(mFile);
                doc.normalize();

                NodeList filenamelist = doc.getElementsByTagName(mFilenameTag);
                int length = filenamelist.getLength();
                for (int i = 0; i < length; i++) {
                    Element element = (Element) filenamelist.item(i);
                    String nName = element.getElementsByTagName(mNameTag)
                            .item(0).getFirstChild().getNodeValue();
                    if (nName.equals(nodeName)) {
                        // This replaces the existing text node's value, so an index element with
                        // no text throws, and then the file is not rewritten.
                        Node node = element.getElementsByTagName(mIndexTag)
                                .item(0).getFirstChild();
                        node.setNodeValue(nodeValue);
                        break;
                    }
                }

                // Serializes the whole modified DOM back over the same file, replacing its
                // previous contents.
                TransformerFactory tFactory = TransformerFactory.newInstance();
                Transformer transformer = tFactory.newTransformer();
                DOMSource source = new DOMSource(doc);
                StreamResult result = new StreamResult(mFile);
                transformer.transform(source, result);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the index text as a string for the first entry with this name. For example, after
     * addXmlCode("Voice", "3") it returns "3". It returns null when nothing matches or on error.
     */
    public String getNodeValue(String name) {
        String flag = null;
        Document doc;

        try {
            if (name != null && isXmlFileExist()) {
                doc = mBuilder.parse(mFile);
                doc.normalize();
                NodeList filenamelist = doc.getElementsByTagName(mFilenameTag);
                int length = filenamelist.getLength();
                for (int i = 0; i < length; i++) {
                    Element element = (Element) filenamelist.item(i);
                    String nName = element.getElementsByTagName(mNameTag)
                            .item(0).getFirstChild().getNodeValue();
                    if (nName.equals(name)) {
                        String index = element.getElementsByTagName(mIndexTag)
                                .item(0).getFirstChild().getNodeValue();
                        flag = index;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * A null name or index is ignored. An existing name has its index replaced, and a new name is
     * appended as the last entry. Nothing is stored when the file does not exist.
     */
    public void addXmlCode(String name, String index) {
        if (name == null || index == null) {
            ;
        } else {
            try {
                if (isExistNode(name)) {
                    updateNode(name, index);
                } else {
                    // Builds a fresh DocumentBuilder from the shared factory and replaces the
                    // shared one before parsing for the append.
                    mBuilder = factory.newDocumentBuilder();
                    if (isXmlFileExist()) {
                        Document doc = mBuilder.parse(mFile);
                        doc.normalize();
                        Element filename = doc.createElement(mFilenameTag);
                        Element linkimgsrc = doc.createElement(mNameTag);
                        Text textseg = doc.createTextNode(name);
                        linkimgsrc.appendChild(textseg);
                        filename.appendChild(linkimgsrc);
                        Element linktitle = doc.createElement(mIndexTag);
                        textseg = doc.createTextNode(index);
                        linktitle.appendChild(textseg);
                        filename.appendChild(linktitle);
                        // The new entry goes under the root element, so it sits beside the
                        // existing filename entries.
                        doc.getDocumentElement().appendChild(filename);

                        TransformerFactory tFactory = TransformerFactory
                                .newInstance();
                        Transformer transformer = tFactory.newTransformer();
                        DOMSource source = new DOMSource(doc);
                        StreamResult result = new StreamResult(mFile);
                        transformer.transform(source, result);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes only the first entry whose name matches, then rewrites the file whether or not
     * anything was removed.
     */
    public void delXmlCode(String deleteName) {
        try {
            if (deleteName != null && isXmlFileExist()) {
                Document doc = mBuilder.parse(mFile);
                doc.normalize();
                NodeList filenamelist = doc.getElementsByTagName(mFilenameTag);
                int length = filenamelist.getLength();
                for (int i = 0; i < length; i++) {
                    Element element = (Element) filenamelist.item(i);
                    String nodeValue = element.getElementsByTagName(mNameTag)
                            .item(0).getFirstChild().getNodeValue();
                    if (nodeValue.equals(deleteName)) {
                        // The parent is taken as the document's first child, which is the
                        // filename_list root in the layout this class builds.
                        doc.getFirstChild().removeChild(element);
                        break;
                    }
                }
                TransformerFactory tFactory = TransformerFactory.newInstance();
                Transformer transformer = tFactory.newTransformer();
                DOMSource source = new DOMSource(doc);
                StreamResult result = new StreamResult(mFile);
                transformer.transform(source, result);
            }
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
    }

}
