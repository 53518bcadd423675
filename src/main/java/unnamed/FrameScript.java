/*
 * Plays back and draws data-driven screen layouts. readData parses a stream into per-frame slices
 * of flat short arrays. drawFrame renders one frame at a given time: it copies that frame's base
 * values, applies its keyframes to them, then runs its drawing commands against the resulting
 * positions. Each command takes a fixed number of points (pointCounts) and operands, and draws
 * boxes, images, sprites, text or another frame through the stage, the painter and the sprite
 * pool. advanceTime drives the 16.16 counters that scrolling text reads, and updateSprites must
 * run between draws so sprite slots are handed out from the start again.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameScript
{
	/**
	 * Flat list of RGB components, three per colour, so colour n sits at indices 3n to 3n+2;
	 * opcode 0 indexes it with its operand times three.
	 */
	private int[] palette;
	/**
	 * Image ids read from the stream; images holds the loaded image for the same slot, or null
	 * until loadImage fills it or after releaseImage clears it.
	 */
	private int[] imageIds;
	private Image[] images;
	/**
	 * Pool of eight sprites handed out in order by opcode 3; spriteIndex is the next slot and
	 * updateSprites sets it back to 0.
	 */
	private Sprite[] sprites;
	private int spriteIndex;
	/**
	 * Timeline entries, three shorts each: a time value, a type and a third field; the lookup
	 * methods scan one frame's slice and pick entries by type.
	 */
	private short[] entries;
	/**
	 * Positions as read, four shorts per point (x, y, x delta, y delta); drawFrame copies a
	 * frame's slice into values before applying keyframes, so keyframe results never carry over
	 * into the next draw.
	 */
	private short[] baseValues;
	private short[] values;
	/**
	 * Keyframes, three shorts each: target value index with a two-bit method, key time and key
	 * value.
	 */
	private short[] keyframes;
	/**
	 * Each opcode is followed by its operands; the operand counts fixed by readData must match
	 * what drawFrame steps over.
	 */
	private short[] commands;
	/**
	 * Per-frame start offsets into the four arrays, with one extra trailing slot so frame f spans
	 * from start[f] up to start[f + 1].
	 */
	private short[] entryStart;
	private short[] valueStart;
	private short[] keyframeStart;
	private short[] commandStart;
	private TextRenderer painter;
	private GameScreen stage;
	/**
	 * Counters in 16.16 fixed point: timer drives self-scrolling text, offset the user-scrolled
	 * text and phase the horizontal marquee; readers take the integer part with >> 16.
	 */
	private int timer;
	private int offset;
	private int phase;
	/**
	 * Countdown that holds phase still after resetTimers until it reaches zero or below.
	 */
	private int delay;
	private boolean movingLeft = false;
	private boolean movingRight = false;
	/**
	 * Number of points each opcode reads from values: 1 means four shorts giving a position, 2
	 * means eight giving a box with left, top, right and bottom.
	 */
	private static final int[] pointCounts;
	/**
	 * When false, opcodes 5 and 10 in frame 1 skip anything starting in the left quarter of the
	 * width.
	 */
	private boolean culling = true;
	/**
	 * Id of the text file held in activeCache and wrapped into scratch; -1 forces the next opcode
	 * 7 to reload.
	 */
	public static int cachedFileId;
	private static Buffer sourceCache;
	private static Buffer activeCache;
	/**
	 * Line table filled by ResourceLoader.wrap and read by drawAligned, with its line count in
	 * slot 0.
	 */
	private static short[] scratch;
	private int thumbPosition = 0;

	static 
	{
		pointCounts = new int[12];
		pointCounts[2] = pointCounts[8] = pointCounts[10] = 1;
		pointCounts[3] = pointCounts[4] = pointCounts[5] = 1;
		pointCounts[1] = pointCounts[0] = pointCounts[7] = pointCounts[6] = pointCounts[9] = pointCounts[11] = 2;
		cachedFileId = -1;
		sourceCache = new Buffer(1000);
		activeCache = new Buffer(1000);
		scratch = null;
	}

	/**
	 * Parses the whole stream at once; an IOException is swallowed, so arrays assigned before the
	 * failure are kept, later ones stay null, and the stream is not closed.
	 */
	public FrameScript(DataInputStream stream, TextRenderer painter)
	{
		this.painter = painter;
		// scratch and cachedFileId are static, so a new instance makes the next opcode 7 of any
		// instance reload and rewrap its text.
		scratch = new short[255];
		scratch[0] = 0;
		cachedFileId = -1;
		try
		{
			readData(stream);
			stream.close();
		}
		catch (IOException ex)
		{
		}
	}

	/**
	 * Stream layout: frame count, palette size and RGB bytes, image count and ids, the total
	 * lengths of commands, values, keyframes and entries, then each frame's entries, points,
	 * keyframes and commands in that order. The totals must cover the summed per-frame data,
	 * otherwise the array writes run past the end.
	 */
	private final void readData(DataInputStream stream) throws IOException
	{
		int index = 0;
		byte frameCount = stream.readByte();
		int[] paletteData = new int[3 * stream.readByte()];
		for (index = 0; index < paletteData.length; ++index)
		{
			paletteData[index] = stream.readUnsignedByte();
		}

		this.palette = paletteData;
		byte imageCount = stream.readByte();
		this.imageIds = new int[imageCount];
		this.images = new Image[imageCount];
		for (index = 0; index < imageCount; ++index)
		{
			this.imageIds[index] = readSafeShort(stream);
		}

		// Header order is commands, values, keyframes, entries, which differs from the order the
		// per-frame blocks arrive in.
		short commandsLength = stream.readShort();
		short valuesLength = stream.readShort();
		short keyframesLength = stream.readShort();
		short entriesLength = stream.readShort();
		this.entryStart = new short[frameCount + 1];
		this.valueStart = new short[frameCount + 1];
		this.keyframeStart = new short[frameCount + 1];
		this.commandStart = new short[frameCount + 1];
		this.entries = new short[entriesLength];
		this.commands = new short[commandsLength];
		this.baseValues = new short[valuesLength];
		this.values = new short[valuesLength];
		this.keyframes = new short[keyframesLength];
		// Running write positions; before each frame they are stored as that frame's start
		// offsets.
		short entryPos = 0;
		short valuePos = 0;
		short keyframePos = 0;
		short commandPos = 0;
		for (index = 0; index < frameCount; ++index)
		{
			this.entryStart[index] = entryPos;
			this.valueStart[index] = valuePos;
			this.keyframeStart[index] = keyframePos;
			this.commandStart[index] = commandPos;
			// The command count is read first but the commands themselves come last in the frame's
			// block.
			byte commandCount = stream.readByte();
			int entryCount = stream.readByte();
			int entryIndex = 0;
			while (entryIndex < entryCount)
			{
				// Each entry takes three slots: a short time and two signed bytes.
				this.entries[entryPos++] = stream.readShort();
				this.entries[entryPos++] = stream.readByte();
				this.entries[entryPos++] = stream.readByte();
				++entryIndex;
			}

			int pointCount = stream.readByte();
			int pointIndex = 0;
			while (pointIndex < pointCount)
			{
				// Each point takes four slots; the two deltas are unsigned bytes, so they range 0
				// to 255 and only push a position right or down.
				this.baseValues[valuePos++] = stream.readShort();
				this.baseValues[valuePos++] = stream.readShort();
				this.baseValues[valuePos++] = (short) stream.readUnsignedByte();
				this.baseValues[valuePos++] = (short) stream.readUnsignedByte();
				++pointIndex;
			}

			short keyframeCount = stream.readShort();
			int keyframeIndex = 0;
			while (keyframeIndex < keyframeCount)
			{
				// target value index in the low 14 bits, interpolation mode in the top 2 bits
				this.keyframes[keyframePos] = stream.readShort();
				// A method byte of 2 sets the sign bit of the short, which drawFrame undoes with
				// >> 14 & 3.
				this.keyframes[keyframePos++] |= stream.readByte() << 14;
				this.keyframes[keyframePos++] = stream.readShort();
				this.keyframes[keyframePos++] = stream.readShort();
				++keyframeIndex;
			}

			int commandIndex = 0;
			while (commandIndex < commandCount)
			{
				// The stored opcode decides how many operands follow: one for 0 to 3 and 8, two
				// for 11, three for 4 and 5, five for 6, 7, 9 and 10; any other opcode stores
				// none.
				switch (this.commands[commandPos++] = stream.readByte())
				{
					case 0:
						this.commands[commandPos++] = (short) stream.readUnsignedByte();
						break;
					case 1:
						this.commands[commandPos++] = (short) stream.readUnsignedByte();
						break;
					case 2:
						this.commands[commandPos++] = (short) stream.readUnsignedByte();
						break;
					case 3:
						this.commands[commandPos++] = readSafeShort(stream);
						break;
					case 4:
						this.commands[commandPos++] = readSafeShort(stream);
						this.commands[commandPos++] = stream.readShort();
						this.commands[commandPos++] = stream.readShort();
						break;
					case 5:
						this.commands[commandPos++] = stream.readShort();
						this.commands[commandPos++] = stream.readShort();
						this.commands[commandPos++] = readSafeShort(stream);
						break;
					case 6:
						this.commands[commandPos++] = stream.readShort();
						this.commands[commandPos++] = stream.readShort();
						this.commands[commandPos++] = readSafeShort(stream);
						this.commands[commandPos++] = stream.readByte();
						this.commands[commandPos++] = stream.readByte();
						break;
					case 7:
						this.commands[commandPos++] = readSafeShort(stream);
						this.commands[commandPos++] = stream.readShort();
						this.commands[commandPos++] = readSafeShort(stream);
						this.commands[commandPos++] = stream.readByte();
						this.commands[commandPos++] = stream.readByte();
						break;
					case 8:
						this.commands[commandPos++] = (short) stream.readUnsignedByte();
						break;
					case 9:
						this.commands[commandPos++] = (short) stream.readUnsignedByte();
						this.commands[commandPos++] = (short) stream.readUnsignedByte();
						this.commands[commandPos++] = (short) stream.readUnsignedByte();
						this.commands[commandPos++] = (short) stream.readUnsignedByte();
						this.commands[commandPos++] = (short) stream.readUnsignedByte();
						break;
					case 10:
						this.commands[commandPos++] = (short) stream.readUnsignedByte();
						this.commands[commandPos++] = (short) stream.readUnsignedByte();
						this.commands[commandPos++] = (short) stream.readUnsignedByte();
						this.commands[commandPos++] = (short) stream.readUnsignedByte();
						this.commands[commandPos++] = (short) stream.readUnsignedByte();
						break;
					case 11:
						this.commands[commandPos++] = readSafeShort(stream);
						this.commands[commandPos++] = (short) stream.readUnsignedByte();
						break;
				}

				commandIndex++;
			}
		}

		// Closing sentinel so the last frame's ranges end where its data ends.
		this.entryStart[index] = entryPos;
		this.valueStart[index] = valuePos;
		this.keyframeStart[index] = keyframePos;
		this.commandStart[index] = commandPos;
		// Eight sprites is the limit of distinct sprite draws per update cycle; opcode 3 wraps
		// back to slot 0 beyond that.
		this.sprites = new Sprite[8];
		for (index = 0; index < this.sprites.length; ++index)
		{
			this.sprites[index] = new Sprite();
		}

	}

	/**
	 * Returns -1 instead of throwing on a read failure, so parsing continues with -1 in that slot.
	 */
	private static short readSafeShort(DataInputStream stream)
	{
		try
		{
			return stream.readShort();
		}
		catch (IOException ex)
		{
			return -1;
		}
	}

	public final void setStage(GameScreen stage)
	{
		this.stage = stage;
	}

	/**
	 * Returns the time of the n-th type-0 entry in the frame, counting from 0, or 0 when there are
	 * n or fewer. For types 0, 2, 0, 0 with times 5, 9, 12, 20, n = 1 gives 12.
	 */
	public final int itemMarkTime(int frame, int n)
	{
		int pos = this.entryStart[frame];
		short end = this.entryStart[frame + 1];
		int count = 0;
		while (pos < end)
		{
			short value = this.entries[pos++];
			short type = this.entries[pos++];
			pos++;
			if (type == 0)
			{
				if (count == n)
				{
					return value;
				}
				count++;
			}
		}

		return 0;
	}

	/**
	 * Returns the time of the first type-1 entry whose third field equals target, or -1 when none
	 * does.
	 */
	public final int segmentStartTime(int frame, int target)
	{
		int pos = this.entryStart[frame];
		short end = this.entryStart[frame + 1];
		while (pos < end)
		{
			short value = this.entries[pos++];
			short type = this.entries[pos++];
			short third = this.entries[pos++];
			if (type == 1 && third == target)
			{
				return value;
			}
		}

		return -1;
	}

	/**
	 * Returns the time of the first type-2 entry in stored order whose time is at least min, or
	 * -1; it is the earliest such time only if the data lists these entries in time order.
	 */
	public final int nextStopTime(int frame, int min)
	{
		int pos = this.entryStart[frame];
		short end = this.entryStart[frame + 1];
		while (pos < end)
		{
			short value = this.entries[pos++];
			short type = this.entries[pos++];
			pos++;
			if (type == 2 && value >= min)
			{
				return value;
			}
		}

		return -1;
	}

	/**
	 * Rewinds the self-scroll and user-scroll counters but keeps phase and delay, so a running
	 * marquee continues.
	 */
	public final void reset()
	{
		this.timer = 0;
		this.offset = 0;
	}

	/**
	 * Full rewind: the marquee also restarts and waits out a delay of 500 deltaTime units before
	 * moving.
	 */
	public final void resetTimers()
	{
		this.offset = this.timer = this.phase = 0;
		this.delay = 500;
	}

	/**
	 * Each counter grows at its own rate. Phase moves only once delay is used up: with deltaTime
	 * 100, five calls bring delay from 500 to 0 and the sixth starts moving phase. Offset moves
	 * while a scroll flag is set; with both set the two steps cancel.
	 */
	public final void advanceTime(int deltaTime)
	{
		if (this.delay > 0)
		{
			this.delay -= deltaTime;
		}
		else
		{
			this.phase += FixedMath.mul(deltaTime << 16, 1092);
		}

		this.timer += FixedMath.mul(deltaTime << 16, 546);
		if (this.movingRight)
		{
			this.offset += FixedMath.mul(deltaTime << 16, 4368);
		}

		if (this.movingLeft)
		{
			this.offset -= FixedMath.mul(deltaTime << 16, 4368);
		}

	}

	/**
	 * Ticks every sprite, then rewinds spriteIndex so the next drawFrame hands out slots from the
	 * first; call it once per cycle before drawing.
	 */
	public final void updateSprites(int deltaTime)
	{
		Sprite[] sprites;
		for (int index = 0; index < (sprites = this.sprites).length; index++)
		{
			sprites[index].update(deltaTime);
		}

		this.spriteIndex = 0;
	}

	/**
	 * Puts every sprite on animation 0, with 16 as the second argument, and deactivates it.
	 */
	public final void resetSprites()
	{
		Sprite[] sprites;
		for (int index = 0; index < (sprites = this.sprites).length; index++)
		{
			sprites[index].setAnimation(0, 16);
			sprites[index].setActive(false);
		}

	}

	/**
	 * Only flags[1] is read, as a bit mask; any bit of the first mask means left scroll, any bit
	 * of the second right scroll, and both may hold at once.
	 */
	public final void setScrollFlags(int unused, int[] flags)
	{
		int keys = flags[1];
		this.movingLeft = (8196 & keys) != 0;
		this.movingRight = (16640 & keys) != 0;
	}

	/**
	 * Adds delta scaled by level out of 255, with integer division: base 10, delta 128, level 240
	 * gives 10 + 30720 / 255 = 130.
	 */
	private static int interpolateX(int base, int delta, int level)
	{
		return base + level * delta / 255;
	}

	private static int interpolateY(int base, int delta, int level)
	{
		return base + level * delta / 255;
	}

	/**
	 * Loads the first still-empty slot with this id, trying up to three times and collecting
	 * garbage, yielding and sleeping 50 ms between failures; if all tries fail it moves on to the
	 * next matching slot. Loaded slots are left as they are.
	 */
	public final void loadImage(int imageId)
	{
		Image[] loaded = this.images;
		int[] ids = this.imageIds;
		int length = ids.length;
		for (int i = 0; i < length; ++i)
		{
			if (ids[i] == imageId && loaded[i] == null)
			{
				for (int tries = 3; tries > 0; --tries)
				{
					Image image;
					if ((image = Archive.loadImage(ids[i])) != null)
					{
						loaded[i] = image;
						return;
					}

					System.gc();
					Thread.yield();
					try
					{
						Thread.sleep(50L);
					}
					catch (InterruptedException ex)
					{
					}
				}
			}
		}

	}

	/**
	 * Clears every slot holding this id, so the image can be collected once nothing else refers to
	 * it.
	 */
	public final void releaseImage(int imageId)
	{
		for (int i = 0; i < this.imageIds.length; ++i)
		{
			if (this.imageIds[i] == imageId && this.images[i] != null)
			{
				this.images[i] = null;
			}
		}

	}

	public final void setCulling(boolean enabled)
	{
		this.culling = enabled;
	}

	/**
	 * Draws the frame at the given time inside a box at offsetX, offsetY whose width and height
	 * scale the point deltas. The values are reset from baseValues on each call, so the output
	 * depends on time and not on earlier draws. inBackground suppresses some nested frames in
	 * opcode 11.
	 */
	public final void drawFrame(Graphics graphics, int frameIndex, int offsetX, int offsetY, int width, int height, int time, boolean inBackground)
	{
		int valueBase = this.valueStart[frameIndex];
		int valueCount = this.valueStart[frameIndex + 1] - valueBase;
		System.arraycopy(this.baseValues, valueBase, this.values, valueBase, valueCount);
		short[] values = this.values;
		short[] keyframes = this.keyframes;
		int keyframeIndex = this.keyframeStart[frameIndex];
		short keyframeEnd = this.keyframeStart[frameIndex + 1];
		// Per-target tracking: lastIndex is the target being processed, lastTime the time of its
		// previous key (0 before the first) and startValue its value at that time.
		int lastIndex = -1;
		int lastTime = 0;
		int startValue = -1;
		// apply the keyframes for the given time: an exact hit sets the value, otherwise it is interpolated between neighbours
		while (keyframeIndex < keyframeEnd)
		{
			int target;
			int method = ((target = keyframes[keyframeIndex++]) >> 14) & 3;
			target &= 16383;
			int keyTime = keyframes[keyframeIndex++];
			int keyValue = keyframes[keyframeIndex++];
			// Leaving a target whose last key is already past: hold that key's value.
			if (target != lastIndex && lastTime < time && lastIndex != -1)
			{
				values[valueBase + lastIndex] = (short) startValue;
			}

			// First key of a new target: blend from the target's base value starting at time 0.
			if (target != lastIndex)
			{
				lastTime = 0;
				startValue = values[valueBase + target];
			}

			// Keys are expected grouped by target in ascending time, since only the span between
			// consecutive keys of one target is checked.
			if (keyTime == time)
			{
				values[valueBase + target] = (short) keyValue;
			}
			else if (lastTime < time && keyTime > time)
			{
				switch (method)
				{
					// Method 0 holds the previous value until the key time is reached.
					case 0:
						values[valueBase + target] = (short) startValue;
						break;
					case 1:
					{
						// From value 20 at time 0 to a key of 70 at time 10, time 4 gives (6 * 20
						// + 4 * 70) / 10 = 40.
						int span = keyTime - lastTime;
						int elapsed = time - lastTime;
						values[valueBase + target] = (short) (((span - elapsed) * startValue + elapsed * keyValue) / span);
						break;
					}
					case 2:
					{
						// Same blend in 16.16 fixed point, with the progress curve supplied by
						// FixedMath.progress.
						int progress = FixedMath.progress(lastTime << 16, keyTime << 16, time << 16);
						values[valueBase + target] = (short) ((65536 - progress) * startValue + progress * keyValue >> 16);
						break;
					}
					default:
						break;
				}
			}

			// This key becomes the start of the next span for the same target.
			lastIndex = target;
			lastTime = keyTime;
			startValue = keyValue;
		}

		// Hold the last target's final value when its last key is already past.
		if (lastTime < time && lastIndex != -1)
		{
			values[valueBase + lastIndex] = (short) startValue;
		}

		GameScreen stage = this.stage;
		short[] commands = this.commands;
		int valueIndex = this.valueStart[frameIndex];
		int index = this.commandStart[frameIndex];
		short commandEnd = this.commandStart[frameIndex + 1];
		Sprite[] sprites = this.sprites;
		// right and bottom persist across commands; only two-point opcodes set them, and only
		// those opcodes read them.
		int right = 0;
		int bottom = 0;
		while (index < commandEnd)
		{
			short command = commands[index++];
			int left;
			int top;
			// Values are consumed in command order, so a frame's points must be listed in exactly
			// the order its commands read them.
			if (pointCounts[command] == 1)
			{
				int baseX = values[valueIndex++];
				int baseY = values[valueIndex++];
				left = interpolateX(baseX, values[valueIndex++], width);
				top = interpolateY(baseY, values[valueIndex++], height);
				left = left + offsetX;
				top = top + offsetY;
			}
			else
			{
				int baseX = values[valueIndex++];
				int baseY = values[valueIndex++];
				left = interpolateX(baseX, values[valueIndex++], width);
				top = interpolateY(baseY, values[valueIndex++], height);
				left = left + offsetX;
				top = top + offsetY;
				right = values[valueIndex++];
				bottom = values[valueIndex++];
				right = interpolateX(right, values[valueIndex++], width);
				bottom = interpolateY(bottom, values[valueIndex++], height);
				right = right + offsetX;
				bottom = bottom + offsetY;
			}

			switch (command)
			{
				case 0:
				{
					// Fills the box between the two points with a palette colour.
					int colorIndex = commands[index++] * 3;
					graphics.setColor(this.palette[colorIndex], this.palette[colorIndex + 1], this.palette[colorIndex + 2]);
					graphics.fillRect(left, top, right - left, bottom - top);
					break;
				}
				case 1:
					stage.drawFrame(graphics, commands[index++], left, top, right, bottom);
					break;
				case 2:
					stage.drawLabel(graphics, commands[index++], left, top);
					break;
				case 3:
					// more sprite draws than sprites between two updates (e.g. while a modal slider stops updates): reuse from the first
					if (this.spriteIndex >= sprites.length) this.spriteIndex = 0;
					sprites[this.spriteIndex].setAnimation(commands[index++], 4);
					sprites[this.spriteIndex++].draw(graphics, left, top);
					break;
				case 4:
					// Operand order is id, anchor, font, while the painter takes font before the
					// position and anchor after it.
					this.painter.drawText(commands[index], commands[index + 2], left, top, commands[index + 1]);
					index += 3;
					break;
				case 5:
					// With culling off, frame 1 skips blocks whose left edge is in the left
					// quarter of the width (below 60 for a width of 240); the operands are still
					// stepped over.
					if (frameIndex == 1 && !this.culling && left < width >> 2)
					{
						index += 3;
					}
					else
					{
						this.painter.drawBuffer(stage.getBlock(commands[index]), commands[index + 2], left, top, commands[index + 1]);
						index += 3;
					}
					break;
				case 6:
					// The fourth operand picks the layout: 2 wraps a block into lines, 1 draws one
					// line that may scroll sideways, anything else draws aligned text; the fifth
					// selects the scrolling style.
					if (commands[index + 3] == 2)
					{
						Buffer text = stage.getBlock(commands[index]);
						short font = commands[index + 2];
						short anchor = commands[index + 1];
						short scrollMode = commands[index + 4];
						// Wraps to the box width less 4 pixels, leaving room for the scroll bar on
						// the right.
						int lineCount = this.painter.wrapText(text, font, right - left - 4);
						int lineHeight = this.painter.lineHeight(font);
						// Distance the text travels when it scrolls by itself: box height plus
						// text height. A 40 pixel box with 5 lines of 10 gives 90, when the text
						// has fully left the top.
						int scrollLength = bottom - top + lineCount * lineHeight;
						int clipX = graphics.getClipX();
						int clipY = graphics.getClipY();
						int clipW = graphics.getClipWidth();
						int clipH = graphics.getClipHeight();
						// Thumb travel runs from 3 below the top to 8 above the bottom, so a 60
						// pixel box gives 49.
						int thumbMin = top + 3;
						int thumbMax = bottom - 3 - 5;
						int thumbRange = thumbMax - thumbMin;
						if (lineCount * lineHeight <= bottom - top)
						{
							this.painter.drawClipped(font, left, top, anchor, 0, lineCount);
						}
						else
						{
							if (scrollMode == 1)
							{
								// text scrolls upwards by itself and starts over once it has passed
								int actualOffset = this.timer >> 16;
								// Past the end the timer restarts, so the text re-enters from the
								// bottom edge.
								if (actualOffset > scrollLength)
								{
									this.timer = 0;
									actualOffset = this.timer >> 16;
								}

								graphics.setClip(left, top, right - left, bottom - top);
								this.painter.drawClipped(font, left, bottom - actualOffset, anchor, 0, lineCount);
							}
							else
							{
								// Largest manual offset: text height minus box height, positive
								// here because the text does not fit.
								int maxOffset = lineHeight * lineCount - (bottom - top);
								graphics.setColor(16777215);
								graphics.drawLine(right - 2, top + 2, right - 2, bottom - 2);
								graphics.setColor(16737843);
								// The thumb is drawn before thumbPosition is recomputed below, so
								// it shows the position from the previous draw.
								graphics.fillRect(right - 4, thumbMin + this.thumbPosition, 5, 4);
								int actualOffset = this.offset >> 16;
								// Range 49 with offset 20 of a maximum 40 gives 49 * 20 / 40 = 24.
								this.thumbPosition = thumbRange * actualOffset / maxOffset;
								if (this.thumbPosition < 0)
								{
									this.thumbPosition = 0;
								}

								if (this.thumbPosition > thumbRange)
								{
									this.thumbPosition = thumbRange;
								}

								// Clamping writes back to offset too, so holding a scroll key past
								// either end builds up no overshoot.
								if (actualOffset < 0)
								{
									actualOffset = 0;
									this.offset = 0;
								}

								if (actualOffset > maxOffset)
								{
									actualOffset = maxOffset;
									this.offset = actualOffset << 16;
								}

								// The two flags choose the arrows: at the top only the second is
								// set, at the bottom only the first, in between both.
								if (actualOffset <= 0)
								{
									GameScreen.drawScrollArrows(graphics, right - 2, top - 3, right - 2, bottom + 4, false, true);
								}
								else if (actualOffset >= maxOffset)
								{
									GameScreen.drawScrollArrows(graphics, right - 2, top - 3, right - 2, bottom + 4, true, false);
								}
								else
								{
									GameScreen.drawScrollArrows(graphics, right - 2, top - 3, right - 2, bottom + 4, true, true);
								}

								graphics.setClip(left, top, right - left, bottom - top);
								this.painter.drawClipped(font, left, top - actualOffset, anchor, 0, lineCount);
							}

							graphics.setClip(left, top, right - left, bottom - top);
							// Puts back the clip saved before drawing.
							graphics.setClip(clipX, clipY, clipW, clipH);
						}
					}
					else if (commands[index + 3] == 1)
					{
						// isCurrent only matters for scrollMode 2, where a line that does not
						// match is shown still instead of scrolling.
						boolean isCurrent = this.stage.matchesCurrent(commands[index]);
						stage.loadText(commands[index], right - left);
						Buffer text = GameScreen.getCachedText();
						short font = commands[index + 2];
						short scrollMode = commands[index + 4];
						// An empty text draws nothing, but its operands are still stepped over.
						if (text.length() != 0)
						{
							int clipX = graphics.getClipX();
							int clipY = graphics.getClipY();
							int clipW = graphics.getClipWidth();
							int clipH = graphics.getClipHeight();
							int textWidth = this.painter.measureBuffer(text, font);
							if (textWidth < right - left)
							{
								// Text narrower than the box is centred on it with anchor 17, top
								// plus horizontal centre.
								this.painter.drawBuffer(text, font, (left + right) / 2, top, 17);
							}
							else if (scrollMode == 2 && !isCurrent)
							{
								graphics.setClip(left, top, right - left, bottom - top);
								this.painter.drawBuffer(text, font, left, top, 20);
								graphics.setClip(clipX, clipY, clipW, clipH);
							}
							else
							{
								// too wide: scroll horizontally, drawing a second copy to wrap around
								textWidth = textWidth + 30;
								// The period is text width plus a 30 pixel gap: text 200 wide with
								// phase at 250 gives 250 % 230 = 20, so copies sit at left - 20
								// and left + 210.
								int actualOffset = (this.phase >> 16) % textWidth;
								graphics.setClip(left, top, right - left, bottom - top);
								this.painter.drawBuffer(text, font, left - actualOffset, top, 20);
								this.painter.drawBuffer(text, font, left - actualOffset + textWidth, top, 20);
								graphics.setClip(clipX, clipY, clipW, clipH);
							}
						}
					}
					else
					{
						// Other layouts load the text wrapped to the box width and place it with
						// drawAligned using the stage's line table.
						stage.loadText(commands[index], right - left);
						drawAligned(GameScreen.getCachedText(), GameScreen.getLineTable(), commands[index + 1], commands[index + 2], left, top, right, bottom);
					}

					index += 5;
					break;
				case 7:
				{
					short fileId = commands[index];
					short alignment = commands[index + 1];
					short font = commands[index + 2];
					// Reloads and rewraps only when a different file is asked for; the wrap uses
					// the box width at that draw, so a later box of another width keeps the old
					// line breaks.
					if (cachedFileId != fileId)
					{
						sourceCache.setLength(0);
						activeCache.setLength(0);
						// Both buffers are emptied first so the loaded text is not appended to the
						// previous file's.
						activeCache = activeCache.append(ResourceLoader.loadText(fileId, sourceCache));
						ResourceLoader.wrap(activeCache, scratch, right - left, (short) 124);
					}

					cachedFileId = fileId;
					this.drawAligned(activeCache, scratch, alignment, font, left, top, right, bottom);
					index += 5;
					break;
				}
				case 8:
				{
					int imageIndex = commands[index++];
					Image image;
					// Unloaded image slots are skipped; the operand must be an index into images.
					if ((image = this.images[imageIndex]) != null)
					{
						graphics.drawImage(image, left, top, 20);
					}

					break;
				}
				case 9:
				{
					int srcY2 = commands[index + 4];
					int srcX2 = commands[index + 3];
					int srcY1 = commands[index + 2];
					int srcX1 = commands[index + 1];
					int imageIndex = commands[index];
					index += 5;
					Image image;
					if ((image = this.images[imageIndex]) != null)
					{
						int clipX = graphics.getClipX();
						int clipY = graphics.getClipY();
						int clipW = graphics.getClipWidth();
						int clipH = graphics.getClipHeight();
						int srcW = srcX2 - srcX1;
						int srcH = srcY2 - srcY1;
						graphics.setClip(left, top, right - left, bottom - top);
						// Tiles the source region across the box from its top-left, clipped at the
						// far edges: a 100 pixel wide box with 32 pixel tiles draws at 0, 32, 64
						// and 96, the last cut to 4 pixels.
						for (int ty = top; ty < bottom; ty += srcH)
						{
							for (int tx = left; tx < right; tx += srcW)
							{
								graphics.drawRegion(image, srcX1, srcY1, srcW, srcH, 0, tx, ty, 20);
							}
						}

						graphics.setClip(clipX, clipY, clipW, clipH);
					}

					break;
				}
				case 10:
				{
					// Same frame 1 culling as opcode 5.
					if (frameIndex == 1 && !this.culling && left < width >> 2)
					{
						index += 5;
					}
					else
					{
						int srcY2 = commands[index + 4];
						int srcX2 = commands[index + 3];
						int srcY1 = commands[index + 2];
						int srcX1 = commands[index + 1];
						int imageIndex = commands[index];
						int tx = left;
						int ty = top;
						index += 5;
						Image image;
						if ((image = this.images[imageIndex]) != null)
						{
							// the bounds are only probed; the region is drawn regardless
							if (srcX1 >= 0 && srcX2 <= image.getWidth() && srcY1 >= 0)
							{
								image.getHeight();
							}

							graphics.drawRegion(image, srcX1, srcY1, srcX2 - srcX1, srcY2 - srcY1, 0, tx, ty, 20);
						}
					}
					break;
				}
				case 11:
				{
					int rowCount;
					short animId;
					// getNestedFrameTime gives the time to draw the nested frame at, or -1 to skip
					// it. Ids 1, 4, 8, 9, 10, 35 and 47 are drawn only when not in the background
					// and GameCanvas.shouldDrawOverlay is false, and are then swapped for other
					// frame ids.
					if ((rowCount = stage.getNestedFrameTime(commands[index + 1])) != -1
					        && ((animId = commands[index]) != 1 && animId != 4 && animId != 8 && animId != 9 && animId != 10 && animId != 35 && animId != 47
					        || !inBackground && !GameCanvas.shouldDrawOverlay()))
					{
						switch (animId)
						{
							case 1:
								animId = 23;
								break;
							case 4:
								animId = 25;
								break;
							case 8:
								animId = 27;
								break;
							case 9:
								animId = 26;
								break;
							case 10:
								animId = 24;
								break;
							case 35:
								animId = 36;
								break;
							case 47:
								animId = 47;
								break;
							default:
								break;
						}

						// Draws the nested frame into this box with inBackground false; it shares
						// the sprite pool, so nested sprites take the next slots.
						this.drawFrame(graphics, animId, left, top, right - left, bottom - top, rowCount, false);
					}

					index += 2;
					break;
				}
				default:
					break;
			}
		}

	}

	/**
	 * Wraps the buffer with font 1 to the width from x to right and draws it at x, y; an empty
	 * buffer draws nothing.
	 */
	public final void drawLabel(Buffer buffer, int unused, int x, int y, int right)
	{
		if (buffer.length() == 0)
		{
			return;
		}

		this.painter.wrapText(buffer, 1, right - x);
		this.painter.drawWrapped(x, y);
	}

	/**
	 * Moves the anchor point by the alignment bits, then draws lines from lineTable, whose slot 0
	 * is the line count. Bit 1 centres and bit 8 right-aligns horizontally, bit 2 centres and bit
	 * 32 bottom-aligns vertically; otherwise left and top stay.
	 */
	private void drawAligned(Buffer buffer, short[] lineTable, int alignment, int font, int x1, int y1, int x2, int y2)
	{
		if (buffer.length() == 0)
		{
			return;
		}

		int totalLines = lineTable[0];
		if ((alignment & 1) != 0)
		{
			x1 += x2 - x1 >> 1;
		}
		else if ((alignment & 8) != 0)
		{
			x1 = x2;
		}

		if ((alignment & 2) != 0)
		{
			// Box 0 to 80 high with 3 lines of 12 centres to y1 = (80 - 36) >> 1 = 22; subtraction
			// binds tighter than the shift.
			y1 += y2 - y1 - totalLines * this.painter.lineHeight(font) >> 1;
		}
		else if ((alignment & 32) != 0)
		{
			y1 = y2 - totalLines * this.painter.lineHeight(font);
		}

		// Masking with -51 clears bits 2, 16 and 32, since vertical placement is already in y1,
		// leaving only the horizontal bits.
		this.painter.drawLines(buffer, lineTable, font, x1, y1, alignment & -51);
	}
}
