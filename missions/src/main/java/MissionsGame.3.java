import com.telrivia.fullscreen.FullCn;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MissionsGame
  extends FullCn
  implements Runnable
{
  private MissionsMIDlet locale;
  
  private int screenHeight;
  
  private int screenWidth;
  
  private int baseY;
  
  private int panelHeight;
  
  private static Random random;
  
  private int frameCount;
  
  private boolean paused;
  
  private long lastTickTime;
  
  private long startTime;
  
  private int deltaTime;
  
  public String[] lines;
  
  public byte optionValue = 2;
  
  private boolean firstStart = true;
  
  private boolean dirty;
  
  private Image[] images;
  
  private Image titleImage;
  
  private Image buttonImage;
  
  private Image logoImage;
  
  private Image addImage;
  
  private Image extraImage;
  
  private byte screenId;
  
  private byte phase;
  
  private byte previousScreen;
  
  private byte direction;
  
  public int[][] grid;
  
  private static final byte[][] regionTable =
  {
    { 19, 2, 28, 28, 35, 11 }, 
    { 19, 7, 28, 30, 27, 14 }, 
    { 50, 32, 60, 51, 26, 41 }, 
    { 37, 24, 47, 41, 26, 33 }, 
    { 59, 23, 69, 53, 26, 32 }, 
    { 28, 15, 39, 48, 26, 31 } };
  
  private byte menuIndex2;
  
  private byte menuCol;
  
  private boolean autoAdvance;
  
  private byte interval = 15;
  
  private byte stepCount;
  
  private int ammo3 = 3;
  
  private int targetX;
  
  private int targetY;
  
  private int stepSize = 4;
  
  private int cellHeight = 10;
  
  private boolean alive;
  
  private int tickCounter;
  
  private int xOffset = 0;
  
  public int[][][] trajectories =
  {
    { { 1, -2 }, { 2, -5 }, { 3, -9 } }, 
    { { 0, -2 }, { 1, -5 }, { 1, -9 } }, 
    { { 0, -2 }, { 0, -3 }, { 0, -9 } }, 
    { { 0, -2 }, { -1, -5 }, { -1, -9 } }, 
    { { 0, -2 }, { -1, -5 }, { -1, -9 } } };
  
  private static final byte[][] rateTable =
  {
    { 34, 50, 16, 100, 50 }, 
    { 34, 50, 16, 100, 50 }, 
    { 20, 34, 16, 100, 50 }, 
    { 20, 34, 16, 100, 50 }, 
    { 6, 12, 3, 25, 10 }, 
    { 100, 100, 100, 100, 100 } };
  
  private int yOffset;
  
  private int progressValue;
  
  private int scoreValue;
  
  private int bonusValue;
  
  private byte buttonState;
  
  private int attackMode;
  
  public byte attackBonus;
  
  public byte defenseBonus;
  
  public byte hintUsed;
  
  public byte backupA;
  
  public byte backupB;
  
  public byte backupC;
  
  private int delayTicks;
  
  private byte doneFlags;
  
  private byte damageMode;
  
  private byte cursorPos;
  
  private byte lastLevel;
  
  private int stageTimer;
  
  private int stageCounter;
  
  private int stageLimit;
  
  private byte effectIndex;
  
  private boolean animating;
  
  private static final byte[][] spawnTable =
  {
    { -1, 38 }, { 25, 29 }, { 54, 20 }, { 86, 26 }, { 114, 37 }, { -25, 30 }, { 11, 38 }, { 37, 23 }, { 61, 34 }, { 73, 31 }, { -38, 9 }, { -11, -4 }, { 21, 0 }, { 51, -4 }, { 81, 5 }, { 48, 20 }, { 115, 26 }, { 70, 27 } };
  
  private int cursorTimer;
  
  private byte[] keyStates = new byte[3];
  
  private byte[] levelStatus;
  
  private int animTimer;
  
  private boolean isFocused;
  
  private byte menuIndex;
  
  private byte menuSize;
  
  private boolean active3;
  
  private byte boardX1;
  
  private byte ammo;
  
  private byte cellW;
  
  private byte subState;
  
  private int frameCounter = 0;
  
  private int[][] angleTable =
  {
    { 7, 9, 48, 83, 116 }, 
    { 28, 62, 50, 32, 48 }, 
    { 0, 28, 91, 141, 173 } };
  
  public int bobOffset = 0;
  
  public boolean bobDirection = true;
  
  private int pendingTicks;
  
  private String[] hudLabels;
  
  public String[] labels;
  
  public String[] bootLines;
  
  public String[] languageNames;
  
  private SoundPlayer soundPlayer;
  
  private int jitterX = 0;
  
  private int jitterY = 0;
  
  private boolean[] cellsDone = new boolean[33];
  
  private int selectedIndex = 0;
  
  private boolean creatureActive;
  
  private boolean creatureHit;
  
  public int charIndex;
  
  public int charDelay = 0;
  
  private int waitTicks;
  
  public boolean cheatMode = false;
  
  private void updateLevelSelect()
  {
    switch (phase)
    {
    case 0: 
      setLabel(0, labels[1]);
      setLabel(1, labels[3]);
      // With doneFlags set the mode cursor starts on the current damageMode; the bit values 1, 2,
      // 4, 8 map to cursor rows 1 to 4.
      if (doneFlags != 0)
      {
        menuSize = 1;
        ammo = 5;
        if (damageMode == 1) {
          boardX1 = 1;
        }
        if (damageMode == 2) {
          boardX1 = 2;
        }
        if (damageMode == 4) {
          boardX1 = 3;
        }
        if (damageMode == 8) {
          boardX1 = 4;
        }
        cellW = 0;
      }
      else
      {
        // With no flags the mode choice is skipped: damageMode 0 and screen 33 shown directly.
        boardX1 = 0;
        damageMode = 0;
        // Assigning screenId directly, not through setScreen, keeps phase and previousScreen as
        // they are.
        screenId = 33;
        setLabel(1, labels[2]);
        phase = 2;
      }
      updateChecks();
      
      phase = 2;
      break;
    case 10: 
    case 21: 
      if (screenId == 20)
      {
        boolean bool = false;
        // Maps cursor row 1..4 back to bits 1, 2, 4, 8, and only for unlocked modes; a locked row
        // leaves screen 20 showing and nothing changes.
        if (boardX1 == 0)
        {
          damageMode = 0;
          bool = true;
        }
        else if ((boardX1 == 1) && (isModeUnlocked((byte)1)))
        {
          damageMode = 1;
          bool = true;
        }
        else if ((boardX1 == 2) && (isModeUnlocked((byte)2)))
        {
          damageMode = 2;
          bool = true;
        }
        else if ((boardX1 == 3) && (isModeUnlocked((byte)4)))
        {
          damageMode = 4;
          bool = true;
        }
        else if ((boardX1 == 4) && (isModeUnlocked((byte)8)))
        {
          damageMode = 8;
          bool = true;
        }
        if (bool)
        {
          screenId = 33;
          setLabel(1, labels[2]);
          phase = 2;
        }
        else
        {
          phase = 2;
        }
      }
      else
      {
        // Confirming on screen 33 starts the round.
        setScreen((byte)6);
      }
      break;
    case 20: 
      if (doneFlags != 0)
      {
        if (screenId == 20) {
          setScreen((byte)21);
        } else {
          screenId = 20;
          setLabel(1, labels[3]);
          phase = 2;
        }
      }
      else {
        setScreen((byte)21);
      }
      break;
    }
  }
  
  private void updateLevelInfo()
  {
    switch (phase)
    {
    case 0: 
      if (cursorPos < 50)
      {
        if (((!animating) && (cursorPos <= 36)) || (isFocused)) {
          setLabel(0, labels[1]);
        } else {
          setLabel(0, "");
        }
      }
      else {
        setLabel(0, "");
      }
      // While animating, the lines already prepared are reused unless they were cleared.
      if ((!animating) || (lines == null)) {
        prepareBriefing(cursorPos);
      }
      setLabel(1, labels[5]);
      subState = 0;
      phase = 2;
      break;
    case 10: 
    case 21: 
      setScreen((byte)20);
      break;
    case 20: 
      if (cursorPos < 50)
      {
        if (isFocused) {
          // isFocused is checked first; otherwise only non-animating levels below 37 open the map.
          setScreen((byte)31);
        } else if ((!animating) && (cursorPos < 37)) {
          setScreen((byte)4);
        }
      }
      break;
    }
  }
  
  private void updateMapCursor()
  {
    switch (phase)
    {
    case 0: 
      if ((!isFocused) && (cursorPos <= 36)) {
        menuSize = 2;
      } else {
        menuSize = 1;
      }
      menuIndex = 0;
      
      setLabel(0, "");
      setLabel(1, labels[3]);
      if (!isFocused)
      {
        if (hasFlag(4096))
        {
          attackBonus = backupA;
          // When flag 4096 is set, gameplay zeroed both bonuses on entry; here attack is put back
          // from the backup while defense adds the backup to whatever was earned in the round.
          defenseBonus = (byte)(defenseBonus + backupB);
        }
        if (cursorPos > 36)
        {
          levelStatus[cursorPos] = 3;
          lastLevel = cursorPos;
          computeProgress();
        }
        else
        {
          markCell(cursorPos);
        }
        // Saves after the level result is recorded so the stored state includes it.
        saveState();
      }
      rebuildFontsWithColor(9868950);
      phase = 2;
      break;
    case 10: 
    case 21: 
      if (menuIndex == 0)
      {
        if (isFocused)
        {
          attackBonus = backupA;
          defenseBonus = backupB;
          hintUsed = backupC;
          setScreen((byte)31);
        }
        else if (lastLevel < 49)
        {
          // Past level 36, progress is reset: keyStates back to {1, -1, -1}, lastLevel 0,
          // cursorPos 1, before returning to the map.
          if (lastLevel > 36)
          {
            keyStates[0] = 1;
            keyStates[1] = -1;
            keyStates[2] = -1;
            lastLevel = 0;
            cursorPos = 1;
          }
          setScreen((byte)4);
        }
        else if ((lastLevel >= 49) && (lastLevel <= 50))
        {
          cursorPos = (byte)(cursorPos + 1);
          setScreen((byte)21);
        }
        else
        {
          setScreen((byte)29);
        }
      }
      else if (menuIndex == 1)
      {
        // Retry: restores the values backed up at round start and reopens the briefing for
        // lastLevel.
        if (!isFocused) {
          animating = true;
        }
        cursorPos = lastLevel;
        attackBonus = backupA;
        defenseBonus = backupB;
        hintUsed = backupC;
        setScreen((byte)21);
      }
      break;
    
    }
  }
  
  private void updateFlash()
  {
    switch (phase)
    {
    case 0: 
      menuSize = 2;
      menuIndex = 0;
      
      setLabel(0, "");
      setLabel(1, labels[3]);
      attackBonus = backupA;
      defenseBonus = backupB;
      hintUsed = backupC;
      rebuildFontsWithColor(9868950);
      phase = 2;
      break;
    case 10: 
    case 21: 
      if (menuIndex == 0)
      {
        if (!isFocused) {
          animating = true;
        }
        setScreen((byte)21);
      }
      else if (menuIndex == 1)
      {
        cursorPos = lastLevel;
        setScreen((byte)3);
      }
      break;
    
    }
  }
  
  private void updateTimedPrompt()
  {
    switch (phase)
    {
    case 0: 
      menuSize = 0;
      menuIndex = 0;
      subState = 0;
      
      setLabel(0, "");
      setLabel(1, labels[5]);
      showHelp();
      phase = 2;
      break;
    case 10: 
    case 21: 
      if (lastLevel > 50) {
        setScreen((byte)34);
      } else {
        setScreen((byte)30);
      }
      break;
    }
  }
  
  private void updateRoundStart()
  {
    switch (phase)
    {
    case 0: 
      menuSize = 0;
      menuIndex = 0;
      
      setLabel(0, "");
      setLabel(1, "");
      cursorPos = 12;
      resetUnits();
      autoAdvance = false;
      creatureActive = true;
      spawnUnit(1, 4, 6, 0, spawnTable[12][0], spawnTable[12][1], 100, 0, 99999999, 0, 0, 0);
      menuIndex2 = 20;
      menuCol = 0;
      phase = 2;
      break;
    case 2: 
      for (int i = 0; i < grid.length; i++) {
        if (grid[i][1] == 6)
        {
          grid[i][2] += 1;
          // Column 0 picks the animation set, column 1 the state and column 2 the frame; reaching
          // the end of the frames restarts at 0 and hands the unit to activateUnit.
          if (grid[i][2] >= animFrames[grid[i][0]][grid[i][1]].length)
          {
            grid[i][2] = 0;
            activateUnit(i);
          }
          // Ends the whole update for this tick, so only the first unit in state 6 advances and
          // units after it in grid are not touched until it finishes.
          return;
        }
        if (grid[i][1] == 3)
        {
          creatureHit = true;
          // Advances the frame on two of every three ticks and wraps, so this state loops while
          // creatureHit stays set.
          if (frameCount % 3 != 0)
          {
            grid[i][2] += 1;
            if (grid[i][2] >= animFrames[grid[i][0]][grid[i][1]].length) {
              grid[i][2] = 0;
            }
          }
        }
        else if (grid[i][1] == 2)
        {
          if (frameCount % 5 != 0)
          {
            grid[i][2] += 1;
            // The frame is not wrapped here, so once the last frame is passed this jumps to screen
            // 3.
            if (grid[i][2] >= animFrames[grid[i][0]][grid[i][1]].length)
            {
              cursorPos = 1;
              setScreen((byte)3);
            }
          }
        }
      }
      break;
    case 10: 
      // Input is ignored until some unit has reached state 3; after that every unit still present
      // (state not -1) restarts in state 2 from frame 0.
      if (creatureHit)
      {
        for (int i = 0; i < grid.length; i++) {
          if (grid[i][1] != -1)
          {
            grid[i][2] = 0;
            grid[i][1] = 2;
          }
        }
        menuIndex = 0;
        lastLevel = 0;
        cursorPos = 1;
        keyStates[0] = 1;
        keyStates[1] = -1;
        keyStates[2] = -1;
        soundPlayer.addSound((byte)1, (byte)1);
      }
      phase = 2;
      break;
    
    }
  }
  
  private void updateSplashExit()
  {
    switch (phase)
    {
    case 0: 
      menuSize = 0;
      menuIndex = 0;
      
      setLabel(0, "");
      setLabel(1, labels[5]);
      showStory();
      subState = 0;
      phase = 2;
      break;
    case 10: 
    case 21: 
      setScreen((byte)8);
      break;
    default: 
      break;
    }
  }
  
  private void updateMenuChoice()
  {
    switch (phase)
    {
    case 0: 
      setLabel(0, labels[6]);
      setLabel(1, "");
      menuSize = 5;
      menuIndex = 0;
      rebuildFontsWithColor(9868950);
      soundPlayer.reset();
      buttonState = 0;
      phase = 2;
      break;
    case 10: 
      if (menuIndex == 0) {
        setScreen((byte)16);
      } else if (menuIndex == 1) {
        setScreen((byte)15);
      } else if (menuIndex == 2) {
        setScreen((byte)11);
      } else if (menuIndex == 3) {
        setScreen((byte)22);
      } else if (menuIndex == 4) {
        setScreen((byte)23);
      }
      break;
    case 20: 
      setScreen((byte)6);
      setLabel(0, labels[4]);
      rebuildFontsWithColor(16731212);
      if (cursorPos > 36) {
        soundPlayer.addSound((byte)16, (byte)0);
      } else {
        soundPlayer.addSound((byte)15, (byte)0);
      }
      phase = 2;
      // Re-enters screen 6 by hand: setScreen set phase 0, and overwriting it with 2 here skips
      // updateGameplay's phase-0 setup (level reset, bonus backup, reload), so the round carries
      // on where it stood.
      break;
    default: 
      break;
    }
  }
  
  private void updateHelpScreen()
  {
    switch (phase)
    {
    case 0: 
      setLabel(0, labels[1]);
      setLabel(1, "");
      phase = 2;
      break;
    case 10: 
    case 21: 
      phase = 2;
      break;
    case 20: 
      setScreen((byte)3);
      break;
    default: 
      break;
    }
  }
  
  private void updateGameplay()
  {
    // Requests a collection every tenth frame to keep heap use level during play.
    if (frameCount % 10 == 0) {
      System.gc();
    }
    switch (phase)
    {
    case 0: 
      setLabel(0, labels[4]);
      setLabel(1, "");
      resetLevelStatus();
      reloadLevelImages();
      // Backups are taken only when entering screen 6, so restoring later always returns the
      // values from before that round.
      if (screenId == 6)
      {
        backupA = attackBonus;
        backupB = defenseBonus;
        backupC = hintUsed;
      }
      if (hasFlag(4096))
      {
        attackBonus = 0;
        defenseBonus = 0;
      }
      if (damageMode == 4)
      {
        // damageMode 4 plays with 2 in place of 3 and cell height 7 in place of 10; every other
        // mode restores the defaults.
        ammo3 = 2;
        cellHeight = 7;
      }
      else
      {
        ammo3 = 3;
        cellHeight = 10;
      }
      // Cleared so the next briefing builds its text again.
      lines = null;
      if (cursorPos > 36) {
        soundPlayer.addSound((byte)16, (byte)0);
      } else {
        soundPlayer.addSound((byte)15, (byte)0);
      }
      phase = 1;
      rebuildFontsWithColor(16731212);
      break;
    case 1: 
      updateWaypoints();
      break;
    case 2: 
      if (!paused)
      {
        // No spawns on screen 28; otherwise one try every interval frames, 15 by default.
        if ((screenId != 28) && (frameCount % interval == 0)) {
          trySpawn();
        }
        if (buttonState > 0) {
          buttonState = (byte)(buttonState - 1);
        }
        updateUnits(deltaTime);
        updateTurn();
        tickTimers(deltaTime);
        updateScore(deltaTime);
        updateCursor();
        updateParticles();
        tickCooldown();
        if (screenId == 6)
        {
          int result = evaluate();
          // Result 1 ends the tick early and also resets pendingTicks; result 0 lets the rest of
          // the tick run.
          if (result == 1)
          {
            attackMode = 0;
            buttonState = 0;
            direction = 28;
            alive = false;
            pendingTicks = 0;
            soundPlayer.reset();
            soundPlayer.addSound((byte)13, (byte)1);
            return;
          }
          if (result == 0)
          {
            attackMode = 0;
            buttonState = 0;
            direction = 9;
            alive = false;
            soundPlayer.reset();
            soundPlayer.addSound((byte)14, (byte)1);
          }
        }
      }
      break;
    case 20: 
      menuIndex = 0;
      setScreen((byte)10);
      break;
    case 21: 
      phase = 2;
      break;
    }
  }
  
  /**
   * Every screen change goes through here so that the next update runs the new screen's phase-0
   * setup.
   */
  private void setScreen(byte paramByte)
  {
    // While active3 is set, previousScreen is kept so the screen to return to is not overwritten.
    if (!active3) {
      previousScreen = screenId;
    }
    screenId = paramByte;
    phase = 0;
    frameCounter = 0;
    animTimer = -20;
  }
  
  private void setLabel(int paramInt, String paramString)
  {
    hudLabels[paramInt] = paramString;
  }
  
  private void clearCheckedCells()
  {
    for (int i = 0; i < cellsDone.length; i++) {
      cellsDone[i] = false;
    }
    selectedIndex = 0;
  }
  
  public void paint(Graphics paramGraphics)
  {
    paramGraphics.setClip(0, 0, screenWidth, screenHeight);
    // Before a screen's phase-0 setup has run, only a cleared screen is drawn, plus bootLines[0]
    // centred for screens 21 and 6.
    if ((phase == 0) && (!active3))
    {
      clearScreen(paramGraphics);
      if ((screenId == 21) || (screenId == 6)) {
        drawAligned(paramGraphics, bootLines[0], (screenWidth - measureText(bootLines[0], 1)) / 2, (screenHeight - 15) / 2, screenWidth, 1, 1, 0);
      }
      return;
    }
    // Blacks out the bands above and below the play panel, except on screen 9.
    if ((screenId != 9) && (!active3))
    {
      paramGraphics.setColor(0);
      paramGraphics.fillRect(0, 0, screenWidth, baseY);
      paramGraphics.fillRect(0, baseY + panelHeight, screenWidth, screenHeight - baseY - panelHeight);
    }
    if (phase == 0) {
      return;
    }
    switch (screenId)
    {
    case 2: 
      drawProgress(paramGraphics);
      break;
    case 3: 
      drawMainMenu(paramGraphics);
      break;
    case 4: 
      drawMap(paramGraphics);
      break;
    case 6: 
    case 28: 
      // buttonState 4 whites out the whole panel and skips the scene; 3 blacks it but still draws
      // the scene on top.
      if (buttonState == 4)
      {
        paramGraphics.setColor(16777215);
        paramGraphics.fillRect(0, baseY, screenWidth, panelHeight);
      }
      else
      {
        if (buttonState == 3)
        {
          paramGraphics.setColor(0);
          paramGraphics.fillRect(0, baseY, screenWidth, panelHeight);
        }
        // shake the view while a hit effect is running
        if (buttonState > 0)
        {
          jitterX = (randomInt(5) - 2);
          jitterY = (randomInt(5) - 2);
        }
        // Shift and undo use the same test and the same halved jitter, and must stay matched or
        // the HUD is drawn offset.
        if ((attackMode == 1) || (buttonState > 0)) {
          paramGraphics.translate(jitterX / 2, jitterY / 2);
        }
        if (hasFlag(16))
        {
          paramGraphics.setColor(0);
          paramGraphics.fillRect(0, 0, baseY, screenWidth);
          paramGraphics.fillRect(0, baseY + panelHeight, screenWidth, screenHeight - baseY - panelHeight);
          paramGraphics.setColor(12, 12, 12);
          paramGraphics.fillRect(0, baseY, screenWidth, panelHeight);
          updateTarget(false);
          // Limits drawing to a 48x48 box around the target, raised 8 pixels; the clip also
          // applies to the HUD and flash drawn below.
          paramGraphics.clipRect(targetX - 24, targetY - 24 - 8, 48, 48);
        }
        drawBackground(paramGraphics);
        drawUnitSprites(paramGraphics);
        drawCursor2(paramGraphics);
        drawHealthBars(paramGraphics);
        drawCursor(paramGraphics);
        drawParticles(paramGraphics);
        drawUnit(paramGraphics);
        if ((attackMode == 1) || (buttonState > 0)) {
          paramGraphics.translate(-jitterX / 2, -jitterY / 2);
        }
      }
      drawHud(paramGraphics);
      drawFlash(paramGraphics);
      if (screenId == 28)
      {
        lines = wrapText(labels[15], screenWidth - 8, 0);
        for (int i = 0; i < lines.length; i++) {
          // Lines are 15 pixels apart starting at 98, raised 7 when there is more than one: two
          // lines land at 91 and 106.
          drawAligned(paramGraphics, lines[i], 0, 98 + i * 15 - (lines.length > 1 ? 7 : 0), screenWidth, 1, 0, 0);
        }
      }
      break;
    case 7: 
      drawYesNo(paramGraphics);
      break;
    case 8: 
      drawStoryScreen(paramGraphics);
      break;
    case 9: 
      // drawTransition returns true when it is done, and the yes/no screen follows.
      if (drawTransition(paramGraphics)) {
        setScreen((byte)7);
      }
      break;
    case 10: 
      drawPauseMenu(paramGraphics);
      break;
    case 11: 
    case 12: 
    case 13: 
      drawInfoPage(paramGraphics);
      break;
    case 14: 
      drawScoreScreen(paramGraphics);
      break;
    case 15: 
      drawSoundScreen(paramGraphics);
      break;
    case 16: 
    case 17: 
      drawConfirmScreen(paramGraphics);
      break;
    case 18: 
      drawSettingsScreen(paramGraphics);
      break;
    case 19: 
    case 22: 
    case 23: 
    case 24: 
    case 32: 
      drawTextPage(paramGraphics);
      break;
    case 20: 
    case 33: 
      drawModeSelect(paramGraphics);
      break;
    case 21: 
      drawBriefing(paramGraphics);
      break;
    case 25: 
      drawLogo(paramGraphics);
      break;
    case 26: 
      drawIntroText(paramGraphics);
      break;
    case 27: 
      drawLoading(paramGraphics);
      break;
    case 29: 
      drawEndingScreen(paramGraphics);
      break;
    case 30: 
      drawResultScreen(paramGraphics);
      break;
    case 31: 
      drawReplayResult(paramGraphics);
      break;
    case 34: 
      drawFinalScreen(paramGraphics);
      break;
    case 35: 
      drawLanguageMenu(paramGraphics);
      break;
    case 36: 
      drawCreditsScreen(paramGraphics);
    }
    if (screenId == 9)
    {
      lines = wrapText(labels[14], screenWidth - 8, 0);
      for (int i = 0; i < lines.length; i++) {
        drawAligned(paramGraphics, lines[i], 0, 98 + i * 15 - (lines.length > 1 ? 7 : 0), screenWidth, 1, 0, 0);
      }
    }
    if (cheatMode)
    {
      paramGraphics.setColor(16711680);
      paramGraphics.fillRect(0, 0, 2, 2);
    }
    drawHints(paramGraphics);
  }
  
  private void drawLogo(Graphics paramGraphics)
  {
    clearScreen(paramGraphics);
    int i = (screenWidth - logoImage.getWidth()) / 2;
    int i1 = (screenHeight - logoImage.getHeight()) / 2;
    paramGraphics.drawImage(logoImage, i, i1, 20);
  }
  
  private void drawIntroText(Graphics paramGraphics)
  {
    clearScreen(paramGraphics);
    String str = labels[73];
    charDelay -= 1;
    // Once the text is fully shown the delay is ignored and charIndex rises every frame, giving a
    // 16-frame hold.
    if ((charDelay <= 0) || (charIndex >= str.length()))
    {
      charIndex += 1;
      charDelay = randomInt(4);
    }
    lines = wrapText(str, screenWidth - 5, 0);
    int i = 0;
    int i1 = 0;
    int i2 = (screenHeight - lines.length * 15) / 2 + 4;
    int shown = charIndex;
    // For a 100-character text the typing and hold run until charIndex reaches 116, then the image
    // page is shown.
    int i3 = str.length() + 16;
    // type the text out character by character, then show the rating screen
    if (charIndex < i3)
    {
      if (shown > str.length()) {
        shown = str.length();
      }
      for (int i4 = 0; i4 < lines.length; i4++)
      {
        int i5 = (screenWidth - measureText(lines[i4], 0)) / 2;
        // i1 counts the characters in the lines before this one, so each line shows only its share
        // of the characters typed so far.
        if (shown <= i1) {
          break;
        }
        if (shown - i1 <= lines[i4].length()) {
          drawAligned(paramGraphics, lines[i4].substring(0, shown - i1), i5, i2 + i4 * 15, 0, 4, 0, 0);
        } else if (lines[i4].length() > 0) {
          drawAligned(paramGraphics, lines[i4], i5, i2 + i4 * 15, 0, 4, 0, 0);
        }
        i1 += lines[i4].length();
      }
      pendingTicks = 0;
    }
    else
    {
      paramGraphics.drawImage(addImage, 0, (screenHeight - 166) / 2, 20);
      drawAligned(paramGraphics, "18+ (USK & PEGI) / 15+ (BBFC)", i, screenHeight - (screenHeight - 166) / 4 - 8, screenWidth, 1, 1, 0);
    }
  }
  
  private void drawLoading(Graphics paramGraphics)
  {
    clearScreen(paramGraphics);
    int i = (screenHeight - 10) / 2;
    paramGraphics.setColor(5066061);
    paramGraphics.fillRect((screenWidth - 88) / 2, i, 88, 10);
    paramGraphics.setColor(16711680);
    // The bar is 88 pixels wide and grows 11 per phase, so phase 8 fills it.
    paramGraphics.fillRect((screenWidth - 88) / 2, i, 11 * phase, 10);
    paramGraphics.setColor(16777215);
    drawAligned(paramGraphics, bootLines[0], (screenWidth - measureText(bootLines[0], 1)) / 2, i - 15 - 4, screenWidth, 1, 1, 0);
  }
  
  private void drawLanguageMenu(Graphics paramGraphics)
  {
    paramGraphics.setColor(0, 0, 0);
    paramGraphics.fillRect(0, 0, getWidth(), getHeight());
    for (int i = 0; i < 5; i++) {
      // Entries sit at sixths of the height; with a height of 240 they are at 32, 72, 112, 152 and
      // 192.
      drawAligned(paramGraphics, languageNames[i], 0, screenHeight / 6 * (i + 1) - 8, screenWidth, 1, 0, menuIndex == i ? 0 : 3);
    }
  }
  
  private void drawMainMenu(Graphics paramGraphics)
  {
    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, getWidth(), getHeight());
    if (titleImage != null) {
      paramGraphics.drawImage(titleImage, 0, 16, 20);
    }
    // The sprite is drawn only while bobOffset is 0..4, the range of the angleTable columns;
    // bobOffset then swings down to -11 and back, so it is hidden for part of each cycle.
    if ((buttonImage != null) &&
      (bobOffset >= 0) && (bobOffset < 5)) {
      paramGraphics.drawRegion(buttonImage, angleTable[2][bobOffset], 0, angleTable[1][bobOffset], 41, 0, angleTable[0][bobOffset], 16, 20);
    }
    if (bobDirection) {
      bobOffset += 1;
    } else {
      bobOffset -= 1;
    }
    if (bobOffset >= 5) {
      bobDirection = false;
    }
    if (bobOffset < -10) {
      bobDirection = true;
    }
    paramGraphics.setColor(16777215);
    drawAligned(paramGraphics, labels[7], 0, 70, screenWidth, 1, 0, 0);
    int i = 0;
    // Without saved state the labels[8] entry is hidden and the two entries below move up 15
    // pixels.
    if (!dirty) {
      i += 15;
    }
    if (dirty) {
      // This entry is menu index 2 though it is drawn above indexes 0 and 1.
      drawAligned(paramGraphics, labels[8], 0, 104 - i, screenWidth, 1, 0, menuIndex == 2 ? 0 : 3);
    }
    drawAligned(paramGraphics, labels[9], 0, 124 - i, screenWidth, 1, 0, menuIndex == 0 ? 0 : 3);
    drawAligned(paramGraphics, labels[17], 0, 144 - i, screenWidth, 1, 0, menuIndex == 1 ? 0 : 3);
    drawAligned(paramGraphics, labels[48], 0, 173, screenWidth, 1, 1, 0);
  }
}
