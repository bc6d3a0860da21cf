/*
 * Lays out a string for drawing with an optional icon. The constructor turns flag bits into a line
 * style, icon spacing and a wrap choice, then asks Clock.wrapText for lines whose first entry is a
 * space-separated header of line count, highlighted line count, icon width, width and height.
 * parseMetrics reads that header into fields, and draw uses them with the flags to place the icon
 * and each line. The first highlightedLines lines get their own anchor, and the text lines start
 * at lines[1].
 */
import javax.microedition.lcdui.Graphics;

public final class TextLayout {
	/**
	 * Gap added after an icon's width to form iconSpace; it is set once in the static block from
	 * Clock.metricScale.
	 */
	public static final int baseOffset;

	public int width;
	public int height;

	private String[] lines;
	private int lineCount;
	private int highlightedLines = 0;
	private boolean isWrapped;

	private int verticalOffset; 

	private int iconWidth;
	private int flags;
	private int lineStyle;
	private int iconSpace;

	String text;
	private int fontFace;
	private int iconId;

	public TextLayout(String text, int maxWidth, int fontFace, int flags, int iconId) {
		this.flags = flags;
		this.text = text;
		this.fontFace = fontFace;

		// The low two flag bits select line style 1, 2 or 3; the value 3 falls into the default
		// branch and gets style 1.
		switch (this.flags & 0x3) {
		default:
		case 0:
			lineStyle = 1;
			break;
		case 1:
			lineStyle = 2;
			break;
		case 2:
			lineStyle = 3;
			break;
		}
		if (iconId >= 0) {
			this.iconId = iconId;
			iconSpace = baseOffset + Clock.spriteSize(iconId, 0);
			verticalOffset = Clock.spriteSize(iconId, 1);
		} else {
			this.iconId = -1;
			iconSpace = 0;
			verticalOffset = 0;
		}

		// Wrapping needs flag 0x80, room wider than the icon space, and an icon that is not
		// centred above the text (0x30 bits equal to 0x20).
		isWrapped = maxWidth > iconSpace && (this.flags & 0x80) == 0x80 && (this.flags & 0x30) != 0x20;

		boolean autoLink = false;
		if ((this.flags & 0x100) == 0x100) {
			autoLink = true;
		}

		this.text = (text != null ? text : "");
		lines = Clock.wrapText(this.text, maxWidth, this.fontFace, isWrapped, iconSpace, verticalOffset, autoLink);
		// lines[0] holds the metrics header, not drawable text.
		parseMetrics(lines[0]);
	}



	/**
	 * Splits the header at its spaces, for example "3 1 16 120 45" gives lineCount 3,
	 * highlightedLines 1, iconWidth 16, width 120, height 45. A missing field leaves its space
	 * index at 0, so the substring or number parse throws and the field becomes 0. A null header
	 * zeroes every metric.
	 */
	private void parseMetrics(String headerString) {

		int[] inds = new int[4];
		if (headerString != null) {
			int numFound = 0;

			for (int i = 0; i < headerString.length(); i++) {
				if (headerString.charAt(i) == ' ') {
					inds[numFound] = i;
					numFound++;
				}
			}
			try {
				lineCount = Integer.valueOf(headerString.substring(0, inds[0])).intValue();
			} catch(Exception e) {}
			try {
				highlightedLines = Integer.valueOf(headerString.substring(inds[0] + 1, inds[1])).intValue();
			} catch(Exception e) {
				highlightedLines = 0;
			}
			try {
				iconWidth = Integer.valueOf(headerString.substring(inds[1] + 1, inds[2])).intValue();
			} catch(Exception e) {
				iconWidth = 0;
			}
			try {
				width = Integer.valueOf(headerString.substring(inds[2] + 1, inds[3])).intValue();
			} catch(Exception e) {
				width = 0;
			}
			try {
				height = Integer.valueOf(headerString.substring(inds[3] + 1, headerString.length())).intValue();
			} catch(NumberFormatException e) {
				height = 0;
			}
		} else {
			lineCount = 0;
			highlightedLines = 0;
			iconWidth = 0;
			width = 0;
			height = 0;
		}
	}

