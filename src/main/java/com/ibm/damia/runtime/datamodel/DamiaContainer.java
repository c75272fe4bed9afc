package com.ibm.damia.runtime.datamodel;

import com.ibm.damia.DamiaException;
import com.ibm.damia.util.DomUtils;
import com.ibm.damia.util.JaxenNodeList;
import com.ibm.damia.util.Messages;
import com.ibm.damia.util.Serialize;
import com.ibm.damia.util.SimpleUserDataHandler;
import com.ibm.damia.util.XPathUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.JaxenException;
import org.jaxen.NamespaceContext;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * Represents a constructed container element whose content is a list of
 * substitution nodes and whose attributes are kept in a separate list.
 * Where possible, XPaths are run directly against the attributes and the
 * substitution nodes; otherwise they are run against a DOM copy of the
 * whole container.
 *
 **/
public class DamiaContainer extends DamiaItem 
{
	private static final Log log = LogFactory.getLog(DamiaContainer.class);
	
	/** mostly for serialization */
	private static final long serialVersionUID = 8139939865491501919L;
    
    /** User data key of the map holding all compiled XPath objects for this container */
    private static final String XPATH_OBJECTS_KEY = "XPATH_OBJECTS";
    /** User data key of the map telling whether XPaths should run against the sub-nodes, the container itself, etc. */
    private static final String XPATH_TARGETS_KEY = "XPATH_TARGETS";

    /** Array index for obtaining flag for allowing XPaths to run against attribute nodes */
    private static final short ATT_NODES = 0;
    /** Array index for obtaining flag for allowing XPaths to run against sub-nodes */
    private static final short SUB_NODES = 1;
    /** Array index for obtaining flag for allowing XPaths to run against container node */ 
    /** (or when DOM is needed) */
    private static final short CONTAINER_AS_DOM = 2;

    /** Used for quick detection of XPaths which can be executed against a container without creating a DOM tree */    
    private static final Pattern xpPattern;
    static {

        // Characters allowed in a name
        String stepChar = 
            "[A-Z]|_|[a-z]|[\\xC0-\\xD6]|[\\xD8-\\xF6]|[\\xF8-\\u02FF]|[\\u0370-\\u037D]|" +
            "[\\u037F-\\u1FFF]|[\\u200C-\\u200D]|[\\u2070-\\u218F]|[\\u2C00-\\u2FEF]|" +
            "[\\u3001-\\uD7FF]|[\\uF900-\\uFDCF]|[\\uFDF0-\\uFFFD]|\\-|[0-9]|\\xB7|" +
            "[\\u0300-\\u036F]|[\\u203F-\\u2040]";

        // A name is one or more name characters, optionally followed by dot-separated parts. The
        // prefix and the ':' are matched separately in nodeName.
        String qName = "(" + stepChar + ")+(\\.(" + stepChar + ")*)*";
        
        // A name, including the prefix
        String nodeName = "((" + qName + "):)?(" + qName + ")";
        
        // An element or attribute name, or text()
        String pathStep = "(@?" + nodeName + ")|text\\(\\)";

        // Will treat a [...=...] predicate as a single step, even if it has a slash inside
        String comparison = "=|<|>|!=|<=|>=";
        // The quoted value may contain '/', so "[@href='a/b']" still counts as one step. A
        // position predicate such as "[2]" or "[position()<=3]" is accepted only after the first
        // step.
        String attValPred = "\\[\\s*@" + nodeName + "\\s*(" + comparison + ")\\s*'.+'\\s*\\]";
        String positionPred = "\\[\\s*[0-9]+\\s*\\]|\\[\\s*position\\(\\)\\s*(" + comparison + ")\\s*[0-9]+\\s*\\]";

        // The first step may start with "./" and may have an attribute value predicate
		String firstStep = "((\\./)?(" + pathStep + ")(" + attValPred + ")?)";
        
        // A relative path of simple steps, each with an optional attribute value or position predicate
		String pathPattern = "^\\s*((" + firstStep + ")(/(" + pathStep + ")((" + attValPred + ")|(" + positionPred + "))?)*)\\s*$";
        
        // The xpPattern pattern will be reused. Create it as such.
        xpPattern = Pattern.compile( pathPattern );
    }

    /** This holds an XPath matcher for this container and is
        reused whenever we need to match some XPath. It is only needed and used
        for bound container XPaths */
    private Matcher xpMatcher = null;
        
    /** Implementation of UserDataHandler that does nothing */
    public static final UserDataHandler UD_HANDLER = new SimpleUserDataHandler();

