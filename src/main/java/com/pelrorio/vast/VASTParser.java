package com.pelrorio.vast;

import android.util.Log;
import android.util.Pair;

import com.pelrorio.vast.model.VAST;
import com.pelrorio.vast.model.VASTAd;
import com.pelrorio.vast.model.VASTCalendar;
import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTDialogStep;
import com.pelrorio.vast.model.VASTDialogTransition;
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.vast.model.VASTMedia;
import com.pelrorio.vast.model.VASTSkipOffset;
import com.pelrorio.vast.model.VASTTrackingEvent;
import com.pelrorio.vast.model.VASTValues;
import com.pelrorio.vast.model.VASTVideoClicks;
import com.pelrorio.vast.model.VASTWrapper;
import com.pelrorio.vast.utils.NodeListWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper class to parse XML document in to VAST model
 */
public class VASTParser {
    private static final String TAG = "VASTParser";

    public static final String NODE_PATH_VAST_AD = "/VAST/Ad";

    /**
     * Extract text content of Node
     *
     * @param node node
     * @param def  default value
     * @return String: text content of node or default value
     */
    public static String getTextContent(Node node, String def) {
        String text = node != null ? node.getTextContent() : null;
        return text != null ? text.trim() : def;
    }

    /**
     * Extract text content of Node
     *
     * @param node node
     * @return String: text content of node or null if not exists
     */
    public static String getTextContent(Node node) {
        return getTextContent(node, null);
    }

    /**
     * Extract content value of Node
     *
     * @param node node
     * @param def  default value
     * @return String: content value of node or default value
     */
    public static String getNodeValue(Node node, String def) {
        String text = node != null ? node.getNodeValue() : null;
        return text != null ? text.trim() : def;
    }

    /**
     * Extract content value of Node
     *
     * @param node node
     * @return String: content value of node or null if not exists
     */
    public static String getNodeValue(Node node) {
        return getNodeValue(node, null);
    }

    /**
     * List children with specified name and extract theirs values inside a list
     *
     * @param xPath      target xPath object
     * @param parentNode parent node
     * @param childName  child node name path to extract
     * @return List of String: values of found nodes
     * @throws XPathExpressionException if the xPath expression is not valid
     */
    public static List<String> extractNodesValues(XPath xPath, Node parentNode, String childName) throws XPathExpressionException {
        NodeList nodeList = (NodeList) xPath.evaluate(childName, parentNode, XPathConstants.NODESET);
        List<String> values = new ArrayList<>();
        if (nodeList != null) {
            for (Node node : new NodeListWrapper(nodeList)) {
                values.add(node.getTextContent());
            }
        }
        return values;
    }

    /**
     * Find node tracking events and map them to the list of VASTTrackingEvent object
     *
     * @param xPath      target xPath object
     * @param parentNode parent node
     * @return List of VASTTrackingEvent: parsed values
     * @throws XPathExpressionException if the xPath expression is not valid
     */
    public static List<VASTTrackingEvent> extractEvents(XPath xPath, Node parentNode) throws XPathExpressionException {
        List<VASTTrackingEvent> events = new ArrayList<>();
        // A null Linear node yields an empty list instead of an XPath error.
        if (parentNode == null) {
            return events;
        }
        NodeList list = (NodeList) xPath.evaluate("TrackingEvents/Tracking", parentNode, XPathConstants.NODESET);
        for (Node node : new NodeListWrapper(list)) {
            NamedNodeMap attrs = node.getAttributes();
            Node eventNode = attrs.getNamedItem("event");
            Node offsetNode = attrs.getNamedItem("offset");
            events.add(new VASTTrackingEvent(
                    getNodeValue(eventNode, ""),
                    node.getTextContent(),
                    getNodeValue(offsetNode)
            ));
        }
        return events;
    }

