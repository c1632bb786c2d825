import java.io.DataInputStream;
import java.io.InputStreamReader;

/**
 * The resource holds a count line followed by 2*count integer lines; a bad file leaves the table
 * partly or wholly unset.
 */
public class DataTable {

    private int values[];
    private int count;

    public DataTable( String fileName ) {

    	DataInputStream stream = null;

    	try {

    		stream = new DataInputStream( getClass().getResourceAsStream( fileName ) );
    		InputStreamReader isr = new InputStreamReader( stream );

    		count = Integer.parseInt( readLine( isr ) );

    		values = new int[count * 2];
    		for( int i = 0; i < ( count * 2 ); i++ )
    			values[i] = Integer.parseInt( readLine( isr ) );

    	} catch( Exception e ) {

        } finally {
            try {
                if( stream != null )
                    stream.close();
                } catch( Exception e ) {}
        }
    }

    /**
     * Reads up to LF, CR or end of stream; after a CR it swallows one more char, the LF of a CRLF
     * pair.
     */
    public static String readLine( InputStreamReader i ) {
        String s = "";
        int j;
        char k;

        try {
            for( j = 0; ( j = i.read() ) != '\n' && j != -1 && j != '\r'; ) {
                k = ( char )j;
                s += k;
            }
            if( j == '\r' )
                i.read();
        } catch( Exception e ) {}

        return s;
    }

    // value from the second half of the table plus an offset
    public int getOffsetValue( int i, int o ) {

        // Index i is read from the second half, values[count + i].
        return values[count + i] + o;
    }

    // returns a table value as 16.16 fixed point, minus 10
    public final int fixedAt( int i ) {

        // A value of 3 gives 196608 - 10 = 196598.
        return ( values[i] << 16 ) - 10;
    }
}
