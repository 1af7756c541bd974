// Stand-in for the platform's module.xml reader: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.modules;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import com.garvozo.ignition.common.model.Version;
import javax.xml.parsers.DocumentBuilderFactory;

public final class ModuleInfoParser {
    private ModuleInfoParser() {
    }

    /**
     * Reads the first module of a module.xml: the text of its id, name, description, vendor,
     * version, requiredIgnitionVersion, license and freeModule elements (id is required).
     */
    public static ModuleInfo fromXML(InputStream in) throws SAXException, IOException {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = f.newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        String id = text(doc, "id");
        if (id == null) {
            throw new SAXException("module.xml has no id");
        }
        String version = text(doc, "version");
        String required = text(doc, "requiredIgnitionVersion");
        return new ModuleInfo(id, text(doc, "name"), text(doc, "description"), text(doc, "vendor"),
                version == null ? null : Version.parse(version),
                required == null ? null : Version.parse(required),
                text(doc, "license"), Boolean.parseBoolean(text(doc, "freeModule")));
    }

    private static String text(Document doc, String element) {
        Node n = doc.getElementsByTagName(element).item(0);
        return n == null ? null : n.getTextContent().trim();
    }
}
