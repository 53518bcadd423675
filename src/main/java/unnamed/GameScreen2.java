package unnamed;

import javax.microedition.lcdui.Graphics;

final class GameScreen2 extends GameScreen {
    private int currentPage = 0;
    private int selectedIndex;
    private int scanIndex;
    private int readyCount;
    // Loading progress, 0..100
    private int phase;
    private int totalCount;
    private int waitTicks = 0;
    private byte selectedByte = 0;
    private byte selectedValue = 0;
    private Effects messageBox = new Effects(null, this);
    private int screenWidth = engine.getScreenWidth();
    private int screenHeight = engine.getScreenHeight();
    private static int angleDegrees = 60;
    private short radius = 30;
    private boolean returnPending;
    public static int pendingSlot = -1;
    private static boolean keyLocked = false;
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

    private int[] cachedList;
    private int timeoutRemaining;
    private boolean timerRunning;
    private int pendingIndex;
    private int pendingDirection;
    private int subIndex;
    private int subOffset;
    private short menuIds[];

    public GameScreen2(GameCanvas gamecanvas, TextSource textsource, SpriteState spritestate, FrameScript framescript) {
        super(gamecanvas, textsource, spritestate, framescript);
        new Message(256);
        pendingIndex = -1;
        pendingDirection = 0;
        subIndex = 0;
        subOffset = 0;
        menuIds = new short[] {
            280, 281, 282, 283, 284, 285, 286
        };
    }

    public final void init() {
        phase = 0;
    }

    public final void reset() {
        engine.clearSelection();
    }

    public final void pause() {
        int j = state.stage;
        switch(j) {
            default:
                break;

            case 5:
            case 6:
                phase = 0;
                break;
        }
        try {
            Thread.sleep(500L);
        } catch(Exception exception) {}
        if (j != 19) {
            engine.selectItem(requestCode);
        }
    }

    public final void resume() {
        GameCanvas.waitFor(2L, 0);
        engine.setRedraw(false);
    }

    public final void setMode(int i) {
        try {
            state.update(i);
            GameScreen2 gamescreen2 = this;
            if (timeoutRemaining > 0) {
                gamescreen2.timeoutRemaining -= i;
                if (gamescreen2.timeoutRemaining <= 0 && gamescreen2.timerRunning) {
                    gamescreen2.state.reset();
                    gamescreen2.timerRunning = false;
                }
            }
            switch(state.stage) {
                default:
                    resources.setLoading(true);
                    break;

                case 20:
                    engine.pauseGame();
                    break;

                case 23:
                    messageBox.update(i, null);
                    if (!GameScreen2.keyLocked) {
                        state.dispatchKey(15);
                    }
                    break;

                case 24:
                    messageBox.update(i, null);
                    resources.setLoading(engine.isEnabled(currentPage));
                    break;

                case 25:
                    messageBox.update(i, null);
                    if (!GameScreen2.keyLocked) {
                        setCurrentPage(currentPage, 3);
                        engine.setPendingScreen(24);
                        if (engine.getSaveSlot() == 2) {
                            selectedValue = GameCanvas.random();
                            engine.setPage(selectedValue);
                            setCurrentPage(currentPage, 3);
                            openPage();
                            break;
                        }
                        state.dispatchKey(22);
                    }
                    break;

                case 5:
                case 6:
                    GameCanvas gamecanvas = engine;
                    Frontend frontend = gamecanvas.getFrontend();
                    try {
                        Thread.sleep(10L);
                    } catch(InterruptedException interruptedexception) {}
                    Thread.yield();
                    if (phase < 10) {
                        gamecanvas.showItems(2);
                        readyCount = 0;
                        totalCount = 0;
                        scanIndex = 0;
                        for (int i1 = 0; i1 < gamecanvas.count; i1++) {
                            if ((GameCanvas.flags[(i1 << 1) + 1] & 2L) != 0L) {
                                totalCount++;
                            }
                        }

                        phase = 10;
                    } else if (phase < 60) {
                        if (waitTicks > 0) {
                            waitTicks -= i;
                        } else {
                            // Check at most one pending entry per tick
                            for (int j2 = 0; j2 <= 0 && scanIndex < gamecanvas.count;) {
                                int i3 = scanIndex << 1;
                                int j3 = (int)GameCanvas.flags[i3];
                                long l3 = GameCanvas.flags[i3 + 1];
                                boolean flag2 = false;
                                if ((l3 & 2L) != 0L) {
                                    if (Painter.checkEntry(frontend, j3)) {
                                        j2++;
                                        readyCount++;
                                    } else {
                                        flag2 = true;
                                    }
                                }
                                if (!flag2) {
                                    scanIndex++;
                                    waitTicks = 0;
                                }
                            }

                            if (totalCount > 0) {
                                phase = 10 + (50 * readyCount) / totalCount;
                            } else {
                                phase = 60;
                            }
                        }
                    } else if (phase < 80) {
                        phase = 80;
                    } else if (phase < 100) {
                        phase = 100;
                    } else if (phase >= 100) {
                        if (gamecanvas.isPlayerCar() || gamecanvas.isRaceMode()) {
                            int i2 = engine.getPendingScreenType();
                            if (engine.getProgress() >= 99 && !engine.isHuman()) {
                                i2 = 24;
                                GameCanvas gamecanvas2 = engine;
                                engine.timeoutTicks = 6;
                                gamecanvas2.activePage = 6;
                                currentPage = 6;
                            }
                            state.dispatchKey(i2 == -1 || i2 == 0 ? 21 : i2);
                        } else if (gamecanvas.getMode() == 2) {
                            int j1 = engine.getPendingScreenType();
                            state.dispatchKey(j1 == -1 ? getDefaultAction() : j1);
                        } else {
                            state.dispatchKey(getDefaultAction());
                        }
                    }
                    break;

                case 22:
                    resources.setLoading(true);
                    break;

                case 11:
                    break;
            }
        } catch(Exception exception1) {
            exception1.printStackTrace();
        }
    }

