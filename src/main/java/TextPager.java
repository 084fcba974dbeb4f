/*
 * Lays out and draws the text area under a scene's picture. setText or setChoices first calls init
 * to take the Graphics, size and fonts, then wrapLines splits each text into line ranges. After
 * that, paintText draws with the stored Graphics, and the scroll methods move the view and ask the
 * canvas to repaint. A single text pages a whole page at a time and sets atEnd on its last page. A
 * choice list scrolls line by line under its title, moves an underlined selection and sets
 * showHint.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager {
	public static int margin = 4;
	MangaCanvas canvas;
	Graphics graphics;
	Font font;
	Font underlineFont;
	Font boldFont;
	int fontHeight = 0;
	/**
	 * True when the content needs arrows and scrolling; the scroll methods do nothing while it is
	 * false.
	 */
	boolean paged = false;
	int lineWidth;
	int viewHeight;
	int textAreaHeight;
	int lineSpacing;
	String title;
	String[] texts;
	/**
	 * How many wrapped lines fit above the label row, one fewer in a choice list because the title
	 * takes a row.
	 */
	int linesPerPage = 0;
	int selectedIndex = 0;
	/**
	 * Index of the first wrapped line shown; in a choice list it counts lines across all choices
	 * in order.
	 */
	int scrollOffset = 0;
	// per text: {start, length} of each wrapped line
	int[][][] lineRanges = null;
	int totalLines = 0;
	boolean showUpArrow = false;
	boolean showDownArrow = false;
	/**
	 * Once set on a single text's last page, it stays set until the next layout, so scrolling back
	 * up still offers the next step.
	 */
	boolean atEnd = false;
	boolean showHint = false;
	/**
	 * The choice, and the line within it, where the choice list view starts, found from
	 * scrollOffset by the scroll methods.
	 */
	int rowIndex = 0;
	int colIndex = 0;

	public final void setChoices(MangaCanvas canvas, Graphics graphics, int width, int height, Font font, String title, String[] choices) {
		this.init(canvas, graphics, width, height, font);
		this.texts = choices;
		this.lineRanges = new int[choices.length][][];
		this.wrapLines();
		this.title = title;
		// Several choices reserve a row for the title, start with the first choice selected and
		// show the hint label. A single choice is laid out with no arrows and no hint.
		if (choices.length > 1) {
			--this.linesPerPage;
			this.showDownArrow = true;
			this.selectedIndex = 0;
			this.paged = true;
			this.showHint = true;
		}
	}

	public final void setText(MangaCanvas canvas, Graphics graphics, int width, int height, Font font, String text) {
		this.init(canvas, graphics, width, height, font);
		this.texts = new String[1];
		this.texts[0] = text;
		this.lineRanges = new int[1][][];
		this.wrapLines();
		// Text that fits on one page is at its end at once.
		if (this.totalLines > this.linesPerPage) {
			this.paged = true;
			this.showDownArrow = true;
		} else {
			this.paged = false;
			this.atEnd = true;
		}
	}

	public final void init(MangaCanvas canvas, Graphics graphics, int width, int height, Font font) {
		this.canvas = canvas;
		this.graphics = graphics;
		this.lineWidth = width;
		this.viewHeight = height;
		this.font = font;
		this.underlineFont = Font.getFont(this.font.getFace(), Font.STYLE_UNDERLINED, this.font.getSize());
		this.boldFont = Font.getFont(this.font.getFace(), Font.STYLE_BOLD, this.font.getSize());
		this.fontHeight = this.boldFont.getHeight();
		// Space left after the margin, a 2-pixel gap and the bold label row. For example, a
		// 106-pixel height with 14-pixel fonts leaves 86 pixels, which holds 6 lines.
		this.textAreaHeight = this.viewHeight - margin - 2 - this.fontHeight;
		this.lineSpacing = this.font.getHeight();
		this.linesPerPage = this.textAreaHeight / this.lineSpacing;
		this.scrollOffset = 0;
		this.rowIndex = 0;
		this.colIndex = 0;
		this.showUpArrow = false;
		this.showDownArrow = false;
		this.atEnd = false;
		this.showHint = false;
	}

	/**
	 * Only the scroll position and arrows are cleared; layout, selection, atEnd and showHint are
	 * kept.
	 */
	public final void reset() {
		this.scrollOffset = 0;
		this.rowIndex = 0;
		this.colIndex = 0;
		this.showUpArrow = false;
		this.showDownArrow = false;
	}

	// splits every text into lines that fit lineWidth, preferring breaks at spaces
	private void wrapLines() {
		this.totalLines = 0;
		int count = this.texts.length;
		int index = 0;
		while (index < count) {
			int textLength = this.texts[index].length();
			int textWidth = this.font.stringWidth(this.texts[index]);
			if (textWidth <= this.lineWidth) {
				this.lineRanges[index] = new int[1][2];
				this.lineRanges[index][0][0] = 0;
				this.lineRanges[index][0][1] = textLength;
				++this.totalLines;
			} else {
				// The first guess is the number of whole line widths in the text, with the
				// characters split evenly: 300 pixels of 100 characters at a 120-pixel width gives
				// 2 lines of 50.
				int capacity = textWidth / this.lineWidth;
				int[][] ranges = new int[capacity][2];
				int chunk = textLength / capacity;
				int lineCount = 0;
				int start = 0;
				while (start < textLength) {
					int next;
					int chunkWidth;
					// More lines than guessed grow the table by one row.
					if (lineCount >= capacity) {
						++capacity;
						int[][] grown = new int[capacity][2];
						System.arraycopy(ranges, 0, grown, 0, ranges.length);
						ranges = grown;
					}
					if (start + chunk > textLength) {
						chunk = textLength - start;
					}
					// A chunk exactly the line width that ends inside a word, with more text after
					// it, is cut back to the last space after start. That space is skipped by the
					// next line.
					if ((chunkWidth = this.font.substringWidth(this.texts[index], start, chunk)) == this.lineWidth) {
						next = -1;
						if (this.texts[index].charAt(start + chunk - 1) != ' ' && start + chunk < textLength) {
							next = this.texts[index].lastIndexOf(' ', start + chunk - 1);
							if (next <= start) {
								next = -1;
							}
						}
						if (next == -1) {
							next = start + chunk;
							ranges[lineCount][1] = chunk;
						} else {
							ranges[lineCount][1] = next - start;
							++next;
						}
					} else if (chunkWidth < this.lineWidth) {
						next = -1;
						if (this.texts[index].charAt(start + chunk - 1) != ' ' && start + chunk < textLength) {
							if ((next = this.texts[index].indexOf(' ', start + chunk)) == -1) {
								next = textLength;
							}
							if (this.font.substringWidth(this.texts[index], start, next - start) > this.lineWidth) {
								next = -1;
							}
							if (next == -1) {
								next = this.texts[index].lastIndexOf(' ', start + chunk - 1);
								if (next <= start) {
									next = -1;
								}
							}
						}
						if (next == -1) {
							next = start + chunk;
							ranges[lineCount][1] = chunk;
						} else {
							ranges[lineCount][1] = next - start;
							++next;
						}
					} else {
						// A wider chunk is cut back space by space until the text before a space
						// fits.
						next = -1;
						int span = chunk;
						while ((next = this.texts[index].lastIndexOf(' ', start + span - 1)) != -1) {
							if (next <= start) {
								next = -1;
								break;
							}
							if (this.font.substringWidth(this.texts[index], start, next - start) <= this.lineWidth) {
								break;
							}
							span = next - start;
						}
						if (next == -1) {
							// no usable space: cut the word where it still fits
							int fit = chunk;
							while (fit > 0) {
								if (this.font.substringWidth(this.texts[index], start, fit) <= this.lineWidth) {
									next = start + fit;
									ranges[lineCount][1] = fit;
									break;
								}
								--fit;
							}
						} else {
							ranges[lineCount][1] = next - start;
							++next;
						}
					}
					// Each line's start is recorded here; its length was set in the branch above.
					ranges[lineCount++][0] = start;
					start = next;
				}
				// Unused guessed rows are trimmed, so the row count equals the line count.
				if (lineCount < capacity) {
					int[][] trimmed = new int[lineCount][2];
					System.arraycopy(ranges, 0, trimmed, 0, lineCount);
					ranges = trimmed;
				}
				this.lineRanges[index] = ranges;
				this.totalLines+=ranges.length;
			}
			++index;
		}
	}

	/**
	 * The arrow is a 9-pixel wide triangle at the horizontal middle of the top margin rows,
	 * pointing up.
	 */
	public final void drawUpArrow() {
		int color = this.graphics.getColor();
		this.graphics.setColor(0);
		this.graphics.drawLine(this.lineWidth / 2 - 4, 4, this.lineWidth / 2 + 4, 4);
		this.graphics.drawLine(this.lineWidth / 2 - 3, 3, this.lineWidth / 2 + 3, 3);
		this.graphics.drawLine(this.lineWidth / 2 - 2, 2, this.lineWidth / 2 + 2, 2);
		this.graphics.drawLine(this.lineWidth / 2 - 1, 1, this.lineWidth / 2 + 1, 1);
		this.graphics.drawLine(this.lineWidth / 2, 0, this.lineWidth / 2, 0);
		this.graphics.setColor(color);
	}

	public final void drawDownArrow() {
		int color = this.graphics.getColor();
		this.graphics.setColor(0);
		this.graphics.drawLine(this.lineWidth / 2 - 4, this.viewHeight - this.fontHeight - 4, this.lineWidth / 2 + 4, this.viewHeight - this.fontHeight - 4);
		this.graphics.drawLine(this.lineWidth / 2 - 3, this.viewHeight - this.fontHeight - 3, this.lineWidth / 2 + 3, this.viewHeight - this.fontHeight - 3);
		this.graphics.drawLine(this.lineWidth / 2 - 2, this.viewHeight - this.fontHeight - 2, this.lineWidth / 2 + 2, this.viewHeight - this.fontHeight - 2);
		this.graphics.drawLine(this.lineWidth / 2 - 1, this.viewHeight - this.fontHeight - 1, this.lineWidth / 2 + 1, this.viewHeight - this.fontHeight - 1);
		this.graphics.drawLine(this.lineWidth / 2, this.viewHeight - this.fontHeight, this.lineWidth / 2, this.viewHeight - this.fontHeight);
		this.graphics.setColor(color);
	}

	public final void scrollUp() {
		int lineCount = 0;
		if (this.paged) {
			// A single text moves a whole page, clamped at zero: with 15 lines and 6 per page, the
			// offsets are 0, 6 and 12.
			if (this.texts.length == 1) {
				if (this.scrollOffset > 0) {
					this.scrollOffset-=this.linesPerPage;
					if (this.scrollOffset < 0) {
						this.scrollOffset = 0;
					}
					if (this.scrollOffset > 0) {
						this.showUpArrow = true;
					} else {
						this.showUpArrow = false;
					}
					if (this.scrollOffset + this.linesPerPage < this.totalLines) {
						this.showDownArrow = true;
					} else {
						this.showDownArrow = false;
					}
					this.canvas.repaint();
				}
			} else {
				boolean changed = false;
				boolean scrolled = false;
				// At the top line, the selection moves up instead of the view.
				if (this.scrollOffset > 0) {
					--this.scrollOffset;
					if (this.scrollOffset < 0) {
						this.scrollOffset = 0;
					}
					changed = true;
					scrolled = true;
				} else if (this.selectedIndex > 0) {
					--this.selectedIndex;
					changed = true;
				}
				// find the text and line at the scroll offset
				this.rowIndex = 0;
				find: while (this.rowIndex < this.lineRanges.length) {
					this.colIndex = 0;
					while (this.colIndex < this.lineRanges[this.rowIndex].length) {
						if (this.scrollOffset <= lineCount) break find;
						++lineCount;
						++this.colIndex;
					}
					++this.rowIndex;
				}
				// Scrolling so that a choice's first line is at the top selects that choice.
				if (scrolled && this.colIndex == 0) {
					this.selectedIndex = this.rowIndex;
				}
				if (changed) {
					if (this.selectedIndex < this.texts.length - 1) {
						this.showDownArrow = true;
					} else {
						this.showDownArrow = false;
					}
					if (this.selectedIndex != 0) {
						this.showUpArrow = true;
					} else if (this.scrollOffset != 0) {
						this.showUpArrow = true;
					} else {
						this.showUpArrow = false;
					}
					this.canvas.repaint();
				}
			}
		}
	}

	public final void scrollDown() {
		int lineCount = 0;
		if (this.paged) {
			if (this.texts.length == 1) {
				if (this.scrollOffset + this.linesPerPage < this.totalLines) {
					this.scrollOffset+=this.linesPerPage;
					if (this.scrollOffset > 0) {
						this.showUpArrow = true;
					} else {
						this.showUpArrow = false;
					}
					if (this.scrollOffset + this.linesPerPage < this.totalLines) {
						this.showDownArrow = true;
					} else {
						// Reaching the last page sets atEnd, which turns on the next label and
						// lets the right soft key advance.
						this.atEnd = true;
						this.showDownArrow = false;
					}
					this.canvas.repaint();
				}
			} else {
				boolean changed = false;
				boolean scrolled = false;
				// For choices of 2, 1 and 3 lines with 4 per page, the first down shows offset 1
				// inside choice 0. The second shows offset 2 at choice 1's first line, selecting
				// it. The third can scroll no further and selects choice 2.
				if (this.scrollOffset + this.linesPerPage < this.totalLines) {
					++this.scrollOffset;
					changed = true;
					scrolled = true;
				} else if (this.selectedIndex < this.texts.length - 1) {
					++this.selectedIndex;
					changed = true;
				}
				// find the text and line at the scroll offset
				this.rowIndex = 0;
				find: while (this.rowIndex < this.lineRanges.length) {
					this.colIndex = 0;
					while (this.colIndex < this.lineRanges[this.rowIndex].length) {
						if (this.scrollOffset <= lineCount) break find;
						++lineCount;
						++this.colIndex;
					}
					++this.rowIndex;
				}
				if (scrolled && this.colIndex == 0) {
					this.selectedIndex = this.rowIndex;
				}
				if (changed) {
					if (this.selectedIndex < this.texts.length - 1) {
						this.showDownArrow = true;
					} else {
						this.showDownArrow = false;
					}
					if (this.selectedIndex != 0) {
						this.showUpArrow = true;
					} else if (this.scrollOffset != 0) {
						this.showUpArrow = true;
					} else {
						this.showUpArrow = false;
					}
					this.canvas.repaint();
				}
			}
		}
	}

	public final void paintText() {
		int y = margin;
		this.graphics.setFont(this.boldFont);
		// The exit label is drawn at the bottom left.
		this.graphics.drawString(MangaComic2.texts[1], 0, this.viewHeight, Graphics.BOTTOM | Graphics.LEFT);
		// The right label is nextCommand's label on a finished text, or chooseCommand's label in a
		// choice list.
		if (this.atEnd) {
			this.graphics.drawString(MangaComic2.texts[0], this.lineWidth, this.viewHeight, Graphics.BOTTOM | Graphics.RIGHT);
		} else if (this.showHint) {
			this.graphics.drawString(MangaComic2.texts[6], this.lineWidth, this.viewHeight, Graphics.BOTTOM | Graphics.RIGHT);
		}
		this.graphics.setFont(this.font);
		if (this.paged) {
			if (this.showUpArrow) {
				this.drawUpArrow();
			}
			if (this.showDownArrow) {
				this.drawDownArrow();
			}
		}
		if (this.texts.length == 1) {
			// A single text draws from scrollOffset until the page or the lines run out.
			int line = this.scrollOffset;
			int drawn = 0;
			while (line < this.totalLines && drawn < this.linesPerPage) {
				this.graphics.drawString(this.texts[0].substring(this.lineRanges[0][line][0], this.lineRanges[0][line][0] + this.lineRanges[0][line][1]), 0, y, Graphics.TOP | Graphics.LEFT);
				y+=this.lineSpacing;
				++line;
				++drawn;
			}
		} else {
			this.graphics.drawString(this.title, 0, y, Graphics.TOP | Graphics.LEFT);
			y+=this.lineSpacing;
			// Drawing walks rowIndex and colIndex itself, so they are saved and restored for the
			// next paint to start at the same line.
			int savedRow = this.rowIndex;
			int savedCol = this.colIndex;
			int drawn = 0;
			while (this.rowIndex < this.lineRanges.length && drawn < this.linesPerPage) {
				while (this.colIndex < this.lineRanges[this.rowIndex].length && drawn < this.linesPerPage) {
					// the selected choice is drawn underlined
					if (this.rowIndex == this.selectedIndex) {
						this.graphics.setFont(this.underlineFont);
					}
					this.graphics.drawString(this.texts[this.rowIndex].substring(this.lineRanges[this.rowIndex][this.colIndex][0], this.lineRanges[this.rowIndex][this.colIndex][0] + this.lineRanges[this.rowIndex][this.colIndex][1]), 0, y, Graphics.TOP | Graphics.LEFT);
					if (this.rowIndex == this.selectedIndex) {
						this.graphics.setFont(this.font);
					}
					y+=this.lineSpacing;
					++this.colIndex;
					++drawn;
				}
				this.colIndex = 0;
				++this.rowIndex;
			}
			this.rowIndex = savedRow;
			this.colIndex = savedCol;
		}
	}

	public final int getSelectedIndex() {
		return this.selectedIndex;
	}

	public final boolean isAtEnd() {
		return this.atEnd;
	}

	public final boolean isShowingHint() {
		return this.showHint;
	}
}
