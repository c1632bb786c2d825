import com.telrivia.fullscreen.FullCn;
import javax.microedition.lcdui.Image;

public class MissionsGame extends FullCn implements Runnable {
    private MissionsMIDlet midlet;
    private int gameState;
    private int baseY;
    private int frameCount;
    private boolean running;
    private long lastTickTime;
    private long frameInterval;
    private long lastFrameTime;
    private long startTime;
    public String[] lines;
    private boolean firstRun = true;
    private byte alertTimer;
    private byte alertBudget;
    private boolean redrawNeeded = true;
    private boolean paused;
    private Image background;
    private Image backgroundImage;
    private Image[] frames;
    private Image[] icons;
    private Image cursorImage;
    private Image bannerImage;
    private byte screenId;
    private byte phase;
    private byte direction;

    public int[][] grid;

    private static final byte[][] spriteRects = {
            {19, 2, 28, 28, 35, 11}, {19, 7, 28, 30, 27, 14}, {50, 32, 60, 51, 26, 41},
            {37, 24, 47, 41, 26, 33}, {59, 23, 69, 53, 26, 32}, {28, 15, 39, 48, 26, 31}
    };
    private boolean alarmActive;
    private boolean autoAdvance;
    private boolean needsRefresh;
    private int attackPhase;
    private int chargeLevel;
    private int chargeSteps = 3;
    private int hitCooldown = -1;
    private int targetSlot = 2;
    private int targetX;
    private int targetY;
    private int aimSpread;
    private int maxCharge = 10;
    private boolean firing;
    private int charge;
    private long chargeTimer;
    private boolean hasActed;
    private int moveDir = 0;
    // Slots the cursor sweeps through during the intro
    private byte[] introPath = {2, 3, 4, 3, 2, 1, 0, 1, 2};
    private byte pathStep = 0;
    private boolean hasBonus;
    private boolean skipEffects;

    public byte[] clipSizes = {8, 2, 30, 12};

    public int[][][] aimTable = {
            {{1, -2}, {2, -5}, {3, -9}},
            {{0, -2}, {1, -5}, {1, -9}},
            {{0, -2}, {0, -3}, {0, -9}},
            {{0, -2}, {-1, -5}, {-1, -9}},
            {{0, -2}, {-1, -5}, {-1, -9}}
    };

    private static final byte[][] damageTable = {
            {34, 50, 16, 100, 50}, {34, 50, 16, 100, 50},
            {20, 34, 16, 100, 50}, {20, 34, 16, 100, 50},
            {6, 12, 3, 25, 10}, {100, 100, 100, 100, 100}
    };

    public int cursorSlot;
    private int weaponType;
    private int selectedWeapon;
    private int reloadDelay;
    private int shotCount;
    private boolean fireQueued;
    private byte fireQueueTicks;
    private byte nukeFlash;
    private byte dryFireCount = 5;
    private int attackMode;

    public byte ammo;
    public byte energyPacks;
    public byte fullRefills;
    public byte nukes;

    private int energy;
    private byte damageMode;
    private boolean drainStopped;
    private byte currentLevel;
    private long levelTimer;
    private int levelFlags;
    private int difficultyValue;
    private int waveParam;
    private byte specialQuota;
    private byte pickupCount;
    private byte specialCounter;
    private byte ammoReserve;
    private byte specialDelay;
    private byte specialTimer;
    private boolean waveTriggered;
    private boolean powerUpTaken;
    private byte nukePickups;
    private int hits = 0;
    private int kills;
    private int chargeHits;
    private static int enemyTotal;
    private static final byte[][] spawnTable = {
            {-1, 38}, {25, 29}, {54, 20}, {86, 26}, {114, 37}, {-25, 30}, {11, 38},
            {37, 23}, {61, 34}, {73, 31}, {-38, 9}, {-11, -4}, {21, 0}, {51, -4}, {81, 5}, {48, 20}, {115, 26},
            {70, 27}
    };
    private int tally;
    private byte[] recentLevels = new byte[3];
    private byte[] levelStatus;
    private int selection;
    private byte progressPercent;
    private byte menuCursor;
    private byte menuTop;
    private byte menuItems;
    private byte menuPage;
    private byte menuState;
    private byte menuTimer;
    private SoundPlayer soundPlayer;
    private int jitterX = 0;
    private int jitterY = 0;
    private int cooldown;
    private int scrollX;
    private int scrollY;
    private int spacing = 6;
    private byte resultState;
    private boolean reloading;
    private byte reloadTicks;
    private int lastKey;

