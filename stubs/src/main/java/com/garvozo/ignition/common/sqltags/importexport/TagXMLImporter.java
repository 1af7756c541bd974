// Stand-in for the platform's XML tag importer: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.sqltags.importexport;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads &lt;Tag name=".." type=".."&gt; elements: other attributes and &lt;Property name=".."&gt;text&lt;/Property&gt;
 * children become properties, nested Tag elements (directly or in a &lt;Tags&gt; element) become children.
 */
public class TagXMLImporter {
    private final BasicTagPath base;

    public TagXMLImporter(BasicTagPath base) {
        this.base = base;
    }

    public List<TagConfiguration> importFromString(String xml, TaskProgressListener progress) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        List<Element> top = new ArrayList<>();
        if (root.getTagName().equals("Tag")) {
            top.add(root);
        } else {
            collectTags(root, top);
        }
        String prefix = base.toStringPartial();
        List<TagConfiguration> out = new ArrayList<>();
        for (Element e : top) {
            JsonObject cfg = toJson(e);
            String name = cfg.get("name").getAsString();
            out.add(new TagConfiguration(BasicTagPath.of(base.getSource(), prefix.isEmpty() ? name : prefix + "/" + name), cfg));
        }
        return out;
    }

    private static void collectTags(Element parent, List<Element> out) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e) {
                if (e.getTagName().equals("Tag")) {
                    out.add(e);
                } else if (e.getTagName().equals("Tags")) {
                    collectTags(e, out);
                }
            }
        }
    }

    private static JsonObject toJson(Element tag) {
        JsonObject cfg = new JsonObject();
        for (int i = 0; i < tag.getAttributes().getLength(); i++) {
            Node a = tag.getAttributes().item(i);
            cfg.addProperty(a.getNodeName().equals("type") ? "tagType" : a.getNodeName(), a.getNodeValue());
        }
        for (Node n = tag.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && e.getTagName().equals("Property")) {
                cfg.addProperty(e.getAttribute("name"), e.getTextContent());
            }
        }
        List<Element> children = new ArrayList<>();
        collectTags(tag, children);
        if (!children.isEmpty()) {
            JsonArray tags = new JsonArray();
            children.forEach(c -> tags.add(toJson(c)));
            cfg.add("tags", tags);
        }
        return cfg;
    }
}
