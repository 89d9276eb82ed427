/*
 * Tests SQLCondition, which groups conditions with AND inside parentheses and separates the groups
 * that addAlternative starts with OR. A quoted condition whose value is null or empty drops its
 * whole group from toString, whether it comes before or after the group's other conditions. A
 * condition with no group left is invalid and renders as an empty string.
 */
package com.melsania.database;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SQLConditionTest
{
  @Test
  void joinsConditionsAndAlternatives()
  {
    final SQLCondition condition = new SQLCondition();
    // The single quote in the value is doubled inside the quoted literal.
    condition.addConditionQuoted("name", "O'Neil");
    condition.addConditionUnvalidated("age > 3");
    condition.addAlternative();
    condition.addConditionUnvalidated("c=2");
    assertTrue(condition.isValid());
    assertEquals("(name='O''Neil' AND age > 3) OR (c=2)", condition.toString());

    condition.clear();
    assertFalse(condition.isValid());
    assertEquals("", condition.toString());
  }

  @Test
  void missingQuotedValueDropsItsAlternative()
  {
    final SQLCondition condition = new SQLCondition();
    condition.addConditionUnvalidated("a=1");
    // The null value drops the whole first group, including x=9, which is added after it. The
    // empty value in the third group drops that group too, which leaves only (c=2).
    condition.addConditionQuoted("b", null);
    condition.addConditionUnvalidated("x=9");
    condition.addAlternative();
    condition.addConditionUnvalidated("c=2");
    condition.addAlternative();
    condition.addConditionQuoted("d", "");
    assertEquals("(c=2)", condition.toString());

    condition.clear();
    // A lone null-valued condition leaves no group, so the condition is invalid.
    condition.addConditionQuoted("b", null);
    assertFalse(condition.isValid());

    condition.clear();
    assertFalse(condition.isValid());
    condition.addConditionUnvalidated("a=1");
    condition.addAlternative();
    condition.addConditionUnvalidated("b=2");
    // The empty value drops the second group (with b=2) and keeps the first.
    condition.addConditionQuoted("c", "");
    assertEquals("(a=1)", condition.toString());
  }
}
