/*
 * Runs one screen of a page-driven state machine: `state.current` picks what each tick, command,
 * label and text block does. `update` loads preload-table sounds in stages on pages 5 and 6, then
 * routes to a next page. `runCommand` moves the car choice, the group/member cursor and the
 * selected row, and starts events through `setCurrentPage` followed by `openPage`. `replaceBlock`
 * and `drawLabel` render from the same shared fields (`selectedCar`, `currentPage`, `groupIndex`,
 * `groupMember`, `selectedIndex`, `loadProgress`). The static `keyLocked` flag, set by script
 * messages, holds pages 23 and 25 until the script clears it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Fields such as `engine`, `state`, `layoutScript` and `textRenderer` are not declared here and
 * are inherited from `GameScreen`.
 */
final class GameScreen2 extends GameScreen {
    /**
     * Id of the event or group being worked on, passed to `engine.setState` and
     * `engine.startEvent`; `runCommand` treats values below 7 as group pages.
     */
    private int currentPage = 0;
    /**
     * Row in the current group's list: 0 is the group itself and 1..groupSize are its members, as
     * `drawLabel` and command 33 read it.
     */
    private int selectedIndex;
    /**
     * Next preload-table entry the loading stage will examine.
     */
    private int scanIndex;
    /**
     * Number of flagged preload entries loaded so far; it drives `loadProgress` between 10 and 60.
     */
    private int readyCount;
    // Loading progress, 0..100
    private int loadProgress;
    /**
     * Number of preload entries whose flags have bit 2 set, counted once when loading starts.
     */
    private int totalCount;
    /**
     * While positive, the loading scan is skipped and this is reduced by the elapsed time of each
     * tick.
     */
    private int waitTime = 0;
    /**
     * Index, within the array last passed to `selectCar` or `selectCarIfChanged`, of the chosen
     * car.
     */
    private byte selectedCarIndex = 0;
    /**
     * Car id currently shown, read by the stat bars, the car name and the top-speed text.
     */
    private byte selectedCar = 0;
    /**
     * Script player ticked on pages 23, 24 and 25.
     */
    private Effects script = new Effects(null, this);
    /**
     * Refreshed from the engine on every paint.
     */
    private int screenWidth = engine.screenWidth();
    private int screenHeight = engine.screenHeight();
    /**
     * Angle in degrees of the arrow drawn for label 20; entering page 5 or 6 sets it back to 60.
     */
    private static int angleDegrees = 60;
    /**
     * Distance from the label origin to the arrow's start point; the arrow runs 7 units further
     * outward.
     */
    private short radius = 30;
    /**
     * Set by command 24 and consumed by command 10 to choose where to go after a progress reset.
     */
    private boolean returnPending;
    /**
     * Group opened elsewhere and waiting to be shown; `loadSelection` consumes it and sets it back
     * to -1.
     */
    public static int openedGroup = -1;
    /**
     * Set and cleared by script message type 2; while true, pages 23 and 25 do not advance.
     */
    private static boolean keyLocked = false;
    /**
     * Music id passed to `playMusic`; it stays -1 until a page that sets it to 0 is entered.
     */
    private int requestCode = -1;

    static {
        // Built at class load and never used
        int[][] table = {
            { 72089, 6553, 0, 0, 6553, 0 },
            { 34078, 7864, 38010, 0, 3276, -6553 },
            { -19005, 7864, 26214, 16384, -3932, -19660 },
            { -29491, 6553, -42598, -6553, 4587, -30801 },
            { -26214, 16384, 52428, 3276, 13107, 0 },
            { -29491, 18350, 29491, 0, 3276, 0 }
        };
    }

    /**
     * Result of the last `getNewlyOpened` call, forced to null when no group is waiting in
     * `openedGroup`.
     */
    private int[] cachedList;
    /**
     * Countdown decremented by `update`; when it reaches zero with `timerRunning` set, the state
     * is restarted.
     */
    private int timeoutRemaining;
    /**
     * Whether expiry of the countdown restarts the state; `isTransitionHeld` reports it.
     */
    private boolean timerRunning;
    /**
     * Car-list index waiting to be committed, or -1 when none is pending.
     */
    private int pendingIndex;
    /**
     * Sign of the last car move; it picks the forward or backward segment in `commitPending`.
     */
    private int pendingDirection;
    /**
     * Group cursor for the distinct-mode pages, kept in 0..unlockedGroupCount()-1 by commands 34
     * and 35.
     */
    private int groupIndex;
    /**
     * Member cursor within the current group's distinct-mode events, kept in
     * 0..getDistinctModeCount(groupIndex)-1.
     */
    private int groupMember;
    private short groupTextIds[];

    /**
     * Starts with no pending car move and with both group cursors on the first entry.
     */
    public GameScreen2(GameCanvas gameCanvas, TextRenderer textSource, SpriteState spriteState, FrameScript frameScript) {
        super(gameCanvas, textSource, spriteState, frameScript);
        new Buffer(256);
        pendingIndex = -1;
        pendingDirection = 0;
        groupIndex = 0;
        groupMember = 0;
        // Seven text ids, one per group index; `unlockedGroupCount` returns at most 7, so
        // `groupIndex` stays inside this array.
        groupTextIds = new short[] {
            280, 281, 282, 283, 284, 285, 286
        };
    }