    /** The contents of the container */
	private List<Node> substitutionNodes;
    /** The attributes of the container (attached to the container node only while an XPath runs) */
	private List<Attr> containerAttrs;
	/** The DOM tree representing this container */
	private Document constructDOM;
    /** The namespace context used for compiling XPaths */
    private NamespaceContext nsContext;
    /** Stores the <code>container</code> element (which is the root element) */
    private Node containerNode;
    /** The first child of the container element, standing in for the substitution nodes */
    private Node placeholderNode;
    /** The node name of the container element */
	private String containerName;

	/** A DOM Element that has the container's attributes, children, etc. Set only if needed */
	private Node domifiedContainer;
    
	/**
	 * Creates a new DamiaContainer whose contents are the given contents.
     * The given DOM tree and list of substitution nodes should be in sync.
	 * @param cList the new container's contents
     * @param aList the new container's attributes
	 * @param constructDOM the DOM Document implementation where this all belongs to
     * @param nsContext the namespace context used for compiling XPaths
	 */
	public DamiaContainer( final List<Node> cList, final List<Attr> aList, Document constructDOM, NamespaceContext nsContext ) 
    throws DamiaException {
        super( cList );
        this.substitutionNodes = cList;
        this.containerAttrs = aList;
        this.constructDOM = constructDOM;
        this.containerNode = this.constructDOM.getDocumentElement();
        this.containerName = containerNode.getNodeName();
        this.nsContext = nsContext;
        this.placeholderNode = containerNode.getFirstChild();
	}
    
    /**
     * @return <code>false</code> always
     */
    public boolean isSimpleItem() {
        return false;
    }
      
    /**
	 * Always throws, a container cannot be turned into a single node
     * @see DamiaItem#getNodeFromItem()
	 */
	public Node getNodeFromItem() 
    throws DamiaException {
        throw new DamiaException( "CDHEN5050E.container.select", 
                                  new String[]{ "/mhub:entry" } );
    }
	
	/**
	 * @return the String representation of this DamiaItem
     */
    public String getSerializedValue(){
		return getSerializedValue(null, null, null);
	}

	/**
	 * @param ser a Serialize object
	 * @param sb a StringBuilder object
	 * @return an empty String if ser and sb are given (the value is appended
	 * to sb), otherwise the String representation of this DamiaItem
     * @see com.ibm.damia.runtime.datamodel.DamiaItem#getSerializedValue(com.ibm.damia.util.Serialize, StringBuilder, Map)
     */
    public String getSerializedValue(Serialize ser, StringBuilder sb,
			Map<String, String> inScopePrefixes) {
        
        // Attach the substitution nodes and the container attributes as user data
        // so that they are written out in place of the placeholder and container.
        placeholderNode.setUserData(placeholderNode.getNodeName(), substitutionNodes, UD_HANDLER);
        // An empty attribute list is stored as null rather than as an empty list.
        containerNode.setUserData(containerName, containerAttrs.isEmpty()?null:containerAttrs, UD_HANDLER);
        
        // If either ser or sb is missing, the result is returned as a String and nothing is
        // appended.
        if( ser == null || sb == null )
            return DomUtils.DomToXMLString( constructDOM, true );
        else
            ser.DomToXML( constructDOM , sb, inScopePrefixes );
		return "";
	}

    /**
     * Destroys all data members (nulls them out)
     */
    public void destroy() {
        // The parent is destroyed on every call. Only this class's own fields are guarded against
        // a second call.
        super.destroy();

        // It might get called twice
        if( constructDOM == null )
            return;
        
        constructDOM.setUserData(XPATH_OBJECTS_KEY, null, UD_HANDLER);
        constructDOM.setUserData(XPATH_TARGETS_KEY, null, UD_HANDLER);
        placeholderNode.setUserData(placeholderNode.getNodeName(), null, UD_HANDLER);
        constructDOM = null;
        substitutionNodes.clear();
        substitutionNodes = null;
        containerAttrs.clear();
        containerAttrs = null;
        containerNode = null;
        placeholderNode = null;
        domifiedContainer = null;
        xpMatcher = null;
    }
    