    public final void paint(Graphics g) {
        screenWidth = engine.getScreenWidth();
        screenHeight = engine.getScreenHeight();
        state.draw(g, 0, 0, screenWidth, screenHeight, true);
        engine.paint(g);
    }

    public final void handleMessage(int i, Effects messagebox) {
        switch(i) {
            default:
                break;

            case 2:
                if (Effects.readByte() == 1) {
                    GameScreen2.keyLocked = true;
                } else {
                    GameScreen2.keyLocked = false;
                }
                break;

            case 3:
                int j = Effects.readShort();
                int k = Effects.readByte();
                Effects.readByte();
                int i1 = Effects.readByte();
                int j1 = Effects.readByte();
                int k1 = Effects.readInt();
                switch(j1) {
                    case 0:
                        engine.drawOverlay(j, k, i1, 0x41020, false);
                        break;

                    case 1:
                        engine.drawOverlay(j, k, i1, 0x41020, true);
                        break;

                    case 2:
                        engine.drawOverlayWithColor(j, k, i1, k1, false);
                        break;

                    case 3:
                        engine.drawOverlayWithColor(j, k, i1, k1, true);
                        break;

                    case 4:
                        engine.drawOverlayDefault(j, k, i1, 0x41020);
                        break;
                }
                break;

            case 4:
                int l = Effects.readByte();
                engine.setItemState(l, 5);
                break;
        }
    }

