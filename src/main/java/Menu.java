/*
 * Draws a bordered, optionally titled box of text entries with a highlighted selection, and turns
 * key ids into cursor moves, checkbox toggles, multi-tap name edits or OK and BACK commands for
 * the owning screen. Entries go in through addItem, and layout must then run, because render and
 * the scroll clamp in handleKey both read the maxWidth and rows that layout computes. selected,
 * scroll and rows are shared between render and handleKey. The two static commands are what
 * handleKey passes to screen.commandAction, so screen must be set before any key arrives.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A menu box on the 128 x 128 screen. type 0 is a list, 1 a list of checkboxes, 3 the name entry
 * (items[0] is the name) and 4 a view without a selection. OK and BACK are handed on to
 * screen.commandAction.
 */
class Menu {

    /**
     * Shared by every menu and passed to screen.commandAction when an entry is confirmed or
     * dismissed.
     */
    static Command ok = new Command("OK", Command.OK, 1);
    static Command back = new Command("Back", Command.BACK, 1);

    /**
     * May hold spare slots past itemCount; only the first itemCount entries are drawn or selected.
     */
    String items[];
    int itemCount;
    /**
     * Index of the highlighted entry; handleKey keeps it in 0..itemCount-1 by wrapping with a
     * modulo.
     */
    int selected;
    /**
     * first entry shown
     */
    int scroll;
    String title;
    /**
     * Checked state per entry for type 1, sized by the constructor's capacity; addItem does not
     * grow it.
     */
    boolean flags[];
    /**
     * 2 centres the entries, anything else puts them on the left
     */
    int align;
    /**
     * the most the box may be wide; layout sets maxWidth to what it takes
     */
    int width;
    int maxWidth;
    /**
     * Extra pixels under each entry, added to the font height to give the row height.
     */
    int spacing;
    /**
     * y of the box, 0 centres it
     */
    int top;
    /**
     * x of the box's right edge, 0 centres it
     */
    int left;
    int highlightColor;
    /**
     * Optional; when set it is drawn on both sides of the selected row.
     */
    Sprite cursor;
    GameScreen screen;
    /**
     * the letters of each digit in the name entry
     */
    String labels[];
    int type;
    Font font;
    int backColor;
    int textColor;
    int borderColor;
    /**
     * entries that fit on the screen
     */
    int rows;
    /**
     * The last digit key and its time, used for multi-tap; any other key resets lastKey to 0 so
     * the next digit starts a new letter.
     */
    int lastKey;
    long lastKeyTime;

    /**
     * spacing, align, top, left, cursor, labels and screen are left at 0 or null here and must be
     * set by the caller.
     */
    Menu(int type, int capacity, String title, int width, Font font, int backColor, int textColor, int highlightColor, int borderColor) {
        this.type = type;
        this.items = new String[capacity];
        this.flags = new boolean[capacity];
        this.title = title;
        this.width = width;
        this.font = font;
        this.backColor = backColor;
        this.textColor = textColor;
        this.highlightColor = highlightColor;
        this.borderColor = borderColor;
    }

    void setType(int type) {
        this.type = type;
    }

    //grows by 4 slots when full
    void addItem(String item) {
        if (this.itemCount == this.items.length) {
            String grown[] = new String[this.itemCount + 4];
            System.arraycopy(this.items, 0, grown, 0, this.itemCount);
            this.items = grown;
        }
        this.items[this.itemCount++] = item;
    }

    /**
     * The box is as wide as the widest of the title and entries plus 8 pixels of margin, capped at
     * width, and a checkbox list adds one font height for the box. For a font height of 12 and
     * spacing 2 the row is 14 pixels, so with a title and top 0 there are (124 - 14) / 14 = 7
     * rows. scroll is then set so a selection past the first page sits on the last row: selected 9
     * with 7 rows gives scroll 3.
     */
    void layout() {
        int widest = this.font.stringWidth(this.title);
        for (int i = 0; i < this.itemCount; i++) {
            widest = Math.max(widest, this.font.stringWidth(this.items[i]) + (this.type == 1 ? this.font.getHeight() : 0));
        }
        this.maxWidth = Math.min(this.width, widest + 8);
        int rowHeight = this.font.getHeight() + this.spacing;
        this.rows = Math.max(1, (124 - this.top - (this.title.length() > 0 ? rowHeight : 0)) / rowHeight);
        this.scroll = Math.max(0, this.selected - this.rows + 1);
    }