    /**
     * Applies damage to the unit in grid row targetCell and returns whether the hit counted.
     * Callers spend ammo and spawn particles only on true. Column 0 is the unit kind, column 1 its
     * state and column 5 its health; health at or below 0 sets state 2 and counts a kill.
     */
    private boolean attackUnit(int targetCell, int damage, boolean charged, boolean sustained) {
        if (damageMode == 1) {
            // Integer half bonus, so 34 becomes 51 and 7 becomes 10.
            damage += damage / 2;
        }

        // With flag 32 a kind-5 unit drops at once whatever its state. Energy goes to 0, and
        // hasBonus makes performAction queue sound 9.
        if (hasFlag(32) && grid[targetCell][0] == 5) {
            grid[targetCell][1] = 2;
            hasBonus = true;
            energy = 0;
            return true;
        } else if (grid[targetCell][1] != 0 && (grid[targetCell][0] != 4 || sustained || grid[targetCell][1] != 4)) {
            if (grid[targetSlot][1] != 1 || grid[targetSlot][2] <= 2) {
                return false;
            } else {
                if (grid[targetCell][0] != 1 && grid[targetCell][0] != 0) {
                    grid[targetCell][5] -= damage;
                } else if (grid[targetCell][5] > 50) {
                    grid[targetCell][2] = 0;
                    grid[targetCell][8] = 0;
                    grid[targetCell][5] -= damage;
                }

                if (grid[targetCell][5] <= 0) {
                    grid[targetCell][1] = 2;
                    ++kills;
                }

                return true;
            }
        } else {
            // States 4 and 5 keep their frame counter in column 2, so a repeat hit does not
            // restart that animation.
            if (grid[targetCell][1] != 4 && grid[targetCell][1] != 5) {
                grid[targetCell][2] = 0;
            }

            grid[targetCell][8] = 0;
            if (grid[targetCell][0] == 5) {
                grid[targetCell][1] = 2;
            } else if (grid[targetCell][0] == 4) {
                grid[targetCell][5] -= damage;
                if (grid[targetCell][5] <= 0) {
                    // The first time a kind-4 unit runs out of health, it enters state 6 and every
                    // kind-4 unit is healed back to 100. Only a knockdown while alarmActive is
                    // already set counts as a kill.
                    if (alarmActive) {
                        grid[targetCell][1] = 2;
                        ++kills;
                    } else {
                        autoAdvance = true;
                        grid[targetCell][1] = 6;
                        alarmActive = true;
                        this.resetBossHealth();
                    }
                } else if (charged) {
                    grid[targetCell][1] = 5;
                } else {
                    grid[targetCell][1] = 4;
                }
            } else {
                grid[targetCell][5] -= damage;
                if (grid[targetCell][5] <= 0) {
                    grid[targetCell][1] = 2;
                    ++kills;
                } else if (charged) {
                    grid[targetCell][1] = 5;
                } else {
                    grid[targetCell][1] = 4;
                }
            }

            return true;
        }
    }

    private void resetBossHealth() {
        for (int i = 0; i < grid.length; ++i) {
            if (grid[i][0] == 4) {
                grid[i][5] = 100;
            }
        }

    }

    private boolean hasLivingEnemies() {
        for (int i = 0; i < grid.length; ++i) {
            // Kinds 4 and 5 never count. Any other unit in a state other than -1 counts, including
            // the pickup states 7 and up.
            if (grid[i][0] != 5 && grid[i][0] != 4 && (grid[i][1] != -1 || grid[i][1] >= 7)) {
                return true;
            }
        }
        return false;
    }

    private void clearAttackFlags() {
        for (int i = 0; i < grid.length; ++i) {
            if (grid[i][1] != -1) {
                grid[i][8] = 0;
            }
        }

    }

