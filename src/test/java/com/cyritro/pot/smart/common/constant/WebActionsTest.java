/*
 * Checks that WebActions splits an action name into a three-letter type prefix and its number, and
 * that a name with a short number or an unknown prefix gets TYPE_UNKNOWN.
 */
package com.cyritro.pot.smart.common.constant;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WebActionsTest {

    @Test
    public void actionNamesSplitIntoTypeAndCode() {
        assertEquals(WebActions.TYPE_BSC, WebActions.getActionType("BSC2901"));
        assertEquals(WebActions.BSC.BSC2901, WebActions.getIntActionCodeExceptType("BSC2901"));
        assertEquals(WebActions.TYPE_ACT, WebActions.getActionType("ACT1000"));
        assertEquals(WebActions.TYPE_DVI, WebActions.getActionType("DVI1008"));
        assertEquals(WebActions.TYPE_CER, WebActions.getActionType("CER1020"));
        // Only three digits follow the known prefix ACT, and that is enough to make the name
        // unknown.
        assertEquals(WebActions.TYPE_UNKNOWN, WebActions.getActionType("ACT100"));
        assertEquals(WebActions.TYPE_UNKNOWN, WebActions.getActionType("XYZ1000"));
    }
}
