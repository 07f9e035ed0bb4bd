package unnamed;

public interface UiLayout {
	int[] layoutSizes = new int[]{'F', '\u000b', 246, 661, 244, '\n'};
	byte[][] stateTransitions = new byte[][]{{3, 2, -1, -1, -1, 9}, {-1, -1, -1, -1, 8, -1}, {4, -1, 1, -1, -1, 10}, {-1, -1, 0, 7, -1, -1}, {-1, -1, -1, 6, -1, -1}, {-1, 5, -1, -1, -1, 11}};
	int[] colorDark = new int[]{0, 0, -16603418};
	int[] colorLight = new int[]{0, 0, -874585};
	int[] panelCoordsA = new int[]{-100, 160, (GameScreen.screenWidth >> 1) - 50 - 2, 160, (GameScreen.screenWidth >> 1) - 50 + 2, 160, (GameScreen.screenWidth), 160, (GameScreen.screenWidth >> 1) - 50 - 25 - 4, 85, (GameScreen.screenWidth >> 1) - 50 + 25 + 3, 85};
	int[] panelCoordsB = new int[]{(GameScreen.screenWidth >> 1) - 50 + 2, 142, (GameScreen.screenWidth >> 1) - 50 + 25 + 3, 142, (GameScreen.screenWidth >> 1) - 50 - 25 - 4, 142, (GameScreen.screenWidth >> 1) - 50 - 2, 142};
	int[] panelCoordsC = new int[]{(GameScreen.screenWidth >> 1) - 50 - 25 - 4, 142, (GameScreen.screenWidth >> 1) - 50 + 2, 85, (GameScreen.screenWidth >> 1) - 50 - 2, 160, (GameScreen.screenWidth >> 1) - 50 - 2, 142};
	int[] panelCoordsD = new int[]{(GameScreen.screenWidth >> 1) - 50 + 25 + 3, 143, (GameScreen.screenWidth >> 1) - 50 + 25 + 3, 85, (GameScreen.screenWidth >> 1) - 50 + 2, 160, (GameScreen.screenWidth >> 1) - 50 + 2, 142};
}
