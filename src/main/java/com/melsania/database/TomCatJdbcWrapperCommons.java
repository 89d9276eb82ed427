/*
 * Reads the URL and pool settings from a commons-dbcp BasicDataSource for TomCatJdbcWrapper, which
 * creates this subclass when the first datasource it sees has that class. Each method casts its
 * argument, so a datasource of any other class throws ClassCastException.
 */
package com.melsania.database;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * Pre-tomcat 5.5
 */
public class TomCatJdbcWrapperCommons extends TomCatJdbcWrapper {

    TomCatJdbcWrapperCommons () {
    }

    String getUrl (DataSource dataSource) {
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
     * The live count of borrowed connections at the moment of the call, unlike the configured
     * limits the other getters return.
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
