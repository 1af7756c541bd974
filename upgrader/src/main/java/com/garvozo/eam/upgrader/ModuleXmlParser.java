/*
 * Parses a module.xml stream into an AssistantModuleInfo whose only field is the module id.
 * getElementsByTagName searches the whole document in document order, so the first id element is
 * taken wherever it is nested. A document without any id element is not an error: a warning is
 * logged and the id stays null.
 */
package com.garvozo.eam.upgrader;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads a module's module.xml. The module id is the text of the first id element.
 */
public final class ModuleXmlParser {

    private ModuleXmlParser() {}

    public static AssistantModuleInfo parse(InputStream moduleXml, Logger logger)
            throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With this Xerces feature set, any document carrying a DOCTYPE declaration fails to parse
        // with a SAXException, so no DTD or entity declaration is read.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // item(0) gives null when the list is empty, which is the case checked below.
        Node idNode = factory.newDocumentBuilder().parse(moduleXml).getElementsByTagName("id").item(0);

        AssistantModuleInfo info = new AssistantModuleInfo();
        if (idNode == null) {
            logger.warn("module.xml has no module id");
        } else {
            // getTextContent joins all text inside the element; trimming turns "
            // com.garvozo.historian " into "com.garvozo.historian".
            info.moduleId = idNode.getTextContent().trim();
        }
        return info;
    }

    public static class AssistantModuleInfo {
        public String moduleId;
    }
}
