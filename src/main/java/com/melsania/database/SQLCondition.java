package com.melsania.database;

/**
 * Performs simple SQL query construction.
 */
public class SQLCondition {

    /**
     * The result has the form (a AND b) OR (c). Conditions collect in alternativeSql until their
     * alternative is flushed into sql. For example, a='x' and b='y', then addAlternative, then
     * c='z' gives "(a='x' AND b='y') OR (c='z')".
     */
    boolean firstDisjunction;
    boolean first;
    boolean failed; // the current alternative got an invalid condition
    boolean flushed; // the pending condition has been written out
    StringBuffer sql = new StringBuffer();
    StringBuffer alternativeSql = new StringBuffer();

    /**
     * Resets this query.
     */
    public void clear() {
        
        firstDisjunction = true;
        first = true;
        failed = false;
        flushed = false;
        sql.setLength(0);
        alternativeSql.setLength(0);
    }
    
    public SQLCondition() {
        
        clear();
    }
    
    /**
     * Returns the result of this query as a String.
     *
     * @return            a String.
     */
    public String toString() {
        
        // This flushes the pending alternative first, once, so calling it again appends nothing
        // more.
        flushAlternative();
        return sql.toString();
    }
    
    public boolean isValid() {
        
        flushAlternative();
        // Valid only once at least one alternative has produced text.
        return sql.length() != 0;
    }

    /**
     * Starts a new alternative, OR-ed with the previous ones.
     */
    public void addAlternative() {
        
        // An alternative that failed or holds no condition is not flushed.
        if ((failed) || (first)) {
            failed = false;
            alternativeSql.setLength(0);
        } else {
            flushAlternative();
        }
        first = true;
        flushed = true;
    }
    
    private void flushCondition() {
        
        if ((!failed) && (!first)) {
            sql.append(alternativeSql);
            sql.append(")");
        }
        alternativeSql.setLength(0);
        
    }
    
    private void flushAlternative() {
        
        // finish the previous condition; an alternative that failed or holds no condition writes
        // nothing, not even its " OR "
        if ((!flushed) && (!failed) && (!first)) {
            if (firstDisjunction) {
                firstDisjunction = false;
            } else {
                sql.append(" OR ");
            }
            flushCondition();
            flushed = true;
        }
    }
    
    /**
     * The condition is appended exactly as given, with no quoting.
     */
    public void addConditionUnvalidated(String condition) {
        
        if (failed) {
            return;
        }
        
        if (first) {
            alternativeSql.append("(");
            first = false;
        } else {
            alternativeSql.append(" AND ");
        }
        alternativeSql.append(condition);
        flushed = false;
        
    }

    /**
     * A null or empty value fails the whole current alternative, and its later conditions are
     * skipped. Quotes are doubled: O'Neil becomes 'O''Neil'.
     */
    public void addConditionQuoted(String column, String value) {
        
        if (value == null) {
            failed = true;
            return;
        }
        if (value.length() == 0) {
            failed = true;
            return;
        }
        // double embedded quotes so the value cannot end the SQL literal
        addConditionUnvalidated(column + '=' + '\'' + value.replace("'", "''") + '\'');
    }
    
    
    
    
}