    /**
     * Flag 1024 always fires. Without flag 64 nothing fires.
     */
    private boolean shouldFireSpecial() {
        if (hasFlag(1024)) {
            return true;
        } else if (hasFlag(64)) {
            if (hasFlag(128)) {
                // The counter is compared before it increments, so with flag 128 a special comes
                // at least every sixth call. The random roll below also resets the counter.
                if (specialCounter++ > 4) {
                    specialCounter = 0;
                    return true;
                }

                if (randomInt(10) < 2) {
                    specialCounter = 0;
                    return true;
                }
            } else if (pickupCount <= 2 && randomInt(10) < 2) {
                return true;
            }

            return false;
        } else {
            return false;
        }
    }

    private boolean canUseItem() {
        // Only before any nuke pickup this level, since loadLevel resets nukePickups.
        return hasFlag(256) && nukePickups < 1 && randomInt(20) < 3;
    }

    /**
     * Shares waveTriggered with canStartFinalWave, so at most one of the two waves starts per
     * level. With enemyTotal 20 it needs 10 kills; with flag 128 (enemyTotal 1000) it needs 500.
     */
    private boolean canStartBossWave() {
        if (waveTriggered) {
            return false;
        } else if (hasFlag(8192) && kills >= enemyTotal / 2) {
            waveTriggered = true;
            return true;
        } else {
            return false;
        }
    }

    private boolean canStartFinalWave() {
        if (waveTriggered) {
            return false;
        } else if (hasFlag(16384) && kills >= enemyTotal / 2) {
            waveTriggered = true;
            return true;
        } else {
            return false;
        }
    }

    private void tickTimers(int delta) {
        if (attackPhase == 5) {
            if (weaponType == 1) {
                // The compare happens before the increment, so weapon 1 leaves phase 5 on the 4th
                // tick and other weapons on the 6th.
                if (reloadDelay++ >= 3) {
                    reloadDelay = 0;
                    attackPhase = 0;
                }
            } else if (reloadDelay++ >= 5) {
                reloadDelay = 0;
                attackPhase = 0;
            }
        }

        if (weaponType == 3 && this.firing) {
            // The leftover above 100 is kept, but only one charge step is added per call, even
            // when delta exceeds 200.
            chargeTimer += (long) delta;
            if (chargeTimer > 100L) {
                chargeTimer -= 100L;
                if (charge < maxCharge) {
                    ++charge;
                }
            }
        }

        // With flag 16 a held cursor moves only on even frames, which is half speed.
        if (!hasFlag(16) || frameCount % 2 == 0) {
            if (moveDir == 1) {
                this.moveCursorLeft();
            } else if (moveDir == 2) {
                this.moveCursorRight();
            }
        }

    }

    private void updateTarget(boolean animate) {
        // Aim point is the unit position (columns 3 and 4) plus its spriteRects offset. baseY
        // applies only to the vertical part.
        this.targetX = grid[targetSlot][3] + spriteRects[grid[targetSlot][0]][2];
        this.targetY = this.baseY + grid[targetSlot][4] + spriteRects[grid[targetSlot][0]][3];
        if (grid[targetSlot][1] >= 7) {
            // Pickups (state 7 and up) pulse aimSpread from 9 down to 3, repeating every 7 frames.
            aimSpread = 9 - frameCount % 7;
            attackPhase = 6;
        } else {
            if (animate) {
                // Spread narrows as aiming progresses. With chargeSteps 3 and chargeLevel 1 it is
                // 12 - 4 = 8.
                aimSpread = 12 - 12 * chargeLevel / chargeSteps;
            }

            int offset;
            if (hasFlag(16) || grid[targetSlot][1] != -1 && cursorSlot == targetSlot && ammo != 0 && (grid[targetSlot][1] == -1 || grid[targetSlot][1] != 2)) {
                if (attackMode == 1) {
                    this.targetX += jitterX * 2;
                    this.targetY += jitterY * 2;
                }

                if (weaponType == 2 && this.firing) {
                    this.targetY -= frameCount % 2 == 0 ? 1 : 0;
                }

                if (attackPhase != 1) {
                    if (attackPhase == 2) {
                        if (weaponType == 1) {
                            aimSpread = 5;
                        } else {
                            aimSpread = 1;
                        }
                    } else if (attackPhase == 3) {
                        if (chargeLevel < chargeSteps && animate) {
                            ++chargeLevel;
                        }
                    } else if (attackPhase == 4) {
                        if (weaponType == 3 && this.firing) {
                            // Charge lifts the aim from spriteRects column 3 toward column 5. For
                            // kind 0 at charge 5 of 10 this is (28 - 11) * 5 / 10 = 8 pixels up.
                            offset = (spriteRects[grid[targetSlot][0]][3] - spriteRects[grid[targetSlot][0]][5]) * charge / maxCharge;
                            this.targetY -= offset;
                        }

                        if (animate) {
                            aimSpread = 12 - 12 * charge / maxCharge;
                        }
                    }
                }

                offset = 40;
                if (grid[targetSlot][1] == 1 && grid[targetSlot][0] != 2 && grid[targetSlot][0] != 3) {
                    // A rising unit (state 1, not kind 2 or 3) starts 40 pixels lower and climbs
                    // as its frame advances. At frame 2 of an 8-frame animation the offset is 40 -
                    // 10 = 30.
                    offset -= offset * grid[targetSlot][2] / animFrames[grid[targetSlot][0]][grid[targetSlot][1]].length;
                    this.targetY += offset;
                }

                if (weaponType == 1) {
                    aimSpread = 1;
                }
            }

        }
    }

