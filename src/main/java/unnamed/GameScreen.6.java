package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	public volatile boolean running;
	private Object lock;
	private static int count2;
	public static Sprite currentScene;
	public static Sprite mainSprite;
	public static Sprite gridIcons;
	public static GameScreen instance;
	public static Object exitCommand;
	public static Object menuIcon3;
	public static Object cancelCommand;
	public static Object defaultIcon;
	public static short[] animTable;
	private short[] slotShorts;
	private Object[] slotObjects;
	private byte[] slotBytes;
	private boolean loaded;
	private int counter;
	private long lastTime;
	private long elapsedTime;
	private Vector pendingItems;
	private int cursor;
	private int tick;
	private int[] layoutValues;
	public char[] currentText;
	public int selectedItem;
	public int[] bonusValues;
	public int panelSize;
	public int[] entryValues;
	public char[][] entryNames;
	public int best;
	public int checksum;
	public Sprite cachedScreen;
	public int cameraX;
	public Object cachedFirst;
	public Object cachedSecond;
	public boolean active;
	public Sprite layoutSprite;
	public char[] footerText;

	/**
	 * Synchronized so a scene switch does not interleave with another call on the same lock; the
	 * timers restart from zero on every switch.
	 */
	public final synchronized void setScene(int sceneId) {
		this.cameraX = sceneId;
		this.lastTime = 0L;
		this.elapsedTime = 0L;
		
		GameScreen screen = instance;
		int sceneType = screen.getSceneType();
		Sprite scene = null;
		int oldSceneId = screen.cachedScreen.getPosition();
		
		switch (sceneType) {
			case 2:
			case 4:
			case 5:
			case 6:
			case 7:
				scene = instance.buildScreen(sceneId);
				break;
			case 8:
			case 10:
				// The content rectangle is rebuilt before any menu is laid out, because panelSize
				// for codes -10 and -3 reads its fourth value.
				instance.bonusValues = GameEngine.makeRect(GameEngine.marginLeft, GameEngine.marginTop, GameEngine.contentWidth, GameEngine.contentHeight);
				scene = screen.cachedScreen;

				switch (sceneId) {
					case 6:
						if (2 > 1) {
							scene = screen.buildMenu(39, 6);
						}
						break;
					case 39:
						screen.setMenuHeader(39, -2, getText(8), -2, -1, menuIcon3, exitCommand);
						screen.addMenuItem(39, 0, getText(3), (char[][]) null, -1);
						screen.addMenuItem(39, 1, getText(4), (char[][]) null, 42);
						if (2 == 1) {
							screen.buildMenu(39, 39);
						} else if (2 > 1) {
							screen.addMenuItem(39, 2, getText(33), (char[][]) null, 6);
						}
						screen.addMenuItem(39, 4, getText(20), (char[][]) null, -1);
						screen.addMenuItem(39, 5, getText(7), (char[][]) null, 40);
						scene = screen.buildTable();
						break;
					case 40:
						screen.setMenuHeader(40, -3, null, -1, 39, createIcon(), cancelCommand);
						screen.addMenuItem(40, 0, getText(6), (char[][]) null, -4);
						scene = screen.buildTable();
						break;
					case 41:
						scene = null;
						break;
					case 42:
						screen.setMenuHeader(42, -3, null, -1, 39, createIcon(), cancelCommand);
						screen.addMenuItem(42, 0, getText(5), (char[][]) null, -4);
						scene = screen.buildTable();
						break;
				}
				break;
			case 13:
				instance.bonusValues = GameEngine.makeRect(GameEngine.marginLeft, GameEngine.marginTop, GameEngine.contentWidth, GameEngine.contentHeight);
				screen.setMenuHeader(2, -3, getText(8), -3, -3, (Object) null, null);
				screen.addMenuItem(2, 0, getText(32), (char[][]) null, -1);
				scene = screen.buildTable();
		}

		// Only sceneType 8 and 10 with sceneId 41 leave scene null on purpose; a sceneType outside
		// the listed cases also leaves it null, and getPosition() then throws.
		switch (scene.getPosition()) {
			case -10:
			case -3:
				screen.panelSize = screen.bonusValues[3];
				break;
			case -9:
			case -8:
			case -5:
			case -4:
			case -2:
				screen.panelSize = GameEngine.contentHeight;
		}

		// Pending items of the outgoing screen are cleared only when its position code is valid,
		// before the new frame is pushed.
		if (isValidCode(oldSceneId)) {
			instance.clearPending();
		}

		if (isValidCode(scene.getPosition())) {
			// Position -3 uses the full panel height; other codes reserve padding plus one on both
			// edges, so padding 3 subtracts 8.
			int offset = scene.getPosition() == -3 ? 0 : 2 * (GameEngine.padding + 1);
			instance.pushFrame(screen.panelSize - offset, scene.getFrameTotal(), screen.layoutSprite.getWidth(), 0, false);
		}

		// The cached slots are read after the new scene is stored, so slots 4 and 5 always come
		// from the incoming scene.
		this.cachedScreen = scene;
		instance.cachedFirst = this.cachedScreen.getSlot(4);
		instance.cachedSecond = this.cachedScreen.getSlot(5);
	}

	// Restores the saved state from record "a"; read errors are ignored.
	public final void loadData() {
		byte[] data = readAsset("a");
		if (data != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			try {
				this.currentText = dis.readUTF().toCharArray();
				this.best = dis.readInt();
				int size = dis.readInt();
				// A negative size makes the array allocation throw; the catch then leaves earlier
				// fields set and the rest at their old values.
				this.entryNames = new char[size][];
				this.entryValues = new int[size];

				for (int i = 0; i < size; ++i) {
					this.entryNames[i] = dis.readUTF().toCharArray();
					this.entryValues[i] = dis.readInt();
				}

				this.footerText = dis.readUTF().toCharArray();
				this.checksum = dis.readInt();
				// Fills slotBytes only up to the bytes left in the record and does not check how
				// many were read.
				dis.read(this.slotBytes);
			} catch (Exception ignored) {
			} finally {
				try {
					dis.close();
				} catch (Exception ignored) {
				}
			}
		}

		// Set even when the record is missing or unreadable.
		this.loaded = true;
	}

}
