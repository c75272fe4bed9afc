package com.ibm.damia.compiler.parse;

import com.ibm.damia.DamiaException;
import com.ibm.damia.compiler.ConstructNode;
import com.ibm.damia.compiler.ExpressionNode;
import com.ibm.damia.compiler.ExtractNode;
import com.ibm.damia.compiler.FlowGraph;
import com.ibm.damia.compiler.FlowNode;
import com.ibm.damia.compiler.FuseNode;
import com.ibm.damia.compiler.GroupByNode;
import com.ibm.damia.compiler.IterateNode;
import com.ibm.damia.compiler.SiPContext;
import com.ibm.damia.util.DomUtils;
import com.ibm.damia.util.FunctionUtils;
import com.ibm.damia.util.XPathUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jaxen.JaxenException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Turns one transform element into a chain of flow nodes. Each new node reads from the previous
 * node's alias, so the order of creation is the pipeline order. The chain runs iterate (or
 * per-input iterate, group and fuse), extracts, an optional sub-iteration, expression, construct,
 * and a final group-by named by ALIAS.
 */
public class ParseTransformFeed implements ParseNode
{
    static String copyright() {
        return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.damia\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }

    public void parseXML(FlowGraph graph, Element ele)
    {
        if (ele == null) return;

        String alias = ele.getAttribute("ALIAS");
        String inop = ele.getAttribute("INOP");
        String invar = ele.getAttribute("INVAR");
        String outvar = ele.getAttribute("OUTVAR");
        
        boolean docDataModel = "document-based".equals(ele.getAttribute("DATAMODEL"));

        setFeedAndMimeType( graph, ele );

        // Output variable of the transform.
        String workvar = outvar;

        FlowNode node = null;

        // Initialize the set of input variables with the main input variable.
        Set<String> inopVars = new HashSet<String>();
        // The set holds the main input plus every distinct BINDEXP INVAR. Duplicates collapse, and
        // the set size alone chooses between the single-input and the fused path.
        inopVars.add( invar );

        // For the document data model, add the input variables of the
        // binding expressions.
        if( docDataModel )
        {
            NodeList xprs  = ele.getElementsByTagName("BINDEXP");
            int sz = (xprs == null) ? 0 : xprs.getLength();

            for (int i = 0; i < sz; i++)
            {
                Element xpr = (Element) xprs.item(i);
                String bindInVar;
                if( ((bindInVar = xpr.getAttribute("INVAR")) != null  &&  bindInVar.trim().length() > 0) )
                    inopVars.add( bindInVar );
            }
        }

        boolean bindToWorkVar = true; // Extract ops read from workvar unless inputs were fused

        if( inopVars.size() == 1 )  // There is only one input variable.
        {
            // iterate op
            node = new IterateNode(FunctionUtils.uniqid("$iterate"), inop, invar, workvar);
            graph.addNode(node);

            if(docDataModel)  // group the iterated items into one document
            {
                node = new GroupByNode(FunctionUtils.uniqid("$docgroup"), node.getAlias(), true);
                ((GroupByNode)node).addNestVar(workvar);
                graph.addNode(node);
            }
        }
        else  // There are multiple input variables: iterate and group each, then fuse.
        {
            List <FlowNode> nodesToFuse = new ArrayList<FlowNode>(inopVars.size());

            // The set is a HashSet, so the fuse order follows hash order, not document order.
            for( String inopVar : inopVars )  // 1 iterate and group node for each input
            {
                // iterate node, output variable named like the input variable
                node = new IterateNode(FunctionUtils.uniqid("$iterate"), inopVar, inopVar, inopVar);
                graph.addNode(node);

                // temp group by node
                node = new GroupByNode(FunctionUtils.uniqid("$docgroup"), node.getAlias(), true);
                ((GroupByNode)node).addNestVar(inopVar);
                graph.addNode(node);

                nodesToFuse.add( node );
            }

            // N inputs yield N-1 fuse nodes, and the last one becomes the head of the chain.
            node = buildInOpFuseTree( nodesToFuse, graph );
            bindToWorkVar = false;
        }


        // REPLACE: template path -> input variable substitutions
        NodeList xprs = ele.getElementsByTagName("REPLACE");
        HashMap <String,String> substitutions = new HashMap<String,String>();
        int n = (xprs == null) ? 0 : xprs.getLength();
        for (int i = 0; i < n; i++)
        {
            Element xpr = (Element) xprs.item(i);
            // The key is the template path; a repeated path keeps the last REPLACE.
            substitutions.put( DomUtils.getCDataContent(xpr,null), xpr.getAttribute("INVAR") );
        }

        // RENAME: template path -> rename info
        xprs = ele.getElementsByTagName("RENAME");
        HashMap <String,String[]> nodeRenames = new HashMap<String,String[]>();
        n = (xprs == null) ? 0 : xprs.getLength();
        for (int i = 0; i < n; i++)
        {
            Element xpr = (Element) xprs.item(i);
            String templatePath = DomUtils.getCDataContent(xpr,null);
            // Index 3 is derived from the path's namespace prefix, not read from an attribute.
            String renameInfo[] = new String[4]; // (newn,pfx,scope,oldXPathPFX)
            renameInfo[ 0 ] = xpr.getAttribute("NEWNAME");
            renameInfo[ 1 ] = xpr.getAttribute("NEWPREFIX");
            renameInfo[ 2 ] = xpr.getAttribute("SCOPE");
            renameInfo[ 3 ] = XPathUtils.getNSPrefixFromXPath( templatePath );
            nodeRenames.put(templatePath,renameInfo);
        }

        // NSDECLs
        xprs = ele.getElementsByTagName("USER-NSDECL");
        // -- key:  <nsDeclPfx>:<templatePath>
        HashMap <String,String> userNSDecls = new HashMap<String,String>();
        n = (xprs == null) ? 0 : xprs.getLength();
        for (int i = 0; i < n; i++)
        {
            Element xpr = (Element) xprs.item(i);
            String prefix = xpr.getAttribute("PREFIX");
            String uri = xpr.getAttribute("URI");
            String templatePath = DomUtils.getCDataContent(xpr,null);
            // Key example: prefix "ns1" and path "/feed/entry" give "ns1:/feed/entry". A repeated
            // key keeps the last URI.
            userNSDecls.put(prefix+":"+templatePath, uri);
        }

        // Analyze the template for binding expressions and sub-iterations:
        SiPContext       sipContext = null;
        boolean          haveSubIteration = false;
        // If the analysis fails, the error is logged and parsing stops; nodes already added stay
        // in the graph.
        try {
            sipContext = new SiPContext( DomUtils.getCDataContent(ele,"TEMPLATE"), substitutions, nodeRenames, userNSDecls, docDataModel );
            haveSubIteration = sipContext.analyze( ele, graph );
        }
        catch( DamiaException   de ) {
            graph.logError( de.getMsgKey(), de.getMsgArgs() );
            return;
        }
        catch( JaxenException   je ) {
            graph.logError( "CDHEN1840E.xpath.failed", je.getLocalizedMessage() );
            return;
        }
        catch( Exception   e ) {
            graph.logError( "CDHEN0001E.unexpected_internal", e.getLocalizedMessage() );
            return;
        }

        Map <String,String[]> bVarMap = sipContext.getBindVarMap();

        // Build Extract ops into the flow graph:

        for( String bvar : bVarMap.keySet() )
        {
            String bVarInfo[] = bVarMap.get( bvar );
            String s_bindxpr  = bVarInfo[0];

            // A null expression marks an unsupported XPath; index 1 holds the text for the
            // message. The whole parse stops here.
            if( s_bindxpr == null ) {
                graph.logError( "CDHEN1850E.xpath.unsupported", bVarMap.get(bvar)[1] );
                return;
            }

            // Binding exprs handled by the context need no Extract op:

            if( sipContext.bindExpr( bvar, s_bindxpr ) )
                continue;

            // Each extract chains onto the previous node. After a fuse there is no single working
            // variable, so it reads the binding's own source variable, or invar when that is null.
            node = new ExtractNode( FunctionUtils.uniqid("$extract"), node.getAlias(),
                                           bindToWorkVar ? workvar :
                                           bVarInfo[2]  == null ? invar : bVarInfo[2],  // source variable
                                           bvar,  // binding variable
                                           XPathUtils.rewriteBindexpXPath( s_bindxpr ) );
            graph.addNode(node);
        }

        // EXPR elements
        xprs = ele.getElementsByTagName("EXPR");
        Element exprElement = null;
        n = (xprs == null) ? 0 : xprs.getLength();

        // Validate expression literals; the last EXPR element is used:
        for (int i = 0; i < n; i++)
        {
            Element xpr = (Element)xprs.item(i);
            if( DomUtils.validateExprLiterals(xpr) != 0 ) {
                graph.logError( "CDHEN1631E.xml.badliteral" );
                return;
            }
            exprElement = xpr;
        }

        // Build the sub-iteration, if any; its generated expression replaces
        // the one given in the element.

        if( haveSubIteration  )
        {
            // A sub-iteration replaces any EXPR element, so EXPR elements are then only validated.
            node = sipContext.buildSubIterationOpTree( graph, node, workvar );
            exprElement = sipContext.generateExprElement( sipContext.getTemplateDocElementPath() );
        }

        if (exprElement != null)
        {
            node = new ExpressionNode(FunctionUtils.uniqid("$expr"), node.getAlias(), exprElement);
            graph.addNode(node);
        }

        // Use the substitutions resolved by the analysis.

        substitutions = new HashMap <String,String> ();
        substitutions.putAll( sipContext.getSubstitutions () );

        // -- Renames also used in the Construct
        nodeRenames = new HashMap <String,String[]> ();
        nodeRenames.putAll( sipContext.getRenames() );

        // -- NSDecls also used in Construct
        userNSDecls = new HashMap <String,String> ();
        userNSDecls.putAll( sipContext.getUserNSDecls() );


        // -- The Construct node is needed without sub-iteration or when substitutions remain:
        if( ! haveSubIteration  ||  ! substitutions.isEmpty() )
        {
            node = new ConstructNode(FunctionUtils.uniqid("$construct"),
                                     node.getAlias(),
                                     workvar,
                                     DomUtils.getCDataContent(ele,"TEMPLATE"),
                                     substitutions);
            ((ConstructNode)node).setRenames( nodeRenames );
            ((ConstructNode)node).setUserNSDecls( userNSDecls );
            graph.addNode(node);
        }

        // GROUPBY
        node = new GroupByNode(alias, node.getAlias(), true);
        ((GroupByNode)node).addNestVar(workvar);
        graph.addNode(node);

        sipContext.destroy();
    }

