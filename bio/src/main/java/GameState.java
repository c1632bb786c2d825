import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Texture2D;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's renderer and play state, reached by GameCanvas as `renderer`: it draws text with the
 * lcdui font and icons from the suite's symbol strip, plays the sounds queued by the screens once per
 * frame, loads stage data through GameData, and holds the values the menus exchange with the play.
 */
public final class GameState
{
	private GameCanvas game;
	private GameData data;

	/** Set by BioMain on every start; the small proportional font until then. */
	public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public int lineHeight = font.getHeight();

	/** Colours of the text styles: 0 highlighted, 1 not chosen, 2 plain, 3 values, 4 dimmed. */
	private static final int[] styleColors = { 0xFF3030, 0xA0A0A0, 0xFFFFFF, 0xFFCC00, 0x707070 };

	/** Icon ids in the order of their cells in /Font.jar: badge, side arrow, clock, up and down arrows. */
	private static final int[] iconIds = { 0, 1, 9, 101, 102 };
	private Image iconStrip;
	private int preloadStep = 0;

	// sounds
	/** Sounds waiting for controller: pairs of resource id and index. */
	private Vector sounds = new Vector();
	private Player player;
	private int musicIndex = -1;
	/** Set while music is wanted: stopAllSounds clears it, and resume() plays the music again. */
	public boolean isReversed = false;
	/** Sound level from the options: 0 loud to 2 quiet, 3 off. */
	public int gameMode = 0;
	/** Control layout from the options, 0 or 1. */
	public int aimAngle = 0;

	/** Plays the next queued sound; GameCanvas runs it once per frame. */
	public final Runnable controller = new Runnable()
	{
		public void run()
		{
			if (sounds.isEmpty()) return;
			int[] sound = (int[]) sounds.elementAt(0);
			sounds.removeElementAt(0);
			play(sound[0], sound[1]);
		}
	};

	// stage
	/** Set while a screen loads so that the frame loop collects garbage. */
	public boolean busy = false;
	/** Row of GameData.animFrames of the chosen character. */
	public int stageIndex = 0;
	/** Texture set of the player, tex_pl<angleStep>.jar: modes 0 to 3, chapters 6 to 8 give 4 to 6. */
	public int angleStep = 0;
	/** Mission id, 0 to 118. */
	public int level = 0;
	public int difficulty = 0;
	/** The BioData parts read by loadStage. */
	public byte[][] stageData = new byte[3][];
	/** Chapter group loaded by onStageUpdate (GameData.animFrames column 0), -1 for none. */
	public int chapter = -1;
	public byte[] playerTexture;
	public byte[] dataBuffer;
	public Image bitmapB;
	/** Mission map data (en_all.bmp and mis_map.mbac) while the map screens show. */
	public byte[] menuSpriteData;
	public byte[] menuOverlayData;
	/** The look of each 3D object; slot 0 is the mission map, textured by GameCanvas. */
	public Appearance[] meshes = new Appearance[1];
	public final Transition transition = new Transition();

	// play
	public int nextState = 0;
	public int menuIndex = 0;
	public int menuTimer = 0;
	public int menuCursor = 0;
	public int menuScroll = 0;
	public int menuPhase = 0;
	public int loadStep = 0;
	public int panelX;
	public int panelY;
	public int panelHeight;
	public int panelFrame;
	public boolean timerActive = false;
	public boolean fireLatch = false;
	public boolean paused = false;
	public boolean paused2 = false;
	/** Set once a second by GameCanvas.throttleFrame. */
	public boolean hasKey = false;
	public int resultMode = 0;
	public int[] health = { 200, 200 };
	public int cursorPage = 0;
	/** The characters taken on the mission (animFrames rows), -1 for none. */
	public byte[] equippedItems = { -1, -1 };
	/** The weapon in slot 0 and the items in slots 1 to 3, -1 for none. */
	public byte[] alertLevel = { -1, -1, -1, -1 };
	public int cooldown3 = 0;
	public byte hudAlpha = 0;
	public int hudX = 0;
	public int[] hudValues = new int[8];
	public int activeStat = 0;
	public int computedLevel = 0;
	public int cardCount = 0;
	public int[] keyIds = new int[8];

	public GameState(GameCanvas game)
	{
		this.game = game;
	}

	/** The fade of the 3D view; updateLoading restarts it with each wipe. */
	public static final class Transition
	{
		public int step = 0;

		public void reset()
		{
			step = 0;
		}
	}

	// text

	public int textWidth(String s, int style)
	{
		return font.stringWidth(s);
	}

	public void drawText(Graphics g, String s, int x, int y, int style)
	{
		int color = g.getColor();
		g.setFont(font);
		g.setColor(styleColors[style]);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
		g.setColor(color);
	}

	public void drawTextCentered(Graphics g, String s, int y, int style)
	{
		drawText(g, s, (game.getWidth() - textWidth(s, style)) / 2, y, style);
	}

	/** Wraps s to maxWidth and centres each line. */
	public void drawWrappedText(Graphics g, String s, int y, int style, int maxWidth)
	{
		String[] lines = game.wrapText(s, maxWidth, font);
		for (int i = 0; i < lines.length; i++)
		{
			drawTextCentered(g, lines[i], y + i * lineHeight, style);
		}
	}

	/** Draws value with at least digits digits, zeros in front. */
	public void drawNumber(Graphics g, int value, int x, int y, int style, int digits)
	{
		drawText(g, number(value, digits), x, y, style);
	}

	public void drawNumberCentered(Graphics g, int value, int y, int style, int digits)
	{
		drawTextCentered(g, number(value, digits), y, style);
	}

