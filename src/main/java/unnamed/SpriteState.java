/*
 * Drives a stack of animated menu pages: the constructor reads page and list tables from a stream,
 * and each page keeps an 11-int record of frame target, list id, play time, status, play mode and
 * six packed effects. Navigation calls only queue one request. update advances the FrameScript
 * board and resolves that request once the top page is idle, first running an exit animation when
 * the owner supplies one. handleInput turns key events into packed effects, whose sub byte either
 * queues navigation or goes to the owner's runCommand. The owner must be assigned before update,
 * input or navigation run, since those paths call it directly.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class SpriteState {

	// 11 ints per entry: target, first, amount, status, mode, then six packed effects
	private int[] pages;
	/**
	 * Per list: [0] item count, [1] cursor, [2] layout (2 selects the other pair of step keys),
	 * [3] wrap flag (1 wraps), then four ints per item: item id and three packed effects.
	 */
	public int[][] menuLists;
	public GameScreen owner;
	private FrameScript board;
	/**
	 * Number of used stack slots; the stack has eight slots, and current mirrors the top entry, or
	 * -1 when the stack is empty.
	 */
	public short depth;
	public short[] stack;
	/**
	 * Queued request: 0 none, 1 go to (clear stack, then push), 2 push, 3 pop, 4 replace top, 5
	 * hand a screen change to GameCanvas.
	 */
	public int pendingType;
	private int pendingArg;
	private int pendingKey;
	public int previousPage;
	/**
	 * Milliseconds left in a -4 or -5 wait; setResult sets it to 500.
	 */
	private int timer;
	public int current;

	public SpriteState() {
	}

	/**
	 * Slot 0 starts as -1 with depth 1; a first go-to empties the stack through popAll and writes
	 * its page into that slot.
	 */
	public SpriteState(DataInputStream in, FrameScript board) {
		
		stack = new short[8];
		pendingArg = -1;
		pendingKey = -1;
		previousPage = -1;

		this.board = board;

		current = -1;
		stack[0] = -1;
		depth = 1;

		pendingType = 0;

		load(in);
	}

	public final void push(int index) {
		
		stack[depth++] = (short) index;
		current = index;
	}

	private void pop() {
		
		depth--;

		if (depth > 0) {
			
			current = stack[depth - 1];
		} else {
			current = -1;
		}
	}

	public final void popAll() {
		
		while (depth > 0) {
			pop();
		}
	}

	/**
	 * pendingType is cleared before acting because entering a page can apply effects that queue a
	 * new request, and the queue methods would otherwise resolve this same request again.
	 */
	private void resolvePending() {
		
		previousPage = current;
		int arg = pendingArg;
		int type = pendingType;
		pendingType = 0;

		switch (type) {
			case 5:
				GameCanvas.setPendingScreen(pendingKey, arg);
				return;
				
			// The new page becomes the only stack entry, and the board's timers and sprites are
			// reset before the owner enters it.
			case 1:
				popAll();
				push(arg);
				current = arg;
				board.resetTimers();
				board.resetSprites();
				owner.enterPage(arg);
				startPageEntry(arg);
				return;
				
			case 2:
				push(arg);
				owner.enterPage(arg);
				startPageEntry(arg);
				return;
				
			// A pop does not call enterPage; the page below resumes at its stored time and status.
			case 3:
				pop();
				return;
				
			case 4:
				pop();
				push(arg);
				owner.enterPage(arg);
				startPageEntry(arg);
				return;
		}
	}

	/**
	 * Page status codes: 0 idle, 1 entering, 2 exiting, 3 playing a segment, 4 held. An idle page
	 * resolves a queued request; a page in any other status except held advances according to its
	 * stored mode.
	 */
	public final void update(int deltaTime) {
		
		board.advanceTime(deltaTime);
		board.updateSprites(deltaTime);

		int index = current;
		int status;
		if ((status = getStatus(index)) == 0) {

			if (pendingType != 0) {
				
				// The page is parked in status 4, and update does nothing more for it until
				// restart sets it back to 0.
				if (owner.isTransitionHeld()) {
					setStatus(index, 4);
					return;
				}

				// A push skips the exit animation because the old page stays below the new one.
				if (pendingType == 2) {
					
					resolvePending();
					return;
				}


				int target = getTarget(index);
				int result;

				// Modes -4 and -5 are timed waits and always run. Any other exit mode runs only
				// when the page has a frame with a stop time; otherwise it becomes -1 and the
				// request resolves at once.
				if ((result = owner.getExitMode(index)) != -4
						&& result != -5
						&& (target == -1 || board
								.nextStopTime(target, 0) == -1)) {
					result = -1;
				}

				if (result == -1) {
					resolvePending();
					return;
				}

				// The request stays queued; finishTurn resolves it when the exit animation ends.
				setStatus(index, 2);
				setResult(index, result);

				return;
			}

		} else if (status != 4) {

			int slot;
			// When current is -1 the slot is negative, so action is -1 and the status write below
			// does nothing.
			int action = (slot = index * 11 + 4) >= 0
					&& slot < pages.length ? pages[slot] : -1;

			int target = getTarget(index);
			int amount = getAmount(index);

			switch (action) {
				case -5:
					timer -= deltaTime;
					if (timer < 0) {
						finishTurn();
						return;
					}
					return;

				case -4:
					timer -= deltaTime;
					if (timer < 0) {
						finishTurn();
						return;
					}
					return;

				// Plays backward at double speed: amount 300 with deltaTime 100 becomes 100; on
				// the next tick it would reach -100, so it is clamped to 0 and the turn finishes.
				case -3:

					int remaining;
					if ((remaining = amount - (deltaTime << 1)) <= 0) {
						setAmount(index, 0);
						finishTurn();
						return;

					} else {
						setAmount(index, remaining);
						return;
					}

				case -1:
					setStatus(index, 0);
					return;

				// Forward play stops at the next stop time after the current amount: amount 950,
				// delta 80 and stop 1000 clamp to 1000 and finish.
				default:

					int max = board.nextStopTime(target, amount);
					if (amount + deltaTime >= max) {
						setAmount(index, max);
						finishTurn();
						return;
					}

					setAmount(index, amount + deltaTime);
					break;
			}
		}
	}

	public final void restart() {
		setStatus(current, 0);
	}

	/**
	 * Draws each stacked page's frame from bottom to top at its stored time. The last flag is true
	 * for every page except the current one, and entries whose target maps to -1 are skipped.
	 */
	public final void draw(Graphics graphics, int x, int y,
			int clipWidth, int clipHeight, boolean drawBackground) {
		
		graphics.setColor(0);

		Displayable displayable = GameCanvas.getInstance();
		graphics.setClip(0, 0, displayable.getWidth(), displayable.getHeight());

		if (drawBackground) {
			graphics.fillRect(0, 0, displayable.getWidth(),
					displayable.getHeight());
		}

		short count = depth;
		short[] items = stack;
		for (int idx = 0; idx < count; idx++) {
			short entry = items[idx];

			int frameIndex = getTarget(entry);
			int time = getAmount(entry);

			if (frameIndex != -1) {
				board.drawFrame(graphics, frameIndex, 0, 0, clipWidth, clipHeight, time,
						current != entry);
			}
		}
	}

	/**
	 * Input is ignored while the current page is not idle. The first match wins, in this order:
	 * the selected list item's three effects, then the page's six effects, then cursor movement.
	 */
	public final void handleInput(int inputType, int[] event) {
		
		if (isBusy()) {
			return;
		}

		GameScreen screen = GameCanvas.getInstance().getCurrentScreen();

		int keys = event[1];
		int flags = event[0];

		int target;
		if ((target = currentListId()) != -1) {
			
			for (int idx = 0; idx < 3; idx++) {
				
				int effect = getEffect(idx + 1);
				if (matchesType(screen, effect, keys, flags)) {
					
					owner.holdTransition();
					applyEffect(effect);
					return;
				}
			}
		}

		for (int i = 0; i < 6; i++) {

			int effect;
			if (matchesType(screen,
					effect = pages[current * 11 + 5 + i],
					keys, flags)) {
				applyEffect(effect);
				return;
			}
		}

		if (target != -1) {

			int dir = 0;

			int nextMask = 65536 + 64;
			int prevMask = 32768 + 16;

			// Layout-2 lists step with the key masks that matchesType uses for kinds 3 and 4,
			// instead of those for kinds 1 and 2.
			if (menuLists[target][2] == 2) {
				nextMask = 16384 + 256;
				prevMask = 8192 + 4;
			}

			if (screen.handleKeyMask(keys, flags, nextMask, 0)) {
				dir = 1;

			} else if (screen.handleKeyMask(keys, flags, prevMask, 0)) {
				dir = -1;
			}

			if (dir != 0) {

				GameCanvas.getInstance().playSound(3);
				moveCursor(dir, menuLists[target][3] == 1);
			}
		}
	}

	public final boolean isBusy() {
		
		if (getStatus(current) != 0) {
			return true;
		}
		return false;
	}

	public final boolean isWaiting() {
		
		if (pendingType == 5) {
			return true;
		}
		return false;
	}

	public final boolean isIdle() {
		
		if (getStatus(current) == 0
				&& pendingType == 0) {
			return true;
		}
		return false;
	}

	public final void queueGoTo(int arg) {

		// the same request again (GameScreen2 repeats it every tick until the page changes) keeps the queued one
		if (pendingType == 1 && pendingArg == arg) {
			return;
		}
		
		// Only one request can wait at a time, so an earlier, different request is carried out
		// immediately; the other queue methods do the same.
		if (pendingType != 0) {
			resolvePending();
		}

		pendingArg = arg;
		pendingType = 1;
	}

	public final void queuePush(int arg) {
		
		if (pendingType != 0) {
			resolvePending();
		}

		pendingArg = arg;
		pendingType = 2;
	}

	public final void queueReplace(int arg) {
		
		if (pendingType != 0) {
			resolvePending();
		}

		pendingArg = arg;
		pendingType = 4;
	}

	public final void queueScreen(int key, int arg) {
		
		if (pendingType != 0) {
			resolvePending();
		}

		pendingType = 5;
		pendingKey = key;
		pendingArg = arg;
	}

	/**
	 * Out-of-range indexes, including -1, read as -1 before the owner's mapping, which runs
	 * whenever an owner is set.
	 */
	private int getTarget(int index) {
		
		int idx = -1;
		int slot;
		if ((slot = index * 11) >= 0 && slot < pages.length) {
			idx = pages[slot];
		}

		if (owner != null) {
			idx = owner.mapFrameId(idx);
		}
		return idx;
	}

	public final int getListId(int index) {
		
		int idx = -1;
		int slot;
		if ((slot = index * 11 + 1) >= 0
				&& slot < pages.length) {
			idx = pages[slot];
		}

		if (owner != null) {
			idx = owner.mapListId(idx);
		}

		return idx;
	}

	private int getAmount(int index) {
		
		int slot;
		if ((slot = index * 11 + 2) >= 0
				&& slot < pages.length) {
			return pages[slot];
		}
		return -1;
	}

	private void setAmount(int index, int value) {
		
		int slot;
		if ((slot = index * 11 + 2) >= 0
				&& slot < pages.length) {
			pages[slot] = value;
		}
	}

	private int getStatus(int index) {
		
		int slot;
		if ((slot = index * 11 + 3) >= 0
				&& slot < pages.length) {
			return pages[slot];
		}
		return -1;
	}

	private void setStatus(int index, int value) {
		
		int slot;
		if ((slot = index * 11 + 3) >= 0
				&& slot < pages.length) {
			pages[slot] = value;
		}
	}

	/**
	 * Stores the play mode and sets up its state: -4 and -5 start a 500 ms wait, -3 starts at the
	 * first stop time and plays back to 0, and -2 restarts from 0. -1 and segment numbers keep the
	 * stored time.
	 */
	private void setResult(int index, int value) {
		
		pages[index * 11 + 4] = value;
		int target = getTarget(index);

		switch (value) {
			case -5:
				timer = 500;
				return;

			case -4:
				timer = 500;
				return;

			case -3:
				setAmount(index, board.nextStopTime(target, 0));
				return;

			case -2:
				setAmount(index, 0);
				return;

			case -1:
				return;
		}
	}

	/**
	 * Index 1 to 3 picks one of the selected item's effects. Items start at offset 4 and take four
	 * ints each, so cursor 2 with index 1 reads slot 13.
	 */
	private int getEffect(int index) {
		
		int target = currentListId();
		int offset = 4 + (menuLists[target][1] << 2);
		return menuLists[target][offset + index];
	}

	public final int currentListId() {
		return getListId(current);
	}

	public final void resetCursor(int sequence) {
		menuLists[sequence][1] = 0;
	}

	/**
	 * Stepping back and then forward with wrap leaves the cursor on the first enabled item at or
	 * after its position, and syncs the page time to that item.
	 */
	private void refreshCursor() {
		
		if (getListId(current) != -1) {
			moveCursor(-1, true);
			moveCursor(1, true);
			triggerEffects(7);
		}
	}

	/**
	 * Steps past disabled items. Without wrap, running off either end leaves the cursor unchanged;
	 * with wrap, count 4, pos 3 and direction 1 give 0. The page time then jumps to the board's
	 * mark for the new item, and the item's kind-7 effects run.
	 */
	private void moveCursor(int direction, boolean wrap) {
		
		int[] entries;
		int count = (entries = menuLists[currentListId()])[0];
		int pos = entries[1];

		boolean found = false;

		while (!found) {

			if ((pos += direction) >= count) {
				if (direction <= 0 || !wrap) {
					return;
				}
				pos = 0;

			} else if (pos < 0) {
				if (direction >= 0 || !wrap) {
					return;
				}
				pos = count - 1;
			}

			found = true;
			if (!owner
					.isEnabled(entries[(pos << 2) + 4])) {
				found = false;
			}
		}

		if (found) {


			menuLists[currentListId()][1] = (short) pos;

			int index = current;

			int target = getTarget(index);
			setAmount(index, board.itemMarkTime(target, pos));

			triggerEffects(7);
		}
	}

	/**
	 * Marks the page idle and notifies the owner before the cursor refresh applies any kind-7
	 * effects.
	 */
	private void finishIdle(int index) {
		
		setStatus(index, 0);
		owner.onPageReady(index);
		refreshCursor();
	}

	/**
	 * Runs when an animation or wait ends. It first applies the page's kind-8 effects, then ends
	 * whatever was playing: an entry becomes idle, an exit resolves the queued request, and a
	 * segment returns to idle and tells the owner.
	 */
	private void finishTurn() {

		for (int i = 0; i < 6; i++) {
			
			int kind;
			if ((byte) (kind = pages[current * 11 + 5 + i]) == 8) {
				applyEffect(kind);
			}
		}

		int index = current;
		switch (getStatus(index)) {
			case 1:

				finishIdle(index);
				return;

			case 2:

				resolvePending();
				return;

			case 3:

				setStatus(index, 0);
				refreshCursor();
				owner.onSegmentDone();
				return;

			default:
				return;
		}
	}

	/**
	 * A page without a frame target is idle at once. With entry mode -1 or no stop time, the page
	 * is set to its first stop time (or to 0 with mode -1) and made idle; otherwise status 1 plays
	 * the entry until finishTurn.
	 */
	public final void startPageEntry(int index) {
		
		int target = getTarget(index);
		int result = owner.getEntryMode(index);
		int initial = -1;
		if (target != -1) {
			initial = board.nextStopTime(target, 0);
		}

		if (target == -1) {

			finishIdle(index);

		} else if (result == -1 || initial == -1) {

			if (initial == -1) {

				setAmount(index, 0);
				result = -1;

			} else {
				setAmount(index, initial);
			}

			finishIdle(index);

		} else {
			setStatus(index, 1);
		}

		setResult(index, result);
	}

	/**
	 * If the frame has no such segment, mode -1 is stored and the status is left unchanged.
	 */
	public final void playSegment(int action) {
		
		int index = current;
		int target = getTarget(index);
		int amount = 0;

		if (action >= 0) {
			amount = board.segmentStartTime(target, action);
		}

		if (amount == -1) {
			action = -1;
		}

		setResult(index, action);
		if (action != -1) {
			setStatus(index, 3);
			setAmount(index, amount);
		}
	}

	/**
	 * Only kinds 1 to 6 react to keys, so zero-padded effects and kinds 7 and 8 never match here.
	 */
	private static boolean matchesType(GameScreen screen, int type, int keys, int flags) {
		
		switch ((byte) type) {
			case 1:
				return screen.handleKeyMask(keys, flags, 32768 + 16, 0);
			case 2:
				return screen.handleKeyMask(keys, flags, 65536 + 64, 0);
			case 3:
				return screen.handleKeyMask(keys, flags, 8192 + 4, 0);
			case 4:
				return screen.handleKeyMask(keys, flags, 16384 + 256, 0);
			case 5:
				return screen.handleKeyMask(keys, flags, 4096 + 32, 1);
			case 6:
				return screen.handleKeyMask(keys, flags, 524288, 2);
			default:
				break;
		}
		return false;
	}

	/**
	 * Stream layout: a page count byte, then per page a frame id, a list id, an effect count and
	 * that many effects (kind byte, sub byte, short value). Next come a list count byte and, per
	 * list, a layout byte, an item count, and per item an id, an effect count and its effects. On
	 * an IOException both tables become null.
	 */
	private void load(DataInputStream stream) {
		try {
			
			int[] pageData = new int[11 * stream.readByte()];

			for (int i = 0; i < pageData.length; i += 11) {

				pageData[i] = readS16(stream);
				pageData[i + 1] = readS16(stream);

				byte count = stream.readByte();

				for (int j = 0; j < count; j++) {
					pageData[i + j + 5] = pack(stream.readByte(),
							stream.readByte(), readS16(stream));
				}

				for (int j = count; j < 6; j++) {
					pageData[i + j + 5] = pack((byte) 0, (byte) 0, (short) 0);
				}
			}

			pages = pageData;

			int[][] seqs = new int[stream.readByte()][];

			for (int i = 0; i < seqs.length; i++) {

				byte first = stream.readByte();

				short len;
				int[] seq;
				(seq = new int[((len = stream.readByte()) << 2) + 4])[0] = len;
				seq[1] = 0;
				seq[2] = first;
				seq[3] = 1;

				for (int j = 4; j < seq.length; j += 4) {

					seq[j] = readS16(stream);
					byte effectCount = stream.readByte();

					for (int k = 0; k < effectCount; k++) {
						seq[j + 1 + k] = pack(stream.readByte(),
								stream.readByte(), readS16(stream));
					}

					for (int k = effectCount; k < 3; k++) {
						seq[j + 1 + k] = pack((byte) 0, (byte) 0, (short) 0);
					}
				}
				seqs[i] = seq;
			}

			menuLists = seqs;
			stream.close();

		} catch (IOException ex) {
			pages = null;
			menuLists = null;
		}
	}

	/**
	 * A failed short read yields -1 instead of ending the load.
	 */
	private static short readS16(DataInputStream stream) {
		try {
			return stream.readShort();
		} catch (IOException ex) {
			return -1;
		}
	}

	// kind in bits 0-7, sub in bits 8-15, value in the upper 16 bits
	private static int pack(byte kind, byte sub, short value) {
		// Kind 5, sub 2 and value 12 pack to 5 + 512 + 786432 = 786949. applyEffect recovers the
		// value with an arithmetic shift, so negative values keep their sign.
		return kind & 255 | sub << 8 | value << 16;
	}

	/**
	 * Applies each of the selected item's effects whose kind byte is 7; its callers reach it only
	 * while a list is active.
	 */
	private void triggerEffects(int kind) {
		
		for (int i = 0; i < 3; i++) {

			int effect;
			if ((byte) (effect = getEffect(i + 1)) == 7) {
				applyEffect(effect);
			}
		}
	}

	/**
	 * Plays a cue sound chosen by kind and sub, then dispatches on sub: 1, 2 and 4 queue a go-to,
	 * push or replace with the value as page index, 3 queues a pop, and any other sub goes to the
	 * owner with the value.
	 */
	private void applyEffect(int effect) {
		
		byte kind = (byte) effect;
		byte sub = (byte) (effect >> 8);
		int arg = effect >> 16;

		if (kind == 5) {

			if (sub != 5 && sub != 12) {
				GameCanvas.getInstance().playSound(1);
			}

		} else if (kind == 6) {

			GameCanvas.getInstance().playSound(2);

		} else if ((kind == 2 || kind == 1) && sub == 1 || sub == 6) {
			GameCanvas.getInstance().playSound(3);
		}

		switch (sub) {
			case 1:
				queueGoTo(arg);
				return;

			case 2:
				queuePush(arg);
				return;

			case 3:
				// The pop is set directly, so a request that is still pending is replaced without
				// being carried out.
				pendingType = 3;
				return;

			case 4:
				queueReplace(arg);
				return;

			default:
				owner.runCommand(sub, (short) arg);
				return;
		}
	}
}
