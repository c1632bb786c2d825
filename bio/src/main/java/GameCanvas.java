import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{
	private int nextScreen;
	public  boolean active = false;
	private int step;
	private int loadCounter = 0;
	private static String [] stringTable;
	
	private int subState;
	private int frameTimer;
	private int animFrame;
	private int menuState;
	public  int animFrame2 = 0;
	private int mainScreen;
	
	private int frameTick = 0;
	private int slotTick = 0;
	private int spawnCount = 0;
	private int colorIndex = 0;
	private int loadedFlag = 0;
	private int bonus = 0;
	private int lastResult = 0;
	
	public 	Image[] spriteImages;
	public 	Image cursorImage;
	public 	int [] counters = new int[8];
	
	public 	int maxMissions = 2;
	public  int itemId = 0;
	public 	boolean timerEnabled = true;
	public  int money = 0;
	public 	int bestScore = 0;
	public  int newRank = 0;
	public 	byte [] byteBuffer = new byte[10];
	public 	byte [] bagItems = new byte[15];
	public 	byte selectedSlot = -1;
	public 	byte slotIndex = 0;
	
	public 	int [] itemIds = new int[3];
	public 	int [] itemTypes = new int[3];
	public 	int [] itemCounts = new int[3];
	public 	int [] bonusIds = new int[3];
	public 	boolean [] itemActive = new boolean[3];
	public 	boolean [] missionChosen = new boolean[3];
	public 	int slotCount = 0;
	public 	int slotTotal = 0;
	
	public 	int [] cursorCol = new int[5];
	public 	int [] cursorRow = new int[5];
	public 	int [] missionOptions = new int[14];
	public 	boolean [] unlockedFlags = new boolean[8];
	
	public 	int [] counts = new int[4];
	public 	int [] multipliers = new int[4];
	public 	int hintIndex = 0;
	public 	byte lastSlot = 0;
	public 	int subMode = 0;
	public 	int menuCursor = 0;
	public 	int menuScroll = 0;
	public 	int menuTimer = 0;
	
	private long defaultFrameDelay = 58L;
	private long frameDelayMs = defaultFrameDelay;
	private long nextFrameTick = 0L;
	private long frameStartTime = 0L;
	private long minFrameDelay = 2L;
	private long frameEndTime = 0L;
	private long maxFrameDelay = 20L;
	
	public  GameState renderer;
	public  GameData gameData;
	
	public 	int keyPressed = 0;
	public 	int keyHeld = 0;
	public 	int inputHold = 0;
	
	public 	boolean resumeRequested = false;
	public 	int pageIndex = 0;
	public 	int lineIndex = 0;
	public 	int [] slotScores = new int[3];
	public 	boolean continueFlag = false;
	public 	int resultTimer = 0;
	public 	int [] highScores = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public 	int briefingScroll = 0;
	public 	String [] messages;
	public 	byte [] bagCounts = new byte[15];
	
	private int scrollPos = 0;
	private int visibleRows = 11;
	private int rowCount;
	private int [] palette = {4471941, 15127912, 12885504, 9069568, 3156032, 14945061};
	
	private boolean flashOn = false;
	private int textWidth;
	private int screenHeight;
	
	public 	boolean debugEnabled = false;
	public 	int introTimer = 0;
	
	public 	int [][] layoutTable = {{10, 12, 66, 111, 156}, {38, 85, 68, 43, 68}, {0, 38, 123, 191, 234}};
	public 	int debugCursor = 0;
	public 	String [] debugMenu = {"1: Print Debug", "2: Win mission", "3: Get all items", "4: Unlock all missions",
			"5: Infinite ammo", "6: Invincible", "7: Stop Timer", "8: clear memory", "", "9: Return to game"};
	public 	boolean [] debugOptions = {false, false, false, false, false};
	public 	int popupX;
	public 	int popupY;
	
	private String currentText = null;
	private String [] wrappedLines = null;
	private String [] lineBuffer = new String[5];
	private int lineCount;
	private int textOffset = 0;
	private int textTimer = 0;
	private int [] lineWidths = null;
	
	public 	int fadeLevel = 0;
	public 	byte [] resourceData = null;
	public 	int chapterIndex = 0;
	public 	long [] lookupTable = new long[256];
	public 	boolean tableReady = false;
	
	public GameCanvas()
	{
		renderer = new GameState(this);
		gameData = new GameData(this);
		
		setFullScreenMode(true);
		animFrame = -2;

		gameData.loadGame(0, 356212);
		renderer.onStageLoad(gameData);
		
		renderer.level = 0;

		for(int i = 0; i < 10; i++) byteBuffer[i] = -1;
		for(int i = 0; i < 15; i++) bagItems[i] = -1;
		
		slotCount = 0;
		
		for(int i = 0; i < 3; i++)
		{
			itemIds[i] = 0;
			itemTypes[i] = 0;
			itemCounts[i] = 0;
			bonusIds[i] = 0;
			missionChosen[i] = false;
			itemActive[i] = false;
		}
		
		messages = new String[2];
		
		setMessage(0, "");
		setMessage(1, "");
		
		renderer.reset(gameData);
		
		nextScreen = -2;
		
		textWidth = super.getWidth();
		screenHeight = super.getHeight();
		
		try {cursorImage = Image.createImage("/logo.png"); } catch(IOException e){logError("Loading logo: "+e);}
		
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
		briefingScroll |= keyToMask(keyCode);
	}
	
	public void keyReleased(int keyCode)
	{
		briefingScroll ^= keyToMask(keyCode);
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
			case 2:			updateIntro(); break;
			case -3:		runQuitDelay(); break;
			case 5:			updateFadeOut(); break;
			case -1:		runMainMenu(); break;
			case -2:		runIntroDelay(); break;
			case 16:		runMissionSelect(); break;
		
			case 98:
				releaseResources();
				nextScreen = mainScreen;
				break;
	
			case 100: clearHooks(); break;
			
			case 12:		updateLoadLevel(); break;
			case 11:		updateResult(); break;
			case 9:			updateDeployment(); break;
			case 7:			updateLoadout(); break;
			case 6:			updateGameMenu(); break;
			case 10:		updateSquadSelect(); break;
			case 15:		updateBriefing(); break;
			case 4:			updateMainState(); break;
			case 201:		handleDebugInput(); break;
			case 200:		updateIntro2(); break;
			case 3:			runLoadFlow(); break;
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
		boolean reversed = renderer.isReversed;
		
		renderer.stopAllSounds();
		
		renderer.isReversed = reversed;
		
		if(nextScreen == 4)
		{
			if(step == 1 && renderer.nextState == 4)
			{
				renderer.fireLatch = true;
				
				renderer.nextState = 7;
				
				renderer.menuPhase = 0;
				renderer.paused2 = false;
				renderer.loadStep = 0;
				
				renderer.restartState();
			}
		}
		
		briefingScroll = 0;
	}
	
	public void showNotify()
	{
	}
	
	public int getWidth()
	{
		return textWidth;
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
			chapterIndex = gameData.readLanguage(); //get the language
			
			nextScreen = -1;
			step = 0;
			animFrame = -1;
			
			frameTimer = 0;
			introTimer = 0;
		}
		
	}
	
	private void runQuitDelay()
	{
		animFrame = -3;
		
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
		g.fillRect(0, 0, textWidth, screenHeight);
		
		introPause--;
		
		int c, j, l = 0, rowHeight = 18;
		
		for(j = 0; j < introStrings[chapterIndex].length; j++) l += introStrings[chapterIndex][j].length();
		
		if(introPause <= 0 || introPosition >= l)
		{
			introPosition++;
			introPause = Math.abs(random.nextInt() % 4);
		}
		
		String s [] = introStrings[chapterIndex];
		
		c = 0; j = 0;
		
		int k = (screenHeight - (s.length * rowHeight)) / 2;
		
		k += 4;
		
		int shown = introPosition;
		
		if(introPosition < l + 16)
		{
			if(shown > l) shown = l;
			
			for(int i = 0; i < s.length; i++)
			{
				int x = (textWidth - renderer.textWidth(s[i], 0)) / 2;
				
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
	private void runMainMenu()
	{
		if((keyPressed & 0x1000) != 0) chapterIndex--;
		else if((keyPressed & 0x8000) != 0) chapterIndex++;
		
		if(chapterIndex < 0) chapterIndex = 4;
		else if(chapterIndex >= 5) chapterIndex = 0;
		
		if((keyPressed & 0x10000) != 0)
		{
			gameData.saveLanguage(chapterIndex);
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
					
					renderer.gameMode = gameData.saveBuffer[2];
					renderer.aimAngle = gameData.saveBuffer[3];
					
					renderer.stageIndex = gameData.saveBuffer[100];
					renderer.angleStep = gameData.saveBuffer[101];
					
					loadCounter = 0;
					
					animFrame = 11;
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
				
					int missionId;
				
					for(int i = 0; i < this.gameData.selectedIds.length; i++)
					{
						missionId = this.gameData.selectedIds[i];
						
						if(isMissionDone(gameData.selectedIds[i]))
						{
							int k = this.gameData.saveBuffer[337 + gameData.indexOf(missionId)];
							
							if(k < 1) continue;
		
							gameData.setItem(missionId);
						}
					}
					
					step = 99;
					return;
	
				case 99:
					renderer.stopAllSounds();
					gameData.writeRecord(2, null);
					System.gc();
					
					nextScreen = 1;
					animFrame = 0;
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
				
				subMode = 0;
				
				animFrame = 1;
				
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
			
				maxMissions = 2;
				
				subMode = stepIndexUpDown(subMode, maxMissions);
				
				if((keyPressed & 0x10000) != 0)
				{
					cursorRow[0] = 0;
					
					switch(subMode)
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
			
				maxMissions = 1;
				
				subMode = stepIndexUpDown(subMode, maxMissions);
				
				if((keyPressed & 0x10000) != 0)
				{	
					switch(subMode)
					{
						case 0: subMode = 1; step = 99; break;
						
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
				
				animFrame = 0;
				active = false;

				step++;
				break;
				
			case 100:
				
				previewImage = null;
				
				gameData.saveBuffer[0] = 1;
				
				switch(subMode)
				{
					case 0:
					
						if(gameData.readInt(329) > 0)
						{
							renderer.onStageUpdate(gameData, GameData.animFrames[renderer.stageIndex][0]);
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
		
		try {((MIDlet)BioMain.instance).platformRequest("http://portal.example");}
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
	
	private void runMissionSelect()
	{
		switch(step)
		{
			case 0:
				
				renderer.stageIndex = 0;
				renderer.angleStep = 0;
				
				renderer.playEffect(4);
				
				previewImage = gameData.createImage(gameData.loadResource(36, GameData.animFrames[renderer.stageIndex][0]));
				
				cursorCol[0] = 0;
				cursorCol[1] = 0;
				
				missionOptions[0] = 0;
				
				if(gameData.hasItem(35)) missionOptions[1] = 6; else missionOptions[1] = -1;
				if(gameData.hasItem(36)) missionOptions[2] = 7; else missionOptions[2] = -1;
				if(gameData.hasItem(37)) missionOptions[3] = 8; else missionOptions[3] = -1;
				missionOptions[4] = 0;
				
				animFrame = 21;
				
				step++;
				
				setMessage(0, gameData.allText[317]);
				setMessage(1, "");
				
				break;
			
			case 1:
				
				if((keyPressed & 0x10000) != 0)
				{
					if(missionOptions[cursorCol[0]] >= 0)
					{
						animFrame = 0;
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
					
					renderer.angleStep = cursorCol[1];
				}
				
				onMenuSelect(1, -1);
				
				break;
			
			case 99:
				setMessage(0, "");
				setMessage(1, "");
				
				animFrame = 0;
				active = false;

				step++;
				break;
				
			case 100:
			
				renderer.busy = true;
				
				previewImage = null;
				renderer.onStageEnd();
				
				for(int i = 0; i < GameData.animFrames.length; i++)
				{
					if(GameData.animFrames[i][0] == (byte)missionOptions[cursorCol[0]])
					{
						renderer.stageIndex = i;
						break;
					}
				}
				
				switch(GameData.animFrames[renderer.stageIndex][0])
				{
					case 6: renderer.angleStep = 4; break;
					case 7: renderer.angleStep = 5; break;
					case 8: renderer.angleStep = 6; break;
				}
				
				gameData.saveBuffer[100] = (byte)renderer.stageIndex;
				gameData.saveBuffer[101] = (byte)renderer.angleStep;
				
				step++;
				
				System.gc();
			
				break;
			
			case 101:
			
				renderer.onStageUpdate(gameData, GameData.animFrames[renderer.stageIndex][0]);
			
				renderer.stopAllSounds();
				
				renderer.busy = false;
				
				nextScreen = 2;
				animFrame = 0;
				step = 0;
				
				loadCounter = 0;
				
				System.gc();
				
				break;
				
		}
	}
}