	public final void draw(int x, int y, int clipW, int clipH) {
		int drawCount = 0;
		int drawX = x;
		int drawY = y;
		int drawAnchor = 0;
		int iconAnchor;
		int textAlignX = 0;
		int iconX;
		int highlightX = 0;
		int highlightAnchor = 0;


		Clock.setFont(fontFace, lineStyle);


		Clock.setTextStyle(0, clipW);
		Clock.setTextStyle(1, clipH);

		drawCount = lineCount;
		if (drawCount > lineCount) {
			drawCount = lineCount;
		}

		// With the 0x30 bits equal to 0x20 the icon is centred above the text. Otherwise it sits
		// left (0x00) or right, inset by half the free width when the text is centred: width 120
		// and iconWidth 16 give an inset of 52.
		if ((flags & 0x30) == 0x20) {
			iconX = width/2;
			iconAnchor = Graphics.TOP | Graphics.HCENTER;
		} else {
			int iconPaddingX = 0;
			if ((flags & 0xC) == 0x8) {
				iconPaddingX = (width - iconWidth)/2;
			}
			if ((flags & 0x30) == 0x0) {
				iconX = iconPaddingX;
				iconAnchor = Graphics.TOP | Graphics.LEFT;
			} else {
				iconX = width - (iconPaddingX);
				iconAnchor = Graphics.TOP | Graphics.RIGHT;
			}
		}
		// alignType is 1 when the icon is on the left, so highlighted lines begin after iconSpace
		// instead of at the edge.
		int alignType = ((flags & 0x30) == 0x0) ? 0x1 : 0x0;

		// alinhamento das linhas destacadas e das demais linhas
		switch (flags & 0xC) {
		case 0:
			textAlignX = 0;
			drawAnchor = Graphics.TOP | Graphics.LEFT;
			highlightAnchor = Graphics.TOP | Graphics.LEFT;
			if (alignType != 0) {
				highlightX = iconSpace;
			} else {
				highlightX = 0;
			}
			break;

		case 4:
			textAlignX = width;
			drawAnchor = Graphics.TOP | Graphics.RIGHT;
			highlightAnchor = Graphics.TOP | Graphics.RIGHT;
			if (alignType != 0) {
				highlightX = width;
			} else {
				highlightX = (width) - (iconSpace);
			}
			break;

		// Centred text keeps highlighted lines against the centred icon. With width 120, iconWidth
		// 16 and iconSpace 20, a left icon puts them at 52 + 20 = 72, anchored left, and a right
		// icon at 120 - 72 = 48, anchored right.
		case 8: 
			textAlignX = width/2;
			drawAnchor = Graphics.TOP | Graphics.HCENTER;

			if (alignType != 0) { 
				highlightAnchor = Graphics.TOP | Graphics.LEFT;
				highlightX = (((width - iconWidth)/2) + iconSpace);
			} else { 
				highlightAnchor = Graphics.TOP | Graphics.RIGHT;
				highlightX = width - (((width - iconWidth)/2) + (iconSpace));
			}
			break;

		default:
			break;
		}


		if (iconId >= 0) {

			Clock.draw(drawX + iconX, drawY, iconId, iconAnchor);
		}
		// Only unwrapped layouts move the text below the icon height; wrapped layouts pass that
		// height to Clock.wrapText instead.
		if (!isWrapped) {
			drawY += verticalOffset;

		}

		int line = 0;

		drawY += line * Clock.fontSize(fontFace);
		for (int i = 0; i < drawCount; i++) {

			// Null entries are skipped without advancing drawY, so they leave no blank line.
			if (lines[i + 1] != null) {
				if (i < highlightedLines) {
					Clock.drawText(lines[i + 1], lines[i + 1].length(), drawX + highlightX, drawY, highlightAnchor);

				} else {
					Clock.drawText(lines[i + 1], lines[i + 1].length(), drawX + textAlignX, drawY, drawAnchor);
				}
				drawY += Clock.fontSize(fontFace);
			}
		}
	}

	static {
		baseOffset = Clock.metricScale >>> 5;
	}
}