	/**
     * Executes an XPath statement against this container's attributes and
     * substitutionNodes (or against a DOM copy of the container if needed)
	 * @param xp the Jaxen XPath object to execute
	 * @param stmt the XPath statement to execute
	 * @return a NodeList of the nodes obtained from executing the
     * given XPath statement against this container
	 * @throws DamiaException if the XPath statement cannot be compiled
	 * @throws JaxenException if Jaxen fails to evaluate the XPath
     */
	public NodeList runXPath( XPath xp, String stmt )
    throws DamiaException, JaxenException {

        // A special case for all children and attributes of the container
        if( stmt.equals("./child::node() | ./attribute::node()") ) {
            // This exact statement string skips compilation and caching. It returns the attributes
            // first and then the substitution nodes, in list order.
            List<Node> nodes = new ArrayList<Node>();
            nodes.addAll(containerAttrs);
            nodes.addAll(substitutionNodes);
            return new JaxenNodeList( nodes );
        }        
    	
        Map<String,XPath> cfXPMap = null;
        Map<String,boolean[]> xpTargetsMap = null;
        
        // Allow null
        cfXPMap = (Map<String, XPath>)constructDOM.getUserData(XPATH_OBJECTS_KEY);
        xpTargetsMap = (Map<String, boolean[]>)constructDOM.getUserData(XPATH_TARGETS_KEY);

        // The compiled XPaths and their target flags are kept as user data on the document, keyed
        // by statement string. Both maps are created together, so a non-null XPath map implies a
        // non-null targets map.
        if( cfXPMap == null ) {
            cfXPMap = new HashMap<String, XPath>();
            constructDOM.setUserData(XPATH_OBJECTS_KEY, cfXPMap, UD_HANDLER);
            xpTargetsMap = new HashMap<String, boolean[]>();
            constructDOM.setUserData(XPATH_TARGETS_KEY, xpTargetsMap, UD_HANDLER);
        }
        
        XPath cfXP = cfXPMap.get(stmt);
        
        boolean runAgainst[] = xpTargetsMap.get(stmt);
        
        if( cfXP == null ) {
        	// A new array for each compiled XPath
        	runAgainst = new boolean[3];
            // Compiles the statement once per document and fills the three target flags. The flags
            // array is cached next to the XPath, so later calls with the same string reuse both
            // and skip the pattern test.
            cfXP = convertXPath( stmt, runAgainst );

            if( cfXP == null )
                throw new DamiaException( "CDHEN1840E.xpath.failed", new String[]{stmt} );
            
            cfXPMap.put(stmt, cfXP);
            xpTargetsMap.put(stmt, runAgainst);
            // The warning is logged only when the statement is first compiled for this document;
            // later calls hit the cache.
            if( runAgainst[CONTAINER_AS_DOM] ) {
            	String key = "CDHEN1860W.xpath.unfriendly";
            	String warningMsg = Messages.getString(key, stmt,
            			key.substring(0, key.indexOf(".")));
            	log.warn(warningMsg);
            }
        }
        
        List<Node> nodes = new ArrayList<Node>();
        JaxenNodeList jnl = new JaxenNodeList(null);

        // If the XPath needs the container itself, run it against a DOM tree
        if( runAgainst[ CONTAINER_AS_DOM ] ) {
            domify();
            jnl.setContent(cfXP.selectNodes( domifiedContainer ));
           	// The results are copied out because jnl is reused and its content is replaced by the
           	// next selectNodes call.
           	int sz = jnl.getLength();
            for( int i = 0; i < sz; ++i )
                nodes.add(jnl.item(i));
            jnl.setContent(nodes);
            return jnl;
        }

        // Attributes are attached to the container node only for the duration of this run and
        // removed straight after. Attribute results always come before substitution-node results.
        if( runAgainst[ ATT_NODES ] ) {
            loadAttsIntoContainerNode();
            jnl.setContent(cfXP.selectNodes( containerNode ));
            int sz = jnl.getLength();
            for( int i = 0; i < sz; ++i )
                nodes.add(jnl.item(i));
            clearAttsFromContainerNode();
        }
        if( runAgainst[ SUB_NODES ] ) {
            for( Node n: substitutionNodes ) {
                jnl.setContent(cfXP.selectNodes( n ));
                int sz = jnl.getLength();
                for( int i = 0; i < sz; ++i )
                    nodes.add(jnl.item(i));
            }
        }
        jnl.setContent(nodes);
        return jnl;
	}
	