    private int getSelectedUnit() {
        return grid[targetSlot][1] != -1 ? targetSlot : -1;
    }

    private void moveCursorLeft() {
        if (targetSlot > 0) {
            --targetSlot;
            // moveDir keeps its direction when the new slot is not a target yet, so tickTimers
            // carries the cursor on past it. Targets are state 0, state 1 past frame 0, and states
            // 7 and up.
            if (grid[targetSlot][1] != 0 && (grid[targetSlot][1] != 1 || grid[targetSlot][2] <= 0) && grid[targetSlot][1] < 7) {
                moveDir = 1;
            } else {
                moveDir = 0;
            }

            resetAttackState();
        }

    }

    private void moveCursorRight() {
        if (targetSlot < 4) {
            ++targetSlot;
            if (grid[targetSlot][1] != 0 && (grid[targetSlot][1] != 1 || grid[targetSlot][2] <= 0) && grid[targetSlot][1] < 7) {
                moveDir = 2;
            } else {
                moveDir = 0;
            }

            resetAttackState();
        }

    }

    /**
     * The charge weapon always loses its charge. Other weapons keep phase 5, so moving the cursor
     * cannot cut a reload short.
     */
    private void resetAttackState() {
        if (weaponType == 3) {
            charge = 0;
            attackPhase = 0;
        } else if (attackPhase != 5) {
            attackPhase = 0;
            chargeLevel = 0;
        }

        this.firing = false;
    }

    /**
     * cursorSlot steps one slot per call toward targetSlot. Aiming only advances once the two are
     * equal.
     */
    private void updateCursor() {
        if (targetSlot > cursorSlot) {
            ++cursorSlot;
        } else if (targetSlot < cursorSlot) {
            --cursorSlot;
        } else if (attackPhase == 1) {
            ++chargeLevel;
            if (chargeLevel >= chargeSteps) {
                attackPhase = 2;
            }
        } else if (attackPhase == 0 && grid[targetSlot][1] != -1 && (grid[targetSlot][1] == 0 || grid[targetSlot][1] == 1 && grid[targetSlot][2] > 2)) {
            if (weaponType == 3) {
                attackPhase = 4;
                chargeLevel = 0;
            } else if (!this.firing) {
                attackPhase = 1;
                chargeLevel = 0;
            }
        }

        if (attackMode == 1) {
            // Recomputed every call; updateTarget doubles it.
            jitterX = randomInt(7) - 3;
            jitterY = randomInt(7) - 3;
        }

    }

    private void updateWaypoints() {
        if (hasFlag(16)) {
            this.updateTarget(false);
        }

        // Each even frame jumps to the next slot in introPath. After the last slot three more even
        // frames pass (pathStep 9, 10, 11) before phase 2 begins.
        if (frameCount % 2 == 0) {
            if (pathStep < introPath.length) {
                cursorSlot = introPath[pathStep++];
                targetSlot = cursorSlot;
            } else if (pathStep++ > introPath.length + 1) {
                pathStep = 0;
                phase = 2;
            }
        }
    }