	private String number(int value, int digits)
	{
		String s = String.valueOf(value);
		while (s.length() < digits)
		{
			s = "0" + s;
		}
		return s;
	}

	/** Draws an icon from the strip of square cells in /Font.jar; mirror flips it left to right. */
	public void drawIcon(Graphics g, int id, int x, int y, boolean mirror)
	{
		if (iconStrip == null) return;
		int size = iconStrip.getHeight();
		for (int i = 0; i < iconIds.length; i++)
		{
			if (iconIds[i] == id)
			{
				g.drawRegion(iconStrip, i * size, 0, size, size, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
						x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/** Loads what the screens draw, one piece per call during the splash: the icon strip. */
	public void loadImage()
	{
		if (preloadStep++ == 0)
		{
			iconStrip = data.createImage(data.loadResource(32, -1));
		}
	}

	// sound

	/** Queues sound effect se_<id>.jar. */
	public void playEffect(int id)
	{
		sounds.addElement(new int[] { 38, id });
	}

	/** Queues music bgm_<id>.jar, which loops until stopAllSounds. */
	public void playSound(int id)
	{
		musicIndex = id;
		isReversed = true;
		sounds.addElement(new int[] { 37, id });
	}

	public void stopAllSounds()
	{
		sounds.removeAllElements();
		isReversed = false;
		stopPlayer();
	}

	/** Called on every start of the MIDlet: the music stopped on hiding plays again. */
	public void resume()
	{
		if (isReversed) playSound(musicIndex);
	}

	private void stopPlayer()
	{
		if (player == null) return;
		try
		{
			player.close();
		}
		catch (Exception e)
		{
		}
		player = null;
	}

	// A device without sound makes createPlayer throw or return null; the game goes on without it.
	private void play(int resource, int index)
	{
		stopPlayer();
		if (gameMode == 3) return;
		byte[] sound = data.loadResource(resource, index);
		if (sound == null) return;
		try
		{
			String type = sound.length > 4 && sound[0] == 'M' && sound[1] == 'T' ? "audio/midi" : "audio/x-wav";
			player = Manager.createPlayer(new ByteArrayInputStream(sound), type);
			if (player == null) return;
			player.realize();
			VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
			if (volume != null) volume.setLevel(100 - gameMode * 33);
			if (resource == 37) player.setLoopCount(-1);
			player.start();
		}
		catch (Exception e)
		{
			game.logError("sound: " + e);
			player = null;
		}
	}

	// stage

	public void onStageLoad(GameData data)
	{
		this.data = data;
	}

	/** Starts from no mission, no characters and no items. */
	public void reset(GameData data)
	{
		this.data = data;
		level = 0;
		stageIndex = 0;
		for (int i = 0; i < equippedItems.length; i++) equippedItems[i] = -1;
		for (int i = 0; i < alertLevel.length; i++) alertLevel[i] = -1;
	}

	/** Keeps BioData part `part` from record store 2, where runLoadGame copies it; index is 0. */
	public void loadStage(int part, int index)
	{
		stageData[part] = data.readRecord(2);
	}

	/** Loads the chapter: its group and the player texture chosen for it. */
	public void onStageUpdate(GameData data, byte group)
	{
		this.data = data;
		chapter = group;
		playerTexture = data.loadResource(0, angleStep);
	}

	public void onStageEnd()
	{
		chapter = -1;
		playerTexture = null;
	}

	/** Drops the mission map data and the 3D objects of the menus. */
	public void release()
	{
		menuSpriteData = null;
		menuOverlayData = null;
		for (int i = 0; i < meshes.length; i++) meshes[i] = null;
	}

	// 3D, through the stand-in renderer

	public void loadMesh(int slot, int type, boolean lit, boolean alpha)
	{
		meshes[slot] = new Appearance();
	}

	public void applyTexture(Appearance mesh, Texture2D texture)
	{
		mesh.setTexture(0, texture);
	}

	/** Draws 3D object obj at (x, y); the stand-in renderer has no geometry to draw. */
	public void drawRegion(Graphics g, int obj, int x, int y, int scale, int angleX, int angleY, int angleZ)
	{
	}

	/** Loads part `part` of the 11 of the preview of character row `row`; the stand-in builds none. */
	public boolean loadData(int row, int part, boolean lit)
	{
		return part <= 10;
	}

	public void initBackground()
	{
	}

	public void releaseBackground()
	{
	}

	// play

	/**
	 * One frame of the play, which reports through menuIndex: 1 item screen, 2 options, 3 mission
	 * over, 4 and 5 show and clear the soft-key labels. Until the play is written the mission only
	 * waits: the first frame shows the labels, and the left and right soft keys open the item
	 * screen and the options.
	 */
	public void runState(int pressed, int held)
	{
		if (menuTimer++ == 0)
		{
			menuIndex = 4;
		}
		else if ((pressed & 0x20000) != 0)
		{
			menuIndex = 1;
			menuTimer = 0;
		}
		else if ((pressed & 0x40000) != 0)
		{
			menuIndex = 2;
			menuTimer = 0;
		}
	}

	/** Draws the 3D view above the soft-key band; the stand-in renderer leaves it black. */
	public void render(Graphics g, int frame)
	{
		g.setColor(0);
		g.fillRect(0, 0, game.getWidth(), 220);
	}

	public void restartState()
	{
		menuTimer = 0;
	}

	public void setScreen(int screen)
	{
		nextState = screen;
	}

	/** Uses item id on the player; the play does this, and it is not written yet. */
	public void applyActionEffect(int id)
	{
	}
}