    /**
     * Find and extract ClickThrough and ClickTracking node inside parentNode
     *
     * @param xPath      target xPath object
     * @param parentNode parent node
     * @return VASTVideoClicks: parsed value
     * @throws XPathExpressionException if the xPath expression is not valid
     */
    public static VASTVideoClicks extractClicks(XPath xPath, Node parentNode) throws XPathExpressionException {
        // With no parent both the click-through is null and the tracking list is empty.
        Node clickThroughNode = parentNode == null ? null : (Node) xPath.evaluate(
                "VideoClicks/ClickThrough",
                parentNode,
                XPathConstants.NODE
        );
        NodeList clickTrackingNodes = parentNode != null ? (NodeList) xPath.evaluate(
                "VideoClicks/ClickTracking",
                parentNode,
                XPathConstants.NODESET
        ) : null;

        String clickThrough = getTextContent(clickThroughNode);
        List<String> clickTracking = new ArrayList<>();
        if (clickTrackingNodes != null) {
            for (Node node : new NodeListWrapper(clickTrackingNodes)) {
                clickTracking.add(node.getTextContent());
            }
        }

        return new VASTVideoClicks(clickTracking, clickThrough);
    }

    /**
     * Find node MediaFiles/MediaFile and map them to List of VASTMedia object
     *
     * @param xPath      target xPath object
     * @param parentNode parent node
     * @return List of VASTMedia: parsed values
     * @throws XPathExpressionException if the xPath expression is not valid
     */
    public static List<VASTMedia> extractMedias(XPath xPath, Node parentNode) throws XPathExpressionException {
        // An empty result is returned when the Linear node is absent, because XPath on a null
        // context yields no nodes here only if the implementation allows it; parseAd passes
        // creativeLinear unchecked.
        NodeList list = (NodeList) xPath.evaluate("MediaFiles/MediaFile", parentNode, XPathConstants.NODESET);
        List<VASTMedia> medias = new ArrayList<>();
        for (Node node : new NodeListWrapper(list)) {
            NamedNodeMap attrs = node.getAttributes();
            int width = 0, height = 0, bitrate = 0;
            String id = "", delivery = "", orientation = "", intro = "", outro = "";
            // Each number is read on its own: a bad bitrate, width or height keeps its default of
            // 0, and the other attributes are still read.
            id = getNodeValue(attrs.getNamedItem("id"));
            delivery = getNodeValue(attrs.getNamedItem("delivery"));
            orientation = getNodeValue(attrs.getNamedItem("orientation"));
            intro = getNodeValue(attrs.getNamedItem("intro"));
            outro = getNodeValue(attrs.getNamedItem("outro"));
            try {
                bitrate = Integer.parseInt(getNodeValue(attrs.getNamedItem("bitrate"), "0"));
            } catch (NumberFormatException ex) {
                // ignore, value already initialized with its default
            }
            try {
                width = Integer.parseInt(getNodeValue(attrs.getNamedItem("width"), "0"));
            } catch (NumberFormatException ex) {
                // ignore, value already initialized with its default
            }
            try {
                height = Integer.parseInt(getNodeValue(attrs.getNamedItem("height"), "0"));
            } catch (NumberFormatException ex) {
                // ignore, value already initialized with its default
            }
            Node typeNode = attrs.getNamedItem("type");
            medias.add(new VASTMedia(
                    getTextContent(node),
                    getNodeValue(typeNode, ""),
                    bitrate, width, height, id, orientation, delivery,
                    intro, outro
            ));
        }
        return medias;
    }

    /**
     * Find node Calendar and extract its attributes
     *
     * @param xPath      target xPath object
     * @param parentNode parent node
     * @return VASTCalendar: parsed values
     * @throws XPathExpressionException if the xPath expression is not valid
     */
    public static VASTCalendar extractCalendar(XPath xPath, Node parentNode) throws XPathExpressionException {
        Node calendarNode = (Node) xPath.evaluate(
                "Calendar",
                parentNode,
                XPathConstants.NODE
        );
        // Throws NullPointerException when no Calendar child exists; callers must check first.
        NamedNodeMap attrs = calendarNode.getAttributes();
        String[] keys = new String[]{"name", "description", "start", "end", "timezone"};
        String[] values = new String[]{"", "", "", "", ""};
        for (int i = 0; i < keys.length; i++) {
            // Missing attributes stay "" rather than null.
            String value = getNodeValue(attrs.getNamedItem(keys[i]));
            if (value != null) {
                values[i] = value;
            }
        }
        return new VASTCalendar(
                values[0],
                values[1],
                values[2],
                values[3],
                values[4]
        );
    }

