/*
 * Holds a byte grid of tile numbers and draws, for each cell that overlaps the current clip, the
 * SpriteSheet image for that number at its cell position plus the frame's own imageX and imageY
 * offsets, with left and top placing the whole layer.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A tile layer: a grid of cells drawn with the frames of one SpriteSheet. Cell value v draws frame
 * v - 1, and 0 is empty.
 */
class Sprite2 {

    SpriteSheet sheet;
    /**
     * row-major cells, columns per row
     */
    byte map[];
    short columns;
    short rows;
    int tileWidth;
    int tileHeight;
    /**
     * Size of the whole layer in pixels.
     */
    int mapWidth;
    int mapHeight;
    int left;
    int top;

    /**
     * The grid starts all zero, that is, all empty.
     */
    Sprite2(short columns, short rows, SpriteSheet sheet, byte tileWidth, byte tileHeight) {
        this.sheet = sheet;
        this.columns = columns;
        this.rows = rows;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.mapWidth = columns * tileWidth;
        this.mapHeight = rows * tileHeight;
        this.map = new byte[columns * rows];
    }

    //draws the cells inside the clip
    void draw(Graphics graphics) {
        // The clip is turned into an inclusive range of cells, clamped to the grid; with 16-pixel
        // tiles, left 0 and a clip from x 40 that is 128 wide, columns 2 to 10 are drawn.
        int startCol = Math.max(0, (graphics.getClipX() - this.left) / this.tileWidth);
        int startRow = Math.max(0, (graphics.getClipY() - this.top) / this.tileHeight);
        int endCol = Math.min(this.columns - 1, (graphics.getClipX() + graphics.getClipWidth() - this.left) / this.tileWidth);
        int endRow = Math.min(this.rows - 1, (graphics.getClipY() + graphics.getClipHeight() - this.top) / this.tileHeight);
        for (int row = startRow; row <= endRow; row++) {
            for (int col = startCol; col <= endCol; col++) {
                // Masking with 0xff reads the byte as 0 to 255, so values above 127 give frames
                // 127 to 254 rather than negative numbers.
                int frame = (this.map[row * this.columns + col] & 0xff) - 1;
                if (frame >= 0) {
                    graphics.drawImage(this.sheet.images[frame], this.left + col * this.tileWidth + this.sheet.imageX[frame], this.top + row * this.tileHeight + this.sheet.imageY[frame], Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    final void release() {
        map = null;
        sheet = null;
    }
}
