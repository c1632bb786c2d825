import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

public final class GameCanvas extends Canvas implements Runnable
{
	private int nextScreen;
	public  boolean active = false;
	private int step;
	private int loadCounter = 0;
	private static String [] stringTable;
	
	private int subState;
	private int previewParts;
	private int shownScreen;
	private int menuState;
	public  int frameCounter = 0;
	private int mainScreen;
	
	private int fileCount = 0;
	private int slotTick = 0;
	private int spawnCount = 0;
	private int colorIndex = 0;
	private int replayMode = 0;
	private int bonus = 0;
	
	public 	Image[] spriteImages;
	public 	Image logoImage;
	public 	int [] counters = new int[8];
	
	public 	int titleEntries = 2;
	public 	boolean timerEnabled = true;
	public  int equipmentRule = 0;
	public 	int bestRank = 0;
	public  int newRank = 0;
	public 	byte [] weaponGrid = new byte[10];
	public 	byte [] bagItems = new byte[15];
	
	public 	int [] missionIds = new int[3];
	public 	int [] unlockTypes = new int[3];
	public 	int [] unlockParams = new int[3];
	public 	int [] bonusIds = new int[3];
	public 	boolean [] missionOpen = new boolean[3];
	public 	boolean [] bonusChosen = new boolean[3];
	public 	int slotCount = 0;
	
	public 	int [] cursorCol = new int[5];
	public 	int [] cursorRow = new int[5];
	public 	int [] missionOptions = new int[14];
	
	public 	int [] counts = new int[4];
	public 	int [] rowWidths = new int[4];
	public 	int rowCount = 0;
	public 	byte lastSlot = 0;
	public 	int menuScroll = 0;
	public 	int menuTimer = 0;
	
	private long defaultFrameDelay = 58L;
	private long frameDelayMs = defaultFrameDelay;
	
	public  GameState renderer;
	public  GameData gameData;
	
	public 	int keyPressed = 0;
	public 	int keyHeld = 0;
	public 	int inputHold = 0;
	
	public 	boolean continueFlag = false;
	public 	int resultTimer = 0;
	public 	int [] highScores = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public 	int keyState = 0;
	public 	String [] messages;
	public 	byte [] bagCounts = new byte[15];
	
	private int scrollPos = 0;
	
	private boolean flashOn = false;
	private int screenWidth;
	private int screenHeight;
	
	public 	boolean debugEnabled = false;
	public 	int introTimer = 0;
	
	public 	int debugCursor = 0;
	public 	String [] debugMenu = {"1: Print Debug", "2: Win mission", "3: Get all items", "4: Unlock all missions",
			"5: Infinite ammo", "6: Invincible", "7: Stop Timer", "8: clear memory", "", "9: Return to game"};
	
	private String [] lineBuffer = new String[5];
	private int lineCount;
	private int textOffset = 0;
	private int textTimer = 0;
	private int [] lineWidths = null;
	
	public 	int fadeLevel = 0;
	public 	int language = 0;
	
	public GameCanvas()
	{
		renderer = new GameState(this);
		gameData = new GameData(this);
		
		setFullScreenMode(true);
		shownScreen = -2;

		gameData.loadGame(0, 356212);
		renderer.onStageLoad(gameData);
		
		renderer.level = 0;

		for(int i = 0; i < 10; i++) weaponGrid[i] = -1;
		for(int i = 0; i < 15; i++) bagItems[i] = -1;
		
		slotCount = 0;
		
		for(int i = 0; i < 3; i++)
		{
			missionIds[i] = 0;
			unlockTypes[i] = 0;
			unlockParams[i] = 0;
			bonusIds[i] = 0;
			bonusChosen[i] = false;
			missionOpen[i] = false;
		}
		
		messages = new String[2];
		
		setMessage(0, "");
		setMessage(1, "");
		
		renderer.reset(gameData);
		
		nextScreen = -2;
		
		screenWidth = super.getWidth();
		screenHeight = super.getHeight();
		
		try {logoImage = Image.createImage("/logo.png"); } catch(IOException e){logError("Loading logo: "+e);}
		
		try
		{
			overlayImage = Image.createImage("/Title_warp.png");
			
		}catch(Exception e){logError("Loading titleWarpImage: "+e);}
		
		System.gc();
	}
	
	private int prevKeyState = 0;
	public boolean pauseRequested = false;
	
	private static final int [] keyCodes = new int[]
	{
		Canvas.KEY_STAR, Canvas.KEY_NUM2,
		Canvas.KEY_NUM4, Canvas.KEY_NUM6,
		Canvas.KEY_NUM3, Canvas.KEY_NUM7,
		Canvas.KEY_NUM9, Canvas.KEY_POUND,
	};
	
	private static int globalCounter = 0;
	
	private void onKeyCode(int key){}
	
	public void keyPressed(int keyCode)
	{
		onKeyCode(keyCode);
		keyState |= keyToMask(keyCode);
	}
	
	public void keyReleased(int keyCode)
	{
		keyState &= ~keyToMask(keyCode);
	}
	
	// maps a device key code to its bit in the key state mask
	private int keyToMask(int key)
	{
		int mask = 0;
		
		switch(key)
		{
			case -7:				mask = 0x40000; break;
			case -6:				mask = 0x20000; break;
			case -5:				mask = 0x10000; break;
			case -4:				mask = 0x4000; break;
			case -3:				mask = 0x2000; break;
			case -2:				mask = 0x8000; break;
			case -1:				mask = 0x1000; break;
			case Canvas.KEY_POUND:	mask = 0x800; break;
			case Canvas.KEY_STAR:	mask = 0x400; break;
			case Canvas.KEY_NUM0:	mask = 0x1; break;
			case Canvas.KEY_NUM1:	mask = 0x2; break;
			case Canvas.KEY_NUM2:	mask = 0x4; break;
			case Canvas.KEY_NUM3:	mask = 0x8; break;
			case Canvas.KEY_NUM4:	mask = 0x10; break;
			case Canvas.KEY_NUM5:	mask = 0x20; break;
			case Canvas.KEY_NUM6:	mask = 0x40; break;
			case Canvas.KEY_NUM7:	mask = 0x80; break;
			case Canvas.KEY_NUM8:	mask = 0x100; break;
			case Canvas.KEY_NUM9:	mask = 0x200; break;
		}
		
		return mask;
	}
	
	public void run()
	{
		updateKeyState();
		
		if(!active)
		{
			try {Thread.sleep(5);}catch(Exception e){}
			
			Display.getDisplay(BioMain.instance).callSerially(this);
			
			return;
		}
		
		switch(nextScreen)
		{
			case 0:			runLoadGame(); break;
			case 1:			runTitleMenu(); break;
			case 2:			updateHub(); break;
			case -3:		runQuitDelay(); break;
			case 5:			updateLoading(); break;
			case -1:		runLanguageMenu(); break;
			case -2:		runIntroDelay(); break;
			case 16:		runChapterSelect(); break;
		
			case 98:
				releaseResources();
				nextScreen = mainScreen;
				break;
	
			case 100: clearHooks(); break;
			
			case 12:		updateReplay(); break;
			case 11:		updateResults(); break;
			case 9:			updateDeployment(); break;
			case 7:			updateLoadout(); break;
			case 6:			updateMissionSelect(); break;
			case 10:		updateCollection(); break;
			case 15:		updateBriefing(); break;
			case 4:			updateMainState(); break;
			case 201:		updateDebugMenu(); break;
			case 200:		updateConfirmMenu(); break;
			case 3:			runOptions(); break;
			case 8:			saveProgress(); break;
		}
		
		repaint();
		
		renderer.controller.run();
		
		throttleFrame();
		
		if(renderer.busy)
		{
			System.gc();

			try
			{
				Thread.sleep(1);
			}
			catch(Exception e){}
		}
		
		Display.getDisplay(BioMain.instance).callSerially(this);
	}
	
	public void hideNotify()
	{
		boolean reversed = renderer.musicWanted;
		
		renderer.stopAllSounds();
		
		renderer.musicWanted = reversed;
		
		if(nextScreen == 4)
		{
			if(step == 1 && renderer.playState == 4)
			{
				renderer.fireLatch = true;
				
				renderer.playState = 7;
				
				renderer.menuPhase = 0;
				renderer.paused2 = false;
				renderer.endingFrames = 0;
				
				renderer.restartState();
			}
		}
		
		keyState = 0;
	}
	
	public void showNotify()
	{
	}
	
	public int getWidth()
	{
		return screenWidth;
	}

	public int getHeight()
	{
		return screenHeight;
	}
	
	private void runIntroDelay()
	{
		renderer.loadImage();
		
		introTimer += frameDelayMs;
		
		if(introTimer >= 1800)
		{
			language = gameData.readLanguage(); //get the language
			
			nextScreen = -1;
			step = 0;
			shownScreen = -1;
			
			previewParts = 0;
			introTimer = 0;
		}
		
	}
	
	private void runQuitDelay()
	{
		shownScreen = -3;
		
		introTimer += frameDelayMs;
		
		if(introTimer >= 2500)
		{			
			BioMain.instance.quit();
		}
	}
	
	private Image ageBannerImage; //"18+"
	private String [][] introStrings = new String[][]
    {
        new String[] {"CONTINUE", "THE SAGA..."},
        new String[] {"CONTINUEZ", "L'AVENTURE..."},//french
        new String[] {"CONTINUA", "LA SAGA..."},//italian
        new String[] {"DER SCHRECKEN", "GEHT WEITER..."},//german
        new String[] {"CONTINUA", "LA SAGA..."},//spanish
    };
	
	public int introPosition; //number of characters revealed so far
	public int introPause = 0;
	public int introBannerY; //y position of the age banner
	
	public Random random = new Random();
	
	// types the chapter text out a few letters at a time, then shows the age rating banner
	private void drawIntroText(Graphics g)
	{
		if(ageBannerImage == null)
		{
			try
			{
				ageBannerImage = Image.createImage("/add.png");
				introBannerY = (screenHeight - ageBannerImage.getHeight()) / 2;
				
			}catch(Exception e){return;}
		}
		
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		introPause--;
		
		int c, j, l = 0, rowHeight = 18;
		
		for(j = 0; j < introStrings[language].length; j++) l += introStrings[language][j].length();
		
		if(introPause <= 0 || introPosition >= l)
		{
			introPosition++;
			introPause = Math.abs(random.nextInt() % 4);
		}
		
		String s [] = introStrings[language];
		
		c = 0; j = 0;
		
		int k = (screenHeight - (s.length * rowHeight)) / 2;
		
		k += 4;
		
		int shown = introPosition;
		
		if(introPosition < l + 16)
		{
			if(shown > l) shown = l;
			
			for(int i = 0; i < s.length; i++)
			{
				int x = (screenWidth - renderer.textWidth(s[i], 0)) / 2;
				
				if(shown <= c) break;
				
				if(shown - c <= s[i].length())
				{
					renderer.drawText(g, s[i].substring(0, shown-c), x, k+(i*rowHeight), 0);
				}
				else if(s[i].length() > 0)
				{
					renderer.drawText(g, s[i], x, k+(i*rowHeight), 0);
				}
				
				c += s[i].length();
			}
			
			introTimer = 0;
			
			return;
		}
	
		g.drawImage(ageBannerImage, 0, introBannerY, Graphics.LEFT|Graphics.TOP);
		
		g.setColor(0xffffff);
		
		drawCenteredText(g, "18+ (USK & PEGI) / 15+ (BBFC)", screenHeight - (introBannerY/2) - 10);
	}
	
	// language selection
	private void runLanguageMenu()
	{
		if((keyPressed & 0x1000) != 0) language--;
		else if((keyPressed & 0x8000) != 0) language++;
		
		if(language < 0) language = 4;
		else if(language >= 5) language = 0;
		
		if((keyPressed & 0x10000) != 0)
		{
			gameData.saveLanguage(language);
			gameData.loadText(); //load new language text
			
			nextScreen = 0;
		}
	}
	
	private void runLoadGame()
	{
		try
		{
			switch(step)
			{
				case 0:
					gameData.assignStrings();
					
					buildCredits();
					
					gameData.stage = gameData.saveBuffer[1];
					
					renderer.soundLevel = gameData.saveBuffer[2];
					renderer.controlType = gameData.saveBuffer[3];
					
					renderer.character = gameData.saveBuffer[100];
					renderer.textureSet = gameData.saveBuffer[101];
					
					loadCounter = 0;
					
					shownScreen = 11;
					menuState = 0;
	
					gameData.writeRecord(2, null);
	
					step++;
					
					renderer.playEffect(4);
					return;
					
				case 1:
					gameData.writeRecord(2, gameData.loadResource(46, -1));
					step++;
					
					System.gc();
					
					return;
	
				case 2:
					renderer.loadStage(0, 0);
					gameData.writeRecord(2, null);
					
					System.gc();
					
					loadCounter++;
					step++;
					return;
	
				case 3:
					gameData.writeRecord(2, gameData.loadResource(47, -1));
					step++;
					
					System.gc();
					
					return;
	
				case 4:
					renderer.loadStage(1, 0);
					gameData.writeRecord(2, null);
					
					System.gc();
					
					loadCounter++;
					step++;
					return;
	
				case 5:
					renderer.loadStage(2, 0);
					gameData.writeRecord(2, null);
					
					System.gc();
					
					step++;
					return;
	
				case 6:
					gameData.writeRecord(2, gameData.loadResource(48, -1));
					step++;
					System.gc();
					
				case 7:
				
					try
					{
						for(int i = 0; i < 17; i++)
						{
							icons[i] = gameData.createImage(gameData.loadResource(35, i));
						}
						
						icons[17] = gameData.createImage(gameData.loadResource(35, 50));
						icons[18] = gameData.createImage(gameData.loadResource(35, 51));
						icons[19] = gameData.createImage(gameData.loadResource(35, 52));
					}
					catch(Exception e){}
				
					loadCounter++;
					
					System.gc();
					
					step++;
					return;
	
				case 8:
				
					int itemId;
				
					for(int i = 0; i < this.gameData.selectedIds.length; i++)
					{
						itemId = this.gameData.selectedIds[i];
						
						if(hasItemFiles(gameData.selectedIds[i]))
						{
							if(this.gameData.saveBuffer[337 + gameData.indexOf(itemId)] < 1) continue;
		
							gameData.setItem(itemId);
						}
					}
					
					step = 99;
					return;
	
				case 99:
					renderer.stopAllSounds();
					gameData.writeRecord(2, null);
					System.gc();
					
					nextScreen = 1;
					shownScreen = 0;
					step = 0;
					
					menuState = 0;
					
					return;
			}
		}
		catch(Exception e)
		{
			logError("runInit: " + e);
		}
	}
	
	private Image previewImage;
	public Image controlsImage;
	
	public Image overlayImage;
	
	public Image[] icons = new Image[20];
	
	private void runTitleMenu()
	{
		int i;
		
		switch(step)
		{
			case 0:
				
				renderer.playEffect(4);
				
				previewImage = gameData.createImage(gameData.loadResource(45, -1));
				
				menuIndex = 0;
				
				shownScreen = 1;
				
				//show continue option?
				if(gameData.saveBuffer[0] == 1) step++;
				else
				{
					step += 2;
				}
				
				setMessage(0, gameData.allText[315]);
				setMessage(1, gameData.allText[316]);
				
				
				System.gc();
				
				break;
			
			case 1: //menu with 'continue'
			
				titleEntries = 2;
				
				menuIndex = stepIndexUpDown(menuIndex, titleEntries);
				
				if((keyPressed & 0x10000) != 0)
				{
					cursorRow[0] = 0;
					
					switch(menuIndex)
					{
						case 0:
							if(gameData.readInt(329) > 0) step = 3;
							else step = 99;
							break;
						
						case 1:
							if(gameData.saveBuffer[0] == 1) step = 4;
							else step = 99;
							break;
						
						case 2:
						
							if(!openWebsite()) step = 101;
						
							break;
					}
				}
				
				break;
			
			case 2: //menu without 'continue'
			
				titleEntries = 1;
				
				menuIndex = stepIndexUpDown(menuIndex, titleEntries);
				
				if((keyPressed & 0x10000) != 0)
				{	
					switch(menuIndex)
					{
						case 0: menuIndex = 1; step = 99; break;
						
						case 1:
							
							if(!openWebsite()) step = 101;
							
							break;
					}
				}
				
				break;				
			
			case 3:
				
				cursorRow[0] = stepIndexUpDown(cursorRow[0], 2);
				
				if((keyPressed & 0x10000) != 0)
				{
					if(cursorRow[0] == 1) gameData.clearItems();
					else renderer.onStageEnd();
					
					step = 99;
				}
				
				break;
			
			case 4:
				
				cursorRow[0] = stepIndexUpDown(cursorRow[0], 2);
				
				if((keyPressed & 0x10000) != 0)
				{
					if(cursorRow[0] == 0) step = 99;
					else step = 1;
				}
				break;
			
			case 99:
				setMessage(0, "");
				setMessage(1, "");
				
				shownScreen = 0;
				active = false;

				step++;
				break;
				
			case 100:
				
				previewImage = null;
				
				gameData.saveBuffer[0] = 1;
				
				switch(menuIndex)
				{
					case 0:
					
						if(gameData.readInt(329) > 0)
						{
							renderer.onStageUpdate(gameData, GameData.characters[renderer.character][0]);
							nextScreen = 2;
						}
						else
						{
							if(hasSaveSlots()) nextScreen = 16;
							else nextScreen = 2;
						}
						
						break;
					
					case 1:
						
						continueFlag = false;
						
						gameData.newGame();
						
						if(hasSaveSlots()) nextScreen = 16;
						else nextScreen = 2;
						
						break;
				}
				
				renderer.playSound(1);
				
				try{Thread.sleep(500);}catch(Exception e){}
				
				gameData.saveAll();
				
				step = 0;
				
				loadCounter = 0;
				
				System.gc();
				break;
			
			case 101:
				setMessage(0, gameData.allText[317]);
				setMessage(1, "");
		}
		
		if(step > 0 && step < 99) onMenuSelect(200, 3);
		if(step == 101) onMenuSelect(1, -1);
	}
	
	public boolean openWebsite()
	{
		boolean success = true;
		
		try {BioMain.instance.platformRequest("http://portal.example");}
		catch(Exception e) { success = false; }
		
		if(success) BioMain.instance.quit();
		
		return false;
	}
	
	private boolean hasSaveSlots()
	{
		if(gameData.hasItem(40)) return true;
		if(gameData.hasItem(41)) return true;
		if(gameData.hasItem(45)) return true;
		
		return false;
	}
	
	private void runChapterSelect()
	{
		switch(step)
		{
			case 0:
				
				renderer.character = 0;
				renderer.textureSet = 0;
				
				renderer.playEffect(4);
				
				previewImage = gameData.createImage(gameData.loadResource(36, GameData.characters[renderer.character][0]));
				
				cursorCol[0] = 0;
				cursorCol[1] = 0;
				
				missionOptions[0] = 0;
				
				if(gameData.hasItem(35)) missionOptions[1] = 6; else missionOptions[1] = -1;
				if(gameData.hasItem(36)) missionOptions[2] = 7; else missionOptions[2] = -1;
				if(gameData.hasItem(37)) missionOptions[3] = 8; else missionOptions[3] = -1;
				missionOptions[4] = 0;
				
				shownScreen = 21;
				
				step++;
				
				setMessage(0, gameData.allText[317]);
				setMessage(1, "");
				
				break;
			
			case 1:
				
				if((keyPressed & 0x10000) != 0)
				{
					if(missionOptions[cursorCol[0]] >= 0)
					{
						shownScreen = 0;
						step = 99;
					}
				}
				
				if(cursorCol[0] == 0)
				{
					if((keyPressed & 0x2000) != 0)
					{
						for(int i = 0; i < 4; i++)
						{
							if(--cursorCol[1] < 0) cursorCol[1] = 3;
							
							if(cursorCol[1] == 0) break;
							
							if(cursorCol[1] == 1 && gameData.hasItem(40)) break;
							
							if(cursorCol[1] == 2 && gameData.hasItem(41)) break;
							
							if(cursorCol[1] == 3 && gameData.hasItem(45)) break;
						}
					}
					
					else if((keyPressed & 0x4000) != 0)
					{
						for(int i = 0; i < 4; i++)
						{
							if(++cursorCol[1] >= 4) cursorCol[1] = 0;
							
							if(cursorCol[1] == 0) break;
							
							if(cursorCol[1] == 1 && gameData.hasItem(40)) break;
							
							if(cursorCol[1] == 2 && gameData.hasItem(41)) break;
							
							if(cursorCol[1] == 3 && gameData.hasItem(45)) break;
						}
					}
					
					renderer.textureSet = cursorCol[1];
				}
				
				onMenuSelect(1, -1);
				
				break;
			
			case 99:
				setMessage(0, "");
				setMessage(1, "");
				
				shownScreen = 0;
				active = false;

				step++;
				break;
				
			case 100:
			
				renderer.busy = true;
				
				previewImage = null;
				renderer.onStageEnd();
				
				for(int i = 0; i < GameData.characters.length; i++)
				{
					if(GameData.characters[i][0] == (byte)missionOptions[cursorCol[0]])
					{
						renderer.character = i;
						break;
					}
				}
				
				switch(GameData.characters[renderer.character][0])
				{
					case 6: renderer.textureSet = 4; break;
					case 7: renderer.textureSet = 5; break;
					case 8: renderer.textureSet = 6; break;
				}
				
				gameData.saveBuffer[100] = (byte)renderer.character;
				gameData.saveBuffer[101] = (byte)renderer.textureSet;
				
				step++;
				
				System.gc();
			
				break;
			
			case 101:
			
				renderer.onStageUpdate(gameData, GameData.characters[renderer.character][0]);
			
				renderer.stopAllSounds();
				
				renderer.busy = false;
				
				nextScreen = 2;
				shownScreen = 0;
				step = 0;
				
				loadCounter = 0;
				
				System.gc();
				
				break;
				
		}
	}

	/*
	 * Runs a set of menu screens as per-frame state machines that all share the `step` field: each
	 * update method switches on `step`, moving from initialisation and resource loading to an input
	 * loop. Each screen exits through step 99, which clears both messages, zeroes shownScreen and clears
	 * active, and then through step 100, which drops its resources, sets nextScreen and resets step
	 * and loadCounter to 0 so the next screen starts at its own step 0. Values pass between screens
	 * through fields. Mission select leaves its choice in currentIndex, briefing turns that into
	 * renderer.level and equipmentRule, and deployment and loadout keep cursorSlot and lastWeapon so a later
	 * visit starts where the last one ended.
	 */

	// Canvas that drives the game's menu screens: intro, squad select, mission select,
	// briefing, deployment and loadout.
	public Image[] images;
	public int currentIndex = 0;
	public int activeCount = 0;
	public byte lastWeapon = -1;
	public byte cursorSlot = 0;
	public boolean[] entryAvailable = new boolean[8];
	public int menuIndex = 0;
	public int availableCount = 0;
	public boolean retrying = false;
	public int rewardCount = 0;
	public int rewardPage = 0;
	private String briefingText = null;
	private String[] briefingLines = null;
	public Image textureImage;

	/**
	 * Step 0 loads the stage preview and the summary values, step 1 moves a three-entry cursor
	 * until the 0x10000 bit starts the exit, and step 100 maps the cursor row to the next screen.
	 */
	private void updateHub() {
		switch (step) {
		case 0:
			renderer.playEffect(4);

			previewImage = gameData.createImage(gameData.loadResource(36, GameData.characters[renderer.character][0]));
			cursorRow[0] = 0;
			missionOptions[0] = gameData.readInt(333);
			int owned = 0;
			// Counts owned ids 0..51; e.g. 20 owned gives 2000 / 47 = 42 in integer arithmetic.
			for (int i = 0; i < 52; i++) {
				if (gameData.hasItem(i)) {
					owned++;
				}
			}
			missionOptions[1] = 100 * owned / 47; // completion percentage
			
			shownScreen = 2;
			menuState = 0;
			step++;
			setMessage(0, gameData.allText[317]);
			setMessage(1, "");
			break;

		case 1:
			cursorRow[0] = stepIndexUpDown(cursorRow[0], 3);
			
			// onMenuSelect still runs in the same frame after the exit step is set.
			if ((keyPressed & 0x10000) != 0) step = 99;
			onMenuSelect(1, -1);

			break;

		case 3:
			// A two-choice prompt: choice 0 drops back one step, and any other choice restores the
			// messages and returns to step 1.
			this.gameData.selection = stepIndexUpDown(this.gameData.selection, 2);

			if ((keyPressed & 0x10000) != 0) {
				if (this.gameData.selection == 0) {
					loadCounter = 0;
					step--;
					break;
				} else {
					setMessage(0, gameData.allText[317]);
					setMessage(1, "");
					loadCounter = 0;
					menuState = 0;
					step -= 2;
				}
			}

			break;

		case 99:
			// Fade out or clear
			setMessage(0, "");
			setMessage(1, "");
			shownScreen = 0;
			active = false;
			step++;
			break;

		case 100:
			previewImage = null;
			currentIndex = 1;
			// Row 0 leads to screen 6, row 1 to screen 10 and row 2 to screen 12; any other row
			// leaves nextScreen unchanged.
			switch (cursorRow[0]) {
					case 0: nextScreen = 6; break;
					case 1: nextScreen = 10; break;
					case 2: nextScreen = 12; break;
				}
			
			// cursorSlot and lastWeapon are reset here because deployment and loadout use them as
			// their starting positions.
			cursorSlot = 0;
			lastWeapon = -1;
			shownScreen = 0;
			step = 0;
			loadCounter = 0;
			System.gc();
			break;
		}
	}
	
	
	