    public final void dispatchKey(int i) {
        GameCanvas gamecanvas = engine;
        switch(i) {
            default:
                break;

            case 5:
                angleDegrees = 60;
                gamecanvas.showPanel(8);
                break;

            case 6:
                angleDegrees = 60;
                gamecanvas.requestRedraw();
                break;

            case 7:
            case 9:
                requestCode = 0;
                engine.selectItem(requestCode);
                break;

            case 10:
                if (state.board == 7 || state.board == 9) {
                    state.resetCursor(state.getIndex(10));
                }
                break;

            case 11:
                subOffset = 0;
                subIndex = 0;
                requestCode = 0;
                engine.selectItem(requestCode);
                byte abyte0[] = new byte[4];
                for (int j = 0; j <= 3; j++) {
                    abyte0[j] = (byte)j;
                }

                gamecanvas.setSelection(abyte0);
                selectByte(abyte0, (byte)0);
                state.resetCursor(state.getIndex(i));
                break;

            case 13:
                GameCanvas.collectGarbage();
                break;

            case 14:
                GameCanvas.releaseResources();
                break;

            case 19:
                engine.setSelectionIf(true);
                break;

            case 22:
                if (engine.getSaveSlot() == 2) {
                    selectedValue = GameCanvas.random();
                    engine.setPage(selectedValue);
                    setCurrentPage(currentPage, 3);
                    openPage();
                } else {
                    byte abyte1[] = engine.getSavedSelection();
                    gamecanvas.setSelection(abyte1);
                    engine.setSelection(abyte1);
                    selectByteIfChanged(engine.getMenuBytes(), (byte)0);
                    selectByteIfChanged(abyte1, (byte)(abyte1.length - 1));
                }
                break;

            case 23:
                Effects.showMessage(25);
                break;

            case 24:
                if (engine.activePage <= 6) {
                    currentPage = engine.activePage;
                } else {
                    currentPage = engine.getPendingSlot(engine.activePage);
                    engine.timeoutTicks = (byte)currentPage;
                }
                selectedIndex = 0;
                requestCode = 0;
                engine.selectItem(requestCode);
                engine.timeoutTicks = engine.getPlayTime();
                currentPage = engine.getSlot();
                break;

            case 25:
                Effects.showMessage(LookupTables.slotMap[(engine.getSlot() << 1) + 1]);
                break;
        }
    }

    public final void selectItem(int i) {
        switch(state.stage) {
            default:
                break;

            case 19:
                state.dispatchKey(getDefaultAction());
                engine.setReady(true);
                engine.redraw = true;
                break;
        }
        switch(state.stage) {
            default:
                break;

            case 21:
                loadSelection();
                break;

            case 24:
                GameScreen2 gamescreen2 = this;
                loadSelection();
                if (engine.getProgress() >= 99 && !engine.isHuman()) {
                    gamescreen2.engine.consumeFlag();
                    gamescreen2.state.dispatchKey(48);
                }
                break;
        }
        if (state.getIndex(i) != -1) {
            setCountdown(false);
        }
    }

    public final void updateTick() {
        if (pendingIndex != -1) {
            commitPending();
        }
    }

    public final boolean isModal() {
        return false;
    }

    public final int getValueAt(int i) {
        return -2;
    }

