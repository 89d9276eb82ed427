/*
 * Stand-in for the application server's Oracle BLOB interface, which only the server ships.
 * It holds just the member that WeblogicJdbcWrapper calls.
 */
package weblogic.jdbc.vendor.oracle;

import java.io.OutputStream;
import java.sql.SQLException;

public interface OracleThinBlob
{
	OutputStream getBinaryOutputStream() throws SQLException;
}
