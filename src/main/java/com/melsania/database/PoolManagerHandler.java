package com.melsania.database;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Keeps one PoolManager per key. The map is read and written in getPoolManager and destroy under
 * this object's lock, and getPoolManager calls getManager while holding that lock.
 */
public class PoolManagerHandler
//===============================

{
    
    
    protected static final Logger cat =
		Logger.getLogger( PoolManagerHandler.class );

    /**
     * These are the property names read from the Properties passed in. TOTAL and MIN must hold
     * decimal integers.
     */
    public static final String DBURL = "_dburl";
    public static final String USER = "_user";
    public static final String PASSWORD = "_password";
    public static final String DRIVER = "_driver";
    public static final String TOTAL = "_total";
    public static final String MIN = "_min";
    public static final String CHECKQUERY = "_checkquery";


    private Map keyMap = null;


    /**
     * Constructs a PoolManagerHandler.
     */
    public PoolManagerHandler() {
        keyMap = new HashMap();
    }


    /**
     * Finds a PoolManager by key, creating it if necessary.
     *
     * @param       key             the PoolManager key.
     * @param       prop            contains data necessary to
     *                              create a PoolManager.
     * @return      the desired PoolManager.
     * @exception   SQLException    if a db access error occurs
     */
    public synchronized PoolManager getPoolManager(String key, Properties prop) throws SQLException {

        // If the key is already cached, the existing manager is returned and prop is ignored, even
        // if it differs.
        PoolManager poolManager  = (PoolManager) getKeyMap().get(key);

        if (poolManager != null) {
            return poolManager;
        }
        poolManager = getManager(key, prop);
        return poolManager;
    }


    /**
     * Creates a PoolManager.
     *
     * @param       key             the PoolManager key.
     * @param       prop            contains data necessary to
     *                              create a PoolManager.
     * @return      the desired PoolManager.
     * @exception   SQLException    if a db access error occurs
     */
    PoolManager getManager(String key, Properties prop) throws SQLException {

        PoolManager poolManager = null;
        try {
            String databaseUrl = prop.getProperty(DBURL);
            String userName = prop.getProperty(USER);
            String password = prop.getProperty(PASSWORD);
            String driver = prop.getProperty(DRIVER);
            // A missing or non-numeric TOTAL or MIN makes new Integer throw NumberFormatException.
            // The catch below turns that into an SQLException.
            int totalConnections = (new Integer(prop.getProperty(TOTAL))).intValue();
            int minimumConnections = (new Integer(prop.getProperty(MIN))).intValue();
            String checkQuery = prop.getProperty(CHECKQUERY);
            ConnectionPool connectionPool = new ConnectionPool(databaseUrl, userName, password, driver,
                                         totalConnections, minimumConnections, checkQuery);
            poolManager = new PoolManager(connectionPool);
            // The manager is cached only after the pool has been built. A failed build leaves no
            // entry, so the next call for the key tries again.
            getKeyMap().put(key, poolManager);
            return poolManager;

        } catch (SQLException x) {
            // Only the text of the original exception is carried into the new one.
            throw new SQLException(getClass().getName() + "::getPoolManager::SQLException " + x.toString());

        } catch (Exception e) {
            cat.error("Exception : ", e);
            throw new SQLException(getClass().getName() + ":getPoolManager::Exception " + e.toString());
        }
    }


    /**
     * Destroys a PoolManager by key.
     *
     * @param       key             the PoolManager key.
     */
    public synchronized void destroy(String key) {

        // An unknown key does nothing. The next getPoolManager for the key builds a new manager.
        PoolManager poolManager  = (PoolManager) getKeyMap().remove(key);

        if (poolManager != null) {
            poolManager.destroy();
            poolManager = null;
        }
    }


        protected static boolean isNull(String value)
    {
        // True for null and for the empty string.
        return ((value == null || value.length() == 0));
    }

    protected Map getKeyMap()
    {
        return keyMap;
    }

    protected void setKeyMap(Map map)
    {
        keyMap = map;
    }
}
