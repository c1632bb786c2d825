import com.telrivia.fullscreen.FullCn;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MissionsGame extends FullCn implements Runnable {

    private MissionsMIDlet midlet;
    private int screenHeight;
    private int screenWidth;
    private int baseY;
    private int panelHeight;
    private int frameCount;
    private boolean paused;
    private long lastFrameTime;
    private long lastTickTime;
    private long sleepTime;
    private boolean isLoaded;
    private byte warningTimer;
    private boolean active2 = true;
    private boolean done;
    private Image background;
    private Image[] frames;
    private Image[] icons;
    private Image cursorImage;
    private Image bannerImage;
    private Image frameImage;
    private byte screenId;
    public int[][] level;
    private int[] layoutSizes = {16, 16, 60, 60, 72, 0};
    private byte menuIndex2;
    private byte menuCol;
    private boolean stunned;
    private boolean autoAdvance;
    private boolean needsRefresh;
    private boolean bossTriggered;
    private int attackPhase;
    private int cooldown2 = -1;
    private int cursor2 = 2;
    private int targetX;
    private int targetY;
    private int animTimer2;
    private int columns = 4;
    private boolean alive;
    private int liftHeight;
    private boolean hasActed;
    /**
     * Indexed [currentFrame][cooldown2], giving {dx, dy}.
     */
    public int[][][] aimTable = new int[][][]{ // x, y shifts
        new int[][]{new int[]{1, -2}, new int[]{2, -5}, new int[]{3, -9}},
        new int[][]{new int[]{0, -2}, new int[]{1, -5}, new int[]{1, -9}},
        new int[][]{new int[]{0, -2}, new int[]{0, -3}, new int[]{0, -9}},
        new int[][]{new int[]{0, -2}, new int[]{-1, -5}, new int[]{-1, -9}},
        new int[][]{new int[]{0, -2}, new int[]{-1, -5}, new int[]{-1, -9}}};
    public int currentFrame;
    private int difficulty;
    private int bobTimer;
    private int idleTimer;
    private byte hintCounter = 5;
    private int attackMode;
    public byte ammo2;
    public byte attackBonus;
    public byte defenseBonus;
    public byte hintUsed;
    private int energy;
    private boolean bonusActive;
    private byte cursorPos;
    private long pauseStart;
    private int counter;
    private int extraB;
    private int maxActive;
    private byte spawnThreshold;
    private byte fireCooldown;
    private boolean hasTapped;
    private int hits = 0;
    private static int enemyTotal;
    /**
     * Ordered from full energy (green) to empty (red).
     */
    private static final int[] healthColors = new int[]{65280, 10551040, 13827840, 16776960, 16765440, 16752640, 16737280, 16711680, 16711680};
    /**
     * Values are bytes, so coordinates must stay within -128..127.
     */
    private static final byte[][] spawnTable = new byte[][]{//x,y
        new byte[]{-1, 38},
        new byte[]{25, 29},
        new byte[]{54, 20},
        new byte[]{86, 26},
        new byte[]{114, 37},
        new byte[]{-25, 30},
        new byte[]{11, 38},
        new byte[]{37, 23},
        new byte[]{61, 34},
        new byte[]{73, 31},
        new byte[]{-38, 9},
        new byte[]{-11, -4},
        new byte[]{21, 0},
        new byte[]{51, -4},
        new byte[]{81, 5},
        new byte[]{48, 20},
        new byte[]{115, 26},
        new byte[]{70, 27}};
    private byte waveIndex;
    private String[] hudLabels;
    public String[] labels;
    private String[] shortNames;
    private SoundPlayer soundPlayer;
    private int jitterX = 0;
    private int jitterY = 0;
    private int cooldown;
    /**
     * The red intensity for drawFlash is indexed by cooldown.
     */
    private static final short[] easingCurve = new short[]{64, 164, 255, 164, 64};
    private boolean autoRepeat = true;
    public int freeCount;
    private boolean paintPending;
    private byte deathDrop;

    private void drawCursor(Graphics graphics) {
        updateTarget(true);
        if ((level[cursor2][1] != -1) && (level[cursor2][1] != 2) && (level[cursor2][1] != 6) && (screenId != 28)) {
            if (attackPhase == 6) {
                graphics.setColor(0x00ff00);
                // Crosshair: four arms, each columns px long, set animTimer2 px away from the
                // target point.
                graphics.drawLine(targetX - animTimer2 - columns, targetY, targetX - animTimer2, targetY);
                graphics.drawLine(targetX + animTimer2, targetY, targetX + animTimer2 + columns, targetY);
                graphics.drawLine(targetX, targetY - animTimer2 - columns, targetX, targetY - animTimer2);
                graphics.drawLine(targetX, targetY + animTimer2, targetX, targetY + animTimer2 + columns);
            } else if (attackPhase != 0 && !(attackPhase == 3 && difficulty != 2) && attackPhase != 5 && ammo2 != 0) {
                graphics.setColor(0xff0000);
                graphics.drawLine(targetX - animTimer2 - columns, targetY, targetX - animTimer2, targetY);
                graphics.drawLine(targetX + animTimer2, targetY, targetX + animTimer2 + columns, targetY);
                graphics.drawLine(targetX, targetY - animTimer2 - columns, targetX, targetY - animTimer2);
                graphics.drawLine(targetX, targetY + animTimer2, targetX, targetY + animTimer2 + columns);
            }
        }

        if (hasFlag(16)) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            graphics.drawImage(cursorImage, targetX - 12 * 2, targetY - 12 * 2 - 8, 20);
        }
    }

    private void drawUnit(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (cooldown2 == 1 || hasActed) {
            hasActed = false;
            graphics.drawRegion(frameImage, currentFrame * 16, difficulty == 2 ? 14 : 0, 16, 14, 0, towerStats[difficulty][0][currentFrame], baseY + panelHeight - towerStats[difficulty][1][currentFrame], 20);
        }
        int top = baseY + background.getHeight();
        // cooldown2 -1 means no offset. Otherwise it must be 0..2, with currentFrame 0..4, to fit
        // aimTable.
        int dx = cooldown2 == -1 ? 0 : aimTable[currentFrame][cooldown2][0];
        int dy = cooldown2 == -1 ? 0 : aimTable[currentFrame][cooldown2][1];
        if (attackPhase == 4) {
            dy -= liftHeight / 4;
        }
        if (attackPhase == 5) {
            if (difficulty == 1) {
                if (bobTimer < 1) {
                    dy -= 12;
                } else if (bobTimer > 2) {
                    dy -= 12;
                } else {
                    dy -= 8;
                }
            } else {
                if (bobTimer == 1 || bobTimer == 5) {
                    dy -= 12;
                } else if (bobTimer == 2 || bobTimer == 4) {
                    dy -= 12 * 2;
                } else {
                    dy -= 12 * 3;
                }
            }
        }

        if (attackMode == 1) {
            dx += jitterX;
            dy -= Math.abs(jitterY);
        }
        if (screenId == 28) {
            // Rises 7, 14, 21 and then holds at 21.
            if (deathDrop < 21) {
                deathDrop += 7;
            }
            dy = -deathDrop;
        }
        // The clip is one frame wide, taken from the strip in icons[difficulty]: width =
        // weaponDamage[d][frame+1] - weaponDamage[d][frame]. The image below is drawn shifted left
        // by weaponDamage[d][frame], so only that frame falls inside the clip.
        graphics.setClip(screenWidth / 2 + weaponDamage[difficulty][6 + currentFrame] + dx, top - weaponDamage[difficulty][11] + dy, weaponDamage[difficulty][currentFrame + 1] - weaponDamage[difficulty][currentFrame], weaponDamage[difficulty][11] - dy);
        graphics.drawImage(icons[difficulty], screenWidth / 2 + weaponDamage[difficulty][6 + currentFrame] - weaponDamage[difficulty][currentFrame] + dx, top - weaponDamage[difficulty][11] - dy, 20);
        // Restores the full-screen clip, because later drawing assumes it.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawHud(Graphics graphics) {
        String strr = null, str = null, str2 = null;

        if (pauseStart < 0) {
            pauseStart = 0;
        }
        // pauseStart is in milliseconds. For example, 125000 shows as 2:05, with seconds padded to
        // two digits.
        int int1 = (int) (pauseStart / 1000 / 60);
        int int2 = (int) (pauseStart / 1000 - int1 * 60);
        String str3 = int2 >= 10 ? "" + int2 : ("0" + int2);

        if (hasFlag(32)) {
            str = labels[124];
        } else {
            str = labels[125];
        }
        strr = labels[69] + " " + int1 + ":" + str3;

        drawAligned(graphics, strr, 0, 0, screenWidth, 1, 1, 0);
        drawAligned(graphics, str + ":", 42 - measureText(str + ":", 1) - 2, 11, screenWidth, 4, 1, 0);
        int b = getSelectedUnit();
        if (b != -1) {
            if (level[b][1] >= 7) {
                // States 7..10 map to labels 117..120.
                str2 = this.labels[(117 + (level[b][1] - 7))];
            } else {
                if (level[b][0] == 5) {
                    str2 = labels[70];
                } else {
                    str2 = shortNames[level[b][0]] + ":";
                }
            }
            drawAligned(graphics, str2, 94 - measureText(str2, 1) - 2, 23, screenWidth, 4, 1, 0);
            if (level[b][1] < 7 && level[b][0] != 5) {
                graphics.setColor(100, 100, 100);
                graphics.fillRect(94, 28, 60, 6);
                // Width of the yellow health bar inside a 60 px track. Health 50 gives 28. Health
                // 1..3 computes to 0 or less and is raised to 1, so a living unit always shows a
                // sliver.
                int int3 = 60 * level[b][5] / 100 - 2;
                if (level[b][5] > 0 && int3 <= 0) {
                    int3 = 1;
                } else if (int3 < 0) {
                    int3 = 0;
                }
                // The red part is the lagging value level[b][11] minus the current health. For
                // example, 80 and 50 give 46 - 28 = 18 px. Type 4 uses blue (255) unless stunned.
                int int4 = 60 * level[b][11] / 100 - 2 - int3;
                if (int4 > 0) {
                    if (level[b][0] == 4 && !stunned) {
                        graphics.setColor(255);
                    } else {
                        graphics.setColor(0xff0000);
                    }
                    graphics.fillRect(95 + int3, 29, int4, 4);
                }
                graphics.setColor(0xffd200);
                graphics.fillRect(95, 29, int3, 4);
            }
        }
        graphics.setColor(100, 100, 100);
        graphics.fillRect(42, 16, 102, 6);

        if (hasFlag(2048) && !bonusActive) {
            graphics.setColor(0x6D1B53);
        } else {
            // Maps energy 1..500 onto healthColors from the last entry down to the first. For
            // example, energy 500 gives 499*9/500 = 8, so index 0 (green); energy 250 gives 4, so
            // index 4. Energy 0 truncates to index 8. Energy above 555 would give index -1.
            graphics.setColor(healthColors[healthColors.length - 1 - (energy - 1) * healthColors.length / 500]);
        }
        // Blinks on alternate frames while attackMode is 1. The width is 100*energy/500, so 250
        // gives 50 px.
        if (attackMode != 1 || frameCount % 2 != 0) {
            graphics.fillRect(43, 17, 100 * energy / 500, 4);
        }

        // The count blinks only when ammo is 0.
        if (ammo2 != 0 || frameCount % 2 != 1) {
            drawButtonIcon(graphics, difficulty, 2, baseY + panelHeight + 1);
            drawAligned(graphics, "" + ammo2, 29, (baseY + panelHeight + 6), screenWidth, 4, 1, ammo2 > 1 ? 0 : 3);
        }
        if (ammo2 <= 0 && screenId == 6 && warningTimer > 0) {
            drawAligned(graphics, labels[(71)], 0, (95), screenWidth, 1, 1, 0);
            drawAligned(graphics, labels[(72)], 0, (112), screenWidth, 1, 1, 0);
        }

        if (hintUsed != 0) {
            drawButtonIcon(graphics, 6, 48, (baseY + panelHeight + 1));
            drawAligned(graphics, "" + hintUsed, (70), (baseY + panelHeight + 6), screenWidth, 4, 1, 0);
        }
        if (defenseBonus != 0) {
            drawButtonIcon(graphics, 5, 95, (baseY + panelHeight + 1));
            drawAligned(graphics, "" + defenseBonus, (114), (baseY + panelHeight + 6), screenWidth, 4, 1, 0);
        }
        if (attackBonus != 0) {
            drawButtonIcon(graphics, 4, 132, (baseY + panelHeight + 1));
            drawAligned(graphics, "" + attackBonus, (158), (baseY + panelHeight + 6), screenWidth, 4, 1, 0);
        }
        if (hintCounter > 0 && ammo2 == 0) {
            int int5 = measureText(labels[61], 1);
            if (frameCount % 2 != 1) {
                drawButtonIcon(graphics, 19, screenWidth - int5 - 10 - 2 - 2, baseY + 2);
                drawButtonIcon(graphics, 19, screenWidth - 5 - 2, baseY + 2);
            }
            drawAligned(graphics, labels[61], screenWidth - int5 - 5 - 2 - 1, baseY + 2, 0, 4, 1, 3);
        }

        // The lagging health in level[i][11] drops 4 per HUD paint until it reaches the real
        // health. Type 4 is pinned at 100.
        for (int i = 0; i < level.length; i++) {
            if (level[i][1] != -1) {
                if (level[i][0] == 4) {
                    level[i][11] = 100;
                } else {
                    if (level[i][11] > level[i][5]) {
                        level[i][11] -= 4;
                    } else {
                        level[i][11] = level[i][5];
                    }
                }
            }
        }
    }

    private void drawMessage(Graphics graphics, String str) {
        String[] strArr = wrapText(str, screenWidth - 8, 0);
        if (strArr != null) {
            for (int i = 0; i < strArr.length; i++) {
                // Lines are 15 px apart. The first y is 8 divided by the line count.
                drawAligned(graphics, strArr[i], 0, 8 / strArr.length + i * 15, screenWidth, 1, 0, 0);
            }
        }
    }

    private void drawFlash(Graphics graphics) {
        if (cooldown > 0) { // red pulse on the play area borders
            // cooldown must stay within 1..4 to index easingCurve.
            graphics.setColor(easingCurve[cooldown], 0, 0);
            graphics.fillRect(0, baseY - 1, screenWidth, 1);
            graphics.fillRect(0, baseY + panelHeight, screenWidth, 1);
        }
    }

    private void drawHints(Graphics graphics) {
        if (hudLabels[0] != null) {
            drawAligned(graphics, hudLabels[0], 1, screenHeight - 15, 0, 4, 1, 0);
        }
        if (hudLabels[1] != null) {
            drawAligned(graphics, hudLabels[1], 0, screenHeight - 15, screenWidth - 1, 8, 1, 0);
        }
    }

    private void updateUnits(int ticks) {
        for (int i = 0; i < level.length; i++) {
            if (level[i][1] != -1) {
                // The next activateUnit call raises menuCol to 1, which is at most 2, so the new
                // unit starts in state 6.
                if (level[i][0] == 4 && bossTriggered) {
                    bossTriggered = false;
                    this.needsRefresh = true;
                    menuIndex2 = 2;
                    menuCol = 0;
                    activateUnit(i);
                }
                if (level[i][1] == 6) {
                    idleTimer = 0;
                    level[i][2]++;
                    if (level[i][2] >= animFrames[level[i][0]][level[i][1]].length) {
                        level[i][2] = 0;
                        activateUnit(i);
                    }
                    // Return, not continue: while any unit is in state 6, the units after it are
                    // skipped for this whole call. State 6 also advances on every call, without
                    // waiting for the 200-tick accumulator.
                    return;
                }
                level[i][9] += ticks;
                // Subtracting 200 keeps the remainder. For example, 150 + 80 = 230 steps once and
                // leaves 30.
                if (level[i][9] > 200) {
                    level[i][9] -= 200;
                } else {
                    continue;
                }
                switch (level[i][1]) {
                    case 0:
                        level[i][2]++;
                        if (level[i][2] >= animFrames[level[i][0]][level[i][1]].length) {
                            level[i][2] = 0;
                        }
                        // The attack timer level[i][8] grows only inside this condition. Because
                        // && short-circuits, it stops counting while the unit is type 5,
                        // autoRepeat is off, attackMode is 1 or screenId is 28. Once it passes
                        // level[i][7], the unit goes to state 3.
                        if (level[i][0] != 5 && autoRepeat && attackMode != 1 && screenId != 28 && (level[i][8] += ticks) > level[i][7]) {
                            level[i][2] = 0;
                            level[i][1] = 3;
                            if (hasFlag(32)) {
                                soundPlayer.addSound((byte) 9, (byte) 0);
                            } else if (level[i][0] == 1 || level[i][0] == 0) {
                                soundPlayer.addSound((byte) 5, (byte) 0);
                            } else if (level[i][0] == 3 || level[i][0] == 2) {
                                soundPlayer.addSound((byte) 6, (byte) 0);
                            } else if (level[i][0] == 4) {
                                soundPlayer.addSound((byte) 7, (byte) 0);
                            }
                        } else {
                            if (level[i][0] == 4 && GlobalRandom(6) == 0) {
                                menuCol = 0;
                                menuIndex2 = (byte) ((GlobalRandom(3) + 1));
                                activateUnit(i);
                            }
                        }
                        break;

                    case 1:
                        level[i][2]++;
                        if (level[i][2] >= animFrames[level[i][0]][level[i][1]].length) {
                            level[i][2] = 0;
                            level[i][8] = 0;
                            level[i][1] = 0;
                            // Each finished state-1 animation shortens the attack delay by 50
                            // while it is above 300. For example, 400 goes to 350, then 300, then
                            // stays.
                            if (level[i][7] > 300) {
                                level[i][7] -= 50;
                            }
                        }
                        break;

                    case 2:
                        level[i][2]++;
                        if (level[i][2] >= animFrames[level[i][0]][level[i][1]].length) {
                            // A finished death animation of type 5 switches to screen 9. Other
                            // types may start a wave state; otherwise the slot becomes free (-1).
                            if (level[i][0] == 5) {
                                screenId = 9;
                                soundPlayer.reset();
                                soundPlayer.addSound((byte) 14, (byte) 1);
                            } else if (canStartBossWave()) {
                                level[i][1] = 9;
                                level[i][2] = 0;
                                level[i][8] = 0;
                            } else if (canStartFinalWave()) {
                                level[i][1] = 10;
                                level[i][2] = 0;
                                level[i][8] = 0;
                            } else if (shouldFireSpecial()) {
                                level[i][1] = 7;
                                level[i][2] = 0;
                                level[i][8] = 0;
                            } else if (canUseItem()) {
                                level[i][1] = 8;
                                level[i][2] = 0;
                                level[i][8] = 0;
                            } else {
                                level[i][1] = -1;
                            }
                        }
                        break;

                    case 3:
                        // With flag 32, slot 2 is forced into state 5 once. Damage then repeats on
                        // every qualifying step, without setting attackMode.
                        if (hasFlag(32)) {
                            if (level[2][1] != 5 && level[2][1] != 2) {
                                level[2][1] = 5;
                                level[2][2] = 0;
                                level[2][8] = 0;
                                clearAttackFlags();
                            }
                            // Types 2 and 3 hit from frame 2, type 4 from frame 1, and all other
                            // types on every step.
                            if (level[i][0] == 2 || level[i][0] == 3) {
                                if (level[i][2] > 1) {
                                    applyDamage(level[i][10]);
                                }
                            } else if (level[i][0] == 4) {
                                if (level[i][2] > 0) {
                                    applyDamage(level[i][10]);
                                }
                            } else {
                                applyDamage(level[i][10]);
                            }
                        } else {
                            if (level[i][0] == 2 || level[i][0] == 3) {
                                if (level[i][2] > 1) {
                                    applyDamage(level[i][10]);
                                    attackMode = 1;
                                    done = true;
                                    resetAttackState();
                                }
                            } else if (level[i][0] == 4) {
                                if (level[i][2] > 0) {
                                    applyDamage(level[i][10]);
                                    attackMode = 1;
                                    done = true;
                                    resetAttackState();
                                }
                            } else {
                                applyDamage(level[i][10]);
                                attackMode = 1;
                                done = true;
                                resetAttackState();
                            }
                        }
                        level[i][2]++;
                        if (level[i][2] >= animFrames[level[i][0]][level[i][1]].length) {
                            level[i][2] = 0;
                            level[i][8] = 0;
                            level[i][1] = 0;
                            attackMode = 0;
                            jitterY = 0;
                            jitterX = 0;
                            clearAttackFlags();
                        }
                        break;

                    case 4:
                        level[i][2]++;
                        if (level[i][2] >= animFrames[level[i][0]][level[i][1]].length) {
                            level[i][2] = 0;
                            level[i][8] = 0;
                            level[i][1] = 0;
                        }
                        break;

                    case 5:
                        level[i][2]++;
                        if (level[i][2] >= animFrames[level[i][0]][level[i][1]].length) {
                            level[i][2] = 0;
                            level[i][8] = 0;
                            // A type 4 unit goes on to state 6, which later re-activates it
                            // through activateUnit.
                            if (level[i][0] == 4) {
                                level[i][1] = 6;
                                soundPlayer.resume();
                                alive = false;
                                attackPhase = 0;
                            } else {
                                level[i][1] = 0;
                            }
                        }
                        break;

                    case 7:
                    case 8:
                        level[i][2]++;
                        // States 7 and 8 run a fixed 18 steps regardless of animFrames, then free
                        // the slot.
                        if (level[i][2] >= 18) {
                            level[i][2] = 0;
                            level[i][8] = 0;
                            level[i][1] = -1;
                        }
                        break;

                    case 9:
                    case 10:
                        level[i][2]++;
                        // States 9 and 10 loop every 18 steps and are never freed here.
                        if (level[i][2] >= 18) {
                            level[i][2] = 0;
                            level[i][8] = 0;
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private void trySpawn() {
        // Sized 5, so level must have at most 5 rows.
        int[] iArr = new int[5];
        freeCount = 0;
        // No spawns once hits reaches enemyTotal.
        if (hits >= enemyTotal) {
            return;
        }
        if (hasFlag(4) && fireCooldown > spawnThreshold) {
            if (hasLivingEnemies()) {
                return;
            }
            rollRandomDelay();
        }
        for (int i = 0; i < level.length; i++) {
            if (level[i][1] == -1) {
                iArr[freeCount++] = i;
            }
        }
        // iArr holds at most 5 slots, so busy slots = 5 - freeCount. A spawn happens only while
        // busy < maxActive. For example, with maxActive 3, it needs at least 3 free slots.
        if (freeCount > 5 - maxActive) {
            int i2 = iArr[GlobalRandom(freeCount)];
            int i3 = 0;
            // For slots with several routes: route 1 when a type 4 unit exists, route 0 in wave 6,
            // otherwise random. A single-route slot in wave 6 spawns nothing while a type 4 unit
            // exists.
            if (routes251[waves251[cursorPos][0]][i2].length > 1) {
                if (hasHero()) {
                    i3 = 1;
                } else if (isBossWave()) {
                    i3 = 0;
                } else {
                    i3 = GlobalRandom(routes251[waves251[cursorPos][0]][i2].length);
                }
            } else if (waves251[cursorPos][0] == 6 && hasHero()) {
                return;
            }
            // Route entry fields: [0] unit type, [1] row of spawnTable for x and y, [2] waypoint.
            initUnit(i2, routes251[waves251[cursorPos][0]][i2][i3][0], spawnTable[routes251[waves251[cursorPos][0]][i2][i3][1]][0], spawnTable[routes251[waves251[cursorPos][0]][i2][i3][1]][1], routes251[waves251[cursorPos][0]][i2][i3][2], 1);
            hits++;
            fireCooldown++;
        }
    }

    private boolean hasHero() {
        for (int i = 0; i < level.length; i++) {
            if (level[i][0] == 4) {
                return true;
            }
        }
        return false;
    }

    private boolean isBossWave() {
        if (waves251[cursorPos][0] == 6) {
            return true;
        }
        return false;
    }

    /**
     * Row layout: 0 type, 1 state (-1 means free), 2 frame, 3 x, 4 y, 5 health, 6 waypoint, 7
     * attack delay, 8 attack timer, 9 tick accumulator, 10 damage, 11 lagging health shown by the
     * HUD.
     */
    private void spawnUnit(int index, int unitType, int state, int frame, int posX, int posY, int health, int waypoint, int attackDelay, int attackTimer, int animTimer, int damage) {
        level[index][0] = unitType;
        level[index][1] = state;
        level[index][2] = frame;
        level[index][3] = posX;
        level[index][4] = posY;
        level[index][5] = health;
        level[index][6] = waypoint;
        level[index][7] = attackDelay;
        level[index][8] = attackTimer;
        level[index][9] = animTimer;
        level[index][10] = damage;
        level[index][11] = health;
    }

    private void initUnit(int index, int unitType, int posX, int posY, int waypoint, int state) {
        level[index][0] = unitType;
        level[index][1] = state;
        level[index][2] = 0;
        level[index][3] = posX;
        level[index][4] = posY;
        level[index][5] = 100;
        level[index][6] = waypoint;
        level[index][7] = extraB;
        level[index][8] = 0;
        level[index][9] = 0;
        // layoutSizes is indexed by unit type 0..5 and gives the damage. Type 5 gets 0.
        level[index][10] = layoutSizes[unitType];
        level[index][11] = 100;
    }

    private void resetUnits() {
        for (int i = 0; i < level.length; i++) {
            // Marks every slot free. The type is set to 1 so that later lookups by type stay in
            // range.
            level[i][1] = -1;
            level[i][0] = 1;
        }
    }

    /**
     * Moves a unit into a free slot as type 4. It copies health and attack timer from
     * triggerIndex, then frees the trigger slot or moves it to state 9 or 10. It returns true when
     * the new unit starts in state 6.
     */
    private boolean activateUnit(int triggerIndex) {
        int[] iArr = new int[5];
        int i2 = 0;
        boolean z = false;
        try {
            freeCount = 0;
            for (int i3 = 0; i3 < level.length; i3++) {
                if (level[i3][1] == -1) {
                    iArr[freeCount++] = i3;
                }
            }
            i2 = iArr[GlobalRandom(freeCount)];
            int b = -1;
            // After more than five activations with paintPending set, slot 2 is used if it is
            // free. menuIndex2 = 0 then makes the unit start attacking (state 3).
            if (paintPending && menuCol > 5) {
                if (level[2][1] == -1) {
                    i2 = 2;
                    menuIndex2 = 0;
                }
            }
            menuCol++;
            // menuCol counts activations since it was last reset. While it stays at or below
            // menuIndex2, the new unit starts in state 6. After that it starts in state 0, or
            // stays -1 (a free slot) when needsRefresh is set.
            if ((menuCol > menuIndex2)) {
                if (!needsRefresh) {
                    b = 0;
                }
            } else {
                b = 6;
                z = true;
            }
            if (paintPending && menuIndex2 == 0) {
                b = 3;
            }
            spawnUnit(i2, 4, b, 0,
                    spawnTable[routes251[waves251[cursorPos][0]][i2][0][1]][0],
                    spawnTable[routes251[waves251[cursorPos][0]][i2][0][1]][1], level[triggerIndex][5], routes251[waves251[cursorPos][0]][i2][0][2],
                    extraB, level[triggerIndex][8], 0, layoutSizes[4]);
            if (autoAdvance) {
                if (hasFlag(8192)) {
                    level[triggerIndex][1] = 9;
                    hasTapped = true;
                } else if (hasFlag(16384)) {
                    level[triggerIndex][1] = 10;
                } else {
                    level[triggerIndex][1] = -1;
                }
                autoAdvance = false;
            } else {
                level[triggerIndex][1] = -1;
            }
        } catch (Exception e) {
        }
        return z;
    }
}
