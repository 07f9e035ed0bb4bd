package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class MoreGamesMenu extends NetPeer implements UiLayout {

    private static boolean menuBuilt = false;

    MoreGamesMenu() {
        super(GameScreen.screenWidth, GameScreen.screenHeight);
    }

    public final void buildMenu(boolean sendOnly) {
        // After the first build only the "mnu" text is sent again, unless sendOnly asks for
        // nothing.
        if (menuBuilt) {
            if (!sendOnly) {
                sendText("mnu");
            }
            return;
        }
        Object[] MGArr = new Object[5];
        MGArr[0] = GameScreen.drawables[0x00];
        MGArr[1] = GameScreen.drawables[0x00];
        MGArr[2] = GameScreen.drawables[0x01];
        MGArr[3] = GameScreen.drawables[0x00];
        MGArr[4] = GameScreen.drawables[0x00];
        sendObjects(MGArr);
        byte[] MGBuff = new byte[1024];
        // Reads at most 1024 bytes of the resource; the rest of the buffer stays zero.
        InputStream MG = getClass().getResourceAsStream("/moregames");
        try {
            MG.read(MGBuff);
            MG.close();
        } catch (IOException e) {
        }
        DataReader.releaseBuffers();
        sendBytes(MGBuff);
        if (!sendOnly) {
            sendText("mnu");
        }
        menuBuilt = true;
    }   
}
