/*
 * Drives the game's menus through the Phone helpers and checks each screen by its title, its row
 * or item count and its row labels. Expected texts come from Globals.findString, so the checks
 * follow the game's own string table. The first test calls Phone.start and the other two call
 * Phone.menu, which starts it too, so each test begins on a newly started MIDlet.
 */
package racer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class MenuTest {

    @Test
    public void startShowsTheSplashThenTheMainMenu() {
        Phone.start();
        // Waiting for the splash canvas first means the List checked next is the one shown after
        // the title screen.
        Phone.waitFor(TitleCanvas.class);
        List menu = Phone.waitFor(List.class);
        assertEquals(Globals.findString(Globals.TEXT_TITLE), menu.getTitle());
        assertEquals(4, menu.size());
        assertEquals(Globals.findString(Globals.TEXT_GP), menu.getString(0));
        assertEquals(Globals.findString(Globals.TEXT_TT), menu.getString(1));
        assertEquals(Globals.findString(Globals.TEXT_MAIN_MENU_OPTIONS), menu.getString(2));
        assertEquals(Globals.findString(Globals.TEXT_MAIN_MENU_EXIT), menu.getString(3));
    }

    @Test
    public void optionsShowHelpAndCreditsAndBackReturns() {
        List menu = Phone.menu();
        Phone.choose(menu, 2);
        // The main menu is a List too, so next is used: it skips the screen choose last acted on
        // and returns only the options list.
        List options = Phone.next(List.class);
        assertEquals(Globals.findString(Globals.TEXT_OPTION_HEADER), options.getTitle());
        assertEquals(2, options.size());

        Phone.choose(options, 0);
        Form help = Phone.waitFor(Form.class);
        assertEquals(Globals.findString(Globals.TEXT_INSTRUCTIONS_HEADER), help.getTitle());
        assertEquals(8, help.size());
        Phone.command(Globals.TEXT_BACK);
        // Back returns to the same options object, so the wait checks identity rather than type.
        Phone.waitUntil("the options", () -> Phone.current() == options);

        Phone.choose(options, 1);
        Form credits = Phone.waitFor(Form.class);
        assertEquals(Globals.findString(Globals.TEXT_ABOUT), credits.getTitle());
        assertEquals(1, credits.size());
        Phone.command(Globals.TEXT_BACK);
        Phone.waitUntil("the options", () -> Phone.current() == options);

        Phone.command(Globals.TEXT_BACK);
        Phone.waitUntil("the main menu", () -> Phone.current() == menu);
    }

    @Test
    public void exitFromTheMainMenuEndsTheMidlet() {
        Phone.choose(Phone.menu(), 3);
        // Exit shows no new screen; it ends the game thread, so the wait polls Phone.ended instead
        // of a display.
        Phone.waitUntil("the MIDlet ends", Phone::ended);
        assertTrue(Phone.ended());
    }
}
