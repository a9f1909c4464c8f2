package org.apache.a.a;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public class IOUtils
{
    public static final char   DIR_SEPARATOR  = File.separatorChar;
    public static final String LINE_SEPARATOR;
    
    /**
     * Takes the line terminator from what PrintWriter.println writes.
     */
    static
    {
    	org.apache.commons.io.output.StringBuilderWriter buf = new org.apache.commons.io.output.StringBuilderWriter( 4 );
    	PrintWriter out = new PrintWriter( buf );
    	out.println();
    	LINE_SEPARATOR = buf.toString();
    	out.close();
    }
    
    /**
     * Null is ignored, and an IOException from close is swallowed.
     */
    public static void closeQuietly( Closeable closeable )
    {
        try
        {
            if ( closeable != null )
            {
                closeable.close();
            }
        }
        catch ( IOException ioe )
        {
            // ignore
        }
    }

    public static void closeQuietly( OutputStream output )
    {
    	closeQuietly( (Closeable) output );
    }    
}
