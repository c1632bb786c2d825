import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MissionCanvas extends Canvas implements Runnable
{
	private MissionsMIDlet midlet;
	private int screenHeight;
	private int screenWidth;
	private int baseY;
	private int panelHeight;
	private int frameCounter2;
	private long frameStartTime;
	private long lastTickTime;
	private long elapsedMillis;
	private long timeStamp;
	public String[] labels;
	private boolean soundOn = true;
	private boolean dirty;
	private byte hintLevel;
	private boolean firstWave = true;
	private Image backBuffer;
	private Image[] spriteSheets;
	private Image cursorImage;
	private byte screenState;
	// Each unit row: [0] type, [1] state (-1 = free slot), [2] animation frame, [3] x, [4] y,
	// [5] health, [7] attack delay, [8] attack timer, [9] animation timer, [10] attack strength,
	// [11] displayed health
	public int[][] units;
	private int[] layoutOffsets = {16, 16, 60, 60, 72, 0};
	private static final byte[][] spriteBounds = {{25, 2, 39, 38, 35, 14}, {25, 8, 39, 40, 27, 19}, {67, 30, 82, 56, 26, 41},
			{49, 23, 64, 46, 26, 35}, {79, 29, 93, 71, 26, 42}, {28, 15, 55, 62, 26, 36}};
	private byte cursorRow2;
	private byte cursorCol;
	private boolean autoAdvance;
	private boolean heroRespawn;
	private boolean isDirty;
	private boolean heroPending;
	private int actionState;
	private int activeUnit = 2;
	private int delayFrames = 10;
	private boolean comboActive;
	private int charge;
	private long comboTimer;
	private int idleTicks = 0;
	public int[][][] spawnTable = {{{1, -2}, {2, -5}, {3, -9}}, {{0, -2}, {1, -5}, {1, -9}}, {{0, -2}, {0, -3}, {0, -9}},
			{{0, -2}, {-1, -5}, {-1, -9}}, {{0, -2}, {-1, -5}, {-1, -9}}};
	private int cursorX2;
	private int originZ;
	private int actionCount;
	private byte hintCooldown = 5;
	private int pendingWave;
	public byte actionPoints;
	public byte ammoCount;
	public byte failCount;
	public byte bombs;
	private int cameraX;
	private byte aiMode;
	private boolean bonusCollected;
	private byte currentStage;
	private long elapsedTime;
	private int flags;
	private int defaultDelay;
	private int activeUnits;
	private byte attack;
	private byte movement;
	private byte cursorRow;
	private byte armour;
	private boolean chargeUsed;
	private byte ammo;
	private int eventCount = 0;
	private int destroyedUnits;
	private static int gameCount;
	private static final int[] healthColors = {65280, 10551040, 13827840, 16776960, 16765440, 16752640, 16737280, 16711680,
			16711680};
	private static final short[][] pointTable = {{-2, 62}, {34, 50}, {74, 38}, {117, 48}, {156, 61}, {-39, 63}, {19, 71},
			{50, 55}, {81, 63}, {99, 63}, {-52, 22}, {-16, 6}, {29, 11}, {71, 6}, {111, 18}, {65, 39}, {164, 48},
			{70, 35}};
	private int budget;
	private String[] lineBuffer;
	public String[] strings;
	private String[] cityNames;
	private SoundManager soundPlayer;
	private int dialogIndex = 0;
	private int dialogStep = 0;
	private int dialogTimer;
	private static final short[] flashAlpha = {64, 164, 255, 164, 64};
	private boolean autoSpawn = true;
	public int cursorColor;
	private boolean canContinue;

	private void drawHud(Graphics graphics) {
		// A negative time is clamped so the minutes and seconds are never negative.
		if(this.elapsedTime < 0L) {
			this.elapsedTime = 0L;
		}

		int minutes = (int)(this.elapsedTime / 1000L / 60L);
		int seconds;
		// 125000 ms gives minutes 2 and seconds 5, shown as "2:05". Seconds below 10 get a leading
		// zero.
		String secondsText = (seconds = (int)(this.elapsedTime / 1000L - (long)(minutes * 60))) >= 10? (new StringBuffer()).append("").append(seconds).toString()
			:(new StringBuffer()).append("0").append(seconds).toString();

		String stageLabel;
		if(this.hasFlag(32)) {
			stageLabel = this.strings[124];
		} else {
			stageLabel = this.strings[125];
		}

		stageLabel = (new StringBuffer()).append(stageLabel).append(":").toString();
		this.drawText(graphics, (new StringBuffer()).append(this.strings[69]).append(" ").append(minutes).append(":").append(secondsText).toString(), 0, 2, this.screenWidth, 1, 1, 0);
		this.drawText(graphics, stageLabel, 57 - this.measureText(stageLabel, 1) - 2, 18, this.screenWidth, 4, 1, 0);
		int selected = this.getSelectedIndex();
		if(selected != -1) {
			String unitLabel;
			if(this.units[selected][1] >= 7) {
				unitLabel = this.strings[117 + (this.units[selected][1] - 7)];
			} else if(this.units[selected][0] == 5) {
				unitLabel = this.strings[70];
			} else {
				unitLabel = (new StringBuffer()).append(this.cityNames[this.units[selected][0]]).append(":").toString();
			}

			this.drawText(graphics, unitLabel, 128 - this.measureText(unitLabel, 1) - 2, 37, this.screenWidth, 4, 1, 0);
			if(this.units[selected][1] < 7 && this.units[selected][0] != 5) {
				graphics.setColor(100, 100, 100);
				graphics.fillRect(128, 42, 82, 8);

				// Health 50 gives 82*50/100-2 = 39 px. Health 2 gives -1, raised to 1 so a living
				// unit keeps a visible sliver.
				int healthWidth = 82 * this.units[selected][5] / 100 - 2;
				if(this.units[selected][5] > 0 && healthWidth <= 0) {
					healthWidth = 1;
				} else if(healthWidth < 0) {
					healthWidth = 0;
				}

				// the part of the bar that the displayed health still shows above the real health
				int lostWidth;
				// With displayed health 60 and real health 50, this is 47 - 39 = 8 px of recently
				// lost health, drawn before the current health bar.
				if((lostWidth = 82 * this.units[selected][11] / 100 - 2 - healthWidth) > 0) {
					if(this.units[selected][0] == 4 && !this.autoAdvance) {
						graphics.setColor(255);
					} else {
						graphics.setColor(16711680);
					}

					graphics.fillRect(129 + healthWidth, 43, lostWidth, 6);
				}

				graphics.setColor(16765440);
				graphics.fillRect(129, 43, healthWidth, 6);
			}
		}

		graphics.setColor(100, 100, 100);
		graphics.fillRect(57, 23, 138, 8);

		if(this.hasFlag(2048) && !this.bonusCollected) {
			graphics.setColor(7150419);
		} else {
			// The index stays inside healthColors for cameraX 0 to 500. At 500 it is 8 - 499*9/500
			// = 0, the first colour; at 1 or 0 it is 8, the last.
			graphics.setColor(healthColors[healthColors.length - 1 - (this.cameraX - 1) * healthColors.length / 500]);
		}

		if(this.pendingWave != 1 || this.frameCounter2 % 2 != 0) {
			graphics.fillRect(58, 24, 136 * this.cameraX / 500, 6);
		}

		if(this.actionPoints != 0 || this.frameCounter2 % 2 != 1) {
			this.drawIcon(graphics, this.cursorX2, 2, this.baseY + this.panelHeight + 1);
			this.drawText(graphics, "" + this.actionPoints, 37, this.baseY + this.panelHeight + 6, this.screenWidth, 4, 1, this.actionPoints > 1? 0:3);
		}

		if(this.actionPoints <= 0 && this.screenState == 6 && this.hintLevel > 0) {
			this.drawText(graphics, this.strings[71], 0, 130, this.screenWidth, 1, 1, 0);
			this.drawText(graphics, this.strings[72], 0, 153, this.screenWidth, 1, 1, 0);
		}

		if(this.bombs != 0) {
			this.drawIcon(graphics, 6, 64, this.baseY + this.panelHeight + 1);
			this.drawText(graphics, "" + this.bombs, 94, this.baseY + this.panelHeight + 6, this.screenWidth, 4, 1, 0);
		}

		if(this.failCount != 0) {
			this.drawIcon(graphics, 5, 127, this.baseY + this.panelHeight + 1);
			this.drawText(graphics, "" + this.failCount, 154, this.baseY + this.panelHeight + 6, this.screenWidth, 4, 1, 0);
		}

		if(this.ammoCount != 0) {
			this.drawIcon(graphics, 4, 180, this.baseY + this.panelHeight + 1);
			this.drawText(graphics, "" + this.ammoCount, 214, this.baseY + this.panelHeight + 6, this.screenWidth, 4, 1, 0);
		}

		if(this.hintCooldown > 0 && this.actionPoints == 0) {
			int labelWidth = this.measureText(this.strings[61], 1);
			if(this.frameCounter2 % 2 != 1) {
				this.drawIcon(graphics, 19, this.screenWidth - labelWidth - 14 - 2 - 2, this.baseY + 2);
				this.drawIcon(graphics, 19, this.screenWidth - 7 - 2, this.baseY + 2);
			}

			this.drawText(graphics, this.strings[61], this.screenWidth - labelWidth - 7 - 2 - 1, this.baseY + 2, 0, 4, 1, 3);
		}

		// let the displayed health catch up with the real health
		for(int i = 0; i < this.units.length; ++i) {
			if(this.units[i][1] != -1) {
				if(this.units[i][0] == 4) {
					this.units[i][11] = 100;
				} else if(this.units[i][11] > this.units[i][5]) {
					// Runs once per draw, so the lag is frame-based: 4 points per frame, then it
					// snaps to the real value once no longer above it. Type 4 always shows a full
					// bar.
					this.units[i][11] -= 4;
				} else {
					this.units[i][11] = this.units[i][5];
				}
			}
		}

	}

	private void drawWrappedText(Graphics graphics, String text) {
		String[] lines;
		if((lines = this.wrapText(text, this.screenWidth - 10, 0)) != null) {
			for(int i = 0; i < lines.length; ++i) {
				// A null result draws nothing. Lines are 20 px apart, starting lower when there
				// are fewer lines.
				this.drawText(graphics, lines[i], 0, 11 / lines.length + i * 20, this.screenWidth, 1, 0, 0);
			}
		}

	}

	private void drawBorderFlash(Graphics graphics) {
		if(this.dialogTimer > 0) {
			// Valid only for dialogTimer 1 to 4, the indices of flashAlpha after the check above.
			graphics.setColor(flashAlpha[this.dialogTimer], 0, 0);
			graphics.fillRect(0, this.baseY - 1, this.screenWidth, 1);
			graphics.fillRect(0, this.baseY + this.panelHeight, this.screenWidth, 1);
		}

	}

	private void drawSideLabels(Graphics graphics) {
		if(this.lineBuffer[0] != null) {
			this.drawText(graphics, this.lineBuffer[0], 1, this.screenHeight - 20 + 2, 0, 4, 1, 0);
		}

		if(this.lineBuffer[1] != null) {
			this.drawText(graphics, this.lineBuffer[1], 0, this.screenHeight - 20 + 2, this.screenWidth - 1, 8, 1, 0);
		}

	}

	private void updateUnits(int delta) {
		for(int index = 0; index < this.units.length; ++index) {
			if(this.units[index][1] != -1) {
				if(this.units[index][0] == 4 && this.heroPending) {
					this.heroPending = false;
					this.isDirty = true;
					this.cursorRow2 = (byte)2;
					this.cursorCol = (byte)0;
					this.placeUnit(index);
				}

				if(this.units[index][1] == 6) {
					this.actionCount = 0;
					++this.units[index][2];
					if(this.units[index][2] >= animFrames[this.units[index][0]][this.units[index][1]].length) {
						this.units[index][2] = 0;
						this.placeUnit(index);
					}

					// Only the first unit found in state 6 is advanced on this call. The rest of
					// the array is skipped and this unit's animation timer [9] does not advance.
					return;
				}

				this.units[index][9] += delta;
				// One animation step per 200 ms of accumulated delta. The remainder is kept, but a
				// delta over 400 still yields only one step.
				if(this.units[index][9] > 200) {
					this.units[index][9] -= 200;
					switch(this.units[index][1]) {
					case 0:
						++this.units[index][2];
						if(this.units[index][2] >= animFrames[this.units[index][0]][this.units[index][1]].length) {
							this.units[index][2] = 0;
						}

						// Because of short-circuiting, the attack timer [8] grows only when every
						// earlier condition holds, and only on calls where an animation step
						// fires, by that call's delta.
						if(this.units[index][0] != 5 && this.autoSpawn && this.pendingWave != 1 && this.screenState != 28 && (this.units[index][8] += delta) > this.units[index][7]) {
							this.units[index][2] = 0;
							this.units[index][1] = 3;
							if(this.hasFlag(32)) {
								this.soundPlayer.addSound((byte)9, (byte)0);
							} else if(this.units[index][0] != 1 && this.units[index][0] != 0) {
								if(this.units[index][0] == 3 || this.units[index][0] == 2) {
									this.soundPlayer.addSound((byte)6, (byte)0);
								} else if(this.units[index][0] == 4) {
									this.soundPlayer.addSound((byte)7, (byte)0);
								}
							} else {
								this.soundPlayer.addSound((byte)5, (byte)0);
							}
						} else if(this.units[index][0] == 4 && this.randomInt(6) == 0) {
							this.cursorCol = (byte)0;
							this.cursorRow2 = (byte)(this.randomInt(3) + 1);
							this.placeUnit(index);
						}
						break;
					case 1:
						++this.units[index][2];
						if(this.units[index][2] >= animFrames[this.units[index][0]][this.units[index][1]].length) {
							this.units[index][2] = 0;
							this.units[index][8] = 0;
							this.units[index][1] = 0;
							// Each finished action shortens the attack delay by 50 while it is
							// above 300. A delay of 500 falls to 450, 400, 350, then 300 and stays
							// there.
							if(this.units[index][7] > 300) {
								this.units[index][7] -= 50;
							}
						}
						break;
					case 2:
						++this.units[index][2];
						if(this.units[index][2] >= animFrames[this.units[index][0]][this.units[index][1]].length) {
							if(this.units[index][0] == 5) {
								this.screenState = 9;
							} else if(this.shouldSpawnCharged()) {
								this.units[index][1] = 9;
								this.units[index][2] = 0;
								this.units[index][8] = 0;
							} else if(this.shouldSpawnBoosted()) {
								this.units[index][1] = 10;
								this.units[index][2] = 0;
								this.units[index][8] = 0;
							} else if(this.shouldSpawnFast()) {
								this.units[index][1] = 7;
								this.units[index][2] = 0;
								this.units[index][8] = 0;
							} else if(this.shouldSpawnSlow()) {
								this.units[index][1] = 8;
								this.units[index][2] = 0;
								this.units[index][8] = 0;
							} else {
								this.units[index][1] = -1;
							}
						}
						break;
					case 3:
						if(this.hasFlag(32)) {
							if(this.units[2][1] != 5 && this.units[2][1] != 2) {
								this.units[2][1] = 5;
								this.units[2][2] = 0;
								this.units[2][8] = 0;
								this.resetTimers();
							}

							if(this.units[index][0] != 2 && this.units[index][0] != 3) {
								if(this.units[index][0] == 4) {
									if(this.units[index][2] > 0) {
										this.drainEnergy(this.units[index][10]);
									}
								} else {
									this.drainEnergy(this.units[index][10]);
								}
							} else if(this.units[index][2] > 1) {
								this.drainEnergy(this.units[index][10]);
							}
						} else if(this.units[index][0] != 2 && this.units[index][0] != 3) {
							// Damage is dealt on every animation step of the attack. Types 2 and 3
							// start at frame 2, type 4 at frame 1, and others at frame 0. Without
							// flag 32 the hit also sets pendingWave, which stops other idle units
							// from starting an attack until this one finishes.
							if(this.units[index][0] != 4 || this.units[index][2] > 0) {
								this.drainEnergy(this.units[index][10]);
								this.pendingWave = 1;
								this.resetUnitState();
							}
						} else if(this.units[index][2] > 1) {
							this.drainEnergy(this.units[index][10]);
							this.pendingWave = 1;
							this.resetUnitState();
						}

						++this.units[index][2];
						if(this.units[index][2] >= animFrames[this.units[index][0]][this.units[index][1]].length) {
							this.units[index][2] = 0;
							this.units[index][8] = 0;
							this.units[index][1] = 0;
							this.pendingWave = 0;
							this.dialogStep = 0;
							this.dialogIndex = 0;
							this.resetTimers();
						}
						break;
					case 4:
						++this.units[index][2];
						if(this.units[index][2] >= animFrames[this.units[index][0]][this.units[index][1]].length) {
							this.units[index][2] = 0;
							this.units[index][8] = 0;
							this.units[index][1] = 0;
						}
						break;
					case 5:
						++this.units[index][2];
						if(this.units[index][2] >= animFrames[this.units[index][0]][this.units[index][1]].length) {
							this.units[index][2] = 0;
							this.units[index][8] = 0;
							if(this.units[index][0] == 4) {
								this.units[index][1] = 6;
								this.soundPlayer.requestClear();
								this.comboActive = false;
								this.actionState = 0;
							} else {
								this.units[index][1] = 0;
							}
						}
						break;
					case 7:
					case 8:
						++this.units[index][2];
						// States 7 and 8 last a fixed 18 steps and then free the slot. States 9
						// and 10 below loop every 18 steps and are never freed here.
						if(this.units[index][2] >= 18) {
							this.units[index][2] = 0;
							this.units[index][8] = 0;
							this.units[index][1] = -1;
						}
						break;
					case 9:
					case 10:
						++this.units[index][2];
						if(this.units[index][2] >= 18) {
							this.units[index][2] = 0;
							this.units[index][8] = 0;
						}
						break;
					default:
						break;
					}
				}
			}
		}

	}

	private void spawnRandomUnit() {
		int[] freeSlots = new int[5];
		this.cursorColor = 0;
		if(this.eventCount >= gameCount) {
			return;
		}

		if(this.hasFlag(4) && this.armour > this.cursorRow) {
			if(this.hasActiveRegularUnits()) {
				return;
			}

			this.initSpawnTimer();
		}

		for(int i = 0; i < this.units.length; ++i) {
			if(this.units[i][1] == -1) {
				freeSlots[this.cursorColor++] = i;
			}
		}

		// The free count must exceed 5 minus activeUnits. With activeUnits 2, at least four slots
		// must be free. freeSlots holds at most five entries.
		if(this.cursorColor > 5 - this.activeUnits) {
			int slot = freeSlots[this.randomInt(this.cursorColor)];
			int variant = 0;
			if(buildRules[unitDefs[this.currentStage][0]][slot].length > 1) {
				// This checks type only, not state, so a freed slot still holding type 4 counts as
				// well.
				if(this.hasType4Unit()) {
					variant = 1;
				} else if(this.isCurrentWaveSpecial()) {
					variant = 0;
				} else {
					variant = this.randomInt(buildRules[unitDefs[this.currentStage][0]][slot].length);
				}
			} else if(unitDefs[this.currentStage][0] == 6 && this.hasType4Unit()) {
				return;
			}

			this.initUnit(slot, buildRules[unitDefs[this.currentStage][0]][slot][variant][0], pointTable[buildRules[unitDefs[this.currentStage][0]][slot][variant][1]][0], pointTable[buildRules[unitDefs[this.currentStage][0]][slot][variant][1]][1], buildRules[unitDefs[this.currentStage][0]][slot][variant][2], 1);
			++this.eventCount;
			++this.armour;
		}
	}

	private boolean hasType4Unit() {
		for(int i = 0; i < this.units.length; ++i) {
			if(this.units[i][0] == 4) {
				return true;
			}
		}

		return false;
	}

	private boolean isCurrentWaveSpecial() {
		int waveType = unitDefs[this.currentStage][0];
		if(waveType == 6) {
			return true;
		} else {
			return false;
		}
	}

	private void setUnitFields(int index, int type, int state, int frame, int x, int y, int health, int param6, int delay, int timer, int animTimer, int strength) {
		this.units[index][0] = type;
		this.units[index][1] = state;
		this.units[index][2] = frame;
		this.units[index][3] = x;
		this.units[index][4] = y;
		this.units[index][5] = health;
		this.units[index][6] = param6;
		this.units[index][7] = delay;
		this.units[index][8] = timer;
		this.units[index][9] = animTimer;
		this.units[index][10] = strength;
		this.units[index][11] = health;
	}

	private void initUnit(int index, int type, int x, int y, int param6, int state) {
		this.units[index][0] = type;
		this.units[index][1] = state;
		this.units[index][2] = 0;
		this.units[index][3] = x;
		this.units[index][4] = y;
		this.units[index][5] = 100;
		this.units[index][6] = param6;
		this.units[index][7] = this.defaultDelay;
		this.units[index][8] = 0;
		this.units[index][9] = 0;
		// Attack strength comes from layoutOffsets by type, so type must be 0 to 5.
		this.units[index][10] = this.layoutOffsets[type];
		this.units[index][11] = 100;
	}

	private void resetUnits() {
		for(int i = 0; i < this.units.length; ++i) {
			this.units[i][1] = -1;
			// Free slots are reset to type 1, so hasType4Unit is false afterwards.
			this.units[i][0] = 1;
		}

	}

	// Moves the type 4 unit from the given slot to a random free slot.
	private boolean placeUnit(int index) {
		boolean hidden = false;

		try {
			int[] freeSlots = new int[5];
			this.cursorColor = 0;

			for(int i = 0; i < this.units.length; ++i) {
				if(this.units[i][1] == -1) {
					freeSlots[this.cursorColor++] = i;
				}
			}

			int target = freeSlots[this.randomInt(this.cursorColor)];
			// After more than five hops, if slot 2 is free, the unit is sent there with no hidden
			// hops, and the check below puts it straight into the attack state 3.
			if(this.canContinue && this.cursorCol > 5 && this.units[2][1] == -1) {
				target = 2;
				this.cursorRow2 = (byte)0;
			}

			int state;
			// cursorCol counts hops and cursorRow2 is how many hops stay hidden (state 6) before
			// the unit reappears. With cursorRow2 2 and cursorCol 0, hops 1 and 2 are hidden and
			// hop 3 shows it. When isDirty is set it reappears as a free slot instead.
			if(++this.cursorCol > this.cursorRow2) {
				if(!this.isDirty) {
					state = 0;
				} else {
					state = -1;
				}
			} else {
				state = 6;
				hidden = true;
			}

			if(this.canContinue && this.cursorRow2 == 0) {
				state = 3;
			}

			// The new slot inherits health [5] and attack timer [8] from the old slot, so this
			// must run before the old slot's state is rewritten below. Position and [6] come from
			// variant 0 of the stage's build rule for the target slot.
			this.setUnitFields(target, 4, state, 0, pointTable[buildRules[unitDefs[this.currentStage][0]][target][0][1]][0], pointTable[buildRules[unitDefs[this.currentStage][0]][target][0][1]][1], this.units[index][5], buildRules[unitDefs[this.currentStage][0]][target][0][2], this.defaultDelay, this.units[index][8], 0, this.layoutOffsets[4]);
			if(this.heroRespawn) {
				if(this.hasFlag(8192)) {
					this.units[index][1] = 9;
					this.chargeUsed = true;
				} else if(this.hasFlag(16384)) {
					this.units[index][1] = 10;
				} else {
					this.units[index][1] = -1;
				}

				this.heroRespawn = false;
			} else {
				this.units[index][1] = -1;
			}
		} catch (Exception e) {
		}

		return hidden;
	}

	private boolean applyDamage(int index, int damage, boolean heavy, boolean force) {
		if(this.aiMode == 1) {
			// Integer increase by half: 10 becomes 15, 7 becomes 10.
			damage += damage / 2;
		}

		if(this.hasFlag(32) && this.units[index][0] == 5) {
			this.units[index][1] = 2;
			this.cameraX = 0;
			return true;
		} else if(this.units[index][1] == 0 || this.units[index][0] == 4 && !force && this.units[index][1] == 4) {
			if(this.units[index][1] != 4 && this.units[index][1] != 5) {
				this.units[index][2] = 0;
			}

			this.units[index][8] = 0;
			if(this.units[index][0] == 5) {
				this.units[index][1] = 2;
			} else if(this.units[index][0] == 4) {
				this.units[index][5] -= damage;
				if(this.units[index][5] <= 0) {
					// The first lethal hit on type 4 is survived: autoAdvance marks that extra
					// life as used and health is refilled. The next lethal hit kills it.
					if(this.autoAdvance) {
						this.units[index][1] = 2;
						++this.destroyedUnits;
					} else {
						this.heroRespawn = true;
						this.units[index][1] = 6;
						this.autoAdvance = true;
						this.restoreType4Health();
					}
				} else if(heavy) {
					this.units[index][1] = 5;
				} else {
					this.units[index][1] = 4;
				}
			} else {
				this.units[index][5] -= damage;
				if(this.units[index][5] <= 0) {
					this.units[index][1] = 2;
					++this.destroyedUnits;
				} else if(heavy) {
					this.units[index][1] = 5;
				} else {
					this.units[index][1] = 4;
				}
			}

			return true;
		} else if(this.units[this.activeUnit][1] == 1 && this.units[this.activeUnit][2] > 2) {
			if(this.units[index][0] != 1 && this.units[index][0] != 0) {
				this.units[index][5] -= damage;
			} else if(this.units[index][5] > 50) {
				this.units[index][2] = 0;
				this.units[index][8] = 0;
				this.units[index][5] -= damage;
			}

			if(this.units[index][5] <= 0) {
				this.units[index][1] = 2;
				++this.destroyedUnits;
			}

			return true;
		} else {
			return false;
		}
	}

	private void restoreType4Health() {
		for(int i = 0; i < this.units.length; ++i) {
			if(this.units[i][0] == 4) {
				this.units[i][5] = 100;
			}
		}

	}

	private boolean hasActiveRegularUnits() {
		for(int i = 0; i < this.units.length; ++i) {
			if(this.units[i][0] != 5 && this.units[i][0] != 4 && (this.units[i][1] != -1 || this.units[i][1] >= 7)) {
				return true;
			}
		}

		return false;
	}

	private void resetTimers() {
		for(int i = 0; i < this.units.length; ++i) {
			if(this.units[i][1] != -1) {
				// Only occupied slots are reset, so every live unit restarts its wait before
				// attacking.
				this.units[i][8] = 0;
			}
		}

	}

	private boolean shouldSpawnFast() {
		if(this.hasFlag(1024)) {
			return true;
		} else {
			if(this.hasFlag(64)) {
				if(this.hasFlag(128)) {
					// Post-increment makes the sixth call succeed: values 0 to 4 fail and 5
					// passes. Either success restarts the count.
					if(this.movement++ > 4) {
						this.movement = 0;
						return true;
					}

					if(this.randomInt(10) < 2) {
						this.movement = 0;
						return true;
					}
				} else if(this.attack <= 2 && this.randomInt(10) < 2) {
					return true;
				}
			}

			return false;
		}
	}

	private boolean shouldSpawnSlow() {
		return this.hasFlag(256)? this.ammo < 1 && this.randomInt(20) < 3:false;
	}

	private boolean shouldSpawnCharged() {
		// Fires at most once, after half the quota is destroyed. gameCount 7 needs 3. Charged is
		// checked before boosted, so with both flags set boosted never fires here.
		if(!this.chargeUsed && this.hasFlag(8192) && this.destroyedUnits >= gameCount / 2) {
			this.chargeUsed = true;
			return true;
		}

		return false;
	}

	private boolean shouldSpawnBoosted() {
		if(!this.chargeUsed && this.hasFlag(16384) && this.destroyedUnits >= gameCount / 2) {
			this.chargeUsed = true;
			return true;
		}

		return false;
	}

	private void updateTimers(int delta) {
		if(this.actionState == 5) {
			if(this.cursorX2 == 1) {
				// With cursorX2 1, the fourth call ends action state 5. Otherwise the sixth call
				// ends it.
				if(this.originZ++ >= 3) {
					this.originZ = 0;
					this.actionState = 0;
				}
			} else if(this.originZ++ >= 5) {
				this.originZ = 0;
				this.actionState = 0;
			}
		}

		if(this.cursorX2 == 3 && this.comboActive) {
			this.comboTimer += (long)delta;
			// Adds one charge per 100 ms, keeping the remainder, capped at delayFrames.
			if(this.comboTimer > 100L) {
				this.comboTimer -= 100L;
				if(this.charge < this.delayFrames) {
					++this.charge;
				}
			}
		}

		// With flag 16, the cursor moves only on even frames.
		if(!this.hasFlag(16) || this.frameCounter2 % 2 == 0) {
			if(this.idleTicks == 1) {
				this.moveCursorLeft();
			} else if(this.idleTicks == 2) {
				this.moveCursorRight();
			}

		}
	}

}
