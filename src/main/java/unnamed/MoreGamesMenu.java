/*
 * Sends the more-games menu to the NetPeer base once per run: first three font drawables, then the
 * bytes of the /moregames resource, and finally the "mnu" command unless sendOnly is set. Later
 * calls send only "mnu".
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class MoreGamesMenu extends NetPeer implements UiLayout {

    /**
     * Static, so the menu data is sent only once, however many instances exist.
     */
    private static boolean menuBuilt = false;

    MoreGamesMenu() {
        super(GameScreen.screenWidth, GameScreen.screenHeight);
    }

    public final void buildMenu(boolean sendOnly) {
        if (menuBuilt) {
            if (!sendOnly) {
                sendText("mnu");
            }
            return;
        }
        Object[] menuFonts = new Object[5];
        menuFonts[0] = GameScreen.drawables[0x00];
        menuFonts[1] = GameScreen.drawables[0x00];
        menuFonts[2] = GameScreen.drawables[0x01];
        menuFonts[3] = GameScreen.drawables[0x00];
        menuFonts[4] = GameScreen.drawables[0x00];
        sendObjects(menuFonts);
        // A single read fills at most 1024 bytes, and any bytes it does not fill stay zero.
        byte[] menuBytes = new byte[1024];
        InputStream menuStream = getClass().getResourceAsStream("/moregames");
        try {
            menuStream.read(menuBytes);
            menuStream.close();
        } catch (IOException e) {
        }
        DataReader.releaseBuffers();
        sendBytes(menuBytes);
        if (!sendOnly) {
            sendText("mnu");
        }
        menuBuilt = true;
    }   
}
