package com.ui.activities;

import org.junit.Test;

import testutil.AppTestBase;

import static org.junit.Assert.assertNotNull;

public class MainMenuSmokeTest extends AppTestBase {
    @Test
    public void opens() {
        MainMenuActivity menu = openMainMenuAsDana();
        waitUntil("swipe fragment", () -> menu.getSwipegameFragment() != null);
        assertNotNull(menu.tabStacker.getCurrentTopFragment());
    }
}