    /**
     * Find nodes CompanionAds/Companion/StaticResource and map them to List of VASTCompanion object
     *
     * @param xPath      target xPath object
     * @param parentNode parent node
     * @return List of VASTCompanion: parsed values
     * @throws XPathExpressionException if the xPath expression is not valid
     */
    public static List<VASTCompanion> extractCompanions(XPath xPath, Node parentNode) throws XPathExpressionException {
        // parentNode must be the CompanionAds node; Companions without StaticResource are skipped.
        NodeList list = (NodeList) xPath.evaluate("Companion", parentNode, XPathConstants.NODESET);
        List<VASTCompanion> companions = new ArrayList<>();
        for (Node node : new NodeListWrapper(list)) {
            Node staticResourceNode = (Node) xPath.evaluate("StaticResource", node, XPathConstants.NODE);
            if (staticResourceNode == null) {
                continue;
            }
            Node clickThroughNode = (Node) xPath.evaluate("CompanionClickThrough", node, XPathConstants.NODE);
            String clickThrough = getTextContent(clickThroughNode);
            NamedNodeMap attributes = node.getAttributes();
            NamedNodeMap resourceAttrs = staticResourceNode.getAttributes();
            int width = 0, height = 0;
            try {
                // A bad width also leaves height at 0, since both parses share the try block.
                width = Integer.parseInt(getNodeValue(attributes.getNamedItem("width"), "0"));
                height = Integer.parseInt(getNodeValue(attributes.getNamedItem("height"), "0"));
            } catch (NumberFormatException ignored) {
            }
            companions.add(new VASTCompanion(
                    staticResourceNode.getTextContent(),
                    getNodeValue(resourceAttrs.getNamedItem("creativeType"), ""),
                    width,
                    height,
                    clickThrough
            ));
        }
        return companions;
    }

    /**
     * Find nodes Extensions/Extension and map them by type to VASTExtension objects
     *
     * @param xPath      target xPath object
     * @param parentNode parent node
     * @return Map of type to VASTExtension: parsed values
     * @throws XPathExpressionException if the xPath expression is not valid
     */
    public static Map<String, VASTExtension> extractExtensions(XPath xPath, Node parentNode) throws XPathExpressionException {
        Map<String, VASTExtension> extensionsMap = new HashMap<>();

        NodeList list = (NodeList) xPath.evaluate("Extensions/Extension", parentNode, XPathConstants.NODESET);
        for (Node node : new NodeListWrapper(list)) {
            VASTExtension ext = new VASTExtension(node);
            // Extensions with equal type overwrite earlier ones, so only the last is kept.
            extensionsMap.put(ext.type, ext);
        }

        return extensionsMap;
    }

    /**
     * Find nodes Values/Value and Value
     *
     * @param xPath      target xPath object
     * @param parentNode parent node
     * @return List of Value: parsed values
     * @throws XPathExpressionException if the xPath expression is not valid
     */
    public static List<VASTValues.Value> extractValues(XPath xPath, Node parentNode) throws XPathExpressionException {
        List<VASTValues.Value> values = new ArrayList<VASTValues.Value>();

        // Supporting Values/Value (list)
        NodeList list = (NodeList) xPath.evaluate("Values/Value", parentNode, XPathConstants.NODESET);
        for (Node node : new NodeListWrapper(list)) {
            values.add(VASTValues.parseValue(node));
        }

        // Supporting Value (single)
        Node singleValue = (Node) xPath.evaluate("Value", parentNode, XPathConstants.NODE);
        if (singleValue != null) {
            values.add(VASTValues.parseValue(singleValue));
        }

        return values;
    }

    /**
     * Find nodes Extensions/Extension/Dialog
     *
     * @param xPath      target xPath object
     * @param parentNode parent node
     * @return VASTDialogStep: parsed values
     * @throws XPathExpressionException if the xPath expression is not valid
     */
    public static VASTDialogStep extractExtensionDialog(XPath xPath, Node parentNode) throws XPathExpressionException {
        Node dialogNode = (Node) xPath.evaluate("Dialog", parentNode, XPathConstants.NODE);
        return extractDialogStep(xPath, dialogNode, null);
    }