	/**
	 * Compiles the given XPath and decides which nodes it must run against.
	 * @param xp the XPath to compile
	 * @param targetNodes receives the flags for the nodes to run against
	 * @return a new Jaxen XPath object which has been successfully compiled,
	 * or null if it cannot be compiled
     */
	private XPath convertXPath( String xp, boolean[] targetNodes ) {
		if( xp == null || xp.length() == 0 )
			return null;
		
        XPath cfXP = null;
        try {
			cfXP = new DOMXPath( xp );
			// nsContext *might* be null for some expressions
            cfXP.setNamespaceContext( nsContext );
        } catch( JaxenException je ) {
			return null;
        }
        
        // If the XPath selects the container node itself it needs the DOM tree
		List nl = null;
        try {
			nl = cfXP.selectNodes( containerNode );
		} catch (JaxenException je) {
            return null;
		}
        // The trial run happens before any attributes are loaded and while only the placeholder is
        // a child. Its only purpose is to find out whether the XPath can return the container node
        // itself. Such XPaths cannot be split across attributes and substitution nodes, so they
        // fall back to the DOM copy.
        for( Object node: nl ) {
            if( node == containerNode ) {
                targetNodes[ ATT_NODES ] = false;
                targetNodes[ SUB_NODES ] = false;
                targetNodes[ CONTAINER_AS_DOM ] = true;
                return cfXP;
            }
        }
		
        xp = XPathUtils.rewriteBindexpXPath(xp).trim();

		// XPaths that are not simple relative paths run against the DOM tree
		if( !xpIsContainerFriendly( xp ) ) {
			targetNodes[ ATT_NODES ] = false;
			targetNodes[ SUB_NODES ] = false;
			targetNodes[ CONTAINER_AS_DOM ] = true;
			return cfXP;
		}

        // For example, "./item/@id" becomes "self::item/@id" and runs once per substitution node.
        // "@id" stays as it is and runs once against the container node, with the attributes
        // attached for that run.
        xp = alterPathContext( xp, targetNodes );
        try {
            XPath cfXP2 = new DOMXPath( xp );
            cfXP2.setNamespaceContext( nsContext );
            return cfXP2;
        } catch( JaxenException je ) {
            targetNodes[ ATT_NODES ] = false;
            targetNodes[ SUB_NODES ] = false;
            targetNodes[ CONTAINER_AS_DOM ] = true;
        }
        return cfXP;
	}

	private String alterPathContext( String xp, boolean[] targetNodes ) {

        // Remove the leading "./"
        if (xp.startsWith("./"))
        	xp = xp.substring(2);

        targetNodes[ ATT_NODES ] = false;
        targetNodes[ SUB_NODES ] = false;
        targetNodes[ CONTAINER_AS_DOM ] = false;

        // Attribute paths run against the container node
        if( xp.startsWith("@") ) {
        	targetNodes[ ATT_NODES ] = true;
        	return xp;
        }
        
        // Anything else runs against each substitution node
        xp = "self::" + xp;
        targetNodes[ SUB_NODES ] = true;
		return xp;
	}
	
	/**
	 * Builds, once, a DOM copy of this container: the container node with its
	 * attributes and the substitution nodes as its children, in a new document.
	 */
	private void domify() {
		// The copy is not rebuilt, so later changes to the attributes or substitution nodes are
		// not reflected in it.
		if (domifiedContainer != null)
			return;
		
		loadAttsIntoContainerNode();
		// Because the attributes are loaded first, the shallow clone copies them. It does not take
		// the placeholder child.
		domifiedContainer = containerNode.cloneNode(false);
		clearAttsFromContainerNode();

        for( Node n: substitutionNodes )
			domifiedContainer.appendChild( constructDOM.importNode(n, true) );
		
		// Give the copy a document of its own
		Document newDoc = com.ibm.damia.util.DomUtils.getNewDocBuilder().newDocument();
		// The copy becomes the root of its own document, so absolute paths in the XPath resolve
		// against the copy. It is built once and kept until destroy.
		newDoc.appendChild( newDoc.adoptNode( domifiedContainer ) );
	}

	private void loadAttsIntoContainerNode() {
        Element containerNode = constructDOM.getDocumentElement();
		for( Attr att: containerAttrs ) {
			containerNode.setAttributeNode( att );
		}
	}

	private void clearAttsFromContainerNode() {
        Element containerNode = constructDOM.getDocumentElement();
		for( Attr att: containerAttrs ) {
			containerNode.removeAttributeNode( att );
		}
	}

    /* Checks if an XPath expression can run directly against the container's nodes */
    private boolean xpIsContainerFriendly( String xp )
    {        
        // The matcher is created once per container and then reset for each XPath, so one
        // container must not check XPaths from two threads at once.
        if( xpMatcher == null )
            xpMatcher = xpPattern.matcher( xp );
        return matchesCompletely( xp, xpMatcher );
    }
    
    /**
     * Lets you check whether a given string is entirely matched by the
     * class pattern. A new Matcher is created when the given one is null,
     * otherwise the given one is re-used.
     * @param xp the string to check
     * @param xpMatcher the Matcher, in order to re-use it
     * @return true if the string is entirely matched,
     *  false otherwise
     */
    protected static boolean matchesCompletely( String xp, Matcher xpMatcher ) {
        if( xpMatcher == null )
            xpMatcher = xpPattern.matcher( xp );
        else
            xpMatcher.reset( xp );
        
        // The whole string must be one match starting at 0 and ending at its length, with no
        // second match after it.
        if( xpMatcher.find() ) {            
            // Might not find the entire String or might find
            //  more than one pattern
            if( xpMatcher.start() != 0 || xpMatcher.end() != xp.length() ||
                xpMatcher.find() )
                return false;
        } else {
            return false;
        }
        return true;
    }
}
