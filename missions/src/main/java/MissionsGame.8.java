import com.telrivia.fullscreen.FullCn;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MissionsGame
  extends FullCn
  implements Runnable
{
  private MissionsMIDlet midlet;
  private int screenHeight;
  private int screenWidth;
  private int extraC;
  private static Random rand;
  private int frameCount;
  private boolean stateFlag;
  private long lastTickTime;
  private long lastFrameTime;
  private int deltaTime;
  public byte level = 2;
  private boolean active = true;
  private boolean active2 = true;
  private Image bannerImage;
  private Image bannerImage3;
  private byte screenId;
  private byte phase;
  private byte focus;
  public byte[] ammoCosts = { 8, 2, 30, 12 };
  public int[][][] trajectories = { { { 1, -2 }, { 2, -5 }, { 3, -9 } }, { { 0, -2 }, { 1, -5 }, { 1, -9 } }, { { 0, -2 }, { 0, -3 }, { 0, -9 } },
      { { 0, -2 }, { -1, -5 }, { -1, -9 } }, { { 0, -2 }, { -1, -5 }, { -1, -9 } } };
  public int currentFrame;
  private int difficulty;
  public byte ammo2;
  private byte cursorPos;
  private int tally;
  private byte mode;
  private byte option;
  private byte state;
  private static int globalCount;
  private byte[] stageStatus;
  private int animTimer;
  private int[] barColors = { 3156032, 4471941, 16711680, 15127912 };
  private byte menuIndex;
  private byte menuSize;
  private byte boardX;
  private byte ammo;
  private byte cellW;
  private byte cellH;
  private byte scrollOffset;
  private int screenTicks = 0;
  private byte lastAction;
  private int frameCounter;
  public String[] labels;
  private SoundPlayer soundPlayer;
  
  private byte[] readResource(String name)
  {
    byte[] res = null;
    try
    {
      InputStream is = getClass().getResourceAsStream(name);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int ch = is.read();
      while (ch >= 0)
      {
        baos.write(ch);ch = is.read();
      }
      res = baos.toByteArray();
    }
    catch (Exception exception) {}
    // Null when the resource is missing or unreadable.
    return res;
  }
  
  private int readIntAt(byte[] data, int offset)
  {
    byte[] tmp = new byte[4];
    for (int k = 0; k < 4; k++) {
      // Throws if fewer than four bytes remain after offset.
      tmp[k] = data[(offset + k)];
    }
    return bytesToInt(tmp);
  }
  
  private void patchCrc(byte[] data, int offset)
  {
    try
    {
      byte[] tmp = new byte[4];
      for (int k = 0; k < 4; k++) {
        tmp[k] = data[(offset + k)];
      }
      // Reads a 4-byte big-endian length at offset, then hashes the four bytes after it plus the
      // data, and stores the CRC right after them. The length is rounded down to a multiple of
      // three: length 10 gives size 3, 9 data bytes, and the CRC is written at offset+17.
      int size = bytesToInt(tmp) / 3;
      byte[] crc = crcBytes(data, offset + 4, offset + 8 + size * 3);
      for (int k = 0; k < 4; k++) {
        data[(offset + 8 + size * 3 + k)] = crc[k];
      }
    }
    catch (Exception exception) {}
  }
  
  public long[] crcTable = new long[256];
  public boolean crcTableReady = false;
  private int pressedKey;
  private int delay;
  private int baseCount = 6;
  /**
   * Indexed by difficulty (0..3): [0] is the particle lifetime, [1] bounds the random velocity to
   * ±(value-1), and [2] is the per-step damping percent.
   */
  private short[][] enemyStats = { { 9, 300, 60 }, { 5, 500, 70 }, { 9, 750, 50 }, { 18, 600, 35 } };
  private int[][] particles;
  private int lastOption;
  private static String[] screenNames;
  public boolean cheatMode = false;
  
  // Builds the CRC-32 lookup table
  private void initCrcTable()
  {
    for (int i = 0; i < 256; i++)
    {
      long crc = i;
      for (int j = 0; j < 8; j++) {
        if ((crc & 1L) != 0L) {
          crc = 0xEDB88320L ^ crc >> 1;
        } else {
          crc >>= 1;
        }
      }
      this.crcTable[i] = crc;
    }
    this.crcTableReady = true;
  }
  
  private long updateCrc(long c, byte[] data, int off, int len)
  {
    long crc = c;
    if (!this.crcTableReady) {
      initCrcTable();
    }
    // The loop bound is an end index, not a length: bytes off..len-1 are hashed.
    for (int i = off; i < len; i++) {
      crc = this.crcTable[((int)((crc ^ data[i]) & 0xFF))] ^ crc >> 8;
    }
    return crc;
  }
  
  // CRC-32 of data[from..to) as four big-endian bytes
  private byte[] crcBytes(byte[] data, int from, int to)
  {
    // Starts from all ones and inverts at the end; the long holds the value unsigned.
    long crc = updateCrc(4294967295L, data, from, to) ^ 0xFFFFFFFFL;
    byte[] ret = new byte[4];
    for (int i = 3; i >= 0; i--)
    {
      ret[i] = ((byte)(int)crc);
      crc >>= 8;
    }
    return ret;
  }
  
  public int bytesToInt(byte[] bs)
  {
    int res = 0;
    for (int i = 0; i < 4; i++) {
      // Big-endian: {0,0,1,2} gives 258, and a first byte of 0x80 or more gives a negative int.
      res += ((bs[i] & 0xFF) << (3 - i) * 8);
    }
    return res;
  }
  
  public void KEYPRESSED(int keyCode)
  {
    switch (keyCode)
    {
    case 50: 
    case 1: 
      // Focus bits gather every direction pressed since the last handleInput: 1 left, 2 right, 4
      // up, 8 down, 0x10 fire. pressedKey keeps only the last code.
      this.focus = ((byte)(this.focus | 0x4));break;
    case 52: 
    case 2: 
      this.focus = ((byte)(this.focus | 0x1));break;
    case 54: 
    case 5: 
      this.focus = ((byte)(this.focus | 0x2));break;
    case 56: 
    case 6: 
      this.focus = ((byte)(this.focus | 0x8));break;
    case 53: 
    case 20: 
      this.focus = ((byte)(this.focus | 0x10));
    }
    this.pressedKey = keyCode;
  }
  
  public void KEYRELEASED(int keyCode)
  {
    this.delay = keyCode;
  }
  
  public int getGameAction(int keyCode)
  {
    switch (keyCode)
    {
    case 50: 
      return 1;
    case 52: 
      return 2;
    case 54: 
      return 5;
    case 56: 
      return 6;
    case 20: 
    case 53: 
      return 8;
    }
    // Unmapped codes come back unchanged rather than as 0, which lets callers keep testing raw
    // digit, star and pound keys after remapping.
    return keyCode;
  }
  
  private void handleInput()
  {
    if (this.pressedKey == 0) {
      return;
    }
    if (this.cheatMode)
    {
      if (this.pressedKey == 55)
      {
        this.phase = 2;
        setScreen((byte)28);
        
        this.frameCounter = 0;this.pressedKey = 0;
        this.soundPlayer.reset();
        return;
      }
      if (this.pressedKey == 57)
      {
        this.pressedKey = 0;
        return;
      }
    }
    if ((this.screenId != 26) && (this.screenId != 27) && (this.screenId != 25)) {
      if (this.pressedKey == 21) {
        this.phase = 20;
      } else if ((this.pressedKey == 22) && (this.screenId != 6) && (this.screenId != 28)) {
        this.phase = 21;
      }
    }
    // The cheat keys and codes 21 and 22 are tested on the raw key code, before this remap. Codes
    // 51, 48, 49, 35 and 42 pass through getGameAction unchanged, so the checks further down still
    // see them.
    this.pressedKey = getGameAction(this.pressedKey);
    switch (this.screenId)
    {
    case 34: 
    case 33: 
      if ((this.focus & 0x10) != 0) {
        this.phase = 10;
      }
      break;
    case 2: 
    case 3: 
    case 7: 
    case 8: 
    case 10: 
    case 11: 
    case 14: 
    case 19: 
    case 22: 
    case 23: 
    case 24: 
    case 32: 
    case 35: 
      if ((this.focus & 0x4) != 0) {
        // Up and down wrap within 0..menuSize-1.
        this.menuIndex = (this.menuIndex == 0 ? (byte)(this.menuSize - 1) : (byte)(this.menuIndex - 1));
      }
      if ((this.focus & 0x8) != 0) {
        this.menuIndex = (this.menuIndex < this.menuSize - 1 ? (byte)(this.menuIndex + 1) : 0);
      }
      // Fire is ignored until screenTicks passes 2.
      if (((this.focus & 0x10) != 0) && (this.screenTicks > 2)) {
        this.phase = 10;
      }
      break;
    case 21: 
    case 29: 
    case 30: 
    case 13: 
    case 15: 
      if ((this.focus & 0x4) != 0) {
        this.scrollOffset = ((byte)(this.scrollOffset - 1));
      }
      if ((this.focus & 0x8) != 0) {
        this.scrollOffset = ((byte)(this.scrollOffset + 1));
      }
      if ((this.focus & 0x10) != 0) {
        this.phase = 10;
      }
      break;
    case 12: 
    case 20: 
      if ((this.focus & 0x4) != 0) {
        this.cellW = (this.cellW == 0 ? (byte)(this.cellH - 1) : (byte)(this.cellW - 1));
      }
      if ((this.focus & 0x8) != 0) {
        this.cellW = (this.cellW < this.cellH - 1 ? (byte)(this.cellW + 1) : 0);
      }
      if ((this.focus & 0x1) != 0) {
        this.boardX = (this.boardX == 0 ? (byte)(this.ammo - 1) : (byte)(this.boardX - 1));
      }
      if ((this.focus & 0x2) != 0) {
        this.boardX = (this.boardX < this.ammo - 1 ? (byte)(this.boardX + 1) : 0);
      }
      if ((this.focus & 0x10) != 0) {
        this.phase = 10;
      }
      break;
    case 16: 
      if ((this.focus & 0x2) != 0)
      {
        // Level cycles through 0..3. Right is tested first, so it wins when both were pressed.
        if (++this.level > 3) {
          this.level = 0;
        }
        this.phase = 10;
        break;
      }
      if ((this.focus & 0x1) != 0)
      {
        if (--this.level < 0) {
          this.level = 3;
        }
        this.phase = 10;
        break;
      }
      if ((this.focus & 0x10) != 0) {
        this.phase = 20;
      }
      break;
    case 17: 
      if (((this.focus & 0x1) != 0) || ((this.focus & 0x2) != 0))
      {
        this.active = (!this.active);
        this.phase = 10;
      }
      else if ((this.focus & 0x10) != 0)
      {
        this.phase = 20;
      }
      break;
    case 31: 
      if ((this.focus & 0x2) != 0) {
        this.cursorPos = ((byte)(triangularIndex(this.cursorPos) + 1));
      }
      if ((this.focus & 0x1) != 0) {
        this.cursorPos = remapIndex(this.cursorPos);
      }
    // Screen 31 falls through into screen 4, so its left/right remapping is followed by the
    // up/down steps and the 1..49 clamp.
    case 4: 
      if ((this.focus & 0x4) != 0)
      {
        this.cursorPos = ((byte)(this.cursorPos - 1));
        if (this.cursorPos == 0) {
          this.cursorPos = 1;
        }
        // Ticks up by 2 per drawCard call and scrolls only once it is above 0, so text holds still
        // for ten draws after the cursor moves.
        this.animTimer = -20;
      }
      if ((this.focus & 0x8) != 0)
      {
        this.cursorPos = ((byte)(this.cursorPos + 1));
        this.animTimer = -20;
      }
      if (this.cursorPos < 1) {
        this.cursorPos = 1;
      } else if (this.cursorPos > 49) {
        this.cursorPos = 49;
      }
      if ((this.focus & 0x10) != 0) {
        this.phase = 10;
      }
      break;
    case 6: 
    case 28: 
      // Down excludes left, right and fire in the same input pass, and difficulty also indexes
      // ammoCosts, so it must stay in 0..3.
      if ((this.focus & 0x8) != 0)
      {
        if (this.ammo2 != this.ammoCosts[this.difficulty]) {
          startEnding();
        }
      }
      else
      {
        if ((this.focus & 0x1) != 0) {
          moveCursorLeft();
        }
        if ((this.focus & 0x2) != 0) {
          moveCursorRight();
        }
        if ((this.focus & 0x10) != 0) {
          performAction();
        }
      }
      if ((this.pressedKey == 51) || (this.pressedKey == 42)) {
        applyShield();
      }
      if (this.pressedKey == 48) {
        applyRage();
      }
      if ((this.pressedKey == 49) || (this.pressedKey == 35)) {
        useNuke();
      }
    }
    // Both are cleared only after a full pass; the cheat-key returns leave focus untouched.
    this.focus = 0;this.pressedKey = 0;
  }
  
  private void handleRelease()
  {
    if (this.delay == 0) {
      return;
    }
    if (this.screenId == 6)
    {
      try
      {
        this.delay = getGameAction(this.delay);
      }
      catch (Exception e) {}
      // On screen 6 only a released fire key ends the turn.
      if (this.delay == 8)
      {
        finishTurn();
        resetAttackState();
      }
    }
    this.delay = 0;
  }
  
  private void drawTextList(Graphics g, int x, int y, int w, int rows, int boxHeight, String[] items, int dark, int light, boolean alignBottom, int bgColor)
  {
    g.setColor(dark);
    g.drawRect(x, y, w, rows * 15 + 5);
    int drawn = 0;
    if (items != null)
    {
      if (alignBottom)
      {
        // Clamps scrollOffset, which the input handler changes without bounds.
        fitScroll:
        {
          if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
          } else if (items.length == rows) {
            this.scrollOffset = 0;
          } else if (this.scrollOffset * rows >= items.length) {
            if (boxHeight != 0)
            {
              // step to the first page whose lines reach the end of the list
              this.scrollOffset = 0;
              for (;;)
              {
                int line;
                // Pages start every rows-boxHeight lines, so boxHeight lines repeat between pages.
                // With rows 5 and boxHeight 1, pages start at lines 0, 4, 8.
                for (line = this.scrollOffset * (rows - boxHeight); (line < items.length) && (drawn < rows); line++) {
                  // Blank lines are skipped only until the first line on the page has been drawn.
                  if (((drawn != 0) || ((!items[line].equals("")) && (!items[line].equals("\n")))) && (line < items.length) && (items[line] != null)) {
                    drawn++;
                  }
                }
                if (line >= items.length) {
                  // Leaving the block skips the fallback below once a fitting page is found.
                  break fitScroll;
                }
                drawn = 0;
                this.scrollOffset = ((byte)(this.scrollOffset + 1));
              }
            }
            // Fallback: 12 items with 5 rows gives offset 1.
            this.scrollOffset = ((byte)(items.length / rows - 1));
          }
        }
        int shown = 0;
        int line;
        for (line = this.scrollOffset * (rows - boxHeight); (line < items.length) && (shown < rows); line++) {
          if (((shown != 0) || ((!items[line].equals("")) && (!items[line].equals("\n")))) && (line < items.length) && (items[line] != null))
          {
            // The 5-character "[alt]" prefix is stripped, and the line is drawn with style 3
            // instead of 0.
            if (items[line].startsWith("[alt]")) {
              drawAligned(g, items[line].substring(5), x + 4, y + 4 + shown * 15, this.screenWidth, bgColor, 1, 3);
            } else {
              drawAligned(g, items[line], x + 4, y + 4 + shown * 15, this.screenWidth, bgColor, 1, 0);
            }
            shown++;
          }
        }
        byte arrows = 0;
        // Bit 1 means more lines above, bit 2 more lines below.
        if (this.scrollOffset != 0) {
          arrows = (byte)(arrows | 0x1);
        }
        if (line < items.length) {
          arrows = (byte)(arrows | 0x2);
        }
        if (arrows != 0)
        {
          if (alignBottom)
          {
            g.setColor(light);
            g.fillRect(x + (w - 9), y + 2, 9, rows * 15 + 2);
          }
          // The arrows blink off for one frame in every 15.
          if (((arrows & 0x1) != 0) && (this.frameCount % 15 != 1)) {
            drawArrow(g, x + w - 9 + 1, y + 3, 0);
          }
          if (((arrows & 0x2) != 0) && (this.frameCount % 15 != 1)) {
            drawArrow(g, x + w - 9 + 1, y + rows * 15 - 2, 1);
          }
        }
      }
      else
      {
        for (int line = 0; (line < items.length) && (drawn < rows); line++) {
          if ((line < items.length) && (items[line] != null))
          {
            if (items[line].startsWith("[alt]")) {
              drawAligned(g, items[line].substring(5), x + 4, y + 4 + drawn * 15, this.screenWidth, bgColor, 1, 3);
            } else {
              drawAligned(g, items[line], x + 4, y + 4 + drawn * 15, this.screenWidth, bgColor, 1, 0);
            }
            drawn++;
          }
        }
      }
    }
  }
  
  private void drawArrow(Graphics g, int x, int y, int dir)
  {
    g.setColor(16777215);
    int sz = 1;
    int off = 3;
    int i;
    if (dir == 0)
    {
      for (i = 0; i < 4; i++)
      {
        g.fillRect(x + off, y + i, sz, 1);
        sz += 2;
        off--;
      }
    }
    else if (dir == 1)
    {
      // Widths 1,3,5,7 stack into a 7-pixel triangle; dir 0 points up, 1 down, 2 left, 3 right.
      for (i = 4; i > 0; i--)
      {
        g.fillRect(x + off, y + i, sz, 1);
        sz += 2;
        off--;
      }
    }
    else if (dir == 2)
    {
      for (i = 0; i < 4; i++)
      {
        g.fillRect(x + i, y + off, 1, sz);
        sz += 2;
        off--;
      }
    }
    else if (dir == 3) {
      for (i = 4; i > 0; i--)
      {
        g.fillRect(x + i, y + off, 1, sz);
        sz += 2;
        off--;
      }
    }
  }
  
  private void drawPulsingRect(Graphics g, int x, int y, int w, int h)
  {
    int[] glow = { 14155776, 14686232, 14692400, 15222856, 15229024, 15759480, 16289936, 16754856, 16289936, 15759480, 15229024, 15222856, 14692400, 14686232, 14155776 };
    // Advances once per call through a ramp that rises then falls, so the fill pulses; screen 33
    // always uses one fixed colour.
    this.lastAction = ((byte)((this.lastAction + 1) % glow.length));
    if (this.screenId == 33) {
      g.setColor(65280);
    } else {
      g.setColor(glow[this.lastAction]);
    }
    g.fillRect(x, y, w, h);
  }
  
  private void drawBoard(Graphics g, int x, int y)
  {
    int rows = 1;
    int cell = 0;
    for (int r = 0; r < 7; r++)
    {
      for (int c = 0; c < rows; c++)
      {
        cell++;
        int sx = 0;
        if (cell == this.cursorPos)
        {
          sx = 38;
          // The cursor cell uses the third 19-pixel frame and is drawn on two frames out of four.
          if (this.frameCount % 4 < 2) {
            g.drawRegion(this.bannerImage, sx, 0, 19, 8, Sprite.TRANS_NONE, x, y, 20);
          }
        }
        else
        {
          sx = this.stageStatus[cell] * 19;
          g.drawRegion(this.bannerImage, sx, 0, 19, 8, Sprite.TRANS_NONE, x, y, 20);
        }
        x += 6;
        y += 6;
      }
      rows += 2;
      // After the first row the cell count totals 1+3+5+...+13 = 49 over seven rows, which is why
      // cursorPos is clamped to 1..49; stageStatus is read at indices 1..49, so it needs at least
      // 50 entries.
      x += 6 - (r << 1) * 6;
      y -= rows * 6;
    }
  }
  
  private void drawCard(Graphics g, int icon, String text, int extra, int x, int y, int style, boolean scrollText)
  {
    if (scrollText) {
      this.animTimer += 2;
    }
    g.setColor(0);
    g.fillRect(x, y, 128, 29);
    g.setColor(this.barColors[style]);
    g.fillRect(x, y, 15, 29);
    g.drawRect(x, y, 128, 29);
    if (style == 0) {
      drawButtonIcon(g, 16, x - 4, y + 6);
    }
    // Icon numbers above 36 use the second label with the number rebased. For example, 40 shows
    // labels[25] followed by " 4".
    if (icon > 36) {
      drawAligned(g, this.labels[25] + " " + (icon - 36), x + 15 + 3, y + 1, 0, 4, 1, style != 0 ? 0 : 3);
    } else {
      drawAligned(g, this.labels[24] + " " + icon, x + 15 + 3, y + 1, 0, 4, 1, style != 0 ? 0 : 3);
    }
    int sw = measureText(text, 1);
    g.setClip(x + 15 + 1, y + 16, 111, 15);
    if ((scrollText) && (this.animTimer > 0) && (sw > 109))
    {
      // Two copies spaced width+24 apart so the second follows the first across the 109-pixel
      // window; the clip is reset to the full screen afterwards.
      int d = sw + 24;
      drawAligned(g, text, x + 15 + 3 - this.animTimer % d, y + 16, 0, 4, 1, style != 0 ? 0 : 3);
      drawAligned(g, text, x + 15 + 3 + d - this.animTimer % d, y + 16, 0, 4, 1, style != 0 ? 0 : 3);
    }
    else
    {
      drawAligned(g, text, x + 15 + 3, y + 16, 0, 4, 1, style != 0 ? 0 : 3);
    }
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
  }
  
  private void clearScreen(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
  }
  
  private void drawButtonIcon(Graphics g, int icon, int x, int y)
  {
    // Sheet is four 24x18 icons per row; icon 16 is at (0,72).
    g.drawRegion(this.bannerImage3, icon % 4 * 24, icon / 4 * 18, 24, 18, Sprite.TRANS_NONE, x, y, 20);
  }
  
  private void initParticles()
  {
    this.particles = new int[30][11];
  }
  
  private void addParticle(int[] p)
  {
    if (this.lastOption < 30) {
      // lastOption is the next free slot; bursts beyond 30 particles are dropped.
      this.particles[(this.lastOption++)] = p;
    }
  }
  
  private void spawnParticles(int x, int y, int type, int wallet, int extra)
  {
    // Only one burst lives at a time; starting a new one kills the previous.
    clearParticles();
    switch (type)
    {
    case 10: 
      int size = randomInt(10) + extra;
      for (int i = 0; i < size; i++)
      {
        int[] p = new int[11];
        p[0] = x;
        p[1] = y;
        // A signed remainder spreads the burst in every direction, for example -299..299 when the
        // bound is 300.
        p[2] = (rand.nextInt() % this.enemyStats[this.difficulty][1]);
        p[3] = (rand.nextInt() % this.enemyStats[this.difficulty][1]);
        p[4] = this.enemyStats[this.difficulty][2];
        if (this.difficulty == 1) {
          p[5] = (randomInt(10) < 4 ? 2 : 1);
        } else {
          p[5] = (randomInt(10) < 1 ? 2 : 1);
        }
        if (this.active2) {
          p[6] = (100 + randomInt(155) << 16 | randomInt(100) << 8 | randomInt(100));
        } else {
          p[6] = (randomInt(100) << 16 | 100 + randomInt(155) << 8 | randomInt(100));
        }
        p[7] = -1;
        p[8] = 0;
        p[9] = this.enemyStats[this.difficulty][0];
        p[10] = 1;
        addParticle(p);
      }
      break;
    case 11: 
      for (int i = 0; i < 30; i++)
      {
        int[] p = new int[11];
        p[0] = x;
        p[1] = y;
        p[2] = (rand.nextInt() % 1100);
        p[3] = (rand.nextInt() % 1100);
        p[4] = 85;
        p[5] = (randomInt(10) < 5 ? 2 : 1);
        p[6] = (100 + randomInt(155) << 16 | randomInt(155) << 8 | randomInt(100));
        p[7] = 16777215;
        p[8] = 0;
        p[9] = 19;
        p[10] = 1;
        addParticle(p);
      }
    }
  }
  
  private void updateParticles()
  {
    for (int i = 0; i < 30; i++)
    {
      int[] p = this.particles[i];
      if (p[10] == 1)
      {
        // Particle slots: 0,1 position, 2,3 velocity, 4 damping percent, 5 size, 6 start colour, 7
        // end colour (-1 for none), 8 age, 9 lifetime, 10 alive flag.
        p[0] += p[2] * p[8] / 100;
        p[1] += p[3] * p[8] / 100;
        // Gravity of 20 is added to the vertical speed before damping; the horizontal speed is
        // only damped.
        p[3] = (p[3] + 20) * p[4] / 100;
        p[2] = (p[2] * p[4] / 100);
        p[8]++;
        if (p[8] > p[9]) {
          p[10] = 0;
        }
        p[8]++;
      }
    }
  }
  
  private void clearParticles()
  {
    for (int i = 0; i < 30; i++) {
      this.particles[i][10] = 0;
    }
    this.lastOption = 0;
  }
  
  private void drawParticles(Graphics g)
  {
    for (int i = 0; i < 30; i++)
    {
      int[] p = this.particles[i];
      if (p[10] == 1)
      {
        if (p[7] >= 0)
        {
          if (p[8] == 0) {
            g.setColor(p[6]);
          } else if (p[8] >= p[9]) {
            g.setColor(p[7]);
          } else {
            // Each channel's difference is divided by the lifetime before multiplying by age. For
            // example, red 200 to 0 over lifetime 19 moves 10 per age step.
            g.setColor((p[6] >> 16 & 0xFF) - ((p[6] >> 16 & 0xFF) - (p[7] >> 16 & 0xFF)) / p[9] * p[8], (p[6] >> 8 & 0xFF) - ((p[6] >> 8 & 0xFF) - (p[7] >> 8 & 0xFF)) / p[9] * p[8], (p[6] & 0xFF) - ((p[6] & 0xFF) - (p[7] & 0xFF)) / p[9] * p[8]);
          }
        }
        else {
          g.setColor(p[6]);
        }
        g.fillRect(p[0], p[1], p[5], p[5]);
      }
    }
  }
  
  private static int randomInt(int range)
  {
    // The remainder stays within ±(range-1), so abs always gives 0..range-1.
    return Math.abs(rand.nextInt() % range);
  }
  
  public final String[] wrapText(String text, int width, int font)
  {
    if (text == null) {
      return null;
    }
    String[] screenNames2 = null;
    int totalLines = 0;
    int lineStart = 0;
    int lastWord = 0;
    // Static scratch array of 32 lines, shared by all instances; the result is a trimmed copy.
    screenNames = new String[32];
    for (int i = 0; i < text.length(); i++) {
      if ((text.charAt(i) == ' ') || (text.charAt(i) == '\n')) {
        if (text.charAt(i) == '\n')
        {
          if (measureText(text.substring(lineStart, i), font) >= width)
          {
            screenNames[(totalLines++)] = text.substring(lineStart, lastWord);
            lineStart = lastWord + 1;
          }
          screenNames[(totalLines++)] = text.substring(lineStart, i);
          lineStart = i + 1;lastWord = i;
        }
        else if (measureText(text.substring(lineStart, i), font) >= width)
        {
          // Breaks at the last space before the width was reached.
          screenNames[(totalLines++)] = text.substring(lineStart, lastWord);
          lineStart = lastWord + 1;lastWord = i;
        }
        else
        {
          lastWord = i;
        }
      }
    }
    if (measureText(text.substring(lineStart, text.length() - 1), font) >= width)
    {
      screenNames[(totalLines++)] = text.substring(lineStart, lastWord);
      lineStart = lastWord + 1;
    }
    screenNames[(totalLines++)] = text.substring(lineStart);
    screenNames2 = new String[totalLines];System.arraycopy(screenNames, 0, screenNames2, 0, screenNames2.length);
    return screenNames2;
  }
  
  public void hideNotify()
  {
    if (this.soundPlayer != null) {
      this.soundPlayer.reset();
    }
    // Hiding the canvas stops sound and moves screen 6 to 10 and screen 9 to 7.
    if (this.screenId == 6) {
      setScreen((byte)10);
    } else if (this.screenId == 9) {
      setScreen((byte)7);
    }
  }
  
  public void showNotify() {}
  
  public void onEvent(String event) {}
  
  private void onTick(int t) {}
}