    /**
     * Parse Step node of parentNode together with its transitions and their steps
     *
     * @param xPath      target xPath object
     * @param parentNode parent node
     * @param parentVal  value of parent VASTDialogStep
     * @return VASTDialogStep: parsed values
     * @throws XPathExpressionException if the xPath expression is not valid
     */
    public static VASTDialogStep extractDialogStep(XPath xPath, Node parentNode, String parentVal) throws XPathExpressionException {

        List<Pair<String, NodeItem>> nodes = new ArrayList<Pair<String, NodeItem>>();

        Node stepNode = (Node) xPath.evaluate("Step", parentNode, XPathConstants.NODE);
        if (stepNode == null) {
            return null;
        }
        String stepNodeId = getNodeValue(stepNode.getAttributes().getNamedItem("id"));
        Node responseUrlNode = (Node) xPath.evaluate("ResponseUrl", stepNode, XPathConstants.NODE);
        String responseUrl = getTextContent(responseUrlNode);

        // get values
        List<VASTValues.Value> valuesList = extractValues(xPath, stepNode);
        List<VASTDialogTransition> transitionList = new ArrayList<VASTDialogTransition>();
        VASTValues.Value[] values = valuesList.toArray(new VASTValues.Value[0]);
        VASTDialogStep dialogStep = new VASTDialogStep(stepNodeId, new VASTValues(parentVal, null, values, 0), transitionList, responseUrl);

        NodeItem nodeItem = new NodeItem();
        nodeItem.node = stepNode;
        nodeItem.dialogStep = dialogStep;
        nodes.add(new Pair<String, NodeItem>("k_stp", nodeItem));

        // Breadth-first walk over a work queue instead of recursion, so deep dialog trees do not
        // grow the call stack. Items tagged "k_stp" expand into their transitions; items tagged
        // "k_trnstn" build the transition and queue the nested step.
        while (nodes.size() > 0) {
            Pair<String, NodeItem> pair = nodes.get(0);
            String nodeKey = pair.first;
            NodeItem item = pair.second;
            nodes.remove(0);

            if (nodeKey.compareTo("k_stp") == 0) {

                NodeList transitions = (NodeList) xPath.evaluate("Transitions/Transition", item.node, XPathConstants.NODESET);
                for (Node transition : new NodeListWrapper(transitions)) {
                    NodeItem transitionItem = new NodeItem();
                    transitionItem.node = transition;
                    transitionItem.dialogStep = item.dialogStep;
                    nodes.add(new Pair<String, NodeItem>("k_trnstn", transitionItem));
                }

            } else {

                // k_trnstn
                Node nestedStepNode = (Node) xPath.evaluate("Step", item.node, XPathConstants.NODE);

                VASTDialogStep step = null;
                if (nestedStepNode != null) {

                    String id = getNodeValue(nestedStepNode.getAttributes().getNamedItem("id"));

                    Node stepResponseUrlNode = (Node) xPath.evaluate("ResponseUrl", nestedStepNode, XPathConstants.NODE);
                    String stepResponseUrl = getTextContent(stepResponseUrlNode);

                    List<VASTValues.Value> stepValuesList = extractValues(xPath, nestedStepNode);
                    List<VASTDialogTransition> stepTransitionList = new ArrayList<VASTDialogTransition>();
                    VASTValues.Value[] stepValues = stepValuesList.toArray(new VASTValues.Value[0]);
                    // Each step's values carry the action of the transition that leads to it, as
                    // in extractDialogStepDeep; the response tracking of its values is named after it.
                    String stepAction = getNodeValue(item.node.getAttributes().getNamedItem("action"));
                    step = new VASTDialogStep(id, new VASTValues(stepAction, null, stepValues, 0), stepTransitionList, stepResponseUrl);

                    NodeItem nestedStepItem = new NodeItem();
                    nestedStepItem.node = nestedStepNode;
                    nodes.add(new Pair<String, NodeItem>("k_stp", nestedStepItem));

                    nestedStepItem.dialogStep = step;
                }

                String action = null;
                Integer priority = null;

                NamedNodeMap attrs = item.node.getAttributes();
                if (attrs == null) {
                    // A Transition without attributes is dropped entirely: no VASTDialogTransition
                    // is added, although any nested Step was already queued above and is still
                    // parsed, just left unreachable from the tree.
                    continue;
                }

                Node actionN = attrs.getNamedItem("action");
                action = getNodeValue(actionN);

                Node priorityN = attrs.getNamedItem("priority");
                // A missing priority defaults to 0, but a non-numeric one throws
                // NumberFormatException, which parseDocument catches, skipping only this Ad.
                priority = Integer.parseInt(getNodeValue(priorityN, "0"));

                Node nodeE = (Node) xPath.evaluate("Expression", item.node, XPathConstants.NODE);

                String expression = nodeE != null ? nodeE.getTextContent().trim() : "";
                VASTDialogTransition transition = new VASTDialogTransition(action, priority, step, expression);

                // Transitions attach to the step that queued them, so the root dialogStep returned
                // below ends up linked to the whole tree built here.
                item.dialogStep.transitions.add(transition);
            }
        }

        return dialogStep;
    }

