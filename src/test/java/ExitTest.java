import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Exit ends the MIDlet, so it runs in a JVM of its own (surefire forks one per class). */
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.mainMenu();
        Object midlet = Phone.get("instance");
        Phone.choose("Wyjście");
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.TRUE, Phone.declared(MIDlet.class, "destroyed").get(midlet));
    }
}