    /**
     * Sets the feed type and the MIME type of the result from the TYPE and MIME-TYPE attributes,
     * as TRANSFORM-FEED and PUBLISH-FEED give them.
     */
    static void setFeedAndMimeType( FlowGraph graph, Element ele )
    {
        // Set the type of the published feed, if there is one:
        String outFeedType = ele.getAttribute("TYPE");
        // A missing DOM attribute comes back as an empty string, so a blank TYPE leaves the feed
        // type unchanged.
        if( outFeedType != null && outFeedType.trim().length() > 0 )
            graph.getRuntimeInstance().setFeedType( outFeedType );

	// Set the MIME type of the published feed, if specified:
	String outMimeType = ele.getAttribute("MIME-TYPE");
	if( outMimeType != null && outMimeType.trim().length() > 0 ) {
	    // An invalid MIME type is logged but still set.
	    if( ! FunctionUtils.isValidMimeContentTypeValue( outMimeType ) )
		graph.logError( "CDHEN5060E.publish.mimetype", outMimeType );
	    graph.getRuntimeInstance().setMimeType( outMimeType );
	}
    }

    // create and add to graph the chain of FUSE nodes needed to combine
    // a set of 'document' ops.

    private FlowNode buildInOpFuseTree( List<FlowNode> nodesToFuse, FlowGraph graph )
    {

        String fuseInnerOpName = null;
        String fuseOuterOpName = null;
        FlowNode  node;

        // layout:  each fuse takes the previous result as inner input:
        //
        //  N-1:  iterate alias1|in1|in1
        //  N-2:  group by alias1
        //
        //  N-3:  iterate alias2|in2|in2
        //  N-4:  group by alias2
        //
        //  N-5:  fuse inner=alias1 outer=alias2

        int todo = nodesToFuse.size();

        // Needs a non-empty list. With a single element no fuse is built and that element is
        // returned.
        node = nodesToFuse.get( 0 );
        fuseInnerOpName = node.getAlias();

        // Example with groups A, B, C: fuse1 has outer=B and inner=A; fuse2 has outer=C and
        // inner=fuse1.
        for( int i = 1; i < todo; i++ )
        {
            fuseOuterOpName = nodesToFuse.get( i ).getAlias();
            node = new FuseNode(FunctionUtils.uniqid("$docmodel_MFfuse"),
                                 fuseOuterOpName, fuseInnerOpName,
                                 null);
            graph.addNode(node);
            fuseInnerOpName = node.getAlias();
        }

        return node;   // the last fuse node
    }
}