    /**
     * Parse Step node of parentNode, extracting the step of each of its transitions
     *
     * @param xPath      target xPath object
     * @param parentNode parent node
     * @param parentVal  value of parent VASTDialogStep
     * @return VASTDialogStep: parsed values
     * @throws XPathExpressionException if the xPath expression is not valid
     */
    public static VASTDialogStep extractDialogStepDeep(XPath xPath, Node parentNode, String parentVal) throws XPathExpressionException {


        Node stepNode = (Node) xPath.evaluate("Step", parentNode, XPathConstants.NODE);
        if (stepNode == null) {
            return null;
        }
        String stepNodeId = getNodeValue(stepNode.getAttributes().getNamedItem("id"));
        Node responseUrlNode = (Node) xPath.evaluate("ResponseUrl", stepNode, XPathConstants.NODE);
        String responseUrl = getTextContent(responseUrlNode);

        List<VASTDialogTransition> transitionList = new ArrayList<VASTDialogTransition>();
        List<VASTValues.Value> valuesList = extractValues(xPath, stepNode);

        NodeList list = (NodeList) xPath.evaluate("Transitions/Transition", stepNode, XPathConstants.NODESET);

        // get all nodes
        for (Node transition : new NodeListWrapper(list)) {

            String action = null;
            Integer priority = null;

            NamedNodeMap attrs = transition.getAttributes();
            if (attrs == null) {
                continue;
            }

            Node actionN = attrs.getNamedItem("action");
            action = getNodeValue(actionN);

            Node priorityN = attrs.getNamedItem("priority");
            priority = Integer.parseInt(getNodeValue(priorityN, "0"));

            // Only the first level is built here; each child step and its subtree come from the
            // iterative extractDialogStep, with this transition's action as the child's parent
            // value.
            VASTDialogStep step = extractDialogStep(xPath, transition, action);
            Node nodeE = (Node) xPath.evaluate("Expression", transition, XPathConstants.NODE);

            String expression = nodeE != null ? nodeE.getTextContent().trim() : "";
            VASTDialogTransition transitionNode = new VASTDialogTransition(action, priority, step, expression);

            transitionList.add(transitionNode);
        }

        VASTValues.Value[] values = valuesList.toArray(new VASTValues.Value[0]);
        return new VASTDialogStep(stepNodeId, new VASTValues(parentVal, null, values, 0), transitionList, responseUrl);
    }

    /**
     * Extract skipoffset value from parent node attribute
     *
     * @param xPath      target xPath object
     * @param parentNode parent node
     * @return VASTSkipOffset: parsed value
     * @throws XPathExpressionException if the xPath expression is not valid
     */
    public static VASTSkipOffset extractSkipoffset(XPath xPath, Node parentNode) throws XPathExpressionException {
        Node skipoffsetN = parentNode != null ? parentNode.getAttributes().getNamedItem("skipoffset") : null;
        return skipoffsetN != null ? VASTSkipOffset.parse(skipoffsetN.getNodeValue()) : null;
    }

