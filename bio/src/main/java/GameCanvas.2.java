/*
 * Runs a set of menu screens as per-frame state machines that all share the `step` field: each
 * update method switches on `step`, moving from initialisation and resource loading to an input
 * loop. Each screen exits through step 99, which clears both messages, zeroes animFrame and clears
 * active, and then through step 100, which drops its resources, sets nextScreen and resets step
 * and loadCounter to 0 so the next screen starts at its own step 0. Values pass between screens
 * through fields. Mission select leaves its choice in currentIndex, briefing turns that into
 * renderer.level and money, and deployment and loadout keep cursorSlot and lastKey so a later
 * visit starts where the last one ended.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

// Canvas that drives the game's menu screens: intro, squad select, mission select,
// briefing, deployment and loadout.
public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Written only in the step-100 branch of each screen.
	 */
	private int nextScreen;
	/**
	 * Current state of whichever screen is running; every screen treats 99 and 100 as its closing
	 * pair.
	 */
	private int step;
	/**
	 * In deployment, counts successful renderer.loadData calls; loading ends once it exceeds 10.
	 */
	private int frameTimer;
	private int animFrame;
	private int menuState;
	public boolean active = false;
	private int loadCounter = 0;
	private int loadedFlag = 0;
	public Image previewImage;
	public Image overlayImage;
	public Image[] images;
	public int[] hasKeysForScreen = new int[8];
	public int currentIndex = 0;
	public int money = 0;
	public int subState = 0;
	public int[] itemIds = new int[3];
	public int[] itemTypes = new int[3];
	public int[] bonusIds = new int[3];
	public boolean[] itemActive = new boolean[3];
	public boolean[] missionChosen = new boolean[3];
	public int slotCount = 0;
	public int activeCount = 0;
	public byte[] byteBuffer = new byte[10];
	public byte[] bagItems = new byte[15];
	public byte lastKey = -1;
	public byte cursorSlot = 0;
	/**
	 * Index 0 is the cursor for most screens; loadout also uses index 1 for a second grid.
	 */
	public int[] cursorCol = new int[5];
	public int[] cursorRow = new int[5];
	/**
	 * Intro keeps two display values here, deployment keeps animFrames row indices (-1 for none),
	 * and loadout keeps the bag cell each slot's item came from.
	 */
	public int[] missionOptions = new int[14];
	public boolean[] itemKnown = new boolean[8];
	public int[] gridOffsets = new int[4];
	/**
	 * Column count of each row in the current grid.
	 */
	public int[] multipliers = new int[4];
	/**
	 * Row count of the current grid.
	 */
	public int hintIndex = 0;
	public byte lastSlot = 0;
	public int menuIndex = 0;
	public int hasPrevious = 0;
	public GameState renderer;
	public GameData gameData;
	public int keyPressed = 0;
	public int keyHeld = 0;
	public int keyReleased = 0;
	public boolean busy = false;
	public int briefingRow = 0;
	public int briefingCol = 0;
	public int briefingPage = 0;
	public int briefingScroll = 0;
	private int scrollOffset2 = 0;
	public int returnScreenId;
	private String briefingText = null;
	private String[] briefingLines = null;
	public Image textureImage;
	public byte[] mapData = null;

	/**
	 * Step 0 loads the stage preview and the summary values, step 1 moves a three-entry cursor
	 * until the 0x10000 bit starts the exit, and step 100 maps the cursor row to the next screen.
	 */
	private void updateIntro() {
		switch (step) {
		case 0:
			renderer.playEffect(4);

			previewImage = gameData.createImage(gameData.loadResource(36, GameData.animFrames[renderer.stageIndex][0]));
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
			
			animFrame = 2;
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
			animFrame = 0;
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
			
			// cursorSlot and lastKey are reset here because deployment and loadout use them as
			// their starting positions.
			cursorSlot = 0;
			lastKey = -1;
			animFrame = 0;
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
	private void updateSquadSelect() {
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
			animFrame = 15;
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
				
				animFrame = 15;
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
					multipliers[i] = (j > 6 ? 6 : j);
					j -= 6;
				}

				// Rounds up: 15 / 6 = 2 and 12 < 15, so there are 3 rows.
				hintIndex = rowSizes[menuIndex] / 6;
				if (hintIndex * 6 < rowSizes[menuIndex])
					hintIndex++;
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
					(menuIndex == 4 && cursorRow[0] == 1) ? (multipliers[cursorRow[0]] - 3)
					: multipliers[cursorRow[0]]);
				cursorRow[0] = stepIndexUpDown(cursorRow[0], hintIndex);
				
				if (menuIndex == 4) {
					// After a row change the column is clamped to the new row's width; e.g. column
					// 5 moving to a 3-entry row becomes column 2.
					if (cursorCol[0] >= ((cursorRow[0] == 1) ? (multipliers[cursorRow[0]] - 3) : multipliers[cursorRow[0]])) {
						cursorCol[0] = (cursorRow[0] == 1 ? multipliers[cursorRow[0]] - 4 : multipliers[cursorRow[0]] - 1);
					}
				} else {
					if (cursorCol[0] >= multipliers[cursorRow[0]])
						cursorCol[0] = multipliers[cursorRow[0]] - 1;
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
			setMessage(0, ""); setMessage(1, ""); animFrame = 0; active = false; step++;
			break;
			case 100: // TRANSITION
			// Each slot is cleared before the array itself is dropped.
			gameData.writeRecord(2, null);
			for (int i = 0; i < 52; i++)
				images[i] = null;
			images = null;
			previewImage = null;
			nextScreen = 2; animFrame = 0; step = 0; loadCounter = 0; System.gc();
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
		loadedFlag = 0;
		busy = false;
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
			itemIds[0] = 1;
			itemTypes[0] = 0;
			itemActive[0] = true;
			slotCount = 1;
		} else {
			loadSlots(renderer.level);
		}
		// Slot texts take positions 0..2 and bonus texts take 3..5, so the two never overlap.
		for (index = 0; index < slotCount; index++)
			gameData.loadMessage(itemIds[index], 39, index, 1);
		for (index = 0; index < slotCount; index++) {
			int iconId = checkUnlock(itemIds[index]);
			if (iconId > 0) {
				bonusIds[index] = iconId;
				gameData.loadMessage(iconId, 39, 3 + index, 1);
			} else
				bonusIds[index] = 0;

			missionChosen[index] = false;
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
		animFrame = 6;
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
			missionChosen[cursorRow[0]] = false;
		}
		cursorRow[0] = stepIndexUpDown(cursorRow[0], slotCount);
		if (((keyPressed & 0x2000) != 0 || (keyPressed & 0x4000) != 0)) {
				resetScroll();
				// Switching only works when the slot has a bonus; the first time, that bonus's
				// saveBuffer flag becomes 1.
				if (bonusIds[cursorRow[0]] > 0) {
					if (gameData.saveBuffer[103 + bonusIds[cursorRow[0]]] == 0)
						gameData.saveBuffer[103 + bonusIds[cursorRow[0]]] = 1;
					missionChosen[cursorRow[0]] = !missionChosen[cursorRow[0]];
				}
			}
		// Confirming needs an active slot or a chosen bonus.
		if ((keyPressed & 0x10000) != 0 && (itemActive[cursorRow[0]] || missionChosen[cursorRow[0]])) {
			step = 99; System.gc();
		}
		onMenuSelect(2, -1);
		break;

			case 99:
			setMessage(0, ""); setMessage(1, ""); animFrame = 0; active = false; step++;
			break;
			case 100:
			renderer.menuSpriteData = null;
			renderer.menuOverlayData = null;
			// The bonus id is passed on when it was chosen, otherwise the slot's item id; the
			// briefing reads it from currentIndex.
			currentIndex = !missionChosen[cursorRow[0]] ? itemIds[cursorRow[0]] : bonusIds[cursorRow[0]];
			loadedFlag = 0; busy = false;
			nextScreen = 15;
			animFrame = 0; step = 0; loadCounter = 0;
			mapData = null;
			System.gc();
			break;
		}
	}
	

	/**
	 * Loads the texts and game data for currentIndex, stores money from it, and then waits for the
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
		int data[] = gameData.loadGame(gameData.loadResource(24, -1), currentIndex);
		// A null result leaves step at 1, so loading is tried again on the next frame.
		if (data == null)
			break;
		gameData.loadMessage(data[3], 42, 6, 2);
		gameData.loadMessage(data[2], 41, 8, 2);
		// Deployment later passes this value to checkUnlockedItem.
		money = data[19];
		animFrame = 13;
		step++;
		renderer.stopAllSounds();
		if (busy)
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
			animFrame = 0;
		}

		if ((keyPressed & 0x1000) != 0)
			scrollOffset2--;
		else if ((keyPressed & 0x8000) != 0)
			scrollOffset2++;
		// onMenuSelect(6) runs only while loadedFlag is 0 and busy is false; a nonzero loadedFlag
		// selects 12.
		if (loadedFlag == 0) {
			if (!busy)
				onMenuSelect(6, -1);
		} else
			onMenuSelect(12, -1);
		break;

		case 99:
		setMessage(0, ""); setMessage(1, ""); animFrame = 0; active = false; step++;
		break;

		case 100:
		gameData.clearMessages();
		// The chosen index becomes the level for the next screen.
		renderer.level = currentIndex;
		nextScreen = 9;
		animFrame = 0; step = 0; loadCounter = 0;
		briefingText = null;
		briefingLines = null;
		System.gc();
		break;
		}
	}
	
	/**
	 * Collects up to six animFrames rows that share column 0 with the current stage, plus the row
	 * whose column 2 is 50, and lays them out in two rows of at most three. It can load a chosen
	 * entry's data and, on confirm, stores one or two entries in renderer.equippedItems.
	 */
	private void updateDeployment() {
		switch (step) {
	case 0:
	{
		// Prepare Data
		for (int i = 0; i < 7; i++) {
			missionOptions[i] = -1;
			itemKnown[i] = false;
		}
		
		int bossIndex = 0;
		activeCount = 0;
		// A row whose item is not owned stays -1 when the current stage's group is 0, but its
		// position is still used. bossIndex stays 0 if no row has 50.
		for (int j = 0; j < GameData.animFrames.length; j++) {
			if (GameData.animFrames[renderer.stageIndex][0] == GameData.animFrames[j][0] && activeCount < 6) {
				if (GameData.animFrames[j][2] == 50) {
					bossIndex = j;
				} else {
					if (!gameData.hasItem(GameData.animFrames[j][2])) {
						if (GameData.animFrames[renderer.stageIndex][0] != 0)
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
		hasPrevious = 0;
		// An entry counts as available only if it exists and checkUnlockedItem accepts it with the
		// briefing's money.
		for (int k = 0; k < activeCount; k++) {
			itemKnown[k] = false;
			if (missionOptions[k] >= 0) {
				itemKnown[k] = checkUnlockedItem(money, GameData.animFrames[missionOptions[k]][2], true);
				if (itemKnown[k]) hasPrevious++;
			}
		}

		// Layout calculation
		if (activeCount > 3) {
			multipliers[0] = 3;
			multipliers[1] = activeCount - 3;
			hintIndex = 2;
		} else {
			multipliers[0] = activeCount;
			multipliers[1] = 0;
			hintIndex = 1;
		}

		// Initialize Cursor
		if (!itemKnown[cursorSlot]) {
			for (int k = 0; k < activeCount; k++) {
				if (itemKnown[k]) {
					cursorSlot = (byte) k;
					break;
				}
			}
		}
		// Map slot to row/col
		cursorRow[0] = (cursorSlot >= 3) ? 1 : 0;
		cursorCol[0] = cursorSlot - (cursorRow[0] * multipliers[0]);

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
		animFrame = 14;
		
		renderer.stopAllSounds();

		// Skips the load steps and goes straight to input.
		step = 4;
		break;

	case 2:
	{
		// Map item selected
		int opt = cursorCol[0] + cursorRow[0] * multipliers[0];
		if (missionOptions[opt] < 0) {
			step = 4;
			break;
		}
		setMessage(0, "");
		setMessage(1, "");
		renderer.stageIndex = missionOptions[opt];
		// A menuIndex of 0 or more sends the next 0x40000 press to step 1, and step 1 sets it back
		// to -1, so the press after that loads again.
		menuIndex = missionOptions[opt];
		renderer.menuSpriteData = null;
		renderer.difficulty = 5;
		frameTimer = 0;
		step++;
		renderer.playEffect(4);
		System.gc();
		break;
	}
		
	case 3:
		// Makes up to 11 attempts per frame, passing the success count as the part to load; the
		// screen moves on after 11 successes.
		for (int i = 0; i <= 10; i++) {
			if (renderer.loadData(renderer.stageIndex, frameTimer, false)) {
				frameTimer++;
			}
		}
		renderer.initBackground();

		if (frameTimer > 10) {
			setMessage(0, gameData.allText[317]);
			setMessage(1, gameData.allText[323]);
			loadCounter = 0;
			step++;
			animFrame = 14;
			renderer.stopAllSounds();
		}
		break;

	case 4:
		// User Input for Selection
		cursorCol[0] = stepIndexLeftRight(cursorCol[0], multipliers[cursorRow[0]]);
		cursorRow[0] = stepIndexUpDown(cursorRow[0], hintIndex);
		if (cursorCol[0] >= multipliers[cursorRow[0]]) cursorCol[0] = multipliers[cursorRow[0]] - 1;

		if ((keyPressed & 0x40000) != 0) {
			int opt = cursorCol[0] + cursorRow[0] * multipliers[0];
			if (missionOptions[opt] >= 0) {
				if (menuIndex < 0) step = 2;
				else step = 1;
				break;
			}
		}

		if ((keyPressed & 0x10000) != 0) {
			int opt = cursorCol[0] + cursorRow[0] * multipliers[0];
			// Confirming requires the entry to exist and to be available.
			if (missionOptions[opt] >= 0 && itemKnown[opt]) {
				step = 99;
				animFrame = 0;
			}
		}
		
		onMenuSelect(15, -1);
		break;
			
	case 99:
		setMessage(0, ""); setMessage(1, ""); animFrame = 0; active = false; renderer.releaseBackground();
		step++;
		break;

	case 100:
		// Store the chosen entries
		renderer.menuSpriteData = null; renderer.menuOverlayData = null;
		int op = cursorCol[0] + cursorRow[0] * multipliers[0];

		// If the last (id 50) entry is available it goes first and the cursor entry second, unless
		// they are the same. Example: 4 entries, cursor on slot 1, so the result is {options[3],
		// options[1]} and stageIndex becomes options[1].
		if (itemKnown[activeCount - 1]) {
			renderer.equippedItems[0] = (byte) missionOptions[activeCount - 1];
			renderer.equippedItems[1] = missionOptions[activeCount - 1] != missionOptions[op] ? (byte) missionOptions[op] : (byte) -1;
		} else {
			renderer.equippedItems[0] = (byte) missionOptions[op];
			renderer.equippedItems[1] = (byte) -1;
		}

		// Remembered so step 0 starts the next visit on this slot.
		cursorSlot = (byte) op;
		renderer.stageIndex = renderer.equippedItems[1] >= 0 ? renderer.equippedItems[1] : renderer.equippedItems[0];

		nextScreen = 7;
		animFrame = 0; step = 0; loadCounter = 0;
		System.gc();
		break;
	}
}

	/**
	 * Copies the saved equip list and bag from saveBuffer and lets the player fill slot 0 from a
	 * 2×5 grid and slots 1–3 from a 3×5 bag. It then packs the slots and keeps slot 0 in lastKey.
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

		byteBuffer[0] = -1;
		for (int i = 1; i < 10; i++)
			byteBuffer[i] = gameData.saveBuffer[230 + (i - 1)];

		for (int i = 0; i < cursorCol.length; i++) {
			cursorCol[i] = 0;
			cursorRow[i] = 0;
		}
		for (int i = 0; i < missionOptions.length; i++) {
			missionOptions[0] = -1;
		}

		// Slot 0 starts with the previous visit's choice, and slots 1–3 start empty.
		renderer.alertLevel[0] = lastKey;
		for (int i = 1; i < 4; i++)
			renderer.alertLevel[i] = -1;

		lastSlot = 0;
		menuIndex = 0;
		animFrame = 7;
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
			if (renderer.alertLevel[0] != 14 && menuIndex == 3)
			menuIndex = 1;
			if (menuIndex < 0)
			menuIndex = 4;
		} else if ((keyPressed & 0x8000) != 0) { // DOWN
			menuIndex++;
			if (renderer.alertLevel[0] != 14 && menuIndex == 2)
				menuIndex = 4;
			if (menuIndex >= 5)
				menuIndex = 0;
		}

		// Row 4 finishes the screen, and any other row opens its grid in step 3.
		if ((keyPressed & 0x10000) != 0) {
				if (menuIndex == 4) {
					step = 90;
					animFrame = 0;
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
					if (!checkUnlockedItem(money,
						byteBuffer[cursorCol[0] + cursorRow[0] * 5], false)) {
						step--; // Not available, stay
						return;
					}

					// Leaving item 14 returns the items of slots 2 and 3 to the bag
					if (renderer.alertLevel[0] == 14
						&& byteBuffer[cursorCol[0] + cursorRow[0] * 5] != 14) {
						for (int i = 2; i < 4; i++) {
							if (renderer.alertLevel[i] >= 0) {
								bagItems[missionOptions[i]] = renderer.alertLevel[i];
								renderer.alertLevel[i] = -1;
							}
						}
					}
					renderer.alertLevel[0] = byteBuffer[cursorCol[0] + cursorRow[0] * 5];
				} else { // Grid Item
					if (!checkUnlockedItem(money,
						bagItems[cursorCol[1] + cursorRow[1] * 5], false)) {
						step--; // Not available, stay
						return;
					}
					// Swaps the slot and the bag cell, so the bag gets the slot's old item
					// (possibly -1). The cell is saved so that leaving item 14 can return the item
					// to it.
					byte o = renderer.alertLevel[menuIndex];
					renderer.alertLevel[menuIndex] = bagItems[cursorCol[1] + cursorRow[1] * 5];
					bagItems[cursorCol[1] + cursorRow[1] * 5] = o;
					missionOptions[menuIndex] = cursorCol[1] + cursorRow[1] * 5;
				}
				step--;
			}

				onMenuSelect(9, -1);
				break;

			case 90:
			// Compact the slots and finish
			animFrame = 0;
			// Each empty slot takes the next filled slot after it; e.g. {-1, 7, -1} becomes {7,
			// -1, -1}.
			for (int j = 1; j < 4; j++) {
				if (renderer.alertLevel[j] == -1) {
				for (int k = j + 1; k < 4; k++) {
					if (renderer.alertLevel[k] >= 0) {
					renderer.alertLevel[j] = renderer.alertLevel[k];
					renderer.alertLevel[k] = -1;
					break;
					}
				}
				}
			}
			// Step 1 of the next visit restores slot 0 from this value.
			lastKey = renderer.alertLevel[0];
			step++;
			break;

			case 91:
			System.gc();
			setMessage(0, ""); setMessage(1, "");
			nextScreen = 4; step = 0; loadCounter = 0;
		break;
	}
}

}
