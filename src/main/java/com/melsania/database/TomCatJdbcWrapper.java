/*
 * Finds a container-managed DataSource through JNDI from a URL, and reads that pool's URL and
 * sizing settings through a subclass matched to the DBCP class behind it. getURL picks the
 * subclass once, from the first non-null datasource, and stores it in the static factory field.
 * printStats and updateDBStatistics read through that same field, so they need a successful getURL
 * call first. updateDBStatistics publishes the settings as strings in a statistics component.
 */
package com.melsania.database;

import com.melsania.statistics.StatisticsCentral;
import com.melsania.statistics.StatisticsComponent;
import com.melsania.statistics.StatisticsString;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

abstract class TomCatJdbcWrapper {
	
    protected static final Logger cat = Logger
	    .getLogger(TomCatJdbcWrapper.class);

    private static final String driverString = "tomcat:";

    static boolean registered = false;

    /**
     * The implementation of this class matching the datasource type,
     * chosen from the class of the first datasource seen.
     */
    private static TomCatJdbcWrapper factory = null;


    private static StatisticsString dbInitPoolSize;
    private static StatisticsString dbNumActiveConnections;
    private static StatisticsString dbMaxActiveConnections;
    private static StatisticsString dbMaxIdleConnections;
    private static StatisticsString dbMinIdleConnections;
    private static StatisticsString dbMaxWaitConnections;
    
    /**
     * The JNDI name is "java:comp/env/" plus everything after the first "//", so a URL ending in
     * "//jdbc/MyDB" looks up "java:comp/env/jdbc/MyDB". Without "//", indexOf gives -1 and only
     * the first character is dropped. Any lookup or cast failure is logged and null is returned.
     */
    public static DataSource getDataSource (String jdbcUrl) {
	DataSource result = null;
	
	try {
	    Context ic = new InitialContext();
	    
	    if (ic == null) {
		throw new Exception("Default context can't be found");
	    }
	
	    String dataSourceName = "java:comp/env/";
	    
	    dataSourceName += jdbcUrl.substring(jdbcUrl.indexOf("//") + 2);
	    
	    result = (DataSource) ic.lookup(dataSourceName);
	}
	catch (Exception ex) {
	    cat.error("A problem with getConnection", ex);    
	}
	
	return result;
    }


    abstract String getUrl(DataSource dataSource);

    /**
     * Returns null, after logging, for a null datasource or when no subclass matches its class.
     */
    public static String getURL(DataSource dataSource) {

        // The subclass is chosen once, from the class of the first datasource seen. Later calls
        // reuse it whatever class they pass. A null datasource goes to the check below.
        if (factory == null && dataSource != null) {
            synchronized (TomCatJdbcWrapper.class) {
                // Checked again under the lock so two threads cannot each build a subclass. An
                // unrecognised class leaves factory null, so detection runs again on the next
                // call.
                if (factory == null) {
                    Class cls = dataSource.getClass();
                    String name = cls.getName();
                    if (name.equals("org.apache.commons.dbcp.BasicDataSource")) { // pre-tomcat 5.5
			cat.debug("Detected pre-tomcat 55 connection factory");
                        factory = new TomCatJdbcWrapperCommons();
                    } else if (name.equals("org.apache.tomcat.dbcp.dbcp.BasicDataSource")) {  // tomcat 5.5 or later
			cat.debug("Detected tomcat 55 or later connection factory");
                        factory = new TomCatJdbcWrapperCommons55();
                    } else {
			cat.error("Unknown connection factory: " + name);
                    }
                }
            }
        }

        if (factory != null && dataSource != null) {
            return factory.getUrl(dataSource);
        } else {
	    if (dataSource == null) {
		cat.error("Invalid null ds");
	    } else {
		cat.error("Invalid ds "
			+ dataSource.getClass().getPackage() + "."
			+ dataSource.getClass().getName());
	    }
	    return null;
	}
    }

    public static String getDriverString() {
        return driverString;
    }

    abstract int getMaxActive(DataSource ds);

    abstract int getInitialSize(DataSource ds);

    abstract int getNumActive(DataSource ds);

    abstract long getMaxWait(DataSource ds);

    abstract int getMaxIdle(DataSource ds);
    
    abstract int getMinIdle(DataSource ds);
    
    /**
     * Logs at debug level, and every getter goes through factory, which getURL must already have
     * set.
     */
    public static void printStats(DataSource ds) {

	cat.debug("**** DBCP STATS : ");
	cat.debug("initial size: " + factory.getInitialSize(ds));
	cat.debug("maxActive: " + factory.getMaxActive(ds));
	cat.debug("maxWait: " + factory.getMaxWait(ds));
	cat.debug("numActive: " + factory.getNumActive(ds));
	cat.debug("maxIdle: " + factory.getMaxIdle(ds));
	cat.debug("minIdle: " + factory.getMinIdle(ds));
	cat.debug("************************* ");    
                    
    }
    
    /**
     * The pool size and active count are fetched and set again on every call. The four limit
     * values are set only while their static field is still null, so after the first call they
     * keep the values read then.
     */
    public static void updateDBStatistics (DataSource ds) {

	// connect to the statistics
	StatisticsCentral statsCentral = StatisticsCentral
		.getInstance("xDistributor","");

	// create the container to hold the stats
	StatisticsComponent statsComponent = statsCentral
		.getComponent("Tomcat");
        
	dbInitPoolSize = statsComponent.newString("DbInitPoolSize");
	dbInitPoolSize.setValue(factory.getInitialSize(ds) + "");
	dbNumActiveConnections = statsComponent.newString("DbNumActive");
	dbNumActiveConnections.setValue(factory.getNumActive(ds) + "");

	if (dbMaxActiveConnections == null) {
	    dbMaxActiveConnections = statsComponent.newString("DbMaxActive");
	    dbMaxActiveConnections.setValue(factory.getMaxActive(ds) + "");    
	}
	if (dbMaxIdleConnections == null) {
	    dbMaxIdleConnections = statsComponent.newString("DbMaxIdle");
	    dbMaxIdleConnections.setValue(factory.getMaxIdle(ds) + "");
	}
	if (dbMinIdleConnections == null) {
	    dbMinIdleConnections = statsComponent.newString("DbMinIdle");
	    dbMinIdleConnections.setValue(factory.getMinIdle(ds) + "");
	}
	if (dbMaxWaitConnections == null) {
	    dbMaxWaitConnections = statsComponent.newString("DbMaxWait");
	    dbMaxWaitConnections.setValue(factory.getMaxWait(ds) + "");
	}


    }
}