    /**
     * Extract duration value from parent node Duration child
     *
     * @param xPath      target xPath object
     * @param parentNode parent node
     * @return integer: parsed value in milliseconds, -1 if not exists
     * @throws XPathExpressionException if the xPath expression is not valid
     */
    public static int extractDuration(XPath xPath, Node parentNode) throws XPathExpressionException {
        Node durationN = (Node) xPath.evaluate("Duration", parentNode, XPathConstants.NODE);
        // Returns -1 when Duration is missing; an empty Duration text trims to "" and is passed on
        // as such.
        return durationN != null ? VASTAd.stringTime2Milliseconds(getTextContent(durationN, "-1")) : -1;
    }

    /**
     * Extract AdSystem node content value from parent node AdSystem child
     *
     * @param xPath      target xPath object
     * @param parentNode parent node
     * @return String: child node content value or null if not exists
     */
    public static String extractAdSystem(XPath xPath, Node parentNode) {
        Node adSystemN = null;
        try {
            adSystemN = (Node) xPath.evaluate("AdSystem", parentNode, XPathConstants.NODE);
        } catch (XPathExpressionException e) {
            // A failed lookup is logged and treated as absent, returning null instead of throwing.
            Log.w(TAG, "Parse AdSystem failed", e);
        }
        return getTextContent(adSystemN);
    }

    /**
     * Extract single Ad node into VASTAd model object
     *
     * @param xPath  target xPath object
     * @param adItem node that represents Ad
     * @return proper VASTAd instance
     * @throws XPathExpressionException if the xPath expression is not valid
     */
    public static VASTAd parseAd(XPath xPath, Node adItem) throws XPathExpressionException {
        String id = getNodeValue(adItem.getAttributes().getNamedItem("id"));
        Node sequenceNode = adItem.getAttributes().getNamedItem("sequence");
        // A non-numeric sequence attribute throws NumberFormatException, which parseDocument
        // catches, so only this Ad is skipped.
        Integer sequence = sequenceNode != null ? Integer.parseInt(sequenceNode.getNodeValue()) : null;
        Node inLineNode = (Node) xPath.evaluate("InLine", adItem, XPathConstants.NODE);
        Node wrapperNode = (Node) xPath.evaluate("Wrapper", adItem, XPathConstants.NODE);
        if (inLineNode != null) {
            String adSystem = extractAdSystem(xPath, inLineNode);
            List<String> impressions = extractNodesValues(xPath, inLineNode, "Impression");
            List<String> errors = extractNodesValues(xPath, inLineNode, "Error");
            Node creativeLinear = (Node) xPath.evaluate("Creatives/Creative/Linear", inLineNode, XPathConstants.NODE);
            List<VASTTrackingEvent> events = extractEvents(xPath, creativeLinear);
            VASTVideoClicks videoClicks = extractClicks(xPath, creativeLinear);
            List<VASTMedia> medias = extractMedias(xPath, creativeLinear);
            VASTSkipOffset skipOffset = extractSkipoffset(xPath, creativeLinear);
            int duration = extractDuration(xPath, creativeLinear);
            Node compAdsNode = (Node) xPath.evaluate("Creatives/Creative/CompanionAds", inLineNode, XPathConstants.NODE);
            List<VASTCompanion> companions = compAdsNode != null ? extractCompanions(xPath, compAdsNode) : new ArrayList<>();
            Map<String, VASTExtension> extensions = extractExtensions(xPath, inLineNode);

            // The "dialog" extension node is searched for its Dialog child; extensions map by
            // type, so with duplicate types the last Extension wins.
            VASTDialogStep dialog = extensions.containsKey("dialog") ? extractExtensionDialog(xPath, extensions.get("dialog").node) : null;
            String type = extensions.containsKey("Type") ? extensions.get("Type").value : "inline";
            return new VASTInline(id, sequence, impressions, errors, events, videoClicks, medias, companions, extensions, skipOffset, adSystem, dialog, duration, type);
        } else if (wrapperNode != null) {
            String adSystem = extractAdSystem(xPath, wrapperNode);
            List<String> impressions = extractNodesValues(xPath, wrapperNode, "Impression");
            List<String> errors = extractNodesValues(xPath, wrapperNode, "Error");
            Node creativeLinear = (Node) xPath.evaluate("Creatives/Creative/Linear", wrapperNode, XPathConstants.NODE);
            List<VASTTrackingEvent> events = extractEvents(xPath, creativeLinear);
            VASTVideoClicks videoClicks = extractClicks(xPath, creativeLinear);
            String adTagUri = getTextContent((Node) xPath.evaluate("VASTAdTagURI", wrapperNode, XPathConstants.NODE));
            return new VASTWrapper(id, sequence, impressions, errors, events, videoClicks, adTagUri, adSystem);
        } else if (adItem != null) {
            // Use unwrapped parent node to get data
            String adSystem = extractAdSystem(xPath, adItem);
            List<String> impressions = extractNodesValues(xPath, adItem, "Impression");
            List<String> errors = extractNodesValues(xPath, adItem, "Error");
            Node creativeLinear = (Node) xPath.evaluate("Creatives/Creative/Linear", adItem, XPathConstants.NODE);
            List<VASTTrackingEvent> events = extractEvents(xPath, creativeLinear);
            VASTVideoClicks videoClicks = extractClicks(xPath, creativeLinear);
            // Ads without InLine or Wrapper are read directly from the Ad node and typed
            // "unknown".
            return new VASTAd(id, "unknown", sequence, impressions, errors, events, videoClicks, adSystem);
        } else {
            throw new XPathExpressionException("No InLine or Wrapper TAG");
        }
    }

