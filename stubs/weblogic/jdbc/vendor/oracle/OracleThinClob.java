/*
 * Stand-in for the application server's Oracle CLOB interface, which only the server ships.
 * It holds just the member that WeblogicJdbcWrapper calls.
 */
package weblogic.jdbc.vendor.oracle;

import java.io.Writer;
import java.sql.SQLException;

public interface OracleThinClob
{
	Writer getCharacterOutputStream() throws SQLException;
}
