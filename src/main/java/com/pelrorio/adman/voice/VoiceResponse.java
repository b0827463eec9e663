/*
 * Wraps one VASTValues as a voice response and builds a list of them from an XML extension node.
 * fromExtension selects each Responses/Response child and reads its action, type and optional
 * priority attributes. It hands the child to VASTParser.extractValues to get the values.
 */
package com.pelrorio.adman.voice;

import com.pelrorio.vast.VASTExtension;
import com.pelrorio.vast.VASTParser;
import com.pelrorio.vast.model.VASTValues;
import com.pelrorio.vast.model.VASTValues.Value;
import com.pelrorio.vast.utils.NodeListWrapper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VoiceResponse {
    /**
     * Package-private, so VoiceAdSelector reads type and priority from it directly.
     */
    VASTValues values;

    public VoiceResponse(VASTValues values) {
        this.values = values;
    }

    public VoiceResponse(String action, String type, Value[] value, int priority) {
        this(new VASTValues(action, type, value, priority));
    }

    public static List<VoiceResponse> fromExtension(VASTExtension extension) throws XPathExpressionException {
        // A null extension gives null, and an extension with no Responses/Response nodes gives an
        // empty list.
        if (extension == null) return null;

        XPath xpath = XPathFactory.newInstance().newXPath();
        NodeList nodeList = (NodeList) xpath.evaluate("Responses/Response", extension.node, XPathConstants.NODESET);
        List<VoiceResponse> list = new ArrayList<>();

        for (Node node : new NodeListWrapper(nodeList)) {
            // Each Response must carry action and type attributes, because their nodes are read
            // without a null check.
            String action = node.getAttributes().getNamedItem("action").getNodeValue();
            String type = node.getAttributes().getNamedItem("type").getNodeValue();
            // priority defaults to 0 when the attribute is absent. A non-numeric value makes
            // Integer.parseInt throw NumberFormatException.
            int priority = 0;
            Node priorityNode = node.getAttributes().getNamedItem("priority");
            String tempPriority = priorityNode != null ? priorityNode.getNodeValue() : null;

            if(tempPriority != null) {
                priority = Integer.parseInt(tempPriority);
            }

            List<Value> valueList = VASTParser.extractValues(xpath, node);
            list.add(new VoiceResponse(action, type, valueList.toArray(new Value[valueList.size()]), priority));
        }

        return list;
    }
}
