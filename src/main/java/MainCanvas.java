/*
 * Runs every screen of the game as a state machine keyed on the inherited state field: tick sets a
 * screen up, handleKey updates it from keyCode and gameAction, and paintScreen draws it, each
 * switching to per-screen enter, update and draw methods. Screens hand over by writing nextState,
 * and most of them share the same static fields (itemLabels, listIndex, scrollPos, title and
 * bodyLines), so each enter method must reset whatever its draw and update methods read. Tracks
 * live in TrackModel and are saved to twelve record stores, one per slot. Online listing,
 * download, rating and upload run in run on a separate thread and report back through nextState.
 * Each request keeps a copy of retryCount so a cancelled request drops its result.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so run can carry out the network request chosen by state on the thread that
 * updateInfo starts, while the screen keeps updating.
 */
public final class MainCanvas extends CanvasBase
    implements Runnable
{
	//	Canvas operational vars
    public static       int  bannerX, bannerY;
    /**
     * Top edge of the area under the title row; text pages, the help view, the editor and the
     * more-games screen lay out their content below this offset.
     */
    public final static int  headerHeight = MainCanvas.menuTop;

    //	Main menu
    public static int  [][][] menuTable = {{{32,105}, {33,22}, {53,-4}, {34,-6}, {35,-1}, {1,-2}}, {{0,-53}, {0,-60}, {0,-59}, {0,-58}, {44,10}, {45,4}, {46,5}, {67,-11}}, {{1,7}, {6,100}}, {{36,1}, {37,1}}, {{54,-5}, {55,-7}}, {{56,42}, {58,54}, {59,54}, {60,43}}, {{47,13}, {48,14}, {49,15}, {50,16}, {51,17}, {52,18}}, {{56,55}, {57,57}}, {{39,3}, {38,3}}, {{40,4}, {41,4}}, {{42,5}, {43,5}}, {{68,8}, {69,8}, {70,8}, {71,8}, {72,8}}, null, null, null, null};
    /**
     * menuId indexes menuTable and selectedItem is the row in it. Each row is {text id, action}: a
     * positive action is a state to enter (100 and 105 are handled specially in updateMenu), zero
     * or -1 to -50 opens sub-menu -action, and below -50 marks an option whose values sit in menu
     * -50 - action. Table rows 12 to 15 are null, and the parent searches in rebuildLabels and
     * updateMenu skip them.
     */
    public static 	     int  menuId, selectedItem;
    /**
     * Menu switch waiting to happen, -1 for none. updateMenu sets it, lets the labels slide off,
     * applies it only when changed survives scrollList, then sets it back to -1.
     */
    public static 	     int  pendingMenu = -1, pendingItem;
    /**
     * Labels of whichever list screen is open; the menus, options, game menu, rating list, track
     * list and paged list all replace it, and null makes the paged list show its no-results text.
     */
    public static       String  []itemLabels;
    /**
     * initialized turns true on the first visit to menu 0 so the property-driven edits to
     * menuTable run only once; httpEnabled turns false when either network property is off.
     */
    public static       boolean initialized = false, httpEnabled = true;
    /**
     * Per label, the x position of each letter, used to slide labels in and out; null, or a length
     * mismatch, makes drawList rebuild them.
     */
    private static int [][]scrollOffsets;
    /**
     * Number of steps since the selected label settled in place, -1 while it is still moving;
     * drawList uses it to ripple the label's letters.
     */
    private static int     cursorPhase;
    //	Title screen
    public static       int     tapCount = 0;
    /**
     * Set once the state 16 message has been shown from the track list, so it appears only the
     * first time while settings[5] is 0.
     */
    public static       boolean unlockShown = false;
    //	Text viewers
    public static       String title, bodyLines[];
    /**
     * scrollPos means something different per screen: the first visible row of a list, the first
     * visible line of a text page, a pixel offset in help and more-games, and the cursor position
     * in the text editor. okTarget and cancelTarget are the states a text page's keys lead to.
     * retryCount only grows; each request copies it and stops when it changes.
     */
    public static       int    scrollPos, okTarget, cancelTarget, retryCount;
    //	Paged list
    public static       int    pendingRecord = 0, listIndex;
    /**
     * Text entry form: [0] title id, [1] confirm target (106 saves the slot), [2] cancel target
     * (negative means none), then four values per field: label id, string slot, maximum length,
     * and 1 for digits only. A 7-entry array is one field, an 11-entry array two.
     */
    public static       int   []screenParams;
    /**
     * Set to frame + 10 after a multi-letter key, so while frame is below it the same key cycles
     * the last letter; drawEditor hides the cursor during that window.
     */
    public static       int    lastInputTick;
    /**
     * Case of the letter being typed: true for the first character of a field, flipped each time
     * cycling wraps past the key's last character.
     */
    public static       boolean shiftUpper;
    /**
     * Page number the server counts from; currentPage is set back to it when leaving the list or
     * visiting a menu.
     */
    public static       int    firstPage = 1;
    /**
     * currentPage is the page shown and totalRecords the count the server reported for the whole
     * search.
     */
    public static       int    currentPage, totalRecords;
    /**
     * Per paged-list row: voteCounts holds the number of votes and ratings their summed score,
     * which is parsed only when the count is above zero; pager rows get a count of 0.
     */
    private static int []ratings, voteCounts;
    /**
     * Author of each paged-list row, left null for pager rows.
     */
    private static String authors[];
    //	Slot management
    public static       int    savedIndex;
    /**
     * Per slot, true only when a stored record was found and its name read.
     */
    public static       boolean slotUsed[];
    /**
     * Display name of each of the 12 slots, used directly as the slot menu labels.
     */
    public static       String slotNames[];
    //	URL reading
    public static       int    bytesRead;
    //	Splash screen
    public static       Player music;
    /**
     * Image decoded from Assets.logoData, null when that data is empty.
     */
    public static       Image  logo;
    //	Track screen
    /**
     * World point where the next line starts, null until the first end is set.
     */
    public static       int    lineStart[];
    /**
     * Text id and state of each game menu row; state 1 starts a ride.
     */
    public static       int    gameRows[][];

    /* ----- Main tick/draw cycle ----- */

	/**
	 *	Sets up the screen for the current state
	 */
	public final void tick ()
	{
		// Runs before the switch so a message state is first turned into state 3 by
		// openTextScreen; none of those message states has a case below.
		openMessage ();
		switch (state)
		{
		case 0:
			openSplash ();
			break;

		case 1:
			enterTrack ();
			break;

		case 2:
			initMenus ();
			break;

		case 5:
			enterHelp ();
			break;

		case 6:
			enterGameMenu ();
			break;

		// States with only a break get no setup and keep whatever the previous screen left.
		case 8:
			break;

		case 9:
			enterTrackLoad ();
			break;

		case 10:
		case 26:
		case 27:
		case 42:
		case 43:
		case 80:
			// All six text entry states share one setup; setupEditor picks the form from state.
			setupEditor ();
			break;

		case 19:
		case 20:
			enterSlotMenu ();
			break;

		case 21:
			enterOptions ();
			break;

		case 22:
			enterTrackList ();
			break;

		case 28:
		case 32:
		case 34:
			break;

		case 40:
		case 51:
		case 52:
		case 53:
		case 54:
			enterInfo ();
			break;

		case 48:
			enterRating ();
			break;

		case 50:
			enterPagedList ();
			break;

		case 55:
			break;

		case 57:
		case 58:
		case 59:
		case 60:
		case 61:
			break;

		case 64:
			enterMoreGames ();
			break;

		case 76:
		case 81:
			// States 76 and 81 show a waiting page while checkLicense does its work on the first
			// update.
			showSending ();
			break;
		}
	}


	/**
	 *	Per frame update of the current state
	 */
	public final void handleKey ()
	{
		// Set true before every update; scrollList clears it while any label's first letter is
		// still left of the right edge, which is how menu switches and page changes wait for the
		// slide-out to end.
		changed = true;

        switch (state)
        {
        case 0:
            loadLevel ();
            break;

        case 1:
            updateTrack ();
            break;

        case 2:
            updateMenu ();
            break;

        case 3:
            updateTextPage ();
            break;

        case 5:
            updateHelp ();
            break;

        case 6:
            updateGameMenu ();
            break;

        case 8:
            break;

        case 9:
            updateTrackLoad ();
            break;

        case 10:
        case 26:
        case 27:
        case 42:
        case 43:
        case 80:
            handleTextInput ();
            break;

        case 19:
        case 20:
            updateSlotMenu ();
            break;

        case 21:
            updateOptions ();
            break;

        case 22:
            updateTrackList ();
            break;

        case 28:
        case 32:
        case 34:
            break;

        case 40:
        case 51:
        case 52:
        case 53:
        case 54:
            updateInfo ();
            break;

        case 48:
            updateRating ();
            break;

        case 50:
            updatePagedList ();
            break;

        case 55:
            break;

        case 57:
        case 58:
        case 59:
        case 60:
        case 61:
            break;

        case 64:
            updateMoreGames ();
            break;

        case 76:
        case 81:
            checkLicense ();
            break;
        }
	}


	/**
	 *	Main rendering function
	 */
	public final void paintScreen (Graphics g)
	{
	    switch (state)
	    {
        case 0:
            drawLoading (g);
            break;

        case 1:
            drawTrack (g);
            break;

        case 2:
            drawMenu (g);
            break;

        case 3:
        case 8:
        case 9:
        case 28:
        case 30:
        case 32:
        case 34:
        case 38:
        case 51:
        case 52:
        case 53:
        case 54:
        case 76:
        case 81:
            // Message states have already become state 3 by now; the other states here reuse the
            // same page with whatever title and bodyLines are current.
            drawTextPage (g);
            break;

        case 5:
            drawHelp (g);
            break;

        case 10:
        case 26:
        case 27:
        case 42:
        case 43:
        case 80:
            drawEditor (g);
            break;

        case 19:
        case 20:
            drawSlotMenu (g);
            break;

        case 6:
        case 21:
            // State 6, the game menu, draws through drawOptions because both screens keep their
            // rows in itemLabels and listIndex.
            drawOptions (g);
            break;

        case 22:
            drawTrackList (g);
            break;

        case 48:
            drawRating (g);
            break;

        case 50:
            drawPagedList (g);
            break;

        case 55:
            break;

        case 57:
        case 58:
        case 59:
        case 60:
        case 61:
            break;

        case 64:
            drawMoreGames (g);
            break;
        }
	}


	/* ----- Loading splash screen ----- */

	/**
	 *	Loading screen set up
	 */
	public final void openSplash ()
	{
		setSoftKeys (8, 1);
	}
	/**
	 *	Main rendering
	 */
	public final static void drawLoading (Graphics g)
	{
	    // With no track lines the screen is cleared to white; otherwise the track background is
	    // painted.
	    if (TrackModel.blocks.length > 0)
	    	background.paint (g);
	    else
	    {
	    	g.setColor (0x00ffffff);
	    	g.fillRect (0, 0, width, height);
	    }
	    g.setColor (0x000066ff);
	    drawIcon (g, 45, width / 2, 2, Graphics.HCENTER | Graphics.TOP);
	    drawText (g, text (73), width / 2, bottom, Graphics.HCENTER | Graphics.BOTTOM, 1);
	    // The loading text is drawn twice, blue and then red, and the red copy is clipped to frame
	    // * width / 40, so it fills left to right over 40 frames; with width 240, frame 10 shows
	    // 60 px of red.
	    g.setClip (0, 0, frame * width / 40, bottom);
	    g.setColor (0x00ff0000);
	    drawText (g, text (73), width / 2, bottom, Graphics.HCENTER | Graphics.BOTTOM, 1);
	}


	/**
	 *	Runs the loading animation, then reads the slot list,
	 *	restores the last saved track and moves on to the menu.
	 */
	public final void loadLevel ()
	{
		changed = true;

		// The first update loads the default track from resource 7 and sets it riding in mode 2 at
		// zoom 32.
		if (frame == 1)
		{
			try
			{
				//	Load default track
				TrackModel.load (readResource (7));
				TrackModel.stopRider ();
				TrackModel.resetRider ();
				TrackModel.zoom = 32;
				TrackModel.dirty = true;
				TrackModel.mode = 2;
				TrackModel.followRider ();
				// bannerX and bannerY are the world x of screen positions width and 2 * width at
				// this first view.
				bannerX = TrackModel.worldX (width, 0);
				bannerY = TrackModel.worldX (2 * width, 0);
			}
			catch (IOException e)
			{
			}
		}
		if (frame > 1)
		{
			TrackModel.step ();
			// The view follows the rider only while the bannerY point, widened by icon 49, is
			// still at or right of the screen's left edge; after that followRider stops being
			// called.
			if (TrackModel.screenX (bannerY, 0) + iconWidth (49) >= 0)
				TrackModel.followRider ();
		}
		// Stay on this screen unless key 8 is pressed or, once frame is positive, the rider point
		// riderPoints[8] / 10 is more than 20 px past the right edge. Meanwhile keys -7 and -11
		// only request state 7.
		if ((keyCode != 8) && ((frame <= 0) || (TrackModel.screenX (TrackModel.riderPoints [8] / 10, 0) <= width + 20)))
		{
			if ((keyCode == -7) || (keyCode == -11))
				nextState = 7;
			return;
		}
		// Slot names are read here so the save and load lists are ready before the menu.
		loadSlotInfo ();
		// settings[2] holds the last saved slot plus one, as saveSlot writes it, so a value of 3
		// reopens slot 2 through state 9.
		if (settings [2] > 0)	//	Continue saved track
			pendingRecord = settings [2];
		//	Set default track
		else
		{
			// With nothing to continue, the loading track is replaced by an empty one centred on
			// the world origin.
			TrackModel.blocks = new short [0];
			TrackModel.offsetX = 0;
			TrackModel.offsetY = 0;
			TrackModel.centerX (0, width / 2, 0);
			TrackModel.centerY (0, height / 2, 0);
		}
		refreshMusic ();
		menuId = 0;
		// menuId is reset before either path so the menu opens at the top level.
		if (pendingRecord != 0)
			nextState = 9;
		else
			nextState = 2;
	}


	/**
	 *	Clear the screen to white
	 */
	public final static void drawClear (Graphics g)
	{
	    g.setColor (0x00ffffff);
	    g.fillRect (0, 0, width, height);
	}


	/**
	 *	Render header description
	 */
	public final static void drawTitle (Graphics g)
	{
	    g.setColor (0x00ff0000);
	    String label;
	    // Titles wider than the screen are cut back one character at a time and ended with an
	    // ellipsis.
	    if (measureText (label = title, 1) > width - 1)
	    {
	        int index;
	        // Stops at the longest prefix whose text plus "..." fits in width - 1; if no prefix
	        // fits, index reaches 0 and the title becomes just "...".
	        for (index = label.length() - 1; (index > 0) && (measureText (title.substring (0, index) + "...", 1) > width - 1); --index);
	        label = title.substring (0, index) + "...";
	    }
	    drawText (g, label, width - 1, 0, Graphics.TOP | Graphics.RIGHT, 1);
	}

    /* ----- Menus ----- */

    /**
     *  Initialize menu labels
     */
    public final void initMenus ()
    {
        //  One-off menu items
        if (!initialized && (menuId == 0))
        {
            // Only the first visit to menu 0 runs this block; the table edits below would
            // otherwise repeat and keep growing or shrinking the menus.
            initialized = true;
            selectedItem = 0;

            //	These properties turn off network use
            String value;
            // Either property at its off value, "OFF" or "0", disables network use for the rest of
            // the run.
            if (((value = LineRider.midlet.getAppProperty ("HTTP")) != null) && (value.compareTo ("OFF") == 0))
                httpEnabled = false;
            if (((value = LineRider.midlet.getAppProperty ("G4RT-Net")) != null) && (value.compareTo ("0") == 0))
                httpEnabled = false;

            TrackModel.mode = 0;

            //	Drop the last entry of menu 1
            int[][] tmp;
            // Copies all but the last row into a shorter array, which removes {67, -11} from menu
            // 1.
            System.arraycopy (menuTable [1], 0, tmp = new int [menuTable [1].length - 1][], 0, (menuTable [1] = tmp).length);

            //	More button
            boolean more = true;
            // The entry {183, 64} is added unless its property is "0"; a missing property leaves
            // it on.
            if (((value = LineRider.midlet.getAppProperty ("G4RT-More")) != null) && (value.compareTo ("0") == 0))
                more = false;
            if (more)
            {
                tmp = menuTable [0];
                menuTable [0] = new int [tmp.length + 1][];
                // Inserts before the last row: a 6-row menu grows to 7, insert is 5, rows 0 to 4
                // stay, the old row 5 moves to 6 and the new row takes 5. The last row must stay
                // last because back on menu 0 opens the sub-menu named by it.
                int insert = menuTable [0].length - 2;
                System.arraycopy (tmp, 0, menuTable [0], 0, insert);
                System.arraycopy (tmp, insert, menuTable [0], insert + 1, tmp.length - insert);
                menuTable [0][insert] = new int[]{183, 64};
            }
            // Same insertion for {229, 79}, added when the property is missing or anything other
            // than "0".
            if (((value = LineRider.midlet.getAppProperty ("G4RT-Friend")) == null) || (value.compareTo ("0") != 0))
            {
                tmp = menuTable [0];
                menuTable [0] = new int [tmp.length + 1][];
                int insert = menuTable [0].length - 2;
                System.arraycopy (tmp, 0, menuTable [0], 0, insert);
                System.arraycopy (tmp, insert, menuTable [0], insert + 1, tmp.length - insert);
                menuTable [0][insert] = new int[]{229, 79};
            }
            // Without network, row 2 is dropped by copying rows 0 and 1, then rows 3 onward down
            // by one; with network, row 2's action becomes -5 so it opens sub-menu 5.
            if (!httpEnabled)
            {
                System.arraycopy (menuTable [0], 0, tmp = new int [menuTable [0].length - 1][], 0, 2);
                System.arraycopy (menuTable [0], 3, tmp, 2, menuTable [0].length - 3);
                menuTable [0] = tmp;
            }
            else
                menuTable [0][2][1] = -5;
        }
        // Every menu visit resets the paged list to its first page.
        currentPage = firstPage;

        //  Construct menu labels from string table
        rebuildLabels ();

        // The second soft key label is 0 inside a sub-menu after first-time setup, and 1 on the
        // top menu or before setup.
        setSoftKeys (2, ((menuId != 0) && initialized) ? 0 : 1);
    }


    /**
     *  Bakes menu labels into string array
     */
    public final static void rebuildLabels ()
    {
        // New labels need fresh slide positions, so the scroll state is cleared first.
        scrollPos = 0;
        scrollOffsets = null;

        //  Generate currently selected menu text
        itemLabels = new String [menuTable [menuId].length];
        for (int index = 0; index < itemLabels.length; ++index)
            if (menuTable [menuId][index][1] < -50)
            {
                // Option rows show their current value: for {0, -53}, menu 3 is {{36,1},{37,1}},
                // its row 0 names settings[1], and settings[1] of 0 or 1 shows text 36 or 37.
                int menu = -50 - menuTable [menuId][index][1];
                itemLabels [index] = text (menuTable [menu][settings [menuTable [menu][0][1]]][0]);
            }
            else
                itemLabels [index] = text (menuTable [menuId][index][0]);

        //  Title is the label of the entry that leads to this menu
        if (menuId != 0)
        {
            // The title is the row whose action is -menuId, found by scanning every non-null menu;
            // for menu 2 that is {1, -2} in menu 0, giving text 1. If no row matches, title keeps
            // its previous value.
            int menu = 0;
            int index = 0;
            while ((menu < menuTable.length) && ((menuTable [menu] == null) || ((index < menuTable [menu].length) && (menuTable [menu][index][1] != -menuId))))
            {
                ++index;
                if ((menuTable [menu] != null) && (index < menuTable [menu].length))
                    continue;
                ++menu;
                index = 0;
            }
            if ((menu < menuTable.length) && (index < menuTable [menu].length))
                title = text (menuTable [menu][index][0]);
        }
        else
            title = null;
    }


    /**
     *  Render menu
     */
    public final void drawMenu (Graphics g)
    {
        drawList (g, itemLabels, selectedItem);
    }


    /**
     *  Handle menu transition
     */
    public final void updateMenu ()
    {
        // Slides the labels first, so the changed flag it may clear is known before a pending
        // switch is applied at the end.
        scrollList (itemLabels, selectedItem);
        // Input is ignored while a state change or menu switch is already waiting.
        if ((nextState < 0) && (pendingMenu < 0))
        {
            boolean back = false;
            switch (keyCode)
            {
            case -11:
            case -7:
                back = true;
                break;

            case 1:
                // Moves up with wrap: in a 6-row menu, row 0 goes to (0 + 6 - 1) % 6 = 5.
                selectedItem = (selectedItem + menuTable [menuId].length - 1) % menuTable [menuId].length;
                break;

            case 6:
                selectedItem = (selectedItem + 1) % menuTable [menuId].length;
                break;

            case 8:
                // Action 105 starts a ride directly once settings[5] is set or tapCount is
                // non-zero; otherwise it opens the state 23 message, whose OK target counts taps.
                if (menuTable [menuId][selectedItem][1] == 105)
                    if ((settings [5] != 0) || (tapCount != 0))
                        nextState = 1;
                    else
                        nextState = 23;
                else if (menuTable [menuId][selectedItem][1] == 100)
                    back = true;
                else if (menuTable [menuId][selectedItem][1] > 0)
                    nextState = menuTable [menuId][selectedItem][1];
                else if (menuTable [menuId][selectedItem][1] < -50)
                {
                    //	Option entry, cycle through its values
                	int menu = -50 - menuTable [menuId][selectedItem][1];
                	// Cycles the setting through the option menu's rows, so with two rows
                	// settings[1] goes 0, 1, 0. Clearing this row's offsets lets drawList rebuild
                	// them for the new label length, and changes to settings[1] also call
                	// refreshMusic.
                	settings [menuTable [menu][0][1]] = (byte) ((settings [menuTable [menu][0][1]] + 1) % menuTable [menu].length);
                	if (scrollOffsets != null)
                        scrollOffsets [selectedItem] = null;
                	itemLabels [selectedItem] = text (menuTable [menu][settings [menuTable [menu][0][1]]][0]);
                	if (menuTable [menu][0][1] == 1)
                		refreshMusic ();
                }
                else
                {
                    // A sub-menu opens only after the current labels have slid out; frame restarts
                    // at 0 and the first row is selected.
                    frame = 0;
                    pendingMenu = -menuTable [menuId][selectedItem][1];
                    pendingItem = 0;
                }
                break;
            }

            //  Go back to the parent menu
            if (back)
            {
                // Back on the top menu opens the sub-menu named by its last row; in a sub-menu
                // before first-time setup it requests state 7; otherwise it returns to the parent
                // row that led here.
                if (menuId == 0)
                {
                    pendingMenu = -menuTable [menuId][menuTable [menuId].length - 1][1];
                    pendingItem = 0;
                }
                else if (!initialized)
                    nextState = 7;
                else
                {
                    // Same parent search as rebuildLabels; pendingItem puts the cursor back on the
                    // entry that opened this menu.
                    int target = -menuId;
                    int menu = 0;
                    int index = 0;
                    while ((menu < menuTable.length) && ((menuTable [menu] == null) || ((index < menuTable [menu].length) && (menuTable [menu][index][1] != target))))
                    {
                        ++index;
                        if ((menuTable [menu] != null) && (index < menuTable [menu].length))
                            continue;
                        ++menu;
                        index = 0;
                    }
                    if ((menu < menuTable.length) && (index < menuTable [menu].length))
                    {
                        pendingMenu = menu;
                        pendingItem = index;
                    }
                }
            }
        }
        // The switch happens only once changed is still true after scrollList, meaning every label
        // has left the screen.
        if (changed && (pendingMenu >= 0))
        {
            menuId = pendingMenu;
            selectedItem = pendingItem;
            pendingMenu = -1;
            rebuildLabels ();
            setSoftKeys (2, ((menuId != 0) && initialized) ? 0 : 1);
        }
    }


    /* ----- Menu text rendering helpers ----- */

    /**
     *  Displays main UI menu item list
     */
    public final static void drawList (Graphics g, String [] itemLabels, int selectedItem)
    {
        // Without labels nothing is drawn, not even the white clear.
        if (itemLabels == null)
            return;

        //  Clear to white, then show the title or the logo
        drawClear (g);
        if (MainCanvas.title != null)
            drawTitle (g);
        else
            drawIcon (g, 45, width / 2, 2, Graphics.HCENTER | Graphics.TOP);

        //  Start def list
        if (scrollOffsets == null)
            scrollOffsets = new int[itemLabels.length][];
        // When the label count changes, offsets for the rows that remain are kept and new rows
        // start null.
        if (scrollOffsets.length != itemLabels.length)
        {
            int[][]tmp = scrollOffsets;
            scrollOffsets = new int[itemLabels.length][];
            System.arraycopy (tmp, 0, scrollOffsets, 0, Math.min (tmp.length, scrollOffsets.length));
        }
        for (int index = itemLabels.length - 1; index >= 0; --index)
            if ((scrollOffsets [index] == null) || (scrollOffsets [index].length != itemLabels [index].length()))
            {
                scrollOffsets [index] = new int [itemLabels [index].length()];
                // New or resized rows start every letter one 'W' width left of the screen, so
                // labels slide in from the left.
                for (int letter = 0; letter < scrollOffsets [index].length; ++letter)
                    scrollOffsets [index][letter] = -charWidth ('W', 1);
            }

        //  Display item list centered on the screen, scrolling through it if it doesn't fit.
        int menuHeight;
        int itemSpacing = itemHeight + 1;
        int numItems = itemLabels.length;
        // Rows start below the title row when there is a title, otherwise below logo icon 45.
        int top = (title != null ? itemHeight : iconHeight (45));
        boolean scrolling = false;
        // If the rows don't fit, only as many as fit are shown and the spacing stretches to fill:
        // with bottom 300, top 20, curveOffset(width) 24 and spacing 16, numItems = 256 / 16 = 16.
        // scrollPos then moves just enough to keep the selection visible.
        if ((menuHeight = itemSpacing * numItems + curveOffset (width)) + top > bottom)
        {
            scrolling = true;
            numItems = (bottom - curveOffset (width) - top) / itemSpacing;
            itemSpacing = (bottom - curveOffset (width) - top) / numItems;
            menuHeight = numItems * itemSpacing + curveOffset (width);
            if (selectedItem < scrollPos)
                scrollPos = selectedItem;
            if (selectedItem >= scrollPos + numItems)
                scrollPos = selectedItem - numItems + 1;
        }
        else
            scrollPos = 0;
        // Centres the block in the space below the top; menuTop is the baseline of the first row
        // because letters are drawn bottom anchored.
        int menuTop = top + (itemHeight + (bottom - menuHeight - top) / 2);

        int letter;
        for (int index = scrollPos; index < scrollPos + numItems; ++index)
        {
            // Selected row in red, the others in blue.
            g.setColor ((index == selectedItem) ? 0x00ff0000 : 0x000066ff);
            for (letter = itemLabels [index].length() - 1; letter >= 0; --letter)
            {
                //  Skip characters that are off screen; the characters at the end of the
                //  selected label bob up and down as cursorPhase grows.
                if ((scrollOffsets [index][letter] >= width) || ((letter < itemLabels [index].length() - 1) && (scrollOffsets [index][letter + 1] <= 0)))
                    continue;
                int shift = 0;
                // Only the last cursorPhase letters ripple, so the wave spreads one letter left
                // per step. For a 5-letter label at cursorPhase 4, the last letter gets -3 + |6 -
                // (4 - 5 + 4 + 3) % 12| = -3, a 3 px rise; shifts stay within -3 to 3.
                if ((index == selectedItem) && (letter + cursorPhase >= itemLabels [index].length()))
                    shift = -3 + Math.abs (6 - ((cursorPhase - itemLabels [index].length() + letter + 3) % 12));
                // Each letter's y adds curveOffset of its own x, so the labels follow a curve that
                // drops toward the right.
                drawText (g, itemLabels [index].substring (letter, letter + 1), scrollOffsets [index][letter], menuTop + curveOffset (scrollOffsets [index][letter]) + shift, Graphics.LEFT | Graphics.BOTTOM, 1);

            }
            menuTop += itemSpacing;
        }

        //  Draw scroll bar if needed
        if (scrolling)
        {
            int barTop = (title != null ? itemHeight : iconHeight (45));
            drawScrollbar (g, width, barTop, bottom - barTop, scrollPos, numItems, itemLabels.length);
        }
    }


    /**
     *  Scroll unselected items in any active menu to
     *  display ends of their string labels.
     */
    private final static void scrollList (String [] itemLabels, int selectedItem)
    {
        // Does nothing until drawList has built offsets that match these labels.
        if ((scrollOffsets == null) || (scrollOffsets.length != itemLabels.length))
            return;
        for (int index = scrollOffsets.length - 1; index >= 0; --index)
        {
            if ((scrollOffsets [index] == null) || (scrollOffsets [index].length != itemLabels [index].length()))
                continue;
            String label = itemLabels [index];
            int[] offsets = scrollOffsets [index];
            // speed is how far the leading letter moves per call, a tenth of the width; stopping
            // starts at the right margin, where the selected label's right end settles. While a
            // state change or menu switch is pending, every label heads for 3 * width instead, off
            // the right edge.
            int speed = width / 10;
            int stopping = width - 4 - 1;
            //	Still scrolling in, so the transition isn't finished
            if (scrollOffsets [index][0] < width)
                changed = false;
            //	Work out how far this menu item can scroll in either direction
            if ((nextState < 0) && (pendingMenu < 0))
            {
                if (index != selectedItem)
                {
                    // Unselected labels settle left aligned, their right end at 1 plus their text
                    // width. If the last letter is already past that, as for a label that was just
                    // deselected, the label moves left at twice the speed instead, led by its
                    // first letter, which stops at x 1.
                    stopping = 1 + measureText (label, 1);
                    if (offsets [offsets.length - 1] + charWidth (label.charAt (offsets.length - 1), 1) > stopping)
                    {
                        stopping = 1;
                        speed = -2 * speed;
                    }
                }
            }
            else
                stopping = 3 * width;

            //	Scroll item
            if (speed < 0)
            {
                // A leftward move never counts as settled, so the ripple is switched off.
                if (index == selectedItem)
                    cursorPhase = -1;
                // Left to right: each letter after the first follows the right edge of the one
                // before, moving left up to 7 px per call and staying within 3 px of its place.
                for (int letter = 0; letter < offsets.length; ++letter)
                {
                    //	First character is where we stop, rest hang over right edge
                    if (letter == 0)
                        offsets [0] = Math.max (offsets [0] + speed, stopping);
                    else
                        offsets [letter] = Math.min (stopping + 3, Math.max (stopping, offsets [letter] - 7));
                    stopping = offsets [letter] + charWidth (label.charAt (letter), 1);
                }
            }
            else
                for (int letter = offsets.length - 1; letter >= 0; --letter)
                {
                    // Right to left: stopping becomes the x where this letter must start so its
                    // right edge meets the next letter.
                    stopping = stopping - charWidth (label.charAt (letter), 1);
                    //	Right most character is where we stop, rest hang over left edge
                    if (letter == offsets.length - 1)
                    {
                        // The last letter leads, moving by speed without passing its stop; once
                        // the selected label's last letter sits exactly there, cursorPhase counts
                        // up, and until then it stays at -1.
                        offsets [letter] = Math.min (offsets [letter] + speed, stopping);
                        if (index == selectedItem)
                        {
                            if (stopping == offsets [letter])
                                ++ cursorPhase;
                            else
                                cursorPhase = -1;
                        }
                    }
                    else
                        offsets [letter] = Math.max (Math.min (stopping, offsets [letter] + 7), stopping - 3);
                    // Letters before the last chase it by up to 7 px per call and never trail
                    // their place by more than 3 px.
                    stopping = offsets [letter];
                }
        }
    }


    /**
     *  Vertical offset of text drawn at the given horizontal position,
     *  so list items follow a curve.
     */
    private final static int curveOffset (int x)
    {
        // The result grows with x toward 27. x 0 gives 0, x 200 gives 27 - 1080 / 240 = 23, and
        // x -10 gives 27 - 36 = -9.
        return 27 - 27 * 40 / Math.max (1, x + 40);
    }

    /* ----- Menu item info viewer ----- */

    /**
     *  Opens the message screen that belongs to the current state
     */
    public final static void openMessage ()
    {
        // Called at the start of tick. Each message state opens a text screen, which sets state to
        // 3, so the tick switch and later frames run the shared text view. The arguments are title
        // text, body text, OK label, OK target, cancel label and cancel target.
        if (state == 13)
            openScreen (47, 89, 3, 2, -1, -1);
        if (state == 14)
            openScreen (48, 90, 3, 2, -1, -1);
        if (state == 15)
            openScreen (49, 91, 3, 2, -1, -1);
        // For state 16, OK returns to the menu when the selected menu row's action is 16, and
        // otherwise goes to state 9 to load the track picked in the track list.
        if (state == 16)
            openScreen (50, 92, 3, menuTable [menuId][selectedItem][1] == 16 ? 2 : 9, -1, -1);
        if (state == 17)
            openScreen (51, 93, 3, 2, -1, -1);
        if (state == 18)
            openScreen (52, 94, 3, 2, -1, -1);
        if (state == 4)
        {
            // Fills the <name> and <num> tags of text 95 from the application's name and version
            // properties, with a fixed version when the property is missing.
            String about = replaceTag (text (95), "<name>", LineRider.midlet.getAppProperty ("MIDlet-Name"));
            String tag;
            if ((tag = LineRider.midlet.getAppProperty ("MIDlet-Version")) == null)
                tag = "1.1.27";
            about = replaceTag (about, "<num>", tag);
            openTextScreen (text (45), about, 3, 2, -1, -1);
        }
        if (state == 12)
            openScreen (102, 103, 9, 102, 10, 103);
        // Each tap shows the next message, text 134 plus tapCount; OK target 105 is the tap
        // counter in updateTextPage.
        if (state == 23)
            openScreen (32, 134 + tapCount, 3, 105, -1, -1);
        if (state == 11)
            openScreen (98, 99, 3, 2, -1, -1);
        if (state == 41)
            openScreen (98, 101, 3, 19, -1, -1);
        if (state == 45)
            openScreen (98, 80, 3, 42, -1, -1);
        if (state == 46)
            openScreen (98, 81, 3, 10, -1, -1);
        // The title is the track name that downloadTrack keeps in string slot 101.
        if (state == 47)
            openTextScreen (readString (101), text (77), 9, 48, 10, 1);
        if (state == 44)
            openScreen (56, 79, 3, 2, -1, -1);
        if (state == 49)
            openTextScreen (readString (101), text (78), 3, 1, -1, -1);
        if (state == 24)
            openScreen (121, 122, 9, 104, 10, 1);
        if (state == 25)
            openScreen (121, 123, 3, 26, 6, 19);
        if (state == 79)
            openScreen (229, 230, 3, 80, 6, 2);
        if (state == 77)
            openScreen (98, 224, 3, 2, -1, -1);
        if (state == 82)
            openTextScreen (text (229), replaceTag (text (232), "<num>", readString (289)), 3, 2, -1, -1);
    }


    /**
     *  Arbitrary text page driver
     */
    public final static void openScreen (int title, int text, int okLabel, int okTarget, int cancelLabel, int cancelTarget)
    {
        // The parameter named text doesn't hide the text method, since Java looks methods and
        // variables up separately, so both ids go through the string table.
        openTextScreen (text (title), text (text), okLabel, okTarget, cancelLabel, cancelTarget);
    }

    /**
     *  Shared configuration code for when a info screen is opened. The new screen will replace
     *  the menu from before and respond to action keys being pressed in the desired way.
     */
    public final static void openTextScreen (String title, String text, int okLabel, int okTarget, int cancelLabel, int cancelTarget)
    {
        MainCanvas.title = title;
        // Wraps the body to the screen width less 8 px of margin.
        bodyLines = wrapText (text, width - 4 - 4, 0);
        scrollPos = 0;
        // Targets are stored for updateTextPage, where values 102 to 105 are actions rather than
        // states.
        MainCanvas.okTarget = okTarget;
        MainCanvas.cancelTarget = cancelTarget;
        // A negative target replaces its label with -1 in the setSoftKeys call. updateTextPage then
        // ignores that target, since it only acts on targets of 0 or above.
        if (okTarget < 0)
            okLabel = -1;
        if (cancelTarget < 0)
            cancelLabel = -1;
        setSoftKeys (okLabel, cancelLabel);
        // state is set directly, bypassing nextState, so the caller's state is lost unless it is
        // saved first, as showSending does.
        state = 3;
    }


    /**
     *  Render text page, with a scroll bar if the text doesn't fit.
     */
    public final static void drawTextPage (Graphics g)
    {
    	drawClear (g);
    	drawTitle (g);

        int lineHeight = textHeight + 2;

        boolean scrollBar = false;
        int numItems = bodyLines.length;
        // When the lines don't fit, only whole lines that fit are shown and lineHeight stretches
        // to fill: with bottom 280, header 20 and 12 px lines, 21 lines show at 260 / 21 = 12 px.
        if ((MainCanvas.headerHeight + 1 + numItems * lineHeight) > bottom)
        {
            scrollBar = true;
            numItems = (bottom - MainCanvas.headerHeight) / lineHeight;
            lineHeight = (bottom - MainCanvas.headerHeight) / numItems;
            // scrollPos is clamped here rather than in updateTextPage, so scrolling down past the
            // end is undone at the next draw.
            if (scrollPos + numItems > bodyLines.length)
                scrollPos = bodyLines.length - numItems;
        }
        else
            scrollPos = 0;
        // Centres the visible lines in the area below the header.
        int textPos = MainCanvas.headerHeight + (bottom - MainCanvas.headerHeight - numItems * lineHeight) / 2;

        //  Scroll bar beside the text
        if (scrollBar)
            drawScrollbar (g, width, textPos, numItems * lineHeight, scrollPos, numItems, bodyLines.length);

        //  Show the text itself
        g.setColor (0x00000000);
        ++ textPos;
        for (int index = scrollPos; index < scrollPos + numItems; ++index)
        {
            // With a scroll bar, the centre moves 2 px left to leave room for it.
            drawText (g, bodyLines [index], (scrollBar ? width - 4 : width) / 2, textPos, Graphics.TOP | Graphics.HCENTER, 0);
            textPos += lineHeight;
        }
    }



    /**
     *  Handle controls for a text view
     */
    public final void updateTextPage ()
    {
        if (nextState < 0)
        {
            int newState = -1;
            switch (keyCode)
            {
            // Key -11 acts as cancel when a cancel target exists and as OK otherwise; key -7
            // always takes the cancel target, which does nothing when it is negative.
            case -11:
                if (cancelTarget >= 0)
                {
                    newState = cancelTarget;
                    break;
                }
                //	Falls through to the OK action
            case 8:
                newState = okTarget;
                break;
            case -7:
                newState = cancelTarget;
                break;
            case 1:
                // Scrolling up stops at 0; scrolling down is unbounded here and limited by
                // drawTextPage.
                if (scrollPos > 0)
                    scrollPos = scrollPos - 1;
                break;
            case 6:
                scrollPos = scrollPos + 1;
                break;
            }

            //  Setup target display mode/state
            if (newState >= 0)
                switch (newState)
                {
                // Targets 102 to 105 are actions rather than states. 102 and 103 set settings[1]
                // to 0 or 1 and restart from state 0, 104 clears the track without changing state,
                // and 105 raises tapCount and reopens state 23 until tapCount reaches 4.
                case 102:
                    settings [1] = 0;
                    nextState = 0;
                    break;
                case 103:
                    settings [1] = 1;
                    nextState = 0;
                    break;
                case 104:
                    TrackModel.newTrack ();
                    break;
                case 105:
                    ++ tapCount;
                    if (tapCount >= 4)
                    	nextState = 1;
                    else
                    	nextState = 23;
                    break;
                default:
                	nextState = newState;
                    break;
                }
        }
    }


    /**
     *  Enter a text view
     */
    public final void enterHelp ()
    {
        title = text (46);
        // Body text 96 is wrapped once per visit, with an 8 px margin.
        bodyLines = wrapText (text (96), width - 4 - 4, 0);
        //  Deliberately start off screen to allow scrolling in at startup
        scrollPos = -bottom + MainCanvas.headerHeight;
        setSoftKeys (3, -1);
    }


    /**
     *  Draw text viewer.
     */
    public final void drawHelp (Graphics g)
    {
        drawClear (g);
        drawTitle (g);

        //  Only paint the lines in view
        int lineHeight = textHeight + 2;
        g.setColor (0x00000000);
        g.fillRect (0, MainCanvas.headerHeight, width, 1);
        g.fillRect (0, bottom, width, 1);
        // The scroll bar covers two blank screen heights plus the text, and its position is bottom
        // - header + scrollPos, so the starting scrollPos of -(bottom - header) maps to position
        // 0.
        drawScrollbar (g, width, MainCanvas.headerHeight + 1, bottom - MainCanvas.headerHeight - 1, bottom - MainCanvas.headerHeight + scrollPos, bottom - MainCanvas.headerHeight - 1, 2 * (bottom - MainCanvas.headerHeight) + lineHeight * bodyLines.length);
        g.setClip (0, MainCanvas.headerHeight + 1, width, bottom - MainCanvas.headerHeight - 1);
        // Starts at the first line at or below the top of the window and stops past bottom; a
        // negative scrollPos keeps index 0 and places it lower down.
        for (int index = Math.max (0, scrollPos / lineHeight), textPos = MainCanvas.headerHeight - scrollPos + lineHeight * index; (index < bodyLines.length) && (textPos < bottom); textPos += lineHeight, ++index)
        {
            //  By default paint body text red and centred; paragraphs below
            //  a header are right aligned and headers left aligned
            int justify = 0;
            int color = 0x00ff0000;
            int anchor = Graphics.HCENTER | Graphics.TOP;
            int position = (width - 4) / 2;

            //  Check if next or previous line is a header and if so justify as such
            for (int justifyIndex = index - 1; (justifyIndex > 0) && (bodyLines [justifyIndex].length() > 1); --justifyIndex)
                if (bodyLines [justifyIndex].charAt (bodyLines [justifyIndex].length() - 1) == ':')
                    justify = -1;
            // Runs after the backward scan so it wins: a line ending in ':' from here to the next
            // empty line makes this line left aligned in blue. Otherwise a ':' line among the
            // earlier lines longer than one character makes it right aligned in black.
            for (int justifyIndex = index; (justifyIndex < bodyLines.length) && (bodyLines [justifyIndex].length() > 0); ++justifyIndex)
                if (bodyLines [justifyIndex].charAt (bodyLines [justifyIndex].length() - 1) == ':')
                    justify = 1;
            if (justify < 0)
            {
                color = 0x00000000;
                anchor = Graphics.RIGHT | Graphics.TOP;
                position = width - 4 - 2;
            }
            else if (justify > 0)
            {
                color = 0x000000ff;
                anchor = Graphics.LEFT | Graphics.TOP;
                position = 2;
            }

            //  Paint this line parsed from the instruction text as appropriate
            g.setColor (color);
            drawText (g, bodyLines [index], position, textPos, anchor, 0);
        }
    }


    /**
     *  Handle touching a text view.
     */
    public final void updateHelp ()
    {
        //  Scroll at 2 pixels per frame
        scrollPos += 2;

        //  Exit if a key is pressed or we've scrolled to the end
        if ((keyCode == 8) || (keyCode == -11) || (scrollPos > (textHeight + 2) * bodyLines.length))
            nextState = 2;
        // Holding up takes 6 off after the automatic 2, a net 4 px back, but never before the
        // starting offset; holding down adds 2 more for 4 px forward.
        if (gameAction == 1)
            scrollPos = Math.max (-bottom + MainCanvas.headerHeight, scrollPos - 6);
        if (gameAction == 6)
            scrollPos = scrollPos + 2;
    }


    /**
     *  Generate lines of wrapped text for info.
     */
    public final static String [] wrapText (String source, int width, int font)
    {
        // Returns null for an empty source, since no line is ever appended.
        String lines[] = null;
        // Each pass produces one output line from start; stop ends on the last character used, and
        // the next line starts after it.
        for (int start = 0, stop = -1; start < source.length(); start = 1 + stop)
        {
            //  If the next line is too long, step through the source line by
            //  word until we exceed the target width.
            if ((stop = source.indexOf ('\n', start)) < 0)
                stop = source.length() - 1;
            // Only lines wider than width are broken; others run to their newline or to the end of
            // the source.
            if (measureText (source.substring (start, stop + 1), font) > width)
            {
                //	Find last word to draw that fits
                for (stop = start; (stop >= 0) && (measureText (source.substring (start, stop + 1), font) <= width); stop = source.indexOf (' ', stop + 1));
                // The search walks from space to space until the text up to a space is too wide,
                // then backs up to the space before it; with no wider space found it takes the
                // last space in the source.
                if (stop < 0)
                    stop = source.lastIndexOf (' ');
                else
                    stop = source.lastIndexOf (' ', stop - 1);
                // If that space is at or before start there is no word break, so the line grows
                // one character at a time until a hyphen or until one more character would
                // overflow.
                if (stop <= start)
                    //	No space to break at, so break after a hyphen or where the width runs out
                    for (stop = start + 1; (source.charAt (stop) != '-') && (measureText (source.substring (start, stop + 2), font) <= width); ++stop);
            }
            // A line ending at a newline leaves it out; others keep their trailing space, which
            // trim removes along with carriage returns turned into spaces.
            String string = (source.charAt (stop) == '\n' ? source.substring (start, stop) : source.substring (start, stop + 1));
            lines = appendLine (lines, string.replace ('\r', ' ').trim ());
        }
        return lines;
    }


    /**
     *  Pop one of several information strings based on our state
     */
    public final void enterInfo ()
    {
        title = text (104);
        int textId = 105;

        switch (state)
        {
        case 51:
            textId = 130;
            break;
        case 54:
            // For state 54 the text depends on the selected menu row: row 1 gives text 131, row 2
            // text 132.
            textId = 131 + (selectedItem - 1);
            break;
        }
        bodyLines = wrapText (text (textId), width - 4, 0);
        scrollPos = 0;
        // Only the cancel key, label 6, is shown, so the user can abandon the request.
        setSoftKeys (-1, 6);
    }


    /**
     *  Begin fetch of requested information
     */
    public final void updateInfo ()
    {
        //  Cancel abandons the request and returns to menu
        if ((keyCode == -7) || (keyCode == -11))
        {
            // Cancelling bumps retryCount so the running request finds its copy no longer matches
            // and returns without setting nextState. Otherwise, when frame is 1, a thread starts
            // on run, which picks the request from state.
            ++ retryCount;
            nextState = 2;
        }
        else
        {
            //  Launch update thread
            if (frame == 1)
                (new Thread (this)).start ();
        }
    }


    /**
     *  Loading screen for the pending track
     */
    public final void enterTrackLoad ()
    {
        title = text (120);
        bodyLines = wrapText (text (132), width - 4, 0);
        scrollPos = 0;
        // No soft keys, since the load runs when frame is 1 and can't be cancelled.
        setSoftKeys (-1, -1);
    }


    /**
     *  Load the pending track, then continue
     */
    public final void updateTrackLoad ()
    {
        if (frame == 1)
        {
            try
            {
                //  Load a saved slot
                if (pendingRecord > 0)
                {
                    // pendingRecord above 0 is a slot plus one; settings[2] keeps it so startup
                    // can reopen the same slot.
                    loadSlot (pendingRecord - 1);
                    settings [2] = (byte)pendingRecord;
                }
                //  Load built in level
                else if (pendingRecord < 0)
                {
                    // Below 0 it is -1 - track index, so -1 loads track 0 from resource 18 and -3
                    // loads track 2 from resource 20.
                    TrackModel.selectedTrack = -pendingRecord - 1;
                    TrackModel.load (readResource (18 + TrackModel.selectedTrack));
                    // savedBlocks and blockCount keep the built-in lines; blockCount above 0 also
                    // lets setupEditor name a save after this track.
                    TrackModel.savedBlocks = TrackModel.blocks;
                    TrackModel.blockCount = TrackModel.blocks.length;
                    TrackModel.dirty = true;
                    //	Center the view on the middle of the screen
                    int centerX = TrackModel.worldX (width / 2, 0);
                    int centerY = TrackModel.worldY (bottom / 2, 0);
                    TrackModel.zoom = 16;
                    TrackModel.centerX (centerX, width / 2, 0);
                    TrackModel.centerY (centerY, bottom / 2, 0);
                }
            }
            catch (IOException e)
            {
            }
            // Load errors are ignored. Before the menu's first-time setup, as on startup, this
            // goes to the menu rather than the track.
            if (initialized)
                nextState = 1;
            else
                nextState = 2;
        }
    }


    /**
     *  Set up the text entry screen for the current state.
     */
    public final void setupEditor ()
    {
        // Form 42 needs string 148 first; when it is empty, form 10 is shown instead.
        if ((state == 42) && (readString (148).length() == 0))
            state = 10;

        //  Name the track after the built in track it came from
        if ((state == 26) && (TrackModel.blockCount > 0))
            writeString (text (147 + TrackModel.selectedTrack), 54);

        // Drops any pending character and focuses the first field.
        keyChar = 0;
        listIndex = 0;
        title = text (74);
        if (state == 80)
            screenParams = new int[]{229, 81, 2, 231, 289, 10, 1};
        // Form 10 has no cancel and returns to the menu when opened from a menu row whose action
        // is 10; otherwise it leads on to form 42 and cancels back to the menu.
        if (state == 10)
            if (menuTable [menuId][selectedItem][1] == 10)
                screenParams = new int[]{44, 2, -1, 97, 148, 15, 0};
            else
                screenParams = new int[]{44, 42, 2, 97, 148, 15, 0};
        if (state == 43)
        {
            // Form 43 has two fields, strings 195 and 242, which fetchTrackList sends with the
            // search.
            screenParams = new int[]{60, 54, 2, 75, 195, 15, 0, 76, 242, 15, 0};
            bodyLines = wrapText (text (129), width - 2 - 4, 0);
        }
        if (state == 42)
        {
            screenParams = new int[]{56, 51, 2, 74, 54, 15, 0};
            bodyLines = wrapText (text (128), width - 2 - 4, 0);
        }
        if (state == 26)
            screenParams = new int[]{119, 106, 19, 74, 54, 15, 0};
        // The form's own title replaces text 74 set above, and the cursor starts at the end of the
        // first field's value.
        title = text (screenParams [0]);
        scrollPos = readString (screenParams [4]).length();

        //  Filter out any rubbish characters from the value sent online
        if ((state == 43) || (state == 42))
        {
            // Characters other than space and '0' to 'z' become '_'; replace changes every copy of
            // that character, so repeats are handled in one pass.
            String value = readString (screenParams [4]);
            for (int index = 0; index < value.length(); ++index)
                if ((value.charAt (index) != ' ') &&
                        ((value.charAt (index) < '0') ||
                                (value.charAt (index) > 'z')))
                    value = value.replace (value.charAt (index), '_');
            writeString (value, screenParams [4]);
        }

        lastInputTick = frame;
        int index;
        // The loop stops at the first field that is empty after trimming, so reaching the end
        // means every field is filled; form 43 always counts as filled. The first setSoftKeys
        // argument is -1 while a field is empty and a cancel target exists, and 3 otherwise.
        for (index = 4; (index < screenParams.length) && (readString (screenParams [index]).trim().length() > 0); index += 4);
        if (state == 43)
            index = screenParams.length;
        setSoftKeys ((index < screenParams.length) && (screenParams [2] >= 0) ? -1 : 3, (screenParams [2] >= 0) ? 0 : -1);
    }


    /**
     *  Render the text entry fields, the active one with its cursor.
     */
    public final void drawEditor (Graphics g)
    {
        drawClear (g);
        drawTitle (g);

        //  One box per field, just the active one if they don't all fit
        int fieldCount = (screenParams.length - 3) / 4;
        int fieldHeight = 3 * itemHeight + 8;
        int height = 5 + (fieldHeight + 5) * fieldCount;
        boolean scrolling = false;
        // If the boxes don't fit, only the focused field is drawn and a scroll bar marks its
        // place.
        if (height > bottom - MainCanvas.headerHeight)
        {
            scrolling = true;
            fieldCount = 1;
            height = 5 + fieldHeight + 5;
        }
        int textPos = (bottom - height - MainCanvas.headerHeight) / 2 + MainCanvas.headerHeight;

        // The loop runs one index past the last drawn field so the final 5 px gap is added before
        // textPos is used for the help text.
        for (int index = (scrolling ? listIndex : 0); (index <= (scrolling ? listIndex + 1 : fieldCount)); ++index)
        {
            textPos += 5;
            if (index >= (scrolling ? listIndex + 1 : fieldCount))
                continue;

            //  Label for input box
            String str = text (screenParams [3 + index * 4]);
            g.setColor (0x000066ff);
            drawText (g, str, 2, textPos + 2, Graphics.LEFT | Graphics.TOP, 1);

            //  Value the user types into, split into lines that fit the box
            String text = readString (screenParams [4 + index * 4]);
            // This local width shadows the screen width; this.width reaches the field.
            int width = this.width - 4 - 5;
            if (scrolling)
                width -= 4;
            String[] lines = null;
            // Splits the value into lines that fit the box; the pos == 0 test makes an empty value
            // still give one empty line and so a box of one row.
            for (int pos = 0; (pos == 0) || (pos < text.length());)
            {
                int end;
                if (measureText (text.substring (pos), 1) < width)
                    end = text.length();
                else
                {
                    // Grows end until the piece is too wide, then steps back one character to the
                    // widest piece that fits.
                    for (end = pos + 1; measureText (text.substring (pos, end), 1) < width; ++end);
                    --end;
                }
                lines = appendLine (lines, text.substring (pos, end));
                pos = end;
                // When the very first character is wider than the box, end falls back to 0 and pos
                // is advanced by hand.
                if (end == 0)
                    ++pos;
            }
            int boxHeight = lines.length * (itemHeight + 1) - 1;
            // Centres the box in the space below the field's label.
            int top = textPos + (fieldHeight - itemHeight - 3 - boxHeight) / 2 + itemHeight + 3;
            g.setColor (0x00000000);
            g.drawRect (2, top - 2, width + 3, boxHeight + 3);
            for (int line = 0; line < lines.length; ++line)
            {
                g.setColor (index == listIndex ? 0x00ff0000 : 0x000066ff);
                drawText (g, lines [line], 4, top + line * (itemHeight + 1), Graphics.LEFT | Graphics.TOP, 1);
            }

            //  Blinking cursor
            if ((index == listIndex) && (((frame - lastInputTick) / 10) % 2 == 0) && (lastInputTick <= frame))
            {
                //	Find current line
                int line, offset;
                // Walks the lines to the one holding the cursor, with offset counting the
                // characters before it.
                for (line = 0, offset = 0; offset + lines [line].length() < scrollPos; offset += lines [line].length(), ++line);
                //	Draw cursor
                g.setColor (0x00000000);
                // The cursor's x is the width of the text before it on its line.
                g.fillRect (4 + measureText (lines [line].substring (0, scrollPos - offset), 1), top + line * (itemHeight + 1), 1, itemHeight);
            }
            textPos += fieldHeight;
        }

        //  Help text below the fields when there is room
        if (((state == 42) || (state == 43)) && (textPos + lineHeight * bodyLines.length <= bottom))
        {
            // Help text for forms 42 and 43 shows only when all of it fits below the boxes.
            g.setColor (0x00000000);
            for (int index = 0; index < bodyLines.length; ++index, textPos += lineHeight)
                drawText (g, bodyLines [index], (width - (scrolling ? 4 : 0)) / 2, textPos, Graphics.TOP | Graphics.HCENTER, 0);
        }
        if (scrolling)
            drawScrollbar (g, width, MainCanvas.headerHeight, bottom - MainCanvas.headerHeight, listIndex, fieldCount, 2);
    }


    /**
     *  Handle keypresses for all the string input focus
     *  fields. Works like a basic T9 usually would, with
     *  keys being matched to letter combinations, wrapping
     *  between them.
     */
    public final void handleTextInput ()
    {
        // keyChar is consumed so each press is handled once; with none, nothing changes, not even
        // the soft keys.
        int key = keyChar;
        keyChar = 0;
        if (key == 0)
            return;

        // Edits the focused field's string, which is written back near the end.
        String value = readString (screenParams [4 + listIndex * 4]);

        //  Key is a letter or number. If the cursor is currently active, we're
        //  repeating a key touch and so should cycle the letters of that key.
        boolean typed = ((key >= '0') && (key <= '9')) || (key == '#');
        if (typed)
        {
            String[] keyLetters = new String[]
                    {"0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", " "};
            int index;
            boolean cycled = false;
            // Digits map to their row of keyLetters and '#' to the last row, a space.
            int keyIndex = key - '0';
            if ((key < '0') || (key > '9'))
                keyIndex = 10;

            //  Modify last key in string field
            if ((lastInputTick > frame) && (scrollPos > 0) && ((index = keyLetters [keyIndex].indexOf (Character.toLowerCase (value.charAt (scrollPos - 1)))) >= 0))
            {
                // A repeat press within the window swaps the letter before the cursor for the next
                // one on the key: on key 2, 'a' becomes 'b', 'c' becomes '2', and '2' wraps to 'a'
                // with the case flipped.
                cycled = true;
                ++index;
                if (index + 1 > keyLetters [keyIndex].length())
                {
                    index = 0;
                    shiftUpper = !shiftUpper;
                }
                char ch = keyLetters [keyIndex].charAt (index);
                if (shiftUpper)
                    ch = Character.toUpperCase (ch);
                value = value.substring (0, scrollPos - 1) + ch + value.substring (scrollPos);
            }

            //  Add the next letter
            if (!cycled)
            {
                // A fresh letter is uppercase only at the start of the field.
                shiftUpper = (scrollPos == 0);
                char ch = keyLetters [keyIndex].charAt (0);
                if (shiftUpper)
                    ch = Character.toUpperCase (ch);
                // Digits-only fields take the digit itself and ignore '#', returning before
                // anything is written.
                if (screenParams [6 + listIndex * 4] == 1)
                {
                    //  Just numbers
                    if ((key < '0') || (key > '9'))
                        return;
                    ch = (char)key;
                }
                value = value.substring (0, scrollPos) + ch + value.substring (scrollPos);
                ++ scrollPos;
            }

            //  Ignore keystrokes outside the required string lengths
            if (value.length() > screenParams [5 + listIndex * 4])
                value = value.substring (0, screenParams [5 + listIndex * 4]);

            //  Leave a short time to cycle through the letters of the same key
            if ((screenParams [6 + listIndex * 4] != 1) && (keyLetters [keyIndex].length() > 1))
                lastInputTick = frame + 10;
            else
                lastInputTick = frame;
            // Keys with several characters open a 10-frame cycle window, digits-only fields don't.
            // Values over the maximum length are cut at the end, and a cursor past the limit is
            // pulled back with the window closed.
            if (scrollPos > screenParams [5 + listIndex * 4])
            {
                lastInputTick = frame;
                scrollPos = screenParams [5 + listIndex * 4];
            }
        }
        else
        {
            // Any other key closes the cycle window, so the next letter is inserted fresh.
            lastInputTick = frame;
            //  Deletion
            if ((key == -8) && (scrollPos > 0))
            {
                // At the start of the field, key -8 falls through to the branch below, where the
                // final test stops it acting as cancel.
                value = value.substring (0, scrollPos - 1) + value.substring (scrollPos);
                -- scrollPos;
            }
            else
            {
                //  Move the cursor, otherwise cycle through fields
                if ((keyCode == 2) && (scrollPos > 0))
                    scrollPos = scrollPos - 1;
                else if ((keyCode == 5) && (scrollPos < value.length()))
                    scrollPos = scrollPos + 1;
                else if ((keyCode == 1) || (keyCode == 6))
                {
                    // Up and down move focus to the next field, wrapping, with the cursor at the
                    // end of its value.
                    listIndex = (listIndex + 1) % ((screenParams.length - 3) / 4);
                    scrollPos = (value = readString (screenParams [4 + listIndex * 4])).length();
                }

                //  Confirm the entry
                else if ((keyCode == 8) && (commands [0] != null))
                {
                    // Confirm acts only while commands[0] is non-null. Target 106 saves the track
                    // to the slot picked in the slot menu and returns to riding, unless saveSlot
                    // has already set its error state.
                    if (screenParams [1] == 106)
                    {
                        saveSlot (savedIndex);
                    	if (nextState < 0)
                    		nextState = 1;
                    }
                    else
                    	nextState = screenParams [1];
                }

                //  Exit out of editing
                else if (((keyCode == -7) || (keyCode == -11)) && (key != -8))
                    nextState = screenParams [2];
            }
        }

        //	Set all newly changed text
        writeString (value, screenParams [4 + listIndex * 4]);

        //  If all fields are populated we are done
        int index;
        // Rechecks the fields after every key with the same soft key rule as setupEditor.
        for (index = 4; (index < screenParams.length) && (readString (screenParams [index]).trim().length() > 0); index += 4);
        if (state == 43)
            index = screenParams.length;
        setSoftKeys ((index < screenParams.length) && (screenParams [2] >= 0) ? -1 : 3, (screenParams [2] >= 0) ? 0 : -1);
    }


    /**
     *  Open paged list
     */
    public final void enterPagedList ()
    {
        //  Generate title with current page
        title = replaceTagNum (text (84), "<num>", currentPage);
        // Total pages round up: 45 records at 20 per page give (45 + 19) / 20 = 3.
        title = replaceTagNum (title, "<total>", (totalRecords + 20 - 1) / 20);
        listIndex = 0;
        scrollPos = 0;

        //  Nothing found
        if (itemLabels == null)
        {
            // A null list means the search found nothing, shown as a text page with only an OK
            // label.
            title = text (98);
            bodyLines = wrapText (text (83), width - 4, 0);
            setSoftKeys (3, -1);
        }
        else
            setSoftKeys (2, 0);
    }


    /**
     *  Display paged list entries
     */
    public final void drawPagedList (Graphics g)
    {
        if (itemLabels == null)
        {
            drawTextPage (g);
            return;
        }
        drawList (g, itemLabels, listIndex);

        //  No details for the pager entries
        int item = listIndex;
        // Pager rows, the previous entry at row 0 after the first page and the next entry after 20
        // tracks, get no details box.
        if (currentPage > firstPage)
        {
            if (item == 0)
                return;
            item = item - 1;
        }
        if (item >= 20)
            return;
        // Details of the selected track: the author line wrapped, then stars and the vote count
        // when it has votes.
        String[] metadata = wrapText (replaceTag (text (88), "<name>", authors [listIndex]), width - 4, 0);
        int height = (lineHeight + 1) * metadata.length + 3;
        int subwidth = 0;
        for (int line = 0; line < metadata.length; ++line)
            subwidth = Math.max (subwidth, measureText (metadata [line], 0));
        String scores = replaceTagNum (text (87), "<num>", voteCounts [listIndex]);
        boolean scoresLeft = true;
        if (voteCounts [listIndex] > 0)
            if ((scoresLeft = 6 + 5 * iconWidth (47) + measureText (scores, 0) < width))
            {
                // Stars and count share a row when both fit across the screen; otherwise the count
                // goes under the stars.
                height += 1 + Math.max (iconHeight (47), lineHeight);
                subwidth = Math.max (subwidth, 4 + 5 * iconWidth (47) + measureText (scores, 0));
            }
            else
            {
                height += 2 + iconHeight (47) + lineHeight;
                subwidth = Math.max (subwidth, Math.max (5 * iconWidth (47), measureText (scores, 0)));
            }
        subwidth = Math.min (width, subwidth + 8);
        int itemSpacing = itemHeight + 1;
        int numItems = itemLabels.length;
        int menuHeight;
        // Repeats drawList's layout, with the title row as top, to find the selected row's y.
        if ((menuHeight = itemSpacing * numItems + curveOffset (width)) + itemHeight > bottom)
        {
            numItems = (bottom - curveOffset (width) - itemHeight) / itemSpacing;
            itemSpacing = (bottom - curveOffset (width) - itemHeight) / numItems;
            menuHeight = numItems * itemSpacing + curveOffset (width);
            if (listIndex < scrollPos)
                scrollPos = listIndex;
            if (listIndex >= scrollPos + numItems)
                scrollPos = listIndex - numItems + 1;
        }
        else
            scrollPos = 0;

        //  Place the details box below the selected entry, or above it if there's no room
        int left = (width - subwidth) / 2;
        // menuTop is the selected row's baseline.
        int menuTop = itemHeight + (itemHeight + (bottom - menuHeight - itemHeight) / 2 + (listIndex - scrollPos) * itemSpacing);
        // yPos places the box under the row at the curve height of its right edge; menuTop then
        // moves up by the box height plus a row for the position above.
        int yPos = menuTop + curveOffset (left + subwidth);
        menuTop -= height + itemHeight;
        int metaTop = menuTop + curveOffset (Math.max (left, width - 1 - 4 - measureText (itemLabels [listIndex], 1)));
        // The box goes above, clamped to the top, only when placing it below would overflow the
        // bottom by at least as much as the above position sticks out past the top; otherwise it
        // goes below, pulled up to end at bottom.
        if ((yPos + height > bottom) && ((yPos + height) - bottom >= -metaTop))
            metaTop = Math.max (metaTop, 0);
        else
            metaTop = Math.min (yPos, bottom - height);
        g.setColor (0x000066ff);
        g.drawRect (left, metaTop, subwidth - 1, height - 1);
        g.setColor (0x00ffffff);
        g.fillRect (left + 1, metaTop + 1, subwidth - 2, height - 2);
        metaTop += 2;
        g.setColor (0x000066ff);
        for (int line = 0; line < metadata.length; ++line)
        {
            drawText (g, metadata [line], width / 2, metaTop, Graphics.HCENTER | Graphics.TOP, 0);
            metaTop += lineHeight + 1;
        }
        if (voteCounts [listIndex] > 0)
        {
            int width = 5 * iconWidth (47);
            int starHeight = iconHeight (47);
            left = (this.width - 5 * iconWidth (47) - (scoresLeft ? measureText (scores, 0) - 2 : 0)) / 2;
            g.setColor (0x00ff0000);
            // The red bar behind the star icons fills by the average score: 3 votes totalling 12
            // with 10 px stars fill 50 * 12 / 15 = 40 px.
            g.fillRect (left, metaTop, width * ratings [listIndex] / (5 * voteCounts [listIndex]), starHeight);
            for (int index = 0; index < 5; ++index)
                drawIcon (g, 47, left + index * iconWidth (47), metaTop, Graphics.TOP | Graphics.LEFT);
            if (scoresLeft)
            {
                left += width + 2;
                metaTop += (starHeight - lineHeight) / 2;
            }
            else
            {
                left = (this.width - measureText (scores, 0)) / 2;
                metaTop += starHeight + 1;
            }
            g.setColor (0x000066ff);
            drawText (g, scores, left, metaTop, Graphics.LEFT | Graphics.TOP, 0);
        }
    }


    /**
     *  Handle user interaction during navigation of the paged list.
     */
    public final void updatePagedList ()
    {
        if (itemLabels != null)
            scrollList (itemLabels, listIndex);
        if (nextState < 0)
            switch (keyCode)
            {
            case -11:
            case -7:
                if (itemLabels != null)
                {
                    nextState = 2;
                    // Leaving also resets the page so the next search starts from the first.
                    currentPage = firstPage;
                }
                break;

            case 1:
                if (itemLabels != null)
                    listIndex = (listIndex + itemLabels.length - 1) % itemLabels.length;
                break;

            case 6:
                if (itemLabels != null)
                    listIndex = (listIndex + 1) % itemLabels.length;
                break;

            case 8:
                {
                    if (itemLabels == null)
                    {
                        nextState = 2;
                        return;
                    }
                    //	Pager entries load another page
                    int index = listIndex;
                    // Pager rows fetch another page through state 54; the direction is chosen at
                    // the end.
                    if (currentPage > firstPage)
                    {
                        if (index == 0)
                        {
                            nextState = 54;
                            break;
                        }
                        index = index - 1;
                    }
                    if (index >= 20)
                    {
                        nextState = 54;
                        break;
                    }
                    // Choosing a track stores its name in string 54 and downloads it through state
                    // 52.
                    writeString (itemLabels [listIndex], 54);
                    nextState = 52;
                    break;
                }
            }

        //  Move to the previous or next page
        if (changed && (nextState == 54))
        {
            // Row 0 is a pager only after the first page, so on the first page a pager press
            // always moves forward. The page changes when changed is true, after scrollList lets
            // the labels leave the screen.
            if (listIndex == 0)
                currentPage = currentPage - 1;
            else
                currentPage = currentPage + 1;
        }
    }


    /* ----- Rating menu ----- */

    /**
     *  Show rating menu
     */
    public final void enterRating ()
    {
        // Fresh offsets because this list replaces the previous labels.
        scrollOffsets = null;
        title = readString (101);
        listIndex = 0;
        scrollPos = 0;
        // Six rows, texts 61 to 66; rateTrack turns row i into a score of 5 - i.
        itemLabels = new String [6];
        for (int slot = 0; slot < 6; ++slot)
            itemLabels [slot] = text (61 + slot);
        setSoftKeys (2, 6);
    }


    /**
     *  Draw rating menu
     */
    public final void drawRating (Graphics g)
    {
        drawList (g, itemLabels, listIndex);
    }


    /**
     *  User picked a rating
     */
    public final void updateRating ()
    {
        scrollList (itemLabels, listIndex);
        if (nextState < 0)
            switch (keyCode)
            {
            case -11:
            case -7:
                nextState = 1;
                break;
            case 1:
                if (itemLabels != null)
                    listIndex = (listIndex + itemLabels.length - 1) % itemLabels.length;
                break;
            case 6:
                if (itemLabels != null)
                    listIndex = (listIndex + 1) % itemLabels.length;
                break;
            case 8:
                // State 53 opens the info page, whose first update starts rateTrack on a thread.
                nextState = 53;
                break;
            }
    }


    /* ----- Slot management ----- */

    /**
     *  Load the names of all save slots. Slots without a record get the
     *  default name or the name of the built in track.
     */
    public final static void loadSlotInfo ()
    {
        slotUsed = new boolean [12];
        slotNames = new String [12];
        // Store names are listed once so slots without a store are skipped without trying to open
        // them.
        String stores[] = RecordStore.listRecordStores ();
        for (int slot = 0; slot < 12; ++slot)
        {
            //  Does the record even exist before bothering
            int found = 0;
            if (stores != null)
                for (; (found < stores.length) && (stores [found].compareTo ("LineRiderTrack" + slot) != 0); ++found);
            if ((stores != null) && (found < stores.length))
            {
                //  Read just the name
                try
                {
                    RecordStore store = RecordStore.openRecordStore ("LineRiderTrack" + slot, false);
                    byte value[];
                    try
                    {
                        // The newest record, getNextRecordID() - 1, is the one saveSlot writes or
                        // overwrites.
                        value = store.getRecord (store.getNextRecordID () - 1);
                    }
                    finally
                    {
                        store.closeRecordStore ();
                    }
                    // Only the leading UTF name is read, not the track data after it.
                    slotNames [slot] = new DataInputStream (new ByteArrayInputStream (value)).readUTF ();
                }
                catch (Exception e)
                {
                }
            }
            // A slot counts as used only if a name was read; any failure leaves it unused.
            slotUsed [slot] = (slotNames [slot] != null);
            // Unused slots 0 and 1 show text 124; slots 2 to 11 show texts 171 to 180, the same
            // names loadSlot gives their fallback tracks.
            if (slotNames [slot] == null)
            	if (slot < 2)
                    slotNames [slot] = text (124);
            	else
                    slotNames [slot] = text (171 + slot - 2);
        }
    }


    /**
     *  Save the current track with its name to a slot.
     */
    public final static void saveSlot (int slot)
    {
        try
        {
        	ByteArrayOutputStream buffer = new ByteArrayOutputStream ();
        	DataOutputStream output = new DataOutputStream (buffer);
        	// Record layout: the name from string 54 as UTF, then TrackModel.save's data, the
        	// order loadSlot and loadSlotInfo read back.
        	output.writeUTF (readString (54));
            TrackModel.save (output);
            byte bytes[] = buffer.toByteArray ();

            //  Replace an existing record
            RecordStore store = RecordStore.openRecordStore ("LineRiderTrack" + slot, true);
            try
            {
                // A store that has records gets its newest record overwritten; an empty one gets
                // its first.
                if (store.getNumRecords () > 0)
                    store.setRecord (store.getNextRecordID () - 1, bytes, 0, bytes.length);

                //  Or record does not exist yet, and so create new
                else
                    store.addRecord (bytes, 0, bytes.length);
            }
            finally
            {
                store.closeRecordStore ();
            }
            TrackModel.dirty = true;
            // settings[2] = slot + 1 marks this slot to be reopened at startup.
            settings [2] = (byte)(slot + 1);

            //  Update slot names
            if (slot < 12)
            {
                slotNames [slot] = readString (54);
                slotUsed [slot] = true;
            }
        }
        catch (Exception e)
        {
            //  Error saving, show error message
            if (slot < 12)
                nextState = 41;
        }
    }


    /**
     *  Load a slot into memory
     */
    public final static void loadSlot (int slot)
    {
    	// Clears two TrackModel flags before anything is read.
    	TrackModel.keepLines = false;
        TrackModel.keepDots = false;

        try
        {
            RecordStore store = RecordStore.openRecordStore ("LineRiderTrack" + slot, false);
            byte value[];
            try
            {
                value = store.getRecord (store.getNextRecordID () - 1);
            }
            finally
            {
                store.closeRecordStore ();
            }
            if ((value != null) && (value.length > 0))
            {
                DataInputStream input = new DataInputStream (new ByteArrayInputStream (value));

                //	Read track name
                if (slot < 12)
                    writeString (input.readUTF (), 54);
                else
                    input.readUTF ();
            	// Track data follows the name in the record.
            	TrackModel.load (input);
                TrackModel.dirty = true;
            }
        }
        //  No such record, so load the built in track for this slot
        catch (Exception e)
        {
            // Any failure, such as a missing store, gives slots 2 to 11 their fallback name and
            // the track in resource 6 + slot, so slot 2 reads resource 8; slots 0 and 1 keep
            // whatever TrackModel holds.
            if ((slot >= 2) && (slot - 2 < 12))
            {
                writeString (text (171 + slot - 2), 54);
                try
                {
                    TrackModel.load (new DataInputStream (new ByteArrayInputStream (readResource (6 + slot))));
                }
                catch (Exception ex)
                {
                }
            }
            TrackModel.dirty = true;
        }
    }


    /* ----- Slot handling ----- */

    /**
     *  Initialize slot menu
     */
    public final void enterSlotMenu ()
    {
        if (state == 19)
            title = text (119);
        else
            title = text (120);
        listIndex = 0;
        scrollPos = 0;
        scrollOffsets = null;

        // State 19 saves and 20 loads. When loading, an unused slot 0 or 1 passes -1 instead of 5
        // to setSoftKeys.
        if (state == 19)
            setSoftKeys (4, 0);
        else
            setSoftKeys ((listIndex < 2) && !slotUsed [listIndex] ? -1 : 5, 0);
    }


    /**
     *  Show user slot menu
     */
    public final void drawSlotMenu (Graphics g)
    {
        drawList (g, slotNames, listIndex);
    }


    /**
     *  User selected saved slot
     */
    public final void updateSlotMenu ()
    {
        scrollList (slotNames, listIndex);
        if (nextState < 0)
            switch (keyCode)
            {
            case -11:
            case -7:
                nextState = 1;
                break;

            case 1:
                // Twelve rows wrap, so up from row 0 goes to 11; in load mode the first soft key
                // is refreshed for the new row.
                listIndex = (listIndex + 12 - 1) % 12;
                if (state == 20)
                    setSoftKeys ((listIndex < 2) && !slotUsed [listIndex] ? -1 : 5, 0);
                break;

            case 6:
                listIndex = (listIndex + 1) % 12;
                if (state == 20)
                    setSoftKeys ((listIndex < 2) && !slotUsed [listIndex] ? -1 : 5, 0);
                break;
            case 8:
                // savedIndex remembers the slot for a save that finishes in the text editor.
                savedIndex = listIndex;
                if (state == 19)
                {
                    // Saving to an unused slot 0 or 1 goes straight to naming in state 26; other
                    // slots first show the state 25 message, whose OK also leads to 26 and whose
                    // cancel returns here.
                    if ((listIndex < 2) && !slotUsed [listIndex])
                        nextState = 26;
                    else
                        nextState = 25;
                }
                else if ((listIndex < 2) && !slotUsed [listIndex])
                    ;
                else
                {
                    // pendingRecord is the slot plus one, as updateTrackLoad expects in state 9.
                    pendingRecord = 1 + listIndex;
                    nextState = 9;
                }
                break;
            }
    }


    /* ----- Option menu ----- */

    /**
     *  Initialize options menu
     */
    public final void enterOptions ()
    {
        title = text (102);
        // Row 0 stands for settings[1] == 1, and rows 1 to 4 stand for effectsLevel 0 to 3.
        listIndex = TrackModel.effectsLevel + 1;
        if (settings [1] == 1)
            listIndex = 0;
        // Five rows: text 125, text 126, then text 127 with <num> set to 1, 2 and 3.
        itemLabels = new String[5];
        itemLabels [0] = text (125);
        itemLabels [1] = text (126);
        for (int slot = 0; slot < 3; ++slot)
            itemLabels [2 + slot] = replaceTagNum (text (127), "<num>", 1 + slot);
        scrollPos = 0;
        scrollOffsets = null;
        setSoftKeys (2, 0);
    }


    /**
     *  Show options menu
     */
    public final void drawOptions (Graphics g)
    {
        drawList (g, itemLabels, listIndex);
    }


    /**
     *  User selected an option
     */
    public final void updateOptions ()
    {
        scrollList (itemLabels, listIndex);
        if (nextState < 0)
            switch (keyCode)
            {
            case -11:
            case -7:
                nextState = 1;
                break;

            case 1:
                listIndex = (listIndex + 5 - 1) % 5;
                break;

            case 6:
                listIndex = (listIndex + 1) % 5;
                break;

            case 8:
                // Mirrors enterOptions: row 0 sets settings[1] to 1, and any other row sets it to
                // 0 and effectsLevel to row - 1.
                settings [1] = (byte)(listIndex > 0 ? 0 : 1);
                if (listIndex > 0)
                    TrackModel.effectsLevel = listIndex - 1;
                nextState = 1;
                break;
            }
    }


    /* ----- Track screen ----- */

    /**
     *  Show the track with the rider at its start
     */
    public final void enterTrack ()
    {
        TrackModel.stopRider ();
        TrackModel.resetRider ();
        TrackModel.followRider ();
        // Clearing lineStart makes the next select only place a start point.
        lineStart = null;
        // The first soft key shows label 13 while riding (mode 2) and 12 while editing.
        setSoftKeys ((TrackModel.mode == 2) ? 13 : 12, 11);
    }


    /**
     *  Ride, or move the view and draw lines at the cross-hair
     */
    public final void updateTrack ()
    {
        // Back opens the game menu, state 6, in either mode.
        if ((keyCode == -7) || (keyCode == -11))
            nextState = 6;
        else if (TrackModel.mode == 2)
        {
            // Riding advances the simulation one step per update.
            TrackModel.step ();
            // settings[3] set stops the view following the rider
            if (settings [3] == 0)
                TrackModel.followRider ();
            // Stopping puts the rider back at the start for editing
            if (keyCode == 8)
            {
                TrackModel.mode = 0;
                enterTrack ();
            }
        }
        else
        {
            // Held arrows move the view 4 px a frame
            if ((gameAction == 2) || (gameAction == 5))
                TrackModel.centerX (TrackModel.worldX (width / 2 + (gameAction == 2 ? -4 : 4), 0), width / 2, 0);
            // Re-centres on the world point 4 px from the screen centre, so each update moves the
            // view 4 screen pixels whatever the zoom.
            if ((gameAction == 1) || (gameAction == 6))
                TrackModel.centerY (TrackModel.worldY (bottom / 2 + (gameAction == 1 ? -4 : 4), 0), bottom / 2, 0);
            // Each press sets a line end at the cross-hair; from the second on, a line joins it to
            // the end before
            if (keyCode == 8)
            {
                int x = TrackModel.worldX (width / 2, 0);
                int y = TrackModel.worldY (bottom / 2, 0);
                if (lineStart != null)
                {
                    // Each line is four shorts, start x and y then end x and y, appended to a copy
                    // of blocks; the casts to short keep only the low 16 bits.
                    short lines[] = new short [TrackModel.blocks.length + 4];
                    System.arraycopy (TrackModel.blocks, 0, lines, 0, TrackModel.blocks.length);
                    lines [lines.length - 4] = (short)lineStart [0];
                    lines [lines.length - 3] = (short)lineStart [1];
                    lines [lines.length - 2] = (short)x;
                    lines [lines.length - 1] = (short)y;
                    TrackModel.blocks = lines;
                    TrackModel.dirty = true;
                }
                // The point just placed becomes the start of the next line, so presses draw a
                // connected path.
                lineStart = new int[]{x, y};
            }
        }
    }


    /**
     *  Draw the track, and while editing the cross-hair and the line being drawn
     */
    public final void drawTrack (Graphics g)
    {
        // In editing mode (mode 0) the cross-hair and pending line are drawn over the background.
        background.paint (g);
        if (TrackModel.mode == 0)
        {
            // settings[4] set hides the cross-hair
            g.setColor (0x000066ff);
            if (settings [4] == 0)
            {
                g.drawLine (width / 2 - 5, bottom / 2, width / 2 + 5, bottom / 2);
                g.drawLine (width / 2, bottom / 2 - 5, width / 2, bottom / 2 + 5);
            }
            // A rubber-band line joins the last placed point to the cross-hair.
            if (lineStart != null)
                g.drawLine (TrackModel.screenX (lineStart [0], 0), TrackModel.screenY (lineStart [1], 0), width / 2, bottom / 2);
        }
    }


    /**
     *  Initialize game menu
     */
    public final void enterGameMenu ()
    {
        title = text (11);
        // Rows pair a text id with the state their select leads to; action 1 returns to the track.
        gameRows = new int[][]{{14, 1}, {119, 19}, {120, 20}, {102, 21}, {15, 24}, {16, 47}, {17, 2}};
        // The rating row only for a downloaded track
        if (!TrackModel.shared)
        {
            int [][] tmp;
            // When TrackModel.shared is false, row 5, {16, 47}, is dropped: rows 0 to 4 are kept
            // and row 6 moves to 5.
            System.arraycopy (gameRows, 0, tmp = new int [6][], 0, 5);
            tmp [5] = gameRows [6];
            gameRows = tmp;
        }
        itemLabels = new String [gameRows.length];
        for (int row = 0; row < gameRows.length; ++row)
            itemLabels [row] = text (gameRows [row][0]);
        listIndex = 0;
        scrollPos = 0;
        scrollOffsets = null;
        setSoftKeys (2, 6);
    }


    /**
     *  User selected a game menu row
     */
    public final void updateGameMenu ()
    {
        scrollList (itemLabels, listIndex);
        if (nextState < 0)
            switch (keyCode)
            {
            case -11:
            case -7:
                nextState = 1;
                break;

            case 1:
                listIndex = (listIndex + itemLabels.length - 1) % itemLabels.length;
                break;

            case 6:
                listIndex = (listIndex + 1) % itemLabels.length;
                break;

            case 8:
                // The row leading to state 1 switches to riding mode first, so enterTrack shows
                // the riding soft key.
                if (gameRows [listIndex][1] == 1)
                    TrackModel.mode = 2;
                nextState = gameRows [listIndex][1];
                break;
            }
    }


    /* ----- Track menu ----- */

    /**
     *  Initialize built in track menu
     */
    public final void enterTrackList ()
    {
        title = text (33);

        // Starts at the last chosen track, moves to the first track from there whose settings flag
        // is 0, and falls back to row 0 if every one after it is flagged.
        listIndex = TrackModel.selectedTrack;
        while ((listIndex < 24) && (settings [336 + listIndex] != 0))
            ++ listIndex;
        if (listIndex >= 24)
            listIndex = 0;
        // Twenty-four rows, texts 147 to 170.
        itemLabels = new String [24];
        for (int slot = 0; slot < 24; ++slot)
            itemLabels [slot] = text (147 + slot);
        scrollPos = 0;
        scrollOffsets = null;
        setSoftKeys (2, 0);
    }


    /**
     *  Show track menu with an icon beside tracks flagged in the settings
     */
    public final void drawTrackList (Graphics g)
    {
        // Must run after drawList, which sets scrollPos and builds the scrollOffsets read below.
        drawList (g, itemLabels, listIndex);
        int numItems = itemLabels.length;
        int itemSpacing = itemHeight + 1;
        int menuHeight = itemSpacing * numItems + curveOffset (width);
        boolean scrolling = false;
        // Same fit test and spacing as drawList with a title row on top.
        if (menuHeight + itemHeight > bottom)
        {
            scrolling = true;
            numItems = (bottom - curveOffset (width) - itemHeight) / itemSpacing;
            itemSpacing = (bottom - curveOffset (width) - itemHeight) / numItems;
            menuHeight = numItems * itemSpacing + curveOffset (width);
        }
        // menuHeight is reused as the baseline of the current row.
        menuHeight = itemHeight + (itemHeight + (bottom - menuHeight - itemHeight) / 2);
        for (int index = scrollPos; index < scrollPos + numItems; menuHeight += itemSpacing, ++index)
            if (settings [336 + index] != 0)
            {
                // Icon 46 goes after the label's last letter, or before its first letter when it
                // would pass the right edge or the scroll bar.
                int left = scrollOffsets [index][scrollOffsets [index].length - 1] + charWidth (itemLabels [index].charAt (itemLabels [index].length() - 1), 1);
                if (left + iconWidth (46) > width - (scrolling ? 4 : 0))
                    left = scrollOffsets [index][0] - iconWidth (46) - 1;
                drawIcon (g, 46, left, menuHeight + curveOffset (left) - itemHeight, Graphics.TOP | Graphics.LEFT);
            }
    }


    /**
     *  User selected a track
     */
    public final void updateTrackList ()
    {
        scrollList (itemLabels, listIndex);
        if (nextState < 0)
            switch (keyCode)
            {
            case -11:
            case -7:
                // Back keeps the highlighted row so the list reopens there.
                TrackModel.selectedTrack = listIndex;
                nextState = 2;
                break;

            case 1:
                listIndex = (listIndex + 24 - 1) % 24;
                break;

            case 6:
                listIndex = (listIndex + 1) % 24;
                break;

            case 8:
                // pendingRecord is -1 - row, so row 0 gives -1, which updateTrackLoad loads as
                // built-in track 0.
                pendingRecord = -1 - listIndex;
                //	Show the message once before the first track is played
                if ((settings [5] == 0) && !unlockShown)
                {
                    nextState = 16;
                    unlockShown = true;
                }
                else
                    nextState = 9;
                break;
            }
    }


    /* ----- Multi-threaded updates ----- */

    /**
     *  Run selected web action
     */
    public final void run ()
    {
    	//  Upload the current track
        if (state == 51)
            uploadTrack ();

        //  Download the selected track
        else if (state == 52)
            downloadTrack ();

        //  Rate a track online
        else if (state == 53)
            rateTrack ();

        //  Fetch a track listing
        else if (state == 54)
            fetchTrackList ();
    }


    /**
     *  Download a single track.
     */
    public final static void downloadTrack ()
    {
        // retry is copied before the blocking request; if the user cancels meanwhile the copy no
        // longer matches and the result is dropped.
        int retry = retryCount;
        String name = readString (54);
        String url = "www.tracks.example/linerider/track.aspx?name=" + name;
        byte []result = httpGet (url, retry);
        if (retry != retryCount)
            ;
        //  Check if we got anything
        else if ((result == null) || (result.length <= 2) || (result [0] != 'O') || (result [1] != 'K'))
            nextState = 11;
        else
        {
            // The name is kept in string 101 for the rating list and messages 47 and 49.
            writeString (readString (54), 101);
            // A good reply is "OK", one more byte, then track data; the first three bytes are
            // skipped, so a 3-byte reply gives empty data.
            byte data[] = new byte [result.length - 3];
            System.arraycopy (result, 3, data, 0, data.length);
            try
            {
                TrackModel.load (data);
                // shared marks a downloaded track, which gives the game menu its rating row.
                TrackModel.shared = true;
                menuId = 0;
                selectedItem = 0;
                TrackModel.mode = 2;
                nextState = 1;
            }
            catch (Exception e)
            {
                nextState = 11;
            }
        }
    }


    /**
     *  Rate selected track
     */
    public final static void rateTrack ()
    {
        int retry = retryCount;
        // Row 0 of the rating list sends 5, row 5 sends 0.
        int rating = 5 - listIndex;
        String url = "www.tracks.example/linerider/rate.aspx?rt=" + rating + "&name=" + readString (101);
        // The id kept in string 7, if any, goes with the request.
        if (readString (7).length() > 0)
            url += "&id=" + readString (7);
        byte result[] = httpGet (url, retry);
        if (retry != retryCount)
            ;
        //  Check if we got anything
        else if ((result == null) || (result.length < 2) || (result [0] != 'O') || (result [1] != 'K'))
            nextState = 11;
        else
        {
            //  Keep the id the server returns if we don't have one yet
            if (readString (7).length() <= 0)
            {
                String id = new String ();
                for (int index = 0; index < result.length; ++index)
                    id = id + (char)result [index];
                // The id is the reply after its first three characters and is stored only when
                // none was kept; a reply of 3 or fewer characters stores an empty id.
                id = (id.length() > 3) ? id.substring (3) : "";
                writeString (id, 7);
            }
            nextState = 49;
        }
    }


    /**
     *  Fetch one page of the track listing.
     */
    public final static void fetchTrackList ()
    {
        int retry = retryCount;
        // sort is the chosen menu row minus one.
        String url = "www.tracks.example/linerider/tracks.aspx?sort=" + (selectedItem - 1);
        // Rows whose action is 43 add the two search fields from form 43.
        if (menuTable [menuId][selectedItem][1] == 43)
            url += "&name=" + readString (195) + "&nick=" + readString (242);
        // Page number and a page size of 20.
        url += "&p=" + currentPage + "&c=" + 20;
        byte result[] = httpGet (url, retry);
        if (retry != retryCount)
            ;
        //  Check if we got anything
        else if ((result == null) || (result.length < 2) || (result [0] != 'O') || (result [1] != 'K'))
            nextState = 11;
        else
        {
            //  Convert bytes back to string
            String listing = "";
            // Each byte becomes one char of the listing.
            for (int index = 0; index < result.length; ++index)
                listing += (char)result [index];

            try
            {
                //  Total number of tracks found
                totalRecords = Integer.parseInt (listing.substring (3, listing.indexOf ('|', 3)));

                // The count is parsed from after "OK" and one separator up to the first '|'; zero
                // or less leaves a null list for the no-results page.
                if (totalRecords <= 0)
                    itemLabels = null;
                else
                {
                    //  Reset list
                    scrollOffsets = null;

                    // Track rows on this page plus pagers: with 45 tracks, page 3 has min(20, 45 -
                    // 40) = 5 tracks and a previous pager, 6 rows, while page 2 has 20 tracks and
                    // both pagers, 22 rows.
                    int last = Math.min (20, totalRecords - (currentPage - firstPage) * 20);

                    //  Add pagers
                    if (currentPage > firstPage)
                        ++ last;
                    if ((currentPage - firstPage + 1) * 20 < totalRecords)
                        ++ last;
                    itemLabels = new String [last];
                    authors = new String [last];
                    ratings = new int [last];
                    voteCounts = new int [last];
                    // Track entries start on the line after the header.
                    int cursor = listing.indexOf ('\n', 0) + 1;
                    for (int index = 0; index < last; ++index)
                    {
                        //  Place pager first then last if needed
                        if ((index == 0) && (currentPage > firstPage))
                        {
                            itemLabels [0] = text (85);
                            voteCounts [0] = 0;
                        }
                        else if ((index == last - 1) && ((currentPage - firstPage + 1) * 20 < totalRecords))
                        {
                            itemLabels [index] = text (86);
                            voteCounts [index] = 0;
                        }

                        //  Each entry is name|author|votes|, followed by the rating total when there are votes
                        else
                        {
                            int boundary = listing.indexOf ('|', cursor);
                            itemLabels [index] = listing.substring (cursor, boundary);
                            int next = boundary + 1;
                            boundary = listing.indexOf ('|', next);
                            authors [index] = listing.substring (next, boundary);
                            next = boundary + 1;
                            boundary = listing.indexOf ('|', next);
                            voteCounts [index] = Integer.parseInt (listing.substring (next, boundary));
                            // The rating total is present only when votes are above zero.
                            if (voteCounts [index] > 0)
                            {
                                next = boundary + 1;
                                boundary = listing.indexOf ('|', next);
                                ratings [index] = Integer.parseInt (listing.substring (next, boundary));
                            }
                            // The next entry starts after the next newline.
                            cursor = listing.indexOf ('\n', next) + 1;
                        }
                    }
                }
                nextState = 50;
            }
            catch (Exception e)
            {
                // A malformed listing, or any parse error, shows message state 11.
                nextState = 11;
            }
        }
    }


    /**
     *  HTTP get helper
     */
    public final static byte[] httpGet (String url, int retry)
    {
        byte []result;
        HttpConnection connection = null;
        InputStream input = null;
        int count = 0;
        // Reset per request and compared with the content length at the end.
        bytesRead = 0;
        // Spaces become %20, so "a b c" turns into "a%20b%20c"; each step searches the rewritten
        // url again.
        for (int position = url.indexOf (' '); position >= 0; position = (url = url.substring (0, position) + "%20" + url.substring (position + 1)).indexOf (' '));
        try
        {
            // The content length is read first, -1 when the server doesn't give one; a cancel seen
            // here closes the connection without reading.
            count = (int)(connection = (HttpConnection)Connector.open ("http://" + url, Connector.READ, true)).getLength ();

            //  Give up if the request was abandoned
            if (retry != retryCount)
                try
                {
                    connection.close ();
                    return null;
                }
                catch (Exception e)
                {
                    return null;
                }
            input = connection.openInputStream ();

            byte []buffer = new byte [1024];
            ByteArrayOutputStream output = new ByteArrayOutputStream ();
            int numRead = 1;
            // Reads 1 KB chunks until end of stream or a cancel, yielding between reads so other
            // threads run.
            while ((numRead > 0) && (retry == retryCount))
            {
                if (((numRead = input.read (buffer)) > 0) && (retry == retryCount))
                {
                    bytesRead += numRead;
                    output.write (buffer, 0, numRead);
                }
                Thread.yield ();
            }
            result = output.toByteArray ();
        }
        catch (Exception ex)
        {
            result = null;
        }
        // Each close is tried on its own, so a null stream or a failed close doesn't replace the
        // result.
        try
        {
            input.close ();
        }
        catch (Exception ex)
        {
        }
        try
        {
            connection.close ();
        }
        catch (Exception ex)
        {
        }
        //  Incomplete download
        if (bytesRead < count)
        {
            // With a known length, fewer bytes than promised, from an early end or a cancel, give
            // null; an unknown length skips this check.
            result = null;
        }

        return result;
    }


    /**
     *  Upload current track and get a reference code back.
     */
    public final static void uploadTrack ()
    {
        int retry = retryCount;

        //  Serialize the track
        ByteArrayOutputStream buffer = new ByteArrayOutputStream ();
        DataOutputStream output;
        // The track is serialised before any network work.
        TrackModel.save (output = new DataOutputStream (buffer));
        byte[] trackData = buffer.toByteArray ();
        try
        {
            buffer.close ();
        }
        catch (Exception ex)
        {
        }
        try
        {
            output.close ();
        }
        catch (Exception ex)
        {
        }

        boolean error;
        HttpConnection connection = null;
        OutputStream outputStream = null;
        try
        {
            //  Build server URL
            String url = "http://www.tracks.example/linerider/upload.aspx?name=" + readString (54) + "&nick=" + readString (148) + (readString (7).length() > 0 ? "&id=" + readString (7) : "");
            // Same space escaping as httpGet; the id in string 7 is sent when one is kept.
            for (int position = url.indexOf (' '); position >= 0; position = (url = url.substring (0, position) + "%20" + url.substring (position + 1)).indexOf (' '));
            // Opened for reading and writing, and sent as a POST of raw bytes.
            connection = (HttpConnection)Connector.open (url, Connector.READ_WRITE, true);
            connection.setRequestMethod (HttpConnection.POST);
            connection.setRequestProperty ("Content-Type", "application/octet-stream");
            outputStream = connection.openOutputStream ();
            outputStream.write (trackData);
        }
        catch (Exception ex)
        {
        }
        // Errors above are swallowed; if opening failed, the null connection below throws and
        // counts as an error.
        try
        {
            outputStream.close ();
        }
        catch (Exception ex)
        {
        }

        //  Read the server's answer
        InputStream input = null;
        try
        {
            if (retry != retryCount)
            {
                try
                {
                    connection.close ();
                    return;
                }
                catch (Exception ex)
                {
                    return;
                }
            }
            input = connection.openInputStream ();
            byte answer[] = new byte[2048];
            int length = 1;
            int index = 0;
            long startTime = System.currentTimeMillis ();
            // Reads up to 2 KB of reply, stopping at end of stream, on a cancel, or after 10
            // seconds.
            while ((length > 0) && (index < answer.length) && (retry == retryCount) && (startTime + 10000L > System.currentTimeMillis ()))
            {
                if ((length = input.read (answer, index, answer.length - index)) > 0)
                    index += length;
                Thread.yield ();
            }
            String reply = new String();
            for (int i = 0; i < index; ++i)
                reply = reply + (char)answer [i];
            int position;
            // A reply containing "OK|" succeeds and carries an id up to the next '|', stored only
            // when none is kept.
            if ((position = reply.indexOf ("OK|")) >= 0)
            {
                error = false;
                if (readString (7).length() <= 0)
                {
                    int start = position + "OK|".length();
                    writeString (reply.substring (start, reply.indexOf ('|', start)), 7);
                }
            }
            else
            {
                position = reply.indexOf ("ER|");
                error = true;
                if (position >= 0)
                {
                    int start = position + "ER|".length();
                    int span = reply.indexOf ('|', start);
                    // After "ER|", a field longer than 7 characters is taken as an id, stored if
                    // none is kept, and skipped; the first character after it then picks message
                    // 45 for '1' or 46 for '2'.
                    if (start + 7 < span)
                    {
                        if (readString (7).length() <= 0)
                        {
                            writeString (reply.substring (start, span), 7);
                        }
                        start = span + 1;
                    }
                    if (reply.charAt (start) == '1')
                        nextState = 45;
                    if (reply.charAt (start) == '2')
                        nextState = 46;
                }
            }
        }
        catch (Exception ex)
        {
            error = true;
        }
        try
        {
            input.close ();
        }
        catch (Exception ex)
        {
        }
        try
        {
            connection.close ();
        }
        catch (Exception ex)
        {
        }
        // A cancelled upload sets nothing; success shows state 44; other failures show state 11
        // unless an error code already chose a message or the state has moved on from 51.
        if (retry != retryCount)
            ;
        //  The upload worked
        else if (!error)
        {
            nextState = 44;
        }

        //  Something went wrong with the upload
        else
        {
            // Fails to state 11 only when no message was chosen and the upload screen is still
            // showing.
            if ((nextState < 0) && (state == 51))
                nextState = 11;
        }
    }


    /* ----- Text messages ----- */

    /**
     *  Show the error message but stay in the current state
     */
    public final static void showSending ()
    {
        // openTextScreen forces state to 3; restoring it keeps handleKey calling checkLicense for
        // states 76 and 81 while paintScreen shows the text page with both soft keys hidden.
        int temp = state;
        openScreen (223, 105, -1, -1, -1, -1);
        state = temp;
    }


    /**
     *  Send the unlock or tell-a-friend message
     */
    public final static void checkLicense ()
    {
        // Does its work only when frame is 1.
        if (frame == 1)
        {
            if (state == 76)
            {
                //  Number and game code come from the application properties
                String value = LineRider.midlet.getAppProperty ("NumberName");
                // A NumberName property, when set, names the property that holds the number,
                // otherwise SMSNumber is read; the game code is found the same way through
                // GameCodeName and SMSGameCode.
                String number = LineRider.midlet.getAppProperty (value == null ? "SMSNumber" : value);
                value = LineRider.midlet.getAppProperty ("GameCodeName");
                // When Assets.verify returns true, settings[6] is set and unlockLevels runs;
                // otherwise state 77 follows.
                if (Assets.verify (number, LineRider.midlet.getAppProperty (value == null ? "SMSGameCode" : value)))
                {
                    settings [6] = 1;
                    unlockLevels ();

                    // Menu 12 has no rows in menuTable, so the menu goes back to the top.
                    if (menuId == 12)
                    {
                        menuId = 0;
                        selectedItem = 0;
                    }
                    int [][] tmp;
                    // Appends {1, -2} as menu 0's last row, which back on the top menu opens, and
                    // points row 2 at sub-menu 5 when its text id is 53.
                    System.arraycopy (menuTable [0], 0, tmp = new int [menuTable [0].length + 1][], 0, menuTable [0].length);
                    menuTable [0] = tmp;
                    menuTable [0][menuTable [0].length - 1] = new int[]{1, -2};
                    if (menuTable [0][2][0] == 53)
                        menuTable [0][2][1] = -5;

                    nextState = 78;
                }
                else
                    nextState = 77;
            }

            else
            {
                String message = replaceTag (text (228), "<link>", LineRider.midlet.getAppProperty ("G4RT-Friend"));
                // Fills <link> in text 228 from the G4RT-Friend property and passes it to
                // Assets.verify with "+7" put before string 289; true shows state 82, false state
                // 77.
                if (Assets.verify ("+7" + readString (289), message))
                    nextState = 82;
                else
                    nextState = 77;
            }
        }
    }


    /* ----- More games screen ----- */

    /**
     *  Show the logo, text and music from the assets.
     */
    public final void enterMoreGames ()
    {
        title = Assets.titleText;
        bodyLines = wrapText (Assets.bodyText, width - 4 - 4, 0);

        //  Load embedded logo
        try
        {
            // An empty logo array gives no image; a decode failure leaves logo as it was.
            if (Assets.logoData.length != 0)
                logo = Image.createImage (Assets.logoData, 0, Assets.logoData.length);
            else
                logo = null;
        }
        catch (Exception ex)
        {
        }

        //  Play the music if enabled
        if ((Assets.musicData.length != 0) && (settings [1] == 1))
        {
            // Music plays only when settings[1] is 1; refreshMusic is called before the new MIDI
            // player starts, and any player error is ignored.
            refreshMusic ();
            try
            {
                (music = Manager.createPlayer (new ByteArrayInputStream (Assets.musicData), "audio/midi")).start ();
            }
            catch (Exception ex)
            {
            }
        }
        scrollPos = 0;

        // The first soft key is labelled with Assets.launchUrl itself and the second with text 0.
        setSoftKeyLabels (Assets.launchUrl, text (0));
    }


    /**
     *  Render the more games screen
     */
    public final void drawMoreGames (Graphics g)
    {
        drawClear (g);
        drawTitle (g);

        // The clip keeps scrolled content below the header; it is reset to the full screen at the
        // end.
        g.setClip (0, MainCanvas.headerHeight, width, bottom);

        //  Center the content if it fits, otherwise let it scroll
        int contentHeight = lineHeight * bodyLines.length + (logo == null ? 0 : logo.getHeight ());
        boolean scrolling = contentHeight > (bottom - MainCanvas.headerHeight);
        // Content that fits is centred through a negative scrollPos: a 200 px area and 120 px of
        // content give -40, so drawing starts 40 px below the header.
        if (!scrolling)
            scrollPos = -(bottom - MainCanvas.headerHeight - contentHeight) / 2;
        else
        {
            // Content that doesn't fit may scroll until its end meets the bottom.
            scrollPos = Math.min (scrollPos, contentHeight - (bottom - MainCanvas.headerHeight));
            drawScrollbar (g, width, MainCanvas.headerHeight, bottom - MainCanvas.headerHeight, scrollPos, bottom - MainCanvas.headerHeight, contentHeight);
        }

        int textTop = MainCanvas.headerHeight - scrollPos;
        if (logo != null)
        {
            g.drawImage (logo, width / 2, textTop, Graphics.HCENTER | Graphics.TOP);
            textTop += logo.getHeight () + 1;
        }

        //  Then the text below it
        g.setColor (0x00000000);
        for (int index = 0; index < bodyLines.length; ++index)
        {
            drawText (g, bodyLines [index], width / 2, textTop, Graphics.HCENTER | Graphics.TOP, 0);
            textTop += lineHeight;
        }
        g.setClip (0, 0, width, height);
    }


    /**
     *  Handle keys on the more games screen
     */
    public final void updateMoreGames ()
    {
        // With no key code, gameAction is used, so held directions scroll too.
        int key = keyCode;
        if (key == 0)
            key = gameAction;
        switch (key)
        {
        case -7:
            // Back calls refreshMusic before returning to the menu.
            refreshMusic ();
            nextState = 2;
            break;
        case 1:
            if (scrollPos > 0)
                scrollPos = scrollPos - 1;
            break;
        case 6:
            ++ scrollPos;
            break;
        case 8:
            // Select opens the link only when Assets.launchUrl is set.
            if (Assets.launchUrl != null)
                Assets.openLink ();
            break;
        }
    }
}