    /**
     * Helper method to parse local Document and its Ad items into VASTAd objects
     *
     * @param doc         Document to parse ad items from
     * @param adsNodePath xPath string expression to find ad nodes
     * @return List of VASTAd objects
     * @throws VASTException when XML document is not valid for VAST tag
     */
    public static List<VASTAd> parseDocument(Document doc, String adsNodePath) throws VASTException {
        XPath xPath = XPathFactory.newInstance().newXPath();
        NodeList adNodes;
        List<VASTAd> ads = new ArrayList<>();
        try {
            adNodes = (NodeList) xPath.evaluate(adsNodePath, doc, XPathConstants.NODESET);
        } catch (XPathExpressionException ex) {
            throw new VASTException("Invalid VAST", ex);
        }
        for (Node adItem : new NodeListWrapper(adNodes)) {
            try {
                VASTAd ad = parseAd(xPath, adItem);
                ads.add(ad);
            } catch (XPathExpressionException | NumberFormatException ex) {
                // A failing Ad is logged and skipped; the rest of the list still parses.
                Log.w(TAG, "Parse Ad failed", ex);
            }
        }
        return ads;
    }

    /**
     * Helper method to parse local Document and its Ad items into VASTAd objects
     *
     * @param doc Document to parse ad items from
     * @return List of VASTAd objects
     * @throws VASTException when XML document is not valid for VAST tag
     */
    public static List<VASTAd> parseDocument(Document doc) throws VASTException {
        return parseDocument(doc, NODE_PATH_VAST_AD);
    }

    /**
     * Appends the wrapper's tracking events, click tracking, impressions and error URLs onto the
     * inline ad, so both sets fire; when the response is the next wrapper of a chain, onto that
     * wrapper, which hands them on in turn. Does nothing unless wrapper is a wrapper.
     * Calling it twice duplicates entries.
     */
    public static void merge(VAST inline, VAST wrapper) {
        if(wrapper.isWrapper() && (inline.isInline() || inline.isWrapper())) {
            VASTAd wrapperAd = wrapper.getWrapper();
            VASTAd inlineAd = inline.isInline() ? inline.getInline() : inline.getWrapper();
            for(VASTTrackingEvent event : wrapperAd.events) {
                inlineAd.events.add(event);
            }
            for(String url : wrapperAd.videoClicks.clickTracking) {
                inlineAd.videoClicks.clickTracking.add(url);
            }
            for(String url : wrapperAd.impressions) {
                inlineAd.impressions.add(url);
            }
            for(String url : wrapperAd.errors) {
                inlineAd.errors.add(url);
            }
        }
    }

    private static class NodeItem {
        public Node node;
        public VASTDialogStep dialogStep;
    }

}
