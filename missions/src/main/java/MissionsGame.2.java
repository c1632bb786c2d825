import com.telrivia.fullscreen.FullCn;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public class MissionsGame extends FullCn implements Runnable
{
	private MissionsMIDlet midlet;
    private int screenHeight;
    private int screenWidth;
    private int baseY;
    private int panelHeight;
    
    /**
     * Contador de ticks do loop.
     */
    private int frameCount;
    
    private boolean paused;
	
	private long startTime;
	private long lastTickTime;
	private long lastFrameTime;
	private long sleepTime;
	private int deltaTime;

	public String[] lines;
	
	public byte level = 2;

	/**
	 * Permite vibrar o aparelho nos alertas.
	 */
    private boolean active = true; 
    
    /**
     * Indica se existe um jogo em andamento para continuar.
     */
    private boolean active3;
	
	private byte startStage;
	private byte cursor;
	
	private Image background;
	/**
	 * Slots by index: 0 elz, 1 esz, 2 elh, 3 esh, 4 en, 5 civ.
	 */
	private Image[] frames;
	private Image[] icons;
	private Image titleImage;
	private Image buttonImage;
	private Image bannerImage2;
	private Image logoImage;
	private Image panelImage;
	private Image bdgImage;
	private Image addImage;
	private Image boxImage;
	
	private byte screenId;
	
	/**
	 * Estágio da tela atual.
	 */
	private byte phase;
	
	/**
	 * Tela para onde se volta.
	 */
	private byte colCount;
	
	/**
	 * Tela pendente, aplicada no início do próximo tick.
	 */
	private byte nextScreen;
	
	public int[][] grid;
	
	private int[] layoutSizes = {16,16,60,60,72,0};
	
	private static final byte[][] spriteRects = new byte[][]
    	        {
    				{19,2,28,28,35,11},
                    {19,7,28,30,27,14},
                    {50,32,60,51,26,41},
                    {37,24,47,41,26,33},
                    {59,23,69,53,26,32},
                    {28,15,39,48,26,31}
    	        };
	
	private byte menuTop;
	private byte menuCol;
	private byte interval = 15;
	private byte boss;
	private int columns = 4;
	public int cellHeight = 10;
	private int pauseTicks;
	private int combo = 0;
	
	private static final byte[][] damageTable = new byte[][]
	    	{
	    		{34,50,16,100,50},
    			{34,50,16,100,50},
        		{20,34,16,100,50},
        		{20,34,16,100,50},
        		{6,12,3,25,10},
        		{100,100,100,100,100}
	    	};	
	
	private int difficulty;
	private int cursorIndex;
	private int bobTimer;
	private int idleTimer;
	private int attackMode;
	
	public byte attackBonus;
	public byte defenseBonus;
	public byte hintUsed;
	public byte backupA;
	public byte backupB;
	public byte backupC;
	
	private boolean[] solvedFlags;
	
	private byte cursorPos;
	
	private byte lastLevel;
	
	private boolean animating;
	
	/**
	 * Entries 0 and 2 bound cursorPos on the level screen. -1 marks an entry as unset.
	 */
	private byte[] keyStates = new byte[3];
	/**
	 * Allocated with 52 entries when the state loads, and indexed by cursorPos (kept within 1 to
	 * 49).
	 */
	private byte[] stageStatus;
	private boolean isFocused;
	
	/**
	 * Opção selecionada no menu atual.
	 */
	private byte menuIndex;
	
	/**
	 * Número de opções no menu atual.
	 */
	private byte menuSize;
	
	private boolean letterSelecting;
	private byte boardX;
	private byte ammo;
	private byte cellW;
	private byte subMenu;
	
	private int frameCounter = 0;
	private int pendingTicks;
	
	public String[] labels;
	public byte language = 0;
	
	public String[] helpLines;
	public String[] aboutLines;
	public String[] bootLines;
	private SoundPlayer soundPlayer;
	private int pressedKey;
	public boolean cheatMode = false;

	
	/**
	 * Keeps in frames only the images that the current stage's wave type needs, and only the icon
	 * for the current difficulty. Everything unneeded is dropped and collected before anything is
	 * loaded, so the new images can use the freed heap. Wave types outside 0 to 9 leave frames
	 * untouched. A failed load is swallowed and leaves the remaining slots null.
	 */
	private void reloadLevelImages()
	    {
	    	try
	    	{
	    		lines = null;
	    		
	    		// Liberando as imagens que a fase atual não usa
	    		switch(waveConfig[cursorPos][0])
	    		{
	    			case 0:
	    			case 7:
	    				frames[2] = null;
			    		frames[3] = null;
			    		frames[4] = null;
			    		frames[5] = null;
	    				break;
	    			
	    			case 1:
	    			case 8:
	    				frames[0] = null;
			    		frames[1] = null;
			    		frames[4] = null;
			    		frames[5] = null;
	    				break;
	    			
	    			case 2:
			    		frames[3] = null;
			    		frames[4] = null;
			    		frames[5] = null;
	    				break;
	    			
	    			case 3:
	    				frames[0] = null;
			    		frames[1] = null;
			    		frames[4] = null;
	    				break;
	    			
	    			case 4:
			    		frames[4] = null;
			    		frames[0] = null;
			    		frames[3] = null;
			    		break;
	    			
	    			case 5:
			    		frames[0] = null;                        
			    		frames[1] = null;
			    		frames[2] = null;
			    		frames[3] = null;
			    		frames[5] = null; 
			    		break;

	    			case 6:
			    		  frames[0] = null;
			    		  frames[2] = null;
			    		  frames[3] = null;
			    		  frames[5] = null;
	    				break;
	    			
	    			case 9:
			    		frames[2] = null;
			    		frames[3] = null;
			    		frames[4] = null;
	    				break;
	    		}

	    		for(int i=0; i<icons.length; ++i)
	    		{
	    			if(i != difficulty)
	    				icons[i] = null;
	    		}
                
	    		// Call the gc to free up large blocks of contiguous
                // heap memory so you can re-load the images
	    		System.gc();
                // Short pause after System.gc() before the large allocations that follow.
                Thread.sleep(20);
	    		
	    		// Recarregando
	    		switch(waveConfig[cursorPos][0])
	    		{
	    			case 0:
	    			case 7:
	    				if(frames[0] == null)
	    					frames[0] = Image.createImage("/res/elz.png");
	    				
	    				if(frames[1] == null)
	    					frames[1] = Image.createImage("/res/esz.png");
	    				break;
	    			
	    			case 1:
	    			case 8:
	    				if(frames[2] == null)
	    					frames[2] = Image.createImage("/res/elh.png");
	    				
	    				if(frames[3] == null)
	    					frames[3] = Image.createImage("/res/esh.png");
	    				break;
	    				
	    			case 2:
	    				if(frames[0] == null)
	    					frames[0] = Image.createImage("/res/elz.png");
	    				
	    				if(frames[1] == null)
	    					frames[1] = Image.createImage("/res/esz.png");
	    				
	    				if(frames[2] == null)
	    					frames[2] = Image.createImage("/res/elh.png");
	    				break;
	    				
	    			case 3:
	    				if(frames[5] == null)
	    					frames[5] = Image.createImage("/res/civ.png");
	    				
	    				if(frames[2] == null)
	    					frames[2] = Image.createImage("/res/elh.png");
	    				
	    				if(frames[3] == null)
	    					frames[3] = Image.createImage("/res/esh.png");
	    				break;
	    			
	    			case 4:
	    				if(frames[5] == null)
	    					frames[5] = Image.createImage("/res/civ.png");
	    				
	    				if(frames[1] == null)
	    					frames[1] = Image.createImage("/res/esz.png");
	    				
	    				if(frames[2] == null)
	    					frames[2] = Image.createImage("/res/elh.png");
	    				break;
	    				
	    			case 5:	 		
    			    	if(frames[4] == null)
                            frames[4] = Image.createImage("/res/en.png");
    			    	break;
    			    	
	    			case 6:
	    				if(frames[1] == null)
                            frames[1] = Image.createImage("/res/esz.png");  
	    				
                        if(frames[4] == null)
                            frames[4] = Image.createImage("/res/en.png");
	    				break;
	    				
	    			case 9:
	    				if(frames[5] == null)
	    					frames[5] = Image.createImage("/res/civ.png");  
	    				
                        if(frames[0] == null)
                            frames[0] = Image.createImage("/res/elz.png"); 
	
	    				if(frames[1] == null)
                            frames[1] = Image.createImage("/res/esz.png");
	    				break;
	    		}
	    		
                if(icons[difficulty] == null)
                {
                    // Icon files are numbered from 1: difficulty 0 loads /res/w1.png.
                    icons[difficulty] = 
                    		Image.createImage("/res/w"+(difficulty+1)+".png");
                }

	    	}
	    	catch(Exception e)
	    	{	    
	    	}
	    }
	    
	    /**
	     * Requires stageStatus to hold at least 52 entries. Only stage 1 gets status 1, which is
	     * one of the two values handleLevelSelect accepts for starting a stage.
	     */
	    private void resetLevelStatus()
	    {
	        for(int i = 0; i < 52; i++)
	        {
	            stageStatus[i] = 0;
	        }
	        
	        stageStatus[1] = 1;
	    }
	    
    private void buildHelpText()
    {
        // Each group is a heading followed by "[alt]"-prefixed lines, with an empty string between
        // groups. labels must reach index 92.
        helpLines = new String[22];
        helpLines[0] = labels[76];
        helpLines[1] = "[alt]" + labels[77];
        helpLines[2] = "[alt]" + labels[78];
        helpLines[3] = "";
        helpLines[4] = labels[79];
        helpLines[5] = "[alt]" + labels[80];
        helpLines[6] = "[alt]" + labels[81];
        helpLines[7] = "";
        helpLines[8] = labels[82];
        helpLines[9] = "[alt]" + labels[83];
        helpLines[10] = "[alt]" + labels[84];
        helpLines[11] = "";
        helpLines[12] = labels[85];
        helpLines[13] = "[alt]" + labels[86];
        helpLines[14] = "[alt]" + labels[87];
        helpLines[15] = "";
        helpLines[16] = labels[88];
        helpLines[17] = "[alt]" + labels[89];
        helpLines[18] = "";
        helpLines[19] = labels[90];
        helpLines[20] = "[alt]" + labels[91];
        helpLines[21] = "[alt]" + labels[92];
    }
    
    private void buildAboutText()
    {
        aboutLines = new String[5];
        // getAppProperty returns null for an attribute missing from both the descriptor and the
        // manifest.
        aboutLines[0] = midlet.getAppProperty("MIDlet-Name");
        aboutLines[1] = labels[136] + " " + midlet.getAppProperty("MIDlet-Version");
        aboutLines[2] = "";
        aboutLines[3] = labels[137];
        aboutLines[4] = labels[138];
    }
    
    public void run()
    {
        try
    	{
    		// Aplicando a troca de tela pendente.
        	if(nextScreen != 0 )
        	{    		
        		screenId = nextScreen;
        		nextScreen = 0;
        	}
        	onTick(pressedKey);	
        	handleInput();
        	handleRelease();
        	
                // lastTickTime keeps the start of the previous tick.
                lastTickTime = startTime;
        	    startTime = System.currentTimeMillis();        	   
                // frameCount and frameCounter both grow by one per tick.
                ++frameCount;
                ++frameCounter;
                
                // Cada tick vale 100ms.
                deltaTime = 100;
        	    
                switch(screenId)
                {
                    case 2:
                    	handleCharSelect();
                        break;
                    
                    case 3:
                        handleTitle();
                        break;
                        
                    case 4:
                    	handleLevelSelect();
                        break;
                    
                    case 28:
                    	// When the wait ends this leaves the switch. Otherwise it falls through
                    	// into case 6, so gameplay keeps updating during the wait. Screen 29 is
                    	// chosen only when isFocused is false and cursorPos is 37 to 48.
                    	if((pendingTicks += deltaTime) > 1400)
                    	{
                    		if(isFocused) 
                        		setScreen((byte) 8); 
                    		else
	                    		if((cursorPos > 36) && (cursorPos < 49))
	                    		{
	                    			setScreen((byte) 29);
	                    		}
	                    		else
	                        		setScreen((byte) 8);
                    		break;
                    	}
                    	// Enquanto espera, continua atualizando como na tela 6
               	    
               	    case 6:
               	        updateGameplay();
              	        break;
                        
                    case 7:
                        updateMenuChoice();
                        break;
                        
                    case 8:
                        updateMapCursor();
                        break;
                        
                    case 10:
                    	updateSplashExit();
                    	break;
             
                    case 11:
                    case 12:
                    case 13:
                        handlePuzzle();
                        break;
                        
                    case 14:
                        handleMenu();
                        break;
                        
                    case 15:
                        handleHelp();
                        break;
                        
                    case 16:
                    case 17:
                        handleAlert(); 
                        break;
                        
                    case 18:
               	        handleAbout();
                   	    break;
                   	 
                    case 19:
                    case 22:
                    case 23:
                    case 24:
                    case 32:
                        handleStageIntro();
                        break;
                	
                    case 20:
                    case 33:
                	    updateFlash();
                	    break;
                	
                    case 21:
                	    updateRoundStart();
                	    break;
                    
                    case 25:
                    case 26:
                	    updateState(deltaTime);
                	    break;
                    
                    case 27:
                    	loadStage();
            			phase++;
                        break;
                	
                    case 29:
                	    updateRetryEntry();
                	    break;
                	
                    case 30:
                	    updateStageIntro();
                	    break;
                	
                    case 31:
                	    handleRetry();
                	    break;
                	
                    case 34:
                	    updateTimedPrompt();
                	    break;
                    
                    case 35:
                        handleBoot();
                        break;
                
                    case 36:
                	    updateHelpScreen();
                	    break;
                }

                repaint();
                // Waits for the paint to finish, so the frame time measured below includes
                // drawing.
                serviceRepaints();
				
		Thread.sleep(1);
		
		if(soundPlayer != null)
		{
			soundPlayer.run();
		}
		
		lastFrameTime = System.currentTimeMillis();
	
		// The loading screen advances one phase per tick, so it sleeps only the minimum between
		// phases.
		if(screenId == 27)
		{
			sleepTime = 3L;
		}
		else
		{
			// Mantém cerca de 100ms por tick
			sleepTime = (100L - (lastFrameTime - startTime));
		}
		
		try
		{
			if( sleepTime >= 3L)
			{
				Thread.sleep(sleepTime);
			} 
			else 
			{
				Thread.sleep(3);
			}
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		
	    // Re-queues this same run() on the display thread, so each tick schedules the next one. A
	    // tick that throws before reaching this line is caught below and schedules nothing
	    // further.
	    Display.getDisplay(midlet).callSerially(this);
        }
        catch(Exception e)
        {
        }    	
	}
	
	 /**
	  * Screens 25 and 26 share these phases. Screen 25 loads the logo and fonts in phase 0, then
	  * languages and the saved state in phase 1, then opens screen 35 once pendingTicks reaches
	  * 1800 (18 ticks from zero). Screen 26 drops the stage images in phase 0, skips phase 1, and
	  * exits the MIDlet at 2500 (25 ticks).
	  */
	 private void updateState(int ticks)
	    {
	    	switch(phase)
	    	{
	    	case 0:
	    		if(screenId == 25)
	    		{
	    			try 
	    			{
	    				logoImage = Image.createImage("/res/logo.png");
					} 
	    			catch (IOException e) 
					{
						
					}
	    			
	    			loadFonts();
	
	    			phase = 1;
	    			break;
	    		}
	    		
	    		setLabel(0,"");
	    		setLabel(1,"");
	    			
	    		background = null;
	    		for(int i=0; i<6; ++i)
	    		{
	    			frames[i] = null;
	    		}
	    			
	    		System.gc();
	    			
	    		if(addImage == null)
	    		{
	    			try
	    			{
	    				addImage = Image.createImage("/res/add.png");
	    			}
	    			catch(Exception e)
	    			{
	    				
	    			}	
	    		}	    			
	    			
	    		// Pula o case 1
	    		phase = 2;
	    		break;
	    		
	    	case 1: // Carregar jogo salvo
	    		if(screenId == 25)
	    		{
	    			loadFonts();
	    			loadLanguages();
	    			
	    	    	stageStatus = new byte[52];

	    			// Without a saved state, progress starts at stage 1 with keyStates[1] and
	    			// keyStates[2] unset.
	    			if(!loadState())
	    			{
	    				keyStates[0] = 1; 
	    				keyStates[1] = -1;
	    				keyStates[2] = -1;
	    				
	    				cursorPos = 1;
	    				
	    				resetLevelStatus();
	    				
	    				startStage = 1;
	    				cursor = 2;
	    			}
	    			else
	    			{
	    				// A saved lastLevel of 0 or above 36 restarts the cursor at stage 1. Any
	    				// other value is passed to markCell.
	    				if(lastLevel == 0)
	    				{
	    					keyStates[0] = 1;
	    					keyStates[1] = -1;
	    					keyStates[2] = -1;
	    					
	    					cursorPos = 1;	
	    				}
	    				else if(lastLevel > 36)
	    				{
	    					keyStates[0] = 1;
	    					keyStates[1] = -1;
	    					keyStates[2] = -1;
	    					
	    					cursorPos = 1;		
	    				}
	    				else
	    				{
	    					markCell(lastLevel);
	    				}		
	    			}
	    		}
	    		
	    		phase = 2;
	    		break;
	    		
	    	case 2:	
	    		pendingTicks += ticks;
	    		
	    		if(screenId == 26)
            	{	    			
	    			if(pendingTicks >= 2500)
	        		{
	    				pendingTicks = 0;
		    			midlet.exit();				
	        		}
	    			break;
            	}
	    		
            	if(pendingTicks >= 1800)
	        	{
	    			pendingTicks = 0;
	    			logoImage = null;
	    				
	    			setScreen((byte) 35);
	        	}
            	break;
	    	}
	    }
	 
	 private void handleBoot()
	    {
	    	switch(phase)
	        {
	        case 0:
	        	setLabel(0,"");
		    	setLabel(1,"");
	        	
	        	menuSize = 5;
	        	
	        	phase = 2;
	        	
	        	menuIndex = (byte) loadHighScore();
	        	break;
	            
	        case 10:
	            // The chosen option index becomes the language index used when boot.txt is loaded.
	            language = menuIndex;
	                
	            bootLines = new String[1];
	            loadTextTable(bootLines, "boot.txt", 5, 1);

	            setScreen((byte) 27);
	            break;
	            
	        case 20:
	        	phase = 2;
	        	break;
	        	
	        case 21:
	        	phase = 2;
	        	break;
	        }
	    }
	    
	    private void handleTitle()
	    {
	        switch(phase)
	        {
	        case 0:
	            setLabel(0,labels[0]);
	            setLabel(1,labels[3]);
	            
	            // With a game to continue, a third option is shown and preselected.
	            active3 = hasMarkedCell();
	            if(active3)
	            {
	            	menuSize = 3;
	            	menuIndex = 2;
	            }
	            else
	            {
	            	menuSize = 2;
	            	menuIndex = 0;
	            }
	            
	            try
	            {	            
	                if(titleImage == null)
	                {
	                	titleImage = Image.createImage("/res/title.png");
	                }
	                
	                if(buttonImage == null)
	                {
	                    buttonImage = Image.createImage("/res/title_warp.png");
	                }
	            }
	            catch(Exception e)
	            {
	                
	            }        
	            
	            phase = 2;
	            break;
	            
	        case 10:
	        case 21:
	            if(menuIndex != 3)
	            {
	            	// Option 2 continues the game. Option 0 starts a new one, going through
	            	// confirmation screen 32 when a game exists. Option 1 opens the menu. Any
	            	// confirm, including menuIndex 3, drops the title images, which phase 0
	            	// reloads when null.
	            	if (menuIndex == 2)
	            	{
	            		menuIndex = 0;
	            		setScreen((byte) 2);
	            	}            			
	            	else if(menuIndex == 0)
	            	{
	            		if(active3)
	            		{
	            			setScreen((byte) 32);
	            		}
	            		else
	            		{
	            			setScreen((byte) 2);
	            		}            			
	            	}
	            	else if(menuIndex == 1)
	            	{
	            		menuIndex = 0;
	            		setScreen((byte) 14);
	            	}
	            }
	            		
	            titleImage = null;
	            buttonImage = null;
	            System.gc();
	            break;            
	            
	        case 20:
	        	setScreen((byte) 24);
	        	break;
	        }
	    }
	 
	private void handleCharSelect()
    {
        switch(phase)
        {
        case 0:
            setLabel(0, labels[1]);
            setLabel(1, labels[3]);
            menuSize = 3;
            
            computeProgress();
            
            try
            {	            
                if(bannerImage2 == null)
                {
                	bannerImage2 = Image.createImage("/res/jill.png");
                }
                
                if(bdgImage == null)
                {
                	bdgImage = Image.createImage("/res/bdg.png");
                }

            }
            catch(Exception e)
            {
                
            }        
            
            phase = 2;
            break;
            
        case 10:
        case 21:
        	if(menuIndex == 0)
			{
			    setScreen((byte) 4);
			}
        	else if(menuIndex == 1)
			{
				setScreen((byte) 11);
			}
        	else if(menuIndex == 2)
			{
        		setScreen((byte) 31);
			}  
        		
        	bannerImage2 = null;
        	bdgImage = null;
        	System.gc();
            break;
            
        case 20:
            setScreen((byte) 3);
            break;
        }
    }
	 
	private void handleMenu()
    {
        switch(phase)
        {
        case 0:
            setLabel(0, labels[1]);
            setLabel(1, labels[3]);
            menuSize = 4;
            
            menuIndex = 0;
            
            phase = 2;
            break;
            
        case 10:
        case 21:
	        if(menuIndex == 0)
	        {
	            setScreen((byte) 16);
	        }
	        else if(menuIndex == 1)
	        {
	            setScreen((byte) 15);
	        }
	        else if(menuIndex == 2)
	        {
	            setScreen((byte) 18);
	        }
	        else if(menuIndex == 3)
	        {
	            setScreen((byte) 19);
	        }
            break;
            
        case 20:
            setScreen((byte) 3);
            break;
        }
    }
	 
	private void handleHelp()
    {
        switch(phase)
        {
        case 0:
            setLabel(0,labels[1]);
            setLabel(1,"");
            
            menuSize = 1;
            subMenu = 0; // Garante que começa na primeira página
            
            phase = 2;
            break;
            
        case 20:
            setScreen(colCount);
            break;
        }

    }
	 
	private void handleAlert()
    {
        switch(phase)
        {
        case 0:
            setLabel(0,labels[1]);
            setLabel(1,"");
            menuSize = 1;            
            soundPlayer.addSound((byte)67, (byte)0);
            
            phase = 2;
            break;
            
        case 10:
        	// Screen 16 plays sound 17 when level is non-zero and otherwise pauses the player.
        	// Screen 17 vibrates for 100 ms only while active is set.
        	if(screenId == 16)
            {
                if(level != 0)
                    soundPlayer.addSound((byte)17, (byte)0);
                else
                {
                    soundPlayer.pause();
                }
            }
            else if(active)
            {
                try
                {
                	Display.getDisplay(midlet).vibrate(100);
                }
                catch(Exception e)
                {
                		
                }
            }
        	phase = 2;
            break;
           
        case 20:
        	// Saves before leaving, so the setting chosen here is stored.
        	saveState();
            setScreen(colCount);
            break;
        }
    }
	 
	private void handleAbout()
    {
        switch(phase)
        {
        case 0:
            setLabel(0,labels[1]);
            setLabel(1,"");
            
            menuSize = 1;
            
            phase = 2;
            break;
            
        case 20:
            setScreen(colCount);
            break;
        }

    }
	 
	private void handleStageIntro()
    {
        switch(phase)
        {
        case 0:
            setLabel(0,labels[1]);
            setLabel(1,labels[3]);
            menuSize =  2;
            
            // Screen 19 clears the save, so it opens with the second option selected; choosing
            // that option returns to colCount.
            if(screenId == 19)
            {
                menuIndex = 1;
            }
            else
            {
                menuIndex = 0;
            } 
            
            phase = 2;
            break;
            
            case 10:
            case 21:
           	 if(menuIndex == 0)
                {            		
                    if(screenId == 22)
                    {
                        if(!isFocused)
                        	animating = true;
                        
                        // Restores the bonus values from the backups before going back to screen
                        // 21.
                        attackBonus = backupA;
                        defenseBonus = backupB;
                        hintUsed = backupC;
                        
                        setScreen((byte) 21);
                    }
                    else if(screenId == 23)
                    {
                        setScreen((byte) 3);
                    }
                    else if(screenId == 24)
                    {
                        setScreen((byte) 26);
                    }
                    else if(screenId == 19)
                    {
                    	clearSave();
                        setScreen((byte) 3);                   
                    }
                    else if(screenId == 32)
                    {
                    	// Starts over from stage 1 with default keyStates. stageStatus is left as
                    	// it is.
                    	menuIndex = 0;
                    	
                    	lastLevel = 0;
                    	cursorPos = 1;
                    	
						keyStates[0] = 1; 
						keyStates[1] = -1;
						keyStates[2] = -1;
						
                        setScreen((byte) 2);
                    }
                }
                else
                {
                	setScreen(colCount);
                }
            break;
            
        case 20:        	
            setScreen(colCount);
            break;
        }

    }
	 
	private void handlePuzzle()
    {
		switch(screenId)
		{
		case 11:
	        switch(phase)
	        {
	        case 0:
	            setLabel(0, labels[1]);
	            setLabel(1, labels[3]);
	            menuSize = 3;
	            
	            menuIndex = 0;
	            letterSelecting = true;
	            updateChecks();
	            
	            phase = 2;
	            break;
	            
	        case 10:
	        case 21:
		        boardX = 0;  
		        cellW = 0;
	        	setScreen((byte) 12);
	        	break;
	            
	        case 20:
	        	letterSelecting = false;
	        	
	        	// Coming back to screen 2 reselects its option 1, the one that opens this screen.
	        	if(colCount == 2)
	        	{
	        		menuIndex = 1;
	        	}
	        	setScreen(colCount);
	            break;
	        }
	        
	        break;    
	        
		case 12:
			switch(phase)
	        {
	        case 0:
	            setLabel(0, labels[1]);
	            setLabel(1, labels[3]);  
	            phase = 2;
	        	break;
	           
	        case 10:
	        case 21:
	        	// Both zero means no cell has been picked, so confirming returns to the group
	        	// list.
	        	if((boardX == 0) && (cellW == 0))
	        	{
	        		setScreen((byte) 11);
	        	}
	        	else
	        	{
		        	// Groups start at offsets 0, 4 and 7 in solvedFlags, and boardX counts from 1.
		        	// Example: menuIndex 1, boardX 2, cellW 1 and ammo 3 give 4 + 1 + 3 = 8.
		        	int offset = 0;
		        	if(menuIndex == 1) offset = 4;
		        	else if(menuIndex == 2) offset = 7;
		        		
		        	// Posição da célula (coluna a partir de 1) na tabela do grupo escolhido
		        	int index = offset + ((boardX-1) + (cellW*ammo));
		        	if(solvedFlags[index])
		        	{
		        		setScreen((byte) 13);
		        	}
		        	else
		        	{
		        		phase = 2;
		        	}
	        	}
	            break;
	            
	        case 20:
	        	setScreen((byte) 11);
	            break;
	        }
			
			break;
			
		case 13:
	        switch(phase)
	        {	        	
	        case 0:
	            setLabel(0, labels[1]);
	            setLabel(1, "");
	            phase = 2;
	        	break;
	            
	        case 10:
	        case 20:
	        	setScreen((byte) 12);
	        	break;
	        }
	        break;
	        
		}
    }
	 
	private void handleLevelSelect()
    {	
		switch(phase)
	    {
		case 0: 
			setLabel(0, labels[1]);
			setLabel(1, labels[3]);
			
			if(cursorPos < 1)
		    {
		    	cursorPos = 1;
		    }
		    else if(cursorPos > 49)
		    {
		    	cursorPos = 49;
		    }
			
			cursorPos = findFirstSlot();
			// Keeps the cursor inside keyStates[0]..keyStates[2]. With the defaults 1, -1, -1,
			// every cursorPos is above keyStates[2], so the cursor is always held at 1.
			if(cursorPos < keyStates[0] && keyStates[2] != -1)
			{
				cursorPos = keyStates[2];
			}
			else if(cursorPos > keyStates[2] && keyStates[0] != -1)
			{
				cursorPos = keyStates[0];
			}

			phase = 2;	
	    	break;

	    	case 2:
	    		if(cursorPos < keyStates[0] && keyStates[2] != -1)
				{
					cursorPos = keyStates[2];
				}
				else if(cursorPos > keyStates[2] && keyStates[0] != -1)
				{
					cursorPos = keyStates[0];
				}
	        break;
	    
	    	case 10:	    	
	    	case 21:        		
	    		// Only status 1 or 3 starts a stage. Any other value keeps this screen active.
	    		if(stageStatus[cursorPos] == 1 || stageStatus[cursorPos] == 3)
				{
	    			isFocused = false;
	    			animating = false;

	    			setScreen((byte) 21);
				}
	    		else
	    		{
	    			phase = 2;
	    		}
	    	break;
    		
	    	case 20:
	    		menuIndex = 0;
	    		setScreen((byte) 2);
	    		break;
	    }
		
    }
	 
	private void handleRetry()
	    {	
		switch(phase)
		    {
			case 0: 
				setLabel(0, labels[1]);
				setLabel(1, labels[3]);
				
				if(cursorPos < 1)
			    {
			    	cursorPos = 1;
			    }
			    else if(cursorPos > 49)
			    {
			    	cursorPos = 49;
			    }
				
				phase = 2;	
		    	break;
	
		    	case 2:
					if(cursorPos < 1)
					{
						cursorPos = 1;
					}
					else if(cursorPos > 49)
					{
						cursorPos = 49;
					}	
		        break;
		    
		    	case 10:	    	
		    	case 21:
		    		// Replay needs flag 16 and status 3 on the chosen stage, and cheatMode skips
		    		// both checks. Replays run with isFocused set, which decides where screen 28
		    		// goes afterwards.
		    		if((hasFlag((byte) 16) &&
		    		 (stageStatus[cursorPos] == 3)) || cheatMode)
					{
		        		isFocused = true;
		    			animating = false;
		    			setScreen((byte) 21);
		        	}
		    		else
		    		{
		    			phase = 2;
		    		}
		    		break;
	    		
		    	case 20:
		    		menuIndex = 2;
		    		setScreen((byte) 2);
		    		break;
		    }
			
	    }
}