    private int computeDamage() {
        // Columns 0 to 3 are looked up by weaponType. For kind 0 with weapon 0 the base is 34,
        // which becomes 34 * 2 / 3 = 22 at chargeLevel 2, and 22 - 7 = 15 in phase 1.
        int damage = damageTable[grid[targetSlot][0]][weaponType];
        if (weaponType == 0 || weaponType == 2) {
            damage = damage * chargeLevel / chargeSteps;
            if (attackPhase == 1) {
                damage -= damage / 3;
            }
        }

        if (weaponType == 3) {
            // For kind 0 with weapon 3, charge 5 of 10 gives 100 * 5 / 10 = 50.
            damage = damage * charge / maxCharge;
        }

        if (weaponType == 2 && charge == maxCharge) {
            damage = 0;
        }

        return damage;
    }

    private void rollSpecialDelay() {
        specialDelay = (byte) (randomInt(4) + 3);
        specialTimer = 0;
    }

    private void startReload() {
        // The sound plays only on entering phase 5, so calls during a reload do not replay it.
        if (attackPhase != 5) {
            soundPlayer.addSound((byte) 3, (byte) 0);
        }

        attackPhase = 5;
        reloading = true;
    }

    private void updateTurn() {
        if (reloading) {
            if (weaponType == 1) {
                // reloadTicks is left at 1 after a refill, because the increment below runs after
                // the reset.
                if (reloadTicks >= 3) {
                    this.refillAmmo();
                    reloadTicks = 0;
                    reloading = false;
                }
            } else if (reloadTicks >= 5) {
                this.refillAmmo();
                reloadTicks = 0;
                reloading = false;
            }

            ++reloadTicks;
        }

        // Held weapon 2 spends one round every even frame. After more than two shots each hit is
        // charged and uses effect 10.
        if (attackMode != 1 && (attackPhase == 2 || attackPhase == 1 || attackPhase == 3) && ammo > 0 && weaponType == 2 && this.firing && frameCount % 2 == 0) {
            int damage = this.computeDamage();
            int effect = 0;
            boolean attacked;
            if (attackPhase == 1) {
                attacked = this.attackUnit(targetSlot, damage, false, true);
            } else if (shotCount > 2) {
                attacked = this.attackUnit(targetSlot, damage, true, true);
                effect = 10;
            } else {
                attacked = this.attackUnit(targetSlot, damage, false, true);
            }

            if (attacked) {
                soundPlayer.release();
                ++shotCount;
                attackPhase = 3;
                this.spawnParticles(this.targetX, this.targetY, 10, grid[targetSlot][0], effect);
                --ammo;
            }

            // Set whether or not the hit landed.
            hitCooldown = 2;
        }

        if (fireQueued) {
            // A queued press is retried on each call while fireQueueTicks is 0 to 4, which is five
            // tries, and then dropped.
            if (fireQueueTicks >= 5) {
                fireQueued = false;
            } else {
                this.performAction();
            }

            ++fireQueueTicks;
        }

        if (hitCooldown > 0) {
            --hitCooldown;
        }

    }