    /**
     * x centres the box when left is 0, because (128 + maxWidth) >> 1 - maxWidth is half the free
     * width; maxWidth 60 gives 94 - 60 = 34. y centres it the same way when top is 0. The height
     * covers the title row, the visible rows and 2 pixels of padding above and below.
     */
    void render(Graphics graphics) {
        graphics.setFont(this.font);
        int fontHeight = this.font.getHeight();
        int rowHeight = fontHeight + this.spacing;
        int shown = Math.min(this.itemCount - this.scroll, this.rows);
        int h = (this.title.length() > 0 ? rowHeight : 0) + shown * rowHeight + 4;
        int x = (this.left == 0 ? 128 + this.maxWidth >> 1 : this.left) - this.maxWidth;
        int y = (this.top == 0 ? 128 - h >> 1 : this.top);
        graphics.setColor(this.backColor);
        graphics.fillRect(x, y, this.maxWidth, h);
        graphics.setColor(this.borderColor);
        // Width and height less one keep the outline on the filled area's last pixels.
        graphics.drawRect(x, y, this.maxWidth - 1, h - 1);
        y += 2;
        if (this.title.length() > 0) {
            graphics.setColor(this.highlightColor);
            graphics.drawString(this.title, x + (this.maxWidth >> 1), y, Graphics.TOP | Graphics.HCENTER);
            y += rowHeight;
        }
        for (int i = this.scroll; i < this.scroll + shown; i++) {
            int textX = x + 4;
            graphics.setColor(this.textColor);
            // A type 4 view shows no selection bar.
            if (i == this.selected && this.type != 4) {
                graphics.setColor(this.highlightColor);
                graphics.fillRect(x + 2, y, this.maxWidth - 4, fontHeight);
                // The selected text is drawn in the background colour so it reads on the bar.
                graphics.setColor(this.backColor);
                if (this.cursor != null) {
                    // frame 0 right of the box, its mirrored copy left of it
                    this.cursor.setPosition(x + this.maxWidth + 1, y);
                    this.cursor.frame = 0;
                    this.cursor.draw(graphics);
                    this.cursor.setPosition(x - 1 - this.cursor.anchorY, y);
                    this.cursor.frame = this.cursor.frameCount >> 1;
                    this.cursor.draw(graphics);
                }
            }
            if (this.type == 1) {
                // The box is 5 pixels smaller than the font height and starts 2 pixels down; the
                // check mark fills it 2 pixels in.
                graphics.drawRect(textX, y + 2, fontHeight - 5, fontHeight - 5);
                if (this.flags[i]) {
                    graphics.fillRect(textX + 2, y + 4, fontHeight - 8, fontHeight - 8);
                }
                textX += fontHeight;
            }
            // The name entry shows a trailing underscore as its input cursor.
            String item = this.items[i] + (this.type == 3 ? "_" : "");
            if (this.align == 2) {
                graphics.drawString(item, x + (this.maxWidth >> 1), y, Graphics.TOP | Graphics.HCENTER);
            } else {
                graphics.drawString(item, textX, y, Graphics.TOP | Graphics.LEFT);
            }
            y += rowHeight;
        }
    }

    /**
     * Takes the key ids of GameScreen2.mapKey.
     */
    void handleKey(int key) {
        // Keys 48 to 57 are the character codes of '0' to '9', which index labels.
        if (this.type == 3 && key >= 48 && key <= 57) {
            // multi-tap: the same digit within a second cycles the last letter
            String letters = this.labels[key - 48];
            String name = this.items[0];
            long now = System.currentTimeMillis();
            if (key == this.lastKey && now - this.lastKeyTime < 1000L && name.length() > 0) {
                // Steps to the next letter of the digit's label, wrapping at its end; a last
                // character not found in the label gives index -1 and so the first letter. For a
                // label "abc" and a name ending in a, the second tap makes it end in b.
                int next = (letters.indexOf(name.charAt(name.length() - 1)) + 1) % letters.length();
                name = name.substring(0, name.length() - 1);
                this.items[0] = name + letters.charAt(next);
            } else {
                this.items[0] = name + letters.charAt(0);
            }
            this.lastKey = key;
            this.lastKeyTime = now;
            return;
        }
        this.lastKey = 0;
        // Back closes other menus, but in the name entry it deletes the last character and stays
        // open.
        if (key == 2) {
            if (this.type != 3) {
                this.screen.commandAction(back, this.screen);
            } else if (this.items[0].length() > 0) {
                this.items[0] = this.items[0].substring(0, this.items[0].length() - 1);
            }
            return;
        }
        // Any key that reaches here confirms a type 4 view; in the other types keys 7, 1 and 53
        // ('5') confirm.
        if (this.type == 4 || key == 7 || key == 53 || key == 1) {
            if (this.type == 1) {
                // The checkbox is flipped before OK is sent, so the screen sees the new state.
                this.flags[this.selected] = !this.flags[this.selected];
            }
            this.screen.commandAction(ok, this.screen);
            return;
        }
        if (key == 3 || key == 50 || key == 4 || key == 56) {
            // Up keys (3 and '2') add itemCount - 1, which is minus one modulo itemCount; with 6
            // entries, up from 0 gives 5. Down keys (4 and '8') add 1. With itemCount 0 the modulo
            // throws ArithmeticException.
            this.selected = (this.selected + (key == 3 || key == 50 ? this.itemCount - 1 : 1)) % this.itemCount;
            // Moves the visible window just enough to keep the selection on screen.
            if (this.selected < this.scroll) {
                this.scroll = this.selected;
            }
            if (this.selected >= this.scroll + this.rows) {
                this.scroll = this.selected - this.rows + 1;
            }
        }
    }

    /**
     * Drops all references; the menu is unusable afterwards.
     */
    void release() {
        Game.releaseArray(this.items, 0);
        Game.releaseArray(this.labels, 0);
        this.items = null;
        this.labels = null;
        this.flags = null;
        this.cursor = null;
        this.screen = null;
    }
}
