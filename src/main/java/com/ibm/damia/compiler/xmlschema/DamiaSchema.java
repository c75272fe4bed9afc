package com.ibm.damia.compiler.xmlschema;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Gives access to the dialect schemas and transforms shipped beside this class.
 */
public class DamiaSchema
{
	/**
	 * @param fileName name of the file, relative to this package
	 * @return a reader over the file, or null if there is no such file
	 */
	public static Reader referenceFileReader( String fileName )
	{
		InputStream is = DamiaSchema.class.getResourceAsStream( fileName );
		if( is == null )
			return( null );
		return( new InputStreamReader( is, StandardCharsets.UTF_8 ) );
	}
}