    private void performAction() {
        skipEffects = false;
        if (phase == 1) {
            return;
        }

        // States 7 to 10 are pickups: collecting one spends no ammo and returns before firing.
        if (grid[targetSlot][1] == 7) {
            soundPlayer.addSound((byte) 11, (byte) 1);
            grid[targetSlot][1] = -1;
            ++pickupCount;
            if (energyPacks < 99) {
                ++energyPacks;
            }

            return;
        }

        if (grid[targetSlot][1] == 8) {
            soundPlayer.addSound((byte) 11, (byte) 1);
            grid[targetSlot][1] = -1;
            ++nukePickups;
            if (nukes < 99) {
                ++nukes;
            }

            return;
        }

        if (grid[targetSlot][1] == 9) {
            soundPlayer.addSound((byte) 11, (byte) 1);
            grid[targetSlot][1] = -1;
            // Cuts difficulty by a quarter, so 800 becomes 600.
            difficultyValue -= difficultyValue / 4;
            powerUpTaken = true;
            return;
        }

        if (grid[targetSlot][1] == 10) {
            soundPlayer.addSound((byte) 11, (byte) 1);
            grid[targetSlot][1] = -1;
            difficultyValue -= difficultyValue / 4;
            powerUpTaken = true;
            drainStopped = true;
            return;
        }

        if (ammo <= 0) {
            soundPlayer.addSound((byte) 4, (byte) 1);
            ++dryFireCount;
            // alertTimer rises only while alertBudget lasts.
            if (alertBudget > 0) {
                ++alertTimer;
                --alertBudget;
            }

        } else {
            if (screenId == 28 || attackMode == 1 || ammo <= 0 || attackPhase == 5) {
                // Not able to fire now: retry for a few ticks
                if ((attackPhase == 0 || attackPhase == 5) && !fireQueued) {
                    // The retry window restarts only when a queue begins from idle or from reload.
                    fireQueueTicks = 0;
                }

                fireQueued = true;
            } else {
                int damage = this.computeDamage();
                if (weaponType == 2) {
                    if (this.attackUnit(targetSlot, damage, false, false)) {
                        ++shotCount;
                        this.firing = true;
                        soundPlayer.addSound((byte) 2, (byte) 1);
                        attackPhase = 3;
                        hitCooldown = 2;
                        --ammo;
                        if (!skipEffects) {
                            this.spawnParticles(this.targetX, this.targetY, 10, grid[targetSlot][0], 0);
                        }
                    }
                } else if (weaponType == 0) {
                    int effect = 0;
                    boolean attacked;
                    if (attackPhase == 1) {
                        attacked = this.attackUnit(targetSlot, damage, false, false);
                    } else {
                        attacked = this.attackUnit(targetSlot, damage, true, false);
                        effect = 10;
                    }

                    if (attacked) {
                        ++shotCount;
                        soundPlayer.addSound((byte) 0, (byte) 1);
                        this.firing = true;
                        attackPhase = 3;
                        hitCooldown = 2;
                        --ammo;
                        if (!skipEffects) {
                            this.spawnParticles(this.targetX, this.targetY, 10, grid[targetSlot][0], effect);
                        }
                    }
                } else if (weaponType == 3) {
                    // The charge weapon only starts charging here; finishTurn releases the shot.
                    ++shotCount;
                    charge = 0;
                    this.firing = true;
                    attackPhase = 4;
                } else if (weaponType == 1 && this.attackUnit(targetSlot, damage, true, false)) {
                    soundPlayer.addSound((byte) 1, (byte) 1);
                    reloadDelay = 0;
                    this.firing = true;
                    attackPhase = 3;
                    hitCooldown = 2;
                    --ammo;
                    if (!skipEffects) {
                        this.spawnParticles(this.targetX, this.targetY, 10, grid[targetSlot][0], 10);
                    }
                }

                // Cleared even when attackUnit refused the hit, so a refused shot is not retried.
                fireQueued = false;
            }

            if (hasBonus) {
                hasBonus = false;
                soundPlayer.addSound((byte) 9, (byte) 0);
            }

        }
    }

    private void refillAmmo() {
        byte maxAmmo;
        if (damageMode == 8) {
            // damageMode 8 doubles the clip, so 30 becomes 60.
            maxAmmo = (byte) (clipSizes[weaponType] * 2);
        } else {
            maxAmmo = clipSizes[weaponType];
        }

        if (hasFlag(512)) {
            // Refill only from the limited reserve
            byte missing = (byte) (maxAmmo - ammo);
            // Example: clip 8, ammo 3 and reserve 4 give ammo 7 and reserve 0. A reserve exactly
            // equal to the missing rounds takes the next branch with the same result.
            if (ammoReserve > missing) {
                ammoReserve -= missing;
                ammo += missing;
            } else if (ammoReserve > 0) {
                ammo += ammoReserve;
                ammoReserve = 0;
            } else {
                ammoReserve = 0;
            }
        } else {
            ammo = maxAmmo;
        }

        if (dryFireCount > 0) {
            --dryFireCount;
        }

        if (alertTimer > 0) {
            --alertTimer;
        }

    }

    private void useEnergyPack() {
        // Only a full 500 blocks use, so at 499 a pack is spent for one point.
        if (energyPacks > 0 && energy != 500) {
            energy = energy + 190 > 500 ? 500 : energy + 190;
            --energyPacks;
        }

    }

