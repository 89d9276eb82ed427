/*
 * Looks up WebLogic datasources in JNDI by the part of a URL after "//", and reads the JDBC URL of
 * a datasource's pool from its configuration MBean. The MBean server is found once through JNDI
 * and reflection and kept in a static field. While resolving a URL, getDataSource also records the
 * vendor driver string named in it. getURL(ds, url) returns that string, when it is not null,
 * instead of querying JMX, so it skips the query only after getDataSource has seen the same URL.
 * Two helpers open Oracle thin LOB streams.
 */
package com.melsania.database;

import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

import weblogic.jdbc.vendor.oracle.OracleThinBlob;
import weblogic.jdbc.vendor.oracle.OracleThinClob;

public class WeblogicJdbcWrapper {
    protected static Logger log = Logger.getLogger(WeblogicJdbcWrapper.class);

    private static final String MBEAN_SERVER_HOME_JNDI_NAME = "weblogic.management.home.localhome";

    private static final String MBEAN_TYPE = "JDBCConnectionPoolConfig";

    private static final String driverString = "weblogic";
    
    private static MBeanServer mbeanServer = null;
    
    /**
     * Keyed by each URL passed to getDataSource; the value is the vendor driver string, or null
     * when none was found.
     */
    private static Map vendorURLs = Collections.synchronizedMap(new HashMap());

    
    public static String getDriverString() {
	return driverString;
    }

    /**
     * The JNDI name comes from parseWeblogicURL, which also records the URL's vendor in the cache.
     * Failures are logged and null is returned.
     */
    public static DataSource getDataSource(String url) {
	
	DataSource result = null;
	
	try {
	    Context ctx = new InitialContext();

	    String jndiName = parseWeblogicURL(url);
	    
	    result = (DataSource) ctx.lookup(jndiName);
	    

	} catch (Exception e) {
	    log.error("Unable to retrieve the datasource with the url: " + url, e);
	}
	
	return result;
    }
    
    /**
     * The null key never matches a cache entry, because entries are only stored under non-null
     * URLs, so this form always reads the URL through JMX.
     */
    public static String getURL(DataSource ds) {
	return getURL(ds, null);
    }

    public static String getURL(DataSource ds, String url) {
	String result = null;
	
	String vendorUrl = (String)vendorURLs.get(url);

	if (vendorUrl != null) {
	    return vendorUrl;
	}
	
	try {
	    // Reached by reflection, so any datasource class with a public no-argument getPoolName
	    // works.
	    Method getPoolNameMethod = ds.getClass().getMethod("getPoolName",
		    (Class[]) null);

	    String poolName = (String) getPoolNameMethod.invoke(ds,
		    (Object[]) null);

	    MBeanServer server = getMBeanServer();

	    
	    QueryExp query = Query.match(Query.attr("Name"), Query
		    .value(poolName));

	    Set results = server.queryNames(null, query);

	    ObjectName theBean = null;

	    // Several MBeans can share the pool name; only the first whose Type key is
	    // JDBCConnectionPoolConfig is used, and its URL attribute is the result.
	    for (Iterator i = results.iterator(); i.hasNext();) {
		ObjectName on = (ObjectName) i.next();

		// get the mbean's type attribute
		String type = on.getKeyProperty("Type");

		if (MBEAN_TYPE.equals(type)) {
		    theBean = on;
		    break;
		}
	    }

	    if (theBean != null) {

		result = (String) server.getAttribute(theBean, "URL");
	    } else {
		log
			.error("Internal error, cannot find the MBean for the conneciton pool: "
				+ poolName);

	    }
	} catch (Exception e) {
	    log
		    .error(
			    "Unable to obtain the jdbc url from the datasource. This is Weblogic specific code",
			    e);

	}

	return result;
    }

    private static String getVendorUrl(String vendor) {

        // Vendor names match case-insensitively, and "microsoft" maps to MssqlJdbcWrapper's 2005
        // driver string. Anything else is logged and yields null, which the caller still caches.
        if ("oracle".equalsIgnoreCase(vendor)) {
            return OracleJdbcWrapper.getDriverString();
        } 
        else if ("microsoft".equalsIgnoreCase(vendor)) {
            return MssqlJdbcWrapper.getDriver2005String();
        } 
        else if ("mysql".equalsIgnoreCase(vendor)) {
            return MySQLJdbcWrapper.getDriverString();
        } 
        else {
            log.error("Unknown DB vendor specified: " + vendor + ". Valid values are: oracle, microsoft or mysql.");
        }

        return null;
    }

    private static String parseWeblogicURL(String url) {
	String result = "";

	String token = "//";

	int weblogicUrlPos = url.indexOf(token);

	if ((url != null) && (weblogicUrlPos != -1)) {
	    result = url.substring(weblogicUrlPos + token.length());

            // Runs once per URL; a URL already in the cache, even one mapped to null, is not
            // parsed again.
            if (vendorURLs.containsKey(url) == false) {

                String vendorName = null;
                String vendorUrl = null;

                // The vendor name runs from just after the driver prefix
                // up to the first colon
                int endVendorNameTokenPos = url.indexOf(":");
                // The name starts one character past the driver prefix, at index 9 for "weblogic";
                // with the first colon at index 14, the name is characters 9 to 13. A colon at or
                // before index 9 leaves the cached value null.
                int startVendorNameTokenPos = getDriverString().length() + 1;

                // Only extract the vendor name if the colon lies after its start
                if (endVendorNameTokenPos != -1 && 
                    endVendorNameTokenPos > startVendorNameTokenPos) {
                    vendorName = url.substring(
                        getDriverString().length() + 1, 
                        endVendorNameTokenPos);

                    vendorUrl = getVendorUrl(vendorName);
                }

                vendorURLs.put(url, vendorUrl);   
            }
	}

	return result;
    }

    private static MBeanServer getMBeanServer() throws Exception {
	if (mbeanServer == null) {
	    // Checked again under the lock so the lookup runs once; failures propagate to getURL,
	    // which logs them.
	    synchronized (WeblogicJdbcWrapper.class) {
		if (mbeanServer == null) {
		    Context ctx = new InitialContext();
		    Object home = ctx.lookup(MBEAN_SERVER_HOME_JNDI_NAME);
		    Method getMBeanServerMethod = home.getClass().getMethod(
			    "getMBeanServer", (Class[]) null);
		    mbeanServer = (MBeanServer) getMBeanServerMethod.invoke(
			    home, (Object[]) null);

		}
	    }
	}

	return mbeanServer;

    }

    /**
     * Casts to WebLogic's Oracle thin CLOB type, so any other object throws ClassCastException.
     */
    public static Writer getClobWriter (Object obj) throws SQLException {
	OracleThinClob oc = (OracleThinClob) obj;

	return oc.getCharacterOutputStream();
    }

    /**
     * Same cast rule as getClobWriter, for the BLOB type.
     */
    public static OutputStream getBlobOutputStream(Object obj) throws SQLException {

	OracleThinBlob oc = (OracleThinBlob)obj;

	return oc.getBinaryOutputStream();
    }
}
