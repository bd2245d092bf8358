import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Key aliases from the KEYALIAS properties, which a phone's maker sets in the JAD.
public class KeyAliasTest extends ReaderTest {
    String jad() {
        return "src/test/resources/alias.jad";
    }

    @Test
    public void aliasedKeysActAsTheKeysTheyMapTo() {
        press(-7);
        assertTrue(ReaderCanvas.pagePos > 0);
        // 9 would show the status screen; its alias turns back instead.
        press('9');
        assertEquals(0, ReaderCanvas.pagePos);
        press(-6);
        assertEquals(3, ReaderCanvas.state);
    }
}