    private void useFullRefill() {
        if (fullRefills > 0 && energy != 500) {
            energy = 500;
            --fullRefills;
        }

    }

    private void useNuke() {
        if (attackMode != 1 && nukes > 0) {
            for (int i = 0; i < grid.length; ++i) {
                if (grid[i][1] != -1) {
                    // Units in state 6 are put back in state 0 first, so the nuke goes through
                    // attackUnit's normal damage path. Column 4 of damageTable is the nuke damage.
                    if (grid[i][1] == 6) {
                        grid[i][2] = 0;
                        grid[i][8] = 0;
                        grid[i][1] = 0;
                    }

                    this.attackUnit(i, damageTable[grid[i][0]][4], true, false);
                }

                nukeFlash = 5;
            }

            soundPlayer.addSound((byte) 10, (byte) 0);
            --nukes;
            this.spawnParticles(88, 130, 11, 0, 0);
        }

    }

    private void finishTurn() {
        if (attackMode != 1 && (attackPhase == 2 || attackPhase == 1 || attackPhase == 3 || attackPhase == 4) && ammo > 0) {
            if (weaponType == 3) {
                int damage = this.computeDamage();
                int effect = 0;
                boolean attacked;
                // Only a full charge gives a charged hit with effect 10.
                if (charge == maxCharge) {
                    attacked = this.attackUnit(targetSlot, damage, true, false);
                    effect = 10;
                } else {
                    attacked = this.attackUnit(targetSlot, damage, false, false);
                }

                if (attacked) {
                    soundPlayer.addSound((byte) 0, (byte) 1);
                    ++chargeHits;
                    --ammo;
                    this.firing = false;
                    attackPhase = 0;
                    charge = 0;
                    hasActed = true;
                    this.spawnParticles(this.targetX, this.targetY, 10, grid[targetSlot][0], effect);
                }
            }

            if (weaponType == 2) {
                soundPlayer.resume();
                this.firing = false;
                attackPhase = 0;
            }

        }
    }

    private void updateScore(int delta) {
        if (hasFlag(1)) {
            // Flag 1 makes levelTimer count down; otherwise it counts up.
            levelTimer -= (long) delta;
        } else {
            levelTimer += (long) delta;
        }

        // The drain takes 1 per call on level 26 and 2 elsewhere, until pickup state 10 sets
        // drainStopped.
        if (hasFlag(2048) && !drainStopped) {
            if (currentLevel == 26) {
                --energy;
            } else {
                energy -= 2;
            }
        }

    }

    private void loadLevel() {
        try {
            // Old units, particles and backgrounds are released and collected before the new
            // background loads.
            this.resetUnits();
            this.clearCheckedCells();
            this.clearParticles();
            background = null;
            this.backgroundImage = null;
            System.gc();
            Thread.sleep(20L);
            kills = 0;
            if (currentLevel == 1) {
                weaponType = selectedWeapon;
            } else {
                weaponType = waveConfig[currentLevel][2];
            }

            // While level 1 is not completed (status 3), config row 52 is read instead. Everything
            // up to the restore below reads waveConfig[currentLevel] and so sees row 52.
            if (currentLevel == 1 && levelStatus[1] != 3) {
                currentLevel = 52;
            }

            levelFlags = waveConfig[currentLevel][8];
            this.loadBackground(waveConfig[currentLevel][1]);
            if (this.hasFlag(128)) {
                specialQuota = (byte) waveConfig[currentLevel][3];
                // A 1000-enemy total makes the half-kill wave checks wait for 500 kills.
                enemyTotal = 1000;
            } else {
                enemyTotal = waveConfig[currentLevel][3];
                specialQuota = 0;
            }

            waveParam = waveConfig[currentLevel][4];
            // A config value of 8 gives 800.
            difficultyValue = waveConfig[currentLevel][5] * 100;
            energy = waveConfig[currentLevel][6];
            if (this.hasFlag(512)) {
                // With flag 512, column 7 is the ammo reserve and the timer starts at 0; otherwise
                // column 7 is the timer start.
                ammoReserve = (byte) waveConfig[currentLevel][7];
                levelTimer = 0L;
            } else {
                levelTimer = (long) waveConfig[currentLevel][7];
            }

            pickupCount = 0;
            // Starting from zero, refillAmmo draws a full clip, taken from the reserve when flag
            // 512 is set.
            ammo = 0;
            this.refillAmmo();
            if (this.hasFlag(4)) {
                this.rollSpecialDelay();
            }

            if (this.hasFlag(16)) {
                for (int i = 0; i < 5; ++i) {
                    this.initUnit(i, routeTable[waveConfig[currentLevel][0]][i][0][0], spawnTable[routeTable[waveConfig[currentLevel][0]][i][0][1]][0], spawnTable[routeTable[waveConfig[currentLevel][0]][i][0][1]][1], routeTable[waveConfig[currentLevel][0]][i][0][2], -1);
                }

                this.updateCursor();
            }

            if (this.hasFlag(32)) {
                this.initUnit(2, 5, spawnTable[routeTable[waveConfig[currentLevel][0]][2][0][1]][0], spawnTable[routeTable[waveConfig[currentLevel][0]][2][0][1]][1], routeTable[waveConfig[currentLevel][0]][2][0][2], 0);
            }

            if (currentLevel == 52) {
                currentLevel = 1;
            }

            chargeHits = 0;
            hits = 0;
            cooldown = 0;
            attackMode = 0;
            waveTriggered = false;
            needsRefresh = false;
            alarmActive = false;
            direction = 0;
            resultState = 0;
            nukePickups = 0;
            drainStopped = false;
            powerUpTaken = false;
            pathStep = 0;
            targetSlot = 2;
            cursorSlot = 2;
            moveDir = 0;
            hitCooldown = 0;
            attackPhase = 0;
            this.resetAttackState();
        } catch (Exception e) {
        }

    }