    public final int getIndex(int i) {
        if (state.isBusy()) {
            return -5;
        }
        switch(i) {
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

    public final boolean isActive() {
        return timerRunning;
    }

    public final void refresh() {
        setCountdown(true);
    }

    private void selectByte(byte abyte0[], byte byte0) {
        selectedByte = byte0;
        byte byte2 = abyte0[selectedByte];
        resources.release();
        selectedValue = (byte)byte2;
    }

    private void selectByteIfChanged(byte abyte0[], byte byte0) {
        selectedByte = byte0;
        byte byte1;
        if ((byte1 = abyte0[selectedByte]) != selectedValue) {
            resources.release();
            selectedValue = (byte)byte1;
        }
    }

    private void setCurrentPage(int i, int j) {
        GameCanvas gamecanvas = engine;
        GameScreen2 gamescreen2 = this;
        gamescreen2.currentPage = i;
        gamecanvas.setMode(j, gamescreen2.currentPage);
    }

    private void openPage() {
        engine.setCurrentPageIndex(currentPage);
    }

    private boolean loadSelection() {
        cachedList = engine.getSelectionList();
        if (cachedList != null) {
            engine.timeoutTicks = (byte)pendingSlot;
            pendingSlot = -1;
            currentPage = engine.timeoutTicks;
            engine.activePage = currentPage;
            state.setAction(15);
        }
        engine.resetIndexes();
        return false;
    }

    public final void applyLayout(int i, int j[]) {
        if (state.isIdle()) {
            return;
        } else {
            state.applyLayout(0, j);
            resources.applyLayout(0, j);
            return;
        }
    }

    public final Message getBlock(int i) {
        return getText(i, input.getText());
    }

    public final Message getText(int i, Message message) {
        Message message1 = message;
        int j = i;
        GameScreen2 gamescreen2 = this;
        switch(j) {
            default:
                return gamescreen2.engine.getText(j, message1);

            case 3:
                return gamescreen2.engine.getCaption(gamescreen2.state.stage);

            case 5:
                return GameCanvas.getPhaseText(gamescreen2.phase, message1);

            case 10:
                message1.set(input.getText(157));
                return message1;

            case 11:
                message1.set(input.getText(156));
                return message1;

            case 24:
                if (gamescreen2.engine.getProgress() < gamescreen2.engine.getCost(engine.timeoutTicks)) {
                    Message amessage[];
                    (amessage = new Message[2])[0] = input.getText(GameCanvas.getSlotLabel(gamescreen2.engine.getPlayTime()));
                    amessage[1] = new Message((new StringBuffer()).append("").append(100 - gamescreen2.engine.getCost(engine.timeoutTicks)).toString());
                    message1.set(input.getText(192).format(amessage));
                } else if (gamescreen2.engine.hasSlots() && !gamescreen2.engine.isSlotDone(gamescreen2.engine.getSlot())) {
                        message1.set(input.getText(GameCanvas.getSlotName(gamescreen2.engine.getPlayTime())));
                } else {
                    message1.set(" ");
                }
                return message1;
                
            case 37:
            	return input.getText(menuIds[subIndex]);
            case 38:
            	return input.getText(GameCanvas.getTextId(gamescreen2.engine.getItemId(gamescreen2.engine.getGroupSlot(subIndex, subOffset))));

            case 9:
                return input.getText(GameCanvas.getSlotLabel(gamescreen2.engine.getSlotLevel(gamescreen2.engine.getSlot())));
            case 25:
                return gamescreen2.input.getText(GameCanvas.getSlotLabel(gamescreen2.engine.getSlotLevel(gamescreen2.engine.getSlot())));
            case 8:
                message1.set(input.getText(GameCanvas.getSlotName(gamescreen2.engine.getPlayTime())));
                return message1;

            case 17:
                return input.getText(gamescreen2.engine.getCount(selectedValue));

            case 18:
                return Gfx.makeLabel(0, 0, null);

            case 19:
                return Gfx.makeLabel(1, 0, null);

            case 20:
                return Gfx.makeLabel(2, 0, null);

            case 21:
                return Gfx.makeLabel(3, 0, null);

            case 22:
                return Gfx.makeLabel(4, 0, null);

            case 35:
                int k = GameCanvas.getHash(0, selectedValue);
                message1.set(GameCanvas.formatNumber(FixedMath.multiply(gamescreen2.engine.getBonus(selectedValue, (byte)(gamescreen2.engine.getLevel(selectedValue) - 1)), k) >> 12));
                message1.set(" ");
                input.drawText(input.getText(247));
                return message1;

            case 49:
                message1.set(GameCanvas.getTotalSlots());
                message1.set("/");
                message1.set(gamescreen2.engine.getMaxSlots());
                return message1;

            case 50:
                message1.set(input.getText(GameCanvas.getSlotLabel(gamescreen2.getCellCount() - 1)));
                return message1;

            case 48:
                message1.set(100 - gamescreen2.engine.getProgress());
                return message1;

            case 63:
                message1.set(" :");
                return message1.set(100 - gamescreen2.engine.getProgress());

            case 45:
                message1.set(" : ");
                message1.set(gamescreen2.engine.getStatusText(gamescreen2.engine.getPlayTime()));
                message1.set("/");
                message1.set((gamescreen2.engine.getRowCount(gamescreen2.engine.getSlot()) + 1) * 3);
                return message1;
        }
    }

    private void setCountdown(boolean flag) {
        timeoutRemaining = 600;
        timerRunning = flag;
    }

    public final int getBlockCount(int i) {
        return i;
    }

    public final int getRowIndex(int i) {
        return i;
    }

    public final int countRows(int i) {
        switch(i) {
            default:
                return 0;

            case 4:
                if (engine.getProgress() < engine.getCost(engine.getSlot())) {
                    return -1;
                }
                break;
        }
        return 0;
    }

    public final void drawLabel(Graphics g, int i, int j, int k, int l, int i1) {
    }

    public final void drawLabel(Graphics g, int i, int j, int k) {
        switch(i) {
            default:
                return;

            case 20:
                g.setColor(0xff0000);
                GameCanvas.drawArrow(g, (int)((double)radius * Math.cos((double)angleDegrees * 0.0174532925D)) + j, (int)((double)radius * Math.sin((double)angleDegrees * 0.0174532925D)) + k, (int)((double)(radius + 7) * Math.cos((double)angleDegrees * 0.0174532925D)) + j, (int)((double)(radius + 7) * Math.sin((double)angleDegrees * 0.0174532925D)) + k);
                return;

            case 2:
                return;

            case 9:
                int k1 = GameCanvas.getColorA(selectedValue);
                GameCanvas.drawBars(g, j, k, engine.getWidthA(selectedValue), k1, 5, false);
                return;

            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            {
            	int l1;
            	int i2;
            	int i3;
	            if(engine.hasSlots() && engine.isSlotDone(engine.getSlot()) && (l1 = i - 35) < engine.getRowCount(engine.getPlayTime()) + 1)
	            {
	            	i3 = l1 != 0 ? engine.getSlotAt(engine.getPlayTime(), l1 - 1) : engine.getPlayTime();
	            	i2  = GameCanvas.getTextId(engine.getItemId(i3));
	            	int flags = 1;
	            	// Highlight the selected row
	            	if(selectedIndex == l1)
	            	{
	            		g.setColor(0x4b4b4b);
	            		g.fillRect(0, k + 2, screenWidth, 15);
	            		flags = 0;
	            	}
	            	
	            	
	            	input.drawIcon(	i2,
	            			flags,
	            			j,      k + 2,
	            			20);
	            }
	            return;
            }
            case 3:
                return;

            case 4:
                return;

            case 7:
                if (engine.getProgress() < engine.getCost(engine.getSlot())) {
                    input.drawIcon(190, 0, j, k, 17);   
                    return;
                } else {
                    return;
                }

            case 10:
                int j1 = GameCanvas.getColorB(selectedValue);
                GameCanvas.drawBars(g, j, k, engine.getWidthB(selectedValue), j1, 5, false);
                return;

            case 11:
                int l = GameCanvas.getColorC(selectedValue);
                GameCanvas.drawBars(g, j, k, engine.getWidthC(selectedValue), l, 5, false);
                return;

            case 12:
                int i1 = GameCanvas.getColorD(selectedValue);
                GameCanvas.drawBars(g, j, k, engine.getWidthD(selectedValue), i1, 5, false);
                return;
        }
    }

    public final boolean isEnabled(int i) {
        GameCanvas gamecanvas = engine;
        switch(i) {
            default:
                return true;

            case 3:
                return gamecanvas.isPlayerCarOk();
        }
    }

    private void moveSelection(int i) {
        byte abyte0[] = engine.getMenuBytes();
        int j = abyte0.length;
        int k = i;
        int l = j;
        byte abyte1[] = abyte0;
        GameScreen2 gamescreen2 = this;
        int i1;
        for (i1 = 0; i1 < l; i1++) {
            if (abyte1[i1] == gamescreen2.selectedValue) {
                break;
            }
        }

        // Wrap around at both ends
        int j1;
        if ((j1 = i1 + k) < 0) {
            j1 = l - 1;
        } else if (j1 >= l) {
            j1 = 0;
        }
        if (gamescreen2.engine.getMenuBytes().length > 1) {
            gamescreen2.pendingIndex = j1;
            gamescreen2.pendingDirection = k;
            if (gamescreen2.pendingIndex != -1) {
                gamescreen2.commitPending();
            }
        }
        engine.setRedrawFlag(3);
    }

    private void commitPending() {
        if (pendingIndex != -1) {
            byte abyte0[];
            if (engine.mode == 3) {
                abyte0 = engine.getMenuBytes();
                selectByteIfChanged(abyte0, (byte)pendingIndex);
            } else {
                abyte0 = engine.getMenuBytes();
                selectByte(abyte0, (byte)pendingIndex);
            }
            if (pendingDirection > 0) {
                state.scroll(10);
            } else {
                state.scroll(8);
            }
            pendingIndex = -1;
        }
    }

    private short getDefaultAction() {
        if (engine.isPlayerCarOk()) {
            return 7;
        }
        return 9;
    }

    public final void setCell(int i, short word0) {
        GameCanvas gamecanvas = engine;
        SpriteState spritestate = state;
        GameScreen2 gamescreen2 = this;
        switch(i) {
            default:
                return;

            case 5:
                if (word0 == 0) {
                    gamecanvas.setSoundEnabled(true);
                }
                spritestate.dispatchKey(2);
                return;

            case 6:
                state.dispatchKey(word0);
                return;

            case 16:
                moveSelection(1);
                return;

            case 17:
                moveSelection(-1);
                return;

            case 7:
                gamecanvas.setRound(1);
                gamecanvas.setRedrawFlag(3);
                if (GameCanvas.index < gamecanvas.getLevelCount() - 1)
                    resources.advance();
                return;

            case 8:
                gamecanvas.setRound(-1);
                gamecanvas.setRedrawFlag(3);
                if (GameCanvas.index > 0)
                    resources.advance();
                return;

            case 9:
                if (spritestate.stage == 24) {
                    spritestate.dispatchKey(8);
                    return;
                } else {
                    state.dispatchKey(getDefaultAction());
                    return;
                }

            case 20:
                state.dispatchKey(24);
                return;

            case 23:
                if (GameCanvas.debug) {
                    spritestate.dispatchKey(8);
                } else {
                    gamecanvas.saveProgress();
                    spritestate.dispatchKey(16);
                }
                return;

            case 19:
                gamescreen2.loadSelection();
                spritestate.nextStage = 3;
                return;

            case 32:
            	if(state.isWaiting() && gamecanvas.isEnabled(currentPage + 1))
            	{
            		currentPage = gamecanvas.getNextPage(currentPage);
            		setCurrentPage(currentPage, 3);
            		gamecanvas.activePage = currentPage;
                    if(gamecanvas.activePage != 7)
                    	resources.advance();
            		selectedIndex = 0;
            	}
            	break;
            case 31:
            	if(state.isWaiting())
            	{
            		currentPage =  gamecanvas.getPrevPage(currentPage);
                    setCurrentPage(currentPage, 3);
                    gamecanvas.activePage = currentPage;
                    if(gamecanvas.activePage != 0)
                    	resources.advance();
            		selectedIndex = 0;
            	}
                break;

            case 24:
                if (GameCanvas.debug) {
                    returnPending = true;
                    spritestate.setAction(18);
                }
                return;

            case 14:
                gamecanvas.setOptionEnabled(!GameCanvas.isOptionEnabled());
                return;

            case 15:
                Gfx.setVolume((int)word0);
                gamecanvas.setItem(word0);
                gamecanvas.saveSettings();
                if (spritestate.stage != 0) {
                    return;
                } else {
                    spritestate.dispatchKey(1);
                    return;
                }

            case 10:
                gamecanvas.pause();
                setCurrentPage(0, 3);
                gamecanvas.resumeGame();
                if (returnPending) {
                    returnPending = false;
                    if (GameCanvas.isRecording()) {
                        gamecanvas.saveProgress();
                        spritestate.dispatchKey(16);
                    } else {
                        spritestate.dispatchKey(24);
                    }
                } else {
                    state.dispatchKey(getDefaultAction());
                }
                return;

            case 11:
                gamecanvas.pauseGame();
                return;

            case 12:
                gamecanvas.setSoundEnabled(true);
                return;

            case 13:
                gamecanvas.setSoundEnabled(false);
                return;

            case 22:
                spritestate.dispatchKey(24);
                return;

            case 18:
                if (gamescreen2.currentPage < 7) {
                    GameCanvas.setSlot(gamescreen2.selectedValue);
                    gamecanvas.resumeGame();
                    gamecanvas.setPage(GameCanvas.random());
                } else {
                    gamecanvas.setPage(gamescreen2.selectedValue);
                }
                setCurrentPage(gamescreen2.currentPage, 3);
                openPage();
                break;

            case 21:
                engine.mode = 2;
                spritestate.dispatchKey(11);
                return;

            case 25:
                gamecanvas.setPage(selectedValue);
                setCurrentPage(engine.getGroupSlot(subIndex, subOffset), 2);
                gamecanvas.setPendingScreen(spritestate.stage);
                openPage();
                return;

            case 39:
                gamecanvas.setPageDelta(1);
                gamecanvas.setRedrawFlag(3);
                return;

            case 40:
                gamecanvas.setPageDelta(-1);
                gamecanvas.setRedrawFlag(3);
                return;

            case 29:
            	if(gamecanvas.isSlotDone(gamecanvas.getPlayTime())) {
            		--selectedIndex;
            		if(selectedIndex < 0)
            		{
            			selectedIndex = gamecanvas.getRowCount(gamecanvas.getPlayTime());
            			return;
            		}   
            	}
            	break;
            case 30:
            	if(gamecanvas.isSlotDone(gamecanvas.getPlayTime())) {
            		selectedIndex = ++selectedIndex % (gamecanvas.getRowCount(gamecanvas.getPlayTime()) + 1);
            		return;
            	}
            	break;
            case 33:
            	currentPage = selectedIndex == 0 ? gamecanvas.getPlayTime() : gamecanvas.getSlotAt(gamecanvas.getPlayTime(), selectedIndex - 1);
            	setCurrentPage(currentPage, 3);
            	gamecanvas.activePage = currentPage;
            	gamecanvas.timeoutTicks = (byte)currentPage;
            	if(gamecanvas.hasSlots() && LookupTables.slotMap[(gamecanvas.getSlot() << 1) + 1] != -1 && !gamecanvas.isSlotDone(gamecanvas.getSlot()) && gamecanvas.getProgress() >= gamecanvas.getCost(currentPage))
            	{
            		spritestate.dispatchKey(25);
            		break;
            	}
            	
            	
            	
            	if(!gamecanvas.isEnabled(currentPage))
            		return;
            	
            	if(gamecanvas.isSlotDone(currentPage) || currentPage >= 7)
	            {
            		
	            	if(gamecanvas.getSaveSlot() == 2) {
	            		selectedValue = GameCanvas.random();
	            		gamecanvas.setPage(GameCanvas.random());
	            		setCurrentPage(currentPage, 3);
	            		openPage();
	            	}
	            	else
	            	{
		            	setCurrentPage(currentPage, 3);
		            	gamecanvas.setPendingScreen(spritestate.stage);
		           		spritestate.dispatchKey(22);
	            	}
	            } else
	            if(gamecanvas.getProgress() >= gamecanvas.getCost(currentPage))
	            {
	            	 if(gamecanvas.hasSlots() && LookupTables.slotMap[(gamecanvas.getSlot() << 1) + 1] != -1 && !gamecanvas.isSlotDone(gamecanvas.getSlot())) {
	            		 Effects.showMessage(LookupTables.slotMap[(gamecanvas.getSlot() << 1) + 1]);
	               }
	            	setCurrentPage(currentPage, 3);
		           	gamecanvas.setPendingScreen(spritestate.stage);
	           		if(gamecanvas.getSaveSlot() == 2)
	            	  {
	            		  selectedValue = GameCanvas.random();
		            	  gamecanvas.setPage(selectedValue);
		            	  setCurrentPage(currentPage, 3);
		            	  openPage();
		            	  break;
	            	  }
		           	spritestate.dispatchKey(22);
	            }
            	break;
            case 34:
            	if(subIndex > 0)
            		subIndex--;
            	else
            		subIndex = getCellCount() - 1;
            	subOffset = 0;
            	break;
            case 35:
            	if(subIndex < getCellCount() - 1)
            		subIndex++;
            	else
            		subIndex = 0;
            	subOffset = 0;
            	break;
            case 36:
            	if(subOffset > 0)
            		subOffset--;
            	else
            		subOffset = gamecanvas.getSlotCount(subIndex) - 1;
            	break;
            case 37:
            	if(subOffset < gamecanvas.getSlotCount(subIndex) - 1)
            		subOffset++;
            	else
            		subOffset = 0;
            	break;
            case 38:
            	spritestate.dispatchKey(24);
            	break;
        }
    }
    
    private int getCellCount() {
    	int count = 1;
    	for(int index = 1; index < 7; ++index) {
    		if(engine.isEnabled(index) && engine.getCost(index) < engine.getProgress())
    			++count;
    	}
    	
    	return count;
    }
}
