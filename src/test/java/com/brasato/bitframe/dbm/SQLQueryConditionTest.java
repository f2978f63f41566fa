/*
 * Checks how SQLQueryCondition builds SQL fragments: a null value gives no condition, values are
 * escaped and quoted according to their type, and AND/OR combinations wrap each member in
 * parentheses while dropping null and empty members.
 */
package com.brasato.bitframe.dbm;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class SQLQueryConditionTest {

    @Test
    public void nullValueGivesNoCondition() {
        assertNull(SQLQueryCondition.strictSimple("User.amount >= ", (BigDecimal) null));
        assertNull(SQLQueryCondition.strictSimple("User.name = '", null, "'"));
        assertNull(SQLQueryCondition.strictSimple(null));
        assertEquals("", SQLQueryCondition.simple(null).toString());
    }

    @Test
    public void valuesAreEscaped() {
        // Single quotes and backslashes in the value are doubled. When the prefix has no opening
        // quote, a string gets quotes of its own, as 'a''b' shows; a BigDecimal keeps its scale,
        // and a Boolean is written bare.
        assertEquals("User.name LIKE '%x'' OR ''1''=''1\\\\%'",
                SQLQueryCondition.strictSimple("User.name LIKE '%", "x' OR '1'='1\\", "%'").toString());
        assertEquals("User.name = 'a''b'", SQLQueryCondition.strictSimple("User.name = ", "a'b").toString());
        assertEquals("User.amount >= 2.50", SQLQueryCondition.strictSimple("User.amount >= ", new BigDecimal("2.50")).toString());
        assertEquals("User.active = true", SQLQueryCondition.strictSimple("User.active = ", Boolean.TRUE).toString());
    }

    @Test
    public void combinationsNestAndSkipEmptyMembers() {
        SQLQueryCondition or = SQLQueryCondition.complexOR("a=1", null, "b=2");
        SQLQueryCondition empty = SQLQueryCondition.complexAND(new SQLQueryCondition[0]);
        assertEquals("", empty.toString());
        assertEquals("((a=1) OR (b=2)) AND (c=3)",
                SQLQueryCondition.complexAND(empty, or, null, SQLQueryCondition.simple("c=3")).toString());
    }
}
