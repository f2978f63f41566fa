/*
 * Unit tests check several things. A DatabaseObject subclass renders field values as SQL literals
 * and converts dates. JSON round trips leave out a private field. PageUrl's prm, plusParam and
 * minusParam give new URLs, while setPath and putParam change the receiver. Encrypting the same
 * password for two users gives different salts and stored values.
 */
package com.brasato.bitframe.utils;

import com.brasato.bitframe.bitdoc.dao.DataConsoleUser;
import com.brasato.bitframe.dao.DatabaseObject;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Util, PageUrl and Security
 */
public class UtilTest {

    /**
     * A minimal subclass: the public text and private secret fields let the JSON test tell written
     * fields from skipped ones.
     */
    public static class Note extends DatabaseObject {

        public String text;

        private String secret;
    }

    @Test
    public void sqlValuesAndDates() {
        Note note = new Note();
        note.text = "it's";
        note.dateAdded = Timestamp.valueOf("2020-01-02 03:04:05");
        // The embedded single quote is expected doubled inside the quoted literal.
        assertEquals("'it''s'", note.produceSql("text"));
        assertEquals("'2020-01-02 03:04:05'", note.produceSql("dateAdded"));
        // An unassigned id is expected as the bare word NULL, and an untouched deleted flag as
        // false.
        assertEquals("NULL", note.produceSql("id"));
        assertEquals("false", note.produceSql("deleted"));
        assertNull(Util.toSqlDate(null));
        // set is expected to turn a java.util.Date into a Timestamp with the same milliseconds.
        note.set("dateModified", new Date(1000L));
        assertEquals(new Timestamp(1000L), note.dateModified);
    }

    @Test
    public void jsonRoundTripSkipsIgnoredFields() {
        Note note = new Note();
        note.id = 7;
        note.text = "hello";
        note.secret = "hidden";
        note.dateAdded = Timestamp.valueOf("2020-01-02 03:04:05");
        String json = Util.jsonFromObject(note);
        assertFalse(json.contains("hidden"));
        Note back = Util.objectFromJson(Note.class, json);
        assertEquals(7, back.id);
        assertEquals("hello", back.text);
        assertEquals(note.dateAdded, back.dateAdded);
        assertNull(back.secret);
        // With no element type given, JSON integers are expected back as Long, hence 1L and 2L.
        assertEquals(List.of(1L, 2L), Util.objectFromJson(List.class, "[1,2]"));
    }

    @Test
    public void pageUrlCopiesExceptSetPathAndPutParam() {
        PageUrl url = new PageUrl("/list", Map.of("type", "User"));
        PageUrl chart = url.prm("chart", "on");
        PageUrl pie = chart.plusParam("chartType", "pie");
        PageUrl list = chart.minusParam("chart");
        // putParam and setPath change their receivers in place, so only pie and url change while
        // chart and list keep their earlier state.
        pie.putParam("str", "a b&c");
        url.setPath("/analyse");
        assertEquals("/analyse?type=User", url.relUrl());
        assertEquals("/list?type=User&chart=on", chart.relUrl());
        // The space is expected as + and the ampersand as %26.
        assertEquals("/list?type=User&chart=on&chartType=pie&str=a+b%26c", pie.relUrl());
        assertEquals("/list?type=User", list.relUrl());
    }

    @Test
    public void theSamePasswordIsSaltedAndHashedDifferentlyForEachUser() {
        DataConsoleUser user = new DataConsoleUser();
        user.password = "secret";
        Security.encryptPassword(user);
        DataConsoleUser other = new DataConsoleUser();
        other.password = "secret";
        Security.encryptPassword(other);
        assertNotEquals(user.salt, other.salt);
        assertNotEquals(user.password, other.password);
    }
}
