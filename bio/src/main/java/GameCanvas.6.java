/*
 * Draws several full-screen pages onto a MIDP Canvas: a results page, an info page, two pages that
 * share a two-line value header, a four-entry menu and a paged credits list. Each drawing method
 * clears to black, then places strings from gameData.dialogTexts at fixed pixel positions through
 * the renderer helpers. What each page shows depends on fields that other code sets, chiefly
 * state, menuState, menuIndex, cursorRow, cursorCol, resultStats and the item arrays. buildCredits
 * must run before drawCredits, because only buildCredits allocates scrollOffsets and fills
 * creditLines. drawCombat also rebuilds an M3G texture from maskImage on every third call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
    extends Canvas
    implements Runnable
{
  private int lastState;
  private int state;
  private int nextState;
  /**
   * Read by drawResults only as a condition: the detailed stat list is drawn when it equals 2 and
   * renderer.paused is set; drawCombat sets it to 98 when the texture rebuild throws.
   */
  private int timer;
  /**
   * Chooses the drawMenu2 layout: 0 shows the menu list, 1 and 2 show a panel, 3 shows the
   * credits; any other value leaves only the black screen.
   */
  private int menuState;
  public boolean active = false;
  public int animFrame2 = 0;
  /**
   * Passed to createMapImage on each texture rebuild; it advances by one per rebuild, wraps at
   * 30000 and is reset to 0 whenever drawCombat runs with no options.
   */
  private int debugCounter = 0;
  /**
   * Cycles 0, 1, 2 in drawCombat, so the texture rebuild runs on one call in three.
   */
  private int animFrame = 0;
  /**
   * Added to the results list only when it is above zero; a zero value removes its row and the
   * rows below move up.
   */
  private int hpPercent = 0;
  private int groundY = 0;
  public Image[] images = new Image[20];
  public Image[] spriteImages;
  public int subState = 0;
  public int number = 0;
  /**
   * itemIds, itemValues and itemActive are parallel arrays of three slots; only the first
   * itemCount slots are read, and a slot adds a reward line only when itemActive is set.
   */
  public int[] itemIds = new int[3];
  public int[] itemValues = new int[3];
  public boolean[] itemActive = new boolean[3];
  public int itemCount = 0;
  /**
   * When above zero, drawResults opens the reward text with this count and the name from
   * messageText[resultStats[2]].
   */
  public int activeMissions = 0;
  public byte[] flags = new byte[10];
  public byte flagCount = 0;
  /**
   * Indexed by menuIndex, so it holds one column per menu entry; with 5 slots it covers menuIndex
   * values up to 4.
   */
  public int[] cursorCol = new int[5];
  /**
   * Only slot 0 is read here: it holds the selected option of a two-line prompt, 0 or 1, and the
   * second option's style is derived from it as (value + 1) % 2.
   */
  public int[] cursorRow = new int[5];
  /**
   * Slot 0 counts options (above zero shows the prompt, above one adds arrows in drawCombat); slot
   * 1 is shown followed by "%"; slot 2 indexes messageText, and a negative value hides the message
   * block in drawInfo.
   */
  public int[] resultStats = new int[14];
  public int[] optionValues = new int[4];
  /**
   * Selects the highlighted menu entry and indexes the four-entry menuItems and menuHelp arrays,
   * so it must stay in 0..3 while drawMenu2 runs.
   */
  public int menuIndex = 0;
  private long lastAnimTime = 0L;
  public GameState renderer;
  public GameData gameData;
  public int keyPressed = 0;
  public int keyReleased = 0;
  public int keyDown = 0;
  public int lastKey = 0;
  public int keyRepeat = 0;
  public int pointerX = 0;
  public int pointerY = 0;
  public String[] deadMessages;
  private boolean levelUp = false;
  public int screenID = 0;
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
  public Image maskImage;

  /**
   * The layout depends on renderer.paused and state: paused with state 2 gives a right-aligned
   * stat list, paused with another state gives a summary with rank and rewards, and unpaused shows
   * only the header. The option prompt is drawn in every case when resultStats[0] is above zero.
   */
  public void drawResults(Graphics g)
  {
    String[] statNames =
    {
      this.gameData.dialogTexts[252], this.gameData.dialogTexts[253], this.gameData.dialogTexts[254], this.gameData.dialogTexts[255], this.gameData.dialogTexts[255], this.gameData.dialogTexts[256],
      this.gameData.dialogTexts[257]
    };

    int statsY_first = 13;

    // Labels are right-aligned to end at x = 172 and numbers start at 0xB8 = 184, leaving a
    // 12-pixel gap whatever the label width.
    int numX = 0xB6 - 10;

    g.setColor(0);
    g.fillRect(0, 0, this.getWidth(), this.getHeight());

    int curEvent = this.getItemState(this.renderer.level);
    this.drawItemCard(g, this.renderer.level, this.gameData.messages[0], this.number, 0x20, 0x22, curEvent, true);

    if (this.renderer.paused)
    {
      this.renderer.drawTextCentered(g, this.gameData.dialogTexts[259], 0x10, 0);
    }
    else
    {
      this.renderer.drawTextCentered(g, this.gameData.dialogTexts[260], 0x10, 0);
    }

    if (this.renderer.paused)
    {

      if (this.state == 2)
      {

        int baseY = 74;

        this.renderer.drawText(g, this.gameData.dialogTexts[252], numX - this.renderer.textWidth(this.gameData.dialogTexts[252], 2), baseY, 2);
        this.renderer.drawNumber(g, this.renderer.hudValues[0], 0xB8, baseY, 3, 3);
        baseY += statsY_first;

        this.renderer.drawText(g, this.gameData.dialogTexts[253], numX - this.renderer.textWidth(this.gameData.dialogTexts[253], 2), baseY, 2);
        this.renderer.drawNumber(g, this.renderer.hudValues[1], 0xB8, baseY, 3, 3);
        baseY += statsY_first;

        this.renderer.drawText(g, this.gameData.dialogTexts[254], numX - this.renderer.textWidth(this.gameData.dialogTexts[254], 2), baseY, 2);
        this.renderer.drawNumber(g, this.renderer.hudValues[2], 0xB8, baseY, 3, 3);
        baseY += statsY_first;

        this.renderer.drawText(g, this.gameData.dialogTexts[246], numX - this.renderer.textWidth(this.gameData.dialogTexts[246], 2), baseY, 2);
        this.renderer.drawNumber(g, this.renderer.hudValues[3], 0xB8, baseY, 3, 3);
        // The extra 8 pixels separate the four fixed rows from the heading and optional rows drawn
        // next.
        baseY += statsY_first + 8;

        this.renderer.drawText(g, this.gameData.dialogTexts[261], numX - this.renderer.textWidth(this.gameData.dialogTexts[261], 2), baseY, 2);
        baseY += statsY_first;

        // Each optional row draws and advances baseY only when its value is positive, so absent
        // rows leave no gaps.
        if (this.renderer.hudValues[4] > 0)
        {
          this.renderer.drawText(g, this.gameData.dialogTexts[262], numX - this.renderer.textWidth(this.gameData.dialogTexts[262], 2), baseY, 2);
          this.renderer.drawNumber(g, this.renderer.hudValues[4], 0xB8, baseY, 3, 3);
          baseY += statsY_first;
        }

        if (this.renderer.hudValues[5] > 0)
        {
          this.renderer.drawText(g, this.gameData.dialogTexts[263], numX - this.renderer.textWidth(this.gameData.dialogTexts[263], 2), baseY, 2);
          this.renderer.drawNumber(g, this.renderer.hudValues[5], 0xB8, baseY, 3, 3);
          baseY += statsY_first;
        }

        if (this.renderer.hudValues[6] > 0)
        {
          this.renderer.drawText(g, this.gameData.dialogTexts[264], numX - this.renderer.textWidth(this.gameData.dialogTexts[264], 2), baseY, 2);
          this.renderer.drawNumber(g, this.renderer.hudValues[6], 0xB8, baseY, 3, 3);
          baseY += statsY_first;
        }

        if (this.renderer.hudValues[7] > 0)
        {
          this.renderer.drawText(g, this.gameData.dialogTexts[265], numX - this.renderer.textWidth(this.gameData.dialogTexts[265], 2), baseY, 2);
          this.renderer.drawNumber(g, this.renderer.hudValues[7], 0xB8, baseY, 3, 3);
          baseY += statsY_first;
        }

        if (this.hpPercent > 0)
        {
          this.renderer.drawText(g, this.gameData.dialogTexts[223], numX - this.renderer.textWidth(this.gameData.dialogTexts[223], 2), baseY, 2);
          this.renderer.drawNumber(g, this.hpPercent, 0xB8, baseY, 3, 3);
          baseY += statsY_first;
        }

        if (this.groundY > 0)
        {
          this.renderer.drawText(g, this.gameData.dialogTexts[267] + " A", numX - this.renderer.textWidth(this.gameData.dialogTexts[267] + " A", 2), baseY, 2);
          this.renderer.drawNumber(g, this.groundY, 0xB8, baseY, 3, 3);
          baseY += statsY_first;
        }

        // Centers the label, a 10-pixel gap and a 32-pixel number slot as one group: with a width
        // of 240 and a label width of 60, xTitle = (240 - 60 - 32 - 10) / 2 = 69 and xSumm = 69 +
        // 60 + 10 = 139.
        int xTitle = ((this.getWidth() - this.renderer.textWidth(this.gameData.dialogTexts[257], 2)) - 32 - 10) / 2;
        int xSumm = xTitle + this.renderer.textWidth(this.gameData.dialogTexts[257], 2) + 10;

        if (this.isSpecialId(this.renderer.level))
        {
          this.renderer.drawText(g, this.gameData.dialogTexts[257], xTitle, 0xE0, 2);
          this.renderer.drawNumber(g, this.renderer.hudX, xSumm, 0xE0, 3, 4);
        }
        else
        {
          this.renderer.drawText(g, this.gameData.dialogTexts[257], xTitle, 0xD6, 2);
          this.renderer.drawNumber(g, this.renderer.hudX, xSumm, 0xD6, 3, 4);
        }

        this.drawCenteredText(g, this.gameData.dialogTexts[167], this.getHeight() - 22 - this.renderer.lineHeight);

      }
      else
      {
        int lvlY, expLabelY, expValY;
        int rankX;
        if (this.isSpecialId(this.renderer.level))
        {
          this.renderer.drawText(g, this.gameData.dialogTexts[257], 20, 72, 2);
          this.renderer.drawText(g, this.gameData.dialogTexts[267], 160, 72, 2);
          this.renderer.drawText(g, this.gameData.dialogTexts[268], 20, 72 + 29, 2);

          this.renderer.drawNumber(g, this.gameData.readInt(226), 88, 80, 0, 4);
          this.renderer.drawNumber(g, this.gameData.readInt(222), 88, 72 + 37, 0, 4);
          rankX = 204;
          lvlY = 80;
          expLabelY = 128;
          expValY = 128;
        }
        else
        {
          this.renderer.drawText(g, statNames[this.renderer.activeStat], 24, 72, 2);
          this.renderer.drawText(g, this.gameData.dialogTexts[267], 156, 72, 2);
          if (this.renderer.activeStat == 0)
          {
            // Shown as minutes and seconds: mmss
            int min = this.renderer.computedLevel / 60 * 100 + this.renderer.computedLevel % 60;
            this.renderer.drawNumber(g, min, 100, 80, 0, 3);
            this.renderer.drawIcon(g, 9, 106, 80, false);
          }
          else
          {
            this.renderer.drawNumber(g, this.renderer.computedLevel, 100, 80, 0, 3);
          }
          rankX = 200;
          lvlY = 80;
          expLabelY = 112;
          expValY = 112;
        }

        // hudAlpha 2, 3 and 4 map to the letters C, B and A; any other value draws no letter.
        switch (this.renderer.hudAlpha)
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
        if (this.activeMissions > 0)
        {
          rewardText += this.activeMissions + " " + this.gameData.messageText[this.resultStats[2]] + " " + this.gameData.dialogTexts[185];
        }

        for (int c = 0; c < this.itemCount; ++c)
        {
          if (this.itemActive[c])
          {
            int _fi = this.toLocalIndex(this.itemIds[c]);
            if (this.getCategory(this.itemIds[c]) == 1)
            {
              if (rewardText.length() > 0)
              {
                rewardText += "\n";
              }
              rewardText += this.gameData.dialogTexts[186] + " " + _fi + " " + this.gameData.dialogTexts[187];
            }
            else
            {
              if (rewardText.length() > 0)
              {
                rewardText += "\n";
              }
              rewardText += this.gameData.dialogTexts[188] + " " + _fi + " " + this.gameData.dialogTexts[187];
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

    if (this.resultStats[0] > 0)
    {
      // cursorRow[0] is passed as the style of the first option and (value + 1) % 2 as the style
      // of the second, so with values 0 and 1 the two options always get opposite styles.
      int baseY = this.cursorRow[0];
      g.setColor(0xFFFFFF);
      if (this.renderer.paused)
      {
        this.renderer.drawTextCentered(g, this.gameData.dialogTexts[321], 232, baseY);
        baseY = (baseY + 1) % 2;
        this.renderer.drawTextCentered(g, this.gameData.dialogTexts[203], 256, baseY);

        // The help text follows the selected option, and the paused and unpaused prompts swap
        // which of texts 189 and 190 goes with each row.
        if (this.cursorRow[0] == 0)
        {
          this.drawCenteredText(g, this.gameData.dialogTexts[189], this.getHeight() - 22 - this.renderer.lineHeight);
        }
        else
        {
          this.drawCenteredText(g, this.gameData.dialogTexts[190], this.getHeight() - 22 - this.renderer.lineHeight);
        }
      }
      else
      {
        this.renderer.drawTextCentered(g, this.gameData.dialogTexts[203], 232, baseY);
        baseY = (baseY + 1) % 2;
        this.renderer.drawTextCentered(g, this.gameData.dialogTexts[204], 256, baseY);

        if (this.cursorRow[0] == 0)
        {
          this.drawCenteredText(g, this.gameData.dialogTexts[190], this.getHeight() - 22 - this.renderer.lineHeight);
        }
        else
        {
          this.drawCenteredText(g, this.gameData.dialogTexts[189], this.getHeight() - 22 - this.renderer.lineHeight);
        }
      }
    }
  }

  /**
   * Draws a fixed layout for resultStats[0] and the percentage in resultStats[1], then, when
   * resultStats[2] is not negative, a quoted message name in a framed box.
   */
  public void drawInfo(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, this.getWidth(), this.getHeight());

    this.renderer.drawTextCentered(g, this.gameData.dialogTexts[230], 0x10, 0);

    this.renderer.drawTextCentered(g, this.gameData.dialogTexts[271], 40, 0);

    this.renderer.drawTextCentered(g, this.gameData.dialogTexts[223], 0xAA, 2);
    this.renderer.drawNumberCentered(g, this.resultStats[0], 0xB7, 3, 3);

    this.renderer.drawTextCentered(g, this.gameData.dialogTexts[224], 0xCA, 2);
    this.renderer.drawNumber(g, this.resultStats[1], 0x6c, 0xD7, 3, 3);
    this.renderer.drawText(g, "%", 0x84, 0xD7, 2);

    if (this.resultStats[2] >= 0)
    {
      g.setColor(0xFFFFFF);

      String part2 = "'" + this.gameData.messageText[this.resultStats[2]] + "'";

      if ((this.resultStats[2] >= 0) && (this.resultStats[2] <= 4))
      {
        int offX = 0;
        // A header wider than the screen less 16 pixels is moved 8 pixels to its third argument's
        // negative side (75 becomes 67).
        if (this.renderer.textWidth(this.gameData.dialogTexts[272], 2) > (this.getWidth() - 16))
        {
          offX = -8;
        }
        this.renderer.drawWrappedText(g, this.gameData.dialogTexts[272], 75 + offX, 2, this.getWidth() - 16);
        part2 = part2 + "\n" + this.gameData.dialogTexts[191];

      }
      else if ((this.resultStats[2] >= 8) && (this.resultStats[2] <= 16))
      {
        {
          int offX = 0;
          if (this.renderer.textWidth(this.gameData.dialogTexts[273], 2) > (this.getWidth() - 16))
          {
            offX = -8;
          }
          this.renderer.drawWrappedText(g, this.gameData.dialogTexts[273], 75 + offX, 2, this.getWidth() - 16);
          part2 = part2 + "\n" + this.gameData.dialogTexts[191];
        }
      }
      else if (this.resultStats[2] == 38)
      {
        {
          int offX = 0;
          if (this.renderer.textWidth(this.gameData.dialogTexts[274], 2) > (this.getWidth() - 16))
          {
            offX = -8;
          }
          this.renderer.drawWrappedText(g, this.gameData.dialogTexts[274], 75 + offX, 2, this.getWidth() - 16);
          part2 = part2 + "\n" + this.gameData.dialogTexts[191];
        }
      }
      else if ((this.resultStats[2] >= 35) && (this.resultStats[2] <= 47))
      {
        if ((this.resultStats[2] != 39) && (this.resultStats[2] != 46)
            && (this.resultStats[2] != 47))
        {
          int offX = 0;
          if (this.renderer.textWidth(this.gameData.dialogTexts[274], 2) > (this.getWidth() - 16))
          {
            offX = -8;
          }
          this.renderer.drawWrappedText(g, this.gameData.dialogTexts[274], 75 + offX, 2, this.getWidth() - 16);
          part2 = part2 + "\n" + this.gameData.dialogTexts[191];
        }
        else
        {
          int offX = 0;
          if (this.renderer.textWidth(this.gameData.dialogTexts[274], 2) > (this.getWidth() - 16))
          {
            offX = -8;
          }
          this.renderer.drawWrappedText(g, this.gameData.dialogTexts[274], 75 + offX, 2, this.getWidth() - 16);
          part2 = part2 + "\n" + this.gameData.dialogTexts[191];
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
    this.drawCenteredText(g, this.gameData.dialogTexts[167], this.getHeight() - 22 - this.renderer.lineHeight);
  }

  /**
   * Draws the textured region, a two-row value header and, when options exist, the current item
   * card with a prompt. A failed texture rebuild jumps straight to a menu action instead.
   */
  public void drawCombat(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, this.getWidth(), this.getHeight());

    this.animFrame = (this.animFrame + 1) % 3;

    // The map texture is rebuilt only every third frame
    if (this.animFrame == 0)
    {
      try
      {
        this.createMapImage(this.debugCounter);
        System.gc();
        this.renderer.applyTexture(this.renderer.meshes[0], new Texture2D(new Image2D(100, this.maskImage)));
        this.debugCounter = (this.debugCounter + 1) % 30000;
      }
      catch (Exception e)
      {
        // On any failure the method sets keyPressed, calls onMenuSelect(-1, 0xC), sets timer to 98
        // and returns, so nothing else is drawn this frame.
        this.keyPressed = 262144;
        this.onMenuSelect(-1, 0xC);
        this.timer = 98;
        return;
      }
    }

    this.renderer.drawRegion(g, 0, 0x7A, 0xE1, 1539, 0, 0, -1);

    this.renderer.drawTextCentered(g, this.gameData.dialogTexts[227], 0x10, 0);

    int titleWidth = this.renderer.textWidth(this.gameData.dialogTexts[268], 2);
    // Centers the label and a 4-pixel gap with a 32-pixel number: with a width of 240 and a label
    // width of 40, the label starts at (240 - 40 - 32 - 4) / 2 = 82 and the number at 82 + 40 + 4
    // = 126. The second row reserves 64 pixels instead.
    int shopW = ((this.getWidth() - titleWidth) - 32 - 4) / 2;
    int totalW = shopW + titleWidth + 4;

    this.renderer.drawText(g, this.gameData.dialogTexts[268], shopW, 0x28, 2);
    this.renderer.drawNumber(g, this.gameData.readInt(222), totalW, 0x28, 3, 4);

    titleWidth = this.renderer.textWidth(this.gameData.dialogTexts[257], 2);
    shopW = ((this.getWidth() - titleWidth) - 64 - 4) / 2;
    totalW = shopW + titleWidth + 4;
    this.renderer.drawText(g, this.gameData.dialogTexts[257], shopW, 0x35, 2);
    this.renderer.drawNumber(g, this.gameData.readInt(226), totalW, 0x35, 0, 4);

    if (this.resultStats[0] > 0)
    {
      this.fillPulseRect(g, 0x1E, 71, 0xB4, 0x22);

      int ev = this.getItemState(this.itemIds[0]);
      // The card's count comes from saveBuffer at 103 plus the item id, so the id must keep that
      // offset inside the buffer.
      this.drawItemCard(g, this.itemIds[0], this.gameData.messages[0], this.gameData.saveBuffer[103 + this.itemIds[0]], 0x20, 0x49, ev, true);

      if (this.resultStats[0] > 1)
      {
        // The arrows move 2 pixels outward and back, changing position every two steps of
        // animFrame2 (phases 0–1 and 2–3 of each cycle of four).
        if ((this.animFrame2 % 4) >= 2)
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
      if (this.isSpecialId(this.itemIds[0]) || this.gameData.hasItem(38))
      {
        this.drawCenteredText(g, this.gameData.dialogTexts[190], 224);
      }
      else
      {
        this.drawTextLines(g, this.gameData.dialogTexts[244], 224, this.getWidth() - 10);
      }
    }
    else
    {
      g.setColor(0xFFFFFF);
      this.drawCenteredText(g, this.gameData.dialogTexts[245], this.getHeight() - 22 - this.renderer.lineHeight);
      // Resetting the counter means the next rebuild after options return starts from seed 0.
      this.debugCounter = 0;
    }
  }

  /**
   * Uses the same header and item card as drawCombat but without the texture rebuild, then a
   * two-option prompt whose styles come from cursorRow[0] as in drawResults.
   */
  public void drawDetails(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, this.getWidth(), this.getHeight());

    this.renderer.drawTextCentered(g, this.gameData.dialogTexts[227], 0x10, 0);

    int titleWidth = this.renderer.textWidth(this.gameData.dialogTexts[268], 2);
    int shopW = ((this.getWidth() - titleWidth) - 32 - 4) / 2;
    int totalW = shopW + titleWidth + 4;

    this.renderer.drawText(g, this.gameData.dialogTexts[268], shopW, 0x28, 2);
    this.renderer.drawNumber(g, this.gameData.readInt(222), totalW, 0x28, 3, 4);

    titleWidth = this.renderer.textWidth(this.gameData.dialogTexts[257], 2);
    shopW = ((this.getWidth() - titleWidth) - 64 - 4) / 2;
    totalW = shopW + titleWidth + 4;
    this.renderer.drawText(g, this.gameData.dialogTexts[257], shopW, 0x35, 2);
    this.renderer.drawNumber(g, this.gameData.readInt(226), totalW, 0x35, 0, 4);

    int ev = this.getItemState(this.itemIds[0]);
    this.drawItemCard(g, this.itemIds[0], this.gameData.messages[0], this.gameData.saveBuffer[103 + this.itemIds[0]], 0x20, 0x49, ev, true);

    this.drawCenteredText(g, this.gameData.dialogTexts[270], 170);

    int baseY = this.cursorRow[0];
    this.renderer.drawTextCentered(g, this.gameData.dialogTexts[194], 193, baseY);
    baseY = (baseY + 1) % 2;
    this.renderer.drawTextCentered(g, this.gameData.dialogTexts[195], 217, baseY);
  }

  public void drawEmpty(Graphics g)
  {
  }

  public void drawMenu2(Graphics g)
  {
    String[] menuItems =
    {
      this.gameData.dialogTexts[200], this.gameData.dialogTexts[201], this.gameData.dialogTexts[282], this.gameData.dialogTexts[202]
    };
    String[] menuHelp =
    {
      this.gameData.dialogTexts[172], this.gameData.dialogTexts[173], this.gameData.dialogTexts[283], this.gameData.dialogTexts[174]
    };

    g.setColor(0);
    g.fillRect(0, 0, this.getWidth(), this.getHeight());
    g.setColor(0xFFFFFF);

    switch (this.menuState)
    {
      case 0:
        this.renderer.drawTextCentered(g, this.gameData.dialogTexts[205], 0x10, 0);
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
        this.renderer.drawTextCentered(g, this.gameData.dialogTexts[205], 0x10, 0);

        if (this.menuIndex == 1)
        {
          this.renderer.drawTextCentered(g, menuItems[this.menuIndex], 46, 2);
        }
        // State 1 shows the entry title only for entry 1; state 2 always shows the title and
        // passes panel 3 rather than menuIndex.
        this.drawMenuPanel(g, this.menuIndex, this.cursorCol[this.menuIndex], this.cursorRow[0]);
        break;
      case 2:
        this.renderer.drawTextCentered(g, this.gameData.dialogTexts[205], 0x10, 0);
        this.renderer.drawTextCentered(g, menuItems[this.menuIndex], 46, 2);

        this.drawMenuPanel(g, 3, this.cursorCol[this.menuIndex], this.cursorRow[0]);
        break;
      case 3:
        this.renderer.drawTextCentered(g, this.gameData.dialogTexts[282], 0x10, 0);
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
    String[] midletTitle = this.wrapText(((MIDlet) BioMain.instance).getAppProperty("MIDlet-Name"), maxWidth, this.renderer.font);
    int i;

    // Lines starting with "[h]" are headings
    for (i = 0; i < midletTitle.length; i++)
    {
      this.creditLines[this.creditLineCount++] = "[h]" + midletTitle[i];
    }

    // Version
    String[] version = this.wrapText(this.gameData.dialogTexts[324] + " " + ((MIDlet) BioMain.instance).getAppProperty("MIDlet-Version"), maxWidth, this.renderer.font);
    for (i = 0; i < version.length; i++)
    {
      this.creditLines[this.creditLineCount++] = version[i];
    }

    // A single space, not an empty string, marks a blank spacer line; it has no prefix and is
    // drawn as plain text.
    this.creditLines[this.creditLineCount++] = " ";

    String[] creditText = this.wrapText(this.gameData.dialogTexts[325], maxWidth, this.renderer.font);
    for (i = 0; i < creditText.length; i++)
    {
      this.creditLines[this.creditLineCount++] = creditText[i];
    }

    creditText = this.wrapText(this.gameData.dialogTexts[326], maxWidth, this.renderer.font);
    for (i = 0; i < creditText.length; i++)
    {
      this.creditLines[this.creditLineCount++] = creditText[i];
    }

    this.creditLines[this.creditLineCount++] = " ";

    creditText = this.wrapText(this.gameData.dialogTexts[327], maxWidth, this.renderer.font);
    for (i = 0; i < creditText.length; i++)
    {
      this.creditLines[this.creditLineCount++] = creditText[i];
    }

    // A line too wide for the screen is marked to scroll horizontally
    if (this.renderer.font.stringWidth(this.gameData.dialogTexts[328]) + 8 >= this.getWidth())
    {
      this.creditLines[this.creditLineCount++] = "[scroll]" + this.gameData.dialogTexts[328];
    }
    else
    {
      this.creditLines[this.creditLineCount++] = this.gameData.dialogTexts[328];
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
}