    /**
     * Sending progress back to 0 makes the next loading tick redo the setup stage.
     */
    public final void init() {
        loadProgress = 0;
    }

    public final void reset() {
        engine.stopMusic();
    }

    /**
     * On the loading pages, progress goes back to 0 so loading restarts from the setup stage. The
     * calling thread then blocks for 500 ms. Music restarts with `requestCode` on every page
     * except 19, which stops music when entered.
     */
    public final void pause() {
        int current = state.current;
        switch(current) {
            default:
                break;

            case 5:
            case 6:
                loadProgress = 0;
                break;
        }
        try {
            Thread.sleep(500L);
        } catch(Exception e) {}
        if (current != 19) {
            engine.playMusic(requestCode);
        }
    }

    /**
     * Releases the asset group passed as 2L and clears the redraw flag.
     */
    public final void resume() {
        GameCanvas.releaseAssets(2L, 0);
        engine.setRedraw(false);
    }

    /**
     * Each tick advances the state first, then the countdown, then runs the work of the current
     * page. Any exception is printed and swallowed, so one failing tick does not stop later ones.
     */
    public final void update(int elapsed) {
        try {
            state.update(elapsed);
            // The countdown only runs while positive. When it expires without `timerRunning`, it
            // simply stops and nothing restarts.
            if (timeoutRemaining > 0) {
                timeoutRemaining -= elapsed;
                if (timeoutRemaining <= 0 && timerRunning) {
                    state.restart();
                    timerRunning = false;
                }
            }
            switch(state.current) {
                default:
                    // By default culling is on; page 24 overrides it and page 11 leaves it as it
                    // was.
                    layoutScript.setCulling(true);
                    break;

                case 20:
                    // Called on every tick for as long as page 20 is current.
                    engine.pauseGame();
                    break;

                case 23:
                    script.update(elapsed, null);
                    // Page 15 is queued on the first tick after the script clears `keyLocked`.
                    if (!GameScreen2.keyLocked) {
                        state.queueGoTo(15);
                    }
                    break;

                case 24:
                    script.update(elapsed, null);
                    // Culling follows whether the event for `currentPage` is open.
                    layoutScript.setCulling(engine.isEventOpen(currentPage));
                    break;

                case 25:
                    script.update(elapsed, null);
                    // Once the script unlocks, the page is set with game type 3 and the return
                    // page is set to 24. Car choice mode 2 picks a random car and starts the event
                    // at once; otherwise the car-select page 22 follows.
                    if (!GameScreen2.keyLocked) {
                        setCurrentPage(currentPage, 3);
                        engine.setReturnPage(24);
                        if (engine.getCarChoiceMode() == 2) {
                            selectedCar = GameCanvas.random();
                            engine.setSelectedCar(selectedCar);
                            setCurrentPage(currentPage, 3);
                            openPage();
                            break;
                        }
                        state.queueGoTo(22);
                    }
                    break;

                // Loading runs in stages keyed on `loadProgress`. Below 10 the counts are set up.
                // From 10 to 59, sounds are loaded one per tick. From 60 to 99 progress jumps to
                // 80 and then to 100 over two ticks. At 100 the next page is chosen.
                case 5:
                case 6:
                    Archive frontend = engine.getArchive();
                    try {
                        // The short sleep and the yield give other threads time on every loading
                        // tick.
                        Thread.sleep(10L);
                    } catch(InterruptedException e) {}
                    Thread.yield();
                    if (loadProgress < 10) {
                        engine.loadImageRange(2);
                        readyCount = 0;
                        totalCount = 0;
                        scanIndex = 0;
                        // `preloadTable` holds pairs: the id at index 2i and the flags at 2i+1.
                        // For entry 3, the id is at 6 and the flags are at 7. Only entries with
                        // flag bit 2 are counted.
                        for (int i = 0; i < engine.preloadCount; i++) {
                            if ((GameCanvas.preloadTable[(i << 1) + 1] & 2L) != 0L) {
                                totalCount++;
                            }
                        }

                        loadProgress = 10;
                    } else if (loadProgress < 60) {
                        if (waitTime > 0) {
                            waitTime -= elapsed;
                        } else {
                            // Check at most one pending entry per tick
                            for (int loaded = 0; loaded <= 0 && scanIndex < engine.preloadCount;) {
                                int entry = scanIndex << 1;
                                int id = (int)GameCanvas.preloadTable[entry];
                                long flags = GameCanvas.preloadTable[entry + 1];
                                boolean failed = false;
                                if ((flags & 2L) != 0L) {
                                    if (Sound.load(frontend, id)) {
                                        loaded++;
                                        readyCount++;
                                    } else {
                                        failed = true;
                                    }
                                }
                                if (!failed) {
                                    scanIndex++;
                                    waitTime = 0;
                                }
                                else break; // a failed load (low memory) is retried on a later tick, not in a tight loop
                            }

                            // With totalCount 8 and readyCount 4, progress is 10 + 200/8 = 35. It
                            // reaches 60 only when every flagged entry has loaded, and a table
                            // with no flagged entries goes straight to 60.
                            if (totalCount > 0) {
                                loadProgress = 10 + (50 * readyCount) / totalCount;
                            } else {
                                loadProgress = 60;
                            }
                        }
                    } else if (loadProgress < 80) {
                        loadProgress = 80;
                    } else if (loadProgress < 100) {
                        loadProgress = 100;
                    } else if (loadProgress >= 100) {
                        // In career or race mode the stored return page is used, with -1 or 0
                        // replaced by page 21. If the career is at least 99% and completion has
                        // not been shown, event 6 and page 24 are forced instead.
                        if (engine.isCareerEvent() || engine.isRaceMode()) {
                            int returnTo = engine.getReturnPage();
                            if (engine.getCareerPercent() >= 99 && !engine.isCompletionShown()) {
                                returnTo = 24;
                                engine.currentEvent = 6;
                                engine.lastCareerEvent = 6;
                                currentPage = 6;
                            }
                            state.queueGoTo(returnTo == -1 || returnTo == 0 ? 21 : returnTo);
                        } else if (engine.getGameType() == 2) {
                            int returnTo = engine.getReturnPage();
                            // In game type 2 the stored return page is used, or the default page
                            // when none is stored.
                            state.queueGoTo(returnTo == -1 ? getDefaultAction() : returnTo);
                        } else {
                            state.queueGoTo(getDefaultAction());
                        }
                    }
                    break;

                case 22:
                    layoutScript.setCulling(true);
                    break;

                case 11:
                    break;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The screen size is re-read each frame so the state draws over the current area; the sliders
     * are drawn after it, on top.
     */
    public final void paint(Graphics g) {
        screenWidth = engine.screenWidth();
        screenHeight = engine.screenHeight();
        state.draw(g, 0, 0, screenWidth, screenHeight, true);
        engine.drawSliders(g);
    }

    /**
     * Message arguments are read in sequence from the `Effects` stream, so the read order must
     * match the record layout.
     */
    public final void handleMessage(int type, Effects effects) {
        switch(type) {
            default:
                break;

            case 2:
                // Any byte other than 1 unlocks, which lets pages 23 and 25 move on.
                if (Effects.readByte() == 1) {
                    GameScreen2.keyLocked = true;
                } else {
                    GameScreen2.keyLocked = false;
                }
                break;

            case 3:
                // Every field is read for each kind, including the skipped byte and the timer that
                // kinds 0, 1 and 4 ignore, so the whole record is consumed. Unknown kinds consume
                // it and do nothing.
                int textId = Effects.readShort();
                int position = Effects.readByte();
                Effects.readByte();
                int stage = Effects.readByte();
                int kind = Effects.readByte();
                int timer = Effects.readInt();
                switch(kind) {
                    // Kinds 0 and 1 differ only in the final flag, as do kinds 2 and 3; only kinds
                    // 2 and 3 pass the script's timer.
                    case 0:
                        engine.startSlideBack(textId, position, stage, 0x41020, false);
                        break;

                    case 1:
                        engine.startSlideBack(textId, position, stage, 0x41020, true);
                        break;

                    case 2:
                        engine.startSlide(textId, position, stage, timer, false);
                        break;

                    case 3:
                        engine.startSlide(textId, position, stage, timer, true);
                        break;

                    case 4:
                        engine.startSlideForced(textId, position, stage, 0x41020);
                        break;
                }
                break;

            case 4:
                int slider = Effects.readByte();
                // The slider number comes from the script and its state is set to 5.
                engine.setSliderState(slider, 5);
                break;
        }
    }

    /**
     * Runs per-page setup when a page is entered; pages not listed need none.
     */
    public final void enterPage(int key) {
        switch(key) {
            default:
                break;

            case 5:
                angleDegrees = 60;
                engine.loadImageRange(8);
                break;

            case 6:
                angleDegrees = 60;
                engine.requestRedraw();
                break;

            case 7:
            case 9:
                requestCode = 0;
                engine.playMusic(requestCode);
                break;

            case 10:
                // The list cursor is reset only when arriving from page 7 or 9.
                if (state.previousPage == 7 || state.previousPage == 9) {
                    state.resetCursor(state.getListId(10));
                }
                break;

            case 11:
                // Entering the garage resets the group cursors, offers car ids 0 to 3, and selects
                // id 0 with `selectCar`, which resets the layout timers even if the car is
                // unchanged.
                groupMember = 0;
                groupIndex = 0;
                requestCode = 0;
                engine.playMusic(requestCode);
                byte cars[] = new byte[4];
                for (int j = 0; j <= 3; j++) {
                    cars[j] = (byte)j;
                }

                engine.setCarChoices(cars);
                selectCar(cars, (byte)0);
                state.resetCursor(state.getListId(key));
                break;

            case 13:
                GameCanvas.resetAboutPage();
                break;

            case 14:
                GameCanvas.resetHelpPage();
                break;

            case 19:
                engine.stopMusicIf(true);
                break;

            case 22:
                // In random mode the event starts at once. Otherwise the saved choices are
                // restored and the cursor ends on the last saved car: for saved cars {0,1,2,3} it
                // ends with index 3 and car 3. The layout timers reset only when a call changes
                // the car.
                if (engine.getCarChoiceMode() == 2) {
                    selectedCar = GameCanvas.random();
                    engine.setSelectedCar(selectedCar);
                    setCurrentPage(currentPage, 3);
                    openPage();
                } else {
                    byte savedCars[] = engine.getCarChoices();
                    // no car list saved yet (the garage, page 11, saves one): start from the event's allowed cars
                    if (savedCars == null) savedCars = engine.getAllowedCars();
                    engine.setCarChoices(savedCars);
                    engine.setCarChoices(savedCars);
                    selectCarIfChanged(engine.getAllowedCars(), (byte)0);
                    selectCarIfChanged(savedCars, (byte)(savedCars.length - 1));
                }
                break;

            case 23:
                Effects.play(25);
                break;

            case 24:
                // The final `currentEvent` and `currentPage` come from the engine's current group
                // and event. The row selection goes back to the group itself.
                if (engine.lastCareerEvent <= 6) {
                    currentPage = engine.lastCareerEvent;
                } else {
                    currentPage = engine.getOwnerGroupOf(engine.lastCareerEvent);
                    engine.currentEvent = (byte)currentPage;
                }
                selectedIndex = 0;
                requestCode = 0;
                engine.playMusic(requestCode);
                engine.currentEvent = engine.getCurrentGroup();
                currentPage = engine.getCurrentEvent();
                break;

            case 25:
                // `slotMap` holds two values per event, and the second one is the effect to play:
                // event 3 reads index 7.
                Effects.play(LookupTables.slotMap[(engine.getCurrentEvent() << 1) + 1]);
                break;
        }
    }

    public final void onPageReady(int item) {
        // Leaving page 19 when it becomes ready queues the default page, pauses the game and marks
        // the menu open.
        switch(state.current) {
            default:
                break;

            case 19:
                state.queueGoTo(getDefaultAction());
                engine.setPaused(true);
                engine.menuOpen = true;
                break;
        }
        switch(state.current) {
            default:
                break;

            case 21:
                loadSelection();
                break;

            case 24:
                loadSelection();
                // The completion page 48 is queued at most once, since `markCompletionShown` makes
                // later checks fail.
                if (engine.getCareerPercent() >= 99 && !engine.isCompletionShown()) {
                    engine.markCompletionShown();
                    state.queueGoTo(48);
                }
                break;
        }
        // Pages with a list start a countdown that will not restart the state when it runs out.
        if (state.getListId(item) != -1) {
            setCountdown(false);
        }
    }

    /**
     * Commits a car move that is still pending when a segment finishes.
     */
    public final void onSegmentDone() {
        if (pendingIndex != -1) {
            commitPending();
        }
    }

    public final boolean isScreenPaused() {
        return false;
    }

    public final int getEntryMode(int index) {
        return -2;
    }

    /**
     * Returns -5 whenever the state is busy, -1 for indexes 2, 3, 4, 43 and 44, and -3 for all
     * others.
     */
    public final int getExitMode(int index) {
        if (state.isBusy()) {
            return -5;
        }
        switch(index) {
            default:
                return -3;

            case 2:
            case 3:
            case 4:
                return -1;

            case 43:
            case 44:
                return -1;
        }
    }

    /**
     * Reports true from `holdTransition` until the countdown runs out in `update`.
     */
    public final boolean isTransitionHeld() {
        return timerRunning;
    }

    /**
     * Starts a running countdown of 600 elapsed units; on expiry `update` calls `state.restart`.
     */
    public final void holdTransition() {
        setCountdown(true);
    }

    /**
     * Always resets the layout timers; `index` must be a valid position in `values`.
     */
    private void selectCar(byte values[], byte index) {
        selectedCarIndex = index;
        byte value = values[selectedCarIndex];
        layoutScript.resetTimers();
        selectedCar = value;
    }

    /**
     * Records the index either way but resets the timers only when the car actually changes.
     */
    private void selectCarIfChanged(byte values[], byte index) {
        selectedCarIndex = index;
        byte value;
        if ((value = values[selectedCarIndex]) != selectedCar) {
            layoutScript.resetTimers();
            selectedCar = value;
        }
    }

    /**
     * Keeps `currentPage` and the engine state in step; `gameType` is passed through unchanged (3
     * for career pages, 2 for command 25).
     */
    private void setCurrentPage(int page, int gameType) {
        currentPage = page;
        engine.setState(gameType, currentPage);
    }

    /**
     * Starts whatever `currentPage` holds, so every caller runs `setCurrentPage` first.
     */
    private void openPage() {
        engine.startEvent(currentPage);
    }

    /**
     * When a group is waiting, it becomes the current event and page and segment 15 plays. The
     * engine indexes are reset in every case, and the method always returns false.
     */
    private boolean loadSelection() {
        cachedList = engine.getNewlyOpened();
        // Only a newly opened group (openedGroup 0..6) is shown; member events alone leave the map as it is
        if (openedGroup < 0) cachedList = null;
        if (cachedList != null) {
            engine.currentEvent = (byte)openedGroup;
            openedGroup = -1;
            currentPage = engine.currentEvent;
            engine.lastCareerEvent = currentPage;
            state.playSegment(15);
        }
        engine.resetIndexes();
        return false;
    }

    /**
     * Input is dropped while the state waits; otherwise both the state and the layout get channel
     * 0 of the key values.
     */
    public final void handleKeys(int index, int values[]) {
        if (state.isWaiting()) {
            return;
        } else {
            state.handleInput(0, values);
            layoutScript.setScrollFlags(0, values);
            return;
        }
    }

    /**
     * Fills a fresh buffer from the renderer through `replaceBlock`.
     */
    public final Buffer getBlock(int id) {
        return replaceBlock(id, textRenderer.nextBuffer());
    }

    /**
     * Several cases return renderer text or a new buffer instead of `buffer`, so callers must use
     * the returned value.
     */
    public final Buffer replaceBlock(int id, Buffer buffer) {
        switch(id) {
            default:
                return engine.getLabelText(id, buffer);

            case 3:
                return engine.getTitleText(state.current);

            case 5:
                // Pips drawn from `loadProgress` in the range 0 to 100.
                return GameCanvas.buildPips(loadProgress, buffer);

            case 10:
                buffer.append(textRenderer.getText(157));
                return buffer;

            case 11:
                buffer.append(textRenderer.getText(156));
                return buffer;

            case 24:
                // A locked event shows text 192 with the tour number and 100 minus the required
                // progress: a requirement of 40 shows 60. An unwon tour header shows the tour
                // name; otherwise a single space is shown.
                if (engine.getCareerPercent() < engine.getRequiredProgress(engine.currentEvent)) {
                    Buffer args[];
                    (args = new Buffer[2])[0] = textRenderer.getText(GameCanvas.getTourNumberTextId(engine.getCurrentGroup()));
                    args[1] = new Buffer((new StringBuffer()).append("").append(100 - engine.getRequiredProgress(engine.currentEvent)).toString());
                    buffer.append(textRenderer.getText(192).format(args));
                } else if (engine.isTourHeader() && !engine.isEventWon(engine.getCurrentEvent())) {
                        buffer.append(textRenderer.getText(GameCanvas.getTourNameTextId(engine.getCurrentGroup())));
                } else {
                    buffer.appendString(" ");
                }
                return buffer;
                
            case 37:
            	// Group name for the distinct-mode cursor; member names come from case 38.
            	return textRenderer.getText(groupTextIds[groupIndex]);
            case 38:
            	return textRenderer.getText(GameCanvas.identity(engine.getEventTrackNameId(engine.getDistinctModeEvent(groupIndex, groupMember))));

            case 9:
                // Cases 9 and 25 produce the same tour-number text.
                return textRenderer.getText(GameCanvas.getTourNumberTextId(engine.getThemeOf(engine.getCurrentEvent())));
            case 25:
                return textRenderer.getText(GameCanvas.getTourNumberTextId(engine.getThemeOf(engine.getCurrentEvent())));
            case 8:
                buffer.append(textRenderer.getText(GameCanvas.getTourNameTextId(engine.getCurrentGroup())));
                return buffer;

            case 17:
                return textRenderer.getText(engine.getCarNameId(selectedCar));

            case 18:
                return ResourceLoader.makeLabel(0, 0, null);

            case 19:
                return ResourceLoader.makeLabel(1, 0, null);

            case 20:
                return ResourceLoader.makeLabel(2, 0, null);

            case 21:
                return ResourceLoader.makeLabel(3, 0, null);

            case 22:
                return ResourceLoader.makeLabel(4, 0, null);

            case 35:
                // The top gear's value is scaled by the speed factor and shifted right by 12: a
                // product of 409600 shows as 100. Unit text 247 follows.
                int ramp = GameCanvas.getTopSpeedFactor(0, selectedCar);
                buffer.append(FixedMath.mul(engine.getGearTop(selectedCar, (byte)(engine.getGearCountAt(selectedCar) - 1)), ramp) >> 12);
                buffer.appendString(" ");
                buffer.append(textRenderer.getText(247));
                return buffer;

            case 49:
                buffer.append(engine.getTotalStars());
                buffer.appendString("/");
                buffer.append(engine.getMaxStars());
                return buffer;

            case 50:
                buffer.append(textRenderer.getText(GameCanvas.getTourNumberTextId(unlockedGroupCount() - 1)));
                return buffer;

            case 48:
                // Career percent still missing: at 73% this shows 27; case 63 shows the same after
                // " :".
                buffer.append(100 - engine.getCareerPercent());
                return buffer;

            case 63:
                buffer.appendString(" :");
                return buffer.append(100 - engine.getCareerPercent());

            case 45:
                buffer.appendString(" : ");
                buffer.append(engine.getTourStars(engine.getCurrentGroup()));
                buffer.appendString("/");
                // The maximum is 3 stars per event, counting the group header plus its members: a
                // group size of 4 gives 15.
                buffer.append((engine.getGroupSize(engine.getCurrentEvent()) + 1) * 3);
                return buffer;
        }
    }

    /**
     * Always restarts the countdown at 600; `running` only decides whether expiry restarts the
     * state.
     */
    private void setCountdown(boolean running) {
        timeoutRemaining = 600;
        timerRunning = running;
    }

    public final int mapFrameId(int menuId) {
        return menuId;
    }

    public final int mapListId(int menuId) {
        return menuId;
    }

    /**
     * Returns -1 only for menu 4 while the career is below the current event's requirement, and 0
     * in every other case.
     */
    public final int getNestedFrameTime(int menuId) {
        switch(menuId) {
            default:
                return 0;

            case 4:
                if (engine.getCareerPercent() < engine.getRequiredProgress(engine.getCurrentEvent())) {
                    return -1;
                }
                break;
        }
        return 0;
    }

    public final void drawFrame(Graphics g, int item, int left, int top, int right, int bottom) {
    }

    /**
     * Draws the custom label items; any item not listed draws nothing.
     */
    public final void drawLabel(Graphics g, int item, int x, int y) {
        switch(item) {
            default:
                return;

            case 20:
                g.setColor(0xff0000);
                // 0.0174532925 is π/180, which turns the degrees into radians. At 60° with radius
                // 30, int truncation gives a start of (x+15, y+25) and an end of (x+18, y+32).
                GameCanvas.drawArrow(g, (int)(radius * Math.cos(angleDegrees * 0.0174532925D)) + x, (int)(radius * Math.sin(angleDegrees * 0.0174532925D)) + y, (int)((radius + 7) * Math.cos(angleDegrees * 0.0174532925D)) + x, (int)((radius + 7) * Math.sin(angleDegrees * 0.0174532925D)) + y);
                return;

            case 2:
                return;

            case 9:
                // Items 9 to 12 use the same bar call, each with its own base and current stat for
                // `selectedCar`.
                int progressB = GameCanvas.getAccelLevel(selectedCar);
                GameCanvas.drawBars(g, x, y, engine.getBaseAccelLevel(selectedCar), progressB, 5, false);
                return;

            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            {
            	int row;
            	int textId;
            	int slot;
	            // Items 35 to 39 map to rows 0 to 4 and are drawn only for a won tour header. Rows
	            // beyond the group's size are skipped, and row 0 is the group itself.
	            if(engine.isTourHeader() && engine.isEventWon(engine.getCurrentEvent()) && (row = item - 35) < engine.getGroupSize(engine.getCurrentGroup()) + 1)
	            {
	            	slot = row != 0 ? engine.getGroupMember(engine.getCurrentGroup(), row - 1) : engine.getCurrentGroup();
	            	textId  = GameCanvas.identity(engine.getEventTrackNameId(slot));
	            	int flags = 1;
	            	// Highlight the selected row
	            	if(selectedIndex == row)
	            	{
	            		// The selected row gets a 15-pixel band across the full width and flags 0;
	            		// other rows use flags 1.
	            		g.setColor(0x4b4b4b);
	            		g.fillRect(0, y + 2, screenWidth, 15);
	            		flags = 0;
	            	}
	            	
	            	
	            	textRenderer.drawText(	textId,
	            			flags,
	            			x,      y + 2,
	            			20);
	            }
	            return;
            }
            case 3:
                return;

            case 4:
                return;

            case 7:
                // The locked text 190 is drawn only while the career is short of the event's
                // requirement.
                if (engine.getCareerPercent() < engine.getRequiredProgress(engine.getCurrentEvent())) {
                    textRenderer.drawText(190, 0, x, y, 17);   
                    return;
                } else {
                    return;
                }

            case 10:
                int progressC = GameCanvas.getNitroLevel(selectedCar);
                GameCanvas.drawBars(g, x, y, engine.getBaseNitroLevel(selectedCar), progressC, 5, false);
                return;

            case 11:
                int progressD = GameCanvas.getProgressD(selectedCar);
                GameCanvas.drawBars(g, x, y, engine.getValueG(selectedCar), progressD, 5, false);
                return;

            case 12:
                int progressE = GameCanvas.getProgressE(selectedCar);
                GameCanvas.drawBars(g, x, y, engine.getValueI(selectedCar), progressE, 5, false);
                return;
        }
    }

    /**
     * Item 3 is enabled only after an event has been won; all others are always enabled.
     */
    public final boolean isEnabled(int item) {
        switch(item) {
            default:
                return true;

            case 3:
                return engine.hasWonEvent();
        }
    }

    /**
     * When `selectedCar` is not in the allowed list, `index` ends at `count`, so a step of +1
     * wraps to 0 and -1 gives count-1. With 4 cars at index 3, step +1 gives 4, which wraps to 0.
     * The move is committed only when more than one car is allowed, but the sound plays in every
     * case.
     */
    private void moveSelection(int step) {
        byte cars[] = engine.getAllowedCars();
        int count = cars.length;
        int index;
        for (index = 0; index < count; index++) {
            if (cars[index] == selectedCar) {
                break;
            }
        }

        // Wrap around at both ends
        int next;
        if ((next = index + step) < 0) {
            next = count - 1;
        } else if (next >= count) {
            next = 0;
        }
        if (engine.getAllowedCars().length > 1) {
            pendingIndex = next;
            pendingDirection = step;
            if (pendingIndex != -1) {
                commitPending();
            }
        }
        engine.playSound(3);
    }

    /**
     * Game type 3 reselects only on change. A positive direction plays segment 10 and any other
     * plays 8, and the pending index is then cleared.
     */
    private void commitPending() {
        if (pendingIndex != -1) {
            byte cars[];
            if (engine.gameType == 3) {
                cars = engine.getAllowedCars();
                selectCarIfChanged(cars, (byte)pendingIndex);
            } else {
                cars = engine.getAllowedCars();
                selectCar(cars, (byte)pendingIndex);
            }
            if (pendingDirection > 0) {
                state.playSegment(10);
            } else {
                state.playSegment(8);
            }
            pendingIndex = -1;
        }
    }

    /**
     * Page 7 once any event has been won, page 9 before that.
     */
    private short getDefaultAction() {
        if (engine.hasWonEvent()) {
            return 7;
        }
        return 9;
    }

    /**
     * Dispatches a command id; only commands 5, 6 and 15 read `value`.
     */
    public final void runCommand(int command, short value) {
        switch(command) {
            default:
                return;

            case 5:
                // A value of 0 also turns sound on before going to page 2.
                if (value == 0) {
                    engine.setSoundEnabled(true);
                }
                state.queueGoTo(2);
                return;

            case 6:
                state.queueGoTo(value);
                return;

            case 16:
                moveSelection(1);
                return;

            case 17:
                moveSelection(-1);
                return;

            case 7:
                engine.stepHelpPage(1);
                engine.playSound(3);
                // The layout resets unless the step landed on the last help page; command 8 resets
                // unless it landed on the first.
                if (GameCanvas.helpPage < engine.getHelpPageCount() - 1)
                    layoutScript.reset();
                return;

            case 8:
                engine.stepHelpPage(-1);
                engine.playSound(3);
                if (GameCanvas.helpPage > 0)
                    layoutScript.reset();
                return;

            case 9:
                // From page 24 this goes to page 8, from any other page to the default page.
                if (state.current == 24) {
                    state.queueGoTo(8);
                    return;
                } else {
                    state.queueGoTo(getDefaultAction());
                    return;
                }

            case 20:
                state.queueGoTo(24);
                return;

            case 23:
                // Once the hint has been used this goes straight to page 8; otherwise progress is
                // saved and page 16 follows.
                if (GameCanvas.hintUsed) {
                    state.queueGoTo(8);
                } else {
                    engine.saveProgress();
                    state.queueGoTo(16);
                }
                return;

            case 19:
                loadSelection();
                // After checking for a newly opened group, the pending type is set to 3.
                state.pendingType = 3;
                return;

            case 32:
            	// Moves on only when idle and the next page's event is open. The layout resets
            	// unless the new group is 7, and row 0 is selected.
            	if(state.isIdle() && engine.isEventOpen(currentPage + 1))
            	{
            		currentPage = engine.getNextGroup(currentPage);
            		setCurrentPage(currentPage, 3);
            		engine.lastCareerEvent = currentPage;
                    if(engine.lastCareerEvent != 7)
                    	layoutScript.reset();
            		selectedIndex = 0;
            	}
            	break;
            case 31:
            	// Needs only the idle check. The layout resets unless the new group is 0, and row
            	// 0 is selected.
            	if(state.isIdle())
            	{
            		currentPage =  engine.getPrevGroup(currentPage);
                    setCurrentPage(currentPage, 3);
                    engine.lastCareerEvent = currentPage;
                    if(engine.lastCareerEvent != 0)
                    	layoutScript.reset();
            		selectedIndex = 0;
            	}
                break;

            case 24:
                // Marks the return for command 10 and plays segment 18, but only once the hint has
                // been used.
                if (GameCanvas.hintUsed) {
                    returnPending = true;
                    state.playSegment(18);
                }
                return;

            case 14:
                engine.cycleMusic(!GameCanvas.isMusicOn());
                return;

            case 15:
                // The language is set on both the loader and the engine and saved; on page 0 this
                // also moves to page 1.
                ResourceLoader.setLanguage(value);
                engine.setLanguage(value);
                engine.saveSettings();
                if (state.current != 0) {
                    return;
                } else {
                    state.queueGoTo(1);
                    return;
                }

            case 10:
                // After resetting progress to page 0, a pending return goes to page 16 (after
                // saving) when music is enabled and to page 24 otherwise; without one, the default
                // page follows.
                engine.resetProgress();
                setCurrentPage(0, 3);
                engine.markHintUsed();
                if (returnPending) {
                    returnPending = false;
                    if (GameCanvas.isMusicEnabled()) {
                        engine.saveProgress();
                        state.queueGoTo(16);
                    } else {
                        state.queueGoTo(24);
                    }
                } else {
                    state.queueGoTo(getDefaultAction());
                }
                return;

            case 11:
                engine.pauseGame();
                return;

            case 12:
                engine.setSoundEnabled(true);
                return;

            case 13:
                engine.setSoundEnabled(false);
                return;

            case 22:
                state.queueGoTo(24);
                return;

            case 18:
                // On a group page the chosen car is recorded as picked, the hint is marked used
                // and a random car drives; on member pages the chosen car drives. The event starts
                // either way.
                if (currentPage < 7) {
                    GameCanvas.setPickedCar(selectedCar);
                    engine.markHintUsed();
                    engine.setSelectedCar(GameCanvas.random());
                } else {
                    engine.setSelectedCar(selectedCar);
                }
                setCurrentPage(currentPage, 3);
                openPage();
                break;

            case 21:
                // Switches to game type 2 and opens the garage page 11, whose entry resets the
                // group cursors.
                engine.gameType = 2;
                state.queueGoTo(11);
                return;

            case 25:
                // Starts the distinct-mode event under the group and member cursors as game type
                // 2, returning to the current page.
                engine.setSelectedCar(selectedCar);
                setCurrentPage(engine.getDistinctModeEvent(groupIndex, groupMember), 2);
                engine.setReturnPage(state.current);
                openPage();
                return;

            case 39:
                engine.stepAboutPage(1);
                engine.playSound(3);
                return;

            case 40:
                engine.stepAboutPage(-1);
                engine.playSound(3);
                return;

            case 29:
            	// Row changes only when the current group is won. Moving up from row 0 wraps to
            	// the last row, which is the group size.
            	if(engine.isEventWon(engine.getCurrentGroup())) {
            		--selectedIndex;
            		if(selectedIndex < 0)
            		{
            			selectedIndex = engine.getGroupSize(engine.getCurrentGroup());
            			return;
            		}   
            	}
            	break;
            case 30:
            	if(engine.isEventWon(engine.getCurrentGroup())) {
            		// Moving down wraps with modulo groupSize+1: with size 3, rows run 0 to 3 and
            		// row 3 goes to 0.
            		selectedIndex = ++selectedIndex % (engine.getGroupSize(engine.getCurrentGroup()) + 1);
            		return;
            	}
            	break;
            case 33:
            	// Row 0 picks the group itself and row n picks member n-1.
            	currentPage = selectedIndex == 0 ? engine.getCurrentGroup() : engine.getGroupMember(engine.getCurrentGroup(), selectedIndex - 1);
            	setCurrentPage(currentPage, 3);
            	engine.lastCareerEvent = currentPage;
            	engine.currentEvent = (byte)currentPage;
            	// An unwon tour header with an intro slot and enough progress goes first to page
            	// 25.
            	if(engine.isTourHeader() && LookupTables.slotMap[(engine.getCurrentEvent() << 1) + 1] != -1 && !engine.isEventWon(engine.getCurrentEvent()) && engine.getCareerPercent() >= engine.getRequiredProgress(currentPage))
            	{
            		state.queueGoTo(25);
            		break;
            	}
            	
            	
            	
            	// An event that is not open does nothing.
            	if(!engine.isEventOpen(currentPage))
            		return;
            	
            	// Won events and pages from 7 up replay directly; random mode starts at once and
            	// otherwise car select page 22 follows.
            	if(engine.isEventWon(currentPage) || currentPage >= 7)
	            {
            		
	            	if(engine.getCarChoiceMode() == 2) {
	            		selectedCar = GameCanvas.random();
	            		engine.setSelectedCar(selectedCar);
	            		setCurrentPage(currentPage, 3);
	            		openPage();
	            	}
	            	else
	            	{
		            	setCurrentPage(currentPage, 3);
		            	engine.setReturnPage(state.current);
		           		state.queueGoTo(22);
	            	}
	            } else
	            if(engine.getCareerPercent() >= engine.getRequiredProgress(currentPage))
	            {
	            	 if(engine.isTourHeader() && LookupTables.slotMap[(engine.getCurrentEvent() << 1) + 1] != -1 && !engine.isEventWon(engine.getCurrentEvent())) {
	            		 Effects.play(LookupTables.slotMap[(engine.getCurrentEvent() << 1) + 1]);
	               }
	            	setCurrentPage(currentPage, 3);
		           	engine.setReturnPage(state.current);
	           		if(engine.getCarChoiceMode() == 2)
	            	  {
	            		  selectedCar = GameCanvas.random();
		            	  engine.setSelectedCar(selectedCar);
		            	  setCurrentPage(currentPage, 3);
		            	  openPage();
		            	  break;
	            	  }
		           	state.queueGoTo(22);
	            }
            	break;
            case 34:
            	// Commands 34 and 35 wrap the group cursor within the unlocked groups and reset
            	// the member to 0.
            	if(groupIndex > 0)
            		groupIndex--;
            	else
            		groupIndex = unlockedGroupCount() - 1;
            	groupMember = 0;
            	break;
            case 35:
            	if(groupIndex < unlockedGroupCount() - 1)
            		groupIndex++;
            	else
            		groupIndex = 0;
            	groupMember = 0;
            	break;
            case 36:
            	// Commands 36 and 37 wrap the member cursor within the group's distinct-mode
            	// events.
            	if(groupMember > 0)
            		groupMember--;
            	else
            		groupMember = engine.getDistinctModeCount(groupIndex) - 1;
            	break;
            case 37:
            	if(groupMember < engine.getDistinctModeCount(groupIndex) - 1)
            		groupMember++;
            	else
            		groupMember = 0;
            	break;
            case 38:
            	state.queueGoTo(24);
            	break;
        }
    }
    
    /**
     * Group 0 is always counted, and each of groups 1 to 6 counts when open and its requirement is
     * met. The result is 1 to 7, e.g. 3 when only groups 1 and 2 qualify.
     */
    private int unlockedGroupCount() {
    	int count = 1;
    	for(int index = 1; index < 7; ++index) {
    		if(engine.isEventOpen(index) && engine.getRequiredProgress(index) <= engine.getCareerPercent())
    			++count;
    	}
    	
    	return count;
    }
}
