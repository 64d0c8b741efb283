/*
 * Lays out, paints and drives a scrolling page described by a byte script. load walks the script
 * once, storing each item's type code, byte offset and vertical span in parallel arrays, and
 * appends an automatic last button. paint draws the items that fall inside the scroll window
 * through Theme. handleKey moves the selection, edits the selected 243 input's text in place
 * inside the script array, or, on select, builds the chosen item's action plus the input fields
 * into Buffers through collectItemText. All state is static and shared, so load must run before
 * paint or handleKey, and the script array must stay alive while the page is shown. Page type 10,
 * read from a hidden field, switches to a fixed-window mode whose text items are filled and paged
 * through HelpDictionary.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScriptPage {
	/**
	 * Defaults used until setSize is called; paint and handleKey use viewHeight to size the
	 * visible band.
	 */
	private static int viewHeight = 128;
	private static int viewWidth = 176;
	private static byte[] scriptBytes = null;
	private static int scriptStart = 0;
	/**
	 * Byte range of the text of the last 240 record; collectItemText copies it in front of item
	 * actions.
	 */
	private static int prefixStart = 0;
	private static int prefixEnd = 0;
	private static boolean themeActive = true;
	private static int itemCount = 0;
	/**
	 * Parallel per-item arrays. load parses at most 99 records so that one slot always remains for
	 * the automatic last button.
	 */
	private static int[] itemOffsets = new int[100];
	/**
	 * Item spans are page coordinates measured from the page top; an item is drawn at itemTop -
	 * scrollY + 16.
	 */
	private static int[] itemTop = new int[100];
	private static int[] itemBottom = new int[100];
	private static int[] itemTypes = new int[100];
	/**
	 * May point at the automatic last button, which is always at itemCount - 1 on pages other than
	 * type 10.
	 */
	private static int selectedIndex;
	private static int scrollY;
	private static int maxScroll;
	/**
	 * Soft-key codes that updateCursor recomputes for the current selection; the shown code only
	 * ever sets them to 1, 3, 5 or 8.
	 */
	public static int leftKeyAction = 8;
	public static int rightKeyAction = 1;
	public static boolean enabled = false;
	// Length-prefixed label of the automatic last button, "Back" or "Exit"
	private static byte[] backButtonLabel = new byte[] {4, 66, 97, 99, 107};
	private static int backButtonWidth = 50;
	private static int pageType = 0;
	private static boolean scrollMode = false;
	/**
	 * Holds a length byte, the field text and a trailing cursor character while a selected input
	 * is painted.
	 */
	private static byte[] editBuffer = new byte[50];
	/**
	 * Multi-tap state: the last digit key pressed and the letter it produced, so that a repeated
	 * press can cycle that letter.
	 */
	private static int lastKeyChar = -1;
	private static int lastKey = -1;
	private static String inputText = "";
	private static int maxInputLength = 12;
	/**
	 * repeatRemaining counts down once per tickRepeat call and is reset to repeatLimit on every
	 * edit key. At zero, the next press of the same key starts a new letter, and the selected
	 * input is painted with a cursor.
	 */
	private static int repeatLimit = 6;
	private static int repeatRemaining = repeatLimit;
	private static byte inputType = 119;
	private static boolean numericOnly = false;

	public static void setSize(int height, int width) {
		viewHeight = height;
		viewWidth = width;
	}

	public static void paint(Graphics graphics) {
		Theme.drawBackground(graphics);
		// On type 10 pages scrollY holds a line index (0 to 8, set in handleKey) rather than
		// pixels, so it is zeroed while drawing and restored afterwards.
		int savedScroll = scrollY;
		if (pageType == 10) {
			scrollY = 0;
		}
		int top = scrollY;
		int bottom = scrollY + viewHeight;
		for (int index = 0; index < itemCount; index++) {
			// In scroll mode, item 0 is drawn in place. Items from savedScroll + 1 up to the one
			// before last are drawn shifted up so that item savedScroll + 1 lands where item 1
			// sits. For example, with savedScroll 2 the shift is itemTop[3] - itemTop[1]. The
			// spans are restored after each draw, so the layout arrays stay unchanged.
			if (pageType == 10 && scrollMode) {
				if (index < 1) {
					paintItem(graphics, index);
				} else if (index >= savedScroll + 1 && index < itemCount - 1) {
					int shift = itemTop[1 + savedScroll] - itemTop[1];
					itemTop[index] -= shift;
					itemBottom[index] -= shift;
					paintItem(graphics, index);
					itemTop[index] += shift;
					itemBottom[index] += shift;
				}
			} else if ((itemTop[index] >= top || itemBottom[index] >= top) && (itemTop[index] <= bottom || itemBottom[index] <= bottom)) {
				paintItem(graphics, index);
			}
		}
		if (pageType == 10) {
			graphics.setColor(0);
			// Two-pixel divider, black over white, 18 pixels below the top of item 1.
			graphics.drawLine(0, itemTop[1] + 18, viewWidth, itemTop[1] + 18);
			graphics.setColor(16777215);
			graphics.drawLine(0, itemTop[1] + 19, viewWidth, itemTop[1] + 19);
			if (scrollMode) {
				scrollY = savedScroll;
			}
		}
		if (pageType == 10) {
			// The marker starts at 16 + itemTop[1] and moves down linearly as
			// HelpDictionary.entryIndex grows.
			Theme.drawScrollMarker(graphics, 16 + itemTop[1] + HelpDictionary.entryIndex * (viewHeight - 35 - itemTop[1]) / 729, 5);
			return;
		}
		if (maxScroll > 0) {
			// The marker runs from y 16 at scrollY 0 to 16 + viewHeight - 53 at maxScroll. With
			// viewHeight 128 and scrollY equal to maxScroll, it sits at y 91.
			Theme.drawScrollMarker(graphics, 16 + scrollY * (viewHeight - 30 - 15 - 8) / maxScroll, 15);
		}
	}

	/**
	 * Builds the request for an item into Buffers.bytes from index 0 and returns 1 with
	 * Buffers.counter set to its length. It returns 6 for a short action of kind 3, with its code
	 * in Buffers.bytes[0], and -1 when that code is 20 or more. A negative index builds the
	 * request from the prefix alone.
	 */
	private static int collectItemText(int itemIndex) {
		int length = 0;
		if (itemIndex >= 0) {
			int pos;
			int count;
			int kind;
			// For 224 items the byte at the offset packs the label length in its high nibble and
			// the action length in its low nibble, and the action follows the label.
			if (itemTypes[itemIndex] == 224) {
				int p = itemOffsets[itemIndex];
				int packed = ColorUtil.unsignedByte(scriptBytes[p++]);
				pos = p + packed / 16;
				count = packed % 16;
				kind = ColorUtil.unsignedByte(scriptBytes[pos]);
			} else {
				// For 242 items byte 4 is the label length and the action's length byte follows
				// the label; 246 records have their label length one byte later.
				int p = itemOffsets[itemIndex] + 4;
				if (itemTypes[itemIndex] == 246) {
					p = itemOffsets[itemIndex] + 5;
				}
				int skip = ColorUtil.unsignedByte(scriptBytes[p++]);
				pos = p + skip;
				count = ColorUtil.unsignedByte(scriptBytes[pos++]);
				kind = ColorUtil.unsignedByte(scriptBytes[pos]);
			}
			if (kind == 3) {
				if (scriptBytes[pos + 1] >= 20) {
					return returnError();
				}
				Buffers.bytes[0] = scriptBytes[pos + 1];
				return 6;
			}
			// An action starting with marker byte 42 has that byte replaced by the prefix range.
			// For example, prefix "a/" with action bytes 42,'b' gives "a/b".
			if (kind == 42) {
				pos++;
				for (int k = prefixStart; k < prefixEnd; k++) {
					Buffers.bytes[length++] = scriptBytes[k];
				}
				for (int k = 1; k < count; k++) {
					Buffers.bytes[length++] = scriptBytes[pos++];
				}
			} else {
				for (int k = 0; k < count; k++) {
					Buffers.bytes[length++] = scriptBytes[pos++];
				}
			}
			// 246 items return their action without the field query.
			if (itemTypes[itemIndex] == 246) {
				Buffers.counter = length;
				return 1;
			}
		} else {
			for (int k = prefixStart; k < prefixEnd; k++) {
				Buffers.bytes[length++] = scriptBytes[k];
			}
		}
		// Detects an existing query so that only a single '?' is added.
		boolean hasQuery = false;
		for (int k = 0; k < length; k++) {
			if (Buffers.bytes[k] == '?') {
				hasQuery = true;
			}
		}
		// Append the input fields as name=value pairs separated by '?' and '&'
		for (int k = 0; k < itemCount; k++) {
			if (itemTypes[k] == 243 || itemTypes[k] == 245) {
				if (!hasQuery) {
					Buffers.bytes[length++] = '?';
				}
				hasQuery = true;
				// Puts '&' between pairs. For example, base "p" with fields a="1" and b="" gives
				// "p?a=1&b=".
				if (Buffers.bytes[length - 1] != '?' && Buffers.bytes[length - 1] != '&') {
					Buffers.bytes[length++] = '&';
				}
				int p = itemOffsets[k];
				// A 245 field keeps its one-byte name at offset 0 and its value length at offset
				// 2; a 243 input keeps them at offsets 2 and 5.
				byte name = scriptBytes[p];
				if (itemTypes[k] == 243) {
					name = scriptBytes[p + 2];
				}
				Buffers.bytes[length++] = name;
				Buffers.bytes[length++] = '=';
				if (itemTypes[k] == 243) {
					p += 5;
				} else {
					p += 2;
				}
				int valueLength = ColorUtil.unsignedByte(scriptBytes[p++]);
				for (int m = 0; m < valueLength; m++) {
					Buffers.bytes[length++] = scriptBytes[p++];
				}
			}
		}
		Buffers.counter = length;
		return 1;
	}

	/**
	 * Writes the value into every 243 or 245 field whose id matches, as a length byte followed by
	 * the bytes. The value is truncated to the field's capacity byte, and load reserved that many
	 * bytes after the length, so the record layout does not move.
	 */
	public static void setFieldValue(byte fieldId, byte[] value, int start, int end) {
		for (int index = 0; index < itemCount; index++) {
			if ((itemTypes[index] == 243 || itemTypes[index] == 245) && (itemTypes[index] != 243 || scriptBytes[itemOffsets[index] + 2] == fieldId)
					&& (itemTypes[index] != 245 || scriptBytes[itemOffsets[index]] == fieldId)) {
				int p = itemOffsets[index] + 4;
				if (itemTypes[index] == 245) {
					p = itemOffsets[index] + 1;
				}
				int capacity = ColorUtil.unsignedByte(scriptBytes[p++]);
				if (end - start > capacity) {
					end = start + capacity;
				}
				scriptBytes[p++] = (byte) (end - start);
				for (int k = start; k < end; k++) {
					scriptBytes[p++] = value[k];
				}
			}
		}
		// Rereads inputText and the soft keys from the stored field, so the text is filtered again
		// after every write.
		updateCursor();
	}

	/**
	 * Remeasures each 244 text item from startItem onward and shifts every later item by the
	 * running height change. For example, if one item grows by 10, every item after it moves down
	 * 10, and so does maxScroll.
	 */
	private static void reflowItems(int startItem) {
		int contentWidth = Theme.getContentWidth();
		int delta = 0;
		for (int index = startItem; index < itemCount; index++) {
			itemTop[index] += delta;
			itemBottom[index] += delta;
			if (itemTypes[index] == 244) {
				int oldHeight = itemBottom[index] - itemTop[index];
				int p = itemOffsets[index] + 4;
				int padTop = ColorUtil.unsignedByte(scriptBytes[p++]);
				int padBottom = ColorUtil.unsignedByte(scriptBytes[p++]);
				int textLength = ColorUtil.unsignedByte(scriptBytes[p++]);
				int height = TextLayout.measureText(scriptBytes, p, p + textLength, contentWidth - 13);
				// As in load, padding is added only when the text has some height.
				if (height > 0) {
					height += padTop + padBottom;
				}
				delta += height - oldHeight;
				itemBottom[index] += height - oldHeight;
			}
		}
		maxScroll += delta;
		if (maxScroll < 0) {
			maxScroll = 0;
		}
	}

	/**
	 * Passes the text area of the first 244 item (from offset 7 up to the next item's offset) to
	 * HelpDictionary.lookup with the typed text, then relays out the whole page.
	 */
	private static void applyText(String str) {
		scrollMode = false;
		for (int index = 0; index < itemCount; index++) {
			if (itemTypes[index] == 244) {
				int textStart = itemOffsets[index] + 7;
				int span = itemOffsets[index + 1] - itemOffsets[index];
				HelpDictionary.lookup(str, scriptBytes, textStart, span);
				break;
			}
		}
		reflowItems(0);
	}

	/**
	 * Only type 10 pages page through the dictionary; other pages return -1. Consecutive 244
	 * records are treated as slots spaced span bytes apart, and text is moved between slots by
	 * copying span - 8 bytes starting at offset 7.
	 */
	private static int scrollPage(boolean backward) {
		if (pageType != 10) {
			return -1;
		}
		int index;
		for (index = 0; index < itemCount && itemTypes[index] != 244; index++) {
		}
		int span = itemOffsets[index + 1] - itemOffsets[index];
		int contentWidth = Theme.getContentWidth();
		// Forward: each slot takes the next slot's text and moves up by the old first item's
		// height. HelpDictionary.next fills the last slot, which is then remeasured and placed
		// directly below its predecessor.
		if (!backward) {
			int height = itemBottom[index] - itemTop[index];
			for (; index < itemCount - 2; index++) {
				System.arraycopy(scriptBytes, itemOffsets[index + 1] + 7, scriptBytes, itemOffsets[index] + 7, span - 8);
				itemTop[index] = itemTop[index + 1] - height;
				itemBottom[index] = itemBottom[index + 1] - height;
			}
			HelpDictionary.next(scriptBytes, itemOffsets[index] + 7);
			int p = itemOffsets[index] + 4;
			int padTop = ColorUtil.unsignedByte(scriptBytes[p++]);
			int padBottom = ColorUtil.unsignedByte(scriptBytes[p++]);
			int textLength = ColorUtil.unsignedByte(scriptBytes[p++]);
			int newHeight = TextLayout.measureText(scriptBytes, p, p + textLength, contentWidth - 13);
			if (newHeight > 0) {
				newHeight += padTop + padBottom;
			}
			itemTop[index] = itemBottom[index - 1];
			itemBottom[index] = itemTop[index] + newHeight;
		} else {
			// Backward stops at the start of the dictionary. Otherwise texts move down one slot,
			// HelpDictionary.previous fills the first slot, and each later slot takes the previous
			// slot's old top plus the new first height.
			if (HelpDictionary.position <= 0) {
				return -1;
			}
			for (int k = itemCount - 2; k > index; k--) {
				System.arraycopy(scriptBytes, itemOffsets[k - 1] + 7, scriptBytes, itemOffsets[k] + 7, span - 8);
			}
			HelpDictionary.previous(scriptBytes, itemOffsets[index] + 7);
			int p = itemOffsets[index] + 4;
			int padTop = ColorUtil.unsignedByte(scriptBytes[p++]);
			int padBottom = ColorUtil.unsignedByte(scriptBytes[p++]);
			int textLength = ColorUtil.unsignedByte(scriptBytes[p++]);
			int newHeight = TextLayout.measureText(scriptBytes, p, p + textLength, contentWidth - 13);
			if (newHeight > 0) {
				newHeight += padTop + padBottom;
			}
			for (int k = itemCount - 2; k > index; k--) {
				itemTop[k] = itemTop[k - 1] + newHeight;
				itemBottom[k] = itemBottom[k - 1] + newHeight;
			}
			itemBottom[index] = itemTop[index] + newHeight;
		}
		return 0;
	}

	private static int returnError() {
		return -1;
	}

	private static void paintItem(Graphics graphics, int itemIndex) {
		// The last item is the automatic button, drawn with backButtonLabel at width
		// backButtonWidth.
		if (itemIndex == itemCount - 1) {
			Theme.drawHeader(graphics, (itemTop[itemIndex] - scrollY) + 16, backButtonWidth, itemBottom[itemIndex] - itemTop[itemIndex], 1, 1, backButtonLabel, 0, 5, itemIndex == selectedIndex);
			return;
		}
		int p = itemOffsets[itemIndex];
		int type = itemTypes[itemIndex];
		if (type == 241) {
			// 241 title: the text is length-prefixed and the byte after the text is its color.
			byte length = scriptBytes[p++];
			int color = ColorUtil.unsignedByte(scriptBytes[p + length]);
			Theme.drawButton(graphics, scriptBytes, p, p + length, (itemTop[itemIndex] - scrollY) + 16, itemBottom[itemIndex] - itemTop[itemIndex], color);
			return;
		}
		if (type != 244 && type != 246) {
			if (type == 242) {
				// 242 layout: width, height, label x and y offsets, label length, then the label.
				int width = ColorUtil.unsignedByte(scriptBytes[p++]);
				p++;
				int labelDx = ColorUtil.unsignedByte(scriptBytes[p++]);
				int labelDy = ColorUtil.unsignedByte(scriptBytes[p++]);
				int textLength = ColorUtil.unsignedByte(scriptBytes[p++]);
				Theme.drawHeader(graphics, (itemTop[itemIndex] - scrollY) + 16, width, itemBottom[itemIndex] - itemTop[itemIndex], labelDx, labelDy, scriptBytes, p, p + textLength, itemIndex == selectedIndex);
				return;
			}
			if (type == 224) {
				int packed = ColorUtil.unsignedByte(scriptBytes[p]);
				// itemOffsets points just past the type byte, so p - 1 is the type byte itself.
				// Its bits 2 and 3 select the width (0 gives 170, 4 gives 180, 8 gives 186, 12
				// gives 190), and bit 0 marks the item as highlighted.
				int flags = ColorUtil.unsignedByte(scriptBytes[p - 1]);
				int width = 170;
				if ((flags & 12) != 0) {
					if ((flags & 12) == 4) {
						width = 180;
					} else if ((flags & 12) == 8) {
						width = 186;
					} else {
						width = 190;
					}
				}
				int labelDx = 0;
				int labelDy = 0;
				boolean highlighted = false;
				if ((flags & 1) == 1) {
					highlighted = true;
				}
				if (highlighted) {
					labelDx = 1;
					labelDy = 2;
				}
				int labelLength = packed / 16;
				// The packed length byte is temporarily replaced by a length prefix while drawing
				if (highlighted) {
					scriptBytes[p] = (byte) (32 + labelLength);
				} else {
					scriptBytes[p] = (byte) labelLength;
				}
				Theme.drawHeader(graphics, (itemTop[itemIndex] - scrollY) + 16, width, itemBottom[itemIndex] - itemTop[itemIndex], labelDx, labelDy, scriptBytes, p, p + labelLength + 1, itemIndex == selectedIndex);
				// Restoring the packed byte keeps the label and action lengths readable for
				// collectItemText and handleKey.
				scriptBytes[p] = (byte) packed;
				return;
			}
			if (type == 243) {
				int width = ColorUtil.unsignedByte(scriptBytes[p++]);
				p += 4;
				int textLength = ColorUtil.unsignedByte(scriptBytes[p++]);
				// While keys are still being cycled the plain panel is drawn; once the repeat
				// countdown reaches zero, the text is shown with a cursor.
				if (itemIndex == selectedIndex && repeatRemaining == 0) {
					int n = 1;
					for (int k = 0; k < textLength; k++) {
						editBuffer[n++] = scriptBytes[p + k];
					}
					// Trailing '-' marks the input cursor
					editBuffer[n++] = '-';
					editBuffer[0] = (byte) (n - 1);
					Theme.drawPanel(graphics, (itemTop[itemIndex] - scrollY) + 16, width, itemBottom[itemIndex] - itemTop[itemIndex], editBuffer, 0, n, true);
					return;
				}
				// p - 1 is the length byte, so the panel receives length-prefixed text.
				Theme.drawPanel(graphics, (itemTop[itemIndex] - scrollY) + 16, width, itemBottom[itemIndex] - itemTop[itemIndex], scriptBytes, p - 1, p + textLength, itemIndex == selectedIndex);
			}
			return;
		}
		p++;
		p++;
		// Shared 244/246 layout: byte 2 is the centering flag. The byte load reads as padTop is
		// passed as labelOffset, and a 246 item uses variant 1 when it is selected.
		int centered = ColorUtil.unsignedByte(scriptBytes[p++]);
		int variant = 0;
		if (type == 244) {
			variant = ColorUtil.unsignedByte(scriptBytes[p++]);
		} else if (selectedIndex == itemIndex) {
			variant = 1;
		}
		int labelOffset = ColorUtil.unsignedByte(scriptBytes[p++]);
		p++;
		int textLength = ColorUtil.unsignedByte(scriptBytes[p++]);
		Theme.drawFrame(graphics, variant, scriptBytes, p, p + textLength, (itemTop[itemIndex] - scrollY) + 16, itemBottom[itemIndex] - itemTop[itemIndex], centered != 0, labelOffset);
	}

	/**
	 * Meant to be called periodically. It returns 0 only on the tick that brings the countdown to
	 * zero while a 243 input is selected, and -1 otherwise. On type 10 pages that tick also looks
	 * up the typed text.
	 */
	public static int tickRepeat() {
		if (selectedIndex < 0 || selectedIndex >= itemCount) {
			return -1;
		}
		if (itemTypes[selectedIndex] != 243) {
			return -1;
		}
		if (repeatRemaining <= 0) {
			return -1;
		}
		repeatRemaining--;
		if (repeatRemaining != 0) {
			return -1;
		}
		if (pageType == 10) {
			applyText(inputText);
		}
		return 0;
	}

	private static void updateCursor() {
		// Both soft keys default to 1, which is also the result when nothing valid is selected.
		rightKeyAction = 1;
		leftKeyAction = 1;
		if (selectedIndex < 0 || selectedIndex >= itemCount) {
			return;
		}
		if (itemTypes[selectedIndex] == 242 || itemTypes[selectedIndex] == 224 || itemTypes[selectedIndex] == 246) {
			leftKeyAction = 3;
		} else if (itemTypes[selectedIndex] == 243) {
			numericOnly = false;
			// A 243 record holds its field id at offset 2, a numeric flag at 3, its capacity (used
			// as the maximum input length) at 4, its text length at 5 and its text from 6.
			inputType = scriptBytes[itemOffsets[selectedIndex] + 2];
			if (scriptBytes[itemOffsets[selectedIndex] + 3] == 1) {
				numericOnly = true;
			}
			maxInputLength = scriptBytes[itemOffsets[selectedIndex] + 4];
			int textLength = scriptBytes[itemOffsets[selectedIndex] + 5];
			inputText = "";
			int i = 0;
			while (true) {
				char c;
				if (i < textLength) {
					c = (char) scriptBytes[(itemOffsets[selectedIndex] + 6) + i];
					// Only ASCII letters, digits and spaces are carried into inputText; any other
					// stored byte is dropped.
					if ((c < 'a' || c > 'z') && ((c < 'A' || c > 'Z') && (c < '0' || c > '9')) && c != ' ') {
						i++;
					} else {
						inputText += c;
						i++;
					}
				} else {
					leftKeyAction = 3;
					if (textLength == 0) {
						rightKeyAction = 1;
					} else {
						// The right key becomes 5 only when the field already holds text.
						rightKeyAction = 5;
					}
					if (pageType == 10) {
						leftKeyAction = 8;
						return;
					}
					return;
				}
			}
		}
	}

	/**
	 * Phone-keypad multi-tap. On a first press, keys 50 to 55 map to 97 + (code - 50) * 3, so '2'
	 * gives 'a' and '7' gives 'p'. Keys 56 and 57 land one letter later because '7' has four
	 * letters, so '8' gives 't' and '9' gives 'w'. On a repeated press the argument is the
	 * previous letter, which advances within its group and wraps, so 'c' goes back to 'a' and 's'
	 * goes back to 'p'.
	 */
	private static int mapKeyToChar(boolean firstPress, int code) {
		if (code == 48 || code == 49) {
			return 97;
		}
		if (firstPress) {
			if (code < 50 || code > 55) {
				return ((code - 50) * 3) + 98;
			}
			return ((code - 50) * 3) + 97;
		} else if (code < 97 || code > 111) {
			if (code == 115) {
				return 112;
			}
			if (code == 118) {
				return 116;
			}
			if (code == 122) {
				return 119;
			}
			return code + 1;
		} else if (code == 99 || code == 102 || code == 105 || code == 108 || code == 111) {
			return code - 2;
		} else {
			return code + 1;
		}
	}

	public static int handleKey(int key) {
		// On type 10 pages key 0 returns 5, the same result as selecting the last button.
		if (key == 0 && pageType == 10) {
			return 5;
		}
		if (key == 48 && pageType == 10 && !scrollMode) {
			return -1;
		}
		// Codes 48 to 58 and 97 to 122 edit the selected 243 input; any other selection ignores
		// them.
		if ((key >= 48 && key <= 58) || (key >= 97 && key <= 122)) {
			if (selectedIndex < 0 || selectedIndex >= itemCount) {
				return -1;
			}
			if (itemTypes[selectedIndex] != 243) {
				return -1;
			}
			if (numericOnly && key != 58 && (key < 48 || key > 57)) {
				return -1;
			}
			byte fieldId = scriptBytes[itemOffsets[selectedIndex] + 2];
			// 58 deletes the last character
			if (key == 58) {
				if (inputText.length() > 0) {
					inputText = inputText.substring(0, inputText.length() - 1);
				}
				lastKeyChar = -1;
				lastKey = -1;
			} else if (numericOnly) {
				inputText += (char) key;
			} else if (key == 49 || (key >= 97 && key <= 122)) {
				if (key >= 97 && key <= 122) {
					inputText += (char) key;
				} else {
					inputText += ' ';
				}
				lastKey = -1;
				lastKeyChar = -1;
			} else if (repeatRemaining == 0 || inputText.length() <= 0 || key != lastKey) {
				lastKeyChar = mapKeyToChar(true, key);
				lastKey = key;
				inputText += (char) lastKeyChar;
			} else {
				lastKeyChar = mapKeyToChar(false, lastKeyChar);
				inputText = inputText.substring(0, inputText.length() - 1);
				inputText += (char) lastKeyChar;
			}
			repeatRemaining = repeatLimit;
			if (inputText.length() > maxInputLength) {
				inputText = inputText.substring(0, maxInputLength);
			}
			// Writes back through setFieldValue, which also refreshes inputText from the stored
			// bytes.
			setFieldValue(fieldId, inputText.getBytes(), 0, inputText.length());
			return 0;
		}
		// Select (0 or -5) on a 243 input skips this block and moves the selection forward, but
		// never onto the last button.
		if ((key != 0 && key != -5) || selectedIndex < 0 || selectedIndex >= itemCount || itemTypes[selectedIndex] != 243) {
			if (key == 0) {
				if (selectedIndex == itemCount - 1) {
					return 5;
				}
				if (selectedIndex >= 0 && selectedIndex < itemCount - 1) {
					int p = itemOffsets[selectedIndex];
					if (itemTypes[selectedIndex] != 242 && itemTypes[selectedIndex] != 224 && itemTypes[selectedIndex] != 246) {
						return -1;
					}
					Buffers.counter = 0;
					if (itemTypes[selectedIndex] == 242) {
						p += 4;
						int labelLength = ColorUtil.unsignedByte(scriptBytes[p++]);
						int actionStart = p + labelLength;
						// A 242 action follows the label as a length byte plus bytes; an empty
						// action returns -1.
						int actionLength = ColorUtil.unsignedByte(scriptBytes[actionStart++]);
						if (actionLength == 0) {
							return -1;
						}
						for (int k = 0; k < actionLength; k++) {
							Buffers.bytes[Buffers.counter++] = scriptBytes[actionStart + k];
						}
						// Remember selection and scroll position in the page header
						scriptBytes[scriptStart + 1] = (byte) selectedIndex;
						scriptBytes[scriptStart + 2] = (byte) (scrollY / 256);
						scriptBytes[scriptStart + 3] = (byte) (scrollY % 256);
						return collectItemText(selectedIndex);
					}
					if (itemTypes[selectedIndex] == 224) {
						int packed = ColorUtil.unsignedByte(scriptBytes[p++]);
						int actionStart = p + packed / 16;
						int actionLength = packed % 16;
						if (actionLength == 0) {
							return -1;
						}
						for (int k = 0; k < actionLength; k++) {
							Buffers.bytes[Buffers.counter++] = scriptBytes[actionStart + k];
						}
						scriptBytes[scriptStart + 1] = (byte) selectedIndex;
						scriptBytes[scriptStart + 2] = (byte) (scrollY / 256);
						scriptBytes[scriptStart + 3] = (byte) (scrollY % 256);
						return collectItemText(selectedIndex);
					}
					return collectItemText(selectedIndex);
				}
				return -1;
			}
			if (key != -2 && key != 2) {
				return -1;
			}
			if (pageType == 10) {
				// Scroll mode moves the line index within 0 to 8; otherwise up and down page the
				// dictionary.
				if (scrollMode) {
					if (key == -2) {
						scrollY--;
					} else {
						scrollY++;
					}
					if (scrollY < 0) {
						scrollY = 0;
					} else if (scrollY >= 9) {
						scrollY = 8;
					}
					return 0;
				}
				if (key == -2) {
					return scrollPage(true);
				}
				return scrollPage(false);
			}
			// Up and down move to the nearest selectable item (242, 224, 243 or 246), or keep the
			// current one if none is found.
			int target = selectedIndex;
			int step;
			if (key == -2) {
				for (int k = selectedIndex - 1; k >= 0; k--) {
					if (itemTypes[k] == 242 || itemTypes[k] == 224 || itemTypes[k] == 243 || itemTypes[k] == 246) {
						target = k;
						break;
					}
				}
				step = -10;
			} else {
				for (int k = selectedIndex + 1; k < itemCount; k++) {
					if (itemTypes[k] == 242 || itemTypes[k] == 224 || itemTypes[k] == 243 || itemTypes[k] == 246) {
						target = k;
						break;
					}
				}
				step = 10;
			}
			int top = scrollY;
			int bottom = scrollY + viewHeight - 30;
			// A target that lies fully inside the band above the 30-pixel footer is selected
			// without scrolling.
			if (target != selectedIndex && itemTop[target] >= top && itemBottom[target] <= bottom) {
				selectedIndex = target;
				updateCursor();
				return 0;
			}
			// Otherwise the page scrolls by 10 pixels, clamped to 0 through maxScroll, and the
			// target is taken once it reaches 16 pixels into the band. For example, with
			// viewHeight 128 and scrollY 0, a target at 90 to 110 is outside the band 0 to 98;
			// after scrolling to 10, 90 < 92, so it is selected.
			scrollY += step;
			if (scrollY < 0) {
				scrollY = 0;
			}
			if (scrollY > maxScroll) {
				scrollY = maxScroll;
			}
			int newTop = scrollY;
			int newBottom = scrollY + viewHeight - 30;
			if (key == 2 && itemTop[target] < newBottom - 16) {
				selectedIndex = target;
			} else if (key == -2 && itemBottom[target] > newTop + 16) {
				selectedIndex = target;
			}
			updateCursor();
			return 0;
		}
		if (selectedIndex < itemCount - 2) {
			selectedIndex++;
			return 0;
		}
		return -1;
	}

	/**
	 * Parses the page from start to end (or to a 255 record) and returns the offset just past the
	 * last record read. The first four bytes are a theme flag, the saved selection and the saved
	 * scroll position, and those saved values are used only when restoreState is true.
	 */
	public static int load(byte[] data, int start, int end, boolean exitLabel, boolean restoreState) {
		// exitLabel chooses which of the two four-letter labels the last button shows.
		if (exitLabel) {
			backButtonLabel[1] = 69;
			backButtonLabel[2] = 120;
			backButtonLabel[3] = 105;
			backButtonLabel[4] = 116;
		} else {
			backButtonLabel[1] = 66;
			backButtonLabel[2] = 97;
			backButtonLabel[3] = 99;
			backButtonLabel[4] = 107;
		}
		itemCount = 0;
		themeActive = false;
		pageType = 0;
		scriptBytes = data;
		scriptStart = start;
		prefixEnd = 0;
		prefixStart = 0;
		int p = start;
		int themeFlag = ColorUtil.unsignedByte(data[p++]);
		selectedIndex = ColorUtil.unsignedByte(data[p++]);
		scrollY = ColorUtil.unsignedByte(data[p++]);
		scrollY = (scrollY * 256) + ColorUtil.unsignedByte(data[p++]);
		if (!restoreState) {
			scrollY = 0;
			selectedIndex = 0;
		}
		if (themeFlag != 0) {
			themeActive = true;
		}
		Theme.setActive(themeActive);
		int contentWidth = Theme.getContentWidth();
		int y = 2;
		while (p < end && itemCount < itemTypes.length - 1) {
			int type = ColorUtil.unsignedByte(data[p++]);
			itemTypes[itemCount] = type;
			itemOffsets[itemCount] = p;
			// 255 ends the page. Its type is stored in the free slot, which the last button then
			// overwrites.
			if (type == 255) {
				break;
			}
			// A 240 record sets the action prefix and is not counted as an item, so the next
			// record reuses its slot.
			if (type == 240) {
				int length = ColorUtil.unsignedByte(data[p++]);
				prefixStart = p;
				prefixEnd = p + length;
				p += length;
			} else if (type == 244 || type == 246) {
				p++;
				int height = ColorUtil.unsignedByte(data[p++]);
				if (type == 244) {
					p += 2;
				} else {
					p++;
				}
				int padTop = ColorUtil.unsignedByte(data[p++]);
				int padBottom = ColorUtil.unsignedByte(data[p++]);
				int textLength = ColorUtil.unsignedByte(data[p++]);
				// A stored height of 0 means the text is measured at contentWidth - 13, the same
				// width reflowItems uses.
				if (height == 0) {
					height = TextLayout.measureText(data, p, p + textLength, contentWidth - 13);
				}
				p += textLength;
				itemTop[itemCount] = y;
				if (height > 0) {
					y += height + padTop + padBottom;
				}
				itemBottom[itemCount] = y;
				itemCount++;
				// 246 records carry an extra length-prefixed block that is skipped.
				if (type == 246) {
					int extraLength = ColorUtil.unsignedByte(data[p++]);
					p += extraLength;
				}
			} else if (type == 241) {
				int itemStart = p;
				int textLength = ColorUtil.unsignedByte(data[p++]);
				int textHeight = TextLayout.measureText(data, p, p + textLength, contentWidth - 25);
				p += textLength;
				// The title height is its text height at contentWidth - 25 plus the two bytes that
				// follow the text.
				int height = textHeight + (ColorUtil.unsignedByte(data[p++]) + ColorUtil.unsignedByte(data[p++]));
				// The title is always placed first, pushing the other items down
				for (int k = itemCount; k > 0; k--) {
					itemOffsets[k] = itemOffsets[k - 1];
					itemTypes[k] = itemTypes[k - 1];
					itemTop[k] = itemTop[k - 1] + height;
					itemBottom[k] = itemBottom[k - 1] + height;
				}
				itemCount++;
				itemOffsets[0] = itemStart;
				itemTypes[0] = 241;
				itemTop[0] = 0;
				itemBottom[0] = height;
				y += height;
			} else if (type == 242) {
				p++;
				int height = ColorUtil.unsignedByte(data[p++]);
				p++;
				p++;
				int labelLength = ColorUtil.unsignedByte(data[p++]);
				int actionStart = p + labelLength;
				int actionLength = ColorUtil.unsignedByte(data[actionStart++]);
				p = actionStart + actionLength;
				// Selectable rows get a 2-pixel margin above and below.
				y += 2;
				itemTop[itemCount] = y;
				y += height;
				itemBottom[itemCount] = y;
				y += 2;
				itemCount++;
			} else if ((type & 240) == 224) {
				itemTypes[itemCount] = 224;
				// The low nibble of the type byte forms the high bits of packed, so its bit 0
				// chooses height 20 instead of 18.
				int packed = (type & 15) * 256 + ColorUtil.unsignedByte(data[p++]);
				int height = 18;
				if ((packed & 256) == 256) {
					height = 20;
				}
				int lengths = packed % 256;
				int labelLength = lengths / 16;
				int actionLength = lengths % 16;
				p = p + labelLength + actionLength;
				y += 2;
				itemTop[itemCount] = y;
				y += height;
				itemBottom[itemCount] = y;
				y += 2;
				itemCount++;
			} else if (type == 243) {
				p++;
				// Inputs reserve capacity bytes for their text, so edits are done in place without
				// moving later records.
				int height = ColorUtil.unsignedByte(data[p++]) + 1;
				p += 2;
				int capacity = ColorUtil.unsignedByte(data[p++]);
				p++;
				p += capacity;
				y += 2;
				itemTop[itemCount] = y;
				y += height;
				itemBottom[itemCount] = y;
				y += 2;
				itemCount++;
			} else if (type == 248 || type == 249 || type == 254) {
				p++;
				int offset = ColorUtil.unsignedByte(data[p++]);
				p++;
				int height = ColorUtil.unsignedByte(data[p++]);
				// These items are placed at an offset from the current y without advancing it, so
				// they overlap the following items.
				itemTop[itemCount] = y + offset;
				itemBottom[itemCount] = y + offset + height;
				itemCount++;
				p += 3;
			} else if (type == 245) {
				byte name = data[p++];
				int capacity = ColorUtil.unsignedByte(data[p++]);
				int length = ColorUtil.unsignedByte(data[p++]);
				// A hidden field named 'x' holds the page type as decimal digits
				if (name == 120) {
					pageType = 0;
					for (int k = 0; k < length; k++) {
						if (data[p + k] >= 48 && data[p + k] <= 57) {
							pageType = pageType * 10 + data[p + k] - 48;
						}
					}
				}
				p += capacity;
				// Hidden fields take a slot but get no span and no height.
				itemCount++;
			} else if (type == 247) {
				int gap = ColorUtil.unsignedByte(data[p++]);
				// The gap is a signed byte, so 250 moves y back by 6.
				if (gap < 128) {
					y += gap;
				} else {
					y += gap - 256;
				}
			} else {
				// Unrecognized records are skipped as a length byte followed by that many bytes.
				int length = ColorUtil.unsignedByte(data[p++]);
				p += length;
			}
		}
		// The last button gets a span 4 pixels below the content with height 18. On type 10 pages
		// the span is recorded but the button is not counted.
		y += 4;
		itemTop[itemCount] = y;
		y += 18;
		itemBottom[itemCount] = y;
		if (pageType != 10) {
			itemTypes[itemCount] = 242;
			itemCount++;
		}
		y += 4;
		// The button width follows the last selectable 242, 224 or 243 item before it: a 224 item
		// uses the flag widths from paintItem, and the others use their first byte. With no such
		// item the width is 150.
		backButtonWidth = 150;
		if (pageType != 10) {
			int k = itemCount - 2;
			while (k >= 0) {
				if (itemTypes[k] != 242 && itemTypes[k] != 224 && itemTypes[k] != 243) {
					k--;
					continue;
				}
				if (itemTypes[k] == 224) {
					int flags = ColorUtil.unsignedByte(scriptBytes[itemOffsets[k] - 1]);
					if ((flags & 12) == 0) {
						backButtonWidth = 170;
						break;
					}
					if ((flags & 12) == 4) {
						backButtonWidth = 180;
						break;
					}
					if ((flags & 12) == 8) {
						backButtonWidth = 186;
						break;
					}
					backButtonWidth = 190;
					break;
				}
				backButtonWidth = ColorUtil.unsignedByte(scriptBytes[itemOffsets[k]]);
				break;
			}
		}
		// On a fresh load the selection moves to the first selectable item; on pages other than
		// type 10 the added last button (type 242) guarantees that one exists.
		if (!restoreState && selectedIndex == 0 && itemTypes[selectedIndex] != 242 && itemTypes[selectedIndex] != 224 && itemTypes[selectedIndex] != 243 && itemTypes[selectedIndex] != 246) {
			for (int k = 1; k < itemCount; k++) {
				if (itemTypes[k] == 242 || itemTypes[k] == 224 || itemTypes[k] == 243 || itemTypes[k] == 246) {
					selectedIndex = k;
					break;
				}
			}
		}
		if (pageType == 10) {
			maxScroll = 0;
		} else {
			// maxScroll is the content height minus the visible band; for example, y 200 with
			// viewHeight 128 gives 102.
			maxScroll = y - viewHeight + 30;
		}
		if (maxScroll < 0) {
			maxScroll = 0;
		}
		if (!restoreState) {
			scrollY = 0;
		}
		updateCursor();
		// Fills the text slots from the dictionary using the text that updateCursor loaded from
		// the selected input.
		if (pageType == 10) {
			applyText(inputText);
		}
		return p;
	}
}
