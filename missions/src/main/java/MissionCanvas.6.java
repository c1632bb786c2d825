import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class MissionCanvas extends Canvas implements Runnable {
   private MissionsMIDlet midlet;
   private int screenHeight;
   private int baseY;
   private int panelHeight;
   private int frameCounter2;
   private boolean paused;
   private long lastTickTime;
   public byte difficulty = 2;
   private byte hintCount;
   private byte hintLevel;
   private Image backgroundImage;
   private Image backBuffer;
   private Image[] spriteImages;
   private Image iconImage;
   private Image overlayImage;
   private byte screenState;
   private byte subState;
   private byte nextState;
   /**
    * Each row is one slot: [0] type, [1] state (-1 empty, 7 to 10 pickups), [2] animation frame,
    * [3] x and [4] y.
    */
   public int[][] units;
   /**
    * There is one row per unit type, so the type must stay within 0..5. Columns 2 and 3 offset the
    * aim point, and column 5 sets how far a charge lifts it.
    */
   private static final byte[][] spriteBounds = new byte[][]{
      {25, 2, 39, 38, 35, 14}, {25, 8, 39, 40, 27, 19}, {67, 30, 82, 56, 26, 41}, {49, 23, 64, 46, 26, 35}, {79, 29, 93, 71, 26, 42}, {28, 15, 55, 62, 26, 36}
   };
   private boolean autoAdvance;
   private boolean isDirty;
   private int actionState;
   private int scrollY;
   private int maxTimer = 3;
   private int aimDirection = -1;
   private int activeUnit = 2;
   private int cursorX;
   private int battleRound;
   private int battleTimer;
   private int delayFrames = 10;
   private boolean comboActive;
   private int charge;
   private boolean chargeReleased;
   private int idleTicks = 0;
   /**
    * The opening sweep's slot order: from the centre out to one edge, back across to the other
    * edge, and ending on the centre slot 2.
    */
   private byte[] fadeSteps = new byte[]{2, 3, 4, 3, 2, 1, 0, 1, 2};
   private byte openingIndex = 0;
   private boolean flashing;
   /**
    * Magazine size per weapon, indexed by cursorX2.
    */
   public byte[] baseAmmo = new byte[]{8, 2, 30, 12};
   public int[][][] spawnTable = new int[][][]{
      {{1, -2}, {2, -5}, {3, -9}},
      {{0, -2}, {1, -5}, {1, -9}},
      {{0, -2}, {0, -3}, {0, -9}},
      {{0, -2}, {-1, -5}, {-1, -9}},
      {{0, -2}, {-1, -5}, {-1, -9}}
   };
   /**
    * Rows follow unit type. Columns 0 to 3 give base damage per weapon (cursorX2), and column 4
    * gives bomb damage.
    */
   private static final byte[][] attackTable = new byte[][]{{34, 50, 16, 100, 50}, {34, 50, 16, 100, 50}, {20, 34, 16, 100, 50}, {20, 34, 16, 100, 50}, {6, 12, 3, 25, 10}, {100, 100, 100, 100, 100}};
   public int aimFrame;
   private int cursorX2;
   private int choice;
   private int originZ;
   private int actionCount;
   private boolean awaitingResult;
   private byte dirX;
   private byte dirY;
   private byte hintCooldown = 5;
   private int pendingWave;
   public byte actionPoints;
   public byte failCount;
   public byte fullRepairKits;
   public byte bombs;
   private int health;
   private byte aiMode;
   private boolean bonusCollected;
   private byte currentStage;
   private byte attackRange;
   private long cooldownMillis;
   private int flags;
   private int defaultDelay;
   private int activeUnits;
   private byte defense;
   private byte attack;
   private byte creditsOwed;
   private byte cursorRow;
   private byte armour;
   private boolean chargeUsed;
   private boolean bossDefeated;
   private byte ammo;
   private int eventCount = 0;
   private int destroyedUnits;
   private int chargedShots;
   private static int gameCount;
   private static final short[][] pointTable = new short[][]{
      {-2, 62},
      {34, 50},
      {74, 38},
      {117, 48},
      {156, 61},
      {-39, 63},
      {19, 71},
      {50, 55},
      {81, 63},
      {99, 63},
      {-52, 22},
      {-16, 6},
      {29, 11},
      {71, 6},
      {111, 18},
      {65, 39},
      {164, 48},
      {70, 35}
   };
   private int budget;
   private byte[] cursorCells = new byte[3];
   private boolean[] cellFlags = new boolean[3];
   private byte[] cellTypes;
   private int flagCount;
   private byte loadProgress;
   private byte columnIndex;
   private byte columnCount;
   private byte listIndex;
   private byte listSize;
   private byte layer;
   private byte spareByte;
   private SoundManager soundPlayer;
   private int dialogIndex = 0;
   private int dialogStep = 0;
   private int dialogTimer;
   private int fogRange;
   private int bonus;
   private byte deathFallOffset;
   private boolean needRedraw;
   private byte retreatTicks;

   private void updateAim(boolean recalcTimer) {
      this.cursorX = this.units[this.activeUnit][3] + spriteBounds[this.units[this.activeUnit][0]][2];
      this.battleRound = this.baseY + this.units[this.activeUnit][4] + spriteBounds[this.units[this.activeUnit][0]][3];
      // Pickup states pulse the timer from 9 down to 3 as the frame count advances.
      if (this.units[this.activeUnit][1] >= 7) {
         this.battleTimer = 9 - this.frameCounter2 % 7;
         this.actionState = 6;
      } else {
         if (recalcTimer) {
            // The timer is 12 at scrollY 0 and 0 once scrollY reaches maxTimer. With maxTimer 3
            // and scrollY 1 it is 8.
            this.battleTimer = 12 - 12 * this.scrollY / this.maxTimer;
         }

         // Aim adjustments apply always under flag 16. Otherwise they need the marker on the
         // selected live slot, ammo left and a unit not in state 2.
         if (this.hasFlag(16)
            || this.units[this.activeUnit][1] != -1 && this.aimFrame == this.activeUnit && this.actionPoints != 0
               && this.units[this.activeUnit][1] != 2) {
            if (this.pendingWave == 1) {
               this.cursorX += this.dialogIndex * 2;
               this.battleRound = this.battleRound + this.dialogStep * 2;
            }

            if (this.cursorX2 == 2 && this.comboActive) {
               this.battleRound = this.battleRound - (this.frameCounter2 % 2 == 0 ? 1 : 0);
            }

            if (this.actionState != 1) {
               if (this.actionState == 2) {
                  if (this.cursorX2 == 1) {
                     this.battleTimer = 5;
                  } else {
                     this.battleTimer = 1;
                  }
               } else if (this.actionState == 3) {
                  if (this.scrollY < this.maxTimer && recalcTimer) {
                     this.scrollY++;
                  }
               } else if (this.actionState == 4) {
                  if (this.cursorX2 == 3 && this.comboActive) {
                     byte top = spriteBounds[this.units[this.activeUnit][0]][3];
                     byte bottom = spriteBounds[this.units[this.activeUnit][0]][5];
                     // The lift grows with charge. For type 0 the span is 38 - 14 = 24, so half
                     // charge raises the aim by 12.
                     int lift = (top - bottom) * this.charge / this.delayFrames;
                     this.battleRound = this.battleRound - lift;
                  }

                  if (recalcTimer) {
                     this.battleTimer = 12 - 12 * this.charge / this.delayFrames;
                  }
               }
            }

            int shift = 0;
            if (this.units[this.activeUnit][1] == 1 && this.units[this.activeUnit][0] != 2 && this.units[this.activeUnit][0] != 3) {
               // For a unit in state 1, the aim drops by 40 at frame 0, shrinking to 0 by the last
               // frame. Types 2 and 3 are excluded.
               int drop = 40 - 40 * this.units[this.activeUnit][2] / animFrames[this.units[this.activeUnit][0]][this.units[this.activeUnit][1]].length;
               this.battleRound += drop;
            }

            if (this.cursorX2 == 1) {
               this.battleTimer = 1;
            }
         }
      }
   }

   /**
    * Returns -1 when the selected slot is empty.
    */
   private int getSelectedIndex() {
      return this.units[this.activeUnit][1] == -1 ? -1 : this.activeUnit;
   }

   private void moveCursorLeft() {
      // Slots run from 0 to 4. idleTicks is 1 here and 2 when moving right, recording direction
      // when the new slot holds nothing hittable.
      if (this.activeUnit > 0) {
         this.activeUnit--;
         if (this.units[this.activeUnit][1] == 0
            || this.units[this.activeUnit][1] == 1 && this.units[this.activeUnit][2] > 0
            || this.units[this.activeUnit][1] >= 7) {
            this.idleTicks = 0;
         } else {
            this.idleTicks = 1;
         }

         this.resetUnitState();
      }
   }

   private void moveCursorRight() {
      if (this.activeUnit < 4) {
         this.activeUnit++;
         if (this.units[this.activeUnit][1] == 0
            || this.units[this.activeUnit][1] == 1 && this.units[this.activeUnit][2] > 0
            || this.units[this.activeUnit][1] >= 7) {
            this.idleTicks = 0;
         } else {
            this.idleTicks = 2;
         }

         this.resetUnitState();
      }
   }

   private void resetUnitState() {
      // Weapon 3 restarts its charge, while other weapons let an ongoing retreat (state 5) finish.
      if (this.cursorX2 == 3) {
         this.charge = 0;
         this.actionState = 0;
      } else if (this.actionState != 5) {
         this.actionState = 0;
         this.scrollY = 0;
      }

      this.comboActive = false;
   }

   private void advanceTurnState() {
      // The marker moves one slot per call toward the selection, and aiming only advances once it
      // arrives.
      if (this.activeUnit > this.aimFrame) {
         this.aimFrame++;
      } else if (this.activeUnit < this.aimFrame) {
         this.aimFrame--;
      } else if (this.actionState == 1) {
         this.scrollY++;
         if (this.scrollY >= this.maxTimer) {
            this.actionState = 2;
         }
      } else if (this.actionState == 0 && this.units[this.activeUnit][1] != -1
         && (this.units[this.activeUnit][1] == 0 || this.units[this.activeUnit][1] == 1 && this.units[this.activeUnit][2] > 2)) {
         // Aiming starts only on a unit standing (0) or falling past frame 2. Weapon 3 starts
         // charging; the others start rising unless a combo is running.
         if (this.cursorX2 == 3) {
            this.actionState = 4;
            this.scrollY = 0;
         } else if (!this.comboActive) {
            this.actionState = 1;
            this.scrollY = 0;
         }
      }

      if (this.pendingWave == 1) {
         // Rerolls the shake offsets that updateAim applies, doubled, while pendingWave is 1.
         this.dialogIndex = randomInt(7) - 3;
         this.dialogStep = randomInt(7) - 3;
      }
   }

   private void playOpeningMoves() {
      if (this.hasFlag(16)) {
         this.updateAim(false);
      }

      if (this.frameCounter2 % 2 == 0) {
         if (this.openingIndex < fadeSteps.length) {
            this.aimFrame = fadeSteps[this.openingIndex++];
            this.activeUnit = this.aimFrame;
         } else if (this.openingIndex++ > fadeSteps.length + 1) {
            this.openingIndex = 0;
            this.subState = 2;
            this.soundPlayer.addSound((byte)(this.cursorX2 + 50), (byte)0);
         }
      }
   }

   private int computeAttackPower() {
      int power = attackTable[this.units[this.activeUnit][0]][this.cursorX2];
      // Weapons 0 and 2 scale with the aim timer and lose a third while still rising. With base
      // 34, scrollY 2 and maxTimer 3: 68/3 = 22, then 22 - 7 = 15.
      if (this.cursorX2 == 0 || this.cursorX2 == 2) {
         power = power * this.scrollY / this.maxTimer;
         if (this.actionState == 1) {
            power -= power / 3;
         }
      }

      if (this.cursorX2 == 3) {
         // Multiplying before dividing keeps partial charge exact; 50 at charge 4 of 10 gives 20.
         power = power * this.charge / this.delayFrames;
      }

      // Weapon 2 deals nothing at full charge.
      if (this.cursorX2 == 2 && this.charge == this.delayFrames) {
         power = 0;
      }

      return power;
   }

   private void initSpawnTimer() {
      this.cursorRow = (byte)(randomInt(4) + 3);
      this.armour = 0;
   }

   private void startRetreat() {
      this.actionState = 5;
      this.needRedraw = true;
   }

   private void updateAttackTimers() {
      if (this.needRedraw) {
         if (this.cursorX2 == 1) {
            // Retreat lasts 3 ticks for weapon 1 and 5 for the others. The counter is checked
            // before it is incremented, so from zero the refill comes on the 4th or 6th call.
            if (this.retreatTicks >= 3) {
               this.restoreActionPoints();
               this.retreatTicks = 0;
               this.needRedraw = false;
            }
         } else if (this.retreatTicks >= 5) {
            this.restoreActionPoints();
            this.retreatTicks = 0;
            this.needRedraw = false;
         }

         this.retreatTicks++;
      }

      // While its combo is active, weapon 2 fires by itself every second frame and spends one
      // point per hit.
      if (this.pendingWave != 1
         && (this.actionState == 2 || this.actionState == 1 || this.actionState == 3)
         && this.actionPoints > 0
         && this.cursorX2 == 2
         && this.comboActive
         && this.frameCounter2 % 2 == 0) {
         int power = this.computeAttackPower();
         int effect = 0;
         boolean hit;
         // Heavy hits start only after two hits, and never while the aim is still rising.
         if (this.actionState == 1 || this.actionCount <= 2) {
            hit = this.applyDamage(this.activeUnit, power, false, true);
         } else {
            hit = this.applyDamage(this.activeUnit, power, true, true);
            effect = 10;
         }

         if (hit) {
            this.soundPlayer.queueAssault();
            this.actionCount++;
            this.actionState = 3;
            this.spawnParticles(this.cursorX, this.battleRound, 10, effect);
            this.actionPoints--;
         }

         // Set even on a miss, then counted down to 0 below.
         this.aimDirection = 2;
      }

      // A queued press is retried once per call while dirX is 0 to 4, so five times, and then
      // dropped.
      if (this.awaitingResult) {
         if (this.dirX >= 5) {
            this.awaitingResult = false;
         } else {
            this.performUnitAction();
         }

         this.dirX++;
      }

      if (this.aimDirection > 0) {
         this.aimDirection--;
      }
   }

   private void performUnitAction() {
      this.flashing = false;
      // Input is ignored while subState is 1.
      if (this.subState == 1) {
         return;
      }

      // States 7 to 10 are pickups, and collecting one empties the slot (-1). State 7 adds a
      // repair kit to failCount, capped at 99.
      if (this.units[this.activeUnit][1] == 7) {
         this.soundPlayer.addSound((byte)11, (byte)1);
         this.units[this.activeUnit][1] = -1;
         this.attack++;
         if (this.failCount < 99) {
            this.failCount++;
         }

         return;
      }

      // State 8 adds a bomb, capped at 99.
      if (this.units[this.activeUnit][1] == 8) {
         this.soundPlayer.addSound((byte)11, (byte)1);
         this.units[this.activeUnit][1] = -1;
         this.ammo++;
         if (this.bombs < 99) {
            this.bombs++;
         }

         return;
      }

      if (this.units[this.activeUnit][1] == 9) {
         this.soundPlayer.addSound((byte)11, (byte)1);
         this.units[this.activeUnit][1] = -1;
         // Cuts the delay by a quarter, for example 600 to 450.
         this.defaultDelay = this.defaultDelay - this.defaultDelay / 4;
         this.bossDefeated = true;
         return;
      }

      if (this.units[this.activeUnit][1] == 10) {
         this.soundPlayer.addSound((byte)11, (byte)1);
         this.units[this.activeUnit][1] = -1;
         this.defaultDelay = this.defaultDelay - this.defaultDelay / 4;
         this.bossDefeated = true;
         // Also stops the health drain in adjustCredits.
         this.bonusCollected = true;
      } else {
         // When out of ammo, play the empty sound and move one hint level into hintCount.
         if (this.actionPoints <= 0) {
            this.soundPlayer.addSound((byte)4, (byte)1);
            this.hintCooldown++;
            if (this.hintLevel > 0) {
               this.hintCount++;
               this.hintLevel--;
            }

            return;
         }

         // actionPoints is positive here. The shot is fired only outside screenState 28,
         // pendingWave 1 and retreat; otherwise it is queued below.
         if (this.screenState != 28 && this.pendingWave != 1 && this.actionPoints > 0 && this.actionState != 5) {
            int power = this.computeAttackPower();
            boolean hit;
            int effect;
            if (this.cursorX2 == 2) {
               hit = this.applyDamage(this.activeUnit, power, false, false);
               if (hit) {
                  this.actionCount++;
                  this.comboActive = true;
                  this.soundPlayer.addSound((byte)2, (byte)1);
                  this.actionState = 3;
                  this.aimDirection = 2;
                  this.actionPoints--;
                  if (!this.flashing) {
                     this.spawnParticles(this.cursorX, this.battleRound, 10, 0);
                  }
               }
            } else if (this.cursorX2 == 0) {
               effect = 0;
               if (this.actionState == 1) {
                  hit = this.applyDamage(this.activeUnit, power, false, false);
               } else {
                  hit = this.applyDamage(this.activeUnit, power, true, false);
                  effect = 10;
               }

               if (hit) {
                  this.actionCount++;
                  this.soundPlayer.addSound((byte)0, (byte)1);
                  this.comboActive = true;
                  this.actionState = 3;
                  this.aimDirection = 2;
                  this.actionPoints--;
                  if (!this.flashing) {
                     this.spawnParticles(this.cursorX, this.battleRound, 10, effect);
                  }
               }
            } else if (this.cursorX2 == 3) {
               // Weapon 3 only starts charging here. Its point is spent when performSpecialAttack
               // releases the shot.
               this.actionCount++;
               this.charge = 0;
               this.comboActive = true;
               this.actionState = 4;
            } else if (this.cursorX2 == 1) {
               // Weapon 1 always lands a heavy hit and does not add to actionCount.
               hit = this.applyDamage(this.activeUnit, power, true, false);
               if (hit) {
                  this.soundPlayer.addSound((byte)1, (byte)1);
                  this.originZ = 0;
                  this.comboActive = true;
                  this.actionState = 3;
                  this.aimDirection = 2;
                  this.actionPoints--;
                  if (!this.flashing) {
                     this.spawnParticles(this.cursorX, this.battleRound, 10, 10);
                  }
               }
            }

            this.awaitingResult = false;
         } else {
            // From idle or retreat, a fresh queue restarts the five-call window, and a second
            // press while queued does nothing. In other states the window keeps running.
            if (this.actionState == 0 || this.actionState == 5) {
               if (this.awaitingResult) {
                  return;
               }

               this.dirX = 0;
            }

            this.awaitingResult = true;
         }
      }
   }

   private void restoreActionPoints() {
      int unused = 0;
      byte capacity;
      // aiMode 8 doubles the magazine. The largest, 30, becomes 60, which still fits in a byte.
      if (this.aiMode == 8) {
         capacity = (byte)(this.baseAmmo[this.cursorX2] * 2);
      } else {
         capacity = this.baseAmmo[this.cursorX2];
      }

      // Under flag 512 the refill comes out of creditsOwed. For example, capacity 12 with 5 left
      // and 10 owed moves 7, leaving 3 owed. If actionPoints is above capacity, missing is
      // negative and the surplus goes back into creditsOwed.
      if (this.hasFlag(512)) {
         byte missing = (byte)(capacity - this.actionPoints);
         if (this.creditsOwed > missing) {
            this.creditsOwed -= missing;
            this.actionPoints += missing;
         } else if (this.creditsOwed > 0) {
            this.actionPoints += this.creditsOwed;
            this.creditsOwed = 0;
         } else {
            this.creditsOwed = 0;
         }
      } else {
         this.actionPoints = capacity;
      }

      if (this.hintCooldown > 0) {
         this.hintCooldown--;
      }

      if (this.hintCount > 0) {
         this.hintCount--;
      }
   }

   private void applyRepairKit() {
      // Heals 190, capped at 500; for example, 400 becomes 500. No kit is spent when health is
      // already 500.
      if (this.failCount > 0 && this.health != 500) {
         this.health = this.health + 190 > 500 ? 500 : this.health + 190;
         this.failCount--;
      }
   }

   private void applyFullRepair() {
      if (this.fullRepairKits > 0 && this.health != 500) {
         this.health = 500;
         this.fullRepairKits--;
      }
   }

   private void detonateBombs() {
      if (this.pendingWave != 1 && this.bombs > 0) {
         for (int index = 0; index < this.units.length; index++) {
            if (this.units[index][1] != -1) {
               // Units in state 6 return to state 0 at frame 0 before the blast, so it can hit
               // them.
               if (this.units[index][1] == 6) {
                  this.units[index][2] = 0;
                  this.units[index][8] = 0;
                  this.units[index][1] = 0;
               }

               // Bomb damage comes from column 4 of attackTable.
               this.applyDamage(index, attackTable[this.units[index][0]][4], true, false);
            }

            this.dirY = 5;
         }

         this.soundPlayer.addSound((byte)10, (byte)0);
         this.bombs--;
         this.spawnParticles(120, 177, 11, 0);
      }
   }

   private void performSpecialAttack() {
      if (this.pendingWave != 1
         && (this.actionState == 2 || this.actionState == 1 || this.actionState == 3 || this.actionState == 4)
         && this.actionPoints > 0) {
         if (this.cursorX2 == 3) {
            int power = this.computeAttackPower();
            int effect = 0;
            boolean hit;
            // Releasing at full charge, when charge equals delayFrames, lands a heavy hit.
            if (this.charge == this.delayFrames) {
               hit = this.applyDamage(this.activeUnit, power, true, false);
               effect = 10;
            } else {
               hit = this.applyDamage(this.activeUnit, power, false, false);
            }

            if (hit) {
               this.soundPlayer.addSound((byte)0, (byte)1);
               this.chargedShots++;
               this.actionPoints--;
               this.comboActive = false;
               this.actionState = 0;
               this.charge = 0;
               this.chargeReleased = true;
               this.spawnParticles(this.cursorX, this.battleRound, 10, effect);
            }
         }

         // Releasing weapon 2 ends its automatic fire and clears queued sounds.
         if (this.cursorX2 == 2) {
            this.soundPlayer.requestClear();
            this.comboActive = false;
            this.actionState = 0;
         }
      }
   }

   private void adjustCredits(int amount) {
      // Flag 1 makes cooldownMillis count down instead of up.
      if (this.hasFlag(1)) {
         this.cooldownMillis -= amount;
      } else {
         this.cooldownMillis += amount;
      }

      // Flag 2048 drains health on every call until a state 10 pickup sets bonusCollected. Stage
      // 26 drains 1 instead of 2.
      if (this.hasFlag(2048) && !this.bonusCollected) {
         if (this.currentStage == 26) {
            this.health--;
         } else {
            this.health -= 2;
         }
      }
   }

   /**
    * Builds a stage from unitDefs[currentStage]. Any exception is swallowed, which can leave the
    * stage only partly set up.
    */
   private void loadLevel() {
      try {
         this.resetUnits();
         this.clearFlags();
         this.clearParticles();
         // Old images are dropped and a collection requested before the new background loads, so
         // they can be reclaimed first.
         this.backgroundImage = null;
         this.backBuffer = null;
         System.gc();
         Thread.sleep(20L);
         this.destroyedUnits = 0;
         // The choice is read before currentStage may change to 52, so stage 1 always uses it.
         if (this.currentStage == 1) {
            this.cursorX2 = this.choice;
         } else {
            this.cursorX2 = unitDefs[this.currentStage][2];
         }

         // When cell 1 is not owned, stage 1 takes its setup from row 52. It is switched back to 1
         // below, after every unitDefs and buildRules read.
         if (this.currentStage == 1 && this.cellTypes[1] != 3) {
            this.currentStage = 52;
         }

         // flags must be set here, before any of the hasFlag tests below.
         this.flags = unitDefs[this.currentStage][8];
         this.loadBackground(unitDefs[this.currentStage][1]);
         if (this.hasFlag(128)) {
            this.defense = (byte)unitDefs[this.currentStage][3];
            gameCount = 1000;
         } else {
            gameCount = unitDefs[this.currentStage][3];
            this.defense = 0;
         }

         this.activeUnits = unitDefs[this.currentStage][4];
         // A stored value of 5 gives 600.
         this.defaultDelay = unitDefs[this.currentStage][5] * 120;
         this.health = unitDefs[this.currentStage][6];
         if (this.hasFlag(512)) {
            // creditsOwed must be set before restoreActionPoints below. Under flag 512 that call
            // refills from it, starting from zero points.
            this.creditsOwed = (byte)unitDefs[this.currentStage][7];
            this.cooldownMillis = 0L;
         } else {
            this.cooldownMillis = unitDefs[this.currentStage][7];
         }

         this.attack = 0;
         this.actionPoints = 0;
         this.restoreActionPoints();
         if (this.hasFlag(4)) {
            this.initSpawnTimer();
         }

         if (this.hasFlag(16)) {
            for (int slot = 0; slot < 5; slot++) {
               this.initUnit(
                  slot,
                  buildRules[unitDefs[this.currentStage][0]][slot][0][0],
                  pointTable[buildRules[unitDefs[this.currentStage][0]][slot][0][1]][0],
                  pointTable[buildRules[unitDefs[this.currentStage][0]][slot][0][1]][1],
                  buildRules[unitDefs[this.currentStage][0]][slot][0][2],
                  -1
               );
            }

            this.advanceTurnState();
         }

         // Replaces slot 2 with a type 5 unit in state 0, placed at slot 2's position.
         if (this.hasFlag(32)) {
            this.initUnit(
               2,
               5,
               pointTable[buildRules[unitDefs[this.currentStage][0]][2][0][1]][0],
               pointTable[buildRules[unitDefs[this.currentStage][0]][2][0][1]][1],
               buildRules[unitDefs[this.currentStage][0]][2][0][2],
               0
            );
         }

         if (this.currentStage == 52) {
            this.currentStage = 1;
         }

         this.chargedShots = 0;
         this.eventCount = 0;
         this.dialogTimer = 0;
         this.pendingWave = 0;
         this.chargeUsed = false;
         this.isDirty = false;
         this.autoAdvance = false;
         this.nextState = 0;
         this.deathFallOffset = 0;
         this.ammo = 0;
         this.bonusCollected = false;
         this.bossDefeated = false;
         this.openingIndex = 0;
         // Both the selection and the marker restart on the centre slot.
         this.activeUnit = 2;
         this.aimFrame = 2;
         this.idleTicks = 0;
         this.aimDirection = 0;
         this.actionState = 0;
         this.resetUnitState();
      } catch (Exception e) {
      }
   }

   private boolean hasFlag(int mask) {
      return (this.flags & mask) != 0;
   }

   /**
    * Cells form rows of 1, 3, 5, ... 13 starting at 1, 2, 5, 10, 17, 26 and 37. A cell at offset k
    * in its row returns the cell at offset k of the next row, and that cell plus the two after it
    * are its three successors. For example, 3 gives 6. A value of 0 gives -1, and values of 37 or
    * more give 0.
    */
   private static byte toRingIndex(byte value) {
      int step = 1;
      int lower = 0;
      int upper = 1;

      for (int ring = 0; ring < 7; ring++) {
         if (value >= lower && value < upper) {
            return (byte)(value + step - 2);
         }

         lower = upper;
         upper += step;
         step += 2;
      }

      return 0;
   }

   /**
    * Maps a cell to one in the row above at offset k-1, clamped to that row's ends. For example, 6
    * gives 2, 5 gives 2 and 16 gives 9. Cell 1 gives 43, and anything outside 1..49 gives 1.
    */
   private static byte mapCellIndex(byte value) {
      switch (value) {
         case 1:
            return 43;
         case 2:
            return 1;
         case 3:
            return 1;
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
            if (value > 37 && value < 49) {
               return (byte)(value - 12);
            } else if (value > 26 && value < 37) {
               return (byte)(value - 10);
            } else if (value > 17 && value < 25) {
               return (byte)(value - 8);
            } else if (value > 10 && value < 16) {
               return (byte)(value - 6);
            } else {
               return (byte)(value > 5 && value < 9 ? value - 4 : 1);
            }
      }
   }

   private void countOwnedTiles() {
      byte owned = 0;

      for (int cell = 1; cell < 52; cell++) {
         if (this.cellTypes[cell] == 3) {
            owned++;
         }
      }

      // The percentage of cells 1..51 that are owned (type 3), rounded down; 17 owned gives 33.
      this.loadProgress = (byte)(owned * 100 / 51);
   }

   /**
    * Returns the first listed cell of type 1, or cursorCells[0] whatever its type if none
    * qualifies.
    */
   private byte findAvailableSlot() {
      for (int index = 0; index < this.cursorCells.length; index++) {
         if (this.cursorCells[index] != -1 && this.cellTypes[this.cursorCells[index]] == 1) {
            return this.cursorCells[index];
         }
      }

      return this.cursorCells[0];
   }

   private boolean hasAnyOwnedTile() {
      for (int cell = 1; cell < 52; cell++) {
         if (this.cellTypes[cell] == 3) {
            return true;
         }
      }

      return false;
   }

   /**
    * Marks the cell as owned (3) and rebuilds cursorCells as its three successors. first must be
    * at least 0, and first + 2 must be a valid index into cellTypes.
    */
   private void claimTile(byte cell) {
      this.cellTypes[cell] = 3;
      this.attackRange = cell;
      byte first = toRingIndex(cell);
      this.cursorCells[0] = first;
      this.cursorCells[1] = (byte)(first + 1);
      this.cursorCells[2] = (byte)(first + 2);
      this.cellFlags[0] = false;
      this.cellFlags[1] = false;
      this.cellFlags[2] = false;

      // Offsets run from 2 down to 0, so currentStage ends on the lowest successor that meets its
      // requirement. A failing successor is reset to 0 even if it was open or owned. cellFlags
      // marks only cells newly opened here.
      for (int offset = 2; offset >= 0; offset--) {
         if (this.meetsRequirement(first + offset)) {
            if (this.cellTypes[first + offset] == 0) {
               this.cellFlags[offset] = true;
               this.cellTypes[first + offset] = 1;
            }

            this.currentStage = (byte)(first + offset);
         } else {
            this.cellTypes[first + offset] = 0;
         }
      }
   }
}