	/**
	 * Step 2 picks one of five rows, step 3 moves a cursor over that row's entries read from
	 * saveBuffer, and certain entries can open a full preview image in step 4.
	 */
	private void updateCollection() {
		// rowOffsets[n] is where row n's entries start in saveBuffer, and rowSizes[n] is how many
		// entries it has.
		final int[] rowOffsets = { 0x110, 0xEF, 0xE6, 0xFE, 0x117 },
		rowSizes = { 7, 15, 9, 18, 10 };
		switch (step) {
			case 0:
			// init
			renderer.playEffect(4);
			images = new Image[52];
			menuIndex = 0;
			// Record 2 is cleared before it is refilled, and step 100 clears it again on exit.
			gameData.writeRecord(2, null);
			gameData.writeRecord(2, gameData.loadResource(48, -1));
			// A value of -1 means no grid cell is selected while a row is being chosen.
			cursorCol[0] = -1;
			cursorRow[0] = -1;
			shownScreen = 15;
			menuState = 99;
			step++;
			System.gc();
			break;
			
			case 1:
			{
				// Load the menu images
				for (int i = 0; i < 52; i++) {
					// Ids 42–44, 48 and 49 are never loaded and stay null.
					if ((i < 42 || i > 44) && i != 48 && i != 49)
						images[i] = gameData.createImage(gameData.loadResource(35, i));
				}
				
				shownScreen = 15;
				menuState = 0;
				setMessage(0, gameData.allText[317]);
				setMessage(1, "");
				renderer.stopAllSounds();

				step++;
				System.gc();
			}

			break;

			case 2:
			menuIndex = stepIndexUpDown(menuIndex, 5);

			if ((keyPressed & 0x10000) != 0) {
				cursorCol[0] = 0;
				cursorRow[0] = 0;
				step++;
				// Split the entries of the chosen row into rows of at most six
				for (int i = 0, j = rowSizes[menuIndex]; i < 4; i++) {
					rowWidths[i] = (j > 6 ? 6 : j);
					j -= 6;
				}

				// Rounds up: 15 / 6 = 2 and 12 < 15, so there are 3 rows.
				rowCount = rowSizes[menuIndex] / 6;
				if (rowCount * 6 < rowSizes[menuIndex])
					rowCount++;
				break;
			}
			if ((keyPressed & 0x20000) != 0) step = 99;
			break;

			case 3:
			{
				// Computed before the cursor moves, so iconId is the cell that was under the
				// cursor at the start of this frame.
				int i = cursorRow[0] * 6 + cursorCol[0], iconId;

				// Row 4 is read three entries further on, and its second grid row is three columns
				// shorter: with 10 entries, row 1 has 4 - 3 = 1 column.
				if (menuIndex == 4)
					iconId = gameData.saveBuffer[rowOffsets[menuIndex] + i + 3];
				else
					iconId = gameData.saveBuffer[rowOffsets[menuIndex] + i];

				cursorCol[0] = stepIndexLeftRight(cursorCol[0],
					(menuIndex == 4 && cursorRow[0] == 1) ? (rowWidths[cursorRow[0]] - 3)
					: rowWidths[cursorRow[0]]);
				cursorRow[0] = stepIndexUpDown(cursorRow[0], rowCount);
				
				if (menuIndex == 4) {
					// After a row change the column is clamped to the new row's width; e.g. column
					// 5 moving to a 3-entry row becomes column 2.
					if (cursorCol[0] >= ((cursorRow[0] == 1) ? (rowWidths[cursorRow[0]] - 3) : rowWidths[cursorRow[0]])) {
						cursorCol[0] = (cursorRow[0] == 1 ? rowWidths[cursorRow[0]] - 4 : rowWidths[cursorRow[0]] - 1);
					}
				} else {
					if (cursorCol[0] >= rowWidths[cursorRow[0]])
						cursorCol[0] = rowWidths[cursorRow[0]] - 1;
				}

				if ((keyPressed & 0x10000) != 0) {
					cursorCol[0] = -1; cursorRow[0] = -1; step--; setMessage(1, ""); break;
				}

				if ((keyPressed & 0x20000) != 0) {
					step = 99; break;
				}

				// Only ids 39, 46 and 47 have previews, loaded from resources 52, 53 and 54 in
				// that order.
				if (iconId == 46 || iconId == 47 || iconId == 39) {
					setMessage(1, gameData.allText[318]);
					iconId = iconId == 39 ? 52 : (iconId == 46 ? 53 : 54);
					if ((keyPressed & 0x40000) != 0) {
						previewImage = gameData.createImage(gameData.loadResource(iconId, -1));
						menuState = 1;
						step = 4;
						setMessage(1, "");
						break;
					}
				} else {
					setMessage(1, "");
				}

				break;

			}

			case 4: // Preview shown, wait for the back key
			if ((keyPressed & 0x20000) != 0) {
				step = 3; menuState = 0; previewImage = null; System.gc();
			}
			break;

			
			case 98:
			if ((keyPressed & 0x20000) != 0) {
				step = 3; menuState = 0; previewImage = null; System.gc();
			}
			break;
			
			case 99: // FADE OUT
			setMessage(0, ""); setMessage(1, ""); shownScreen = 0; active = false; step++;
			break;
			case 100: // TRANSITION
			// Each slot is cleared before the array itself is dropped.
			gameData.writeRecord(2, null);
			for (int i = 0; i < 52; i++)
				images[i] = null;
			images = null;
			previewImage = null;
			nextScreen = 2; shownScreen = 0; step = 0; loadCounter = 0; System.gc();
			break;
		}
	}
	
	
	/**
	 * Step 0 builds up to three slots from the saved level, each with an optional bonus entry, and
	 * step 1 loads the sprite, overlay and map texture. Step 2 lets the player pick a slot, and
	 * left or right switches it to its bonus.
	 */
	private void updateMissionSelect() {
		switch (step) {
		case 0:
		// Init & Load UI
		replayMode = 0;
		retrying = false;
		renderer.playEffect(4);
		renderer.menuSpriteData = null;
		renderer.menuOverlayData = null;
		System.gc();

		// A saved value of 0 means level 0; otherwise it indexes a table of ints four bytes apart,
		// e.g. 3 reads offset 297.
		int index = gameData.readInt(329);
		if(index == 0) renderer.level = 0;
		else{
			renderer.level = gameData.readInt(289 + (index - 1) * 4);
		}
		
		if (renderer.level == 0) {
			missionIds[0] = 1;
			unlockTypes[0] = 0;
			missionOpen[0] = true;
			slotCount = 1;
		} else {
			loadSlots(renderer.level);
		}
		// Slot texts take positions 0..2 and bonus texts take 3..5, so the two never overlap.
		for (index = 0; index < slotCount; index++)
			gameData.loadMessage(missionIds[index], 39, index, 1);
		for (index = 0; index < slotCount; index++) {
			int iconId = checkUnlock(missionIds[index]);
			if (iconId > 0) {
				bonusIds[index] = iconId;
				gameData.loadMessage(iconId, 39, 3 + index, 1);
			} else
				bonusIds[index] = 0;

			bonusChosen[index] = false;
		}
		cursorRow[0] = 0;

		loadCounter = 0;
		System.gc();
		step++;
		break;

		case 1:
		// Load Resources
		try {
			renderer.menuSpriteData = gameData.loadResource(6, -1);
			System.gc();
			renderer.menuOverlayData = gameData.loadResource(44, -1);
			createMapImage(0);

			if (renderer.meshes[0] == null) {
				renderer.loadMesh(0, 13, false, false);
			}
			System.gc();
			
			// This runs after createMapImage(0) and after mesh 0 has been loaded if it was
			// missing.
			renderer.applyTexture(renderer.meshes[0], new Texture2D(new Image2D(100, textureImage)));
			System.gc();
		} catch (Exception exception) {
			logError("runMissionSel: " + exception);
		}
		shownScreen = 6;
		renderer.stopAllSounds();
		step++;
		setMessage(0, gameData.allText[317]);
		setMessage(1, "");
		break;

		case 2:
		// Interact
		if ((keyPressed & 0x1000) != 0 || (keyPressed & 0x8000) != 0) {
			// Moving up or down clears the bonus choice of the row being left.
			resetScroll();
			bonusChosen[cursorRow[0]] = false;
		}
		cursorRow[0] = stepIndexUpDown(cursorRow[0], slotCount);
		if (((keyPressed & 0x2000) != 0 || (keyPressed & 0x4000) != 0)) {
				resetScroll();
				// Switching only works when the slot has a bonus; the first time, that bonus's
				// saveBuffer flag becomes 1.
				if (bonusIds[cursorRow[0]] > 0) {
					if (gameData.saveBuffer[103 + bonusIds[cursorRow[0]]] == 0)
						gameData.saveBuffer[103 + bonusIds[cursorRow[0]]] = 1;
					bonusChosen[cursorRow[0]] = !bonusChosen[cursorRow[0]];
				}
			}
		// Confirming needs an active slot or a chosen bonus.
		if ((keyPressed & 0x10000) != 0 && (missionOpen[cursorRow[0]] || bonusChosen[cursorRow[0]])) {
			step = 99; System.gc();
		}
		onMenuSelect(2, -1);
		break;

			case 99:
			setMessage(0, ""); setMessage(1, ""); shownScreen = 0; active = false; step++;
			break;
			case 100:
			renderer.menuSpriteData = null;
			renderer.menuOverlayData = null;
			// The bonus id is passed on when it was chosen, otherwise the slot's item id; the
			// briefing reads it from currentIndex.
			currentIndex = !bonusChosen[cursorRow[0]] ? missionIds[cursorRow[0]] : bonusIds[cursorRow[0]];
			replayMode = 0; retrying = false;
			nextScreen = 15;
			shownScreen = 0; step = 0; loadCounter = 0;
			mapData = null;
			System.gc();
			break;
		}
	}
	

	/**
	 * Loads the texts and game data for currentIndex, stores equipmentRule from it, and then waits for the
	 * 0x10000 bit to continue.
	 */
	private void updateBriefing() {
		switch (step) {
		case 0:
		// Init & Load UI
		renderer.playEffect(4);
		setMessage(0, "");
		setMessage(1, "");
		gameData.loadMessage(currentIndex, 39, 0, 1);
		gameData.loadMessage(currentIndex, 40, 1, 5);
		step++;
		System.gc();
		break;

		case 1:
		// Fetch Data
		int data[] = gameData.parseLineValues(gameData.loadResource(24, -1), currentIndex);
		// A null result leaves step at 1, so loading is tried again on the next frame.
		if (data == null)
			break;
		gameData.loadMessage(data[3], 42, 6, 2);
		gameData.loadMessage(data[2], 41, 8, 2);
		// Deployment later passes this value to isItemAllowed.
		equipmentRule = data[19];
		shownScreen = 13;
		step++;
		renderer.stopAllSounds();
		if (retrying)
			setMessage(0, "");
		else
			setMessage(0, gameData.allText[317]);
			setMessage(1, "");
			briefingText = null;
			briefingLines = null;
		break;

		case 2:
		// Interact (Scroll)
		if ((keyPressed & 0x10000) != 0) {
			step = 99;
			shownScreen = 0;
		}

		if ((keyPressed & 0x1000) != 0)
			scrollPos--;
		else if ((keyPressed & 0x8000) != 0)
			scrollPos++;
		// onMenuSelect(6) runs only while replayMode is 0 and retrying is false; a nonzero replayMode
		// selects 12.
		if (replayMode == 0) {
			if (!retrying)
				onMenuSelect(6, -1);
		} else
			onMenuSelect(12, -1);
		break;

		case 99:
		setMessage(0, ""); setMessage(1, ""); shownScreen = 0; active = false; step++;
		break;

		case 100:
		gameData.clearMessages();
		// The chosen index becomes the level for the next screen.
		renderer.level = currentIndex;
		nextScreen = 9;
		shownScreen = 0; step = 0; loadCounter = 0;
		briefingText = null;
		briefingLines = null;
		System.gc();
		break;
		}
	}
	
	/**
	 * Collects up to six characters rows that share column 0 with the current stage, plus the row
	 * whose column 2 is 50, and lays them out in two rows of at most three. It can load a chosen
	 * entry's data and, on confirm, stores one or two entries in renderer.team.
	 */
	private void updateDeployment() {
		switch (step) {
	case 0:
	{
		// Prepare Data
		for (int i = 0; i < 7; i++) {
			missionOptions[i] = -1;
			entryAvailable[i] = false;
		}
		
		int bossIndex = 0;
		activeCount = 0;
		// A row whose item is not owned stays -1 when the current stage's group is 0, but its
		// position is still used. bossIndex stays 0 if no row has 50.
		for (int j = 0; j < GameData.characters.length; j++) {
			if (GameData.characters[renderer.character][0] == GameData.characters[j][0] && activeCount < 6) {
				if (GameData.characters[j][2] == 50) {
					bossIndex = j;
				} else {
					if (!gameData.hasItem(GameData.characters[j][2])) {
						if (GameData.characters[renderer.character][0] != 0)
							missionOptions[activeCount] = j;
					} else {
						missionOptions[activeCount] = j;
					}
					activeCount++;
				}
			}
		}
		// The entry with id 50 always goes last
		missionOptions[activeCount] = bossIndex;
		activeCount++;
		availableCount = 0;
		// An entry counts as available only if it exists and isItemAllowed accepts it with the
		// briefing's equipmentRule.
		for (int k = 0; k < activeCount; k++) {
			entryAvailable[k] = false;
			if (missionOptions[k] >= 0) {
				entryAvailable[k] = isItemAllowed(equipmentRule, GameData.characters[missionOptions[k]][2], true);
				if (entryAvailable[k]) availableCount++;
			}
		}

		// Layout calculation
		if (activeCount > 3) {
			rowWidths[0] = 3;
			rowWidths[1] = activeCount - 3;
			rowCount = 2;
		} else {
			rowWidths[0] = activeCount;
			rowWidths[1] = 0;
			rowCount = 1;
		}

		// Initialize Cursor
		if (!entryAvailable[cursorSlot]) {
			for (int k = 0; k < activeCount; k++) {
				if (entryAvailable[k]) {
					cursorSlot = (byte) k;
					break;
				}
			}
		}
		// Map slot to row/col
		cursorRow[0] = (cursorSlot >= 3) ? 1 : 0;
		cursorCol[0] = cursorSlot - (cursorRow[0] * rowWidths[0]);

		renderer.playEffect(4);

		step++;
		System.gc();
		break;
	}
			
	case 1:
		setMessage(0, gameData.allText[317]);
		setMessage(1, gameData.allText[318]);
		menuIndex = -1;
		loadCounter = 0;
		shownScreen = 14;
		
		renderer.stopAllSounds();

		// Skips the load steps and goes straight to input.
		step = 4;
		break;

	case 2:
	{
		// Map item selected
		int opt = cursorCol[0] + cursorRow[0] * rowWidths[0];
		if (missionOptions[opt] < 0) {
			step = 4;
			break;
		}
		setMessage(0, "");
		setMessage(1, "");
		renderer.character = missionOptions[opt];
		// A menuIndex of 0 or more sends the next 0x40000 press to step 1, and step 1 sets it back
		// to -1, so the press after that loads again.
		menuIndex = missionOptions[opt];
		renderer.menuSpriteData = null;
		renderer.difficulty = 5;
		previewParts = 0;
		step++;
		renderer.playEffect(4);
		System.gc();
		break;
	}
		
	case 3:
		// Makes up to 11 attempts per frame, passing the success count as the part to load; the
		// screen moves on after 11 successes.
		for (int i = 0; i <= 10; i++) {
			if (renderer.loadData(renderer.character, previewParts, false)) {
				previewParts++;
			}
		}
		renderer.initBackground();

		if (previewParts > 10) {
			setMessage(0, gameData.allText[317]);
			setMessage(1, gameData.allText[323]);
			loadCounter = 0;
			step++;
			shownScreen = 14;
			renderer.stopAllSounds();
		}
		break;

	case 4:
		// User Input for Selection
		cursorCol[0] = stepIndexLeftRight(cursorCol[0], rowWidths[cursorRow[0]]);
		cursorRow[0] = stepIndexUpDown(cursorRow[0], rowCount);
		if (cursorCol[0] >= rowWidths[cursorRow[0]]) cursorCol[0] = rowWidths[cursorRow[0]] - 1;

		if ((keyPressed & 0x40000) != 0) {
			int opt = cursorCol[0] + cursorRow[0] * rowWidths[0];
			if (missionOptions[opt] >= 0) {
				if (menuIndex < 0) step = 2;
				else step = 1;
				break;
			}
		}

		if ((keyPressed & 0x10000) != 0) {
			int opt = cursorCol[0] + cursorRow[0] * rowWidths[0];
			// Confirming requires the entry to exist and to be available.
			if (missionOptions[opt] >= 0 && entryAvailable[opt]) {
				step = 99;
				shownScreen = 0;
			}
		}
		
		onMenuSelect(15, -1);
		break;
			
	case 99:
		setMessage(0, ""); setMessage(1, ""); shownScreen = 0; active = false; renderer.releaseBackground();
		step++;
		break;

	case 100:
		// Store the chosen entries
		renderer.menuSpriteData = null; renderer.menuOverlayData = null;
		int op = cursorCol[0] + cursorRow[0] * rowWidths[0];

		// If the last (id 50) entry is available it goes first and the cursor entry second, unless
		// they are the same. Example: 4 entries, cursor on slot 1, so the result is {options[3],
		// options[1]} and character becomes options[1].
		if (entryAvailable[activeCount - 1]) {
			renderer.team[0] = (byte) missionOptions[activeCount - 1];
			renderer.team[1] = missionOptions[activeCount - 1] != missionOptions[op] ? (byte) missionOptions[op] : -1;
		} else {
			renderer.team[0] = (byte) missionOptions[op];
			renderer.team[1] = -1;
		}

		// Remembered so step 0 starts the next visit on this slot.
		cursorSlot = (byte) op;
		renderer.character = renderer.team[1] >= 0 ? renderer.team[1] : renderer.team[0];

		nextScreen = 7;
		shownScreen = 0; step = 0; loadCounter = 0;
		System.gc();
		break;
	}
}

	/**
	 * Copies the saved equip list and bag from saveBuffer and lets the player fill slot 0 from a
	 * 2×5 grid and slots 1–3 from a 3×5 bag. It then packs the slots and keeps slot 0 in lastWeapon.
	 */
	private void updateLoadout() {
		switch (step) {
	case 0:
		// Init
		loadCounter = 0;
		step++;
		break;

	case 1:
		// Load Player Loadout
		for (int i = 0; i < 15; i++)
			bagItems[i] = gameData.saveBuffer[239 + i];

		weaponGrid[0] = -1;
		for (int i = 1; i < 10; i++)
			weaponGrid[i] = gameData.saveBuffer[230 + (i - 1)];

		for (int i = 0; i < cursorCol.length; i++) {
			cursorCol[i] = 0;
			cursorRow[i] = 0;
		}
		for (int i = 0; i < missionOptions.length; i++) {
			missionOptions[i] = -1;
		}

		// Slot 0 starts with the previous visit's choice, and slots 1–3 start empty.
		renderer.slotItems[0] = lastWeapon;
		for (int i = 1; i < 4; i++)
			renderer.slotItems[i] = -1;

		lastSlot = 0;
		menuIndex = 0;
		shownScreen = 7;
		step++;
		setMessage(0, gameData.allText[317]);
		setMessage(1, "");
		break;

	case 2:
		// Slot Selection (Equipment or Bag)
		if ((keyPressed & 0x1000) != 0) { // UP
			menuIndex--;
			// Unless slot 0 holds 14, rows 2 and 3 are skipped: up from 4 goes to 3 and then to 1,
			// and down from 1 goes to 2 and then to 4.
			if (renderer.slotItems[0] != 14 && menuIndex == 3)
			menuIndex = 1;
			if (menuIndex < 0)
			menuIndex = 4;
		} else if ((keyPressed & 0x8000) != 0) { // DOWN
			menuIndex++;
			if (renderer.slotItems[0] != 14 && menuIndex == 2)
				menuIndex = 4;
			if (menuIndex >= 5)
				menuIndex = 0;
		}

		// Row 4 finishes the screen, and any other row opens its grid in step 3.
		if ((keyPressed & 0x10000) != 0) {
				if (menuIndex == 4) {
					step = 90;
					shownScreen = 0;
				} else {
					step++;
				}
			}

				onMenuSelect(9, -1);

				break;

		case 3:
		   // Inventory Grid Selection
				if ((keyPressed & 0x1000) != 0) { // UP
					// Row 0 moves the 2×5 equip cursor and other rows move the 3×5 bag cursor; the
					// wrap checks run on both cursors every time.
					if (menuIndex == 0)
						cursorRow[0]--;
					else
						cursorRow[1]--;
					if (cursorRow[0] < 0) cursorRow[0] = 1; // Wrap
					if (cursorRow[1] < 0) cursorRow[1] = 2;
				} else if ((keyPressed & 0x8000) != 0) { // DOWN
					if (menuIndex == 0)
						cursorRow[0]++;
					else
						cursorRow[1]++;
					if (cursorRow[0] >= 2) cursorRow[0] = 0; // Wrap
					if (cursorRow[1] >= 3) cursorRow[1] = 0; // Wrap
				}

				if ((keyPressed & 0x2000) != 0) { // LEFT
					if (menuIndex == 0)
						cursorCol[0]--;
					else
						cursorCol[1]--;
					if (cursorCol[0] < 0)
					cursorCol[0] = 4;
					if (cursorCol[1] < 0)
					cursorCol[1] = 4;
				} else if ((keyPressed & 0x4000) != 0) {
					// RIGHT
					if (menuIndex == 0)
					cursorCol[0]++;
					else
					cursorCol[1]++;
					if (cursorCol[0] >= 5)
					cursorCol[0] = 0;
					if (cursorCol[1] >= 5)
					cursorCol[1] = 0;
				}

				if ((keyPressed & 0x10000) != 0) {
				if (menuIndex == 0) { // Equipped
					// An unavailable item returns to slot selection and ends the frame without
					// calling onMenuSelect.
					if (!isItemAllowed(equipmentRule,
						weaponGrid[cursorCol[0] + cursorRow[0] * 5], false)) {
						step--; // Not available, stay
						return;
					}

					// Leaving item 14 returns the items of slots 2 and 3 to the bag: to the cell each
					// came from, or the next empty one if a later swap filled that cell.
					if (renderer.slotItems[0] == 14
						&& weaponGrid[cursorCol[0] + cursorRow[0] * 5] != 14) {
						for (int i = 2; i < 4; i++) {
							if (renderer.slotItems[i] >= 0) {
								int cell = missionOptions[i];
								while (bagItems[cell] >= 0) cell = (cell + 1) % 15;
								bagItems[cell] = renderer.slotItems[i];
								renderer.slotItems[i] = -1;
							}
						}
					}
					renderer.slotItems[0] = weaponGrid[cursorCol[0] + cursorRow[0] * 5];
				} else { // Grid Item
					if (!isItemAllowed(equipmentRule,
						bagItems[cursorCol[1] + cursorRow[1] * 5], false)) {
						step--; // Not available, stay
						return;
					}
					// Swaps the slot and the bag cell, so the bag gets the slot's old item
					// (possibly -1). The cell is saved so that leaving item 14 can return the item
					// to it.
					byte o = renderer.slotItems[menuIndex];
					renderer.slotItems[menuIndex] = bagItems[cursorCol[1] + cursorRow[1] * 5];
					bagItems[cursorCol[1] + cursorRow[1] * 5] = o;
					missionOptions[menuIndex] = cursorCol[1] + cursorRow[1] * 5;
				}
				step--;
			}

				onMenuSelect(9, -1);
				break;

			case 90:
			// Compact the slots and finish
			shownScreen = 0;
			// Each empty slot takes the next filled slot after it; e.g. {-1, 7, -1} becomes {7,
			// -1, -1}.
			for (int j = 1; j < 4; j++) {
				if (renderer.slotItems[j] == -1) {
				for (int k = j + 1; k < 4; k++) {
					if (renderer.slotItems[k] >= 0) {
					renderer.slotItems[j] = renderer.slotItems[k];
					renderer.slotItems[k] = -1;
					break;
					}
				}
				}
			}
			// Step 1 of the next visit restores slot 0 from this value.
			lastWeapon = renderer.slotItems[0];
			step++;
			break;

			case 91:
			System.gc();
			setMessage(0, ""); setMessage(1, "");
			nextScreen = 4; step = 0; loadCounter = 0;
		break;
	}
}

	/*
	 * Runs the game's menu screens as state machines that advance one step per call, driven by the key
	 * bits latched in keyPressed. updateMainState forwards keys to renderer.runState, reacts to the
	 * choice it reports, and hands off to runSlotSelect or runPlayOptions. Those two advance their
	 * own subMode and return a nonzero value when finished. saveProgress and runOptions are separate
	 * step machines: the first records level results into gameData.saveBuffer, the second edits
	 * settings and copies files between stages, and both end by choosing nextScreen. All of them share
	 * cursorCol, cursorRow, menuIndex and missionOptions as scratch state, and reset them in their
	 * first step, so entering a machine at a later step would read stale values.
	 */
    /**
     * Inner step for runSlotSelect and runPlayOptions. updateMainState zeroes it before entering
     * either, and both wait at 99 to return their result.
     */
    private int subMode;

    private int bonusStars = 0;

    public int[] rewardItems = new int[3];

    /**
     * Clears what the last menu screen leaves behind before the play starts: both soft-key labels,
     * the scrolling text and the raw key state, so a key still held from the menu is not taken
     * as held in the play.
     */
    private void resetScreenState() {
        setMessage(0, "");
        setMessage(1, "");
        resetScroll();
        keyState = 0;
    }

    /**
     * Runs one frame of the main menu. Step 0 resets the renderer's menu state, step 1 reacts to
     * the choice renderer.runState reports, steps 2 and 4 run the sub-machines until they return
     * nonzero, and step 5 releases the renderer and sets nextScreen to 5. Any exception during the
     * frame is swallowed, and step keeps whatever value it had reached.
     */
    private void updateMainState() {
        try {
            switch (step) {
                case 0:
                    resetScreenState();
                    renderer.playFrames = 0;
                    renderer.menuCursor = 0;
                    renderer.menuScroll = 0;
                    renderer.playRequest = 0;
                    // release() runs before System.gc(), so whatever it drops can be collected in
                    // the same frame.
                    renderer.release();
                    System.gc();
                    loadCounter = 0;
                    renderer.panelX = 0;
                    renderer.panelY = 0;
                    renderer.panelHeight = 38;
                    renderer.messageFrames = 0;
                    subMode = 0;
                    shownScreen = 4;
                    step = 1;
                    break;
                case 1:
                    renderer.runState(keyPressed, keyHeld);
                    // runState reports a choice through renderer.playRequest, where 0 means none
                    // yet. Choices 1 to 3 leave for steps 2, 4 and 5. Choices 4 and 5 only change
                    // the two message lines, then reset playRequest to 0 so the same choice is not
                    // handled again next frame.
                    if (renderer.playRequest > 0) {
                        switch (renderer.playRequest) {
                            case 1:
                                renderer.playerHit = false;
                                step = 2;
                                subMode = 0;
                                shownScreen = 0;
                                setMessage(0, "");
                                setMessage(1, "");
                                break;
                            case 2:
                                renderer.playerHit = false;
                                step = 4;
                                subMode = 0;
                                shownScreen = 0;
                                setMessage(0, "");
                                setMessage(1, "");
                                break;
                            case 3:
                                renderer.playerHit = false;
                                step = 5;
                                subMode = 0;
                                shownScreen = 98;
                                mainScreen = (1 << 3);
                                setMessage(0, "");
                                setMessage(1, "");
                                active = false;
                                break;
                            case 4:
                                setMessage(0, gameData.allText[319]);
                                setMessage(1, gameData.allText[320]);
                                renderer.playRequest = 0;
                                break;
                            case 5:
                                setMessage(0, "");
                                setMessage(1, "");
                                renderer.playRequest = 0;
                                break;
                        }
                    }
                    break;
                case 2:
                    // runSlotSelect only ever returns 1, so the menu resumes at step 1 without
                    // rerunning the step 0 reset. playRequest is cleared so the old choice 1 is not
                    // seen again.
                    final int nextStep = runSlotSelect();
                    if (nextStep > 0) {
                        step = nextStep;
                        shownScreen = ((1 << 2) + 0);
                        renderer.playRequest = 0;
                    }
                    break;
                
                case 4:
                    // Result 1 comes from backing out at subMode 2 and returns to the menu. Result
                    // 5 comes from confirming row 2 or 3 at subMode 3 and leaves through step 5,
                    // keeping the mainScreen set there (15 or 1).
                    final int result = runPlayOptions();
                    if (result == 1) {
                        step = result;
                        shownScreen = ((1 << 2) + 0);
                        renderer.playRequest = 0;
                    } else if (result > 0) {
                        step = 5;
                        subMode = 0;
                        shownScreen = 0;
                    }
                    break;
                case 5:
                    renderer.release();
                    step = 0;
                    nextScreen = 5;
                    break;
            }

            // Runs after every step. Vibration is switched on while renderer.playerHit is set,
            // and switched off only when pauseRequested is set. Menu choices 1 to 3 clear
            // playerHit first.
            if (renderer.playerHit) {
                setVibration(true);
            } else if (!renderer.playerHit && pauseRequested) {
                setVibration(false);
            }
        } catch (final Exception ignored) {
        }
    }

