/*
 * Reads the URL and pool settings from org.apache.tomcat.dbcp.dbcp.BasicDataSource for
 * TomCatJdbcWrapper, which builds this subclass when its first datasource has that class name.
 * Each getter casts its argument, so a datasource of another class throws ClassCastException.
 */
package com.melsania.database;

import javax.sql.DataSource;

import org.apache.tomcat.dbcp.dbcp.BasicDataSource;

/**
 * Tomcat 5.5 or later
 */
public class TomCatJdbcWrapperCommons55 extends TomCatJdbcWrapper {

    TomCatJdbcWrapperCommons55 () {
    }

    String getUrl (DataSource dataSource) {
        // Same reads as the pre-5.5 wrapper, against Tomcat's repackaged DBCP class.
        BasicDataSource bds = (BasicDataSource) dataSource;
        return bds.getUrl();
    }
    

    int getMaxActive(DataSource ds) {
	BasicDataSource bds = (BasicDataSource) ds;
	return bds.getMaxActive();
    }
    
    int getInitialSize(DataSource ds) {
	BasicDataSource bds = (BasicDataSource) ds;
	return bds.getInitialSize(); 
    }

    /**
     * Current count of borrowed connections, read at call time; the other getters return
     * configured settings.
     */
    int getNumActive(DataSource ds) {
	BasicDataSource bds = (BasicDataSource) ds;
	return bds.getNumActive();
    }

    long getMaxWait(DataSource ds) {
	BasicDataSource bds = (BasicDataSource) ds;
	return bds.getMaxWait();
    }

    int getMaxIdle(DataSource ds) {
	BasicDataSource bds = (BasicDataSource) ds;
	return bds.getMaxIdle();
    }
    
    int getMinIdle(DataSource ds) {
	BasicDataSource bds = (BasicDataSource) ds;
	return bds.getMinIdle();
    }
    
}
