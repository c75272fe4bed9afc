package com.ibm.damia.compiler;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Serves a schema held in memory for its location; any other entity goes to the parent resolver,
 * or to the parser's default handling when there is none.
 */
public class DamiaEntityResolver implements EntityResolver
{
	private EntityResolver parent;
	private String schemaText;
	private String schemaLocation;

	/**
	 * @param parent resolver for other entities, may be null
	 * @param schemaText the schema
	 * @param schemaLocation the system id the parser asks for the schema with
	 */
	public DamiaEntityResolver( EntityResolver parent, String schemaText, String schemaLocation )
	{
		this.parent = parent;
		this.schemaText = schemaText;
		this.schemaLocation = schemaLocation;
	}

	public InputSource resolveEntity( String publicId, String systemId ) throws SAXException, IOException
	{
		if( schemaLocation.equals( systemId ) )
			return( new InputSource( new StringReader( schemaText ) ) );
		if( parent != null )
			return( parent.resolveEntity( publicId, systemId ) );
		return( null );
	}
}