    /**
     * Runs the four-row settings screen one frame per call and returns 0 until subMode 99, where
     * it saves and returns missionOptions[0]. subMode 0 loads the stored values from
     * saveBuffer[2] and [3] into cursorCol[0] and [1]. subMode 1 shows the prompt, 2 moves
     * between rows, and 3 edits the chosen row.
     */
    private int runPlayOptions() {
        switch (subMode) {
            case 0:
                menuIndex = 0;
                cursorCol[0] = gameData.saveBuffer[2];
                cursorCol[1] = gameData.saveBuffer[3];
                cursorCol[2] = 0;
                cursorCol[3] = 0;
                cursorRow[0] = 0;
                // Default result of 1, so backing out of the row list returns to the menu unless a
                // later row replaces it with 5.
                missionOptions[0] = 1;
                loadCounter = 0;
                subMode++;
                break;
            case 1:
                menuIndex = 0;
                counts[0] = 0;
                shownScreen = (1 << 3) + (1 << 1);
                menuState = 0;
                subMode++;
                setMessage(0, gameData.allText[317]);
                setMessage(1, "");
                break;
            case 2:
                // Four rows (0 to 3). Bit 16 opens the highlighted row with cursorRow[0] on the
                // first answer. Bit 17 leaves with missionOptions[0] set to 1.
                menuIndex = stepIndexUpDown(menuIndex, (1 << 2));
                if ((keyPressed & (1 << 16)) != 0) {
                    cursorRow[0] = 0;
                    subMode++;
                    menuState = 1;
                }
                if ((keyPressed & (1 << 17)) != 0) {
                    missionOptions[0] = 1;
                    subMode = 99;
                }
                break;
            case 3:
                // Row 0 passes a count of 4 to stepIndexLeftRight and the other rows pass 2. Rows
                // 2 and 3 also step cursorCol[2] or [3], although only cursorRow[0] decides their
                // outcome.
                if (menuIndex != 0) {
                    cursorCol[menuIndex] = stepIndexLeftRight(cursorCol[menuIndex], (1 << 1));
                } else {
                    cursorCol[menuIndex] = stepIndexLeftRight(cursorCol[menuIndex], (1 << 2));
                }
                cursorRow[0] = stepIndexUpDown(cursorRow[0], (1 << 1));
                if ((keyPressed & (1 << 12)) != 0) {
                    scrollPos--;
                } else if ((keyPressed & (1 << 15)) != 0) {
                    scrollPos++;
                }
                // Rows 0 and 1 commit on either bit 16 or bit 17, so backing out still stores the
                // edited values. Rows 2 and 3 need bit 16 and read cursorRow[0] as the answer.
                if ((keyPressed & (1 << 16)) != 0 || (menuIndex < (1 << 1) && (keyPressed & (1 << 17)) != 0)) {
                    switch (menuIndex) {
                        case 0:
                        case 1:
                            // The byte casts store the cursor values into the persistent settings.
                            // They are also copied to renderer, so they take effect at once,
                            // before saveAll runs at subMode 99.
                            gameData.saveBuffer[2] = (byte) cursorCol[0];
                            gameData.saveBuffer[3] = (byte) cursorCol[1];
                            renderer.soundLevel = cursorCol[0];
                            renderer.controlType = cursorCol[1];

                            // A soundLevel of 3 calls stopAllSounds immediately, the same check
                            // runOptions makes.
                            if (renderer.soundLevel == 3) {
                                renderer.stopAllSounds();
                            }
                            menuState = 0;
                            subMode = (1 << 1);
                            break;
                        case (1 << 1):
                            // Answer 0 on row 2 ends with result 5 and mainScreen 15
                            // ((1<<3)+(1<<2)+(1<<1)+1). Any other answer returns to the row list.
                            if (cursorRow[0] == 0) {
                                missionOptions[0] = 5;
                                subMode = 99;
                                mainScreen = ((1 << 3) + (1 << 2) + (1 << 1) + 1);
                            } else {
                                menuState = 0;
                                subMode = (1 << 1);
                            }
                            break;
                        case (1 << 1) + 1:
                            if (cursorRow[0] == 0) {
                                missionOptions[0] = 5;
                                subMode = 99;
                                mainScreen = 1;
                            } else {
                                menuState = 0;
                                subMode = (1 << 1);
                            }
                            break;
                    }
                }
                // Bit 17 is not taken above for rows 2 and 3, so here it cancels back to the row
                // list without changing anything.
                if (menuIndex >= (1 << 1) && (keyPressed & (1 << 17)) != 0) {
                    menuState = 0;
                    subMode = (1 << 1);
                }
                break;
            case 99:
                // saveAll runs on the way out. While subMode stays 99, every call returns the same
                // value, so the caller must set subMode to 0 before starting the screen again.
                gameData.saveAll();
                setMessage(0, "");
                setMessage(1, "");
                return missionOptions[0];
        }
        return 0;
    }

