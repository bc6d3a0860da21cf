/*
 * Implements a vertically scrolling menu of Widget rows under an optional title and icon, with
 * three soft-key slots whose commands go to Clock.commandHandler. handleKey moves the selection
 * and scrollOffset with the up and down keys, and setSelectedIndex scrolls just far enough to show
 * a newly chosen row. paint and the layout helpers derive every rectangle from getAreaSize and the
 * style attributes. Each drawn part is first offered to GameScreen.beforePaint, and a true result
 * lets the default fill or sprite run. Style values live in presence-bit attribute arrays that
 * loadStyle fills from a resource, and any attribute left unset falls back to the static default
 * tables.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListMenu
{
    /**
     * The item is always appended at the end. It becomes selected only when nothing is selected
     * and the whole item fits in the current view, and setSelectedIndex may still refuse it if it
     * has no index.
     */
    public final void addItem(Widget item)
    {
        int i = items.size();
        items.insertElementAt(item, i);
        item.parent = this;
        if(selectedIndex == -1 && isItemVisible(i))
            setSelectedIndex(i);
    }

    public final void reset()
    {
        // Dropping both attribute arrays makes getStyleValue fall back to defaultSecondaryAttrs
        // until a new style is loaded or set.
        clearItems();
        primaryAttrs = null;
        secondaryAttrs = null;
    }

    public final void clearItems()
    {
        items.removeAllElements();
        scrollOffset = 0;
        selectedIndex = -1;
    }

    private boolean isItemVisible(int i)
    {
        Widget item = (Widget)items.elementAt(i);
        int itemOffset;
        // True only when the whole item lies inside the window [scrollOffset, scrollOffset + view
        // height]. A partly shown item counts as not visible.
        return (itemOffset = getItemOffset(i)) >= scrollOffset && itemOffset + item.getHeight() <= scrollOffset + getViewHeight();
    }

    public final int getSelectedIndex()
    {
        return selectedIndex;
    }

    public final void setSelectedIndex(int i)
    {
        // Indexes past the end are clamped to the last item, so on an empty list any index becomes
        // -1. Values below -1 are not clamped.
        if(i >= items.size())
        {
            i = items.size() - 1;
        }
        if(i == selectedIndex)
        {
            return;
        }
        // Items whose hasIndex is false can never hold the selection, and the request is silently
        // ignored.
        if(i != -1 && !((Widget)items.elementAt(i)).hasIndex())
        {
            return;
        }
        selectedIndex = i;
        if(selectedIndex != -1)
        {
            // scroll so that the selected item lies inside the view
            int offset;
            int end = (offset = getItemOffset(selectedIndex)) + ((Widget)items.elementAt(selectedIndex)).getHeight();
            int viewHeight = getViewHeight();
            // Scrolls the minimum needed. For example, an item at offset 100 with height 20, a
            // view height of 80 and scrollOffset 0 gives end 120 > 80, so scrollOffset becomes 40
            // and the item's bottom lines up with the view's bottom.
            if(offset < scrollOffset)
            {
                scrollOffset = offset;
            } else
            if(end > scrollOffset + viewHeight)
            {
                scrollOffset = end - viewHeight;
            }
        }
    }

    private Widget getSelectedItem()
    {
        // A selected item whose visible flag is false is treated as no selection, which disables
        // soft keys bound to the selected item's index.
        Widget widget = selectedIndex != -1 ? (Widget)items.elementAt(selectedIndex) : null;
        if(widget != null && widget.visible)
        {
            return widget;
        } else
        {
            return null;
        }
    }

    public final void setTitle(String s)
    {
        int i = 0;
        i |= getStyleValue(0);
        i |= 256;
        // Style 0 is a packed flag value, and bit 256 is always ORed in before both go to
        // TextLayout. A null or empty string removes the title. The icon is cleared and the
        // marquee restarts at position 0.
        titleText = s == null || s.length() <= 0 ? null : new TextLayout(s, Integer.MAX_VALUE, getStyleValue(13), i, -1);
        iconId = -1;
        scrollX = 0;
    }

    public final void setSoftKey(int i, String label, int action)
    {
        // Bit 16 lets handleKey act on this slot, and bit 20 lets applySoftKeys show it. The low
        // 16 bits hold the action, read back as a signed short, so -2 is stored as 0xFFFE and
        // later means use the selected item's index.
        softKeyFlags[i] = 0x110000 | ((short)action & 0xFFFF);
        softKeyLabels[i] = label;
        softKeyData[i] = 0;
    }

    public final void updateLeftSoftKeyLabel(String s)
    {
        // The label changes only while slot 0 is active, so a cleared slot stays blank.
        if((softKeyFlags[0] & 0x10000) == 65536)
        {
            softKeyLabels[0] = s;
            softKeyData[0] = 0;
        }
    }

    public final void clearSoftKey(int i)
    {
        // With zero flags the slot is neither shown by applySoftKeys nor answered by handleKey.
        softKeyFlags[i] = 0;
        softKeyLabels[i] = null;
        softKeyData[i] = 0;
    }

    public final void applySoftKeys()
    {
        for(int i = 0; i < 3; i++)
        {
            boolean flag = (short)softKeyFlags[i] == -2;
            Widget widget = getSelectedItem();
            // A slot is pushed to Clock only when both the handle and show bits are set. A slot
            // whose action is -2 is also blanked while there is no visible selected item, so it
            // never shows a command that would do nothing.
            if((softKeyFlags[i] & 0x10000) != 0 && (softKeyFlags[i] & 0x100000) != 0 && (!flag || widget != null))
                Clock.setSoftKey(i, softKeyLabels[i], softKeyData[i]);
            else
                Clock.setSoftKey(i, null, 0);
        }
    }

    private int getItemOffset(int i)
    {
        int j = 0;
        // Sums the heights of all preceding items plus the style 19 gap after each one, which
        // costs O(i) per call. With heights 20 and 20 and the default gap of 1, item 2 starts at
        // 42.
        for(int k = 0; k < i; k++)
            j += ((Widget)items.elementAt(k)).getHeight() + getStyleValue(19);

        return j;
    }

    private static int getItemX(Widget widget, int i)
    {
        // Widget attribute 6 picks the alignment within width i: 512 aligns right and 1024
        // centres, because the subtraction binds before the shift. Inner width 100 and item width
        // 60 give 40 and 20. Any other value aligns left.
        int j = widget.getAttribute(6);
        if(j == 512)
            return i - widget.getWidth();
        if(j == 1024)
            return i - widget.getWidth() >> 1;
        else
            return 0;
    }

    private int getContentWidth()
    {
        int i;
        // A positive style 11 fixes the width. Otherwise the menu spans the screen minus any side
        // soft-key bar; the default style 11 of -1 takes this second path.
        if((i = getStyleValue(11)) > 0)
            return i;
        else
            return Clock.screenWidth - (Clock.hasSideSoftKeyBar() ? Clock.getSoftKeyBarWidth() : 0);
    }

    public final int getInnerWidth()
    {
        // Styles 15 and 16 are the left and right padding, 12 each by default.
        return getContentWidth() - getStyleValue(15) - getStyleValue(16);
    }

    private int getTotalHeight()
    {
        // The last item's offset already includes every gap before it, so no trailing gap is
        // added.
        if(items.size() > 0)
            return getItemOffset(items.size() - 1) + ((Widget)items.lastElement()).getHeight();
        else
            return 0;
    }

    private int getViewHeight()
    {
        int i = getAreaSize(5);
        // The up and down arrow rows (areas 6 and 7) are reserved only when the content is taller
        // than the list area. paint shifts the rows down by the same up-arrow height.
        if(getTotalHeight() > i)
            return i - getAreaSize(6) - getAreaSize(7);
        else
            return i;
    }

    private int getAreaSize(int i)
    {
        // Area 1 is the whole menu height, 2 the title band, 4 the body below the title, 5 the
        // body without its vertical padding, and 6 and 7 the arrow rows. Area 3 and unknown ids
        // give 0.
        switch(i)
        {
        case 1:
            int j = Clock.screenHeight;
            if(Clock.hasHorizontalSoftKeyBar())
                j -= Clock.softKeyHeight();
            // Style 3 equal to 32 shrinks the menu to fit its title, content and padding, but
            // never past the screen height left by a horizontal soft-key bar. Otherwise a positive
            // style 12 gives a fixed height.
            if(getStyleValue(3) == 32)
                return Math.min(getAreaSize(2) + getTotalHeight() + getStyleValue(17) + getStyleValue(18), j);
            if((i = getStyleValue(12)) > 0)
                return i;
            else
                return j;

        case 2:
            i = getStyleValue(6) + getStyleValue(7);
            // Padding styles 6 and 7 are added even when there is neither title nor icon, so with
            // the default styles the title band is still 4 pixels high.
            return Math.max(titleText != null ? titleText.height : 0, iconId != -1 ? Clock.spriteSize(iconId, 1) : 0) + i;

        case 4:
            return getAreaSize(1) - getAreaSize(2);

        case 5:
            return getAreaSize(4) - getStyleValue(17) - getStyleValue(18);

        case 6:
            // Sprites 151 and 150 are the up and down arrow images that paint draws, each given
            // one extra pixel of spacing.
            return 1 + Clock.spriteSize(151, 1);

        case 7:
            return 1 + Clock.spriteSize(150, 1);

        case 3:
        default:
            return 0;
        }
    }

    public final void handleKey(int key)
    {
        Widget widget = getSelectedItem();
        switch(key)
        {
        default:
            return;

        // Key 1 moves up. Steps go to the previous selectable item, otherwise the view scrolls by
        // one style 14 step, 20 pixels by default.
        case 1:
            if(items.size() != 0)
            {
                int target = -1;
                if(selectedIndex != -1)
                {
                    for(int k = selectedIndex - 1; k >= 0; k--)
                        if(((Widget)items.elementAt(k)).hasIndex())
                        {
                            if((target = k) != -1)
                            {
                                // A previous item too far above is rejected. For example, with
                                // scrollOffset 100 and step 20, an item ending at 75 lies below
                                // 80, so the view scrolls to 80 instead, and the selection is
                                // dropped if it is no longer fully visible.
                                if(getItemOffset(target) + ((Widget)items.elementAt(target)).getHeight() < scrollOffset - getStyleValue(14))
                                    target = -1;
                            }
                            break;
                        }

                } else
                {
                    // With no selection, items whose top is above the view are scanned. The last
                    // selectable one whose bottom reaches within one step of the view's top wins,
                    // which is the nearest one above.
                    for(int k = 0; k < items.size(); k++)
                    {
                        Widget item = (Widget)items.elementAt(k);
                        int offset;
                        int end = (offset = getItemOffset(k)) + item.getHeight();
                        if(offset < scrollOffset)
                        {
                            if(item.hasIndex() && end > scrollOffset - getStyleValue(14))
                                target = k;
                        } else
                        {
                            break;
                        }
                    }

                }
                if(target != -1)
                {
                    setSelectedIndex(target);
                } else
                {
                    // Style 5 equal to 128 enables wrapping, which happens only once the view is
                    // already at the top.
                    if(getStyleValue(5) == 128 && scrollOffset <= 0)
                    {
                        // wrap around to the end of the list
                        scrollOffset = getTotalHeight() - getViewHeight();
                        // When the content fits in the list area, the wrap offset computed above
                        // could be negative, so it is reset to 0.
                        if(getTotalHeight() < getAreaSize(5))
                            scrollOffset = 0;
                        // Searches backwards from the last item for the first selectable one. It
                        // stops with no selection at the first item that is not fully visible, and
                        // index 0 is never checked.
                        for(int j1 = items.size() - 1; j1 > 0; j1--)
                        {
                            if(!isItemVisible(j1))
                            {
                                setSelectedIndex(-1);
                                return;
                            }
                            if(((Widget)items.elementAt(j1)).hasIndex())
                            {
                                setSelectedIndex(j1);
                                return;
                            }
                        }

                    } else
                    {
                        scrollOffset -= getStyleValue(14);
                        if(scrollOffset < 0)
                            scrollOffset = 0;
                        if(selectedIndex != -1 && !isItemVisible(selectedIndex))
                            setSelectedIndex(-1);
                    }
                }
            }
            break;

        case 5:
            // Key 5 triggers slot 1, key 7 slot 0, and keys 6 and 24 slot 2. Each slot acts only
            // when its handle bit is set, and sends either the selected item's index (action -2)
            // or the stored action.
            if((softKeyFlags[1] & 0x10000) != 0)
                if((short)softKeyFlags[1] == -2)
                {
                    if(widget != null)
                        Clock.commandHandler.onCommand(widget.index);
                } else
                {
                    Clock.commandHandler.onCommand((short)softKeyFlags[1]);
                }
            break;

        case 7:
            if((softKeyFlags[0] & 0x10000) != 0)
                if((short)softKeyFlags[0] == -2)
                {
                    if(widget != null)
                        Clock.commandHandler.onCommand(widget.index);
                } else
                {
                    Clock.commandHandler.onCommand((short)softKeyFlags[0]);
                }
            break;

        case 6:
        case 24:
            if((softKeyFlags[2] & 0x10000) != 0)
                if((short)softKeyFlags[2] == -2)
                {
                    if(widget != null)
                        Clock.commandHandler.onCommand(widget.index);
                } else
                {
                    Clock.commandHandler.onCommand((short)softKeyFlags[2]);
                }
            break;

        case 2:
            // Key 2 mirrors key 1 downwards. A next selectable item is accepted while its top lies
            // no more than one style 14 step below the view's bottom.
            if(items.size() != 0)
            {
                int totalHeight = getTotalHeight();
                int viewHeight = getViewHeight();
                int next = -1;
                if(selectedIndex != -1)
                {
                    for(int k = selectedIndex + 1; k < items.size(); k++)
                        if(((Widget)items.elementAt(k)).hasIndex())
                        {
                            if((next = k) != -1)
                            {
                                if(getItemOffset(next) > scrollOffset + viewHeight + getStyleValue(14))
                                    next = -1;
                            }
                            break;
                        }

                } else
                {
                    // With no selection, the scan runs from the end over items whose bottom
                    // reaches the view's bottom. It keeps the nearest selectable one whose bottom
                    // is within one step of the view.
                    for(int k = items.size() - 1; k >= 0; k--)
                    {
                        Widget item = (Widget)items.elementAt(k);
                        int height;
                        if((height = getItemOffset(k) + item.getHeight()) >= scrollOffset + viewHeight)
                        {
                            if(item.hasIndex() && height <= scrollOffset + viewHeight + getStyleValue(14))
                                next = k;
                        } else
                        {
                            break;
                        }
                    }

                }
                if(next != -1)
                {
                    setSelectedIndex(next);
                } else
                {
                    // Wrapping to the start also needs style 5 equal to 128 and happens only once
                    // the view already shows the end of the content.
                    if(getStyleValue(5) == 128 && scrollOffset >= totalHeight - viewHeight)
                    {
                        // wrap around to the start of the list
                        scrollOffset = 0;
                        // Selects the first fully visible selectable item. The scan stops with no
                        // selection at the first item not fully visible and never checks the last
                        // item.
                        for(int k = 0; k < items.size() - 1; k++)
                        {
                            Widget item = (Widget)items.elementAt(k);
                            if(!isItemVisible(k))
                            {
                                setSelectedIndex(-1);
                                return;
                            }
                            if(item.hasIndex())
                            {
                                setSelectedIndex(k);
                                return;
                            }
                        }

                    } else
                    {
                        scrollOffset += getStyleValue(14);
                        // Content that fits needs no scrolling. Otherwise the offset is capped so
                        // the last item's bottom meets the view's bottom.
                        if(totalHeight <= viewHeight)
                            scrollOffset = 0;
                        else
                        if(scrollOffset > totalHeight - viewHeight)
                            scrollOffset = totalHeight - viewHeight;
                        if(selectedIndex != -1 && !isItemVisible(selectedIndex))
                            setSelectedIndex(-1);
                    }
                }
            }
            break;
        }
    }

    public final void updateScroll()
    {
        if(titleText != null)
        {
            int iconWidth = iconId != -1 ? Clock.spriteSize(iconId, 0) : 0;
            int space = getContentWidth();
            // The space for the title is the content width minus style 8 padding on both sides. It
            // also excludes the icon unless style 1 is 8, the centred layout.
            int innerWidth = space - (getStyleValue(8) << 1);
            space = getStyleValue(1) != 8 ? innerWidth - iconWidth : innerWidth;
            if(space < titleText.width)
            {
                // title is too wide: scroll it back and forth after a pause
                if(animTimer >= 3000)
                    if(scrollDir > 0)
                    {
                        scrollX = ((animTimer - 3000) * 20) / 1000;
                        if(scrollX > titleText.width - space)
                        {
                            scrollX = titleText.width - space;
                            animTimer = 0;
                            scrollDir = -1;
                        }
                    } else
                    {
                        scrollX = (titleText.width - space) - (((animTimer - 3000) * 20) / 1000);
                        if(scrollX <= 0)
                        {
                            scrollX = 0;
                            animTimer = 0;
                            scrollDir = 1;
                        }
                    }
                // The timer only advances while the title overflows, so a title that fits never
                // animates.
                animTimer += Clock.frameDelta;
            }
        }
    }

    public final void paint()
    {
        Graphics graphics = Clock.getGraphics();
        int titleAreaHeight = getAreaSize(2);
        int i;
        // Style 4 equal to 64 centres the menu in the space left by the soft-key bars. Otherwise
        // styles 9 and 10 give the offsets. A left bar (position 3) pushes x right, and a top bar
        // (position 1) pushes y down.
        int areaX = getStyleValue(4) == 64 ? ((Clock.screenWidth - getContentWidth() >> 1) + (Clock.getSoftKeyBarPosition() == 3 ? Clock.getSoftKeyBarWidth() : 0)) : getStyleValue(9) + (Clock.getSoftKeyBarPosition() == 3 ? Clock.getSoftKeyBarWidth() : 0);
        int j;
        int areaY = (j = getStyleValue(4) == 64 ? (Clock.screenHeight - (Clock.hasHorizontalSoftKeyBar() ? Clock.softKeyHeight() : 0)) - getAreaSize(1) >> 1 : getStyleValue(10) + (Clock.getSoftKeyBarPosition() == 1 ? Clock.softKeyHeight() : 0));
        int areaWidth = getContentWidth();
        int areaHeight = getAreaSize(1);
        // beforePaint receives a part id and its rectangle. Here a true result lets the default
        // background (style 22) and border (style 23) be drawn for part 1.
        if(GameScreen.beforePaint(this, 1, areaX, areaY, areaWidth, areaHeight))
        {
            graphics.setColor(getStyleValue(22));
            graphics.fillRect(areaX, areaY, areaWidth, areaHeight);
            graphics.setColor(getStyleValue(23));
            graphics.drawRect(areaX, areaY, areaWidth - 1, areaHeight - 1);
        }
        if(titleAreaHeight > 0)
        {
            graphics.setClip(areaX, areaY, areaWidth, titleAreaHeight);
            if(GameScreen.beforePaint(this, 2, areaX, areaY, areaWidth, titleAreaHeight))
            {
                graphics.setColor(getStyleValue(20));
                graphics.fillRect(areaX, areaY, areaWidth, titleAreaHeight);
            }
            // The clip is set again before each hook, because the previous hook may have changed
            // it.
            graphics.setClip(areaX, areaY, areaWidth, titleAreaHeight);
            if(GameScreen.beforePaint(this, 3, areaX, areaY, areaWidth, titleAreaHeight))
            {
                graphics.setClip(areaX, areaY, areaWidth, titleAreaHeight);
                int i1 = getStyleValue(8);
                int iconWidth = iconId != -1 ? Clock.spriteSize(iconId, 0) : 0;
                int titleWidth = titleText != null ? titleText.width : 0;
                int k = areaWidth - (i1 << 1);
                // j is the width left for the title text. It excludes the icon except in the
                // centred style 1 layout.
                j = getStyleValue(1) != 8 ? k - iconWidth : k;
                if(iconId != -1)
                {
                    i = i1;
                    // Style 1 picks the layout: 0 puts the icon left with the title after it, 4
                    // aligns to the right, and 8 centres.
                    switch(getStyleValue(1))
                    {
                    case 4:
                        i += k - iconWidth;
                        break;

                    case 8:
                        i += k - iconWidth >> 1;
                        break;
                    }
                    Clock.draw(areaX + i, areaY + getStyleValue(6), iconId, 20);
                }
                if(titleText != null)
                {
                    i = i1;
                    switch(getStyleValue(1))
                    {
                    case 0:
                        i += iconWidth;
                        break;

                    case 4:
                        i += Math.max(j - titleWidth, 0);
                        break;

                    case 8:
                        i += Math.max(k - titleWidth, 0) >> 1;
                        break;
                    }
                    int l1 = 0;
                    if(areaWidth < Clock.screenWidth)
                        l1 = Clock.screenWidth - areaWidth - (Clock.hasSideSoftKeyBar() ? Clock.getSoftKeyBarWidth() : 0) >> 1;
                    // The clip is one pixel wider than the text space on each side, so the marquee
                    // shifted by scrollX is cut at the edge of the available width.
                    graphics.setClip((i - 1) + l1, areaY - 1, j + 2, titleAreaHeight + 2);
                    titleText.draw(areaX + i - scrollX, areaY + getStyleValue(6), getStyleValue(24), getStyleValue(25));
                }
            }
        }
        // Style 2 equal to 16 fills the soft-key bar with colour style 21 on whichever screen edge
        // Clock reports: 1 top, 2 bottom, 3 left, 4 right.
        if(getStyleValue(2) == 16)
        {
            i = Clock.softKeyHeight();
            int barWidth = Clock.getSoftKeyBarWidth();
            graphics.setClip(0, 0, Clock.screenWidth, Clock.screenHeight);
            graphics.setColor(getStyleValue(21));
            switch(Clock.getSoftKeyBarPosition())
            {
            case 1:
                graphics.fillRect(0, 0, Clock.screenWidth, i);
                break;

            case 3:
                graphics.fillRect(0, 0, barWidth, Clock.screenHeight);
                break;

            case 2:
                graphics.fillRect(0, Clock.screenHeight - i, Clock.screenWidth, i);
                break;

            case 4:
                graphics.fillRect(Clock.screenWidth - barWidth, 0, Clock.screenWidth, Clock.screenHeight);
                break;
            }
        }
        areaY += titleAreaHeight;
        graphics.setClip(areaX, areaY, areaWidth, areaHeight - titleAreaHeight);
        GameScreen.beforePaint(this, 4, areaX, areaY, areaWidth, areaHeight - titleAreaHeight);
        i = areaX + getStyleValue(15);
        int k1 = areaY + getStyleValue(17);
        int l = getInnerWidth();
        // From here areaWidth holds the list view height, not a width, and later checks compare it
        // against heights.
        areaWidth = getViewHeight();
        int totalHeight = getTotalHeight();
        int k2 = getAreaSize(5);
        graphics.setClip(i, k1, l, k2);
        GameScreen.beforePaint(this, 5, i, k1, l, k2);
        graphics.setClip(i, k1, l, k2);
        // The up arrow appears only while content is hidden above, centred by sprite width and
        // nudged by the sprite's metric 2 and 3 offsets.
        if(scrollOffset > 0)
        {
            graphics.setClip(i, k1, l, getAreaSize(6));
            if(GameScreen.beforePaint(this, 6, i, k1, l, getAreaSize(6)))
                Clock.draw(i + Clock.spriteSize(151, 2) + (l - Clock.spriteSize(151, 0) >> 1), k1 + Clock.spriteSize(151, 3), 151);
        }
        // Items start below the up-arrow row whenever content overflows, matching the two rows
        // that getViewHeight removes.
        if(areaWidth < totalHeight)
            k1 += getAreaSize(6);
        if(scrollOffset < totalHeight - areaWidth)
        {
            graphics.setClip(i, k1 + areaWidth, l, getAreaSize(7));
            if(GameScreen.beforePaint(this, 7, i, k1 + areaWidth, l, getAreaSize(7)))
                Clock.draw(i + Clock.spriteSize(150, 2) + (l - Clock.spriteSize(150, 0) >> 1), (k1 + areaWidth) + 1 + Clock.spriteSize(150, 3), 150);
        }
        // Item attribute 7 equal to 2048 draws a highlight box (fill 21, border 22) behind the
        // selected item as part 9, before any item text.
        if(selectedIndex != -1 && ((Widget)items.elementAt(selectedIndex)).getAttribute(7) == 2048)
        {
            Widget item = (Widget)items.elementAt(selectedIndex);
            int itemX = i + getItemX(item, l);
            int itemY = k1 + getItemOffset(selectedIndex) - scrollOffset;
            int itemWidth = item.getWidth();
            int itemHeight = item.getHeight();
            graphics.setClip(itemX, itemY, itemWidth, itemHeight);
            if(GameScreen.beforePaint(this, 9, itemX, itemY, itemWidth, itemHeight))
            {
                graphics.setColor(item.getAttribute(21));
                graphics.fillRect(itemX, itemY, itemWidth, itemHeight);
                graphics.setColor(item.getAttribute(22));
                graphics.drawRect(itemX, itemY, itemWidth - 1, itemHeight - 1);
            }
        }
        for(int index = 0; index < items.size(); index++)
        {
            Widget item = (Widget)items.elementAt(index);
            int offset;
            // Items are ordered by offset, so the loop can stop at the first item starting below
            // the view. Items ending above the view are skipped.
            if((offset = getItemOffset(index)) > scrollOffset + areaWidth)
                break;
            int itemHeight = item.getHeight();
            if(offset + itemHeight < scrollOffset)
                continue;
            int itemX = i + getItemX(item, l);
            int itemY = k1 + offset - scrollOffset;
            int itemWidth = item.getWidth();
            graphics.setClip(i, k1, l, areaWidth);
            // tmpBounds is shared static scratch filled with this item's rectangle just before its
            // hook runs.
            Clock.storeBounds(itemX, itemY, itemWidth, itemHeight, tmpBounds);
            if(!GameScreen.beforePaint(this, 8, itemX, itemY, itemWidth, itemHeight))
                continue;
            boolean selected = index == selectedIndex;
            TextLayout layout;
            // The text colour comes from item attribute 18 when selected and visible, 15 when
            // visible, 20 when selected and hidden, and 19 otherwise. Attributes 13 and 11 offset
            // the text inside the item.
            if((layout = item.textLayout) != null)
                layout.draw(itemX + item.getAttribute(13), itemY + item.getAttribute(11), item.getAttribute(item.visible ? selected ? 18 : 15 : selected ? 20 : 19), item.getAttribute(16));
        }

        // Part 10 gives the hook a pass over the selected item after all item text is drawn. Its
        // result is not used.
        if(selectedIndex != -1 && ((Widget)items.elementAt(selectedIndex)).getAttribute(7) == 2048)
        {
            Widget item = (Widget)items.elementAt(selectedIndex);
            int itemX = i + getItemX(item, l);
            int itemY = k1 + getItemOffset(selectedIndex) - scrollOffset;
            int itemWidth = item.getWidth();
            int itemHeight = item.getHeight();
            graphics.setClip(itemX, itemY, itemWidth, itemHeight);
            GameScreen.beforePaint(this, 10, itemX, itemY, itemWidth, itemHeight);
        }
    }

    public final void loadStyle(int i)
    {
        byte data[];
        // A missing resource leaves the current style untouched. Any read failure is swallowed,
        // and primaryAttrs may already be replaced when the secondary block fails.
        if((data = (byte[])Clock.loadResource(i)) == null)
            return;
        try
        {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            primaryAttrs = readAttrs(stream, primaryMask, 15, 22);
            secondaryAttrs = readAttrs(stream, secondaryMask, 20, 26);
        }
        catch(Exception ignored) { }
    }

    private int getStyleValue(int i)
    {
        return getAttr(i, secondaryAttrs, 2);
    }

    public final void setPrimaryAttr(int i, int j)
    {
        primaryAttrs = putAttr(i, j, primaryAttrs, 1);
    }

    public final void setSecondaryAttr(int i, int j)
    {
        secondaryAttrs = putAttr(i, j, secondaryAttrs, 2);
    }

    private static int[] readAttrs(DataInputStream stream, int mask[], int firstColour, int lastColour)
        throws IOException
    {
        // The presence word has one bit per attribute, and zero means the block holds no further
        // data.
        int presence = stream.readInt();
        int packedCount = mask.length;
        if(presence == 0)
            return null;
        int extraCount = 0;
        // Counts the extended slots up to the highest presence bit. With six packed bits and bit 9
        // as the highest set bit, extraCount = 4.
        for(int bit = packedCount; presence >>> bit - 1 != 0; bit++)
            extraCount = bit - packedCount;

        // The layout is [0] presence, [1] the packed word, and then one slot per extended
        // attribute up to the highest present bit, so getAttr never indexes past the array for a
        // set bit.
        int attrs[] = new int[extraCount + 2];
        attrs[0] = presence;
        attrs[1] = 0;
        // -1 >>> (32 - packedCount) keeps the low packedCount bits, which is 0x3F for the six secondary packed fields.
        if((presence & -1 >>> 32 - packedCount) != 0)
            attrs[1] = stream.readInt();
        // Only present extended attributes occupy a short in the stream. They are read as signed
        // shorts, and absent slots stay 0.
        for(int k = 0; k < extraCount; k++)
            if((attrs[0] & 1 << k + packedCount) != 0)
                attrs[k + 2] = stream.readShort();

        // expand stored 15-bit colours to 24-bit RGB
        for(int k = (firstColour + 2) - packedCount; k <= (lastColour + 2) - packedCount && k < attrs.length; k++)
            attrs[k] = ((attrs[k] & 0x7c00) << 9) | ((attrs[k] & 0x3e0) << 6) | ((attrs[k] & 0x1f) << 3);

        return attrs;
    }

    public static int getAttr(int i, int attrs[], int j)
    {
        int defaults[];
        int mask[];
        if(j == 1)
        {
            defaults = defaultPrimaryAttrs;
            mask = primaryMask;
        } else
        {
            defaults = defaultSecondaryAttrs;
            mask = secondaryMask;
        }
        int k = mask.length;
        // The fallback applies per attribute: an unset bit reads the whole value from the default
        // table, whose presence word -1 marks every attribute as set.
        if(!isAttrSet(i, attrs))
            attrs = defaults;
        // Packed values come back masked but not shifted. Secondary style 1 under mask 12
        // therefore yields 0, 4, 8 or 12, which is why callers compare against 8, 16, 32 and so
        // on.
        if(i < k)
            return attrs[1] & mask[i];
        else
            return attrs[(i + 2) - k];
    }

    public static boolean isAttrSet(int i, int attrs[])
    {
        return attrs != null && (attrs[0] & 1 << i) != 0;
    }

    public static int[] putAttr(int i, int j, int attrs[], int k)
    {
        int size;
        int mask[];
        if(k == 1)
        {
            // The sizes equal the default table lengths and cover every attribute index: primary 0
            // to 22 and secondary 0 to 26.
            size = 16;
            mask = primaryMask;
        } else
        {
            size = 23;
            mask = secondaryMask;
        }
        // Arrays loaded shorter by readAttrs are grown, so a set never writes past their end.
        if(attrs == null)
            attrs = new int[size];
        else
        if(attrs.length < size)
        {
            int grown[] = new int[size];
            System.arraycopy(attrs, 0, grown, 0, attrs.length);
            attrs = grown;
        }
        attrs[0] |= 1 << i;
        if(i < mask.length)
        {
            // The value must already sit in its field's bit position; for mask 12, storing 2 would
            // be masked to 0, and 8 must be used.
            attrs[1] &= ~mask[i];
            attrs[1] |= j & mask[i];
        } else
        {
            // Extended values are stored as given, with no 15-bit colour conversion.
            attrs[(i + 2) - mask.length] = j;
        }
        return attrs;
    }

    /**
     * Holds Widget rows in display order. Each row's y offset is derived from the heights before
     * it rather than stored.
     */
    private Vector items;
    /**
     * -1 means no selection. Any other value is a valid index whose item has an index.
     */
    private int selectedIndex;
    /**
     * Pixels of content scrolled above the top of the view, kept between 0 and total minus view
     * height by handleKey.
     */
    private int scrollOffset;
    public int flags;
    public int primaryAttrs[];
    public int secondaryAttrs[];
    public TextLayout titleText;
    public TextLayout secondaryText;
    private int iconId;
    private int animTimer;
    private int scrollX;
    private int scrollDir;
    /**
     * Each of the three slots holds the handle bit 16, the show bit 20 and a 16-bit action in its
     * low half.
     */
    private int softKeyFlags[];
    private String softKeyLabels[];
    private int softKeyData[];
    private static final int tmpBounds[] = new int[4];
    /**
     * Masks for primary attributes 0 to 8, which share attrs[1]; higher attributes use their own
     * slots.
     */
    private static final int primaryMask[] = {
        3, 12, 48, 64, 128, 256, 1536, 2048, 4096
    };
    /**
     * Laid out like a loaded primary array: presence word, packed word, then attributes 9 to 22.
     */
    private static int defaultPrimaryAttrs[] = {
        -1, 0x1c88, -1, -1, 1, 1, 1, 1, 0xffffff, 0, 
        0, 0x666666, 0, 0, 0x666666, 0xaa7700
    };
    /**
     * Masks for secondary attributes 0 to 5. Each is used unshifted, as bit values 16, 32, 64 and
     * 128 are compared directly.
     */
    private static final int secondaryMask[] = {
        3, 12, 16, 32, 64, 128
    };
    /**
     * Secondary defaults in the same layout. For example, style 14, the scroll step, reads slot 10
     * and defaults to 20.
     */
    private static int defaultSecondaryAttrs[] = {
        -1, 8, 2, 2, 2, 0, 0, -1, -1, -1, 
        20, 12, 12, 2, 6, 1, 0x440000, 0x5e2601, 68, 0xa0a0a0, 
        0, 0x990000, 0
    };

    public ListMenu()
    {
        flags = 0;
        titleText = null;
        iconId = -1;
        scrollX = 0;
        animTimer = 0;
        // The marquee starts moving forward, after its first 3000-unit pause.
        scrollDir = 1;
        softKeyFlags = new int[3];
        softKeyLabels = new String[3];
        softKeyData = new int[3];
        items = new Vector();
        selectedIndex = -1;
        scrollOffset = 0;
        primaryAttrs = null;
        secondaryAttrs = null;
    }
}