    private boolean hasFlag(int flag) {
        return (levelFlags & flag) != 0;
    }

    // Rows of a triangle with widths 1, 3, 5, ...
    private byte triangularIndex(byte n) {
        // Seven rows cover n from 0 to 48. Results are n + width - 2: n 0 gives -1, n 1 to 3 give
        // 2 to 4, and n 4 to 8 give 7 to 11. Anything else gives 0.
        int width = 1;
        int start = 0;
        int end = start + width;

        for (int row = 0; row < 7; ++row) {
            if (n >= start && n < end) {
                return (byte) (n + width - 2);
            }

            start = end;
            end += width;
            width += 2;
        }

        return 0;
    }

    private byte remapIndex(byte i) {
        switch (i) {
            case 1:
                return 43;
            case 2:
            case 3:
            case 4:
                return 1;
            case 5:
                return 2;
            case 9:
                return 4;
            case 10:
                return 5;
            case 16:
                return 9;
            case 17:
                return 10;
            case 25:
                return 16;
            case 26:
                return 17;
            case 36:
                return 25;
            case 37:
                return 26;
            case 49:
                return 36;
            default:
                if (i > 37 && i < 49) {
                    return (byte) (i - 12);
                }
                if (i > 26 && i < 37) {
                    return (byte) (i - 10);
                }
                if (i > 17 && i < 25) {
                    return (byte) (i - 8);
                }
                if (i > 10 && i < 16) {
                    return (byte) (i - 6);
                }
                if (i > 5 && i < 9) {
                    return (byte) (i - 4);
                }
                // Unlisted values outside these ranges, such as 0 and 50 and up, map to 1.
                return 1;
        }
    }

    private void computeProgress() {
        byte n = 0;

        for (int i = 1; i < 52; ++i) {
            if (this.levelStatus[i] == 3) {
                ++n;
            }
        }

        // Counts completed levels 1 to 51, so 17 completed gives 17 * 100 / 51 = 33.
        this.progressPercent = (byte) (n * 100 / 51);
    }

    private byte findFirstSlot() {
        for (int i = 0; i < this.recentLevels.length; ++i) {
            // Returns the first recent level whose status is 1; otherwise recentLevels[0], which
            // may be -1.
            if (this.recentLevels[i] != -1 && this.levelStatus[this.recentLevels[i]] == 1) {
                return this.recentLevels[i];
            }
        }

        for (int i = 2; i > 0; --i) {
            if (this.recentLevels[i] == 3) {
            }
        }

        return this.recentLevels[0];
    }
}
