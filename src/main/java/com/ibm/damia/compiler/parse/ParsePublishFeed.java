package com.ibm.damia.compiler.parse;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.compiler.ConstructNode;
import com.ibm.damia.compiler.FlowGraph;
import com.ibm.damia.compiler.FlowNode;
import com.ibm.damia.compiler.GroupByNode;
import com.ibm.damia.compiler.IterateNode;
import com.ibm.damia.util.DomUtils;
import com.ibm.damia.util.FunctionUtils;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * PUBLISH-FEED: wraps the fields of each entry of the feed INVAR of INOP into an Atom entry, or
 * an RSS item with FORMAT="rss", and these into one feed document in OUTVAR, with the title, link
 * and description given as CDATA of TITLE, LINK and DESCRIPTION. TYPE and MIME-TYPE set the feed
 * type and MIME type of the result, as in TRANSFORM-FEED. The chain runs iterate, extract and
 * construct of each entry, group-by, and the construct of the feed named by ALIAS.
 */
public class ParsePublishFeed implements ParseNode
{
    static final String ATOM_NS = "http://www.w3.org/2005/Atom";

    public void parseXML(FlowGraph graph, Element ele)
    {
        ParseTransformFeed.setFeedAndMimeType(graph, ele);

        boolean rss = "rss".equals(ele.getAttribute("FORMAT"));
        String entry = FunctionUtils.uniqid("$entry");
        String item = FunctionUtils.uniqid("$feeditem");
        FlowNode node = ParseFeedUtils.add(graph, new IterateNode(FunctionUtils.uniqid("$iterate"),
                                                                  ParseUtils.attr(ele, "INOP"),
                                                                  ParseUtils.attr(ele, "INVAR"), entry));
        String payload = ParseFeedUtils.placeholder(DamiaConstants.CONSTRUCT_PAYLOAD);
        node = ParseFeedUtils.wrap(graph, node, entry, item,
                                   rss ? "<item>" + payload + "</item>"
                                       : "<entry xmlns=\"" + ATOM_NS + "\">" + payload + "</entry>",
                                   DamiaConstants.CONSTRUCT_PAYLOAD);
        GroupByNode group = new GroupByNode(FunctionUtils.uniqid("$group"), node.getAlias(), true);
        group.addNestVar(item);
        node = ParseFeedUtils.add(graph, group);

        StringBuilder feed = new StringBuilder(rss ? "<rss version=\"2.0\"><channel>" : "<feed xmlns=\"" + ATOM_NS + "\">");
        field(feed, "title", DomUtils.getCDataContent(ele, "TITLE"));
        String link = DomUtils.getCDataContent(ele, "LINK");
        if (rss)
            field(feed, "link", link);
        else if (link != null)
            DomUtils.escapeXml(link, feed.append("<link href=\"")).append("\"/>");
        field(feed, rss ? "description" : "subtitle", DomUtils.getCDataContent(ele, "DESCRIPTION"));
        feed.append(ParseFeedUtils.placeholder(DamiaConstants.PUBLISH_FEED_ITEM));
        feed.append(rss ? "</channel></rss>" : "</feed>");

        Map<String, String> replace = new HashMap<String, String>();
        replace.put(DamiaConstants.PUBLISH_FEED_ITEM_XPATH, item);
        graph.addNode(new ConstructNode(ParseUtils.attr(ele, "ALIAS"), node.getAlias(),
                                        ParseUtils.attr(ele, "OUTVAR"), feed.toString(), replace));
    }

    /**
     * Appends the element holding the value, if there is one.
     */
    private static void field(StringBuilder feed, String name, String value)
    {
        if (value != null)
            DomUtils.escapeXml(value, feed.append('<').append(name).append('>')).append("</").append(name).append('>');
    }
}
