/*
 * Compares resource ids field by field between the generated R and activities.R for every nested
 * resource class except styleable, whose members are int arrays. Class.forName fails the test when
 * activities.R lacks a nested class, and getField fails it when a field is missing.
 */
package com.talmevan.musicenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** aapt's R (com.talmevan.musicenglish.R) and the committed activities.R must give every resource the same id. */
public class RClassesTest {
    @Test
    public void generatedIdsMatchCommittedR() throws Exception {
        int compared = 0;
        for (Class<?> type : R.class.getClasses()) {
            if (type.getSimpleName().equals("styleable")) continue;
            Class<?> committed = Class.forName("com.talmevan.musicenglish.activities.R$" + type.getSimpleName());
            for (Field field : type.getFields()) {
                assertEquals(type.getSimpleName() + "." + field.getName(), field.getInt(null), committed.getField(field.getName()).getInt(null));
                compared++;
            }
        }
        // This guards against a pass in which nothing was compared, for example if R exposed no
        // nested classes.
        assertTrue(compared > 100);
    }
}
