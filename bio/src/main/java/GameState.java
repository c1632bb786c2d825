import java.io.ByteArrayInputStream;
import java.util.Random;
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
	public boolean musicWanted = false;
	/** Sound level from the options: 0 loud to 2 quiet, 3 off. */
	public int soundLevel = 0;
	/** Control layout from the options, 0 or 1. */
	public int controlType = 0;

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
	/** Row of GameData.characters of the chosen character. */
	public int character = 0;
	/** Texture set of the player, tex_pl<textureSet>.jar: modes 0 to 3, chapters 6 to 8 give 4 to 6. */
	public int textureSet = 0;
	/** Mission id, 0 to 118. */
	public int level = 0;
	public int difficulty = 0;
	/** The BioData parts read by loadStage. */
	public byte[][] stageData = new byte[3][];
	/** Chapter group loaded by onStageUpdate (GameData.characters column 0), -1 for none. */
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
	/** State of the play: 0 not started, 4 playing, 7 held by hideNotify's pause, 8 ending. */
	public int playState = 0;
	/** What the play asks of GameCanvas: 1 item screen, 2 options, 3 mission over, 4 and 5 labels. */
	public int playRequest = 0;
	/** Frames of the play; GameCanvas zeroes it when the screen starts, which starts the mission. */
	public int playFrames = 0;
	public int menuCursor = 0;
	public int menuScroll = 0;
	public int menuPhase = 0;
	/** Frames of the ending, until the play reports the mission over. */
	public int endingFrames = 0;
	public int panelX;
	public int panelY;
	/** Height of the status band above the view. */
	public int panelHeight;
	/** Frames the current message stays on screen. */
	public int messageFrames;
	/** Set on the frame the player is hit, so GameCanvas vibrates. */
	public boolean playerHit = false;
	/** Set by hideNotify: fire does not shoot until it has been let go. */
	public boolean fireLatch = false;
	/** Set when the mission was cleared; the result pages read it. */
	public boolean missionCleared = false;
	public boolean paused2 = false;
	/** Set once a second by GameCanvas.throttleFrame: the play's clock. */
	public boolean secondTick = false;
	/** 1 shows the page of the mission's figures first on the results. */
	public int resultMode = 0;
	/** Health now and at most. */
	public int[] health = { 200, 200 };
	/** Condition shown on the item screen: 4 poisoned, otherwise by health. */
	public int playerCondition = 0;
	/** The characters taken on the mission (characters rows), -1 for none. */
	public byte[] team = { -1, -1 };
	/** The weapon in slot 0 and the items in slots 1 to 3, -1 for none. */
	public byte[] slotItems = { -1, -1, -1, -1 };
	/** Ammo of the team's weapon, at most maxAmmo of its type. */
	public int teamAmmo = 0;
	/** Rank of a cleared mission: 2 C, 3 B, 4 A; 0 when failed. */
	public byte missionRank = 0;
	/** Score. */
	public int missionScore = 0;
	/** Time, enemies defeated, hits taken, items found, then the bonuses: no damage, speed, rescue, combo. */
	public int[] resultFigures = new int[8];
	/** The figure the results show beside the rank (a resultFigures title, 0 the time) and its value. */
	public int resultStat = 0;
	public int resultStatValue = 0;
	/** The items picked up on the mission. */
	public int foundCount = 0;
	public int[] foundItems = new int[8];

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
		musicWanted = true;
		sounds.addElement(new int[] { 37, id });
	}

	public void stopAllSounds()
	{
		sounds.removeAllElements();
		musicWanted = false;
		stopPlayer();
	}

	/** Called on every start of the MIDlet: the music stopped on hiding plays again. */
	public void resume()
	{
		if (musicWanted) playSound(musicIndex);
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
		if (soundLevel == 3) return;
		byte[] sound = data.loadResource(resource, index);
		if (sound == null) return;
		try
		{
			String type = sound.length > 4 && sound[0] == 'M' && sound[1] == 'T' ? "audio/midi" : "audio/x-wav";
			player = Manager.createPlayer(new ByteArrayInputStream(sound), type);
			if (player == null) return;
			player.realize();
			VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
			if (volume != null) volume.setLevel(100 - soundLevel * 33);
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
		character = 0;
		for (int i = 0; i < team.length; i++) team[i] = -1;
		for (int i = 0; i < slotItems.length; i++) slotItems[i] = -1;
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
		playerTexture = data.loadResource(0, textureSet);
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
	public void drawObject(Graphics g, int obj, int x, int y, int scale, int angleX, int angleY, int angleZ)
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

	// Key bits of GameCanvas.keyToMask.
	private static final int UP = 0x1000 | 0x4, DOWN = 0x8000 | 0x100, LEFT = 0x2000 | 0x10, RIGHT = 0x4000 | 0x40;
	private static final int FIRE = 0x10000 | 0x20, SIDE_LEFT = 0x2, SIDE_RIGHT = 0x8, QUICK_TURN = 0x1;
	private static final int ITEMS = 0x20000 | 0x400, OPTIONS = 0x40000 | 0x800;

	/** The field is a square this far from the start each way, in world units (stageData's). */
	private static final int ARENA = 2048;
	/** Points in EnPos.txt. */
	private static final int SPAWN_POINTS = 12;
	private static final int MAX_ENEMIES = 3;
	/** How near an enemy strikes from, and how near the player takes an item, a survivor or the exit. */
	private static final int REACH = 300;
	private static final int EXIT_REACH = 400;
	/** How far a shot carries, and the cosine (times 4096 squared) of the widest angle it hits at. */
	private static final int RANGE = 1800;
	private static final int AIM = 15099494;
	/** The survivors are characterData row 22: they cannot be hurt and do not move. */
	private static final int SURVIVOR = 22;

	/** Someone or something on the field: an enemy (type 0), the boss (1), a survivor (2), an item (3). */
	private static final class Actor
	{
		final int type;
		/** characterData row, or the item id. */
		final int kind;
		final Vec3 pos;
		int hp;
		int timer;

		Actor(int type, int kind, Vec3 pos)
		{
			this.type = type;
			this.kind = kind;
			this.pos = pos;
			if (type < 3) hp = GameData.characterData[kind][1];
		}
	}

	/**
	 * The mission's line of Mission.mis: 1 start (stageData row), 3 clear condition, 4 enemies, 5
	 * time limit in seconds, 15 boss (characterData row), 16 survivors, 17 the item to find.
	 */
	private int[] mission;
	private DataTable spawnPoints;
	private DataTable itemPoints;
	private final Matrix facing = new Matrix();
	private Random random;
	private final Vector actors = new Vector();
	private Vec3 origin;
	private Vec3 position;
	private Vec3 exit;
	private int startAngle;
	private int angle;
	/** The stage (stageData column 0), which sets the enemies, the items, the doors and the A rank. */
	private int stage;
	private int seconds;
	private int spawned;
	private int spawnTimer;
	private int shotTimer;
	private int shotFrames;
	private int hits;
	private int defeated;
	private int rescued;
	private int combo;
	private int bestCombo;
	private boolean bossDown;
	private boolean labels;
	private String[] message = { "", "" };

	/**
	 * One frame of the play, which reports through playRequest: 1 item screen, 2 options, 3 mission
	 * over, 4 and 5 show and clear the soft-key labels. The first frame starts the mission.
	 */
	public void runState(int pressed, int held)
	{
		if (playFrames == 0)
		{
			if (!startMission()) return;
		}
		playFrames++;
		playerHit = false;
		if (messageFrames > 0) messageFrames--;
		if (shotFrames > 0) shotFrames--;
		if (fireLatch && (held & FIRE) == 0) fireLatch = false;
		switch (playState)
		{
			case 4:
				// the labels go with the item screen and the options, so they come back after them
				if (!labels)
				{
					playRequest = 4;
					labels = true;
				}
				if ((pressed & ITEMS) != 0)
				{
					playRequest = 1;
					labels = false;
				}
				else if ((pressed & OPTIONS) != 0)
				{
					playRequest = 2;
					labels = false;
				}
				else
				{
					update(pressed, held);
				}
				break;
			case 7:
				if ((pressed & FIRE) != 0) playState = 4;
				break;
			case 8:
				if (++endingFrames > 40) playRequest = 3;
				break;
		}
	}

	/** Sets the mission up from its line of Mission.mis and its stage; false while the line cannot be read. */
	private boolean startMission()
	{
		mission = data.parseLineValues(data.loadResource(24, -1), level);
		if (mission == null) return false;
		if (spawnPoints == null)
		{
			spawnPoints = data.createTable("/" + GameData.resourceFiles[31][0] + GameData.resourceFiles[31][1]);
			itemPoints = data.createTable("/" + GameData.resourceFiles[34][0] + GameData.resourceFiles[34][1]);
		}
		short[] start = GameData.stageData[mission[1]];
		stage = start[0];
		origin = new Vec3(start[1], start[2], start[3]);
		position = new Vec3(start[1], start[2], start[3]);
		startAngle = angle = start[6];
		random = new Random(level);
		actors.removeAllElements();
		seconds = spawned = spawnTimer = shotTimer = shotFrames = 0;
		hits = defeated = rescued = combo = bestCombo = 0;
		bossDown = missionCleared = false;
		foundCount = playerCondition = endingFrames = 0;
		health[0] = health[1] = GameData.characterInit[2];
		teamAmmo = GameData.maxAmmo[teamWeapon()];
		resultMode = 1;

		// the way out is the first door of the stage on the field, else spawn point 0
		exit = null;
		for (int i = 0; i < GameData.eventData.length && exit == null; i++)
		{
			short[] door = GameData.stageData[GameData.eventData[i][1]];
			int dx = door[1] - origin.x, dz = door[3] - origin.z;
			if (GameData.eventData[i][0] == stage && (dx != 0 || dz != 0) && Math.abs(dx) <= ARENA && Math.abs(dz) <= ARENA)
			{
				exit = new Vec3(door[1], door[2], door[3]);
			}
		}
		if (exit == null) exit = place(spawnPoints, 0);

		// the mission's item and the stage's items that are not owned yet
		if (mission[17] > 0 && !data.hasItem(mission[17])) actors.addElement(new Actor(3, mission[17], place(itemPoints, 0)));
		for (int i = 0; i < GameData.itemData.length; i++)
		{
			if (GameData.itemData[i][0] == stage && !data.hasItem(GameData.itemData[i][1]))
			{
				actors.addElement(new Actor(3, GameData.itemData[i][1], place(itemPoints, GameData.itemData[i][2])));
			}
		}
		for (int i = 0; i < mission[16]; i++)
		{
			actors.addElement(new Actor(2, SURVIVOR, place(spawnPoints, SPAWN_POINTS - 1 - i)));
		}
		if (mission[3] == 3) actors.addElement(new Actor(1, mission[15], place(spawnPoints, 0)));

		// the objective (pairLabels) of each clear condition
		int[] objectives = { 16, 3, 8, 10, 18, 22 };
		show(objectives[mission[3]]);
		playState = 4;
		labels = false;
		return true;
	}

	/** Point i of table t (x to the right, z ahead of the start's facing) on the field. */
	private Vec3 place(DataTable t, int i)
	{
		facing.rotateY(startAngle);
		// fixedAt is the stored x in 16.16 fixed point, less 10
		int x = (t.fixedAt(i) + 10) >> 16, z = t.getOffsetValue(i, 0);
		return new Vec3(origin.x + (x * facing.m00 + z * facing.m02) / 4096, origin.y, origin.z + (x * facing.m20 + z * facing.m22) / 4096);
	}

	/** The weapon type of the controlled character (GameData.weaponNames, maxAmmo). */
	private int weaponType()
	{
		return GameData.characters[character][1];
	}

	/** The weapon type whose ammo teamAmmo holds: the partner's, or the only character's. */
	private int teamWeapon()
	{
		return GameData.characters[team[team[1] >= 0 ? 1 : 0]][1];
	}

	private void update(int pressed, int held)
	{
		// Type A walks with up and down, turns with left and right and steps aside with 1 and 3;
		// type B swaps turning and stepping aside.
		boolean typeA = controlType == 0;
		if ((held & (typeA ? LEFT : SIDE_LEFT)) != 0) angle -= 128;
		if ((held & (typeA ? RIGHT : SIDE_RIGHT)) != 0) angle += 128;
		if ((pressed & QUICK_TURN) != 0) angle += 2048;
		angle &= 4095;
		facing.rotateY(angle);
		int forward = ((held & UP) != 0 ? 48 : 0) - ((held & DOWN) != 0 ? 32 : 0);
		int aside = ((held & (typeA ? SIDE_RIGHT : RIGHT)) != 0 ? 32 : 0) - ((held & (typeA ? SIDE_LEFT : LEFT)) != 0 ? 32 : 0);
		position.x = Math.max(origin.x - ARENA, Math.min(origin.x + ARENA, position.x + (forward * facing.m02 + aside * facing.m00) / 4096));
		position.z = Math.max(origin.z - ARENA, Math.min(origin.z + ARENA, position.z + (forward * facing.m22 + aside * facing.m20) / 4096));

		if (shotTimer > 0) shotTimer--;
		if ((held & FIRE) != 0 && !fireLatch && shotTimer == 0) fire();

		if (secondTick)
		{
			secondTick = false;
			seconds++;
			if (playerCondition == 4 && health[0] > 1) health[0]--;
			if (mission[5] - seconds == 30) show(4);
		}

		int enemies = 0;
		for (int i = actors.size() - 1; i >= 0; i--)
		{
			Actor a = (Actor) actors.elementAt(i);
			int dx = position.x - a.pos.x, dz = position.z - a.pos.z;
			int dist = MathUtil.isqrt(dx * dx + dz * dz);
			if (a.type < 2)
			{
				short[] k = GameData.characterData[a.kind];
				if (a.type == 0) enemies++;
				// an enemy strikes once every characterData column 3 frames after it reaches the player
				if (dist > REACH)
				{
					a.pos.x += dx * k[6] * 8 / dist;
					a.pos.z += dz * k[6] * 8 / dist;
					a.timer = k[3];
				}
				else if (--a.timer <= 0)
				{
					hit(a.kind);
					a.timer = k[3];
				}
			}
			else if (dist <= REACH)
			{
				if (a.type == 2)
				{
					actors.removeElementAt(i);
					rescued++;
					show(data.getLabel(6, (byte) 3, 0, 0), "");
				}
				else if (foundCount < foundItems.length)
				{
					actors.removeElementAt(i);
					foundItems[foundCount++] = a.kind;
					show(data.getLabel(3, (byte) a.kind, 0, 0), "");
				}
				else if (messageFrames == 0)
				{
					show(data.getLabel(3, (byte) a.kind, 1, 2), "");
				}
			}
		}
		if (--spawnTimer <= 0 && enemies < MAX_ENEMIES && (mission[3] == 4 || spawned < mission[4]))
		{
			actors.addElement(new Actor(0, enemyKind(spawned), place(spawnPoints, spawned++ % SPAWN_POINTS)));
			spawnTimer = 60;
			enemies++;
		}

		if (health[0] <= 0)
		{
			health[0] = 0;
			end(false);
		}
		else if (isCleared(enemies))
		{
			end(true);
		}
		else if (mission[5] > 0 && seconds >= mission[5])
		{
			end(mission[3] == 4);
		}
	}

	/** The kind (characterData row) of the n-th enemy: the stage's kinds in enemySpawns in turn, else row 1. */
	private int enemyKind(int n)
	{
		int kinds = 0, kind = 1;
		for (int i = 0; i < GameData.enemySpawns.length; i++)
		{
			if (GameData.enemySpawns[i][0] == stage) kinds++;
		}
		for (int i = 0, k = kinds > 0 ? n % kinds : 0; i < GameData.enemySpawns.length; i++)
		{
			if (GameData.enemySpawns[i][0] == stage && k-- == 0) kind = GameData.enemySpawns[i][1];
		}
		return kind;
	}

	/** The clear condition of Mission.mis field 3, with enemies of type 0 still on the field. */
	private boolean isCleared(int enemies)
	{
		switch (mission[3])
		{
			case 0:
				return spawned >= mission[4] && enemies == 0;
			case 1:
			case 5:
				int dx = exit.x - position.x, dz = exit.z - position.z;
				return MathUtil.isqrt(dx * dx + dz * dz) <= EXIT_REACH;
			case 2:
				return rescued >= mission[16];
			case 3:
				return bossDown;
		}
		return false;
	}

	/** Shoots the controlled character's weapon at the nearest enemy ahead. */
	private void fire()
	{
		int type = weaponType();
		shotTimer = Math.max(1, GameData.hitDelays[type]);
		if (GameData.maxAmmo[type] > 0)
		{
			if (teamAmmo <= 0)
			{
				show(6);
				return;
			}
			if (--teamAmmo == GameData.maxAmmo[type] / 3) show(5);
		}
		shotFrames = 2;
		Vec3 ahead = new Vec3(facing.m02, 0, facing.m22);
		Actor target = null;
		int nearest = RANGE + 1;
		for (int i = 0; i < actors.size(); i++)
		{
			Actor a = (Actor) actors.elementAt(i);
			Vec3 d = new Vec3(a.pos.x - position.x, 0, a.pos.z - position.z);
			int dist = MathUtil.isqrt(d.x * d.x + d.z * d.z);
			if (a.type < 2 && dist < nearest)
			{
				if (dist > 0) d.normalize();
				if (dist == 0 || Vec3.dot(d, ahead) >= AIM)
				{
					target = a;
					nearest = dist;
				}
			}
		}
		if (target == null)
		{
			combo = 0;
			return;
		}
		bestCombo = Math.max(bestCombo, ++combo);
		target.hp -= shotDamage(type);
		if (target.hp <= 0)
		{
			actors.removeElement(target);
			defeated++;
			if (target.type == 1) bossDown = true;
		}
	}

	/** A shot of weapon type `type` takes as much as the frames it waits before the next (hitDelays). */
	int shotDamage(int type)
	{
		return Math.max(1, GameData.hitDelays[type]);
	}

	/**
	 * The player is struck by an enemy of characterData row `kind`: columns 4 to 5 are the range of
	 * the damage, column 10 poisons. Returns the damage.
	 */
	int hit(int kind)
	{
		short[] k = GameData.characterData[kind];
		int damage = k[4] + random.nextInt(k[5] - k[4] + 1);
		boolean fine = health[0] > 60;
		health[0] -= damage;
		hits++;
		playerHit = true;
		if (k[10] == 1) playerCondition = 4;
		show(fine && health[0] <= 60 ? 7 : 1);
		return damage;
	}

	/** Ends the mission and fills the figures the results read. */
	private void end(boolean cleared)
	{
		missionCleared = cleared;
		playState = 8;
		endingFrames = 0;
		playRequest = 5;
		if (cleared)
		{
			show(mission[3] == 0 ? 20 : 23);
		}
		else
		{
			show(data.allText[260], "");
		}
		resultFigures[0] = seconds;
		resultFigures[1] = defeated;
		resultFigures[2] = hits;
		resultFigures[3] = foundCount;
		resultFigures[4] = cleared && hits == 0 ? 100 : 0;
		resultFigures[5] = cleared && mission[3] != 4 && mission[5] > seconds ? mission[5] - seconds : 0;
		resultFigures[6] = rescued * 50;
		resultFigures[7] = bestCombo >= 3 ? bestCombo * 10 : 0;
		missionScore = defeated * 20 + foundCount * 20 + health[0];
		for (int i = 4; i < 8; i++) missionScore += resultFigures[i];
		missionRank = rank(cleared, missionScore);
		// the figure of each clear condition among the results' titles: enemies, time, survivors, hits
		int[] stats = { 1, 0, 5, 1, 2, 0 };
		int[] values = { defeated, seconds, rescued, defeated, hits, seconds };
		resultStat = stats[mission[3]];
		resultStatValue = values[mission[3]];
	}

	/** Rank of a mission's score on stage `stage`: A from levelScores, B from half of it, C below. */
	byte rank(boolean cleared, int score)
	{
		if (!cleared) return 0;
		int a = GameData.levelScores[stage];
		return (byte) (score >= a ? 4 : score >= a / 2 ? 3 : 2);
	}

	private void show(int label)
	{
		show(data.getLabel(0, (byte) label, 0, 0), data.getLabel(0, (byte) label, 1, 0));
	}

	private void show(String first, String second)
	{
		message[0] = first;
		message[1] = second;
		messageFrames = 40;
	}

	/**
	 * Draws the play above the soft-key band: the status band (health, weapon and ammo, time,
	 * what is left to do), a top-down view around the player, who faces up, and the message. The
	 * 3D view would go through the stand-in renderer, which draws nothing.
	 */
	public void render(Graphics g, int frame)
	{
		int w = game.getWidth();
		g.setColor(0);
		g.fillRect(0, 0, w, 220);
		if (mission == null) return;

		g.setColor(0x202020);
		g.fillRect(0, 0, w, panelHeight);
		g.setColor(health[0] > 100 ? 0x30C030 : health[0] > 60 ? 0xE0C000 : 0xE03030);
		g.fillRect(4, 4, health[0] * 80 / health[1], 8);
		g.setColor(0x808080);
		g.drawRect(4, 4, 80, 8);
		int type = weaponType();
		String ammo = GameData.maxAmmo[type] > 0 ? " " + teamAmmo : "";
		drawText(g, data.getLabel(1, (byte) type, 0, 0) + ammo, 92, 1, 3);
		int time = mission[5] > 0 ? Math.max(0, mission[5] - seconds) : seconds;
		drawNumber(g, time / 60, 4, 18, 2, 1);
		drawText(g, ":", 4 + textWidth("0", 2), 18, 2);
		drawNumber(g, time % 60, 4 + textWidth("0:", 2), 18, 2, 2);
		String goal = mission[3] == 2 ? data.allText[256] + " " + rescued + "/" + mission[16]
				: data.allText[253] + " " + defeated + (mission[3] == 0 ? "/" + mission[4] : "");
		drawText(g, goal, 92, 18, 2);

		// the view: 1/16 scale, turned so that the player faces up
		int cx = w / 2, cy = 150;
		facing.rotateY(angle);
		g.setClip(0, panelHeight, w, 220 - panelHeight);
		int[] corners = { -ARENA, -ARENA, ARENA, -ARENA, ARENA, ARENA, -ARENA, ARENA, -ARENA, -ARENA };
		g.setColor(0x505050);
		for (int i = 0; i < 8; i += 2)
		{
			g.drawLine(viewX(origin.x + corners[i], origin.z + corners[i + 1], cx), viewY(origin.x + corners[i], origin.z + corners[i + 1], cy),
					viewX(origin.x + corners[i + 2], origin.z + corners[i + 3], cx), viewY(origin.x + corners[i + 2], origin.z + corners[i + 3], cy));
		}
		if (mission[3] == 1 || mission[3] == 5)
		{
			g.setColor(0x30C030);
			g.fillRect(viewX(exit.x, exit.z, cx) - 6, viewY(exit.x, exit.z, cy) - 6, 12, 12);
		}
		int[] colors = { 0xE03030, 0xFF40FF, 0x40C0FF, 0xFFCC00 };
		for (int i = 0; i < actors.size(); i++)
		{
			Actor a = (Actor) actors.elementAt(i);
			int size = a.type == 1 ? 14 : 8;
			g.setColor(colors[a.type]);
			g.fillArc(viewX(a.pos.x, a.pos.z, cx) - size / 2, viewY(a.pos.x, a.pos.z, cy) - size / 2, size, size, 0, 360);
		}
		g.setColor(0xFFFFFF);
		g.fillTriangle(cx, cy - 7, cx - 5, cy + 5, cx + 5, cy + 5);
		if (shotFrames > 0)
		{
			g.setColor(0xFFFF80);
			g.drawLine(cx, cy - 8, cx, cy - RANGE / 16);
		}
		g.setClip(0, 0, w, game.getHeight());

		if (playState == 7)
		{
			drawTextCentered(g, data.allText[236], 90, 0);
			drawTextCentered(g, data.allText[167], 110, 2);
		}
		if (messageFrames > 0)
		{
			drawTextCentered(g, message[0], 224, 2);
			drawTextCentered(g, message[1], 224 + lineHeight, 2);
		}
	}

	private int viewX(int x, int z, int cx)
	{
		return cx + ((x - position.x) * facing.m00 + (z - position.z) * facing.m20) / 4096 / 16;
	}

	private int viewY(int x, int z, int cy)
	{
		return cy - ((x - position.x) * facing.m02 + (z - position.z) * facing.m22) / 4096 / 16;
	}

	/** Starts the pause afresh: the message on screen goes. */
	public void restartState()
	{
		messageFrames = 0;
	}

	public void setScreen(int screen)
	{
		playState = screen;
	}

	/**
	 * Uses item id from the item screen: an ammo box (5) fills the team's ammo, a bandage (6)
	 * gives back 60 health, a med kit (7) all of it and ends the poison.
	 */
	public void applyActionEffect(int id)
	{
		switch (id)
		{
			case 5:
				teamAmmo = GameData.maxAmmo[teamWeapon()];
				break;
			case 6:
				health[0] = Math.min(health[1], health[0] + 60);
				break;
			case 7:
				health[0] = health[1];
				playerCondition = 0;
				break;
		}
	}
}