    /**
     * Runs a two-row selection screen. Row 0 picks one of renderer.team[0..1] to become
     * renderer.character. Row 1 uses one of renderer.slotItems[1..3] through applyActionEffect.
     * It returns 0 each frame until subMode 99, then returns 1. missionOptions[0] and [1] hold the
     * row lengths and missionOptions[2] a grade derived from playerCondition and health[0].
     */
    private int runSlotSelect() {
        switch (subMode) {
            case 0:
                renderer.playEffect(4);
                try {
                    // Loads resource group 36 ((1<<5)+(1<<2)) for the current stage. A failure is
                    // ignored and leaves previewImage as it was.
                    previewImage = gameData.createImage(gameData.loadResource((1 << 5) + (1 << 2) + 0, GameData.characters[renderer.character][0]));
                } catch (Exception ignored) {
                }
                System.gc();
                loadCounter = 0;
                subMode++;
                break;
            case (1 << 1) - 1:
                cursorCol[0] = 0;
                cursorCol[1] = 0;
                cursorRow[0] = 0;
                cursorRow[1] = 0;
                menuIndex = 0;
                missionOptions[0] = 0;
                missionOptions[1] = 0;
                counts[0] = 0;
                // Counts the non-negative entries of team[0..1] and slotItems[1..3]. The
                // cursor wrap below uses these counts as row lengths, so live entries must sit at
                // the front; step 90 compacts slotItems to keep that true.
                for (int i = 0; i < (1 << 1); i++) {
                    if (renderer.team[i] >= 0) {
                        missionOptions[0]++;
                    }
                }
                for (int i = 1; i < (1 << 2); i++) {
                    if (renderer.slotItems[i] >= 0) {
                        missionOptions[1]++;
                    }
                }
                // A playerCondition of 4 or 5 gives a grade of that number. Otherwise health[0] picks 3
                // up to 20, 2 up to 60, 1 up to 100 and 0 up to 200. For example, health 45 fails
                // the 20 test and passes the 60 test, so the grade is 2.
                if (renderer.playerCondition == (1 << 2)) {
                    missionOptions[2] = (1 << 2);
                } else if (renderer.playerCondition == 5) {
                    missionOptions[2] = 5;
                } else if (renderer.health[0] <= (1 << 4) + (1 << 2)) {
                    missionOptions[2] = (1 << 1) + 1;
                } else if (renderer.health[0] <= 60) {
                    missionOptions[2] = (1 << 1);
                } else if (renderer.health[0] <= (1 << 6) + (1 << 5) + (1 << 2)) {
                    missionOptions[2] = 1;
                } else if (renderer.health[0] <= (1 << 7) + (1 << 6) + (1 << 3)) {
                    missionOptions[2] = 0;
                }
                shownScreen = (1 << 3);
                menuState = 0;
                subMode++;
                setMessage(0, gameData.allText[317]);
                setMessage(1, "");
                break;
            case (1 << 1):
                // Bits 12 and 15 switch between the two rows, wrapping 0 to 1 and back, but only
                // when row 1 has at least one entry.
                if ((keyPressed & (1 << 12)) != 0 && missionOptions[1] > 0) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 1;
                    }
                } else if ((keyPressed & (1 << 15)) != 0 && missionOptions[1] > 0) {
                    menuIndex++;
                    if (menuIndex >= (1 << 1)) {
                        menuIndex = 0;
                    }
                } else if ((keyPressed & (1 << 13)) != 0) {
                    cursorCol[menuIndex]--;
                    if (cursorCol[menuIndex] < 0) {
                        cursorCol[menuIndex] = missionOptions[menuIndex] - 1;
                    }
                } else if ((keyPressed & (1 << 14)) != 0) {
                    cursorCol[menuIndex]++;
                    if (cursorCol[menuIndex] >= missionOptions[menuIndex]) {
                        cursorCol[menuIndex] = 0;
                    }
                } else if ((keyPressed & (1 << 16)) != 0) {
                    // Confirming row 0 opens the yes/no prompt only when the chosen item differs
                    // from the current character. Row 1 needs a live entry. With grade 5 and an
                    // entry of 6 or 7, it jumps two steps to subMode 4 instead of showing the
                    // prompt.
                    if (menuIndex == 0 && renderer.character != renderer.team[cursorCol[menuIndex]]) {
                        cursorRow[menuIndex] = 0;
                        setMessage(0, "");
                        setMessage(1, "");
                        subMode++;
                    } else if (menuIndex == 1 && renderer.slotItems[cursorCol[menuIndex] + 1] >= 0) {
                        if (missionOptions[2] == 5 && (renderer.slotItems[cursorCol[menuIndex] + 1] == (1 << 2) + (1 << 1) || renderer.slotItems[cursorCol[menuIndex] + 1] == (1 << 2) + (1 << 1) + 1)) {
                            cursorRow[menuIndex] = 0;
                            subMode += (1 << 1);
                            menuState = 1;
                        } else {
                            cursorRow[menuIndex] = 0;
                            subMode++;
                            menuState = 0;
                        }
                        setMessage(0, "");
                        setMessage(1, "");
                    }
                } else if ((keyPressed & (1 << 17)) != 0 || (keyPressed & keyToMask(Canvas.KEY_STAR)) != 0 || (keyPressed & (1 << 11)) != 0 || (keyPressed & keyToMask(Canvas.KEY_NUM2)) != 0) {
                    shownScreen = 0;
                    subMode = 90;
                    setMessage(0, "");
                    setMessage(1, "");
                }
                break;
            case (1 << 1) + 1:
                // Answer 0 applies the choice. Either answer returns to subMode 2 with the prompt
                // message restored.
                cursorRow[menuIndex] = stepIndexUpDown(cursorRow[menuIndex], (1 << 1));
                if ((keyPressed & (1 << 16)) != 0) {
                    if (cursorRow[menuIndex] == 0) {
                        renderer.playEffect(0);
                        if (menuIndex == 0) {
                            renderer.character = renderer.team[cursorCol[menuIndex]];
                        } else if (menuIndex == 1) {
                            // The used entry is marked -1 and the grade is recomputed with the
                            // setup ladder after applyActionEffect. missionOptions[1] keeps its
                            // old length, and the >= 0 test at confirmation skips the marked entry
                            // until step 90 compacts the list.
                            renderer.applyActionEffect(renderer.slotItems[cursorCol[menuIndex] + 1]);
                            renderer.slotItems[cursorCol[menuIndex] + 1] = -1;
                            if (renderer.playerCondition == (1 << 2)) {
                                missionOptions[2] = (1 << 2);
                            } else if (renderer.playerCondition == 5) {
                                missionOptions[2] = 5;
                            } else if (renderer.health[0] <= (1 << 4) + (1 << 2)) {
                                missionOptions[2] = (1 << 1) + 1;
                            } else if (renderer.health[0] <= 60) {
                                missionOptions[2] = (1 << 1);
                            } else if (renderer.health[0] <= (1 << 6) + (1 << 5) + (1 << 2)) {
                                missionOptions[2] = 1;
                            } else if (renderer.health[0] <= (1 << 7) + (1 << 6) + (1 << 3)) {
                                missionOptions[2] = 0;
                            }
                        }
                    }
                    setMessage(0, gameData.allText[317]);
                    setMessage(1, "");
                    subMode--;
                }
                break;
            case (1 << 2):
                // Only waits for bit 16, then goes back two steps to the selection without
                // applying the entry.
                if ((keyPressed & (1 << 16)) != 0) {
                    setMessage(0, gameData.allText[317]);
                    setMessage(1, "");
                    menuState = 0;
                    subMode -= (1 << 1);
                }
                break;
            case 90:
                // close the gaps left by used entries
                for (int i = 1; i < (1 << 2); i++) {
                    // Each gap takes the next live entry after it, so the order is kept. For
                    // example, slots 1 to 3 holding {-1, 5, 9} become {5, -1, 9} and then {5, 9,
                    // -1}. Slot 0 is never moved.
                    if (renderer.slotItems[i] == -1) {
                        for (int j = i + 1; j < (1 << 2); j++) {
                            if (renderer.slotItems[j] >= 0) {
                                renderer.slotItems[i] = renderer.slotItems[j];
                                renderer.slotItems[j] = -1;
                                break;
                            }
                        }
                    }
                }
                previewImage = null;
                System.gc();
                subMode = 99;
                break;
            case 99:
                // Returns 1 on every call while subMode stays 99.
                return 1;
        }
        return 0;
    }

    /**
     * Runs the level result flow. Step 0 records the score, counters and items into gameData and
     * saves. Step 1 loads the result message and picks the page to show. Steps 2 and 3 wait for
     * bit 16, with a two-way answer on step 3. Step 99 turns that answer, renderer.missionCleared and
     * replayMode into nextScreen. When missionCleared is false, step 0 only reads the stored record.
     */
    private void saveProgress() {
        switch (step) {
            case 0:
                // Per-level records live at saveBuffer[103 + level], where 103 is
                // (1<<6)+(1<<5)+(1<<2)+(1<<1)+1.
                bestRank = gameData.saveBuffer[(1 << 6) + (1 << 5) + (1 << 2) + (1 << 1) + 1 + renderer.level];
                if (!renderer.missionCleared) {
                    step++;
                    break;
                }
                int count = 0;
                
                bonus = 0;
                bonusStars = 0;
                renderer.playEffect(4);
                // The stored record only ever rises. missionRank replaces it when larger, then
                // bestRank is read again so it holds the kept value.
                if (renderer.missionRank > bestRank) {
                    gameData.saveBuffer[(1 << 6) + (1 << 5) + (1 << 2) + (1 << 1) + 1 + renderer.level] = renderer.missionRank;
                }
                bestRank = gameData.saveBuffer[(1 << 6) + (1 << 5) + (1 << 2) + (1 << 1) + 1 + renderer.level];
                int k = 0;
                // Scans the 119 per-level records. Every value of at least 2 adds to k, and every
                // value of exactly 4 also adds to count. For records {4, 2, 1}, k is 2 and count
                // is 1.
                for (int i = 0; i < 119; i++) {
                    if (gameData.saveBuffer[(1 << 6) + (1 << 5) + (1 << 2) + (1 << 1) + 1 + i] >= (1 << 1)) {
                        if (gameData.saveBuffer[(1 << 6) + (1 << 5) + (1 << 2) + (1 << 1) + 1 + i] == (1 << 2)) {
                            count++;
                        }
                        k++;
                    }
                }
                gameData.writeInt(333, k);
                for (int i = 0; i < 15; i++) {
                    gameData.saveBuffer[(1 << 8) - 17 + i] = bagItems[i];
                }
                // All three entries are passed to setItem, whatever their value.
                for (int i = 1; i < (1 << 2); i++) {
                    gameData.setItem(renderer.slotItems[i]);
                }
                activeCount = 0;
                // Each of the first foundCount foundItems goes to setItem. When it returns true for id
                // 48 or 49, the id is kept in missionOptions[2] and counted, so if both are
                // accepted the later one in foundItems wins.
                for (int i = 0; i < renderer.foundCount; i++) {
                    if (gameData.setItem(renderer.foundItems[i])) {
                        if (renderer.foundItems[i] == 48 || renderer.foundItems[i] == 49) {
                            missionOptions[2] = renderer.foundItems[i];
                            activeCount++;
                        }
                    }
                }
                // If loadSlots fails, the step ends here without saving or advancing, and all of
                // step 0 runs again next frame; what runs before this gives the same result again.
                if (!loadSlots(renderer.level)) {
                    break;
                }
                // For levels that isSpecialId accepts, the value read back from slot 333 plus
                // count is added to renderer.missionScore. The highest total is kept at 222, and the
                // latest total is always written to 226.
                if (isSpecialId(renderer.level)) {
                    bonus = gameData.readInt(333);
                    bonusStars = count;
                    renderer.missionScore += bonus + bonusStars;
                    if (renderer.missionScore > gameData.readInt(222)) {
                        gameData.writeInt(222, renderer.missionScore);
                    }
                    gameData.writeInt(226, renderer.missionScore);
                }
                
                System.gc();
                // An item's flag at 103 + id goes from 0 to 1 the first time it is seen. An item
                // whose flag was already set is cleared from missionOpen, so only new items stay
                // marked.
                for (int i = 0; i < slotCount; i++) {
                    if (missionOpen[i]) {
                        if (gameData.saveBuffer[(1 << 6) + (1 << 5) + (1 << 2) + (1 << 1) + 1 + missionIds[i]] == 0) {
                            gameData.saveBuffer[(1 << 6) + (1 << 5) + (1 << 2) + (1 << 1) + 1 + missionIds[i]] = 1;
                        } else {
                            missionOpen[i] = false;
                        }
                    }
                }
                if (!retrying) {
                    rewardCount = 0;
                    rewardPage = 0;
                    for (int i = 0; i < rewardItems.length; i++) {
                        rewardItems[i] = -1;
                    }
                }
                if (replayMode == 0) {
                    if (!retrying) {
                        if (isSpecialId(renderer.level)) {
                            gameData.clearItems();
                        } else {
                            // Non-special levels append the level to a history list. Slot 329
                            // holds the count, and entry n lives at 289 + 4n, so the third entry
                            // (n = 2) goes to 297.
                            final int slot = gameData.readInt(329);
                            gameData.writeInt(289 + (slot * 4), renderer.level);
                            gameData.writeInt(329, slot + 1);
                        }
                        collectRewards();
                    }
                }
                gameData.saveAll();
                step++;
                break;
            case (1 << 1) - 1:
                renderer.playEffect(4);
                gameData.loadMessage(renderer.level, 39, 0, 1);
                System.gc();
                cursorRow[0] = 0;
                missionOptions[0] = 0;
                missionOptions[1] = 0;
                loadCounter = 0;
                // resultMode 1 while missionCleared shows the extra page at step 2 first, flagged by
                // missionOptions[1]. Otherwise it goes straight to step 3 with missionOptions[0]
                // set.
                if (renderer.resultMode == 1 && renderer.missionCleared) {
                    missionOptions[1] = 1;
                    step++;
                } else {
                    missionOptions[0] = 1;
                    step += (1 << 1);
                }
                resetScroll();
                shownScreen = (1 << 3) + (1 << 2);
                setMessage(0, "");
                setMessage(1, "");
                break;
            case (1 << 1):
                if ((keyPressed & (1 << 16)) != 0) {
                    missionOptions[0] = 1;
                    missionOptions[1] = 0;
                    step++;
                    resetScroll();
                }
                break;
            case (1 << 1) + 1:
                // Bit 16 is tested before the cursor moves, so the answer taken is the one on the
                // screen when the key arrived.
                if ((keyPressed & (1 << 16)) != 0) {
                    step = 99;
                }
                cursorRow[0] = stepIndexUpDown(cursorRow[0], (1 << 1));
                break;
            case 99:
                renderer.busy = false;
                loadCounter = 0;
                step = 0;
                shownScreen = 0;
                // While missionCleared, answer 0 leads to 11, 6 or 12 and answer 1 leads to 15. When not
                // set, the answers swap roles. replayMode and isSpecialId choose among 11, 6
                // and 12. For example, a cleared non-special level with replayMode 0 and answer 0
                // gives nextScreen 6.
                if (renderer.missionCleared) {
                    if (cursorRow[0] == 0) {
                        if (replayMode == 0) {
                            if (isSpecialId(renderer.level)) {
                                nextScreen = (1 << 3) + (1 << 1) + 1;
                            } else {
                                nextScreen = (1 << 3) - 2;
                            }
                        } else {
                            nextScreen = (1 << 3) + (1 << 2);
                        }
                    } else {
                        if (replayMode == 0) {
                            retrying = true;
                        }
                        nextScreen = (1 << 3) + (1 << 2) + (1 << 1) + 1;
                    }
                } else if (cursorRow[0] == 0) {
                    nextScreen = (1 << 3) + (1 << 2) + (1 << 1) + 1;
                } else if (replayMode == 0) {
                    if (isSpecialId(renderer.level) && retrying) {
                        nextScreen = (1 << 3) + (1 << 1) + 1;
                    } else {
                        nextScreen = (1 << 3) - 2;
                    }
                } else {
                    nextScreen = (1 << 3) + (1 << 2);
                }
                gameData.saveAll();
                break;
        }
    }

    /**
     * Runs a settings and stage-copy screen. Steps 0 to 3 edit two settings and pick a target
     * stage in cursorCol[2]. Steps 4 to 9 copy each file named in gameData.fileNames from the
     * stored stage (saveBuffer[1]) to the target, then pass each source file to onMessage.
     * Steps 90 to 92 handle errors, and step 99 stores the target stage and sets nextScreen to 1.
     */
    private void runOptions() {
        switch (step) {
            case 0:
                menuIndex = 0;
                // cursorCol[2] and gameData.stage both start from the stored stage,
                // saveBuffer[1].
                cursorCol[0] = gameData.saveBuffer[2];
                cursorCol[1] = gameData.saveBuffer[3];
                cursorCol[(1 << 1)] = gameData.saveBuffer[1];
                gameData.stage = gameData.saveBuffer[1];
                shownScreen = ((1 << 1) + 1);
                menuState = 0;
                setMessage(0, gameData.allText[317]);
                setMessage(1, "");
                step++;
                break;
            case 1:
                // Four rows. Bit 16 opens row 3 with cursorRow[0] on the second answer and the
                // other rows on the first. Row 2 uses menuState 3 and the others use 1. Without
                // bit 16, onMenuSelect(1, -1) handles the frame.
                menuIndex = stepIndexUpDown(menuIndex, (1 << 2));
                if ((keyPressed & (1 << 16)) != 0) {
                    if (menuIndex == (1 << 1) + 1) {
                        cursorRow[0] = 1;
                    } else {
                        cursorRow[0] = 0;
                    }
                    step++;
                    if (menuIndex == (1 << 1)) {
                        menuState = 3;
                    } else {
                        menuState = 1;
                    }
                } else {
                    onMenuSelect(1, -1);
                }
                break;
            case (1 << 1):
                // Row 3 is a yes/no prompt. Both answers set nextScreen to 98 ((1<<6)+(1<<5)+2).
                // The first answer calls restartGame and sets mainScreen 1; the second sets
                // mainScreen 3.
                if (menuIndex == (1 << 1) + 1) {
                    cursorRow[0] = stepIndexUpDown(cursorRow[0], (1 << 1));
                    if ((keyPressed & (1 << 16)) != 0) {
                        if (cursorRow[0] == 0) {
                            gameData.restartGame();
                            gameData.saveAll();
                            nextScreen = (1 << 6) + (1 << 5) + (1 << 1);
                            mainScreen = 1;
                            shownScreen = 0;
                            step = 0;
                        } else {
                            nextScreen = (1 << 6) + (1 << 5) + (1 << 1);
                            mainScreen = (1 << 1) + 1;
                            shownScreen = 0;
                            step = 0;
                        }
                    }
                }
                if (menuIndex > 0) {
                    cursorCol[menuIndex] = stepIndexLeftRight(cursorCol[menuIndex], (1 << 1));
                } else {
                    cursorCol[menuIndex] = stepIndexLeftRight(cursorCol[menuIndex], (1 << 2));
                }
                if ((keyPressed & (1 << 12)) != 0) {
                    scrollPos--;
                } else if ((keyPressed & (1 << 15)) != 0) {
                    scrollPos++;
                }
                // Rows 0 to 2 commit on bit 16 or 17, store and save both settings, and return to
                // step 1. The chosen stage in cursorCol[2] is stored only at step 99.
                if (menuIndex != (1 << 1) + 1) {
                    if ((keyPressed & (1 << 17)) != 0 || (keyPressed & (1 << 16)) != 0) {
                        setMessage(1, "");
                        renderer.stopAllSounds();
                        gameData.saveBuffer[2] = (byte) cursorCol[0];
                        gameData.saveBuffer[3] = (byte) cursorCol[1];
                        renderer.soundLevel = cursorCol[0];
                        renderer.controlType = gameData.saveBuffer[3];
                        if (renderer.soundLevel == 3) {
                            renderer.stopAllSounds();
                        }
                        gameData.saveAll();
                        step = 1;
                        menuState = 0;
                    }
                } else {
                    onMenuSelect(1 + (1 << 1), -1);
                }
                break;
            // Answer 0 points gameData.stage at the target. If resourceExists("") is false there,
            // the stage is set back to the stored one and copying starts at step 4. Otherwise step
            // 92 waits for bit 16 and returns to step 0.
            case (1 << 1) + 1:
                cursorRow[0] = stepIndexUpDown(cursorRow[0], (1 << 1));
                if ((keyPressed & (1 << 16)) != 0) {
                    if (cursorRow[0] == 0) {
                        setMessage(0, "");
                        setMessage(1, "");
                        gameData.stage = cursorCol[(1 << 1)];
                        if (!gameData.resourceExists("")) {
                            gameData.stage = gameData.saveBuffer[1];
                            loadCounter = 0;
                            fileCount = 0;
                            menuState = 0;
                            shownScreen = (1 << 4) + (1 << 1) + 1;
                            step++;
                        } else {
                            step = 92;
                            menuState = 3;
                        }
                    } else {
                        step = 1;
                        menuState = 0;
                    }
                } else {
                    onMenuSelect(1, -1);
                }
                break;
            case (1 << 2):
                // fileNames.length is read after listFileNames(), and fileCount then bounds loadCounter
                // in both copy passes.
                gameData.listFileNames();
                fileCount = gameData.fileNames.length;
                renderer.playEffect(4);
                step++;
                System.gc();
                break;
            case (1 << 2) + 1:
                // If the target still fails resourceExists(""), a false isEnabled() raises error
                // code 14, and a second failed check returns to step 0. If the second check
                // passes, the step repeats and moves on next frame.
                gameData.stage = cursorCol[(1 << 1)];
                if (!gameData.resourceExists("")) {
                    if (!gameData.isEnabled()) {
                        gameData.menuIndex = (1 << 3) + (1 << 2) + (1 << 1);
                        menuState = (1 << 1);
                        step = 90;
                        break;
                    }
                    if (!gameData.resourceExists("")) {
                        menuState = 0;
                        step = 0;
                        break;
                    }
                } else {
                    renderer.dataBuffer = null;
                    step++;
                }
                try {
                    System.gc();
                    // Each copy step calls System.gc() and then sleeps on the calling thread (800
                    // ms here), so these frames take at least that long. An interrupted sleep is
                    // ignored.
                    Thread.sleep(800L);
                } catch (Exception ignored) {
                }
                break;
            case (1 << 2) + (1 << 1):
                gameData.stage = gameData.saveBuffer[1];
                // Reads file loadCounter from the stored stage into renderer.dataBuffer, then
                // switches to the target. If the file is absent there and tryWrite fails, step 91
                // hands input to gameData.updateState, with code 14 and the file name in
                // currentFile.
                renderer.dataBuffer = gameData.readResource(gameData.fileNames[loadCounter], 0);
                gameData.stage = cursorCol[(1 << 1)];
                if (!gameData.resourceExists(gameData.fileNames[loadCounter]) && !gameData.tryWrite(gameData.fileNames[loadCounter], renderer.dataBuffer)) {
                    gameData.state = 0;
                    gameData.currentFile = gameData.fileNames[loadCounter];
                    gameData.menuIndex = (1 << 3) + (1 << 2) + (1 << 1);
                    menuState = (1 << 1);
                    step = 91;
                    break;
                }
                // A file still missing after the write raises code 9, and bit 16 at step 90
                // retries the same file at step 6.
                if (!gameData.resourceExists(gameData.fileNames[loadCounter])) {
                    renderer.dataBuffer = null;
                    gameData.menuIndex = (1 << 3) + 1;
                    menuState = (1 << 1);
                    step = 90;
                } else {
                    renderer.dataBuffer = null;
                    loadCounter++;
                    // After the last file, for example loadCounter reaching 3 with three names,
                    // the counter is reset and the second pass starts at step 7.
                    if (loadCounter >= fileCount) {
                        menuState = 1;
                        loadCounter = 0;
                        step = (1 << 2) + (1 << 1) + 1;
                    }
                }
                try {
                    System.gc();
                    Thread.sleep(800L);
                } catch (Exception ignored) {
                }
                break;
            // A 500 ms pause between the copy pass and the second pass.
            case (1 << 2) + (1 << 1) + 1:
                try {
                    System.gc();
                    Thread.sleep(500L);
                } catch (Exception ignored) {
                }
                step++;
                break;
            case (1 << 2) + (1 << 1) + (1 << 1):
                // Walks the same names on the stored stage. An absent file is counted and skipped.
                // Otherwise onMessage is called; if the file still exists, code 15 lets bit 16
                // retry the same index. If it is gone, it is counted next frame when the first
                // test sees it absent.
                gameData.stage = gameData.saveBuffer[1];
                if (!gameData.resourceExists(gameData.fileNames[loadCounter])) {
                    loadCounter++;
                    if (loadCounter >= fileCount) {
                        step =  (1 << 3) + 1;
                    }
                } else {
                    gameData.onMessage(gameData.fileNames[loadCounter]);
                    if (gameData.resourceExists(gameData.fileNames[loadCounter])) {
                        gameData.menuIndex = (1 << 3) + (1 << 2) + (1 << 1) + 1;
                        menuState = (1 << 1);
                        step = 90;
                    }
                }
                try {
                    System.gc();
                    Thread.sleep(800L);
                } catch (Exception ignored) {
                }
                break;
            case (1 << 3) + 1:
                // The same check on the name "", with code 16 on failure. Once it is absent, the
                // flow finishes at step 99.
                if (!gameData.resourceExists("")) {
                    step = 99;
                } else {
                    gameData.onMessage("");
                    if (gameData.resourceExists("")) {
                        gameData.menuIndex = (1 << 4) + 0;
                        menuState = (1 << 1);
                        step = 90;
                    }
                }
                try {
                    System.gc();
                    Thread.sleep(800L);
                } catch (Exception ignored) {
                }
                break;
            case 90:
                // Codes 9, 15 and 16 resume at steps 6, 8 and 9. Any other code, such as 14, ends
                // the program through BioMain.instance.quit().
                if ((keyPressed & (1 << 16)) != 0) {
                    if (gameData.menuIndex == (1 << 3) + 1) {
                        menuState = 0;
                        step = (1 << 2) + (1 << 1);
                    } else if (gameData.menuIndex == (1 << 3) + (1 << 2) + (1 << 1) + 1) {
                        menuState = 1;
                        step = (1 << 2) + (1 << 1) + (1 << 1);
                    } else if (gameData.menuIndex == (1 << 4) + 0) {
                        menuState = 1;
                        step =  (1 << 3) + 1;
                    } else {
                        BioMain.instance.quit();
                    }
                }
                break;
            case 91:
                // gameData.updateState receives the keys each frame, and the program quits once
                // gameData.menuIndex becomes 8.
                gameData.updateState(keyPressed);
                if (gameData.menuIndex == (1 << 3)) {
                    BioMain.instance.quit();
                }
                break;
            case 92:
                // Waits for bit 16, then restarts the screen from step 0.
                if ((keyPressed & (1 << 16)) != 0) {
                    menuIndex = 0;
                    step = 0;
                    menuState = 0;
                }
                break;
            case 99:
                renderer.stopAllSounds();
                // Only here does the target stage become the stored one in saveBuffer[1].
                // fileNames is set to null after the copy, so step 4 must run again before another
                // copy reads it.
                gameData.saveBuffer[2] = (byte) cursorCol[0];
                gameData.saveBuffer[3] = (byte) cursorCol[1];
                gameData.stage = cursorCol[(1 << 1)];
                gameData.saveBuffer[1] = (byte) gameData.stage;
                gameData.fileNames = null;
                renderer.soundLevel = cursorCol[0];
                renderer.controlType = cursorCol[1];
                if (renderer.soundLevel == 3) {
                    renderer.stopAllSounds();
                }
                gameData.saveAll();
                nextScreen = 1;
                shownScreen = 0;
                step = 0;
                loadCounter = 0;
                System.gc();
                break;
        }
    }

	/*
	 * Runs the game's screens as a state machine on a MIDP Canvas that also uses M3G textures. Each
	 * update method moves through its own `step` cases. It reads the `keyPressed` and `keyHeld`
	 * bitmasks, fills shared fields such as `missionOptions`, `cursorRow` and `loadCounter`, and sets
	 * `shownScreen` and `menuState`. `paint` reads `shownScreen` and passes the frame to the matching draw
	 * method, so the update methods decide what gets drawn. To leave a state, an update method writes
	 * `nextScreen`, resets `step` to 0 and sets `shownScreen` to 0, which `paint` draws as a black
	 * frame. Large resources are loaded through `gameData` and set to null again before leaving, with
	 * `System.gc()` calls between the steps.
	 */

	// Game canvas: per-frame state updates and screen drawing.
    /**
     * Cycles 0, 1, 2 in `drawSlotList`; the map texture is rebuilt only when it is 0.
     */
    private int tickPhase = 0;
    private int auxCounter = 0;
    private long paintCount = 2L;
    public int debugSelection = 0;
    // Menu animation frames: destination x, region width, source x.
    public int[][] menuFrames = {{10, 12, 66, 111, 156}, {38, 85, 68, 43, 68}, {0, 38, 123, 191, 234}};
    public int menuFrame = 0;
    public boolean menuFrameForward = true;
    /**
     * `drawDebugMenu` shows menu rows 4 to 6 with the state of `debugFlags[row - 2]`, so it
     * reports indices 2 to 4; index 0 is set by key '2'.
     */
    public boolean[] debugFlags = {false, false, false, false, false};
    public int savedScreen;
    public int savedState;
    public int layoutMode = 0;

    /**
     * Yes/no prompt shown on screen 200 by `drawQuitPrompt`. Confirming with row 0 moves to state
     * -3; confirming with row 1 moves to state 98 with 1 queued as the state to follow loading.
     */
    private void updateConfirmMenu() {
        this.shownScreen = 200;
        // Two entries, so the cursor stays 0 or 1.
        this.cursorRow[0] = stepIndexUpDown(this.cursorRow[0], 2);
        if ((this.keyPressed & 65536) != 0) {
            if (this.cursorRow[0] == 0) {
                this.nextScreen = -3;
                this.shownScreen = 0;
                setMessage(0, "");
            } else {
                this.nextScreen = 98;
                // `updateLoading` reads this once its wait ends.
                this.mainScreen = 1;
                this.shownScreen = 0;
                this.step = 0;
            }
        }
        // Called on every tick, whether or not a choice was confirmed.
        onMenuSelect(1, -1);
    }

    /**
     * Shows one result per `rewardPage`. Step 0 fills `missionOptions` and switches to screen 16,
     * step 1 waits for the 65536 key, and step 99 either moves to the next result or leaves to
     * state 2.
     */
    private void updateResults() {
        switch (this.step) {
            case 0:
                this.missionOptions[0] = this.gameData.readInt(333);
                int i = 0;
                // Counts how many of flags 0 to 51 are set.
                for (byte id = 0; id < 52; id++) {
                    if (this.gameData.hasItem(id))
                        i++;
                }
                // Integer percentage over a base of 47: 47 set flags give 100, and 23 give 2300 /
                // 47 = 48.
                this.missionOptions[1] = 100 * i / 47;
                // Any negative score is stored as -1.
                if (this.rewardItems[this.rewardPage] >= 0) {
                    this.missionOptions[2] = this.rewardItems[this.rewardPage];
                } else {
                    this.missionOptions[2] = -1;
                }
                this.step++;
                this.shownScreen = 16;
                break;
            case 1:
                if ((this.keyPressed & 65536) != 0)
                    this.step = 99;
                break;
            case 99:
                // While results remain, step 0 runs again for the next index; screen 0 gives one
                // black frame in between.
                this.rewardPage++;
                if (this.rewardPage < this.rewardCount) {
                    this.shownScreen = 0;
                    this.step = 0;
                } else {
                    this.nextScreen = 2;
                    this.shownScreen = 0;
                    this.step = 0;
                }
                this.loadCounter = 0;
                System.gc();
                break;
        }
    }

    /**
     * Item chooser for the first slot. Step 0 frees the old resources and loads the slot model,
     * step 1 builds the map texture, step 2 cycles through available items, and step 3 confirms.
     * Steps 99 and 100 release everything and hand the chosen item to state 15.
     */
    private void updateReplay() {
        boolean changed = false;
        switch (this.step) {
            case 0:
                // Loading work is wrapped in a `playEffect`/`stopAllSounds` pair; `stopAllSounds` is
                // called in step 1 after the map texture is set.
                this.renderer.playEffect(4);
                this.replayMode = 1;
                this.retrying = false;
                this.missionIds[0] = this.currentIndex;
                this.slotCount = 1;
                this.bonusChosen[0] = false;
                // The three resources are set to null and `System.gc()` runs before the next load,
                // so the old and new data need not be in memory together.
                this.renderer.menuSpriteData = null;
                this.renderer.menuOverlayData = null;
                this.gameData.slotResource = null;
                System.gc();
                this.gameData.slotResource = this.gameData.loadResource(39, -1);
                setMessage(0, this.gameData.allText[317]);
                // Both branches give the second soft key the same empty label.
                if (this.gameData.readInt(226) > 0) {
                    setMessage(1, "");
                } else {
                    setMessage(1, "");
                }
                this.gameData.loadMessage(this.missionIds[0], 39, 0, 1);
                this.missionOptions[0] = this.gameData.readInt(333);
                this.loadCounter = 0;
                this.step++;
                System.gc();
                break;
            case 1:
                // With no positive `readInt(333)` the cursor is set to -1, and the item picker is
                // bypassed below.
                if (this.missionOptions[0] > 0) {
                    this.cursorRow[0] = 0;
                } else {
                    this.cursorRow[0] = -1;
                }
                // A failure anywhere in this block is ignored, so step 1 still ends the batch and
                // shows screen 17.
                try {
                    this.renderer.menuSpriteData = this.gameData.loadResource(6, -1);
                    System.gc();
                    this.renderer.menuOverlayData = this.gameData.loadResource(44, -1);
                    createMapImage(0);
                    if (this.renderer.meshes[0] == null)
                        this.renderer.loadMesh(0, 13, false, false);
                    System.gc();
                    // Format 100 is `Image2D.RGBA`; the texture is built from `textureImage` as
                    // filled by `createMapImage`.
                    this.renderer.applyTexture(this.renderer.meshes[0], new Texture2D(new Image2D(100, this.textureImage)));
                    System.gc();
                } catch (Exception exception) {}
                this.renderer.stopAllSounds();
                this.shownScreen = 17;
                this.menuState = 0;
                if (this.missionOptions[0] > 0) {
                    this.step++;
                } else {
                    // Step 90 only calls `onMenuSelect`, and `slotCount` 0 makes `drawSlotList`
                    // draw no slot cards.
                    this.step = 90;
                    this.slotCount = 0;
                }
                System.gc();
                break;
            case 2:
                if ((this.keyPressed & 8192) != 0 || ((this.keyHeld & 8192) != 0 && this.inputHold % 3 == 0 && this.inputHold >= 12)) {
                    // Step back to the previous item that is available.
                    for (byte n = 0; n < 119; n++) {
                        // Walks down from the current id and wraps from 0 to 118. At most 119
                        // tries are made, and the walk stops at the first id whose `saveBuffer[103
                        // + id]` is at least 2. For example, from 0 it tries 118 first. If no id
                        // qualifies, 119 steps bring it back to the starting id.
                        this.missionIds[0] = this.missionIds[0] - 1;
                        if (this.missionIds[0] < 0)
                            this.missionIds[0] = 118;
                        if (this.gameData.saveBuffer[103 + this.missionIds[0]] >= 2)
                            break;
                    }
                    resetScroll();
                    changed = true;
                } else if ((this.keyPressed & 16384) != 0 || ((this.keyHeld & 16384) != 0 && this.inputHold % 3 == 0 && this.inputHold >= 12)) {
                    // Step forward to the next item that is available.
                    for (byte n = 0; n < 119; n++) {
                        // The same search upward, wrapping 118 to 0 through `% 119`.
                        this.missionIds[0] = (this.missionIds[0] + 1) % 119;
                        if (this.gameData.saveBuffer[103 + this.missionIds[0]] >= 2)
                            break;
                    }
                    changed = true;
                    resetScroll();
                }
                // The slot model is rebuilt only when the item changed this tick, not on every
                // frame.
                if (changed == true) {
                    this.renderer.playEffect(4);
                    this.gameData.loadPageText(this.gameData.slotResource, this.missionIds[0], 0, 1);
                    this.renderer.stopAllSounds();
                }
                // Confirming is accepted only for items where `isSpecialId` holds, or for any item
                // once flag 38 is set.
                if ((this.keyPressed & 65536) != 0 && (isSpecialId(this.missionIds[0]) || this.gameData.hasItem(38))) {
                    this.cursorRow[0] = 0;
                    this.menuState = 1;
                    setMessage(0, "");
                    setMessage(1, "");
                    this.step++;
                }
                onMenuSelect(2, -1);
                break;
            case 3:
                // Row 0 accepts the item; any other row restores the soft keys and the item view
                // and goes back to step 2.
                this.cursorRow[0] = stepIndexUpDown(this.cursorRow[0], 2);
                if ((this.keyPressed & 65536) != 0)
                    if (this.cursorRow[0] == 0) {
                        this.step = 99;
                    } else {
                        setMessage(0, this.gameData.allText[317]);
                        if (this.gameData.readInt(226) > 0) {
                            setMessage(1, "");
                        } else {
                            setMessage(1, "");
                        }
                        this.cursorRow[0] = 0;
                        this.shownScreen = 17;
                        this.menuState = 0;
                        this.step = 2;
                    }
                break;
            case 90:
                onMenuSelect(2, -1);
                break;
            case 99:
                setMessage(0, "");
                setMessage(1, "");
                this.shownScreen = 0;
                // Clearing `active` makes the next `paint` skip drawing, so step 100 releases
                // resources after one blank frame.
                this.active = false;
                this.step++;
                break;
            case 100:
                this.renderer.menuSpriteData = null;
                this.renderer.menuOverlayData = null;
                this.gameData.slotResource = null;
                // The confirmed item is kept in `currentIndex` for state 15.
                this.currentIndex = this.missionIds[0];
                this.nextScreen = 15;
                this.shownScreen = 0;
                this.step = 0;
                this.loadCounter = 0;
                System.gc();
                break;
        }
    }

    /**
     * Wait screen. Step 0 resets the counters, shows the screen-5 wipe and resets the renderer's
     * transition. Step 1 then waits until `loadCounter` passes 20 before entering
     * `mainScreen`.
     */
    public void updateLoading() {
        switch (this.step) {
            case 0:
                this.loadCounter = 0;
                this.tickPhase = 0;
                this.auxCounter = 0;
                this.step++;
                this.shownScreen = 5;
                this.renderer.transition.reset();
                break;
            case 1:
                if (this.loadCounter > 20) {
                    this.step = 0;
                    this.shownScreen = 0;
                    this.nextScreen = this.mainScreen;
                    System.gc();
                }
                break;
        }
    }

    /**
     * Draws one frame. It increments `paintCount` and `frameCounter`, sets the renderer font, and
     * then calls the draw method chosen by `shownScreen`. Afterward it overlays `drawMessages` on
     * every screen except the debug screen 201.
     */
    public void paint(Graphics graphics) {
        this.paintCount++;
        this.frameCounter = (this.frameCounter + 1) % 100000;
        graphics.setFont(this.renderer.font);
        // The first frame only marks the canvas as ready.
        if (!this.active) {
            this.active = true;
            return;
        }
        switch (this.shownScreen) {
            case -3:
                drawIntroText(graphics);
                break;
            case 1:
                drawMainMenu(graphics);
                break;
            case 2:
                drawStats(graphics);
                break;
            case 3:
                drawOptions(graphics);
                break;
            case 4:
                drawFooter(graphics);
                break;
            case -1:
                drawLanguageMenu(graphics);
                break;
            case 5:
                drawWipe(graphics);
                break;
            case 6:
                drawSlotList(graphics);
                break;
            case 7:
                drawInventory(graphics);
                break;
            case 8:
                drawBattleStatus(graphics);
                break;
            case 10:
                drawPlayOptions(graphics);
                break;
            case 11:
                drawProgressBar(graphics);
                break;
            case 12:
                drawResults(graphics);
                break;
            case 13:
                drawBriefing(graphics);
                break;
            case 14:
                drawItemGrid(graphics);
                break;
            case 15:
                drawCollection(graphics);
                break;
            case 16:
                drawInfo(graphics);
                break;
            case 17:
                switch (this.menuState) {
                    case 0:
                        drawReplay(graphics);
                        break;
                    case 1:
                        drawReplayPrompt(graphics);
                        break;
                }
                break;
            case -2:
                drawSplash(graphics);
                break;
            case 19:
                drawEmpty(graphics);
                break;
            case 98:
            // Screens 98 and 100 draw nothing, which leaves the previous frame's contents in
            // place.
            case 100:
                break;
            case 200:
                drawQuitPrompt(graphics);
                break;
            case 201:
                drawDebugMenu(graphics);
                break;
            case 21:
                drawChapterSelect(graphics);
                break;
            default:
                graphics.setColor(0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                // Every unlisted screen value also restarts the scrolling text.
                resetScroll();
                break;
        }
        if (this.shownScreen != 201)
            drawMessages(graphics);
    }

    // Resets the scrolling text position.
    private void resetScroll() {
        scrollPos = 0;
        scrollTick = -20;
    }

    /**
     * Black screen with a caption above a 120-pixel track centred near mid-height.
     */
    public void drawProgressBar(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        // Top of the 14-pixel bar; on a 320-pixel-high screen this is (320 - 14) / 2 = 153.
        int i = (getHeight() - 14) / 2;
        graphics.setColor(16777215);
        drawCenteredText(graphics, this.gameData.allText[0], i - this.renderer.lineHeight - 4);
        graphics.setColor(5066061);
        graphics.fillRect(60, i, 120, 14);
        graphics.setColor(16711680);
        // The fill grows 40 pixels per count, so a `loadCounter` of 3 fills the whole 120-pixel
        // track.
        graphics.fillRect(60, i, 40 * this.loadCounter, 14);
    }

    /**
     * Title screen: background image, an animated sprite strip, and menu entries chosen by `step`.
     * An entry drawn with style 0 is the highlighted one.
     */
    public void drawMainMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        int i = 1;
        int j = 1;
        int k = 1;
        if (this.previewImage != null) {
            // Anchor 20 is `Graphics.TOP | Graphics.LEFT`.
            graphics.drawImage(this.previewImage, 0, 24, 20);
            this.renderer.drawTextCentered(graphics, this.gameData.allText[198], 102, 0);
        }
        if (this.overlayImage != null &&
                this.menuFrame >= 0 && this.menuFrame < 5)
            graphics.drawRegion(this.overlayImage, this.menuFrames[2][this.menuFrame], 0, this.menuFrames[1][this.menuFrame], 56, 0, this.menuFrames[0][this.menuFrame], 24, 20);
        // The animation runs forward to the last frame, then back past it to make a pause.
        if (this.menuFrameForward) {
            this.menuFrame++;
        } else {
            this.menuFrame--;
        }
        // Traced, the drawn frames run 0 to 4, then 4 back down to 0. The values -1 to -11 draw
        // nothing, and the counter then turns forward again.
        if (this.menuFrame >= 5)
            this.menuFrameForward = false;
        if (this.menuFrame < -10)
            this.menuFrameForward = true;
        graphics.setColor(16777215);
        // The entry matching `menuIndex` gets style 0, the others keep 1.
        switch (this.menuIndex) {
            case 0:
                i = 0;
                break;
            case 1:
                j = 0;
                break;
            case 2:
                k = 0;
                break;
        }
        switch (this.step) {
            case 3:
                drawTextLines(graphics, this.gameData.allText[160], 150, getWidth());
                // In steps 3 and 4 the two entries always get opposite styles: cursor 0 gives
                // styles 0 and 1, and cursor 1 gives styles 1 and 0.
                i = this.cursorRow[0];
                this.renderer.drawTextCentered(graphics, this.gameData.allText[194], 203, i);
                j = (i + 1) % 2;
                this.renderer.drawTextCentered(graphics, this.gameData.allText[195], 227, j);
                break;
            case 4:
                drawTextLines(graphics, this.gameData.allText[159], 150, getWidth());
                i = this.cursorRow[0];
                this.renderer.drawTextCentered(graphics, this.gameData.allText[194], 203, i);
                j = (i + 1) % 2;
                this.renderer.drawTextCentered(graphics, this.gameData.allText[195], 227, j);
                break;
            case 1:
                this.renderer.drawTextCentered(graphics, this.gameData.allText[196], 157, i);
                this.renderer.drawTextCentered(graphics, this.gameData.allText[197], 181, j);
                break;
            case 2:
                this.renderer.drawTextCentered(graphics, this.gameData.allText[197], 181, i);
                break;
            case 101:
                drawVideoHint(graphics);
                break;
        }
        this.renderer.drawTextCentered(graphics, this.gameData.allText[199], 270, 2);
    }

    private void drawVideoHint(Graphics graphics) {
        graphics.setColor(16777215);
        // Wrapped to the screen width in `screenWidth`.
        drawTextLines(graphics, "Go to the video games section of the portal", 157, this.screenWidth);
    }

    public void drawSplash(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        // Centres the image; for example, a 200-pixel-wide image on a 240-pixel screen is drawn at
        // x = 20.
        graphics.drawImage(this.logoImage, (getWidth() - this.logoImage.getWidth()) / 2, (getHeight() - this.logoImage.getHeight()) / 2, 20);
    }

    public void drawQuitPrompt(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(16777215);
        drawCenteredText(graphics, this.gameData.allText[276], 115);
        // The same two-entry highlight scheme as the main menu's steps 3 and 4.
        int i = this.cursorRow[0];
        this.renderer.drawTextCentered(graphics, this.gameData.allText[194], 150, i);
        int j = (i + 1) % 2;
        this.renderer.drawTextCentered(graphics, this.gameData.allText[195], 174, j);
    }

    private void drawDebugMenu(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(255, 255, 255);
        int i;
        for (i = 0; i < this.debugMenu.length; i++) {
            String str = this.debugMenu[i];
            // Rows 4, 5 and 6 are keys '5' to '7'; they show `debugFlags[2]` to `debugFlags[4]`,
            // the same flags `updateDebugMenu` toggles.
            if (i == 4 || i == 5 || i == 6)
                str = str + (this.debugFlags[i - 2] ? " (on)" : " (off)");
            graphics.drawString(str, 10, 10 + i * this.renderer.lineHeight, 20);
        }
        // Memory figures in kilobytes, placed one blank row below the last menu line; with 10
        // entries that is row 11, and the thread count is row 12.
        graphics.drawString("Total: " + (Runtime.getRuntime().totalMemory() / 1024L) + ", Used: " + ((
                        Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L), 10, 10 + (i + 1) * this.renderer.lineHeight, 20);
        graphics.drawString("Active Threads: " + Thread.activeCount(), 10, 10 + (i + 2) * this.renderer.lineHeight, 20);
    }

    // Handles the number keys '1' to '9' on the debug screen.
    private void updateDebugMenu() {
        // Keys are checked only while the bit for '1' (key code 49) is clear, and only the first
        // matching key is handled each tick.
        if ((this.keyPressed & keyToMask(Canvas.KEY_NUM1)) == 0) {
            if ((this.keyPressed & keyToMask(Canvas.KEY_NUM2)) != 0) {
                this.debugFlags[0] = true;
            } else if ((this.keyPressed & keyToMask(Canvas.KEY_NUM3)) != 0) {
                giveAllItems();
            } else if ((this.keyPressed & keyToMask(Canvas.KEY_NUM4)) != 0) {
                unlockAllMissions();
            } else if ((this.keyPressed & keyToMask(Canvas.KEY_NUM5)) != 0) {
                this.debugFlags[2] = !this.debugFlags[2];
            } else if ((this.keyPressed & keyToMask(Canvas.KEY_NUM6)) != 0) {
                this.debugFlags[3] = !this.debugFlags[3];
            } else if ((this.keyPressed & keyToMask(Canvas.KEY_NUM7)) != 0) {
                this.debugFlags[4] = !this.debugFlags[4];
            } else if ((this.keyPressed & keyToMask(Canvas.KEY_NUM8)) != 0) {
                System.gc();
                try {
                    Thread.sleep(50L);
                } catch (Exception exception) {}
            } else if ((this.keyPressed & keyToMask(Canvas.KEY_NUM9)) != 0) {
                // Key '9' puts back the state and screen saved before the debug screen opened.
                this.nextScreen = this.savedState;
                this.shownScreen = this.savedScreen;
                this.debugSelection = 0;
            }
        }
    }

    /**
     * Page viewer: shows the page image and name when `missionOptions[page]` is at least 0, and a
     * filled placeholder with a locked label otherwise. Blinking arrows are drawn on both sides.
     */
    public void drawChapterSelect(Graphics graphics) {
        // Entries 0 to 3 name the pages; entries 4 to 7 are used for locked pages, as index `4 +
        // page`.
        String[] itemNames = {this.gameData.allText[206], this.gameData.allText[207], this.gameData.allText[208], this.gameData.allText[209], this.gameData.allText[206], this.gameData.allText[210] + " 01", this.gameData.allText[210] + " 02", this.gameData.allText[210] + " 03" };
        String[] modeNames = {this.gameData.allText[211], this.gameData.allText[212], this.gameData.allText[213], this.gameData.allText[214] };
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        this.renderer.drawTextCentered(graphics, this.gameData.allText[215], 16, 0);
        int i = (getWidth() - 64) / 2;
        // Layout mode 1 moves the two placeholder lines down by 24 pixels.
        int j = (this.layoutMode == 0) ? 0 : 24;
        if (this.missionOptions[this.cursorCol[0]] >= 0) {
            if (this.previewImage != null)
                graphics.drawImage(this.previewImage, i, 72, 20);
            this.renderer.drawTextCentered(graphics, itemNames[this.cursorCol[0]], 170, 2);
        } else {
            graphics.setColor(4471941);
            graphics.fillRect(i, 72, 64, 96);
            this.renderer.drawTextCentered(graphics, this.gameData.allText[216], 104 + j, 0);
            this.renderer.drawTextCentered(graphics, this.gameData.allText[217], 120 + j, 0);
            this.renderer.drawTextCentered(graphics, itemNames[4 + this.cursorCol[0]], 170, 2);
        }
        // On a 240-pixel screen i = (240 - 64) / 2 - 8 = 80. The left arrow is drawn at 80 - 11 =
        // 69 and the right at 240 - 80 - 5 = 155. On alternate two-frame phases each is pushed 2
        // pixels outward, to 67 and 157.
        i = (getWidth() - 64) / 2 - 8;
        if (this.frameCounter % 4 >= 2) {
            this.renderer.drawIcon(graphics, 1, i - this.barHeight, 120, false);
            this.renderer.drawIcon(graphics, 1, getWidth() - i - 5, 120, true);
        } else {
            this.renderer.drawIcon(graphics, 1, i - this.barHeight - 2, 120, false);
            this.renderer.drawIcon(graphics, 1, getWidth() - i - 5 + 2, 120, true);
        }
        if (this.cursorCol[0] == 0)
            this.renderer.drawTextCentered(graphics, modeNames[this.cursorCol[1]], 200, 2);
        graphics.setColor(16777215);
        drawCenteredText(graphics, this.gameData.allText[161], 260);
    }

    /**
     * Shows two numbers from `missionOptions` and a stage label from `GameData.characters`, above
     * three entries. Help text for the highlighted entry is drawn at the bottom.
     */
    public void drawStats(Graphics graphics) {
        int i = 1;
        int j = 1;
        int k = 1;
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        this.renderer.drawTextCentered(graphics, this.gameData.allText[218], 16, 0);
        graphics.drawImage(this.previewImage, 10, 36, 20);
        // Only stage kinds 0, 6, 7 and 8 have a label; any other value draws none.
        switch (GameData.characters[this.renderer.character][0]) {
            case 0:
                this.renderer.drawText(graphics, this.gameData.allText[219], 10, 134, 2);
                break;
            case 6:
                this.renderer.drawText(graphics, this.gameData.allText[220], 10, 134, 2);
                break;
            case 7:
                this.renderer.drawText(graphics, this.gameData.allText[221], 10, 134, 2);
                break;
            case 8:
                this.renderer.drawText(graphics, this.gameData.allText[222], 10, 134, 2);
                break;
        }
        this.renderer.drawText(graphics, this.gameData.allText[223], 81, 71, 2);
        this.renderer.drawNumber(graphics, this.missionOptions[0], 146, 84, 3, 3);
        this.renderer.drawText(graphics, this.gameData.allText[224], 81, 103, 2);
        this.renderer.drawNumber(graphics, this.missionOptions[1], 146, 116, 3, 3);
        this.renderer.drawText(graphics, "%", 170, 116, 2);
        graphics.setColor(16777215);
        // The mapping is reversed: cursor 0 highlights `allText[225]` through k, and cursor 2
        // highlights `allText[227]` through i.
        switch (this.cursorRow[0]) {
            case 0:
                drawTextLines(graphics, this.gameData.allText[162], 254, getWidth() - 12);
                k = 0;
                break;
            case 1:
                drawTextLines(graphics, this.gameData.allText[163], 254, getWidth() - 12);
                j = 0;
                break;
            case 2:
                drawTextLines(graphics, this.gameData.allText[164], 254, getWidth() - 12);
                i = 0;
                break;
        }
        this.renderer.drawTextCentered(graphics, this.gameData.allText[225], 169, k);
        this.renderer.drawTextCentered(graphics, this.gameData.allText[226], 193, j);
        this.renderer.drawTextCentered(graphics, this.gameData.allText[227], 217, i);
    }

    /**
     * Draws up to three stacked item cards over the 3D map object. The map texture is refreshed
     * every third frame, and the selected card is drawn last.
     */
    public void drawSlotList(Graphics graphics) {
        graphics.setColor(0);
        this.tickPhase = (this.tickPhase + 1) % 3;
        if (this.renderer.meshes[0] == null)
            this.renderer.loadMesh(0, 13, false, false);
        // The map texture is rebuilt every third frame.
        if (this.tickPhase == 0)
            try {
                createMapImage(this.loadCounter);
                System.gc();
                this.renderer.applyTexture(this.renderer.meshes[0], new Texture2D(new Image2D(100, this.textureImage)));
                // Wrapped at 30000 so the frame index given to `createMapImage` stays bounded.
                this.loadCounter = (this.loadCounter + 1) % 30000;
            } catch (Exception exception) {
                logError("map setTexture: " + exception);
                // If the texture cannot be rebuilt, the failure is logged and a 262144 key bit is
                // injected for `onMenuSelect(-1, 6)`. The screen becomes 98, which draws nothing,
                // and the method returns before drawing.
                this.keyPressed = 262144;
                onMenuSelect(-1, 6);
                this.shownScreen = 98;
                return;
            }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        this.renderer.drawObject(graphics, 0, 122, 225, 1539, 0, 0, -1);
        // Cards are stacked in the order 0, 2, 1, and the selected one is moved to the end. With
        // three slots and cursor 0 the draw order is {2, 1, 0}; with cursor 2 it is {0, 1, 2}.
        int[] slotOrder = { 0, 2, 1 };
        int[] drawOrder = { 0, 0, 0 };
        int j = 0;
        // The selected slot is drawn last so it lies on top.
        for (byte n = 0; n < this.slotCount; n++) {
            if (slotOrder[n] == this.cursorRow[0]) {
                drawOrder[this.slotCount - 1] = this.cursorRow[0];
            } else {
                drawOrder[j] = slotOrder[n];
                j++;
            }
        }
        for (byte n = 0; n < this.slotCount; n++) {
            int state;
            int i = drawOrder[n];
            if (this.cursorRow[0] == i)
                fillPulseRect(graphics, 23 + i * 8, 41 + i * 15, 180, 34);
            boolean isLast = (n == this.slotCount - 1) ? true : false;
            if (!this.bonusChosen[i]) {
                state = getMissionState(this.missionIds[i]);
                drawMissionCard(graphics, this.missionIds[i], this.gameData.messages[i], this.gameData.saveBuffer[103 + this.missionIds[i]], 25 + i * 8, 43 + i * 15, state, isLast);
            } else {
                state = getMissionState(this.bonusIds[i]);
                // Alternate items use the second half of `messages`, at index i + 3.
                drawMissionCard(graphics, this.bonusIds[i], this.gameData.messages[i + 3], this.gameData.saveBuffer[103 + this.bonusIds[i]], 25 + i * 8, 43 + i * 15, state, isLast);
            }
            // Arrows appear only on the selected slot, and only when that slot has an alternate
            // item id above 0.
            if (this.bonusIds[i] > 0)
                if (this.cursorRow[0] == i)
                    if (this.frameCounter % 4 >= 2) {
                        this.renderer.drawIcon(graphics, 1, 5 + 8 * i, 50 + 15 * i, false);
                        this.renderer.drawIcon(graphics, 1, 206 + 8 * i, 50 + 15 * i, true);
                    } else {
                        this.renderer.drawIcon(graphics, 1, 5 + 8 * i - 2, 50 + 15 * i, false);
                        this.renderer.drawIcon(graphics, 1, 206 + 8 * i + 2, 50 + 15 * i, true);
                    }
        }
        this.renderer.drawTextCentered(graphics, this.gameData.allText[225], 16, 0);
        graphics.setColor(16777215);
        drawTextLines(graphics, this.gameData.allText[162], 254, getWidth() - 12);
    }

	/*
	 * Renders several full-screen game views onto an MIDP Canvas: an intro with a scrolling briefing,
	 * an item slot grid, a four-option menu, a battle status panel with an animated gauge, an
	 * inventory and a footer. Each draw method clears its own area and reads its content from public
	 * cursor, selection and item arrays that other code writes. Text comes from gameData by index, and
	 * images come from icons by index. Text, icon and overlay drawing is handed to renderer, while
	 * this class keeps only small layout state: the briefing caches, the scroll offset and the gauge
	 * phase in counts[0]. Both renderer and gameData must be set before any draw method runs.
	 */

	/**
	 * Canvas that draws the game screens.
	 */

    /**
     * Frame colors for the briefing box, indexed by the item state from getMissionState, so that
     * state must lie in 0 to 5.
     */
    private int[] colorPalette = new int[] { 4471941, 15127912, 12885504, 9069568, 3156032, 14945061 };

    /**
     * Draws the current item's card at the top and the briefing text below it, framed in the color
     * for that item's state.
     */
    public void drawBriefing(javax.microedition.lcdui.Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        
        int itemState = 0;
        int boxHeight;
        if (!this.bonusChosen[this.cursorRow[0]]) {
        
            itemState = this.getMissionState(this.currentIndex);
            // The card reads save data at offset 103 plus currentIndex, so currentIndex must keep
            // that index inside saveBuffer.
            this.drawMissionCard(graphics, this.currentIndex, gameData.messages[0], gameData.saveBuffer[103 + this.currentIndex], 32, 16, itemState, true);
        
        }
        else {
        
            itemState = this.getMissionState(this.currentIndex);
            this.drawMissionCard(graphics, this.currentIndex, gameData.messages[0], gameData.saveBuffer[103 + this.currentIndex], 32, 16, itemState, true);
        
        }		// Build briefing text once the first render pass needs it.
        if (this.briefingText == null) {
            this.briefingText = "..." + gameData.messages[1] + "\n\n" + gameData.allText[165] + "\n" + gameData.messages[6]
                    + "\n\n" + gameData.allText[166] + "\n" + gameData.messages[8];
        }
        
        // The box starts 58 pixels down and leaves 22 plus 8 pixels below it; on a canvas 320
        // pixels high this gives a height of 232.
        boxHeight = this.getHeight() - 58 - 22 - 8;
        this.drawScrollingText(graphics, this.briefingText, 58, 3, this.getWidth() - 6, boxHeight, this.colorPalette[itemState]);
    }
    
    // Scrolling text box.
    public void drawScrollingText(javax.microedition.lcdui.Graphics graphics, String text, int top, int left, int width, int height, int color) {
        // Number of rows that fit after two margins and 4 pixels of padding. For example, height
        // 232 with renderer.lineHeight 12 gives (232 - 22 - 4) / 12 = 17.
        int visibleLines = (height - this.barHeight * 2 - 4) / renderer.lineHeight;
        
        int margin = this.barHeight;
        
        // Render framed text panel.
        graphics.setColor(color);
        // The frame starts 5 pixels above top and spans the canvas width less 4, with a 2-pixel
        // inset on each side.
        graphics.drawRect(2, top - 5, this.getWidth() - 4, height);
        
        // Wrap the text once and cache the lines.
        if (this.briefingLines == null) {
            // The wrap width is the canvas width less 12, which matches each line being drawn at x
            // 6.
            this.briefingLines = this.wrapText(text, this.getWidth() - 12, renderer.font);
        }
        
        // The largest start line that still fills the box. With 20 lines and 17 visible rows it is
        // 3; with fewer lines than rows it is 0.
        int maxScroll = Math.max(this.briefingLines.length - visibleLines, 0);
        
        // Clamp scroll position to the available range.
        if (this.scrollPos < 0) {
            this.scrollPos = 0;
        } else if (this.scrollPos > maxScroll) {
            // For example, an offset of 9 with maxScroll 3 is pulled back to 3, so input code may
            // change scrollPos without checking bounds.
            this.scrollPos = maxScroll > 0 ? maxScroll : 0;
        }
        
        // Draw visible lines.
        graphics.setColor(0xFFFFFF);
        int row = 0;
        int lineIndex = this.scrollPos;
        // Stops when either the rows or the lines run out; lineIndex is then just past the last
        // drawn line, and the down indicator tests it.
        for (; row < visibleLines && lineIndex < this.briefingLines.length; lineIndex++, row++) {
            this.drawText(graphics, this.briefingLines[lineIndex], 6, top + margin + 2 + row * renderer.lineHeight);
        }
        
        // Draw up and down scroll indicators.
        
        if (this.scrollPos != 0) {
            // The up arrow shows while lines are hidden above. Its y moves by one pixel as
            // frameCounter % 4 switches between 0–1 and 2–3.
            renderer.drawIcon(graphics, 101, (this.getWidth() - margin) / 2, top - ((this.frameCounter % 4 >= 2) ? 6 : 7), false);
        }
        
        if (lineIndex < this.briefingLines.length) {
            // The down arrow shows while lines remain below the last one drawn, and it bobs the
            // same way as the up arrow.
            renderer.drawIcon(graphics, 102, (this.getWidth() - margin) / 2, top + height - margin - ((this.frameCounter % 4 >= 2) ? 8 : 7), false);
        }
    }
    
    // Draws the slot grid with the selected item's description.
    public void drawItemGrid(javax.microedition.lcdui.Graphics graphics) {
        // Pixel positions of seven slots, three in the first row and four in the second; offsetY
        // lifts the whole set by 65 pixels.
        int[][] slots = new int[][] { { 34, 115 }, { 59, 115 }, { 84, 115 },
        		{ 34, 134 }, { 59, 134 }, { 84, 134 }, { 109, 134 } };
        
        int offsetY = -65;
        
        // Clear background.
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        
        // Screen title.
        renderer.drawTextCentered(graphics, gameData.allText[231], 16, 0);
        // Draw selected slot highlight.
        int selected = this.cursorCol[0] + this.cursorRow[0] * this.rowWidths[0];
        // Example: cursorCol 1, cursorRow 1 and rowWidths[0] 3 give slot 4 at (59, 134), so the
        // highlight is drawn at (58, 68).
        this.fillPulseRect(graphics, slots[selected][0] - 1, slots[selected][1] - 1 + offsetY, 26, 20);
        
        // Highlight the last slot when its item is known.
        if (this.entryAvailable[this.activeCount - 1]) {
            // No color is set between this fill and fillPulseRect, so it uses whatever color that
            // call leaves; activeCount must be 1 to 7 to index the slots.
            graphics.fillRect(slots[this.activeCount - 1][0] - 1, slots[this.activeCount - 1][1] - 1 + offsetY, 26, 20);
        }
        
        // Draw item icons by type.
        
        graphics.setColor(4471941);
        // Every slot except the last shows an icon or an empty placeholder; the last slot is drawn
        // separately below.
        for (int slot = 0; slot < this.activeCount - 1; slot++) {
            if (this.missionOptions[slot] >= 0) {
            	graphics.drawImage(this.icons[GameData.characters[this.missionOptions[slot]][4]], slots[slot][0], slots[slot][1] + offsetY, 20);
            
            } else {
            
                graphics.fillRect(slots[slot][0], slots[slot][1] + offsetY, 24, 18);
            }
        }
        
        
        // The last active slot's icon is drawn without a check, so its missionOptions entry must
        // be non-negative.
        graphics.drawImage(this.icons[GameData.characters[this.missionOptions[this.activeCount - 1]][4]], slots[this.activeCount - 1][0],
                slots[this.activeCount - 1][1] + offsetY, 20);
        
        
        // Stays empty when the selected slot holds nothing, and then the text drawing is skipped.
        String description = "";
        
        
        selected = this.cursorCol[0] + this.cursorRow[0] * this.rowWidths[0];
        if (this.missionOptions[selected] >= 0) {
            
            byte textIndex = GameData.characters[this.missionOptions[selected]][2];
            if (this.entryAvailable[selected]) {
                description = description + this.gameData.messageText[textIndex] + "\n" + this.gameData.fullText[textIndex];
                
                // A labelled number is appended only when the item's maxAmmo value is positive.
                if (GameData.maxAmmo[GameData.characters[this.missionOptions[selected]][1]] > 0) {
                    description = description + "\n" + gameData.allText[168] + ": " + GameData.maxAmmo[GameData.characters[this.missionOptions[selected]][1]];
                    
                }
            } else {
                description = description + gameData.allText[169];
            }
        }
        
        // Draw description box outline.
        graphics.setColor(5066061);
        graphics.drawRect(8, 104, this.getWidth() - 15, 155);
        
        // Draw wrapped description text.
        graphics.setColor(0xFFFFFF);
        if (description.length() > 0) {
            this.drawWrappedText(graphics, description, 12, 106, this.getWidth() - 23);
        }
        
        // Status prompt.
        if (this.availableCount > 0) {
            // The prompt sits above the bottom 22 pixels, one renderer line plus 4 pixels higher.
            this.drawCenteredText(graphics, gameData.allText[170], this.getHeight() - 22 - renderer.lineHeight - 4);
        } else {
            this.drawCenteredText(graphics, gameData.allText[171], this.getHeight() - 22 - renderer.lineHeight - 4);
        }
        
        // Draw overlay from step 4 on.
        if (this.step >= 4 && this.menuIndex >= 0) {
        	renderer.drawObject(graphics, 0, 172, 224, 750, -330, -100, 0);
        }
    }
    
    /**
     * Clears only the band from y 220 down, across a fixed width of 240 pixels, and then lets the
     * renderer draw the footer for the current frame on top.
     */
    public void drawFooter(javax.microedition.lcdui.Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 220, 240, this.getHeight() - 220);
        
        // Draw the footer for the current frame.
        renderer.render(graphics, this.frameCounter);
    }
    
    // Draws the four-option menu and its sub-panels.
    public void drawPlayOptions(javax.microedition.lcdui.Graphics graphics) {
        // Background.
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        
        
        // Labels and hints share the same index order, and hints is indexed by menuIndex, so
        // menuIndex must stay within 0 to 3.
        String[] labels = { gameData.allText[200], gameData.allText[201], gameData.allText[203], gameData.allText[204] };
        
        String[] hints = { gameData.allText[172], gameData.allText[173], gameData.allText[175], gameData.allText[176] };
        
        
        
        
        renderer.drawTextCentered(graphics, gameData.allText[236], 16, 0);
        
        // Draw menu content.
        graphics.setColor(0xFFFFFF);
        switch (this.menuState) {
            case 0:
                
                for (int option = 0; option < 4; option++) {
                    if (option == this.menuIndex) {
                        // The selected option uses style 2 and the others use style 4, with rows
                        // 13 pixels apart starting at y 108.
                        renderer.drawTextCentered(graphics, labels[option], 108 + option * 13, 2);				
                    }
                    else {
                        renderer.drawTextCentered(graphics, labels[option], 108 + option * 13, 4);	
                    }
                    
                }
                
                drawCenteredText(graphics, hints[menuIndex], 260);	
                break;
            
            case 1:
                if (this.menuIndex != 0) {
                    // A title of n characters starts 4n pixels left of x 120; for example, 6
                    // characters start at x 96. Option 0 gets no title.
                    renderer.drawText(graphics, labels[this.menuIndex], 120 - labels[this.menuIndex].length() * 4, 46, 2);
                }
                
                // Options 0 to 3 open panels 0, 1, 4 and 5. The column comes from that option's
                // cursorCol entry, but the row always comes from cursorRow[0].
                switch (this.menuIndex) {
                    
                    case 0:
                        drawMenuPanel(graphics, 0, this.cursorCol[this.menuIndex], this.cursorRow[0]);	
                        break;
                    case 1:
                        drawMenuPanel(graphics, 1, this.cursorCol[this.menuIndex], this.cursorRow[0]);	
                        break;
                        
                        
                    case 2:
                        drawMenuPanel(graphics, 4, this.cursorCol[this.menuIndex], this.cursorRow[0]);	
                        break;
                        
                    case 3:
                        drawMenuPanel(graphics, 5, this.cursorCol[this.menuIndex], this.cursorRow[0]);	
                        break;
                        
                    default:
                        break;
                }

                break;
            
            default:
                break;
        }
    }
    
    
    // Draws the two equipped slots, the four item slots and the gauge.
    public void drawBattleStatus(javax.microedition.lcdui.Graphics graphics) {
        // Six rows of eight color values. missionOptions[2] picks the row: its first entry colors
        // the static fill, and the entries in order color the moving band.
        int[][] barColors = new int[][] { { 65280, 1638168, 3211056, 4783944, 6356832, 7929720, 9502608, 11075496 },
                { 16773120, 16773144, 16773168, 16773192, 16773216, 16773240, 16773264, 16773288 },
                { 16724016, 16730184, 16736352, 16742520, 16748688, 16754856, 16761024, 16767192 },
                { 14155776, 14686232, 14692400, 15222856, 15229024, 15759480, 16289936, 16754856 },
                { 16711935, 16718079, 16724223, 16730367, 16736511, 16742655, 16748799, 16754943 },
                { 16711935, 16718079, 16724223, 16730367, 16736511, 16742655, 16748799, 16754943 } };
        
        
        
        
        // Background.
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        
        int slotY = 82;
        for (int slot = 0; slot < 2; slot++) {
            
            // The two slots are 25 pixels apart starting at x 106, which leaves a one-pixel gap
            // between 24-pixel icons.
            int slotX = slot * 25 + 106;
            if (this.menuIndex == 0 && slot == this.cursorCol[0]) {
                this.fillPulseRect(graphics, slotX - 1, slotY - 1, 26, 20);
            }
            
            if (renderer.team[slot] > 0) {
                // A negative cooldown is shown as 0; it is drawn only beside an equipped item
                // whose id is above 0.
                int count = (renderer.teamAmmo < 0) ? 0 : renderer.teamAmmo;
                renderer.drawNumber(graphics, count, slotX + 25, slotY + 9, 3, 3);
            }
            
            if (renderer.team[slot] >= 0) {
                graphics.drawImage(this.icons[GameData.characters[renderer.team[slot]][4]], slotX, slotY, 20);
            }
            
            // An E marks the slot whose item id equals renderer.character.
            if (renderer.character == renderer.team[slot]) {
            	renderer.drawText(graphics,"E", slotX+2,slotY+8,2);
            }
        }
        
        slotY = 114;
        for (int slot = 0; slot < 4; slot++) {
            int slotX = slot * 25 + 106;
            // The lower row's cursor is offset by one: cursorCol[1] 0 highlights slot 1, so slot 0
            // is never highlighted here.
            if (this.menuIndex == 1 && slot == this.cursorCol[1] + 1) {
                this.fillPulseRect(graphics, slotX - 1, slotY - 1, 26, 20);
            }
            
            // Slots 1 up to missionOptions[1] get a background; with a value of 2, slots 1 and 2
            // are filled.
            if (slot > 0 && slot - 1 < this.missionOptions[1]) {
                graphics.setColor(4471941);
                graphics.fillRect(slot * 25 + 106, slotY, 24, 18);
            }
            
            if (renderer.slotItems[slot] >= 0) {
                graphics.drawImage(this.icons[renderer.slotItems[slot]], slotX, slotY, 20);
            }
        }
        

        graphics.drawImage(this.previewImage, 35, 36, 20);
        
        // Only stage types 0, 6, 7 and 8 get a label; any other type draws none.
        switch (GameData.characters[renderer.character][0]) {
            case 0:
            	renderer.drawText(graphics,gameData.allText[219], 35,25, 2);
                break;
            case 6:
            	renderer.drawText(graphics,gameData.allText[220], 35,25, 2);
                break;
            case 7:
            	renderer.drawText(graphics,gameData.allText[221], 35,25, 2);
                break;
            case 8:
            	renderer.drawText(graphics,gameData.allText[222], 35,25, 2);
                break;
        }
    	renderer.drawText(graphics,gameData.allText[239], 106, 71, 2);			
    	
        renderer.drawText(graphics,gameData.allText[246],  106, 103, 2);
        // Entry 0 of the chosen color row is also the color of the static fill below. Values 1 and
        // 2 share the same label.
        graphics.setColor(barColors[this.missionOptions[2]][0]);
        switch (this.missionOptions[2]) {
            case 0:
            	drawText(graphics,gameData.allText[247], 108,33);
                break;
            case 1:
            	drawText(graphics,gameData.allText[248],108,33);
                break;
            case 2:
            	drawText(graphics,gameData.allText[248], 108,33);
                break;
            case 3:
            	drawText(graphics,gameData.allText[249], 108, 33);
                break;
            case 4:
            	drawText(graphics,gameData.allText[250], 108, 33);
                break;
            case 5:
            	drawText(graphics,gameData.allText[251], 108, 33);
                break;
        }
        int gaugeHeight = 0;
        // Lower health gives a thinner bar and a faster band. At 0 or up to 20 the band moves 4
        // per draw, with height 1 or 4. Up to 60 it moves 3 with height 8, up to 100 it moves 2
        // with height 12, and up to 200 it moves 1 with height 16. Above 200 or below 0 the height
        // is 0 and the phase stays still.
        if (renderer.health[0] == 0) {
            this.counts[0] = (this.counts[0] + 4) % 39;
            gaugeHeight = 1;
        } else if (renderer.health[0] <= 20) {
            this.counts[0] = (this.counts[0] + 4) % 39;
            gaugeHeight = 4;
        } else if (renderer.health[0] <= 60) {
            this.counts[0] = (this.counts[0] + 3) % 39;
            gaugeHeight = 8;
        } else if (renderer.health[0] <= 100) {
            this.counts[0] = (this.counts[0] + 2) % 39;
            gaugeHeight = 12;
        } else if (renderer.health[0] <= 200) {
            this.counts[0] = (this.counts[0] + 1) % 39;
            gaugeHeight = 16;
        }
        
        
        // Centers the bar in a 16-pixel band that starts at y 52; a height of 8 places it at y 56.
        graphics.fillRect(106, 52 + (16 - gaugeHeight) / 2, 96, gaugeHeight);
        graphics.drawRect(106, 34, 96, 16);
        for (int segment = 0; segment < 16; segment++) {
            // Sixteen segments trail the head at counts[0], and only columns 0 to 23 fit the
            // 96-pixel width at 4 pixels each. With counts[0] at 30, segments 7 to 15 fall on
            // columns 23 down to 15. Phases 24 to 38 let the band slide out before it wraps.
            int segmentX = this.counts[0] - segment;
            if (segmentX >= 0 && segmentX < 24) {
                if (segment < 8) {
                    graphics.setColor(barColors[this.missionOptions[2]][segment]);
                } else {
                    // Segments 0–7 walk up the color row and segments 8–15 walk back down it, so
                    // the band's colors are mirrored around its middle.
                    graphics.setColor(barColors[this.missionOptions[2]][15 - segment]);
                }
                
                graphics.fillRect(106 + segmentX * 4, 52 + (16 - gaugeHeight) / 2, 4, gaugeHeight);
            }
        }
        int boxTop = 135;
        
        
        byte textIndex;
        // The box runs from y 135 to 234, which makes it 99 pixels high.
        int boxHeight = 237 - boxTop - 3;
        graphics.setColor(5066061);
        graphics.drawRect(8, boxTop, this.getWidth() - 15, boxHeight);
        graphics.setColor(0xFFFFFF);
        
        
        if (this.menuIndex == 0) {
            // On the equipped row the text index is the item's characters entry 2, so the equipped
            // slot under the cursor must hold a non-negative id.
            textIndex = GameData.characters[renderer.team[this.cursorCol[this.menuIndex]]][2];
        } else {
            // The lower-row cursor adds one here, matching the highlight offset; a negative value
            // shows no text.
            textIndex = renderer.slotItems[this.cursorCol[this.menuIndex] + 1];
        }
        
        if (textIndex >= 0) {
            this.drawWrappedText(graphics, this.gameData.messageText[textIndex] + "\n" + this.gameData.fullText[textIndex], 12, boxTop + 2, this.getWidth() - 23);
        }
        
        if (this.subMode == 3) {
            // The first matching case wins. A selected slot value of 5 gets text 178 only when the
            // equip mode and cooldown checks pass; otherwise any filled slot falls through to text
            // 179.
            if (this.menuIndex == 0) {
                this.drawTextLines(graphics, gameData.allText[177], 237, this.getWidth() - 16);
            } else if (this.missionOptions[0] == 1 && GameData.characters[renderer.team[0]][1] == 0
                    && renderer.slotItems[this.cursorCol[this.menuIndex] + 1] == 5) {
                this.drawTextLines(graphics, gameData.allText[178], 237, this.getWidth() - 16);
            } else if (this.missionOptions[0] == 1 && renderer.teamAmmo >= GameData.maxAmmo[GameData.characters[renderer.team[0]][1]]
                    && renderer.slotItems[this.cursorCol[this.menuIndex] + 1] == 5) {
                this.drawTextLines(graphics, gameData.allText[178], 237, this.getWidth() - 16);
            } else if (this.missionOptions[0] > 1 && renderer.teamAmmo >= GameData.maxAmmo[GameData.characters[renderer.team[1]][1]]
                    && renderer.slotItems[this.cursorCol[this.menuIndex] + 1] == 5) {
                this.drawTextLines(graphics, gameData.allText[178], 237, this.getWidth() - 16);
            } else if (renderer.slotItems[this.cursorCol[this.menuIndex] + 1] >= 0) {
                this.drawTextLines(graphics, gameData.allText[179], 237, this.getWidth() - 16);
            }
            
            // The cursor row decides which of the two choices is drawn in style 0; the other is
            // drawn in style 1.
            if (this.cursorRow[this.menuIndex] == 0) {
                renderer.drawTextCentered(graphics, gameData.allText[194], 276, 0); 			
            } else {
                renderer.drawTextCentered(graphics, gameData.allText[194], 276, 1); 			
            }
            
            if (this.cursorRow[this.menuIndex] == 1) {
                renderer.drawTextCentered(graphics, gameData.allText[195], 294, 0); 			
            } else {
                renderer.drawTextCentered(graphics, gameData.allText[195], 294, 1); 			
            }
        } else if (this.subMode == 4) {
            graphics.setColor(0xFFFFFF);
            switch (this.menuState) {
                case 1:
                    this.drawTextLines(graphics, gameData.allText[180], 237, this.getWidth() - 16);
                    break;
            }
        }
    }
    
    // Inventory screen.
    public void drawInventory(javax.microedition.lcdui.Graphics graphics) {
        // Eight panel rectangles. The first three are drawn in the panel color and the rest in
        // black, which cuts the grids and slot column out of the earlier panels.
        int[] panelX = new int[] { 26, 162, 208, 30, 30, 171, 171, 165 };
        int[] panelY = new int[] { 52, 46, 52, 66, 120, 69, 107, 169 };
        int[] panelW = new int[] { 134, 44, 4, 126, 126, 26, 26, 37 };
        int[] panelH = new int[] { 129, 138, 130, 39, 58, 20, 58, 12 };
        
        // Background.
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        
        // Panel color.
        graphics.setColor(5066061);
        int index;
        
        // Draw panels.
        for (index = 0; index < 8; index++) {
            if (index == 3) {
                graphics.setColor(0);
            }
            
            // Unless slotItems[0] is 14, only the middle cell of the three-cell slot column is
            // drawn.
            if (index == 6 && renderer.slotItems[0] != 14) {
                graphics.fillRect(panelX[index], panelY[index] + 19, 26, 20);
            } else {
                graphics.fillRect(panelX[index], panelY[index], panelW[index], panelH[index]);
            }
        }
        
        // menuIndex 0 marks the top side slot, 1 to 3 mark the slot column, and 4 marks the small
        // panel at (165, 169).
        switch (this.menuIndex) {
            case 0:
                this.fillPulseRect(graphics, panelX[5], panelY[5], 26, 20);
                break;
            case 1:
            case 2:
            case 3:
                if (renderer.slotItems[0] == 14) {
                    // With the full column, menuIndex 2 steps 19 pixels down to y 126; otherwise
                    // every index lands on the single middle cell.
                    this.fillPulseRect(graphics, panelX[6], panelY[6] + (this.menuIndex - 1) * 19, 26, 20);
                } else {
                    this.fillPulseRect(graphics, panelX[6], panelY[6] + 19, 26, 20);
                }
                break;
            case 4:
                this.fillPulseRect(graphics, 165, 169, 37, 12);
                break;
        }
        
        // Draw active selection overlay.
        if (this.step == 3) {
            if (this.menuIndex == 0) {
                // Marks the grid cell under the cursor in whatever color fillPulseRect leaves set.
                graphics.fillRect(panelX[3] + this.cursorCol[0] * 25, panelY[3] + this.cursorRow[0] * 19, 26, 20);
            } else {
                graphics.fillRect(panelX[4] + this.cursorCol[1] * 25, panelY[4] + this.cursorRow[1] * 19, 26, 20);
            }
        }
        
        graphics.setColor(4471941);
        int slotX = 172;
        
        
        for (index = 0; index < 4; index++) {
            // Slot 0 always shows. Slots 1 to 3 show only when slotItems[0] is 14, at y 108, 127
            // and 146; otherwise only slot 1 shows, at y 127.
            if (renderer.slotItems[0] == 14 || index < 2) {
                int slotY;
                if (index == 0) {
                    slotY = 70;
                } else if (renderer.slotItems[0] != 14) {
                    slotY = 127;
                } else {
                    slotY = 108 + (index - 1) * 19;
                }
                
                if (renderer.slotItems[index] >= 0) {
                    graphics.drawImage(this.icons[renderer.slotItems[index]], slotX, slotY, 20);
                } else {
                    graphics.fillRect(slotX, slotY, 24, 18);
                }
            }
        }
        
        for (index = 0; index < 10; index++) {
            // Cells form rows of five, 25 pixels apart, with rows 19 pixels apart; index 7 lands
            // at (81, 86).
            int cellX = index % 5 * 25 + 31;
            int cellY = index / 5 * 19 + 67;
            if (this.weaponGrid[index] >= 0) {
                graphics.drawImage(this.icons[this.weaponGrid[index]], cellX, cellY, 20);
            } else if (index == 0) {
                // An empty first cell shows icon 19 instead of the plain placeholder.
                graphics.drawImage(this.icons[19], cellX, cellY, 20);
            } else {
                graphics.fillRect(cellX, cellY, 24, 18);
            }
        }
        
        for (index = 0; index < 15; index++) {
            int cellX = index % 5 * 25 + 31;
            // Same layout as the upper grid, but it starts at y 121 and has three rows.
            int cellY = index / 5 * 19 + 121;
            if (this.bagItems[index] >= 0) {
                graphics.drawImage(this.icons[this.bagItems[index]], cellX, cellY, 20);
            } else {
            
                graphics.fillRect(cellX, cellY, 24, 18);
            }
                }
        
        
        renderer.drawTextCentered(graphics,gameData.allText[232], 16, 0);
        
        // Inventory section labels.
        
        renderer.drawText(graphics,this.gameData.allText[233], 65,55, 2);
        renderer.drawText(graphics,this.gameData.allText[234],69, 109, 2);
        
        if (this.language == 0) {
        	renderer.drawText(graphics,this.gameData.allText[235],164, 49,2);
        }
        
        
        
        renderer.drawText(graphics,this.gameData.allText[321],176,170,4);
        
        byte itemIndex = -1;
        if (this.step == 2) {
            if (this.menuIndex < 4) {
                // In step 2 the highlighted side slot's item is described; the panel at menuIndex
                // 4 has no item.
                itemIndex = renderer.slotItems[this.menuIndex];
            }
        } else if (this.step == 3) {
            if (this.menuIndex == 0) {
                // In step 3 the cell index is the column plus five times the row, matching the
                // five-wide grid layout.
                itemIndex = this.weaponGrid[this.cursorCol[0] + this.cursorRow[0] * 5];
            } else {
                itemIndex = this.bagItems[this.cursorCol[1] + this.cursorRow[1] * 5];
            }
        }
        
        // Draw selected item details.
        int boxTop = 187;
        // The box fills the space above the bottom 22 pixels, less one renderer line and one more
        // pixel.
        int boxHeight = this.getHeight() - boxTop - 22 - renderer.lineHeight - 1;
        graphics.setColor(5066061);
        graphics.drawRect(8, boxTop, this.getWidth() - 15, boxHeight);
        graphics.setColor(0xFFFFFF);
        String description;
        if (itemIndex >= 0) {
            // An item that fails isItemAllowed for the current equipmentRule shows the generic text instead
            // of its details.
            if (this.isItemAllowed(this.equipmentRule, itemIndex, false)) {
                description = this.gameData.messageText[itemIndex] + "\n" + this.gameData.fullText[itemIndex];
                // Items 5, 6 and 7 each get one extra line appended to their description.
                if (itemIndex == 5) {
                    description = description + "\n" + gameData.allText[181];
                } else if (itemIndex == 6) {
                    description = description + "\n" + gameData.allText[182];
                } else if (itemIndex == 7) {
                    description = description + "\n" + gameData.allText[183];
                }
                
                this.drawWrappedText(graphics, description, 12, boxTop + 2, this.getWidth() - 23);
            } else {
                this.drawCenteredText(graphics, gameData.allText[169], boxTop + 2);
            }
        }
    }

	/*
	 * Draws several full-screen pages onto a MIDP Canvas: a results page, an info page, two pages that
	 * share a two-line value header, a four-entry menu and a paged credits list. Each drawing method
	 * clears to black, then places strings from gameData.allText at fixed pixel positions through
	 * the renderer helpers. What each page shows depends on fields that other code sets, chiefly
	 * step, menuState, menuIndex, cursorRow, cursorCol, missionOptions and the item arrays.
	 * buildCredits must run before drawCredits, because only buildCredits allocates scrollOffsets and
	 * fills creditLines. drawReplay also rebuilds an M3G texture from textureImage on every third call.
	 */
  /**
   * Lines may start with "[h]" (a heading) or "[scroll]" (a line too wide to fit); drawCredits
   * strips the 3- or 8-character prefix before drawing.
   */
  private String[] creditLines = new String[5];
  /**
   * Index into scrollOffsets; it must be below scrollPagesNum, or the page start read is one that
   * buildCredits never set.
   */
  private int creditPage;
  private int creditLineCount = 0;
  private int scrollPagesNum = 0;
  private int[] scrollOffsets = null;
  /**
   * Incremented once per drawn "[scroll]" line per frame and never reset here; drawCredits uses it
   * modulo the line's roll width.
   */
  public int creditScroll = 0;

  /**
   * The layout depends on renderer.missionCleared and step: cleared with step 2 gives a right-aligned
   * stat list, cleared with another step gives a summary with rank and rewards, and not cleared shows
   * only the header. The option prompt is drawn in every case when missionOptions[0] is above zero.
   */
  public void drawResults(Graphics g)
  {
    String[] statNames =
    {
      this.gameData.allText[252], this.gameData.allText[253], this.gameData.allText[254], this.gameData.allText[255], this.gameData.allText[255], this.gameData.allText[256],
      this.gameData.allText[257]
    };

    int statsY_first = 13;

    // Labels are right-aligned to end at x = 172 and numbers start at 0xB8 = 184, leaving a
    // 12-pixel gap whatever the label width.
    int numX = 0xB6 - 10;

    g.setColor(0);
    g.fillRect(0, 0, this.getWidth(), this.getHeight());

    int curEvent = this.getMissionState(this.renderer.level);
    this.drawMissionCard(g, this.renderer.level, this.gameData.messages[0], this.bestRank, 0x20, 0x22, curEvent, true);

    if (this.renderer.missionCleared)
    {
      this.renderer.drawTextCentered(g, this.gameData.allText[259], 0x10, 0);
    }
    else
    {
      this.renderer.drawTextCentered(g, this.gameData.allText[260], 0x10, 0);
    }

    if (this.renderer.missionCleared)
    {

      if (this.step == 2)
      {

        int baseY = 74;

        this.renderer.drawText(g, this.gameData.allText[252], numX - this.renderer.textWidth(this.gameData.allText[252], 2), baseY, 2);
        this.renderer.drawNumber(g, this.renderer.resultFigures[0], 0xB8, baseY, 3, 3);
        baseY += statsY_first;

        this.renderer.drawText(g, this.gameData.allText[253], numX - this.renderer.textWidth(this.gameData.allText[253], 2), baseY, 2);
        this.renderer.drawNumber(g, this.renderer.resultFigures[1], 0xB8, baseY, 3, 3);
        baseY += statsY_first;

        this.renderer.drawText(g, this.gameData.allText[254], numX - this.renderer.textWidth(this.gameData.allText[254], 2), baseY, 2);
        this.renderer.drawNumber(g, this.renderer.resultFigures[2], 0xB8, baseY, 3, 3);
        baseY += statsY_first;

        this.renderer.drawText(g, this.gameData.allText[246], numX - this.renderer.textWidth(this.gameData.allText[246], 2), baseY, 2);
        this.renderer.drawNumber(g, this.renderer.resultFigures[3], 0xB8, baseY, 3, 3);
        // The extra 8 pixels separate the four fixed rows from the heading and optional rows drawn
        // next.
        baseY += statsY_first + 8;

        this.renderer.drawText(g, this.gameData.allText[261], numX - this.renderer.textWidth(this.gameData.allText[261], 2), baseY, 2);
        baseY += statsY_first;

        // Each optional row draws and advances baseY only when its value is positive, so absent
        // rows leave no gaps.
        if (this.renderer.resultFigures[4] > 0)
        {
          this.renderer.drawText(g, this.gameData.allText[262], numX - this.renderer.textWidth(this.gameData.allText[262], 2), baseY, 2);
          this.renderer.drawNumber(g, this.renderer.resultFigures[4], 0xB8, baseY, 3, 3);
          baseY += statsY_first;
        }

        if (this.renderer.resultFigures[5] > 0)
        {
          this.renderer.drawText(g, this.gameData.allText[263], numX - this.renderer.textWidth(this.gameData.allText[263], 2), baseY, 2);
          this.renderer.drawNumber(g, this.renderer.resultFigures[5], 0xB8, baseY, 3, 3);
          baseY += statsY_first;
        }

        if (this.renderer.resultFigures[6] > 0)
        {
          this.renderer.drawText(g, this.gameData.allText[264], numX - this.renderer.textWidth(this.gameData.allText[264], 2), baseY, 2);
          this.renderer.drawNumber(g, this.renderer.resultFigures[6], 0xB8, baseY, 3, 3);
          baseY += statsY_first;
        }

        if (this.renderer.resultFigures[7] > 0)
        {
          this.renderer.drawText(g, this.gameData.allText[265], numX - this.renderer.textWidth(this.gameData.allText[265], 2), baseY, 2);
          this.renderer.drawNumber(g, this.renderer.resultFigures[7], 0xB8, baseY, 3, 3);
          baseY += statsY_first;
        }

        if (this.bonus > 0)
        {
          this.renderer.drawText(g, this.gameData.allText[223], numX - this.renderer.textWidth(this.gameData.allText[223], 2), baseY, 2);
          this.renderer.drawNumber(g, this.bonus, 0xB8, baseY, 3, 3);
          baseY += statsY_first;
        }

        if (this.bonusStars > 0)
        {
          this.renderer.drawText(g, this.gameData.allText[267] + " A", numX - this.renderer.textWidth(this.gameData.allText[267] + " A", 2), baseY, 2);
          this.renderer.drawNumber(g, this.bonusStars, 0xB8, baseY, 3, 3);
          baseY += statsY_first;
        }

        // Centers the label, a 10-pixel gap and a 32-pixel number slot as one group: with a width
        // of 240 and a label width of 60, xTitle = (240 - 60 - 32 - 10) / 2 = 69 and xSumm = 69 +
        // 60 + 10 = 139.
        int xTitle = ((this.getWidth() - this.renderer.textWidth(this.gameData.allText[257], 2)) - 32 - 10) / 2;
        int xSumm = xTitle + this.renderer.textWidth(this.gameData.allText[257], 2) + 10;

        if (this.isSpecialId(this.renderer.level))
        {
          this.renderer.drawText(g, this.gameData.allText[257], xTitle, 0xE0, 2);
          this.renderer.drawNumber(g, this.renderer.missionScore, xSumm, 0xE0, 3, 4);
        }
        else
        {
          this.renderer.drawText(g, this.gameData.allText[257], xTitle, 0xD6, 2);
          this.renderer.drawNumber(g, this.renderer.missionScore, xSumm, 0xD6, 3, 4);
        }

        this.drawCenteredText(g, this.gameData.allText[167], this.getHeight() - 22 - this.renderer.lineHeight);

      }
      else
      {
        int lvlY, expLabelY, expValY;
        int rankX;
        if (this.isSpecialId(this.renderer.level))
        {
          this.renderer.drawText(g, this.gameData.allText[257], 20, 72, 2);
          this.renderer.drawText(g, this.gameData.allText[267], 160, 72, 2);
          this.renderer.drawText(g, this.gameData.allText[268], 20, 72 + 29, 2);

          this.renderer.drawNumber(g, this.gameData.readInt(226), 88, 80, 0, 4);
          this.renderer.drawNumber(g, this.gameData.readInt(222), 88, 72 + 37, 0, 4);
          rankX = 204;
          lvlY = 80;
          expLabelY = 128;
          expValY = 128;
        }
        else
        {
          this.renderer.drawText(g, statNames[this.renderer.resultStat], 24, 72, 2);
          this.renderer.drawText(g, this.gameData.allText[267], 156, 72, 2);
          if (this.renderer.resultStat == 0)
          {
            // Shown as minutes and seconds: mmss
            int min = this.renderer.resultStatValue / 60 * 100 + this.renderer.resultStatValue % 60;
            this.renderer.drawNumber(g, min, 100, 80, 0, 3);
            this.renderer.drawIcon(g, 9, 106, 80, false);
          }
          else
          {
            this.renderer.drawNumber(g, this.renderer.resultStatValue, 100, 80, 0, 3);
          }
          rankX = 200;
          lvlY = 80;
          expLabelY = 112;
          expValY = 112;
        }

        // missionRank 2, 3 and 4 map to the letters C, B and A; any other value draws no letter.
        switch (this.renderer.missionRank)
        {
          case 2:
            this.renderer.drawText(g, "C", rankX, lvlY, 0);
            break;
          case 3:
            this.renderer.drawText(g, "B", rankX, lvlY, 0);
            break;
          case 4:
            this.renderer.drawText(g, "A", rankX, lvlY, 0);
            break;
        }
        String rewardText = "";

        // Reward lines are joined with "\n" only after the text is non-empty, so the first line
        // never begins with a blank line; the wrapped result gives the line count used to size the
        // box.
        if (this.activeCount > 0)
        {
          rewardText += this.activeCount + " " + this.gameData.messageText[this.missionOptions[2]] + " " + this.gameData.allText[185];
        }

        for (int c = 0; c < this.slotCount; ++c)
        {
          if (this.missionOpen[c])
          {
            int number = this.toLocalIndex(this.missionIds[c]);
            if (this.getCategory(this.missionIds[c]) == 1)
            {
              if (rewardText.length() > 0)
              {
                rewardText += "\n";
              }
              rewardText += this.gameData.allText[186] + " " + number + " " + this.gameData.allText[187];
            }
            else
            {
              if (rewardText.length() > 0)
              {
                rewardText += "\n";
              }
              rewardText += this.gameData.allText[188] + " " + number + " " + this.gameData.allText[187];
            }
          }
        }

        if (rewardText.length() > 0)
        {
          g.setColor(0xFFFFFF);
          int lines = this.drawWrappedText(g, rewardText, 12, expLabelY + 2, this.getWidth() - 25);
          g.setColor(0x4D4D4D);
          // The frame height is lines * lineHeight + 3, so it grows with the number of wrapped
          // reward lines.
          g.drawRect(8, expValY, this.getWidth() - 15, lines * this.renderer.lineHeight + 3);
        }
      }

    }

    if (this.missionOptions[0] > 0)
    {
      // cursorRow[0] is passed as the style of the first option and (value + 1) % 2 as the style
      // of the second, so with values 0 and 1 the two options always get opposite styles.
      int baseY = this.cursorRow[0];
      g.setColor(0xFFFFFF);
      if (this.renderer.missionCleared)
      {
        this.renderer.drawTextCentered(g, this.gameData.allText[321], 232, baseY);
        baseY = (baseY + 1) % 2;
        this.renderer.drawTextCentered(g, this.gameData.allText[203], 256, baseY);

        // The help text follows the selected option, and the cleared and failed prompts swap
        // which of texts 189 and 190 goes with each row.
        if (this.cursorRow[0] == 0)
        {
          this.drawCenteredText(g, this.gameData.allText[189], this.getHeight() - 22 - this.renderer.lineHeight);
        }
        else
        {
          this.drawCenteredText(g, this.gameData.allText[190], this.getHeight() - 22 - this.renderer.lineHeight);
        }
      }
      else
      {
        this.renderer.drawTextCentered(g, this.gameData.allText[203], 232, baseY);
        baseY = (baseY + 1) % 2;
        this.renderer.drawTextCentered(g, this.gameData.allText[204], 256, baseY);

        if (this.cursorRow[0] == 0)
        {
          this.drawCenteredText(g, this.gameData.allText[190], this.getHeight() - 22 - this.renderer.lineHeight);
        }
        else
        {
          this.drawCenteredText(g, this.gameData.allText[189], this.getHeight() - 22 - this.renderer.lineHeight);
        }
      }
    }
  }

  /**
   * Draws a fixed layout for missionOptions[0] and the percentage in missionOptions[1], then, when
   * missionOptions[2] is not negative, a quoted message name in a framed box.
   */
  public void drawInfo(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, this.getWidth(), this.getHeight());

    this.renderer.drawTextCentered(g, this.gameData.allText[230], 0x10, 0);

    this.renderer.drawTextCentered(g, this.gameData.allText[271], 40, 0);

    this.renderer.drawTextCentered(g, this.gameData.allText[223], 0xAA, 2);
    this.renderer.drawNumberCentered(g, this.missionOptions[0], 0xB7, 3, 3);

    this.renderer.drawTextCentered(g, this.gameData.allText[224], 0xCA, 2);
    this.renderer.drawNumber(g, this.missionOptions[1], 0x6c, 0xD7, 3, 3);
    this.renderer.drawText(g, "%", 0x84, 0xD7, 2);

    if (this.missionOptions[2] >= 0)
    {
      g.setColor(0xFFFFFF);

      String part2 = "'" + this.gameData.messageText[this.missionOptions[2]] + "'";

      if ((this.missionOptions[2] >= 0) && (this.missionOptions[2] <= 4))
      {
        int offX = 0;
        // A header wider than the screen less 16 pixels is moved 8 pixels to its third argument's
        // negative side (75 becomes 67).
        if (this.renderer.textWidth(this.gameData.allText[272], 2) > (this.getWidth() - 16))
        {
          offX = -8;
        }
        this.renderer.drawWrappedText(g, this.gameData.allText[272], 75 + offX, 2, this.getWidth() - 16);
        part2 = part2 + "\n" + this.gameData.allText[191];

      }
      else if ((this.missionOptions[2] >= 8) && (this.missionOptions[2] <= 16))
      {
        {
          int offX = 0;
          if (this.renderer.textWidth(this.gameData.allText[273], 2) > (this.getWidth() - 16))
          {
            offX = -8;
          }
          this.renderer.drawWrappedText(g, this.gameData.allText[273], 75 + offX, 2, this.getWidth() - 16);
          part2 = part2 + "\n" + this.gameData.allText[191];
        }
      }
      else if (this.missionOptions[2] == 38)
      {
        {
          int offX = 0;
          if (this.renderer.textWidth(this.gameData.allText[274], 2) > (this.getWidth() - 16))
          {
            offX = -8;
          }
          this.renderer.drawWrappedText(g, this.gameData.allText[274], 75 + offX, 2, this.getWidth() - 16);
          part2 = part2 + "\n" + this.gameData.allText[191];
        }
      }
      else if ((this.missionOptions[2] >= 35) && (this.missionOptions[2] <= 47))
      {
        if ((this.missionOptions[2] != 39) && (this.missionOptions[2] != 46)
            && (this.missionOptions[2] != 47))
        {
          int offX = 0;
          if (this.renderer.textWidth(this.gameData.allText[274], 2) > (this.getWidth() - 16))
          {
            offX = -8;
          }
          this.renderer.drawWrappedText(g, this.gameData.allText[274], 75 + offX, 2, this.getWidth() - 16);
          part2 = part2 + "\n" + this.gameData.allText[191];
        }
        else
        {
          int offX = 0;
          if (this.renderer.textWidth(this.gameData.allText[274], 2) > (this.getWidth() - 16))
          {
            offX = -8;
          }
          this.renderer.drawWrappedText(g, this.gameData.allText[274], 75 + offX, 2, this.getWidth() - 16);
          part2 = part2 + "\n" + this.gameData.allText[191];
        }
      }

      if (part2.length() > 0)
      {

        int lines = this.drawWrappedText(g, part2, 24, 90, this.getWidth() - 48);
        g.setColor(0x4D4D4D);
        // The box keeps a fixed width of 187 pixels, and its height follows the wrapped line
        // count.
        g.drawRect(21, 88, 187, lines * this.renderer.lineHeight);
      }
    }
    g.setColor(0xFFFFFF);
    this.drawCenteredText(g, this.gameData.allText[167], this.getHeight() - 22 - this.renderer.lineHeight);
  }

  /**
   * Draws the textured region, a two-row value header and, when options exist, the current item
   * card with a prompt. A failed texture rebuild jumps straight to a menu action instead.
   */
  public void drawReplay(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, this.getWidth(), this.getHeight());

    this.tickPhase = (this.tickPhase + 1) % 3;

    // The map texture is rebuilt only every third frame
    if (this.tickPhase == 0)
    {
      try
      {
        this.createMapImage(this.loadCounter);
        System.gc();
        this.renderer.applyTexture(this.renderer.meshes[0], new Texture2D(new Image2D(100, this.textureImage)));
        this.loadCounter = (this.loadCounter + 1) % 30000;
      }
      catch (Exception e)
      {
        // On any failure the method sets keyPressed, calls onMenuSelect(-1, 0xC), sets shownScreen to
        // 98 and returns, so nothing else is drawn this frame.
        this.keyPressed = 262144;
        this.onMenuSelect(-1, 0xC);
        this.shownScreen = 98;
        return;
      }
    }

    this.renderer.drawObject(g, 0, 0x7A, 0xE1, 1539, 0, 0, -1);

    this.renderer.drawTextCentered(g, this.gameData.allText[227], 0x10, 0);

    int titleWidth = this.renderer.textWidth(this.gameData.allText[268], 2);
    // Centers the label and a 4-pixel gap with a 32-pixel number: with a width of 240 and a label
    // width of 40, the label starts at (240 - 40 - 32 - 4) / 2 = 82 and the number at 82 + 40 + 4
    // = 126. The second row reserves 64 pixels instead.
    int labelX = ((this.getWidth() - titleWidth) - 32 - 4) / 2;
    int numberX = labelX + titleWidth + 4;

    this.renderer.drawText(g, this.gameData.allText[268], labelX, 0x28, 2);
    this.renderer.drawNumber(g, this.gameData.readInt(222), numberX, 0x28, 3, 4);

    titleWidth = this.renderer.textWidth(this.gameData.allText[257], 2);
    labelX = ((this.getWidth() - titleWidth) - 64 - 4) / 2;
    numberX = labelX + titleWidth + 4;
    this.renderer.drawText(g, this.gameData.allText[257], labelX, 0x35, 2);
    this.renderer.drawNumber(g, this.gameData.readInt(226), numberX, 0x35, 0, 4);

    if (this.missionOptions[0] > 0)
    {
      this.fillPulseRect(g, 0x1E, 71, 0xB4, 0x22);

      int ev = this.getMissionState(this.missionIds[0]);
      // The card's count comes from saveBuffer at 103 plus the item id, so the id must keep that
      // offset inside the buffer.
      this.drawMissionCard(g, this.missionIds[0], this.gameData.messages[0], this.gameData.saveBuffer[103 + this.missionIds[0]], 0x20, 0x49, ev, true);

      if (this.missionOptions[0] > 1)
      {
        // The arrows move 2 pixels outward and back, changing position every two steps of
        // frameCounter (phases 0–1 and 2–3 of each cycle of four).
        if ((this.frameCounter % 4) >= 2)
        {
          this.renderer.drawIcon(g, 1, 11, 80, false);
          this.renderer.drawIcon(g, 1, 213, 80, true);
        }
        else
        {
          this.renderer.drawIcon(g, 1, 9, 80, false);
          this.renderer.drawIcon(g, 1, 215, 80, true);
        }
      }
      g.setColor(0xFFFFFF);
      if (this.isSpecialId(this.missionIds[0]) || this.gameData.hasItem(38))
      {
        this.drawCenteredText(g, this.gameData.allText[190], 224);
      }
      else
      {
        this.drawTextLines(g, this.gameData.allText[244], 224, this.getWidth() - 10);
      }
    }
    else
    {
      g.setColor(0xFFFFFF);
      this.drawCenteredText(g, this.gameData.allText[245], this.getHeight() - 22 - this.renderer.lineHeight);
      // Resetting the counter means the next rebuild after options return starts from seed 0.
      this.loadCounter = 0;
    }
  }

  /**
   * Uses the same header and item card as drawReplay but without the texture rebuild, then a
   * two-option prompt whose styles come from cursorRow[0] as in drawResults.
   */
  public void drawReplayPrompt(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, this.getWidth(), this.getHeight());

    this.renderer.drawTextCentered(g, this.gameData.allText[227], 0x10, 0);

    int titleWidth = this.renderer.textWidth(this.gameData.allText[268], 2);
    int labelX = ((this.getWidth() - titleWidth) - 32 - 4) / 2;
    int numberX = labelX + titleWidth + 4;

    this.renderer.drawText(g, this.gameData.allText[268], labelX, 0x28, 2);
    this.renderer.drawNumber(g, this.gameData.readInt(222), numberX, 0x28, 3, 4);

    titleWidth = this.renderer.textWidth(this.gameData.allText[257], 2);
    labelX = ((this.getWidth() - titleWidth) - 64 - 4) / 2;
    numberX = labelX + titleWidth + 4;
    this.renderer.drawText(g, this.gameData.allText[257], labelX, 0x35, 2);
    this.renderer.drawNumber(g, this.gameData.readInt(226), numberX, 0x35, 0, 4);

    int ev = this.getMissionState(this.missionIds[0]);
    this.drawMissionCard(g, this.missionIds[0], this.gameData.messages[0], this.gameData.saveBuffer[103 + this.missionIds[0]], 0x20, 0x49, ev, true);

    this.drawCenteredText(g, this.gameData.allText[270], 170);

    int baseY = this.cursorRow[0];
    this.renderer.drawTextCentered(g, this.gameData.allText[194], 193, baseY);
    baseY = (baseY + 1) % 2;
    this.renderer.drawTextCentered(g, this.gameData.allText[195], 217, baseY);
  }

  public void drawEmpty(Graphics g)
  {
  }

  public void drawOptions(Graphics g)
  {
    String[] menuItems =
    {
      this.gameData.allText[200], this.gameData.allText[201], this.gameData.allText[282], this.gameData.allText[202]
    };
    String[] menuHelp =
    {
      this.gameData.allText[172], this.gameData.allText[173], this.gameData.allText[283], this.gameData.allText[174]
    };

    g.setColor(0);
    g.fillRect(0, 0, this.getWidth(), this.getHeight());
    g.setColor(0xFFFFFF);

    switch (this.menuState)
    {
      case 0:
        this.renderer.drawTextCentered(g, this.gameData.allText[205], 0x10, 0);
        for (int i = 0; i < 4; i++)
        {
          // Entry 3 goes through the wrapping call so that a long label can break onto further
          // lines; the others are centered on one line at 13-pixel spacing from y = 118.
          if (i == 3)
          {
            // The selected entry gets style 2 and the others style 4.
            this.renderer.drawWrappedText(g, menuItems[i], 118 + i * 13, i == this.menuIndex ? 2 : 4, this.getWidth() - 6);
          }
          else
          {
            this.renderer.drawTextCentered(g, menuItems[i], 118 + i * 13, i == this.menuIndex ? 2 : 4);
          }
        }
        this.drawTextLines(g, menuHelp[this.menuIndex], 250, this.getWidth() - 12);
        break;
      case 1:
        this.renderer.drawTextCentered(g, this.gameData.allText[205], 0x10, 0);

        if (this.menuIndex == 1)
        {
          this.renderer.drawTextCentered(g, menuItems[this.menuIndex], 46, 2);
        }
        // State 1 shows the entry title only for entry 1; state 2 always shows the title and
        // passes panel 3 rather than menuIndex.
        this.drawMenuPanel(g, this.menuIndex, this.cursorCol[this.menuIndex], this.cursorRow[0]);
        break;
      case 2:
        this.renderer.drawTextCentered(g, this.gameData.allText[205], 0x10, 0);
        this.renderer.drawTextCentered(g, menuItems[this.menuIndex], 46, 2);

        this.drawMenuPanel(g, 3, this.cursorCol[this.menuIndex], this.cursorRow[0]);
        break;
      case 3:
        this.renderer.drawTextCentered(g, this.gameData.allText[282], 0x10, 0);
        this.drawCredits(g);
        break;
      default:
        break;
    }

  }

  /**
   * Builds the credit lines once, from the application name, the version, four dialog texts and
   * spacer lines, then splits them into pages. Lines are appended at creditLineCount and page
   * starts at scrollPagesNum, so a second call continues from the earlier counts.
   */
  public void buildCredits()
  {
    this.scrollOffsets = new int[3];
    this.creditLines = new String[40];

    int maxWidth = this.getWidth() - 24;
    // The application name is read from the MIDlet's MIDlet-Name property and wrapped to the
    // screen width less 24 pixels; each wrapped piece becomes a heading.
    String[] midletTitle = this.wrapText(BioMain.instance.getAppProperty("MIDlet-Name"), maxWidth, this.renderer.font);
    int i;

    // Lines starting with "[h]" are headings
    for (i = 0; i < midletTitle.length; i++)
    {
      this.creditLines[this.creditLineCount++] = "[h]" + midletTitle[i];
    }

    // Version
    String[] version = this.wrapText(this.gameData.allText[324] + " " + BioMain.instance.getAppProperty("MIDlet-Version"), maxWidth, this.renderer.font);
    for (i = 0; i < version.length; i++)
    {
      this.creditLines[this.creditLineCount++] = version[i];
    }

    // A single space, not an empty string, marks a blank spacer line; it has no prefix and is
    // drawn as plain text.
    this.creditLines[this.creditLineCount++] = " ";

    String[] creditText = this.wrapText(this.gameData.allText[325], maxWidth, this.renderer.font);
    for (i = 0; i < creditText.length; i++)
    {
      this.creditLines[this.creditLineCount++] = creditText[i];
    }

    creditText = this.wrapText(this.gameData.allText[326], maxWidth, this.renderer.font);
    for (i = 0; i < creditText.length; i++)
    {
      this.creditLines[this.creditLineCount++] = creditText[i];
    }

    this.creditLines[this.creditLineCount++] = " ";

    creditText = this.wrapText(this.gameData.allText[327], maxWidth, this.renderer.font);
    for (i = 0; i < creditText.length; i++)
    {
      this.creditLines[this.creditLineCount++] = creditText[i];
    }

    // A line too wide for the screen is marked to scroll horizontally
    if (this.renderer.font.stringWidth(this.gameData.allText[328]) + 8 >= this.getWidth())
    {
      this.creditLines[this.creditLineCount++] = "[scroll]" + this.gameData.allText[328];
    }
    else
    {
      this.creditLines[this.creditLineCount++] = this.gameData.allText[328];
    }

    // Split the lines into pages that fit above the soft-key bar
    i = 0;
    // Each pass records the first line of a page, then adds lineHeight per line until the next
    // line would pass height - 22 - lineHeight - 10. Stepping back one index makes the last
    // counted line the first line of the next page. The inner break at the final line leaves i at
    // creditLineCount - 1, which ends the outer loop.
    while (i < this.creditLineCount - 1)
    {
      int offset = 0;
      this.scrollOffsets[this.scrollPagesNum++] = i;
      for (; i < this.creditLineCount; i++)
      {
        if ((56 + offset) >= this.getHeight() - 22 - this.renderer.lineHeight - 10)
        {
          --i;
          break;
        }

        if (this.creditLines[i].startsWith("[h]"))
        {
          offset += this.renderer.lineHeight;
        }
        else
        {
          offset += this.renderer.lineHeight;
        }

        if (i >= this.creditLineCount - 1)
        {
          break;
        }
      }
    }
  }

  /**
   * Draws the page selected by creditPage, starting at its recorded line. It stops at the last
   * line or when the next row would pass height - lineHeight - 10, a limit 22 pixels lower than
   * the one used for paging.
   */
  private void drawCredits(Graphics g)
  {
    g.setColor(0xFFFFFF);

    int offset = 0;

    for (int i = this.scrollOffsets[this.creditPage]; i < this.creditLineCount && (56 + offset) < this.getHeight() - this.renderer.lineHeight - 10; ++i)
    {
      if (this.creditLines[i].startsWith("[h]"))
      {
        this.drawText(g, this.creditLines[i].substring(3), 8, 55 + offset);
        offset += this.renderer.lineHeight;
      }
      else if (this.creditLines[i].startsWith("[scroll]"))
      {
        // Two copies spaced rollX apart give a wrapping scroll: with a text width of 100, rollX is
        // 112, and at creditScroll 30 the copies are drawn at x = -22 and x = 90.
        this.creditScroll++;
        String scrollString = this.creditLines[i].substring(8);
        int rollX = this.renderer.font.stringWidth(scrollString) + 12;
        this.drawText(g, scrollString, 8 - this.creditScroll % rollX, 55 + offset);
        this.drawText(g, scrollString, 8 + rollX - this.creditScroll % rollX, 55 + offset);
        offset += this.renderer.lineHeight;
      }
      else
      {
        this.drawText(g, this.creditLines[i], 8, 55 + offset);
        offset += this.renderer.lineHeight;
      }
    }
  }

	/*
	 * Draws the game's menu, collection and item-card screens on a MIDP Canvas, and holds the rules
	 * that decide item slot availability, item state and unlock rewards from saved progress. Drawing
	 * methods take their text from gameData.allText by fixed index and their progress bytes from
	 * gameData.saveBuffer, and pass glyphs and icons to renderer. Animation state lives in fields that
	 * the draw calls read or advance themselves: frameCounter is read modulo 4 for bobbing arrows, while
	 * colorIndex, loadCounter and scrollTick step forward inside the calls that use them, so each
	 * repaint moves those effects by one step. keyPressed is a bit mask that the two index-stepping
	 * helpers read to move a cursor with wrap-around.
	 */
    /**
     * Height of the top and bottom bars of the list panel; it is taken off twice when working out
     * how many lines fit.
     */
    private int barHeight = 11;
    /**
     * Horizontal scroll position of long card titles; it grows by 2 per animated drawMissionCard call
     * and drops to -20 after each full loop, which holds the title still for 10 animated calls.
     */
    private int scrollTick;

    /**
     * Draws the panel chosen by menuID: 0 is an option flanked by bobbing arrows, 1 a scrolling
     * two-column list under a title, 3 and 4 a wrapped text page, and 5 a centered line; 3 to 5
     * add a two-option prompt at the bottom. curpos picks the option text from str[menuID]. answer is
     * the style of the first prompt line and (answer + 1) % 2 the style of the second, so answer = 0 gives
     * styles 0 and 1 and answer = 1 gives 1 and 0.
     */
    public void drawMenuPanel(Graphics g, int menuID, int curpos, int answer) {
        String[][] str = {new String[]{gameData.allText[279], gameData.allText[280], gameData.allText[281], gameData.allText[193]}, new String[]{gameData.allText[285], gameData.allText[286]}, new String[]{gameData.allText[287], gameData.allText[288]}, new String[]{gameData.allText[287], gameData.allText[288]}};
        // Each entry is a label and a right-aligned value; an empty value draws nothing. A label
        // starting with "[" is drawn half a line lower.
        String[][] keyList = {new String[]{gameData.allText[289], gameData.allText[290]}, new String[]{gameData.allText[291], gameData.allText[292]}, new String[]{gameData.allText[293], gameData.allText[294]}, new String[]{gameData.allText[295], gameData.allText[296]}, new String[]{gameData.allText[297], gameData.allText[298]}, new String[]{gameData.allText[299], gameData.allText[300]}, new String[]{gameData.allText[301], ""}, new String[]{gameData.allText[302], gameData.allText[292]}, new String[]{gameData.allText[303], gameData.allText[304]}, new String[]{gameData.allText[305], gameData.allText[306]}, new String[]{gameData.allText[312], ""}, new String[]{gameData.allText[313], gameData.allText[292]}};
        // Used when cursorCol[menuIndex] is not 0; it holds 13 entries against keyList's 12, and
        // maxScroll and the down-arrow test follow whichever list is active.
        String[][] keyListAlt = {new String[]{gameData.allText[307], gameData.allText[304]}, new String[]{gameData.allText[308], gameData.allText[306]}, new String[]{gameData.allText[309], gameData.allText[292]}, new String[]{gameData.allText[293], gameData.allText[294]}, new String[]{gameData.allText[295], gameData.allText[296]}, new String[]{gameData.allText[297], gameData.allText[298]}, new String[]{gameData.allText[299], gameData.allText[300]}, new String[]{gameData.allText[301], ""}, new String[]{gameData.allText[302], gameData.allText[292]}, new String[]{gameData.allText[303], gameData.allText[304]}, new String[]{gameData.allText[305], gameData.allText[306]}, new String[]{gameData.allText[312], ""}, new String[]{gameData.allText[313], gameData.allText[292]}};
        int showBottom = 0;
        int showTitle = 0;
        int top = 85;
        // Worked example: on a 320-pixel-high canvas, panelHeight = 320 - 85 - 22 = 213, and with
        // a lineHeight of 13, visibleLines = (213 - 22) / 13 = 14 rows, which is 7 entries at two
        // rows each.
        int panelHeight = getHeight() - top - 22;
        int visibleLines = (panelHeight - barHeight * 2) / renderer.lineHeight;
        // The bars and frame are drawn before any text, so list text lies over them.
        if (menuID == 1) {
            g.setColor(50, 50, 50);
            g.fillRect(12, top - 3, getWidth() - 23, barHeight);
            g.fillRect(12, top + panelHeight - barHeight - 2 - 4, getWidth() - 23, barHeight);
            g.setColor(100, 100, 100);
            g.drawRect(10, top - 5, getWidth() - 20, panelHeight);
        }
        g.setColor(255, 255, 255);
        // Each entry takes two rows, so the last offset is entries minus visibleLines / 2; with 12
        // entries and 14 rows, maxScroll = 12 - 7 = 5, which brings the last entry to the bottom.
        // A negative maxScroll clamps to 0. The clamp runs for every menuID, although only case 1
        // reads scrollPos.
        int maxScroll = (cursorCol[menuIndex] == 0 ? keyList.length : keyListAlt.length) - visibleLines / 2;
        if (scrollPos < 0) {
            scrollPos = 0;
        } else if (scrollPos > maxScroll) {
            scrollPos = maxScroll > 0 ? maxScroll : 0;
        }
        switch (menuID) {
            case 0:
                renderer.drawTextCentered(g, gameData.allText[200], 80, 2);
                // The arrows move 2 pixels between the two frameCounter poses.
                if (frameCounter % 4 >= 2) {
                    renderer.drawIcon(g, 1, 60, 96, false);
                    renderer.drawIcon(g, 1, 164, 96, true);
                } else {
                    renderer.drawIcon(g, 1, 58, 96, false);
                    renderer.drawIcon(g, 1, 166, 96, true);
                }
                drawCenteredText(g, str[menuID][curpos], 96);
                break;
            case 1: {
                int row = 0;
                int index;
                if (cursorCol[menuIndex] == 0) {
                    index = scrollPos;
                    // Row steps by 2 and index by 1, because each entry uses a label row and a
                    // value row. On exit, index is the first entry not drawn, which the down-arrow
                    // test below relies on.
                    for (; row < visibleLines && index < keyList.length; row += 2, index++) {
                        int indent;
                        if (keyList[index][0].startsWith("[")) {
                            indent = renderer.lineHeight / 2;
                        } else {
                            indent = 0;
                        }
                        // shadow first, then the text itself
                        g.setColor(120, 120, 120);
                        // Anchor 20 is TOP|LEFT; the grey copy sits one pixel right and down so
                        // the white text drawn next shows a shadow.
                        g.drawString(keyList[index][0], 21, top + barHeight + renderer.lineHeight * row + 1 + indent, 20);
                        g.setColor(255, 255, 255);
                        g.drawString(keyList[index][0], 20, top + barHeight + renderer.lineHeight * row + indent, 20);
                        // Anchor 24 is TOP|RIGHT, so values line up on their right edge 20 pixels
                        // from the canvas edge, one row under their label.
                        g.drawString(keyList[index][1], getWidth() - 20, top + barHeight + renderer.lineHeight * (row + 1), 24);
                    }
                } else {
                    index = scrollPos;
                    for (; row < visibleLines && index < keyListAlt.length; row += 2, index++) {
                        int indent;
                        if (keyListAlt[index][0].startsWith("[")) {
                            indent = renderer.lineHeight / 2;
                        } else {
                            indent = 0;
                        }
                        g.setColor(120, 120, 120);
                        g.drawString(keyListAlt[index][0], 21, top + barHeight + renderer.lineHeight * row + 1 + indent, 20);
                        g.setColor(255, 255, 255);
                        g.drawString(keyListAlt[index][0], 20, top + barHeight + renderer.lineHeight * row + indent, 20);
                        g.drawString(keyListAlt[index][1], getWidth() - 20, top + barHeight + renderer.lineHeight * (row + 1), 24);
                    }
                }
                showTitle = 1;
                // scroll arrows
                if (scrollPos != 0) {
                    // The up arrow shows only when scrolled past the first entry; its y alternates
                    // with frameCounter.
                    renderer.drawIcon(g, 101, (getWidth() - 12) / 2, top - (frameCounter % 4 >= 2 ? 6 : 7), false);
                }
                // The down arrow shows only when the loop stopped on rows before reaching the end
                // of the active list.
                if (index < (cursorCol[menuIndex] == 0 ? keyList.length : keyListAlt.length)) {
                    renderer.drawIcon(g, 102, (getWidth() - 12) / 2, top + panelHeight - barHeight - (frameCounter % 4 >= 2 ? 8 : 7), false);
                }
                break;
            }
            // No case 2 exists, so menuID 2 reaches default and draws nothing here.
            case 3:
                showTitle = 0;
                drawTextLines(g, gameData.allText[275], 126, getWidth() - 12);
                showBottom = 1;
                break;
            case 4:
                drawTextLines(g, gameData.allText[311], 126, getWidth() - 10);
                showBottom = 1;
                showTitle = 0;
                break;
            case 5:
                drawCenteredText(g, gameData.allText[176], 126);
                showBottom = 1;
                showTitle = 0;
                break;
            default:
                break;
        }
        // The title is drawn after the switch and only for case 1, with its arrows 12 pixels
        // further apart than in case 0.
        if (showTitle == 1) {
            if (frameCounter % 4 >= 2) {
                renderer.drawIcon(g, 1, 50, 60, false);
                renderer.drawIcon(g, 1, 174, 60, true);
            } else {
                renderer.drawIcon(g, 1, 48, 60, false);
                renderer.drawIcon(g, 1, 176, 60, true);
            }
            drawCenteredText(g, str[menuID][curpos], 60);
        }
        if (showBottom == 1) {
            int selected = answer;
            renderer.drawTextCentered(g, gameData.allText[194], 180, selected);
            int other = (selected + 1) % 2;
            renderer.drawTextCentered(g, gameData.allText[195], 204, other);
        }
    }

    /**
     * Clears the canvas to black, then draws the screen chosen by menuState. In case 0 it lists
     * the five category names with the current one highlighted, then a grid of that category's
     * entries, and a box describing the selected cell. posMenu and strLens give each category's
     * start and length in saveBuffer. These runs tile bytes 230 to 288 with no gaps: 230+9=239,
     * 239+15=254, 254+18=272, 272+7=279 and 279+10=289.
     */
    public void drawCollection(Graphics g) {
        int[] posMenu = {272, 239, 230, 254, 279};
        int[] strLens = {7, 15, 9, 18, 10};
        String[] menus = {gameData.allText[239], gameData.allText[240], gameData.allText[241], gameData.allText[242], gameData.allText[243]};
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        switch (menuState) {
            case 0:
                renderer.drawTextCentered(g, gameData.allText[226], 16, 0);
                for (int i = 0; i < menus.length; i++) {
                    if (i == menuIndex) {
                        renderer.drawTextCentered(g, menus[i], 48 + i * 13, 2);
                    } else {
                        renderer.drawTextCentered(g, menus[i], 48 + i * 13, 4);
                    }
                }
                // The highlight is one pixel left of and above the cell and two pixels larger, so
                // it frames a 24x18 cell; it is drawn first so the cell image covers its middle.
                if (cursorCol[0] >= 0) {
                    fillPulseRect(g, cursorCol[0] * 25 + 44, cursorRow[0] * 19 + 126, 26, 20);
                }
                try {
                    g.setColor(4471941);
                    // For menuIndex 4, the first three bytes of the run are skipped, so only 7 of
                    // its 10 cells are drawn.
                    if (menuIndex == 4) {
                        for (int i = 0; i < strLens[menuIndex] - 3; i++) {
                            byte idx = gameData.saveBuffer[posMenu[menuIndex] + i + 3];
                            if (idx >= 0) {
                                // Cell i sits at column i % 6 and row i / 6; for example, i = 7
                                // gives column 1, row 1, drawn at (70, 146). A non-negative byte
                                // indexes images; a negative byte draws a filled placeholder in
                                // the current colour.
                                g.drawImage(images[idx], i % 6 * 25 + 45, i / 6 * 19 + 127, 20);
                            } else {
                                g.fillRect(i % 6 * 25 + 45, i / 6 * 19 + 127, 24, 18);
                            }
                        }
                    } else {
                        for (int i = 0; i < strLens[menuIndex]; i++) {
                            byte idx = gameData.saveBuffer[posMenu[menuIndex] + i];
                            if (idx >= 0) {
                                g.drawImage(images[idx], i % 6 * 25 + 45, i / 6 * 19 + 127, 20);
                            } else {
                                g.fillRect(i % 6 * 25 + 45, i / 6 * 19 + 127, 24, 18);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception while drawing the grid, such as an image index outside images,
                    // blanks the screen, sets errorCode 17 and skips the rest of this frame.
                    g.setColor(0);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    gameData.errorCode = 17;
                    return;
                }
                int boxTop = 185;
                // The box runs from y 185 down to two pixels above the footer line, which sits 22
                // pixels above the bottom edge.
                int boxHeight = getHeight() - boxTop - 22 - renderer.lineHeight - 2;
                g.setColor(5066061);
                g.drawRect(8, boxTop, getWidth() - 15, boxHeight);
                g.setColor(16777215);
                if (cursorCol[0] >= 0) {
                    // The cell number uses the same six-per-row layout as the grid, and the +3 for
                    // menuIndex 4 matches the grid's skip, so the description always belongs to
                    // the highlighted cell.
                    int cell = cursorRow[0] * 6 + cursorCol[0];
                    byte idx;
                    if (menuIndex == 4) {
                        idx = gameData.saveBuffer[posMenu[menuIndex] + cell + 3];
                    } else {
                        idx = gameData.saveBuffer[posMenu[menuIndex] + cell];
                    }
                    if (idx >= 0) {
                        // The short message text and the full text for the same byte are joined by
                        // a newline and wrapped to the box width.
                        drawWrappedText(g, new StringBuffer().append(gameData.messageText[idx]).append("\n").append(gameData.fullText[idx]).toString(), 12, boxTop + 2, getWidth() - 23);
                    }
                }
                drawCenteredText(g, gameData.allText[237], getHeight() - 22 - renderer.lineHeight);
                return;
            case 1:
                if (previewImage != null) {
                    // Anchor 3 is HCENTER|VCENTER, so the image is centered on the canvas; nothing
                    // is drawn while previewImage is null.
                    g.drawImage(previewImage, getWidth() / 2, getHeight() / 2, 3);
                }
                return;
            case 99:
                g.setColor(16777215);
                drawCenteredText(g, gameData.allText[238], 60);
                return;
            default:
                return;
        }
    }

    // Closes the screen in horizontal stripes, one step per call.
    public void drawWipe(Graphics g) {
        g.setColor(0);
        int stripe = 0;
        // Even rows 0, 2 to 32 give 17 stripes counted by stripe. Stripe k grows while loadCounter
        // runs from k to k+4, as a black band of height 2 * offset centered on y = 4 + i * 8. For
        // example, at loadCounter 3 stripe 0 fills y 1 to 7 and stripe 1 fills y 18 to 22.
        for (int i = 0; i < 33; i++) {
            if (i % 2 != 0) {
                continue;
            } else {
                if (loadCounter >= stripe && loadCounter <= stripe + 4) {
                    int stripeOffset = loadCounter - stripe;
                    g.fillRect(0, 4 + i * 8 - stripeOffset, getWidth(), stripeOffset * 2);
                }
                stripe++;
            }
        }
        int stripe2 = 0;
        // Odd rows count from the bottom through (32 - i), so these 16 stripes close upward while
        // the even ones close downward. Fully grown bands are 8 pixels tall with centers every 8
        // pixels, so together they cover y 0 to 264. The last stripe is complete at loadCounter
        // 20.
        for (int i = 0; i < 33; i++) {
            if (i % 2 != 1) {
                continue;
            } else {
                if (loadCounter >= stripe2 && loadCounter <= stripe2 + 4) {
                    int stripeOffset2 = loadCounter - stripe2;
                    g.fillRect(0, 4 + (32 - i) * 8 - stripeOffset2, getWidth(), stripeOffset2 * 2);
                }
                stripe2++;
            }
        }
        loadCounter++;
    }

    public void fillPulseRect(Graphics g, int x, int y, int width, int height) {
        // The colours rise to a peak and fall back symmetrically, so stepping through them gives a
        // smooth pulse.
        int[] PULSECOLORS = {14155776, 14686232, 14692400, 15222856, 15229024, 15759480, 16289936, 16754856, 16289936, 15759480, 15229024, 15222856, 14692400, 14686232, 14155776};
        // The index advances before it is used, so the first call after a reset shows entry 1.
        // Each call moves one step, so calling this more than once per frame speeds up the pulse.
        colorIndex = (colorIndex + 1) % PULSECOLORS.length;
        g.setColor(PULSECOLORS[colorIndex]);
        g.fillRect(x, y, width, height);
    }

    /**
     * Draws a 175x29 black card with a 25-pixel stripe in colorPalette[state]. The badge is icon 0
     * for state 4 when missionId is in badgeMissions; for other states it is the letter C, B or A for
     * rank 2, 3 or 4. Then come the title and a category label followed by a number
     * taken from missionId. animated advances scrollTick, so only one animated card per frame keeps
     * the expected scroll speed.
     */
    public void drawMissionCard(Graphics g, int missionId, String title, int rank, int x, int y, int state, boolean animated) {
        if (animated) {
            scrollTick += 2;
        }
        int[] badgeMissions = {4, 7, 12, 15, 30, 33, 36, 39, 43, 46, 49, 52, 55, 58, 61, 64, 67, 70};
        g.setColor(0);
        g.fillRect(x, y, 175, 29);
        g.setColor(colorPalette[state]);
        g.fillRect(x, y, 25, 29);
        g.drawRect(x, y, 175, 29);
        int defTextType;
        int textType;
        // State 4 draws in dimmer colours with text style 4. States other than 4 use white with
        // styles 2 and 3, and missionId == 1 forces those white styles even for state 4.
        if (state == 4) {
            for (int i = 0; i < badgeMissions.length; i++) {
                if (badgeMissions[i] == missionId) {
                    renderer.drawIcon(g, 0, x + 6, y + 7, false);
                    break;
                }
            }
            defTextType = 4;
            textType = 4;
            g.setColor(3156032);
        } else {
            switch (rank) {
                case 2:
                    renderer.drawText(g, "C", x + 6, y + 7, 0);
                    break;
                case 3:
                    renderer.drawText(g, "B", x + 6, y + 7, 0);
                    break;
                case 4:
                    renderer.drawText(g, "A", x + 6, y + 7, 0);
                    break;
                default:
                    break;
            }
            g.setColor(16777215);
            defTextType = 2;
            textType = 3;
        }
        if (missionId == 1) {
            g.setColor(16777215);
            defTextType = 2;
            textType = 3;
        }
        // One scroll loop is the title width plus a 24-pixel gap.
        int loopWidth = renderer.font.stringWidth(title) + 24;
        // long titles scroll inside the clipped card area
        if (renderer.font.stringWidth(title) > 143) {
            // Titles wider than 143 pixels are clipped to the 148-pixel area right of the stripe.
            g.setClip(x + 26, y + 1, 148, 28);
            if (animated && scrollTick > 0) {
                // Two copies are drawn one loop apart, so one enters as the other leaves. For
                // example, width 200 gives loopWidth 224, and scrollTick 100 draws copies at
                // x+31-100 and x+31+124. scrollTick is even from -20 upward, so it hits 224
                // exactly; there the title is drawn unshifted and scrollTick restarts at -20.
                if (scrollTick % loopWidth < 2 && scrollTick % loopWidth >= 0) {
                    scrollTick = -20;
                    drawText(g, title, x + 31, y + 14 - 3);
                } else {
                    drawText(g, title, x + 31 - scrollTick % loopWidth, y + 14 - 3);
                    drawText(g, title, x + 31 + loopWidth - scrollTick % loopWidth, y + 14 - 3);
                }
            } else {
                drawText(g, title, x + 31, y + 14 - 3);
            }
            // Resets the clip to the whole canvas so later drawing is not cut to the card.
            g.setClip(0, 0, getWidth(), getHeight());
        } else {
            drawText(g, title, x + 31, y + 14 - 3);
        }
        // The label text 228, 229 or 230 follows getCategory. The number starts 3 pixels past the
        // label's end, because the label begins at x+31 and the number at x + width + 34.
        if (getCategory(missionId) == 1) {
            renderer.drawText(g, gameData.allText[228], x + 31, y + 3, defTextType);
            renderer.drawNumber(g, toLocalIndex(missionId), x + renderer.textWidth(gameData.allText[228], defTextType) + 34, y + 3, textType, 2);
        } else if (getCategory(missionId) == 2) {
            renderer.drawText(g, gameData.allText[229], x + 31, y + 3, defTextType);
            renderer.drawNumber(g, toLocalIndex(missionId), x + renderer.textWidth(gameData.allText[229], defTextType) + 34, y + 3, textType, 2);
        } else {
            renderer.drawText(g, gameData.allText[230], x + 31, y + 3, defTextType);
            renderer.drawNumber(g, toLocalIndex(missionId), x + renderer.textWidth(gameData.allText[230], defTextType) + 34, y + 3, textType, 2);
        }
    }

    /**
     * Returns a state from 0 to 5. While replayMode is 0 it returns 5 in these cases: the id is
     * among the readInt(329) ints stored every 4 bytes from offset 289, shownScreen is 12 with
     * renderer.missionCleared or retrying, or shownScreen is 13 while retrying. Otherwise it maps the progress byte
     * at saveBuffer[103 + id]: 1 gives 0, 2 gives 3, 3 gives 2, 4 gives 1, 0 or negative gives 4, and
     * values above 4 fall through the switch and give 0.
     */
    public int getMissionState(int id) {
        int spare = 0;
        if (replayMode == 0) {
            int count = gameData.readInt(329);
            for (int i = 0; i < count; i++) {
                if (gameData.readInt(289 + i * 4) == id) {
                    return 5;
                }
            }
            if (shownScreen == 12 && (renderer.missionCleared || retrying)) {
                return 5;
            }
            if (shownScreen == 13 && retrying) {
                return 5;
            }
        }
        if (gameData.saveBuffer[103 + id] >= 2) {
            switch (gameData.saveBuffer[103 + id]) {
                case 2:
                    spare = 3;
                    break;
                case 3:
                    spare = 2;
                    break;
                case 4:
                    spare = 1;
                    break;
                default:
                    break;
            }
        } else if (gameData.saveBuffer[103 + id] == 1) {
            spare = 0;
        } else {
            spare = 4;
        }
        return spare;
    }

    /**
     * messages must be set to an array of at least two entries before this or drawMessages is
     * used.
     */
    private void setMessage(int type, String mes) {
        messages[type] = mes;
    }

    private void drawMessages(Graphics g) {
        g.setColor(255, 255, 255);
        if (messages[0] != null) {
            // Anchor 36 is BOTTOM|LEFT for slot 0, and anchor 40 below is BOTTOM|RIGHT for slot 1;
            // a null slot is skipped.
            g.drawString(messages[0], 2, getHeight() - 2, 36);
        }
        if (messages[1] != null) {
            g.drawString(messages[1], getWidth() - 2, getHeight() - 2, 40);
        }
    }

    /**
     * Moves pos back when bit 4096 is set, otherwise forward when bit 32768 is set; if both are
     * set, back wins. Both directions wrap: with max 5, back from 0 gives 4 and forward from 4
     * gives 0.
     */
    public int stepIndexUpDown(int pos, int max) {
        int pos2 = pos;
        if ((keyPressed & 4096) != 0) {
            pos2--;
            if (pos2 < 0) {
                pos2 = max - 1;
            }
        } else if ((keyPressed & 32768) != 0) {
            pos2 = (pos2 + 1) % max;
        }
        return pos2;
    }

    /**
     * Works the same way as stepIndexUpDown, with bit 8192 stepping back and bit 16384 stepping
     * forward.
     */
    public int stepIndexLeftRight(int pos, int max) {
        int pos2 = pos;
        if ((keyPressed & 8192) != 0) {
            pos2--;
            if (pos2 < 0) {
                pos2 = max - 1;
            }
        } else if ((keyPressed & 16384) != 0) {
            pos2 = (pos2 + 1) % max;
        }
        return pos2;
    }

    /**
     * Loads record id from record set 24 and fills up to three item slots from the triples at
     * offsets 6 to 14: item id, type and count. If the record is missing it returns false and
     * leaves every array as it was.
     */
    public boolean loadSlots(int id) {
        int[] shData = gameData.parseLineValues(gameData.loadResource(24, -1), id);
        if (shData == null) {
            return false;
        }
        slotCount = 0;
        for (int i = 0; i < 3; i++) {
            missionOpen[i] = false;
        }
        int slotMax = 0;
        for (int i = 0; i < 3; i++) {
            missionIds[slotMax] = shData[6 + (i * 3)];
            unlockTypes[slotMax] = shData[7 + (i * 3)];
            unlockParams[slotMax] = shData[8 + (i * 3)];
            missionOpen[slotMax] = false;
            boolean available = false;
            // Triples with an item id of 0 or less are dropped, and the rest move to the front.
            // For example, ids {0, 5, 7} fill slots 0 and 1 with 5 and 7 and give slotCount 2.
            if (missionIds[slotMax] > 0) {
                // An item whose own progress byte is at least 1 is available whatever its type.
                if (gameData.saveBuffer[103 + missionIds[slotMax]] >= 1) {
                    available = true;
                } else {
                    switch (unlockTypes[slotMax]) {
                        case 0:
                            available = true;
                            break;
                        case 1:
                            // Type 1 is available when any byte in the collection runs 230 to 288
                            // equals the slot count, taken as a byte.
                            for (int j = 230; j < 289; j++) {
                                if (gameData.saveBuffer[j] == (byte) unlockParams[slotMax]) {
                                    available = true;
                                    break;
                                }
                            }
                            break;
                        case 2:
                            // Type 2 reads the progress byte of the record id, not the item id. A
                            // count of 0 needs at least 4, a count of 1 needs at least 3, a count
                            // of 2 is always met, and any other count never is.
                            byte rank = gameData.saveBuffer[103 + id];
                            if ((unlockParams[slotMax] == 0 && rank >= 4) || (unlockParams[slotMax] == 1 && rank >= 3) || unlockParams[slotMax] == 2) {
                                available = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (available) {
                    missionOpen[slotMax] = true;
                } else {
                    missionOpen[slotMax] = false;
                }
                slotCount += 1;
                slotMax += 1;
            }
        }
        return true;
    }

    /**
     * Returns a reward id from 73 to 90 when missionId's condition holds, otherwise 0. Missions 10, 25,
     * 44, 16, 20 and 47 each test their own progress byte at 103 + missionId (for example, 103 + 10 =
     * 113) for the value 4. Missions 1, 6, 29, 50, 57 and 72 compare readInt(333) with rising
     * thresholds from 20 to 100.
     */
    public int checkUnlock(int missionId) {
        int spare = 0;
        // Mission 2 needs at least one of items 40, 41 and 45, while mission 31 below needs at least two
        // of the same three.
        if (missionId == 2) {
            int item = 0;
            if (gameData.hasItem(40)) {
                item += 1;
            }
            if (gameData.hasItem(41)) {
                item += 1;
            }
            if (gameData.hasItem(45)) {
                item += 1;
            }
            if (item >= 1) {
                spare = 73;
            }
        } else if (missionId == 31) {
            int item2 = 0;
            if (gameData.hasItem(40)) {
                item2 += 1;
            }
            if (gameData.hasItem(41)) {
                item2 += 1;
            }
            if (gameData.hasItem(45)) {
                item2 += 1;
            }
            if (item2 >= 2) {
                spare = 74;
            }
        } else if (missionId == 13) {
            if (gameData.hasItem(2)) {
                spare = 75;
            }
        } else if (missionId == 9) {
            if (gameData.hasItem(0)) {
                spare = 76;
            }
        } else if (missionId == 34) {
            if (gameData.hasItem(9)) {
                spare = 77;
            }
        } else if (missionId == 53) {
            if (gameData.hasItem(1) && gameData.hasItem(13)) {
                spare = 78;
            }
        } else if (missionId == 10) {
            if (gameData.saveBuffer[113] == 4) {
                spare = 79;
            }
        } else if (missionId == 25) {
            if (gameData.saveBuffer[128] == 4) {
                spare = 80;
            }
        } else if (missionId == 44) {
            if (gameData.saveBuffer[147] == 4) {
                spare = 81;
            }
        } else if (missionId == 16) {
            if (gameData.saveBuffer[119] == 4) {
                spare = 82;
            }
        } else if (missionId == 20) {
            if (gameData.saveBuffer[123] == 4) {
                spare = 83;
            }
        } else if (missionId == 47) {
            if (gameData.saveBuffer[150] == 4) {
                spare = 84;
            }
        } else if (missionId == 1) {
            if (gameData.readInt(333) >= 20) {
                spare = 85;
            }
        } else if (missionId == 6) {
            if (gameData.readInt(333) >= 30) {
                spare = 86;
            }
        } else if (missionId == 29) {
            if (gameData.readInt(333) >= 50) {
                spare = 87;
            }
        } else if (missionId == 50) {
            if (gameData.readInt(333) >= 60) {
                spare = 88;
            }
        } else if (missionId == 57) {
            if (gameData.readInt(333) >= 80) {
                spare = 89;
            }
        } else if (missionId == 72 && gameData.readInt(333) >= 100) {
            spare = 90;
        }
        return spare;
    }

    /**
     * Turns an id into the number shown on a card: category 1 gives missionId - 90 (91 becomes 1),
     * category 2 gives missionId - 72 (73 becomes 1, 90 becomes 18), and anything else is returned
     * unchanged.
     */
    private int toLocalIndex(int missionId) {
        int spare;
        if (getCategory(missionId) == 1) {
            spare = (missionId - 91) + 1;
        } else if (getCategory(missionId) == 2) {
            spare = (missionId - 73) + 1;
        } else {
            spare = missionId;
        }
        return spare;
    }

    /**
     * Ids of 91 and above are category 1, ids 73 to 90 are category 2 (the checkUnlock rewards),
     * and all lower ids are category 0.
     */
    private int getCategory(int missionId) {
        int spare;
        if (missionId >= 91) {
            spare = 1;
        } else if (missionId >= 73 && missionId <= 90) {
            spare = 2;
        } else {
            spare = 0;
        }
        return spare;
    }

    /**
     * True for 100 to 118, which lie in category 1, and for 89 and 90, the top two category 2 ids.
     */
    private boolean isSpecialId(int missionId) {
        int spare = 0;
        if ((missionId >= 100 && missionId <= 118) || (missionId >= 89 && missionId <= 90)) {
            spare = 1;
        }
        return spare == 1;
    }

	/*
	 * Runs a game canvas that turns raw key bits into edge-triggered presses, moves between screens
	 * from menu selections and chooses briefing actions from save-buffer flags. It also wraps and
	 * draws text and paces the frame loop. It rebuilds a mission map image by rewriting the palette of
	 * a bundled PNG in place, then recomputing that chunk's CRC-32 before decoding it. Most decisions
	 * read or change state held in the shared gameData and renderer objects. Because the PNG bytes are
	 * cached in mapData, each rebuild overwrites the previous palette instead of starting from a fresh
	 * copy.
	 */
	/**
	 * Colours each palette entry from its item's state, then repaints the entries for the current
	 * slots. The last index, 6, replaces every slot colour whenever frame is odd, so calls that
	 * alternate the frame's parity make those entries alternate.
	 */
	private void createMapImage(int frame) {
		try {
			int[] colors = { 4471941, 15127912, 12885504, 9069568, 3156032, 14945061, 0 };

			int state;
			byte red;
			if (mapData == null) mapData = readResource("/effects.png");
			// palette colours start past the PLTE tag and its first entry
			int paletteStart = 0;

			// paletteStart ends up seven bytes past the last PLTE tag found, so paletteStart - 11 is
			// that chunk's length field, which fixChunkCrc expects.
			for (int i = 0; i < (mapData.length); i++)
				if (mapData[i] == 80 && mapData[i + 1] == 76 && mapData[i + 2] == 84 && mapData[i + 3] == 69)
					paletteStart = i + 4 + 3;

			int pos = paletteStart;

			// Item ids are 1-based, so item i + 1 owns palette entry i. Each colour's high, middle
			// and low bytes are written in that order.
			for (int i = 0; i < 118; i++) {
				state = getMissionState(i + 1);
				if ((state == 4) && (getCategory(i + 1) == 2))
					state = 6;
				red = (byte) (colors[state] >> 16 & 0xFF);
				final byte green = (byte) (colors[state] >> 8 & 0xFF);
				final byte blue = (byte) (colors[state] & 0xFF);
				mapData[pos++] = red;
				mapData[pos++] = green;
				mapData[pos++] = blue;
			}

			// Slot overrides run after the base pass so they win. A slot whose bonus is chosen
			// paints its bonus id instead of its item id.
			for (int i = 0; i < slotCount; i++) {
				state = getMissionState(missionIds[i]);
				if (cursorRow[0] == i)
					state = 5;
				final int id;
				if (bonusChosen[i]) {
					id = bonusIds[i] - 1;
					state = 5;
				} else {
					id = missionIds[i] - 1;
				}
				if (frame % 2 == 1)
					state = 6;
				red = (byte) (colors[state] >> 16 & 0xFF);

				final byte green = (byte) (colors[state] >> 8 & 0xFF);
				final byte blue = (byte) (colors[state] & 0xFF);
				mapData[paletteStart + id * 3] = red;
				mapData[paletteStart + id * 3 + 1] = green;
				mapData[paletteStart + id * 3 + 2] = blue;
			}
			fixChunkCrc(mapData, paletteStart - 8 - 3);
			textureImage = Image.createImage(mapData, 0, mapData.length);
		} catch (Exception e) {
			logError("CreateMissonMapPlt: " + e);
		}
	}

	/**
	 * Checks an item against the equipment rule, and every rule not listed allows all items. For
	 * example, rule 3 with asCharacter accepts only item 2, so item 1 returns false. Rule 8
	 * rejects 6 and 7 whatever asCharacter is.
	 */
	public boolean isItemAllowed(final int rule, final int item, final boolean asCharacter) {
		switch (rule) {
			case 1:
				if (asCharacter && item != 50)
					return false;
				if (item == 5)
					return false;
				break;
			case 2:
				if (asCharacter && item != 51)
					return false;
				if (item == 5)
					return false;
				break;
			case 3:
				if (asCharacter && item != 2)
					return false;
				break;
			case 4:
				if (asCharacter && item != 1)
					return false;
				break;
			case 5:
				if (asCharacter && item != 0)
					return false;
				break;
			case 6:
				if (asCharacter && item == 50)
					return false;
				if (item == 5 || item == 6 || item == 7)
					return false;
				break;
			case 7:
				if (asCharacter && item == 50)
					return false;
				if (item == 5)
					return false;
				break;
			case 8:
				if (item == 6 || item == 7)
					return false;
				break;
			case 9:
				if (asCharacter && item != 51)
					return false;
				if (item == 5 || item == 6 || item == 7)
					return false;
				break;
			case 10:
				if (asCharacter && item != 50)
					return false;
				if (item == 5 || item == 6 || item == 7)
					return false;
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Fills rewardItems from rewardCount for up to three entries. resolveAction always gets the
	 * same level, so any change between iterations comes from the setItem calls. It stops on a
	 * negative action, stops on 39 unless it is the first row, and stops after storing 36 or 37.
	 */
	public void collectRewards() {
		for (int i = 0; i < rewardItems.length; i++) {
			final int action = resolveAction(renderer.level);

			if (!((action < 0) || ((action == 39) && (rewardCount != 0)))) {
				rewardItems[rewardCount] = action;
			} else
				break;

			if (((action >= 8) && (action <= 16)) || (action == 38))
				gameData.setItem(action);
			else if ((action == 46) || (action == 47) || (action == 39))
				gameData.setItem(action);
			else
				gameData.setItem(action);

			rewardCount++;

			if ((action == 36) || (action == 37))
				break;
		}
	}

	public void giveAllItems() {
		for (int i = 0; i <= 47; i++)
			gameData.setItem(i);
	}

	/**
	 * Writes 4 into save bytes 103 to 221, which is 119 entries, before storing the two defaults
	 * and the item flag.
	 */
	public void unlockAllMissions() {
		for (int i = 103; i < 222; i++)
			gameData.saveBuffer[i] = 4;
		gameData.writeInt(329, 10);
		gameData.writeInt(325, 90);
		gameData.setItem(38);
	}

	/**
	 * Tries candidates in a fixed priority: the keyMap entry, then 36, 37, 46, 47 and finally 39.
	 * A candidate is taken only if isUnlocked passes. keyMap has 19 entries, so the lookup covers
	 * keys 100 to 118.
	 */
	public int resolveAction(final int key) {
		int action = -1;

		final int[] keyMap = { 2, 14, 40, 0, 38, 8, 1, 13, 41, 11, 9, 3, 12, 15, 10, 1, 16, 45, 4 };

		if (isSpecialId(key)) {
			if (key >= 100 && isUnlocked(keyMap[key - 100])) {
				action = keyMap[key - 100];
			}
			if ((action == -1) && isUnlocked(36))
				if (GameData.characters[renderer.character][0] == 6)
					action = 36;

			if ((action == -1) && isUnlocked(37))
				if (GameData.characters[renderer.character][0] == 7)
					action = 37;

			// Counts save bytes 203 to 221 that are at least 2. For example, three such bytes give
			// 46, while 47 needs all 19.
			if ((action == -1) && isUnlocked(46)) {
				int count = 0;
				for (int j = 100; j <= 118; j++)
					if (gameData.saveBuffer[103 + j] >= 2)
						count++;
				if (count >= 3)
					action = 46;
			}

			if ((action == -1) && isUnlocked(47)) {
				int count = 0;
				for (int j = 100; j <= 118; j++)
					if (gameData.saveBuffer[103 + j] >= 2)
						count++;
				if (count >= 19)
					action = 47;
			}

			if ((action == -1) && !retrying && isUnlocked(39))
				action = 39;
		}

		if (action < 0)
			return -1;

		return action;
	}

	/**
	 * Returns true exactly when gameData does not report the id through hasItem.
	 */
	public boolean isUnlocked(final int id) {
		if (!gameData.hasItem(id))
			return true;
		else
			return false;
	}

	/**
	 * A press of the 0x20000 bit takes precedence over 0x40000. Either one records the target in
	 * mainScreen, sets nextScreen to 98 and restarts step and shownScreen. Target 99 quits.
	 */
	public void onMenuSelect(final int start, final int end) {
		if ((start >= 0) && ((keyPressed & 0x20000) != 0)) {
			nextScreen = 98;
			mainScreen = start;
			step = (shownScreen = 0);

			if (start == 200) {
				cursorRow[0] = 1;
				setMessage(0, gameData.allText[317]);
				setMessage(1, "");
			}

			if (start == 99) {
				BioMain.instance.quit();
			}
		} else if ((end >= 0) && ((keyPressed & 0x40000) != 0)) {
			nextScreen = 98;
			mainScreen = end;
			step = (shownScreen = 0);

			if (end == 99) {
				BioMain.instance.quit();
			}
		}
	}

	public void releaseResources() {
		previewImage = null;
		gameData.resetAll();
		if (images != null) {
			for (int i = 0; i < images.length; i++)
				images[i] = null;

			images = null;
		}
		gameData.clearMessages();
		renderer.dataBuffer = null;
		renderer.bitmapB = null;
		System.gc();
	}

	/**
	 * Returns true if there are no matching entries, and false as soon as one action mapped to
	 * item lacks its resource file.
	 */
	public boolean hasItemFiles(final int item) {
		for (int j = 0; j < gameData.actionIds.length; j++)
			if ((gameData.actionIds[j] == item) && !gameData.resourceExists(gameData.getFileName(j)))
				return false;

		return true;
	}

	private long lastSecondMark = 0L;
	private long nowMillis = 0L;
	private long framesThisSecond = 2L;
	private long frameStartMs = 0L;
	private long lastFps = 20L;

	/**
	 * frameStartMs first holds the previous frame's end time and is turned into the elapsed time
	 * here. For example, a 50 ms delay with 30 ms elapsed sleeps 20 ms, while an overrun still
	 * sleeps 2 ms. Once per second it moves framesThisSecond into lastFps and sets renderer.secondTick. If
	 * the clock runs backwards, the mark is reset.
	 */
	private void throttleFrame() {
		nowMillis = System.currentTimeMillis();

		if ((nowMillis - lastSecondMark) >= 1000) {
			lastFps = framesThisSecond;
			framesThisSecond = 0L;
			lastSecondMark = System.currentTimeMillis();
			renderer.secondTick = true;
		} else if ((nowMillis - lastSecondMark) < 0L) {
			lastSecondMark = nowMillis;
		}
		frameStartMs = nowMillis - frameStartMs;
		if (frameStartMs < frameDelayMs) {
			try {
				Thread.sleep(frameDelayMs - frameStartMs);
			} catch (final InterruptedException e) {
				logError("trouble in fps update");
			}
		} else {
			try {
				Thread.sleep(2);
			} catch (final InterruptedException e) {
				logError("trouble in fps update");
			}
		}
		frameStartMs = System.currentTimeMillis();
	}

	private void clearHooks() {
	}

	public void drawText(Graphics g, String text, int x, int y) {
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Returns the number of lines so callers can advance y by lines times renderer.lineHeight.
	 */
	public int drawWrappedText(Graphics g, String text, int x, int y, int width) {
		String[] lines = wrapText(text, width, renderer.font);
		for (int i = 0; i < lines.length; i++) {
			drawText(g, lines[i], x, y + i * renderer.lineHeight);
		}
		return lines.length;
	}

	public int drawTextLines(Graphics g, String text, int y, int width) {
		String[] lines = wrapText(text, width, renderer.font);
		for (int i = 0; i < lines.length; i++) {
			drawCenteredText(g, lines[i], y + i * renderer.lineHeight);
		}
		return lines.length;
	}

	public void drawCenteredText(Graphics g, String text, int y) {
		drawText(g, text, (getWidth() - renderer.font.stringWidth(text)) / 2, y);
	}

	/**
	 * Breaks at the last space once the text since lineStart reaches maxWidth, and always breaks
	 * at a newline. A newline whose line is already too wide emits two lines. The shared
	 * stringTable limits the result to 32 lines.
	 */
	public final String[] wrapText(final String s, final int maxWidth, final Font font) {
		int lastSpace = 0;
		int lineStart = 0;
		int count = 0;

		stringTable = new String[32];

		for (int i = 0; i < s.length(); i++) {
			if ((s.charAt(i) == ' ') || (s.charAt(i) == '\n')) {
				if (s.charAt(i) == '\n') {
					if (font.stringWidth(s.substring(lineStart, i)) >= maxWidth) {
						stringTable[count++] = s.substring(lineStart, lastSpace);
						lineStart = lastSpace + 1;
					}
					stringTable[count++] = s.substring(lineStart, i);
					lineStart = i + 1;
					lastSpace = i;
				} else if (font.stringWidth(s.substring(lineStart, i)) >= maxWidth) {
					stringTable[count++] = s.substring(lineStart, lastSpace);
					lineStart = lastSpace + 1;
					lastSpace = i;
				} else {
					lastSpace = i;
				}
			}
		}
		// The rest of the text is split at the last space too when it is too wide.
		if (font.stringWidth(s.substring(lineStart)) >= maxWidth) {
			stringTable[count++] = s.substring(lineStart, lastSpace);
			lineStart = lastSpace + 1;
		}
		stringTable[count++] = s.substring(lineStart);

		final String[] result = new String[count];
		System.arraycopy(stringTable, 0, result, 0, result.length);
		return result;
	}

	/**
	 * keyState carries the current raw key bits. keyPressed keeps only the bits that were
	 * not held before. For example, a held 0x20000 and a current 0x60000 give keyPressed 0x40000.
	 */
	public void updateKeyState() {
		keyPressed = (keyState & (keyState ^ keyHeld));
		prevKeyState = keyHeld;
		keyHeld = keyState;
	}

	/**
	 * Vibrates for 40 ms, or passes 0 to stop. Any failure from the display is ignored.
	 */
	public void setVibration(boolean on) {
		try {
			if (on != false) {
				Display.getDisplay(BioMain.instance).vibrate(40);
			} else {
				Display.getDisplay(BioMain.instance).vibrate(0);
			}
		} catch (Exception e) {
		}
	}

	public void logError(String msg) {
	}

	private void drawLanguageMenu(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		int y;
		for (int i = 0; i < 5; i++) {
			// Spaces the five entries by a sixth of the height. For example, a height of 240 puts
			// them at y 32, 72, 112, 152 and 192, and the language entry uses style 0.
			y = (getHeight() / 6) * (i + 1) - 8;
			renderer.drawTextCentered(g, gameData.languages[i].toUpperCase(), y, (language == i) ? 0 : 1);
		}
	}

	/**
	 * Reads the whole stream in one read sized by available(). It returns null if opening or
	 * reading fails.
	 */
	public byte[] readResource(String path) {
		byte[] data = null;
		DataInputStream is = null;
		try {
			is = new DataInputStream(GameCanvas.class.getResourceAsStream(path));
			data = new byte[is.available()];
			is.read(data);
		} catch (Exception e) {
			logError("getImageAsBytes: " + e);
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		return (data);
	}


	public byte[] mapData = null;

	/**
	 * Rounds the stored length down to whole three-byte entries. It computes the CRC over the type
	 * and data, then writes it right after the data. For example, a length of 354 hashes position
	 * + 4 up to position + 362 and stores the CRC at position + 362.
	 */
	public void fixChunkCrc(byte[] pngBuff, int position) {
		byte[] size = new byte[4];
		for (int q = 0; q < 4; q++)
			size[q] = pngBuff[position + q];
		int chunkSize = readBigEndianInt(size);
		chunkSize /= 3;
		byte[] crc = computeCrcBytes(pngBuff, position + 4, position + 8 + chunkSize * 3);
		for (int q = 0; q < 4; q++)
			pngBuff[position + 8 + chunkSize * 3 + q] = crc[q];
	}
	public long[] crcTable = new long[256];
	public boolean crcTableReady = false;

	/**
	 * Builds the standard reflected CRC-32 table from polynomial 0xEDB88320, one entry per byte
	 * value.
	 */
	private void initCrcTable() {
		for (int n = 0; n < 256; ++n) {
			long c = n;
			for (int k = 0; k < 8; ++k) {
				if ((c & 1L) != 0L) {
					c = (0xEDB88320L ^ (c >> 1));
				} else {
					c = c >> 1;
				}
			}
			this.crcTable[n] = c;
		}
		this.crcTableReady = true;
	}

	/**
	 * len is an exclusive end index, not a count. The table is built lazily on first use.
	 */
	private long updateCrc(long crc, byte[] buf, int offset, int len) {
		long c = crc;
		if (!this.crcTableReady) {
			initCrcTable();
		}
		for (int n = offset; n < len; ++n) {
			c = this.crcTable[(int) ((c ^ buf[n]) & 0xFFL)] ^ (c >> 8);
		}
		return c;
	}

	/**
	 * Starts from all ones and inverts the result at the end, as PNG CRC-32 requires, then returns
	 * the four bytes most significant first.
	 */
	private byte[] computeCrcBytes(byte[] pngBuff, int offset, int len) {
		long c = 0xFFFFFFFFL;
		c = updateCrc(c, pngBuff, offset, len);
		c ^= 0xFFFFFFFFL;
		byte[] crc = new byte[4];
		crc[3] = (byte) (c);
		crc[2] = (byte) (c >> 8);
		crc[1] = (byte) (c >> 16);
		crc[0] = (byte) (c >> 24);
		return crc;
	}

	/**
	 * Decodes the four bytes as a big-endian int. It returns 0 if the stream throws, for example
	 * when fewer than four bytes are supplied.
	 */
	public int readBigEndianInt(byte[] b) {
		try {
			return new DataInputStream(new ByteArrayInputStream(b)).readInt();
		} catch (IOException e) {
		}
		return 0;
	}
}
