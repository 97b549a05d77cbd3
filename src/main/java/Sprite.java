import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shares the image and offset arrays of its SpriteSheet. release only drops this sprite's
 * references.
 */
class Sprite {

    Image images[];
    short imageX[];
    short imageY[];
    int[] frames;
    int frame;
    int frameCursor;
    int frameCount;
    int x, y;
    short boundX;
    short boundY;
    short boundW;
    short boundH;
    boolean looping;
    /**
     * column of the last hit tile in the collision map
     */
    int hitCol;
    /**
     * row of the last hit tile in the collision map
     */
    int hitRow;
    short anchorX;
    short anchorY;

    Sprite(SpriteSheet spriteSheet, short centerX, short centerY) {
        this.images = spriteSheet.images;
        this.imageX = spriteSheet.imageX;
        this.imageY = spriteSheet.imageY;
        this.anchorX = centerX;
        this.anchorY = centerY;
        this.frameCount = this.images.length;

        // With no images, nextFrame still cycles frame 0, but draw then fails on images[0].
        if (this.frameCount == 0) {
            this.frameCount = 1;
        }
    }

    /**
     * @return true if there is a collision else false
     */
    final boolean collidesWith(Sprite spriteB, boolean pixelLevel) {
        // get the bounds of the sprites
        int bX0 = spriteB.x + spriteB.boundX;
        int bY0 = spriteB.y + spriteB.boundY;
        // pixelLevel has no effect.
        int bX1 = bX0 + spriteB.boundW;
        int bY1 = bY0 + spriteB.boundH;
        int aX0 = this.x + this.boundX;
        int aY0 = this.y + this.boundY;
        int aX1 = aX0 + this.boundW;
        int aY1 = aY0 + this.boundH;
        return Game.intersects(bX0, bY0, bX1, bY1, aX0, aY0, aX1, aY1);
    }

    /**
     * Tests the bounding rectangles first, then scans the covered cells row by row. The first
     * non-zero cell is stored in hitCol/hitRow, which change only when true is returned.
     */
    final boolean collidesWithTile(Sprite2 tile, boolean pixelLevel) {
        //get the bounds of the tile layer
        int sX0 = tile.left;
        int sY0 = tile.top;
        int sX1 = sX0 + tile.mapWidth;
        int sY1 = sY0 + tile.mapHeight;
        int tW = tile.tileWidth;
        int tH = tile.tileHeight;

        int aX0 = this.x + this.boundX;
        int aY0 = this.y + this.boundY;
        int aX1 = aX0 + this.boundW;
        int aY1 = aY0 + this.boundH;


        if (!Game.intersects(sX0, sY0, sX1, sY1, aX0, aY0, aX1, aY1)) {
            return false;
        }

        // Cells count from the layer's origin and clamp to the first or last cell when the sprite
        // extends past the layer. For example, tW 16 with the layer at x 0, aX0 40 and aX1 70
        // scans columns 2 to 4.
        int startCol = ((aX0 > sX0) ? (aX0 - sX0) / tW : 0);
        int startRow = ((aY0 > sY0) ? (aY0 - sY0) / tH : 0);
        int endCol = ((aX1 >= sX1) ? tile.columns - 1 : (aX1 - sX0) / tW);
        int endRow = ((aY1 >= sY1) ? tile.rows - 1 : (aY1 - sY0) / tH);

        byte map[] = tile.map;
        for (int row = startRow; row <= endRow; row++) {
            // map is row-major, with tile.columns cells per row.
            int rowOffset = (row * tile.columns);
            for (int col = startCol; col <= endCol; col++) {
                if (map[rowOffset + col] != 0) {
                    this.hitCol = col;
                    this.hitRow = row;
                    return true;
                }
            }
        }

        return false;
    }

    //sets the bounds of the rect
    final void setBounds(int boundX, int boundY, int boundW, int boundH) {
        this.boundX = (short) boundX;
        this.boundY = (short) boundY;
        this.boundW = (short) boundW;
        this.boundH = (short) boundH;
    }

    final void release() {
        frames = null;
        imageY = null;
        imageX = null;
        images = null;
    }

    //set the frame of the sprite
    final void setFrame(int frame) throws IndexOutOfBoundsException {
        // While a sequence is set, frame is a position in frames. Otherwise it is an image index.
        // Out-of-range values throw.
        this.frame = (this.looping ? this.frames[this.frameCursor = frame] : frame);
    }

    //set the frames
    final void setFrames(int frames[]) {
        this.frames = frames;
        this.looping = true;
        this.frameCursor = 0;
        if (frames == null) {
            this.looping = false;
            this.frame = 0;
        } else {
            this.frame = this.frames[this.frameCursor];
        }
    }

    //get the frame count
    final int getFrameCount() {
        // Throws when no sequence is set.
        return this.frames.length;
    }

    final void onTick(int tick) {
    }

    final void nextFrame() {
        if (this.looping) {
            // Wraps to the start. For example, frames {4,5,6} with cursor 2 moves to cursor 0 and
            // frame 4.
            this.frame = this.frames[++this.frameCursor >= this.frames.length ? (this.frameCursor = 0) : this.frameCursor];
        } else {
            this.frame = (++this.frame >= this.frameCount ? 0 : this.frame);
        }
    }

    //set the location of character
    final void setPosition(int _x, int _y) {
        this.x = _x;
        this.y = _y;
    }

    /**
     * imageX/imageY hold per-frame offsets from (x, y).
     */
    void draw(Graphics graphics) {
        //draw the image
        graphics.drawImage(this.images[this.frame], (this.x + this.imageX[this.frame]), (this.y + this.imageY[this.frame]), Graphics.TOP | Graphics.LEFT);
    }
}
